/*
 * Maps one calibration length to a single 24-byte native structure, with the same layout as each
 * array record. The first point's x and y are at offsets 0 and 4, the second point's at 8 and 12,
 * and the length is a double at 16.
 */
package com.pelnenor.surveillance.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.surveillance.NCalibrationLength;

import java.awt.Point;

public final class NCalibrationLengthData extends NStructure<NCalibrationLength> {

	public NCalibrationLengthData() {
		super(24L);
	}

	@Override
	protected NCalibrationLength doGetObject() {
		return new NCalibrationLength(new Point(getInt(0), getInt(4)), new Point(getInt(8), getInt(12)), getDouble(16));
	}

	@Override
	protected void doSetObject(NCalibrationLength value) {
		setInt(0, value.first.x);
		setInt(4, value.first.y);
		setInt(8, value.second.x);
		setInt(12, value.second.y);
		setDouble(16, value.length);
	}

}
