package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * A native NBool (32-bit int) out-value.
 */
public class BooleanByReference extends ByReference {

	public BooleanByReference() {
		super(4);
	}

	public boolean getValue() {
		// Any non-zero int reads as true, not only 1.
		return getPointer().getInt(0) != 0;
	}
}
