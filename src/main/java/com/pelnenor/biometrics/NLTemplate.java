/*
 * Wraps a native face template handle. The static block binds the type-of method through JNA and
 * registers it, with a wrapping factory, in NTypeMap for NObject.fromHandle to use.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A face template.
 */
public final class NLTemplate extends NObject {

	static {
		Native.register(NLTemplate.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NLTemplateTypeOf(rhValue);
			}
		}, NLTemplate.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Made non-owning; fromHandle then gives it exactly one reference.
				return new NLTemplate(handle, false);
			}
		});
	}

	private static native int NLTemplateTypeOf(HNObjectByReference rhValue);

	private NLTemplate(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
