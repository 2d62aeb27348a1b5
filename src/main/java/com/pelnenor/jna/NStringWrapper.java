package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

/**
 * A Java string copied to native memory as NUL-terminated UTF-8, kept until dispose. A null string
 * gives a null handle.
 */
public final class NStringWrapper {

	private final HNString handle;

	public NStringWrapper(String value) {
		if (value == null) {
			handle = null;
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// One byte more for the terminating NUL: "abc" takes 4 bytes.
		Pointer p = new Pointer(Native.malloc(bytes.length + 1));
		p.write(0, bytes, 0, bytes.length);
		p.setByte(bytes.length, (byte) 0);
		handle = new HNString(p);
	}

	public HNString getHandle() {
		return handle;
	}

	public void dispose() {
		// A null string has nothing to free, so dispose is then a no-op.
		if (handle != null) {
			Native.free(Pointer.nativeValue(handle.getPointer()));
		}
	}
}
