/*
 * Writable list of values that cross to native code as structures. Each mutation turns the value
 * into a fresh D through newData and setObject, passes it to a subclass hook on the owner's
 * handle, and disposes it in a finally block. Every D made here is therefore released even when
 * the check throws.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.ptr.IntByReference;

/**
 * A list of values that the owner keeps and the native side takes as structures D.
 */
public abstract class NStructureCollection<T, D extends NStructure<T>> extends NStructureReadOnlyCollection<T, D> {

	protected NStructureCollection(Class<?> elementClass, Class<D> dataClass, NObject owner) {
		super(elementClass, dataClass, owner);
	}

	protected abstract int setNative(HNObject handle, int index, D value);

	protected abstract int addNative(HNObject handle, D value);

	protected abstract int addWithOutIndexNative(HNObject handle, D value, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, D value);

	protected abstract int getCapacityNative(HNObject handle, IntByReference value);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int clearNative(HNObject handle);

	protected boolean supportsAddWithOutIndex() {
		return false;
	}

	private D toData(T value) {
		// Each call makes a new D; none is reused between calls.
		D data = newData();
		data.setObject(value);
		return data;
	}

	@Override
	public T set(int index, T value) {
		// Read before setNative overwrites the slot, so the previous value is returned.
		T oldValue = get(index);
		D data = toData(value);
		try {
			NResult.check(setNative(getOwnerHandle(), index, data));
		} finally {
			data.dispose();
		}
		return oldValue;
	}

	@Override
	public boolean add(T value) {
		D data = toData(value);
		try {
			// With add-with-out-index the returned index is dropped; otherwise the index-less
			// addNative overload is used.
			NResult.check(supportsAddWithOutIndex() ? addWithOutIndexNative(getOwnerHandle(), data, new IntByReference()) : addNative(getOwnerHandle(), data));
		} finally {
			data.dispose();
		}
		return true;
	}

	@Override
	public void add(int index, T value) {
		D data = toData(value);
		try {
			NResult.check(addNative(getOwnerHandle(), index, data));
		} finally {
			data.dispose();
		}
	}

	@Override
	public T remove(int index) {
		// Read first, because removal takes the element out of the owner.
		T oldValue = get(index);
		NResult.check(removeNative(getOwnerHandle(), index));
		return oldValue;
	}

	@Override
	public void clear() {
		NResult.check(clearNative(getOwnerHandle()));
	}
}
