/*
 * Wraps a native surveillance event record and exposes its fields as Java getters. Each getter
 * calls a native Nsed function with this object's handle, checks the returned status through
 * NResult.check, and converts the out-parameter into a Java value, enum, date or wrapper object.
 * Object-valued getters share one ownership pattern: fromHandle wraps the handle received from
 * native code, and the finally block releases that handle only if wrapping fails. Best match
 * results and relevant zones are served through two read-only collections that query the native
 * record by count and index.
 */
package com.pelnenor.surveillance;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NLAttributes;
import com.pelnenor.biometrics.NLTemplate;
import com.pelnenor.geometry.jna.NRectData;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Rectangle;
import java.util.Date;

public final class NSurveillanceEventDetails extends NObject {

	static {
		// Binds the private static native methods below to the surveillance native library; this
		// must happen before any of them is called, which running it in the static initializer
		// ensures.
		Native.register(NSurveillanceEventDetails.class, NSurveillance.NATIVE_LIBRARY);
		// Registers this class with the type map. The native type query lets the runtime identify
		// this type, and the factory wraps handles produced elsewhere by passing false as
		// claimHandle. The classes listed after the factory are registered alongside it.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NSurveillanceEventDetailsTypeOf(rhValue);
			}
		}, NSurveillanceEventDetails.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NSurveillanceEventDetails(handle, false);
			}
		}, NSurveillance.class, NSEDMatchResult.class, NSEDMotionDetectionDetails.class);
	}

	private static native int NSurveillanceEventDetailsTypeOf(HNObjectByReference rhValue);
	private static native int NsedGetError(HNObject handle, HNObjectByReference rhValue);
	private static native int NsedGetTraceIndex(HNObject handle, IntByReference rValue);
	private static native int NsedGetSourceIndex(HNObject handle, IntByReference rValue);
	private static native int NsedGetFrameIndex(HNObject handle, LongByReference rValue);
	private static native int NsedGetTimeStamp(HNObject handle, LongByReference rValue);
	private static native int NsedGetOriginalImageEx(HNObject handle, HNObjectByReference rhValue);
	private static native int NsedGetDetectedFaces(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NsedGetAttributes(HNObject handle, HNObjectByReference rhValue);
	private static native int NsedGetAttributesContainsDetails(HNObject handle, BooleanByReference rValue);
	private static native int NsedGetFace(HNObject handle, HNObjectByReference rhValue);
	private static native int NsedGetRectangle(HNObject handle, NRectData value);
	private static native int NsedGetStatus(HNObject handle, IntByReference rValue);
	private static native int NsedGetTemplateEx(HNObject handle, HNObjectByReference rhValue);
	private static native int NsedGetSubjectTemplate(HNObject handle, HNObjectByReference rhValue);
	private static native int NsedGetSubjectType(HNObject handle, IntByReference rValue);
	private static native int NsedGetFaceConfidence(HNObject handle, ByteByReference rValue);
	private static native int NsedGetPedestrianConfidence(HNObject handle, ByteByReference rValue);
	private static native int NsedGetMotionDetectionDetails(HNObject handle, HNObjectByReference rhValue);
	private static native int NsedGetBestMatchResultCount(HNObject handle, IntByReference rValue);
	private static native int NsedGetBestMatchResult(HNObject handle, int index, HNObjectByReference rhValue);
	private static native int NsedGetBestMatchResults(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NsedGetRelevantZoneCount(HNObject handle, IntByReference rValue);
	private static native int NsedGetRelevantZone(HNObject handle, int index, HNObjectByReference rhValue);
	private static native int NsedGetRelevantZones(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	/**
	 * Looks up the native type descriptor for this class. Once fromHandle has wrapped the handle,
	 * hValue is cleared so the finally block passes null to unref; the handle is released here
	 * only if wrapping throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceEventDetailsTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Read-only view of the event's best match results: size and element reads are forwarded to
	 * the native count and index getters using the owner's handle.
	 */
	public static final class BestMatchCollection extends NObjectReadOnlyCollection<NSEDMatchResult> {

		protected BestMatchCollection(NSurveillanceEventDetails owner) {
			super(NSEDMatchResult.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NsedGetBestMatchResult(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NsedGetBestMatchResultCount(handle, rValue);
		}

		/**
		 * Returning true routes bulk reads to getAllOutNative, where native code supplies the
		 * handle array; getAllNative, which would fill a caller-supplied array, throws instead.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NSEDMatchResult> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NsedGetBestMatchResults(handle, rarhValues, rValueCount);
		}

		/**
		 * The native record offers no change notifications, so adding or removing a listener
		 * throws.
		 */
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
	}

	/**
	 * Same arrangement as BestMatchCollection, but for the zones relevant to this event, backed by
	 * the RelevantZone native getters.
	 */
	public static final class RelevantZoneCollection extends NObjectReadOnlyCollection<NSurveillanceZone> {

		protected RelevantZoneCollection(NSurveillanceEventDetails owner) {
			super(NSurveillanceZone.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NsedGetRelevantZone(handle, index, rhValue);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NSurveillanceZone> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NsedGetRelevantZones(handle, rarhValues, rValueCount);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NsedGetRelevantZoneCount(handle, rValue);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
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

	}

	/**
	 * Both collections are built once per instance with this object as owner, so repeated
	 * getBestMatches or getRelevantZones calls return the same view.
	 */
	private final BestMatchCollection bestMatches = new BestMatchCollection(this);
	private final RelevantZoneCollection relevantZones = new RelevantZoneCollection(this);

	/**
	 * Private; instances come from the type map factory registered above, which passes claimHandle
	 * as false.
	 */
	private NSurveillanceEventDetails(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The cast throws ClassCastException if the owner held by the base class is not an
	 * NSurveillance.
	 */
	@Override
	public NSurveillance getOwner() {
		return (NSurveillance)super.getOwner();
	}

	public int getTraceIndex() {
		IntByReference rValue = new IntByReference();
		NResult.check(NsedGetTraceIndex(getHandle(), rValue));
		return rValue.getValue();
	}

	public int getSourceIndex() {
		IntByReference rValue = new IntByReference();
		NResult.check(NsedGetSourceIndex(getHandle(), rValue));
		return rValue.getValue();
	}

	public long getFrameIndex() {
		LongByReference rValue = new LongByReference();
		NResult.check(NsedGetFrameIndex(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Native code reports -1 when no time stamp is set, and that case yields null; any other value
	 * is converted by NTypes.toDate.
	 */
	public Date getTimeStamp() {
		LongByReference rValue = new LongByReference();
		NResult.check(NsedGetTimeStamp(getHandle(), rValue));
		return rValue.getValue() == -1L ? null : NTypes.toDate(rValue.getValue(), true);
	}

	public NImage getOriginalImage() {
		return getOriginalImage(true);
	}

	/**
	 * The cache flag goes straight to fromHandle, and the no-argument overload passes true. hValue
	 * is cleared after wrapping, so the finally block releases the handle only when fromHandle
	 * throws.
	 */
	public NImage getOriginalImage(boolean cache) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedGetOriginalImageEx(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NImage value = fromHandle(hValue, true, cache, NImage.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Native code returns a pointer to an array of handles and its length. The array is wrapped in
	 * an NObjectArray, then arhValues and valueCount are cleared so the outer unrefArray no longer
	 * releases them. The Java array is taken from the wrapper before the inner finally disposes of
	 * it.
	 */
	public NLAttributes[] getDetectedFaces() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NsedGetDetectedFaces(getHandle(), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NLAttributes> values = new NObjectArray<NLAttributes>(NLAttributes.class, arhValues, valueCount);
			try {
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

	public NLAttributes getAttributes() {
		return getAttributes(true);
	}

	/**
	 * Same handle ownership pattern as getOriginalImage(boolean), with the cache flag passed
	 * through to fromHandle.
	 */
	public NLAttributes getAttributes(boolean cache) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedGetAttributes(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NLAttributes value = fromHandle(hValue, true, cache, NLAttributes.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public boolean getAttributesContainsDetails() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NsedGetAttributesContainsDetails(getHandle(), rValue));
		return rValue.getValue();
	}

	public NFace getFace() {
		return getFace(true);
	}

	public NFace getFace(boolean cache) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedGetFace(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NFace value = fromHandle(hValue, true, cache, NFace.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * NRectData is a native-backed buffer that the call fills and that is then converted to a
	 * java.awt.Rectangle; the finally block disposes of it whether or not the status check throws.
	 */
	public Rectangle getRectangle() {
		NRectData value = new NRectData();
		try {
			NResult.check(NsedGetRectangle(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	/**
	 * The native integer is mapped to an NBiometricStatus constant through NBiometricStatus.get.
	 */
	public NBiometricStatus getStatus() {
		IntByReference rValue = new IntByReference();
		NResult.check(NsedGetStatus(getHandle(), rValue));
		return NBiometricStatus.get(rValue.getValue());
	}

	/**
	 * Unlike getFace, this uses the two-argument fromHandle with no cache flag; ownership of the
	 * handle still passes to the wrapper once it is built.
	 */
	public NLTemplate getTemplate() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedGetTemplateEx(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NLTemplate value = fromHandle(hValue, NLTemplate.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NLTemplate getSubjectTemplate() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedGetSubjectTemplate(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NLTemplate value = fromHandle(hValue, NLTemplate.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public NSurveillanceTrackingType getSubjectType() {
		IntByReference rValue = new IntByReference();
		NResult.check(NsedGetSubjectType(getHandle(), rValue));
		return NSurveillanceTrackingType.get(rValue.getValue());
	}

	/**
	 * The byte is returned with no conversion, so if native code treats it as unsigned, values
	 * above 127 appear negative in Java.
	 */
	public byte getFaceConfidence() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NsedGetFaceConfidence(getHandle(), rValue));
		return rValue.getValue();
	}

	public byte getPedestrianConfidence() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NsedGetPedestrianConfidence(getHandle(), rValue));
		return rValue.getValue();
	}

	public NSEDMotionDetectionDetails getMotionDetectionDetails() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedGetMotionDetectionDetails(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSEDMotionDetectionDetails value = fromHandle(hValue, NSEDMotionDetectionDetails.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Returns the shared view created at construction, not a snapshot; its size and elements are
	 * read from native code when accessed.
	 */
	public BestMatchCollection getBestMatches() {
		return bestMatches;
	}

	public RelevantZoneCollection getRelevantZones() {
		return relevantZones;
	}

	/**
	 * NError.get turns the error handle into a Throwable. hValue is never cleared, so the finally
	 * block always releases the handle after the conversion.
	 */
	public Throwable getError() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedGetError(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			return NError.get(hValue);
		} finally {
			unref(hValue);
		}
	}
}
