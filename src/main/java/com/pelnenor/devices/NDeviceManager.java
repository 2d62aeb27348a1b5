/*
 * Wraps the native device manager and lists its cameras. getDevices takes an array of camera
 * handles and its count from the native call, wraps each handle in an NCamera through
 * NObject.fromHandle, and then releases the array.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Knows the cameras installed on this machine.
 */
public final class NDeviceManager extends NObject {

	static {
		Native.register(NDeviceManager.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDeviceManagerTypeOf(rhValue);
			}
		}, NDeviceManager.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDeviceManager(handle, false);
			}
		}, NCamera.class);
	}

	private static native int NDeviceManagerTypeOf(HNObjectByReference rhValue);

	private static native int NDeviceManagerGetDevices(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private NDeviceManager(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NCamera[] getDevices() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		// A negative result throws here, before any array is wrapped.
		NResult.check(NDeviceManagerGetDevices(getHandle(), rarhValues, rValueCount));
		NObjectArray<NCamera> values = new NObjectArray<NCamera>(NCamera.class, rarhValues.getValue(), rValueCount.getValue());
		try {
			// Each wrapper adds its own reference, so once dispose drops the array's references
			// every camera keeps exactly one; with two cameras, each goes from one reference to
			// two and back to one. The caller disposes each camera.
			return values.getObjectArray();
		} finally {
			values.dispose();
		}
	}
}
