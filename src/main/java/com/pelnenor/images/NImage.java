/*
 * Wraps a native image handle. Loading the class binds the type-of method through JNA and gives
 * NTypeMap that method with a factory, so NObject.fromHandle can produce NImage wrappers.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * An image, such as the original image of a captured frame.
 */
public final class NImage extends NObject {

	static {
		Native.register(NImage.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NImageTypeOf(rhValue);
			}
		}, NImage.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Starts without ownership; fromHandle gives it its one reference.
				return new NImage(handle, false);
			}
		});
	}

	private static native int NImageTypeOf(HNObjectByReference rhValue);

	private NImage(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
