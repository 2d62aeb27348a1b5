/*
 * Read-only list of native object elements. get fetches one element handle through getNative and
 * wraps it as elementClass with NObject.fromHandle. When the subclass allows it, toArray fetches
 * all handles in one native call.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * A read-only list of native objects; each element read is a new wrapper with its own reference.
 */
public abstract class NObjectReadOnlyCollection<T extends NObject> extends NAbstractCollection<T> {

	private final Class<T> elementClass;

	protected NObjectReadOnlyCollection(Class<T> elementClass, NObject owner) {
		super(owner);
		this.elementClass = elementClass;
	}

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	protected abstract int getAllNative(HNObject handle, NObjectArray<T> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	@Override
	public T get(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(getOwnerHandle(), index, rhValue));
		return NObject.fromHandle(rhValue.getValue(), elementClass);
	}

	@Override
	public Object[] toArray() {
		if (!supportsGetAllOut()) {
			// Without getAllOut, AbstractCollection.toArray iterates, calling get once per
			// element.
			return super.toArray();
		}
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(getOwnerHandle(), rarhValues, rValueCount));
		// The native array and its count come from one call; the wrapper is disposed after the
		// elements are copied out, even if copying throws.
		NObjectArray<T> values = new NObjectArray<T>(elementClass, rarhValues.getValue(), rValueCount.getValue());
		try {
			return values.getObjectArray();
		} finally {
			values.dispose();
		}
	}
}
