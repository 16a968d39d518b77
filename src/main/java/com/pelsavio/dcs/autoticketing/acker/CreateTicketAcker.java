/*
 * Callbacks reporting whether ticket creation for an event succeeded, with its id.
 */
package com.pelsavio.dcs.autoticketing.acker;

import com.pelsavio.dcs.autoticketing.bean.Event;

public interface CreateTicketAcker {
	public void onCreateTicketDone(Event event, String ticketId);
	public void onCreateTicketFailed(Event event);
}
