/*
 * Base of the native-backed lists. AbstractList builds iteration and search on get and size, and
 * size asks the owner's native object on every call. Collection-changed listeners go through
 * NTypes.createCallback with the owner as target and the subclass's transform, so events name the
 * collection as their source.
 */
package com.pelnenor.util;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.ptr.IntByReference;

import java.util.AbstractList;

/**
 * A list kept by a native object, its owner: every operation calls the subclass's native hooks on
 * the owner's handle.
 */
abstract class NAbstractCollection<T> extends AbstractList<T> {

	private final NObject owner;

	NAbstractCollection(NObject owner) {
		this.owner = owner;
	}

	final HNObject getOwnerHandle() {
		return owner.getHandle();
	}

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	/**
	 * Maps the owner to this collection, the source of collection-changed events.
	 */
	protected abstract NTypes.TargetTransform getObjectToCollection();

	protected boolean supportsGetAllOut() {
		return false;
	}

	protected boolean supportsCollectionChanged() {
		return false;
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(getOwnerHandle(), rValue));
		return rValue.getValue();
	}

	public void addCollectionChangedListener(ChangeListener listener) {
		changeListener(true, listener);
	}

	public void removeCollectionChangedListener(ChangeListener listener) {
		changeListener(false, listener);
	}

	private void changeListener(boolean add, ChangeListener listener) {
		// Subclasses opt in by overriding supportsCollectionChanged; otherwise both adding and
		// removing a listener throw.
		if (!supportsCollectionChanged()) {
			throw new UnsupportedOperationException();
		}
		// Adding and removing build the callback from the same four values, so a removal gets the
		// same param id as the registration it undoes.
		HNCallback hCallback = NTypes.createCallback(NObject.stateChangedCallback, owner, listener, getObjectToCollection());
		try {
			NResult.check(add ? addCollectionChangedNative(getOwnerHandle(), hCallback) : removeCollectionChangedNative(getOwnerHandle(), hCallback));
		} finally {
			// The local callback handle is released after the native call, whether that call
			// succeeded or not.
			NTypes.free(hCallback);
		}
	}
}
