/*
 * Wraps a native camera calibration object: image width and height, horizontal field of view,
 * installation height, tilt and roll, each read and written through the native handle, plus
 * projection of a 3D point into the image. The public constructor makes an empty native object,
 * calibrate builds a new one from measured lengths and search bounds, and the type map factory
 * wraps handles coming from native code. Every accessor calls getHandle, checks the native status
 * and then reads the out holder, so no property value is cached in Java.
 */
package com.pelnenor.surveillance;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.surveillance.jna.NCalibrationLengthArray;
import com.pelnenor.surveillance.jna.NCalibrationParamsData;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

public final class NCameraCalibration extends NObject {

	static {
		Native.register(NCameraCalibration.class, NSurveillance.NATIVE_LIBRARY);
		// Registers the class with a factory that wraps incoming handles without claiming them,
		// and lists NCalibrationParams and NCalibrationLength alongside it.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCameraCalibrationTypeOf(rhValue);
			}
		}, NCameraCalibration.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NCameraCalibration(handle, false);
			}
		}, NCalibrationParams.class, NCalibrationLength.class);
	}

	// ===========================================================
	// Native methods
	// ===========================================================

	private static native int NCameraCalibrationTypeOf(HNObjectByReference rhValue);

	private static native int NCameraCalibrationCreate(HNObjectByReference rhValue);

	private static native int NCameraCalibrationCalibrate(int imageWidth, int imageHeight, NCalibrationLengthArray hHeights, int heightsCount, NCalibrationLengthArray hLengths, int lengthsCount, NCalibrationParamsData params, HNObjectByReference rhValue);

	private static native int NCameraCalibrationSetWidth(HNObject handle, int value);

	private static native int NCameraCalibrationGetWidth(HNObject handle, IntByReference rValue);

	private static native int NCameraCalibrationSetHeight(HNObject handle, int value);

	private static native int NCameraCalibrationGetHeight(HNObject handle, IntByReference rValue);

	private static native int NCameraCalibrationSetHorizontalFieldOfView(HNObject handle, double value);

	private static native int NCameraCalibrationGetHorizontalFieldOfView(HNObject handle, DoubleByReference rValue);

	private static native int NCameraCalibrationSetInstalationHeight(HNObject handle, double value);

	private static native int NCameraCalibrationGetInstalationHeight(HNObject handle, DoubleByReference rValue);

	private static native int NCameraCalibrationSetTilt(HNObject hHandle, double value);

	private static native int NCameraCalibrationGetTilt(HNObject hHandle, DoubleByReference rValue);

	private static native int NCameraCalibrationSetRoll(HNObject hHandle, double value);

	private static native int NCameraCalibrationGetRoll(HNObject hHandle, DoubleByReference rValue);

	private static native int NCameraCalibrationTryGetProjection(HNObject hHandle, double x, double y, double z, DoubleByReference rX, DoubleByReference rY, BooleanByReference rValue);

	// ===========================================================
	// Static methods
	// ===========================================================
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCameraCalibrationTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Clearing hValue after a successful wrap keeps the finally block from passing to
			// unref the handle now held by the NType.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Uses none of this instance's own handle or state; the result is a separate object.
	 */
	public NCameraCalibration calibrate(int width, int height, NCalibrationLength[] heights, NCalibrationLength[] lengths, NCalibrationParams params) {
		// Both arrays are marshalled into native buffers, and the counts passed to native come
		// from these buffers rather than from the Java arrays.
		NCalibrationLengthArray arHeights = new NCalibrationLengthArray(heights, false);
		NCalibrationLengthArray arLengths = new NCalibrationLengthArray(lengths, false);

		NCalibrationParamsData paramsData = new NCalibrationParamsData();
		paramsData.setObject(params);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NCameraCalibrationCalibrate(width, height, arHeights, arHeights.length(), arLengths, arLengths.length(), paramsData, rhValue));
			// The new handle is wrapped with claimHandle true, so the returned object owns it.
			return new NCameraCalibration(rhValue.getValue(), true);
		} finally {
			// The three buffers are released even when the native call reports failure.
			arHeights.dispose();
			arLengths.dispose();
			paramsData.dispose();
		}
	}

	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The handle is returned only after the status check, and its ownership passes to the
		// caller, which for the public constructor is NObject.
		NResult.check(NCameraCalibrationCreate(rhValue));
		return rhValue.getValue();
	}

	/**
	 * claimHandle is false for handles taken over from the type map. It is true for handles this
	 * class creates or receives.
	 */
	private NCameraCalibration(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The handle from create is wrapped with claimHandle set to true.
	 */
	public NCameraCalibration() {
		super(create(), true);
	}

	public void setWidth(int value) {
		// The value goes to native unchanged; Java applies no range check.
		NResult.check(NCameraCalibrationSetWidth(getHandle(), value));
	}

	public int getWidth() {
		// Each getter follows this pattern: allocate an out holder, call native with the current
		// handle, check the status, then read the holder.
		IntByReference rValue = new IntByReference();
		NResult.check(NCameraCalibrationGetWidth(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setHeight(int value) {
		NResult.check(NCameraCalibrationSetHeight(getHandle(), value));
	}

	public int getHeight() {
		IntByReference rValue = new IntByReference();
		NResult.check(NCameraCalibrationGetHeight(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setHorizontalFieldOfView(double value) {
		NResult.check(NCameraCalibrationSetHorizontalFieldOfView(getHandle(), value));
	}

	public double getHorizontalFieldOfView() {
		DoubleByReference rValue = new DoubleByReference();
		NResult.check(NCameraCalibrationGetHorizontalFieldOfView(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setInstalationHeight(double value) {
		NResult.check(NCameraCalibrationSetInstalationHeight(getHandle(), value));
	}

	public double getInstalationHeight() {
		DoubleByReference rValue = new DoubleByReference();
		NResult.check(NCameraCalibrationGetInstalationHeight(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setTilt(double value) {
		NResult.check(NCameraCalibrationSetTilt(getHandle(), value));
	}

	public double getTilt() {
		DoubleByReference rValue = new DoubleByReference();
		NResult.check(NCameraCalibrationGetTilt(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setRoll(double value) {
		NResult.check(NCameraCalibrationSetRoll(getHandle(), value));
	}

	public double getRoll() {
		DoubleByReference rValue = new DoubleByReference();
		NResult.check(NCameraCalibrationGetRoll(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * The caller supplies rX and rY, which receive the image position of the world point (x, y,
	 * z). The returned flag is the native result, read only after NResult.check has examined the
	 * status.
	 */
	public boolean tryGetProjection(double x, double y, double z, DoubleByReference rX, DoubleByReference rY) {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NCameraCalibrationTryGetProjection(getHandle(), x, y, z, rX, rY, rValue));
		return rValue.getValue();
	}
}
