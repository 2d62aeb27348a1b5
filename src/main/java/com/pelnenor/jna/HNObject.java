package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native object.
 */
public class HNObject extends PointerType {

	public HNObject() {
	}

	/**
	 * Wraps the pointer only; no reference is taken or dropped.
	 */
	public HNObject(Pointer p) {
		super(p);
	}
}
