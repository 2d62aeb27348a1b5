/*
 * Shared helpers for the native bindings: callback registration, freeing native memory, and
 * converting strings, dates, durations and enum values. createCallback maps each callback, target,
 * listener and transform class to one CallbackParam, and hands that param's numeric id to native
 * code in place of a pointer. getObjectFromPointer turns the id back into the param. Both maps are
 * read and written only under the PARAMS lock.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.sun.jna.CallbackReference;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NTypes {

	/**
	 * Maps the target of a callback registration to the object that events name as their source.
	 */
	public interface TargetTransform {
		Object transform(NObject target);
	}

	/**
	 * What the parameter of a native callback stands for: its target and listener.
	 */
	public static final class CallbackParam {
		private final NObject target;
		private final Object listener;
		private final TargetTransform transform;
		private final long id;

		CallbackParam(NObject target, Object listener, TargetTransform transform, long id) {
			this.target = target;
			this.listener = listener;
			this.transform = transform;
			this.id = id;
		}

		public <T> T getTarget(HNObject handle, Class<T> cls) {
			// When a transform is set, listeners are given the transform's result, such as a
			// collection rather than its owner; the cast throws ClassCastException if that result
			// is not a cls.
			return cls.cast(transform == null ? target : transform.transform(target));
		}

		public Object getListener() {
			return listener;
		}
	}

	/**
	 * JNA library options that make Java strings cross to native code as UTF-8.
	 */
	public static final Map<String, Object> API_OPTIONS = Collections.<String, Object>singletonMap(Library.OPTION_STRING_ENCODING, "UTF-8");

	/**
	 * Ticks (100 ns) from 0001-01-01 to 1970-01-01.
	 */
	private static final long UNIX_EPOCH_TICKS = 621355968000000000L;

	private static final Map<List<Object>, CallbackParam> PARAMS = new HashMap<List<Object>, CallbackParam>();
	private static final Map<Long, CallbackParam> PARAMS_BY_ID = new HashMap<Long, CallbackParam>();

	static {
		Native.register(NTypes.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NCallbackCreate(Pointer function, Pointer param, PointerByReference rhValue);

	private static native void NFree(Pointer p);

	private NTypes() {
	}

	// ===========================================================
	// Callbacks
	// ===========================================================

	public static HNCallback createCallback(NCallback callback, NObject target, Object listener) {
		return createCallback(callback, target, listener, null);
	}

	/**
	 * The same callback, target and listener always get the same parameter, so that a removal
	 * finds its registration.
	 */
	public static HNCallback createCallback(NCallback callback, NObject target, Object listener, TargetTransform transform) {
		CallbackParam param;
		synchronized (PARAMS) {
			// The key holds the transform's class, not its instance, so two transforms of one
			// class share a param and keep the first transform.
			List<Object> key = Arrays.asList(callback, target, listener, transform == null ? null : transform.getClass());
			param = PARAMS.get(key);
			if (param == null) {
				// The first id is 1 and each new entry takes the map's size plus one, so the
				// pointer made from it is non-null.
				param = new CallbackParam(target, listener, transform, PARAMS.size() + 1);
				PARAMS.put(key, param);
				PARAMS_BY_ID.put(param.id, param);
			}
		}
		PointerByReference rhValue = new PointerByReference();
		// new Pointer(param.id) carries the id itself as the address, not memory that holds it.
		NResult.check(NCallbackCreate(CallbackReference.getFunctionPointer(callback), new Pointer(param.id), rhValue));
		return new HNCallback(rhValue.getValue());
	}

	public static Object getObjectFromPointer(Pointer p) {
		synchronized (PARAMS) {
			// Reads the address back as the id; an unknown id gives null.
			return PARAMS_BY_ID.get(Pointer.nativeValue(p));
		}
	}

	// ===========================================================
	// Freeing
	// ===========================================================

	public static void free(HNCallback hCallback) {
		if (hCallback != null) {
			// A callback handle is released as a native object reference, not through NFree; null
			// is ignored.
			NObject.unref(new HNObject(hCallback.getPointer()));
		}
	}

	public static void free(HNString hString) {
		if (hString != null) {
			NFree(hString.getPointer());
		}
	}

	public static void free(Pointer p) {
		NFree(p);
	}

	// ===========================================================
	// Conversions
	// ===========================================================

	public static String toString(HNString hString) {
		// Reads a NUL-terminated UTF-8 string; a null handle or a null pointer gives null.
		return hString == null || hString.getPointer() == null ? null : hString.getPointer().getString(0, "UTF-8");
	}

	/**
	 * Native dates count 100-ns ticks from 0001-01-01; they are UTC.
	 */
	public static Date toDate(long value, boolean isUtc) {
		// Example: UNIX_EPOCH_TICKS plus 25,000,000 gives 2,500 ms after the Unix epoch; the
		// division truncates toward zero.
		return new Date((value - UNIX_EPOCH_TICKS) / 10000);
	}

	/**
	 * Native durations are 100-ns ticks; the result is in milliseconds.
	 */
	public static long toDuration(long value) {
		// Example: 25,000,000 ticks give 2,500 ms; remainders under 10,000 ticks are dropped.
		return value / 10000;
	}

	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(Class<E> cls) {
		Map<Integer, E> map = new HashMap<Integer, E>();
		for (E constant : cls.getEnumConstants()) {
			// Keys by getValue(); if two constants share a value, the later one replaces the
			// earlier in the map.
			map.put(constant.getValue(), constant);
		}
		return map;
	}

	public static <E> E getEnum(int value, Map<Integer, E> map) {
		// An unknown value gives null.
		return map.get(value);
	}

	/**
	 * The constants whose bits are all set in value.
	 */
	public static <E extends Enum<E> & NEnum> EnumSet<E> getEnumSet(int value, Map<Integer, E> map, Class<E> cls) {
		EnumSet<E> set = EnumSet.noneOf(cls);
		for (E constant : map.values()) {
			// Example: value 5 (binary 101) with constants 1, 2 and 4 gives {1, 4}; a constant
			// whose value is 0 matches any value.
			if ((value & constant.getValue()) == constant.getValue()) {
				set.add(constant);
			}
		}
		return set;
	}
}
