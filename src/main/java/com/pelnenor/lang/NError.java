/*
 * Converts native error objects and codes into Java exceptions. get reads an error object's code
 * and message, then create picks the exception class from the code; NResult.setLastError applies
 * the reverse mapping when Java errors go back to native code.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Turns native error objects and codes into Java exceptions.
 */
public final class NError {

	static {
		Native.register(NError.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NErrorGetCode(HNObject handle, IntByReference rValue);

	private static native int NErrorGetMessageN(HNObject handle, HNStringByReference rhValue);

	private NError() {
	}

	/**
	 * The exception an error object stands for; null for a null handle.
	 */
	public static Throwable get(HNObject handle) {
		if (handle == null) {
			return null;
		}
		IntByReference rCode = new IntByReference();
		HNStringByReference rhMessage = new HNStringByReference();
		NResult.check(NErrorGetCode(handle, rCode));
		NResult.check(NErrorGetMessageN(handle, rhMessage));
		// The message is converted to a Java string before the finally block frees the native
		// copy.
		try {
			return create(rCode.getValue(), NTypes.toString(rhMessage.getValue()));
		} finally {
			NTypes.free(rhMessage.getValue());
		}
	}

	static RuntimeException create(int code, String message) {
		switch (code) {
		case NResult.ARGUMENT_NULL:
			return new NullPointerException(message);
		case NResult.ARGUMENT:
			return new IllegalArgumentException(message);
		case NResult.INDEX_OUT_OF_RANGE:
			return new IndexOutOfBoundsException(message);
		case NResult.INVALID_OPERATION:
			return new IllegalStateException(message);
		case NResult.FILE_NOT_FOUND:
			return new UncheckedIOException(message, new FileNotFoundException(message));
		case NResult.FORMAT:
			return new UncheckedIOException(message, new IOException(message));
		// FAILED and any unlisted code become a plain RuntimeException; code -6, for example,
		// gives an UncheckedIOException whose cause is a FileNotFoundException with the same
		// message.
		default:
			return new RuntimeException(message);
		}
	}
}
