/*
 * Exposes read-only details of a motion detection reported by the native library: a recommended
 * object class name, area, speed, and a collection of per-class scores as name-to-byte entries.
 * Instances are only created by the type map factory registered at class load, which wraps native
 * handles without claiming them. Every getter queries native state through the handle, and the
 * score collection reads through the same handle via the owner passed to it.
 */
package com.pelnenor.surveillance;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.surveillance.jna.NNameScorePairData;
import com.pelnenor.util.NStructureReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Map;

/**
 * Represents motion detection details.
 */
public final class NSEDMotionDetectionDetails extends NObject {

	/**
	 * Represents object class scores data collection.
	 */
	public static final class ObjectClassScoreCollection extends NStructureReadOnlyCollection<Map.Entry<String, Byte>, NNameScorePairData> {

		/**
		 * Maps an owning object to its score collection; a target of any other type fails the cast
		 * with ClassCastException.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {

			@Override
			public Object transform(NObject target) {
				return ((NSEDMotionDetectionDetails) target).getScores();
			}
		}

		ObjectClassScoreCollection(NSEDMotionDetectionDetails owner) {
			super(Map.Entry.class, NNameScorePairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameScorePairData value) {
			return NsedMotionDetectionDetailsGetObjectClassAt(handle, index, value);
		}

		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, Byte>, NNameScorePairData> values, int valuesLength) {
			// Filling a caller-provided array is not offered; only the out-array variant below is
			// implemented.
			throw new UnsupportedOperationException();
		}

		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			// Native returns the whole array through rarValues and its element count through
			// rValueCount.
			return NsedMotionDetectionDetailsGetObjectClasses(handle, rarValues, rValueCount);
		}

		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NsedMotionDetectionDetailsGetObjectClassCount(handle, rValue);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			// Change listeners are not supported: both adding and removing one throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// A new transform is created on each call; it holds no state.
			return new ObjectToCollection();
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Declares the getAllOutNative path available for bulk reads.
			return true;
		}
	}

	static {
		Native.register(NSEDMotionDetectionDetails.class, NSurveillance.NATIVE_LIBRARY);
		// Registers the factory used to wrap native handles; it is the only caller of the private
		// constructor.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NsedMotionDetectionDetailsTypeOf(rhValue);
			}
		}, NSEDMotionDetectionDetails.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NSEDMotionDetectionDetails(handle, false);
			}
		});
	}

	// ===========================================================
	// Native methods
	// ===========================================================

	private static native int NsedMotionDetectionDetailsTypeOf(HNObjectByReference rhValue);

	private static native int NsedMotionDetectionDetailsGetRecomendedObjectClass(HNObject handle, HNStringByReference rValue);

	private static native int NsedMotionDetectionDetailsGetArea(HNObject handle, DoubleByReference rValue);

	private static native int NsedMotionDetectionDetailsGetSpeed(HNObject handle, DoubleByReference rValue);

	private static native int NsedMotionDetectionDetailsGetObjectClassCount(HNObject handle, IntByReference rValue);

	private static native int NsedMotionDetectionDetailsGetObjectClassAt(HNObject handle, int idx, NNameScorePairData value);

	private static native int NsedMotionDetectionDetailsGetObjectClasses(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	private static native int NsedMotionDetectionDetailsGetObjectClassScore(HNObject handle, HNString name, ByteByReference rScore);

	// ===========================================================
	// Private fields
	// ===========================================================

	private final ObjectClassScoreCollection objectClasses = new ObjectClassScoreCollection(this);

	// ===========================================================
	// Static methods
	// ===========================================================

	/**
	 * Returns native {@link NType}.
	 * @return native {@link NType}
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedMotionDetectionDetailsTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The handle is cleared after a successful wrap so the finally block does not unref
			// what the NType now holds.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	// ===========================================================
	// Private constructors
	// ===========================================================

	private NSEDMotionDetectionDetails(HNObject handle, boolean claimHandle) {
		// Field initializers run after this super call returns, so objectClasses is built once the
		// handle is set and serves the object's whole life.
		super(handle, claimHandle);
	}

	// ===========================================================
	// Get methods
	// ===========================================================

	public String getRecomendedObjectClass() {
		HNStringByReference rhValue = new HNStringByReference();
		// The returned string handle is freed after conversion even when conversion throws.
		NResult.check(NsedMotionDetectionDetailsGetRecomendedObjectClass(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public double getArea() {
		DoubleByReference rValue = new DoubleByReference();
		// Area and speed are read from native on each call; nothing is cached in Java.
		NResult.check(NsedMotionDetectionDetailsGetArea(getHandle(), rValue));
		return rValue.getValue();
	}

	public double getSpeed() {
		DoubleByReference rValue = new DoubleByReference();
		NResult.check(NsedMotionDetectionDetailsGetSpeed(getHandle(), rValue));
		return rValue.getValue();
	}

	public ObjectClassScoreCollection getScores() {
		// Returns the same collection instance every time.
		return objectClasses;
	}
}
