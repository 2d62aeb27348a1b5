package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.NativeLibrary;

public final class NCore {

	/**
	 * Gets the native type object of a wrapper class.
	 */
	public interface NativeTypeOf {
		int typeOf(HNObjectByReference rhValue);
	}

	public static final String DLL_NAME = "NCore";
	/**
	 * Loaded once when NCore initializes; every wrapper's Native.register binds to this library.
	 */
	public static final NativeLibrary NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME);

	private NCore() {
	}
}
