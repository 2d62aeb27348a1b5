package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNString;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * A native string handle out-value; a null handle reads as null.
 */
public class HNStringByReference extends ByReference {

	public HNStringByReference() {
		// Room for one pointer, the string handle the native call writes.
		super(Pointer.SIZE);
	}

	public HNString getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNString(p);
	}
}
