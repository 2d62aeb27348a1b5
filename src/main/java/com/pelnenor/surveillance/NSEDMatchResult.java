/*
 * Wraps a native match result made of a string id and an integer score. The public constructor
 * builds the native object through create, which holds a temporary native string only for the
 * duration of the native call. The getters read back through the handle, and the type map factory
 * wraps handles coming from native code without claiming them.
 */
package com.pelnenor.surveillance;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public final class NSEDMatchResult extends NObject {

	static {
		Native.register(NSEDMatchResult.class, NSurveillance.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NsedMatchResultTypeOf(rhValue);
			}
		}, NSEDMatchResult.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NSEDMatchResult(handle, false);
			}
		});
	}

	// ===========================================================
	// Native methods
	// ===========================================================

	private static native int NsedMatchResultTypeOf(HNObjectByReference rhValue);

	private static native int NsedMatchResultCreate(HNString id, int score, HNObjectByReference rhValue);

	private static native int NsedMatchResultGetScore(HNObject handle, IntByReference rValue);

	private static native int NsedMatchResultGetId(HNObject handle, HNStringByReference rhValue);

	// ===========================================================
	// Static methods
	// ===========================================================

	private static HNObject create(String id, int score) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NStringWrapper hId = new NStringWrapper(id);
		try {
			// The native string is disposed in the finally block whether or not creation succeeds,
			// so it is released before the handle is returned.
			NResult.check(NsedMatchResultCreate(hId.getHandle(), score, rhValue));
		} finally {
			hId.dispose();
		}
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NsedMatchResultTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// After a successful wrap hValue is set to null so the finally block does not unref
			// the handle the NType holds.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NSEDMatchResult(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NSEDMatchResult(String id, int score) {
		// The handle from create is claimed, so this object owns it.
		this(create(id, score), true);
	}

	public String getId() {
		HNStringByReference rhValue = new HNStringByReference();
		// The id arrives as a native string handle, which is freed after conversion even if the
		// conversion throws.
		NResult.check(NsedMatchResultGetId(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public int getScore() {
		IntByReference rValue = new IntByReference();
		NResult.check(NsedMatchResultGetScore(getHandle(), rValue));
		return rValue.getValue();
	}

}
