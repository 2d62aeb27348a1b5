/*
 * Base of the wrappers around reference-counted native handles. Each wrapper keeps a handle and a
 * flag saying whether it owns one reference. fromHandle picks the wrapper class through NTypeMap
 * from the handle's native type, makes sure the result owns exactly one reference, and can share
 * one wrapper per native pointer through a synchronized cache. dispose removes the wrapper from
 * that cache and drops its reference. Typed properties travel through an 8-byte buffer tagged with
 * a numeric type code, and stateChangedCallback routes native state changes to Java listeners.
 */
package com.pelnenor.lang;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the wrappers of reference-counted native objects.
 */
public abstract class NObject {

	/**
	 * Makes the wrapper of a native handle, without claiming it.
	 */
	public interface FromHandle {
		NObject fromHandle(HNObject handle);
	}

	private interface StateChangedCallback extends NCallback {
		/**
		 * hObject is the native object that changed; param points to the registration data.
		 */
		int invoke(HNObject hObject, Pointer param);
	}

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		Native.register(NObject.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NObjectRef(HNObject handle);

	private static native int NObjectUnref(HNObject handle);

	private static native int NObjectGetType(HNObject handle, HNObjectByReference rhValue);

	private static native int NObjectGetOwner(HNObject handle, HNObjectByReference rhValue);

	private static native int NObjectGetPropertyN(HNObject handle, HNString name, int typeCode, Pointer value);

	private static native int NObjectSetPropertyN(HNObject handle, HNString name, int typeCode, Pointer value);

	/**
	 * Serves every state change (running, capturing, collection changed): tells the listener of
	 * the registration, with its target as the event source.
	 */
	public static final NCallback stateChangedCallback = new StateChangedCallback() {

		@Override
		public int invoke(HNObject hObject, Pointer pParam) {
			try {
				// Native code cannot receive a Java exception, so any failure is recorded as the
				// thread's last error and its negative code is returned; 0 reports success.
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((ChangeListener) p.getListener()).stateChanged(new ChangeEvent(p.getTarget(hObject, Object.class)));
				return 0;
			} catch (Throwable t) {
				return NResult.setLastError(t);
			}
		}
	};

	/**
	 * Property value types, in the order of their native type codes (1, 2, ...). An NEnum goes as
	 * its Integer value.
	 */
	private static final List<Class<?>> PROPERTY_TYPES = Arrays.<Class<?>>asList(Boolean.class, Byte.class, Integer.class, Float.class, Double.class);

	/**
	 * Keyed by native pointer value and guarded by locking on the map itself; an entry stays until
	 * its wrapper is disposed.
	 */
	private static final Map<Pointer, NObject> CACHE = new HashMap<Pointer, NObject>();

	private HNObject handle;
	private boolean ownsHandle;

	// ===========================================================
	// Static methods
	// ===========================================================

	public static <T extends NObject> T fromHandle(HNObject handle, Class<T> cls) {
		// Claims the caller's reference and bypasses the cache.
		return fromHandle(handle, true, false, cls);
	}

	/**
	 * The wrapper returned owns exactly one reference: the caller's when claimHandle, else one
	 * added here. With cache, the wrapper already made for the handle is returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends NObject> T fromHandle(HNObject handle, boolean claimHandle, boolean cache, Class<T> cls) {
		if (handle == null) {
			return null;
		}
		if (cache) {
			synchronized (CACHE) {
				NObject value = CACHE.get(handle.getPointer());
				if (value != null) {
					// A cached wrapper already owns a reference, so a claimed one would be surplus
					// and is dropped.
					if (claimHandle) {
						unref(handle);
					}
					return (T) value;
				}
			}
		}
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(NObjectGetType(handle, rhType));
		// The factory builds the wrapper without ownership; not claiming adds one reference,
		// claiming takes over the caller's, and either way the wrapper then owns exactly one.
		NObject value = NTypeMap.fromHandle(rhType.getValue(), cls, handle);
		if (!claimHandle) {
			NResult.check(NObjectRef(handle));
		}
		value.ownsHandle = true;
		if (cache) {
			synchronized (CACHE) {
				CACHE.put(handle.getPointer(), value);
			}
		}
		return (T) value;
	}

	public static void unref(HNObject handle) {
		if (handle != null) {
			NResult.check(NObjectUnref(handle));
		}
	}

	/**
	 * Drops the references a native out-array holds, then frees the array.
	 */
	public static void unrefArray(Pointer arhValues, int count) {
		// A null array means nothing was returned.
		if (arhValues == null) {
			return;
		}
		for (int i = 0; i < count; i++) {
			unref(new HNObject(arhValues.getPointer((long) i * Pointer.SIZE)));
		}
		NTypes.free(arhValues);
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * With claimHandle the wrapper holds the caller's reference and dispose drops it.
	 */
	protected NObject(HNObject handle, boolean claimHandle) {
		this.handle = handle;
		this.ownsHandle = claimHandle;
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public final HNObject getHandle() {
		return handle;
	}

	public NObject getOwner() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The returned wrapper claims the out-value's reference; a null owner gives null.
		NResult.check(NObjectGetOwner(handle, rhValue));
		return fromHandle(rhValue.getValue(), NObject.class);
	}

	public void dispose() {
		// A null handle means the wrapper is already disposed, so a second dispose does nothing.
		if (handle == null) {
			return;
		}
		synchronized (CACHE) {
			// The two-argument remove drops the entry only if it maps to this wrapper, so
			// disposing an uncached wrapper of the same handle leaves the cached one.
			CACHE.remove(handle.getPointer(), this);
		}
		if (ownsHandle) {
			unref(handle);
		}
		handle = null;
	}

	/**
	 * Wrappers of the same native object are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// Compares handle pointers; once disposed, a wrapper's handle is null and equals returns
		// false.
		return obj instanceof NObject && handle != null && handle.equals(((NObject) obj).handle);
	}

	@Override
	public int hashCode() {
		return handle == null ? 0 : handle.hashCode();
	}

	// ===========================================================
	// Properties
	// ===========================================================

	private static int typeCodeOf(Class<?> type) {
		// Enums go as int, code 3; other types map to their list index plus one, so Float gives 4
		// and an unlisted type gives 0.
		return NEnum.class.isAssignableFrom(type) ? 3 : PROPERTY_TYPES.indexOf(type) + 1;
	}

	private void callProperty(boolean set, String name, int typeCode, Memory value) {
		NStringWrapper hName = new NStringWrapper(name);
		try {
			// The native copy of the name is freed in finally even when check throws.
			NResult.check(set ? NObjectSetPropertyN(handle, hName.getHandle(), typeCode, value) : NObjectGetPropertyN(handle, hName.getHandle(), typeCode, value));
		} finally {
			hName.dispose();
		}
	}

	protected Object getProperty(String name, Class<?> type) {
		int typeCode = typeCodeOf(type);
		// Eight bytes hold the widest value, a double.
		Memory value = new Memory(8);
		callProperty(false, name, typeCode, value);
		switch (typeCode) {
		case 1:
			return value.getInt(0) != 0;
		case 2:
			return value.getByte(0);
		case 4:
			return value.getFloat(0);
		case 5:
			return value.getDouble(0);
		default:
			// Code 3 serves both Integer and NEnum types.
			int intValue = value.getInt(0);
			if (type == Integer.class) {
				return intValue;
			}
			// An enum type is resolved by matching getValue, so reading 128 as NTemplateSize gives
			// MEDIUM; no match gives null.
			for (Object constant : type.getEnumConstants()) {
				if (((NEnum) constant).getValue() == intValue) {
					return constant;
				}
			}
			return null;
		}
	}

	protected void setProperty(String name, Class<?> type, Object value) {
		int typeCode = typeCodeOf(type);
		Memory buffer = new Memory(8);
		// The encoding follows the value's runtime class, while the type code comes from the
		// declared type; anything unlisted is cast to Integer.
		if (value instanceof Boolean) {
			buffer.setInt(0, (Boolean) value ? 1 : 0);
		} else if (value instanceof Byte) {
			buffer.setByte(0, (Byte) value);
		} else if (value instanceof NEnum) {
			buffer.setInt(0, ((NEnum) value).getValue());
		} else if (value instanceof Float) {
			buffer.setFloat(0, (Float) value);
		} else if (value instanceof Double) {
			buffer.setDouble(0, (Double) value);
		} else {
			buffer.setInt(0, (Integer) value);
		}
		callProperty(true, name, typeCode, buffer);
	}

	protected void setProperty(String name, Object value) {
		// Uses the value's own class as the type, so value must not be null.
		setProperty(name, value.getClass(), value);
	}
}
