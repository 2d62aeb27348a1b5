/*
 * Holds the search bounds and step sizes for camera height, tilt, roll and horizontal field of
 * view used by calibration, and fetches the library's defaults. getDefault lets the native side
 * fill an NCalibrationParamsData buffer and converts it to a Java object. The class is also
 * registered as a structure with the type map at class load.
 */
package com.pelnenor.surveillance;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.surveillance.jna.NCalibrationParamsData;
import com.sun.jna.Native;

public final class NCalibrationParams {

	static {
		Native.register(NCalibrationParams.class, NSurveillance.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCalibrationParamsTypeOf(rhValue);
			}
		}, NCalibrationParams.class, NCalibrationParamsData.class);
	}

	// ===========================================================
	// Native methods
	// ===========================================================

	private static native int NCalibrationParamsTypeOf(HNObjectByReference rhValue);

	private static native int NCalibrationParamsGetDefault(NCalibrationParamsData data);

	// ===========================================================
	// Static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCalibrationParamsTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NCalibrationParams getDefault() {
		NCalibrationParamsData data = new NCalibrationParamsData();
		try {
			// The buffer is disposed in the finally block both when the native status check fails
			// and after getObject has built the result.
			NResult.check(NCalibrationParamsGetDefault(data));
			return data.getObject();
		} finally {
			data.dispose();
		}
	}

	/**
	 * No bounds are checked in Java. An instance from the implicit constructor has every field at
	 * 0.0, so getDefault is how to start from native values.
	 */
	public double minimalCameraHeight;
	public double maximalCameraHeight;
	public double maximalHeightStep;
	public double minimalCameraTilt;
	public double maximalCameraTilt;
	public double maximalTiltStep;
	public double minimalCameraRoll;
	public double maximalCameraRoll;
	public double minimalCameraHorizontalFieldOfView;
	public double maximalCameraHorizontalFieldOfView;
	public double maximalHorizontalFieldOfViewStep;
}
