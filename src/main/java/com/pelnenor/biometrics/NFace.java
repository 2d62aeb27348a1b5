/*
 * Wraps a native face handle. The static block binds the native type-of method through JNA and
 * registers it with a factory in NTypeMap, so NObject.fromHandle can build NFace wrappers.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A detected face.
 */
public final class NFace extends NObject {

	static {
		Native.register(NFace.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFaceTypeOf(rhValue);
			}
		}, NFace.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Made without a reference; fromHandle marks it owning afterwards.
				return new NFace(handle, false);
			}
		});
	}

	private static native int NFaceTypeOf(HNObjectByReference rhValue);

	private NFace(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
