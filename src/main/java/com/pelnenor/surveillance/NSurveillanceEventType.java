/*
 * Lists the surveillance event kinds with the integer codes the native library uses, plus ANY at
 * -1. The static block registers the enum with the native type map, and get turns a native code
 * into a constant through a lookup map built from every constant.
 */
package com.pelnenor.surveillance;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NSurveillanceEventType implements NEnum {

	UNKNOWN(0),
	IMAGE_CAPTURED(1),
	FACES_DETECTED(2),
	SUBJECT_APPEARED(3),
	SUBJECT_TRACK(4),
	SUBJECT_DISAPPEARED(5),
	ZONE_ENTER(6),
	ZONE_LEAVE(7),
	ZONE_CROSS(8),
	ZONE_CROSS_FORWARD(9),
	ZONE_CROSS_BACKWARD(10),
	MOTION_DETECTION_STARTED(11),
	/**
	 * ANY uses -1, outside the 0 to 11 range of the specific event codes.
	 */
	ANY(-1);

	static {
		Native.register(NSurveillanceEventType.class, NSurveillance.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NSurveillanceEventTypeTypeOf(rhValue);
			}
		}, NSurveillanceEventType.class);
	}

	private static native int NSurveillanceEventTypeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceEventTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Built from the constants' values once the static block has run; get passes each lookup to
	 * NTypes.getEnum with this map.
	 */
	private static final Map<Integer, NSurveillanceEventType> LOOKUP = NTypes.getEnumMap(NSurveillanceEventType.class);
	public static NSurveillanceEventType get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}
	private final int value;

	private NSurveillanceEventType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
