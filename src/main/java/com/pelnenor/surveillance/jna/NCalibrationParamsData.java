/*
 * Copies camera calibration limits between an NCalibrationParams object and an 88-byte native
 * structure of eleven consecutive doubles. Each field sits at eight times its position, in the
 * order height, tilt, roll and horizontal field of view. Each group holds a minimum, a maximum and
 * a step, except roll, which has no step. The getter and setter must keep these offsets identical.
 */
package com.pelnenor.surveillance.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.surveillance.NCalibrationParams;

public final class NCalibrationParamsData extends NStructure<NCalibrationParams> {

	public NCalibrationParamsData() {
		// Eleven doubles of eight bytes each give 88.
		super(88L);
	}

	@Override
	protected NCalibrationParams doGetObject() {
		NCalibrationParams result = new NCalibrationParams();
		result.minimalCameraHeight = getDouble(0);
		result.maximalCameraHeight = getDouble(8);
		result.maximalHeightStep = getDouble(16);
		result.minimalCameraTilt = getDouble(24);
		result.maximalCameraTilt = getDouble(32);
		result.maximalTiltStep = getDouble(40);
		result.minimalCameraRoll = getDouble(48);
		result.maximalCameraRoll = getDouble(56);
		result.minimalCameraHorizontalFieldOfView = getDouble(64);
		result.maximalCameraHorizontalFieldOfView = getDouble(72);
		result.maximalHorizontalFieldOfViewStep = getDouble(80);
		return result;
	}

	@Override
	protected void doSetObject(NCalibrationParams value) {
		setDouble(0, value.minimalCameraHeight);
		setDouble(8, value.maximalCameraHeight);
		setDouble(16, value.maximalHeightStep);
		setDouble(24, value.minimalCameraTilt);
		setDouble(32, value.maximalCameraTilt);
		setDouble(40, value.maximalTiltStep);
		setDouble(48, value.minimalCameraRoll);
		setDouble(56, value.maximalCameraRoll);
		setDouble(64, value.minimalCameraHorizontalFieldOfView);
		setDouble(72, value.maximalCameraHorizontalFieldOfView);
		setDouble(80, value.maximalHorizontalFieldOfViewStep);
	}
}
