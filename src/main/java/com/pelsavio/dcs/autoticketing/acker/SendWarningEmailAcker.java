/*
 * Callbacks reporting whether sending an event's warning email succeeded or failed.
 */
package com.pelsavio.dcs.autoticketing.acker;

import com.pelsavio.dcs.autoticketing.bean.Event;

public interface SendWarningEmailAcker {
	public void onSendWarningEmailDone(Event event);

	public void onSendWarningEmailFailed(Event event);
}
