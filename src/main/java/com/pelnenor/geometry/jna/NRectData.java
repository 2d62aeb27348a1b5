/*
 * Holds one java.awt.Rectangle in 16 bytes of zeroed native memory as four ints in native byte
 * order; Rectangle(10, 20, 30, 40) goes to offsets 0, 4, 8 and 12.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.Rectangle;

/**
 * Native rectangle: four ints, x, y, width and height, 16 bytes.
 */
public final class NRectData extends NStructure<Rectangle> {

	public NRectData() {
		super(16L);
	}

	@Override
	protected Rectangle doGetObject() {
		return new Rectangle(getInt(0), getInt(4), getInt(8), getInt(12));
	}

	@Override
	protected void doSetObject(Rectangle value) {
		setInt(0, value.x);
		setInt(4, value.y);
		setInt(8, value.width);
		setInt(12, value.height);
	}
}
