/*
 * Maps the native source-kind integer to CAMERA (1), VIDEO (2) or UNKNOWN (-1); get resolves a
 * value through a table built once by NTypes.getEnumMap.
 */
package com.pelnenor.surveillance;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

import java.util.Map;

public enum NSurveillanceSourceType implements NEnum {

	CAMERA(1),
	VIDEO(2),
	UNKNOWN(-1);

	private final int value;
	private static final Map<Integer, NSurveillanceSourceType> LOOKUP;

	static {
		LOOKUP = NTypes.getEnumMap(NSurveillanceSourceType.class);
	}

	public static NSurveillanceSourceType get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	private NSurveillanceSourceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
