/*
 * Wraps a native surveillance zone, which holds an id string, a zone type and an ordered list of
 * points. Each value is read or written through a JNA-registered native call whose status is
 * passed to NResult.check. Points are exposed as java.awt.Point values through a PointCollection,
 * which uses NPointData structures at the native boundary. The public constructor creates an empty
 * zone and claims its handle. The type-map factory wraps existing handles without claiming them,
 * and getOwner expects the owner to be an NSurveillanceSource.
 */
package com.pelnenor.surveillance;

import com.pelnenor.geometry.jna.NPointData;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NStructureCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Point;

public class NSurveillanceZone extends NObject {

	static {
		// Binds the native declarations below to the surveillance library; the static initializer
		// runs this before any of them is used.
		Native.register(NSurveillanceZone.class, NSurveillance.NATIVE_LIBRARY);
		// The factory wraps existing handles with claimHandle false; only the public constructor
		// claims a handle, the one it gets from create.
		NTypeMap.add(new NCore.NativeTypeOf() {
					
					public int typeOf(HNObjectByReference rhValue) {
						return NSurveillanceZoneTypeOf(rhValue);
					}
				}, NSurveillanceZone.class, new FromHandle() {
			
					public NObject fromHandle(HNObject handle) {
						return new NSurveillanceZone(handle, false);
					}
				});
	}

	/**
	 * Exposes the zone's points as a list of java.awt.Point, with NPointData as the structure type
	 * passed to each native point function on the zone handle.
	 */
	public static final class PointCollection extends NStructureCollection<Point, NPointData> {

		protected PointCollection(NSurveillanceZone owner) {
			super(Point.class, NPointData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NPointData value) {
			return NSurveillanceZoneGetPoint(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Point, NPointData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			// The native side allocates the point array and reports its count; supportsGetAllOut
			// returning true pairs with this, while getAllNative throws.
			return NSurveillanceZoneGetPoints(handle, rarValues, rValueCount);
		}

		@Override
		protected int setNative(HNObject handle, int index, NPointData value) {
			return NSurveillanceZoneSetPoint(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, NPointData value) {
			// Appending without an index reporting is unsupported; appends go through
			// addWithOutIndexNative, which also writes the new index.
			throw new UnsupportedOperationException();
		}
		
		@Override
		protected int addWithOutIndexNative(HNObject handle, NPointData value, IntByReference rIndex) {
			return NSurveillanceZoneAddPoint(handle, value, rIndex);
		}

		@Override
		protected int addNative(HNObject handle, int index, NPointData value) {
			// Indexed add maps to the native insert, which differs from setNative, the call that
			// replaces the point at that index.
			return NSurveillanceZoneInsertPoint(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference value) {
			return NSurveillanceZoneGetPointCount(handle, value);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			// Capacity, range removal, change events and the object transform have no native
			// counterpart here and throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSurveillanceZoneRemovePointAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSurveillanceZoneClearPoints(handle);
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
		protected boolean supportsAddWithOutIndex() {
			return true;
		}
		
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	private static native int NSurveillanceZoneTypeOf(HNObjectByReference rhValue);

	private static native int NSurveillanceZoneCreate(HNObjectByReference rhValue);

	private static native int NSurveillanceZoneGetId(HNObject handle, HNStringByReference rhValue);

	private static native int NSurveillanceZoneGetType(HNObject handle, IntByReference rValue);

	private static native int NSurveillanceZoneSetId(HNObject handle, HNString hValue);

	private static native int NSurveillanceZoneSetType(HNObject handle, int value);

	private static native int NSurveillanceZoneGetPointCount(HNObject handle, IntByReference rValue);

	private static native int NSurveillanceZoneGetPoint(HNObject handle, int index, NPointData value);

	private static native int NSurveillanceZoneGetPoints(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	private static native int NSurveillanceZoneSetPoint(HNObject handle, int index, NPointData value);

	private static native int NSurveillanceZoneAddPoint(HNObject handle, NPointData value, IntByReference rIndex);

	private static native int NSurveillanceZoneInsertPoint(HNObject handle, int index, NPointData value);

	private static native int NSurveillanceZoneRemovePointAt(HNObject handle, int index);

	private static native int NSurveillanceZoneClearPoints(HNObject handle);

	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The status is checked before the new handle is returned to the public constructor, which
		// claims it.
		NResult.check(NSurveillanceZoneCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSurveillanceZoneTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		// Clearing hValue on success gives the reference to the NType; the finally block releases
		// it only when fromHandle throws.
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * One collection per zone, bound to this zone as owner; getPoints returns the same object on
	 * every call.
	 */
	private final PointCollection points = new PointCollection(this);

	/**
	 * Initializes a new instance of the {@code NSurveillanceZone} class.
	 */
	public NSurveillanceZone() {
		this(create(), true);
	}

	private NSurveillanceZone(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	@Override
	public NSurveillanceSource getOwner() {
		// A null owner passes the cast unchanged; an owner of another type throws
		// ClassCastException.
		return (NSurveillanceSource) super.getOwner();
	}

	public String getId() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NSurveillanceZoneGetId(getHandle(), rhValue));
		// This method owns the string handle from the native call: it is converted to a Java
		// String and then freed in finally, even if the conversion throws.
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setId(String value) {
		// The Java string is wrapped in a native string for the call and disposed afterwards
		// whether or not the call succeeds; value is not checked for null here.
		NStringWrapper hValue = new NStringWrapper(value);
		try {
			NResult.check(NSurveillanceZoneSetId(getHandle(), hValue.getHandle()));
		} finally {
			hValue.dispose();
		}
	}

	public NSurveillanceZoneType getType() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSurveillanceZoneGetType(getHandle(), rValue));
		// The native int maps through the lookup table; for example, 1 becomes TRIPWIRE.
		return NSurveillanceZoneType.get(rValue.getValue());
	}

	public void setType(NSurveillanceZoneType value) {
		// The explicit check yields an exception that names the argument, rather than a failure at
		// value.getValue().
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NSurveillanceZoneSetType(getHandle(), value.getValue()));
	}

	public PointCollection getPoints() {
		return points;
	}
}
