/*
 * Checks a pinhole camera calibration on an 800 by 600 image. A camera with known height, tilt and
 * field of view projects ground and upright segments, and calibrate must recover those parameters
 * from the pixel segments alone. The shared out references rX and rY take each projection's pixel
 * coordinates.
 */
package com.pelnenor.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

import com.sun.jna.ptr.DoubleByReference;

/**
 * Camera calibration on the pinhole model.
 */
public class NCameraCalibrationTest {

	private final DoubleByReference rX = new DoubleByReference();
	private final DoubleByReference rY = new DoubleByReference();

	private static NCameraCalibration camera(double instalationHeight, double tilt, double horizontalFieldOfView) {
		NCameraCalibration c = new NCameraCalibration();
		c.setWidth(800);
		c.setHeight(600);
		c.setInstalationHeight(instalationHeight);
		c.setTilt(tilt);
		c.setHorizontalFieldOfView(horizontalFieldOfView);
		c.setRoll(0);
		return c;
	}

	private Point project(NCameraCalibration c, double x, double y, double z) {
		// Fails the test when the point has no projection; coordinates round to the nearest pixel.
		assertTrue(c.tryGetProjection(x, y, z, rX, rY));
		return new Point((int) Math.round(rX.getValue()), (int) Math.round(rY.getValue()));
	}

	// ===========================================================
	// Calibration
	// ===========================================================

	@Test
	public void projectsGroundPointsAndCalibrateRecoversTheCamera() {
		NCameraCalibration c = camera(4, 20, 60);
		// The optical axis meets the ground at the image centre; half the depth's tangent of half the field to the right.
		double ahead = 4 / Math.tan(Math.toRadians(20)), depth = Math.hypot(4, ahead);
		// Height 4 and tilt 20° give ahead ≈ 10.99 m and depth ≈ 11.70 m; the offset 11.70 × tan
		// 30° / 2 ≈ 3.38 m lands halfway from the centre to the right edge, at x 600.
		assertEquals(new Point(400, 300), project(c, 0, ahead, 0));
		assertEquals(new Point(600, 300), project(c, depth * Math.tan(Math.toRadians(30)) / 2, ahead, 0));

		NCalibrationLength[] heights = new NCalibrationLength[4];
		for (int i = 0; i < heights.length; i++) {
			// Four 1.8 m uprights, at x from -1.5 to 1.5 and y from 7 to 16 in steps of 3.
			double x = i - 1.5, y = 7 + 3 * i;
			heights[i] = new NCalibrationLength(project(c, x, y, 0), project(c, x, y, 1.8), 1.8);
		}
		// Two known ground lengths: 2 m across at y 8, and 6 m along x 0 from y 6 to 12.
		NCalibrationLength[] lengths = { new NCalibrationLength(project(c, -1, 8, 0), project(c, 1, 8, 0), 2), new NCalibrationLength(project(c, 0, 6, 0), project(c, 0, 12, 0), 6) };
		NCameraCalibration found = c.calibrate(800, 600, heights, lengths, NCalibrationParams.getDefault());
		assertEquals(800, found.getWidth());
		assertEquals(600, found.getHeight());
		assertEquals(4, found.getInstalationHeight(), 0.5);
		assertEquals(20, found.getTilt(), 2);
		assertEquals(60, found.getHorizontalFieldOfView(), 2);
	}

	// ===========================================================
	// Errors
	// ===========================================================

	@Test
	public void pointsBehindTheCameraOrOutsideTheImageHaveNoProjection() {
		NCameraCalibration c = camera(4, 20, 60);
		// y -5 lies behind the camera, which looks toward positive y; x 50 at y 10 lies far
		// outside the 30° half field.
		assertFalse(c.tryGetProjection(0, -5, 0, rX, rY));
		assertFalse(c.tryGetProjection(50, 10, 0, rX, rY));
	}

	@Test(expected = IllegalArgumentException.class)
	public void calibrateWithNoSegmentThrows() {
		new NCameraCalibration().calibrate(640, 480, new NCalibrationLength[0], null, NCalibrationParams.getDefault());
	}
}
