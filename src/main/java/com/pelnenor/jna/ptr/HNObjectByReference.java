package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * A native object handle out-value; a null handle reads as null.
 */
public class HNObjectByReference extends ByReference {

	public HNObjectByReference() {
		// Room for one pointer, the handle the native call writes.
		super(Pointer.SIZE);
	}

	public HNObject getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNObject(p);
	}
}
