package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Zeroed native memory of a fixed size that holds one value of type T.
 */
public abstract class NStructure<T> extends Pointer {

	private final long size;

	protected NStructure(long size) {
		super(Native.malloc(size));
		this.size = size;
		// Zeroed so a field not yet set reads 0: a fresh NPointData reads Point(0, 0).
		clear(size);
	}

	public long size() {
		return size;
	}

	public T getObject() {
		return doGetObject();
	}

	public void setObject(T value) {
		doSetObject(value);
	}

	/**
	 * Releases what the native side keeps in the structure, then the memory.
	 */
	public void dispose() {
		// Content first, since it is read from the memory that free releases.
		doDisposeContent();
		Native.free(peer);
	}

	/**
	 * Overridden by structures whose content holds native resources.
	 */
	protected void doDisposeContent() {
	}

	protected abstract T doGetObject();

	protected abstract void doSetObject(T value);
}
