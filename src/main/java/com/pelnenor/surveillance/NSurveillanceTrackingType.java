/*
 * Names the kinds a source can track, each a distinct bit, so a mask such as 5 combines FACES (1)
 * and OBJECTS (4); ALL is -1, which has every bit set in two's complement. getSet passes a mask to
 * NTypes.getEnumSet.
 */
package com.pelnenor.surveillance;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

import java.util.EnumSet;
import java.util.Map;

public enum NSurveillanceTrackingType implements NEnum {

	FACES(1),
	IRISES(2),
	OBJECTS(4),
	MOTION_DETECTION(8),
	VEHICLES(16),
	ALL(-1);

	private final int value;
	private static final Map<Integer, NSurveillanceTrackingType> LOOKUP; 

	static {
		LOOKUP = NTypes.getEnumMap(NSurveillanceTrackingType.class);
	}

	public static NSurveillanceTrackingType get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	public static EnumSet<NSurveillanceTrackingType> getSet(int value) {
		return NTypes.getEnumSet(value, LOOKUP, NSurveillanceTrackingType.class);
	}

	private NSurveillanceTrackingType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
