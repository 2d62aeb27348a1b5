/*
 * Wraps the native handle of a face's attributes. Class loading binds the type-of method through
 * JNA and hands NTypeMap that method and a factory, which NObject.fromHandle calls to create these
 * wrappers.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * The attributes of a detected face.
 */
public final class NLAttributes extends NObject {

	static {
		Native.register(NLAttributes.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NLAttributesTypeOf(rhValue);
			}
		}, NLAttributes.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// The wrapper starts non-owning; fromHandle supplies its single reference.
				return new NLAttributes(handle, false);
			}
		});
	}

	private static native int NLAttributesTypeOf(HNObjectByReference rhValue);

	private NLAttributes(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
