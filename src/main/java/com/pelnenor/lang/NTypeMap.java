package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Pointer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps native type objects to the Java classes that stand for them, and to the factories that wrap
 * handles of those types.
 */
public final class NTypeMap {

	private static final class Entry {
		final Pointer type;
		final Class<?> cls;
		final NObject.FromHandle fromHandle;

		Entry(Pointer type, Class<?> cls, NObject.FromHandle fromHandle) {
			this.type = type;
			this.cls = cls;
			this.fromHandle = fromHandle;
		}
	}

	/**
	 * Copy-on-write, so each lookup walks a snapshot that a registration from another class
	 * initializer cannot disturb mid-iteration.
	 */
	private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<Entry>();

	private NTypeMap() {
	}

	/**
	 * The native type object is fetched once; the entry is keyed by its pointer and is added only
	 * after NResult.check has taken the result code.
	 */
	private static void register(NCore.NativeTypeOf typeOf, Class<?> cls, NObject.FromHandle fromHandle) {
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(typeOf.typeOf(rhType));
		ENTRIES.add(new Entry(rhType.getValue().getPointer(), cls, fromHandle));
	}

	/**
	 * Initializes a class, so that its static block registers it.
	 */
	private static void initialize(Class<?> cls) {
		try {
			// Passing true runs the static block, and using the class's own loader keeps the class
			// in the loader it came from.
			Class.forName(cls.getName(), true, cls.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Registers an object wrapper class; the dependencies are initialized, so their registrations
	 * run too.
	 */
	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, NObject.FromHandle fromHandle, Class<?>... dependencies) {
		// This class's entry goes in before any dependency's static block runs.
		register(typeOf, cls, fromHandle);
		for (Class<?> dependency : dependencies) {
			initialize(dependency);
		}
	}

	/**
	 * Registers a callback type with the bridge that serves it.
	 */
	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, NCallback callback) {
		register(typeOf, cls, null);
	}

	/**
	 * Registers an enumeration type.
	 */
	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls) {
		register(typeOf, cls, null);
	}

	/**
	 * Registers a structure type with the class of its native data.
	 */
	public static void addStructure(NCore.NativeTypeOf typeOf, Class<?> cls, Class<?> dataClass) {
		register(typeOf, cls, null);
	}

	/**
	 * Wraps a handle with the factory registered for its native type, else with the one of cls.
	 */
	static NObject fromHandle(HNObject hType, Class<?> cls, HNObject handle) {
		// Initialized first, so a class never touched before has registered its entry before the
		// search.
		initialize(cls);
		NObject.FromHandle byClass = null;
		for (Entry entry : ENTRIES) {
			// Entries from callback, enumeration and structure registrations have no factory and
			// never match.
			if (entry.fromHandle == null) {
				continue;
			}
			// An exact native type match wins at once, even when cls names some other class.
			if (hType != null && entry.type.equals(hType.getPointer())) {
				return entry.fromHandle.fromHandle(handle);
			}
			if (entry.cls == cls) {
				// Otherwise the last entry whose class is cls is the fallback; a later one
				// overrides an earlier one.
				byClass = entry.fromHandle;
			}
		}
		return byClass.fromHandle(handle);
	}
}
