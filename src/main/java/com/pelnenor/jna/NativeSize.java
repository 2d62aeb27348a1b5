package com.pelnenor.jna;

import com.sun.jna.Native;

/**
 * SIZE follows the running platform, e.g. 8 on a 64-bit runtime.
 */
public final class NativeSize {

	/**
	 * Size of native size_t in bytes.
	 */
	public static final int SIZE = Native.SIZE_T_SIZE;

	private NativeSize() {
	}
}
