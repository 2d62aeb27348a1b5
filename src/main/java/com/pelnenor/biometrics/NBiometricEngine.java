/*
 * Wraps a native biometric engine handle as an NObject. Loading the class binds its native method
 * through JNA and gives NTypeMap the type-of function and a factory, which NObject.fromHandle uses
 * to build wrappers of this type.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * The biometric engine that a surveillance session uses.
 */
public final class NBiometricEngine extends NObject {

	static {
		Native.register(NBiometricEngine.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NBiometricEngineTypeOf(rhValue);
			}
		}, NBiometricEngine.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Built without ownership; NObject.fromHandle then adds or claims the one
				// reference it owns.
				return new NBiometricEngine(handle, false);
			}
		});
	}

	private static native int NBiometricEngineTypeOf(HNObjectByReference rhValue);

	private NBiometricEngine(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
