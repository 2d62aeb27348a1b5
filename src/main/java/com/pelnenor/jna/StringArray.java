package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native array of string handles that a native call fills; dispose frees the strings it put there
 * and the array itself.
 */
public final class StringArray extends Pointer {

	private final int count;

	public StringArray(int count) {
		// At least one slot so count 0 still gets an address; zeroed so unfilled slots hold null
		// handles.
		super(Native.malloc(Math.max(1, count) * (long) Pointer.SIZE));
		this.count = count;
		clear(Math.max(1, count) * (long) Pointer.SIZE);
	}

	public String[] getStringArray(int from, int count) {
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			// from + i counts slots, not bytes: slot 2 is at byte 16 on a 64-bit runtime.
			values[i] = NTypes.toString(new HNString(getPointer((long) (from + i) * Pointer.SIZE)));
		}
		return values;
	}

	public void dispose() {
		for (int i = 0; i < count; i++) {
			NTypes.free(new HNString(getPointer((long) i * Pointer.SIZE)));
		}
		Native.free(peer);
	}
}
