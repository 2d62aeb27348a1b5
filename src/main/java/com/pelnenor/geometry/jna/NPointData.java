package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.Point;

/**
 * Native point: two ints, x and y, 8 bytes.
 */
public final class NPointData extends NStructure<Point> {

	public NPointData() {
		super(8L);
	}

	@Override
	protected Point doGetObject() {
		// Point(3, 7) is stored as 3 at byte 0 and 7 at byte 4.
		return new Point(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(Point value) {
		setInt(0, value.x);
		setInt(4, value.y);
	}
}
