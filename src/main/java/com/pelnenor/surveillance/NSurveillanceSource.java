/*
 * Wraps a native surveillance source object as a Java NObject. Each accessor passes getHandle() to
 * a JNA-registered native function, sends the returned status to NResult.check, and turns the
 * out-parameter into a Java value, an enum constant or a wrapper object. A source is created
 * empty, from an NCamera, or from an NMediaReader with a tracking type. Its camera, video,
 * tracking type and current format can be changed afterwards. Zones are reached through one
 * ZoneCollection per instance, which forwards list operations to the native zone functions.
 * Capturing-change listeners are bridged to native callback handles that are created and freed on
 * each add or remove call.
 */
package com.pelnenor.surveillance;

import com.pelnenor.devices.NCamera;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaReader;
import com.pelnenor.media.NMediaState;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public class NSurveillanceSource extends NObject {

	static {
		// Binds this class's native methods to the surveillance library through JNA direct
		// mapping; the static initializer guarantees this runs before any of them is called.
		Native.register(NSurveillanceSource.class, NSurveillance.NATIVE_LIBRARY);
		// Registers the native type query and a handle factory with NTypeMap; the factory wraps an
		// existing handle with claimHandle false, whereas the public constructors pass true for
		// handles they have just created.
		NTypeMap.add(new NCore.NativeTypeOf() {
					
					public int typeOf(HNObjectByReference rhValue) {
						return NSurveillanceSourceTypeOf(rhValue);
					}
				}, NSurveillanceSource.class, new FromHandle() {
			
					public NObject fromHandle(HNObject handle) {
						return new NSurveillanceSource(handle, false);
					}
				}, NSurveillance.class, NSurveillanceZone.class, NCamera.class,	NMediaReader.class);
	}

	/**
	 * Presents the owner's zones as a list of NSurveillanceZone by forwarding each operation to a
	 * native zone function on the owner's handle; operations with no native counterpart (filling a
	 * caller array, remove by value, capacity, range removal, change events, object transform)
	 * throw UnsupportedOperationException.
	 */
	public static final class ZoneCollection extends NObjectCollection<NSurveillanceZone> {

		ZoneCollection(NSurveillanceSource owner) {
			super(NSurveillanceZone.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NSurveillanceSourceGetZone(handle, index, rhValue);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NSurveillanceZone> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NSurveillanceSourceGetZones(handle, rarhValues, rValueCount);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject hValue) {
			return NSurveillanceSourceSetZone(handle, index, hValue);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
			// Appends at the end, and the native call writes the new zone's position into rIndex;
			// this pairs with supportsAddWithOutIndex returning true.
			return NSurveillanceSourceAddZone(handle, hValue, rIndex);
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject hValue) {
			// Indexed add maps to the native insert, not to the replacing call used by setNative.
			return NSurveillanceSourceInsertZone(handle, index, hValue);
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NSurveillanceSourceGetZoneCount(handle, rValue);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference rValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSurveillanceSourceRemoveZoneAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSurveillanceSourceClearZones(handle);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
		
		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}
	}

	/**
	 * The int each native function returns is a status that callers pass to NResult.check; results
	 * come back through the ByReference out-parameters.
	 */
	private static native int NSurveillanceSourceTypeOf(HNObjectByReference rhValue);

	private static native int NSurveillanceSourceCreate(HNObjectByReference rhValue);

	private static native int NSurveillanceSourceCreateFromCamera(HNObject hCamera, int trackingType, HNObjectByReference rhValue);

	private static native int NSurveillanceSourceCreateFromMediaReader(HNObject hReader, int trackingType, HNObjectByReference rhValue);

	private static native int NSurveillanceSourceGetType(HNObject handle, IntByReference rValue);

	private static native int NSurveillanceSourceSetCamera(HNObject handle, HNObject hCamera);

	private static native int NSurveillanceSourceGetCamera(HNObject handle, HNObjectByReference rhValue);

	private static native int NSurveillanceSourceSetVideo(HNObject handle, HNObject hVideo);

	private static native int NSurveillanceSourceGetVideo(HNObject handle, HNObjectByReference rhValue);

	private static native int NSurveillanceSourceGetLength(HNObject handle, LongByReference rValue);

	private static native int NSurveillanceSourceGetPosition(HNObject handle, LongByReference rValue);

	private static native int NSurveillanceSourceSetCurrentFormat(HNObject handle, HNObject hFormat);

	private static native int NSurveillanceSourceGetCurrentFormat(HNObject handle, HNObjectByReference rhValue);

	/**
	 * Returns a natively allocated array of format handles and its length, both of which
	 * getFormats then owns.
	 */
	private static native int NSurveillanceSourceGetFormats(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NSurveillanceSourceGetState(HNObject handle, IntByReference rValue);

	private static native int NSurveillanceSourceSetTrackingType(HNObject handle, int value);

	private static native int NSurveillanceSourceGetTrackingType(HNObject handle, IntByReference rValue);

	private static native int NSurveillanceSourceGetError(HNObject handle, HNObjectByReference rhValue);

	private static native int NSurveillanceSourceAddIsCapturingChanged(HNObject handle, HNCallback hCallback);

	private static native int NSurveillanceSourceRemoveIsCapturingChanged(HNObject handle, HNCallback hCallback);

	private static native int NSurveillanceSourceGetZoneCount(HNObject handle, IntByReference rValue);

	private static native int NSurveillanceSourceGetZone(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NSurveillanceSourceGetZones(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NSurveillanceSourceSetZone(HNObject handle, int index, HNObject hValue);

	private static native int NSurveillanceSourceAddZone(HNObject handle, HNObject hValue, IntByReference rIndex);

	private static native int NSurveillanceSourceInsertZone(HNObject handle, int index, HNObject hValue);

	private static native int NSurveillanceSourceRemoveZoneAt(HNObject handle, int index);

	private static native int NSurveillanceSourceClearZones(HNObject handle);

	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The status goes through NResult.check before the out-handle is handed to a constructor
		// that claims it.
		NResult.check(NSurveillanceSourceCreate(rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(NSurveillanceTrackingType trackingType, NCamera camera) {
		HNObjectByReference rhValue = new HNObjectByReference();
		// trackingType and camera are dereferenced without a null check, so either being null
		// throws NullPointerException before the native call.
		NResult.check(NSurveillanceSourceCreateFromCamera(camera.getHandle(), trackingType.getValue(), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(NSurveillanceTrackingType trackingType, NMediaReader reader) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceSourceCreateFromMediaReader(reader.getHandle(), trackingType.getValue(), rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceSourceTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		// Clearing hValue after fromHandle succeeds hands the reference to the returned NType; if
		// fromHandle throws, hValue still holds the handle and the finally block releases it.
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}
	/**
	 * Built once per instance with this source as owner; getZones returns this same object on
	 * every call.
	 */
	private final ZoneCollection zones = new ZoneCollection(this);

	/**
	 * Initializes a new instance of the {@code NSurveillanceSource} class
	 * without association with a camera or media reader.
	 */
	public NSurveillanceSource() {
		this(create(), true);
	}

	/**
	 * Initializes a new instance of the {@code NSurveillanceSource} class using
	 * the specified type of tracking and installed {@link NCamera}.
	 * 
	 * @param trackingType
	 *            the type of objects that the source should be reporting. Must
	 *            not be {@code null}.
	 * @param camera
	 *            the {@link NCamera} used by the source for processing. Must
	 *            not be {@code null}
	 */
	public NSurveillanceSource(NSurveillanceTrackingType trackingType, NCamera camera) {
		this(create(trackingType, camera), true);
	}

	/**
	 * Initializes a new instance of the {@code NSurveillanceSource} class using
	 * the specified type of tracking and installed {@link NMediaReader}.
	 * 
	 * @param trackingType
	 *            the type of objects that the source should be reporting. Must
	 *            not be {@code null}.
	 * @param reader
	 *            the {@link NMediaReader} used by the source for processing.
	 *            Must not be {@code null}
	 */
	public NSurveillanceSource(NSurveillanceTrackingType trackingType, NMediaReader reader) {
		this(create(trackingType, reader), true);
	}

	/**
	 * Shared by the public constructors and the type-map factory; claimHandle is true when the
	 * handle comes from create and false when an existing native object is wrapped.
	 */
	private NSurveillanceSource(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	@Override
	public NSurveillance getOwner() {
		// Narrows the inherited owner to NSurveillance; a null owner passes the cast unchanged,
		// while an owner of another type would throw ClassCastException.
		return (NSurveillance) super.getOwner();
	}

	/**
	 * Returns an instance of {@code NCamera} if {@code NCamera} is set to this
	 * source, {@code null} otherwise.
	 */
	public NCamera getCamera() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceSourceGetCamera(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		// On success the reference moves to the NCamera wrapper and hValue is cleared; the finally
		// block releases it only if wrapping throws.
		try {
			NCamera value = fromHandle(hValue, NCamera.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Saves a preference for the {@link NCamera} the surveillance tracker has
	 * to use for tracking.
	 * 
	 * @param value
	 *            the {@link NCamera}. Must not be {@code null}.
	 */
	public void setCamera(NCamera value) {
		// Checked here so the exception names the argument, rather than failing later at
		// value.getHandle() without that message.
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NSurveillanceSourceSetCamera(getHandle(), value.getHandle()));
	}

	/**
	 * Returns an instance of {@code NMediaReader} if {@code NMediaReader} is set
	 * to this source, {@code null} otherwise.
	 */
	public NMediaReader getVideo() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceSourceGetVideo(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		// The returned handle follows the same hand-over as in getCamera.
		try {
			NMediaReader value = fromHandle(hValue, NMediaReader.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Saves a preference for the {@link NMediaReader} the surveillance tracker
	 * has to use for tracking.
	 * 
	 * @param value
	 *            the value that has to be set. Must not be {@code null}.
	 */
	public void setVideo(NMediaReader value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NSurveillanceSourceSetVideo(getHandle(), value.getHandle()));
	}

	public NSurveillanceSourceType getType() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSurveillanceSourceGetType(getHandle(), rValue));
		// The native int is mapped through the enum's lookup table; for example, 2 becomes VIDEO.
		return NSurveillanceSourceType.get(rValue.getValue());
	}

	public NSurveillanceTrackingType getTrackingType() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSurveillanceSourceGetTrackingType(getHandle(), rValue));
		// Resolves one native value to one constant with get; this getter does not use the mask
		// decoding offered by NSurveillanceTrackingType.getSet.
		return NSurveillanceTrackingType.get(rValue.getValue());
	}

	public void setTrackingType(NSurveillanceTrackingType value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		// Sends the constant's numeric value; for example, VEHICLES sends 16.
		NResult.check(NSurveillanceSourceSetTrackingType(getHandle(), value.getValue()));
	}

	public NMediaState getState() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSurveillanceSourceGetState(getHandle(), rValue));
		return NMediaState.get(rValue.getValue());
	}
	
	public long getLength() {
		LongByReference rValue = new LongByReference();
		NResult.check(NSurveillanceSourceGetLength(getHandle(), rValue));
		// The raw native long is passed through NTypes.toDuration, so callers receive the
		// converted value, not the native one.
		return NTypes.toDuration(rValue.getValue());
	}

	public long getPosition() {
		LongByReference rValue = new LongByReference();
		NResult.check(NSurveillanceSourceGetPosition(getHandle(), rValue));
		// Uses the same conversion as getLength, so the two results are in the same form.
		return NTypes.toDuration(rValue.getValue());
	}

	/**
	 * Sets the currently used {@link NMediaFormat} for the source camera.
	 * 
	 * @param value
	 *            the value that has to be set. Must not be {@code null}.
	 */
	public void setCurrentFormat(NMediaFormat value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NSurveillanceSourceSetCurrentFormat(getHandle(), value.getHandle()));
	}

	/**
	 * Returns an instance of {@code NMediaFormat} that is currently selected for
	 * the source camera.
	 **/
	public NMediaFormat getCurrentFormat() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceSourceGetCurrentFormat(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NMediaFormat value = fromHandle(hValue, NMediaFormat.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Returns an array of supported {@link NMediaFormat}'s for the camera.
	 */
	public NMediaFormat[] getFormats() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		// The native call allocates the handle array, and the two locals own it at first so that
		// the outer finally releases it if building the NObjectArray fails.
		NResult.check(NSurveillanceSourceGetFormats(getHandle(), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NMediaFormat> values = new NObjectArray<NMediaFormat>(NMediaFormat.class, arhValues, valueCount);
			try {
				// Nulling the pointer and zeroing the count pass ownership to values, so the outer
				// unrefArray receives null and 0; values.dispose runs after getObjectArray has
				// produced the Java array.
				arhValues = null;
				valueCount = 0;
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			unrefArray(arhValues, valueCount);
		}
	}
	
	/**
	 * Returns an instance of {@code ZoneCollection}.
	 */
	public ZoneCollection getZones() {
		return zones;
	}

	public Throwable getError() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceSourceGetError(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Unlike the other getters, the handle is released in every case, after NError.get has
			// built the Throwable from it.
			return NError.get(hValue);
		} finally {
			unref(hValue);
		}
	}

	public void addCapturingChangedListener(ChangeListener listener) {
		// Combines stateChangedCallback, this source and the listener into a callback handle; the
		// local handle is freed in finally whether or not native registration succeeded.
		HNCallback hCapturingChangedCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NSurveillanceSourceAddIsCapturingChanged(getHandle(), hCapturingChangedCallback));
		} finally {
			NTypes.free(hCapturingChangedCallback);
		}
	}

	public void removeCapturingChangedListener(ChangeListener listener) {
		// Builds a new callback from the same stateChangedCallback, source and listener instead of
		// reusing the one made by addCapturingChangedListener, then frees it the same way.
		HNCallback hCapturingChangedCallback = NTypes.createCallback(stateChangedCallback, this, listener);
		try {
			NResult.check(NSurveillanceSourceRemoveIsCapturingChanged(getHandle(), hCapturingChangedCallback));
		} finally {
			NTypes.free(hCapturingChangedCallback);
		}
	}
}
