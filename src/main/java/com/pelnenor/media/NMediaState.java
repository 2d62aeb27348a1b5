/*
 * Media playing states with their native values; get maps a native int back to a state through a
 * table built from getValue().
 */
package com.pelnenor.media;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

import java.util.Map;

/**
 * The playing state of a media source.
 */
public enum NMediaState implements NEnum {

	STOPPED(0),
	STARTED(1),
	PAUSED(2);

	private static final Map<Integer, NMediaState> LOOKUP = NTypes.getEnumMap(NMediaState.class);

	public static NMediaState get(int value) {
		// An unknown value, such as 3, gives null.
		return NTypes.getEnum(value, LOOKUP);
	}

	private final int value;

	private NMediaState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
