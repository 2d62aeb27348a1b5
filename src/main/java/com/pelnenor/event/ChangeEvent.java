package com.pelnenor.event;

import java.util.EventObject;

/**
 * The state of the source changed.
 */
public class ChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * In the native state callback the source is the registration's target.
	 */
	public ChangeEvent(Object source) {
		super(source);
	}
}
