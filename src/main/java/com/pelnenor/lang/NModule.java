/*
 * Wraps a native module handle; the static block binds its type-of method through JNA and
 * registers it with NTypeMap.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

public final class NModule extends NObject {

	static {
		Native.register(NModule.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NModuleTypeOf(rhValue);
			}
		}, NModule.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Non-owning at creation; NObject.fromHandle then adds or claims the reference.
				return new NModule(handle, false);
			}
		});
	}

	private static native int NModuleTypeOf(HNObjectByReference rhValue);

	private NModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
