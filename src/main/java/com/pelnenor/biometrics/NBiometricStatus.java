/*
 * Status values carrying the integers the native library uses; get turns a native integer back
 * into a constant through a map built once from the constants.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

import java.util.Map;

/**
 * The status of a biometric operation.
 */
public enum NBiometricStatus implements NEnum {

	NONE(0),
	OK(1);

	private static final Map<Integer, NBiometricStatus> LOOKUP = NTypes.getEnumMap(NBiometricStatus.class);

	public static NBiometricStatus get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	private final int value;

	private NBiometricStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
