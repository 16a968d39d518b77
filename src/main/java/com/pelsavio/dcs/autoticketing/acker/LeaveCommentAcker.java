/*
 * Callbacks reporting whether a comment event was left on another event's ticket.
 */
package com.pelsavio.dcs.autoticketing.acker;

import com.pelsavio.dcs.autoticketing.bean.Event;

public interface LeaveCommentAcker {
	public void onLeaveCommentDone(Event event, Event onTicketEvent);
	public void onLeaveCommentFailed(Event commentEvent, Event onTicketEvent);
}
