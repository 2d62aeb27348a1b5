package com.pelnenor.surveillance;

import java.util.EventObject;

/**
 * Surveillance event is issued when some event occurs. Event information 
 * is return by {@link NSurveillanceEvent#getEventType() eventType} and
 * {@link NSurveillanceEvent#getEventDetailsArray() eventDetails} getters.
 *
 */
public final class NSurveillanceEvent extends EventObject {

	/**
	 * The value is fixed so serialized events stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private final NSurveillanceEventType eventType;
	private final NSurveillanceEventDetails[] eventDetails;

	public NSurveillanceEvent(Object source, NSurveillanceEventType eventType, NSurveillanceEventDetails[] eventDetails) {
		super(source);
		this.eventType = eventType;
		this.eventDetails = eventDetails;
	}

	public NSurveillanceEventType getEventType() {
		return eventType;
	}

	/**
	 * Returns the array given to the constructor itself, not a copy.
	 */
	public NSurveillanceEventDetails[] getEventDetailsArray() {
		return eventDetails;
	}
}
