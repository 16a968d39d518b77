package com.pelsavio.dcs.autoticketing.bean;

/**
 * One stored notification row: EventId and EventDateTime are its key, Handled is kept as text
 * ("false", "true" or "unknown").
 */
public class Event {
	private String eventId;
	private String eventDateTime;
	private String handled;
	private String eventMessage;
	private String ticketKey;
	private Type type;
	
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getEventDateTime() {
		return eventDateTime;
	}
	public void setEventDateTime(String eventDateTime) {
		this.eventDateTime = eventDateTime;
	}
	public String getHandled() {
		return handled;
	}
	public void setHandled(String handled) {
		this.handled = handled;
	}
	public String getEventMessage() {
		return eventMessage;
	}
	public void setEventMessage(String eventMessage) {
		this.eventMessage = eventMessage;
	}
	public String getTicketKey() {
		return ticketKey;
	}
	public void setTicketKey(String ticketKey) {
		this.ticketKey = ticketKey;
	}
	public Type getType() {
		return type;
	}
	
	/**
	 * A text that matches no type gives UNKNOWN.
	 */
	public void setType(String type) {
		// A text that Type.byValue does not match becomes UNKNOWN rather than null, so getType is
		// never null once setType has run.
		Type value = Type.byValue(type);
		this.type = (value == null) ? Type.UNKNOWN : value;
	}
	
	@Override
	public String toString() {
		// OkPathTest matches the log on the prefix "Event [EventId=", so changing this format
		// breaks it.
		return String.format("Event [EventId=%s, EventDateTime=%s, Type=%s, Handled=%s]", eventId, eventDateTime,
				type, handled);
	}
}
