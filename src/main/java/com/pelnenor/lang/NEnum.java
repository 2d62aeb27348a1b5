package com.pelnenor.lang;

/**
 * An enumeration whose constants carry the integer value the native library uses.
 */
public interface NEnum {
	/**
	 * The value sent to and read from native calls.
	 */
	int getValue();
}
