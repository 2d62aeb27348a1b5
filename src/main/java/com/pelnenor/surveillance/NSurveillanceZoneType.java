/*
 * Maps the native zone-type integer to TRIPWIRE (1) or PATCH (2); get resolves a value through a
 * table built once by NTypes.getEnumMap.
 */
package com.pelnenor.surveillance;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

import java.util.Map;

public enum NSurveillanceZoneType implements NEnum {

	TRIPWIRE(1),
	PATCH(2);

	private final int value;
	private static final Map<Integer, NSurveillanceZoneType> LOOKUP;

	static {
		LOOKUP = NTypes.getEnumMap(NSurveillanceZoneType.class);
	}

	public static NSurveillanceZoneType get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	private NSurveillanceZoneType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
