/*
 * Wraps a native name-and-score pair: a string handle followed by one score byte. Writing a map
 * entry calls the native create function, which fills this structure from a temporary string
 * wrapper. Reading turns the stored handle back into a Java string. Disposing the content hands
 * the structure to the native dispose function.
 */
package com.pelnenor.surveillance.jna;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.surveillance.NSurveillance;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

public class NNameScorePairData extends NStructure<Map.Entry<String, Byte>> {

	static {
		// Binds the static native methods below to the surveillance library when the class loads.
		Native.register(NNameScorePairData.class, NSurveillance.NATIVE_LIBRARY);
	}

	private static native int NNameScorePairCreateN(HNString name, byte score, NNameScorePairData pNameScorePair);
	private static native int NNameScorePairDispose(Pointer pNameScorePair);
	private static void dispose(Pointer pNameScorePair) { NResult.check(NNameScorePairDispose(pNameScorePair)); }

	public NNameScorePairData() {
		// name handle, score byte, padded to native alignment
		super(Pointer.SIZE + 1 + (NativeSize.SIZE - 1));
	}

	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<String, Byte> doGetObject() {
		return new AbstractMap.SimpleEntry<String, Byte>(NTypes.toString(new HNString(getPointer(0))), getByte(Pointer.SIZE));
	}

	@Override
	protected void doSetObject(Map.Entry<String, Byte> pair) {
		NStringWrapper name = new NStringWrapper(pair.getKey());
		try {
			NResult.check(NNameScorePairCreateN(name.getHandle(), pair.getValue(), this));
		} finally {
			// The temporary wrapper is released whether or not creation succeeded.
			name.dispose();
		}
	}

}
