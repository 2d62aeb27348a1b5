package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.lang.reflect.Array;

/**
 * Native array of object handles. By default it takes over the array and the references it holds;
 * the long form can leave either with the caller.
 */
public final class NObjectArray<T extends NObject> {

	private final Class<T> elementClass;
	private final Pointer pointer;
	private final int count;
	private final boolean ownsArray;
	private final boolean ownsHandles;
	private final boolean cache;

	public NObjectArray(Class<T> elementClass, Pointer pointer, int count) {
		this(elementClass, pointer, count, true, true, false);
	}

	public NObjectArray(Class<T> elementClass, Pointer pointer, int count, boolean ownsArray, boolean ownsHandles, boolean cache) {
		this.elementClass = elementClass;
		this.pointer = pointer;
		this.count = count;
		this.ownsArray = ownsArray;
		this.ownsHandles = ownsHandles;
		this.cache = cache;
	}

	/**
	 * Each wrapper returned holds its own reference.
	 */
	@SuppressWarnings("unchecked")
	public T[] getObjectArray() {
		T[] values = (T[]) Array.newInstance(elementClass, count);
		for (int i = 0; i < count; i++) {
			// Element i sits i pointers in, e.g. byte 24 for i = 3 on a 64-bit runtime; each
			// wrapper adds its own reference, so dispose may then drop the array's.
			values[i] = NObject.fromHandle(new HNObject(pointer.getPointer((long) i * Pointer.SIZE)), false, cache, elementClass);
		}
		return values;
	}

	public void dispose() {
		// Each handle in the array loses one reference here; dispose is meant to run once.
		if (ownsHandles) {
			for (int i = 0; i < count; i++) {
				NObject.unref(new HNObject(pointer.getPointer((long) i * Pointer.SIZE)));
			}
		}
		if (ownsArray) {
			NTypes.free(pointer);
		}
	}
}
