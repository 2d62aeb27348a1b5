package com.pelnenor.jna;

/**
 * Native array of structures D holding values of type T.
 */
public abstract class NStructureArray<T, D extends NStructure<T>> extends NativeArray<T> {

	/**
	 * elementSize is the byte size of one D in native memory.
	 */
	protected NStructureArray(Class<T> elementClass, int count, int elementSize) {
		super(elementClass, count, elementSize);
	}
}
