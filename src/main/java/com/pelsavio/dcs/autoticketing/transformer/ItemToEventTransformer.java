/*
 * Builds an Event bean from a DynamoDB document Item by copying five required string attributes
 * and one optional one. A null item, or a required attribute that is absent or empty, fails with a
 * TransformException naming that attribute, so no partly filled Event is returned.
 */
package com.pelsavio.dcs.autoticketing.transformer;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.TransformException;

import org.springframework.util.StringUtils;

public class ItemToEventTransformer implements Transformer<Item, Event> {

	@Override
	public Event transformer(Item item) throws TransformException {
		
		if (item == null) {
			throw new TransformException(ErrorCode.NULL_IS_NOT_ALLOWED_IN_TRANSFORMER);
		}
		
		String eventId = item.getString("EventId");
		if (StringUtils.isEmpty(eventId)) {
			throw new TransformException(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "EventId");
		}
		
		String eventDateTime = item.getString("EventDateTime");
		if (StringUtils.isEmpty(eventDateTime)) {
			throw new TransformException(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "EventDateTime");
		}
		
		String handled = item.getString("Handled");
		if (StringUtils.isEmpty(handled)) {
			throw new TransformException(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "Handled");
		}
		
		String eventMessage = item.getString("EventMessage");
		if (StringUtils.isEmpty(eventMessage)) {
			throw new TransformException(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "EventMessage");
		}
		
		String type = item.getString("Type");
		if (StringUtils.isEmpty(type)) {
			throw new TransformException(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "Type");
		}
		
		String ticketKey = null;
		// getString alone cannot tell an absent TicketKey from an empty one, so isPresent lets an
		// absent key pass while a present but empty one fails.
		if (item.isPresent("TicketKey")) {
			ticketKey = item.getString("TicketKey");
			if (StringUtils.isEmpty(ticketKey)) {
				throw new TransformException(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, "TicketKey");
			}
		}
		
		Event event = new Event();
		event.setEventId(eventId);
		event.setEventDateTime(eventDateTime);
		event.setHandled(handled);
		event.setEventMessage(eventMessage);
		event.setType(type);
		// The repeated check skips setTicketKey entirely when the attribute is absent, leaving the
		// Event's default value in place.
		if (item.isPresent("TicketKey")) {
			event.setTicketKey(ticketKey);
		}
		return event;
	}
}
