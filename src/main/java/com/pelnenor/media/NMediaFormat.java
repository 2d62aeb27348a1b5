/*
 * Wraps native media format objects. The static block binds NMediaFormatTypeOf and registers a
 * factory with NTypeMap that wraps handles of that type with claimHandle false. The constructor is
 * private, so the only instances this class makes come from that factory.
 */
package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A format of a media source: frame size and rate.
 */
public final class NMediaFormat extends NObject {

	static {
		Native.register(NMediaFormat.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMediaFormatTypeOf(rhValue);
			}
		}, NMediaFormat.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMediaFormat(handle, false);
			}
		});
	}

	private static native int NMediaFormatTypeOf(HNObjectByReference rhValue);

	private NMediaFormat(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
