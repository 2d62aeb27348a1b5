/*
 * Template sizes carried as the native integers 64, 128 and 256; get maps a native integer back to
 * its constant through a lookup map built at class load.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

import java.util.Map;

/**
 * The size of the templates made from faces.
 */
public enum NTemplateSize implements NEnum {

	SMALL(64),
	MEDIUM(128),
	LARGE(256);

	private static final Map<Integer, NTemplateSize> LOOKUP = NTypes.getEnumMap(NTemplateSize.class);

	public static NTemplateSize get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	private final int value;

	private NTemplateSize(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
