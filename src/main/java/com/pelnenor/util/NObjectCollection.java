/*
 * Writable list of native objects. Each mutation passes the element's handle to a subclass hook on
 * the owner's handle. set and remove read the old element first so they can return it.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.ptr.IntByReference;

/**
 * A list of native objects that the owner keeps.
 */
public abstract class NObjectCollection<T extends NObject> extends NObjectReadOnlyCollection<T> {

	protected NObjectCollection(Class<T> elementClass, NObject owner) {
		super(elementClass, owner);
	}

	protected abstract int setNative(HNObject handle, int index, HNObject hValue);

	protected abstract int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, HNObject hValue);

	protected abstract int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex);

	protected abstract int getCapacityNative(HNObject handle, IntByReference rValue);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int clearNative(HNObject handle);

	protected boolean supportsAddWithOutIndex() {
		return false;
	}

	@Override
	public T set(int index, T value) {
		// Must come before setNative, which overwrites the slot.
		T oldValue = get(index);
		NResult.check(setNative(getOwnerHandle(), index, value.getHandle()));
		return oldValue;
	}

	@Override
	public boolean add(T value) {
		if (!supportsAddWithOutIndex()) {
			// AbstractList.add(E) calls add(size(), value), which appends through addNative.
			return super.add(value);
		}
		// The index written to the out reference is discarded.
		NResult.check(addWithOutIndexNative(getOwnerHandle(), value.getHandle(), new IntByReference()));
		return true;
	}

	@Override
	public void add(int index, T value) {
		NResult.check(addNative(getOwnerHandle(), index, value.getHandle()));
	}

	@Override
	public T remove(int index) {
		// The element is read first, because removal takes it out of the owner.
		T oldValue = get(index);
		NResult.check(removeNative(getOwnerHandle(), index));
		return oldValue;
	}

	@Override
	public void clear() {
		NResult.check(clearNative(getOwnerHandle()));
	}
}
