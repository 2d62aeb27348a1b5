package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * Native results: >= 0 is success, a negative value an error code, with the details in the
 * thread's last error.
 */
public final class NResult {

	public static final int FAILED = -1;
	public static final int ARGUMENT_NULL = -2;
	public static final int ARGUMENT = -3;
	public static final int INDEX_OUT_OF_RANGE = -4;
	public static final int INVALID_OPERATION = -5;
	public static final int FILE_NOT_FOUND = -6;
	public static final int FORMAT = -7;

	static {
		Native.register(NResult.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NErrorGetLast(HNObjectByReference rhValue);

	private static native int NErrorSetLastN(int code, HNString message);

	private NResult() {
	}

	/**
	 * Returns a successful result; throws the thread's last error for a failed one.
	 */
	public static int check(int result) {
		// Zero and positive results are returned unchanged.
		if (result >= 0) {
			return result;
		}
		HNObjectByReference rhError = new HNObjectByReference();
		// With no error object set, hError is null and the exception comes from the result code
		// alone, with no message.
		NErrorGetLast(rhError);
		HNObject hError = rhError.getValue();
		try {
			// The cast holds because NError.get returns create's RuntimeException for a non-null
			// handle.
			throw hError == null ? NError.create(result, null) : (RuntimeException) NError.get(hError);
		} finally {
			// The error object's reference is dropped even as the exception leaves.
			NObject.unref(hError);
		}
	}

	/**
	 * Records t as the thread's last error and returns its code.
	 */
	public static int setLastError(Throwable t) {
		// Throwables outside the mapped classes send FAILED.
		int code = FAILED;
		if (t instanceof NullPointerException) {
			code = ARGUMENT_NULL;
		} else if (t instanceof IndexOutOfBoundsException) {
			code = INDEX_OUT_OF_RANGE;
		} else if (t instanceof IllegalArgumentException) {
			code = ARGUMENT;
		} else if (t instanceof IllegalStateException) {
			code = INVALID_OPERATION;
		} else if (t instanceof UncheckedIOException) {
			// Any other cause goes as FORMAT, matching what NError.create builds.
			code = t.getCause() instanceof FileNotFoundException ? FILE_NOT_FOUND : FORMAT;
		}
		// A null message gives a null handle, so the native error has no message.
		NStringWrapper message = new NStringWrapper(t.getMessage());
		try {
			NErrorSetLastN(code, message.getHandle());
		} finally {
			message.dispose();
		}
		return code;
	}
}
