package com.pelsavio.dcs.autoticketing.acker;

import com.pelsavio.dcs.autoticketing.bean.Event;

/**
 * Callback invoked once a Slack message has been posted for an event.
 */

public interface PostSlackMessageAcker {
	/**
	 * Receives the event the message was posted for.
	 */
	void onPostSlackMessageDone(Event event);
}
