/*
 * Converts calibration lengths, each two integer points and a double length, to and from native
 * memory laid out as 24-byte records. Constructors either allocate a buffer for count records,
 * filling it from a Java array when one is given, or wrap an existing pointer. read and write then
 * walk the records at offset i * 24.
 */
package com.pelnenor.surveillance.jna;

import com.pelnenor.jna.NativeArray;
import com.pelnenor.surveillance.NCalibrationLength;
import com.sun.jna.Pointer;

import java.awt.Point;

public final class NCalibrationLengthArray extends NativeArray<NCalibrationLength> {

	private boolean isUnsigned;

	public NCalibrationLengthArray(NCalibrationLength[] array, boolean isUnsigned) {
		this(array != null ? array.length : 0, isUnsigned);
		if (array != null) {
			write(array);
		}
	}

	public NCalibrationLengthArray(int count, boolean isUnsigned) {
		super(NCalibrationLength.class, count, 24);
		this.isUnsigned = isUnsigned;
	}

	public NCalibrationLengthArray(Pointer pointer, int count, boolean isUnsigned) {
		this(pointer, count, true, isUnsigned);
	}

	public NCalibrationLengthArray(Pointer pointer, int count, boolean allocated, boolean isUnsigned) {
		super(NCalibrationLength.class, pointer, count, allocated, 24);
		this.isUnsigned = isUnsigned;
	}

	@Override
	protected void read(NCalibrationLength[] array, int count) {
		for (int i = 0; i < count; i++) {
			// Fills the existing elements in place, so each of the first count entries must be
			// non-null.
			array[i].first = new Point(getInt(i * 24), getInt(i * 24 + 4));
			array[i].second = new Point(getInt(i * 24 + 8), getInt(i * 24 + 12));
			array[i].length = getDouble(i * 24 + 16);
		}
	}

	@Override
	protected void write(NCalibrationLength[] array) {
		long p = 0;
		for (NCalibrationLength value : array) {
			setInt(p, value.first.x);
			setInt(p + 4, value.first.y);
			setInt(p + 8, value.second.x);
			setInt(p + 12, value.second.y);
			// The double sits at offset 16, after four 4-byte ints; for the third record that is
			// byte 64.
			setDouble(p + 16, value.length);
			p += 24;
		}
	}
}
