package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native callback object: a function pointer with its parameter.
 */
public class HNCallback extends PointerType {

	public HNCallback() {
	}

	/**
	 * Wraps the pointer only; no reference is taken or dropped.
	 */
	public HNCallback(Pointer p) {
		super(p);
	}
}
