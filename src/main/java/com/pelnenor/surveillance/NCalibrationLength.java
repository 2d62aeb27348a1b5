/*
 * A value holder for two image points and the length between them, registered with the native type
 * map at class load so the native layer can convert it through NCalibrationLengthData. The static
 * block binds the native typeOf function before any call in this class, and nativeTypeOf relies on
 * that binding.
 */
package com.pelnenor.surveillance;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.surveillance.jna.NCalibrationLengthData;
import com.sun.jna.Native;

import java.awt.Point;

public final class NCalibrationLength {

	static {
		Native.register(NCalibrationLength.class, NSurveillance.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCalibrationLengthTypeOf(rhValue);
			}
		}, NCalibrationLength.class, NCalibrationLengthData.class);
	}

	// ===========================================================
	// Native methods
	// ===========================================================

	private static native int NCalibrationLengthTypeOf(HNObjectByReference rhValue);

	// ===========================================================
	// Static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NCalibrationLengthTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Once the handle is wrapped, hValue is cleared so the finally block does not unref a
			// handle the returned NType now holds; if fromHandle throws, the raw handle is passed
			// to unref instead.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public Point first;
	public Point second;
	public double length;

	public NCalibrationLength() {
	}

	public NCalibrationLength(Point first, Point second, double length) {
		this.first = first;
		this.second = second;
		this.length = length;
	}
}
