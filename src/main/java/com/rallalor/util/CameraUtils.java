/*
 * Static helpers for a Camera's parameters. Each setter fetches the parameters, changes one value
 * and writes them back with setParameters, because changes to a Parameters object take effect only
 * then.
 */
package com.rallalor.util;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

	public static int numberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	/** Sets the picture size to the largest that the camera supports. */
	public static void setLargestCameraSize(Camera camera) {
		// Keeps the size with the largest area, and the first of several equal areas. Expects at
		// least one supported size.
		Camera.Parameters params = camera.getParameters();
		Camera.Size largest = null;
		for (Camera.Size size : params.getSupportedPictureSizes()) {
			if (largest == null || size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
		}
		params.setPictureSize(largest.width, largest.height);
		camera.setParameters(params);
	}

	static boolean supportsFlashMode(Camera camera, String mode) {
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		// getSupportedFlashModes returns null for a camera without flash, which counts here as
		// unsupported.
		return modes != null && modes.contains(mode);
	}

	public static boolean cameraSupportsFlash(Camera camera) {
		return supportsFlashMode(camera, Camera.Parameters.FLASH_MODE_ON);
	}

	public static boolean cameraSupportsAutoFlash(Camera camera) {
		return supportsFlashMode(camera, Camera.Parameters.FLASH_MODE_AUTO);
	}

	public static void setFlashMode(Camera camera, String mode) {
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(mode);
		camera.setParameters(params);
	}
}
