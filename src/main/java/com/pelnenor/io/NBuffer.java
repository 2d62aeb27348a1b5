/*
 * Copies a byte array into a new native buffer object and wraps the resulting handle as an owning
 * NObject, so dispose drops the reference the native create call returned.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;

/**
 * A native copy of a byte array.
 */
public final class NBuffer extends NObject {

	static {
		Native.register(NBuffer.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NBufferCreateFromBytes(byte[] data, int size, HNObjectByReference rhValue);

	private static HNObject create(byte[] data) {
		HNObjectByReference rhValue = new HNObjectByReference();
		// A null array fails at data.length before the native call.
		NResult.check(NBufferCreateFromBytes(data, data.length, rhValue));
		return rhValue.getValue();
	}

	public NBuffer(byte[] data) {
		super(create(data), true);
	}
}
