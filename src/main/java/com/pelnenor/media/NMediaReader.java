/*
 * Wraps a native media reader. The public constructor creates one from a file name through
 * NMediaReaderCreateFromFileN, and the static block registers a factory with NTypeMap for handles
 * of this type that come back from native code.
 */
package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reads a video file.
 */
public final class NMediaReader extends NObject {

	static {
		Native.register(NMediaReader.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMediaReaderTypeOf(rhValue);
			}
		}, NMediaReader.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMediaReader(handle, false);
			}
		});
	}

	private static native int NMediaReaderTypeOf(HNObjectByReference rhValue);

	private static native int NMediaReaderCreateFromFileN(HNString fileName, HNObjectByReference rhValue);

	/**
	 * A static helper, because a constructor can run nothing before this(...); the file name is
	 * wrapped as a native string for this one call.
	 */
	private static HNObject create(String fileName) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NStringWrapper hFileName = new NStringWrapper(fileName);
		try {
			NResult.check(NMediaReaderCreateFromFileN(hFileName.getHandle(), rhValue));
		} finally {
			// Disposes the native string even when the check throws, so no failure path leaves it
			// behind.
			hFileName.dispose();
		}
		return rhValue.getValue();
	}

	/**
	 * Creates a reader of the given video file; the file is read when the reader is played.
	 */
	public NMediaReader(String fileName) {
		// Passes claimHandle true for the handle it just created, where the factory passes false.
		this(create(fileName), true);
	}

	private NMediaReader(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
