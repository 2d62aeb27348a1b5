/*
 * Read-only list whose elements arrive as structures D. get has the native side fill a new D and
 * copies the value out with getObject. When the subclass supports it, toArray reads a whole native
 * out-array in one call.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;

/**
 * A read-only list of values that the native side hands over as structures D.
 */
public abstract class NStructureReadOnlyCollection<T, D extends NStructure<T>> extends NAbstractCollection<T> {

	private final Class<?> elementClass;
	private final Class<D> dataClass;

	protected NStructureReadOnlyCollection(Class<?> elementClass, Class<D> dataClass, NObject owner) {
		super(owner);
		this.elementClass = elementClass;
		this.dataClass = dataClass;
	}

	protected abstract int getNative(HNObject handle, int index, D value);

	protected abstract int getAllNative(HNObject handle, NStructureArray<T, D> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	final D newData() {
		try {
			// D needs a no-argument constructor that reflection can reach; otherwise creation
			// fails with IllegalStateException.
			return dataClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public T get(int index) {
		D value = newData();
		try {
			NResult.check(getNative(getOwnerHandle(), index, value));
			// The value is taken before the finally block disposes the D.
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	/**
	 * Each element of the native out-array is copied out and its content disposed; then the array
	 * is freed.
	 */
	@Override
	public Object[] toArray() {
		if (!supportsGetAllOut()) {
			return super.toArray();
		}
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(getOwnerHandle(), rarValues, rValueCount));
		Pointer arValues = rarValues.getValue();
		// Array.newInstance gives an array of elementClass's runtime type, not a plain Object[].
		Object[] values = (Object[]) Array.newInstance(elementClass, rValueCount.getValue());
		try {
			for (int i = 0; i < values.length; i++) {
				D value = newData();
				int size = (int) value.size();
				// Element i lies at byte offset i * size; for example, with size 16, element 2 is
				// bytes 32 to 47. The long product keeps large offsets from overflowing int.
				value.write(0, arValues.getByteArray((long) i * size, size), 0, size);
				values[i] = value.getObject();
				value.dispose();
			}
			return values;
		} finally {
			// The out-array is freed whether or not copying finishes.
			NTypes.free(arValues);
		}
	}
}
