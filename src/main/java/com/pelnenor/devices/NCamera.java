/*
 * Wraps a native camera handle, as returned by NDeviceManager.getDevices. Class loading binds the
 * type-of method through JNA and registers it with a factory in NTypeMap.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A camera of the device manager.
 */
public final class NCamera extends NObject {

	static {
		Native.register(NCamera.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCameraTypeOf(rhValue);
			}
		}, NCamera.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Created non-owning; NObject.fromHandle adds its own reference.
				return new NCamera(handle, false);
			}
		});
	}

	private static native int NCameraTypeOf(HNObjectByReference rhValue);

	private NCamera(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
