package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native array of fixed-size elements of type T, written from and read into Java values by the
 * subclass.
 */
public abstract class NativeArray<T> extends Pointer {

	private final int count;
	private final boolean allocated;

	protected NativeArray(Class<T> elementClass, int count, int elementSize) {
		// At least one byte, so an empty array still has an address to hand over.
		super(Native.malloc(Math.max(1, (long) count * elementSize)));
		// length reports count, not bytes: an empty array says 0 though 1 byte was taken.
		this.count = count;
		this.allocated = true;
	}

	/**
	 * Wraps memory from elsewhere; allocated decides whether dispose frees it.
	 */
	protected NativeArray(Class<T> elementClass, Pointer pointer, int count, boolean allocated, int elementSize) {
		super(Pointer.nativeValue(pointer));
		this.count = count;
		this.allocated = allocated;
	}

	public int length() {
		return count;
	}

	/**
	 * Frees the memory when this array allocated it.
	 */
	public void dispose() {
		if (allocated) {
			Native.free(peer);
		}
	}

	protected abstract void read(T[] array, int count);

	protected abstract void write(T[] array);
}
