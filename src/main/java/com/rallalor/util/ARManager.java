/*
 * Keeps one camera open and previewing for a SurfaceView by registering itself as the view's
 * holder callback, so that surface creation and destruction drive opening and release. The camera
 * field is null whenever no camera is open, and startCameraIfVisible and stopCamera test it, which
 * stops a second open or a second release. Both runnables must be set before the surface is
 * created, because opening runs them unconditionally. switchToNextCamera closes the current
 * camera, steps cameraId and reopens through the same path.
 */
package com.rallalor.util;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's preview in a SurfaceView: the camera is opened once the view's surface
 * exists, and released when it goes away or the camera is stopped.
 */
public class ARManager implements SurfaceHolder.Callback {
	SurfaceView cameraView;
	Camera.PreviewCallback previewCallback;
	Camera camera;
	/**
	 * Index passed to Camera.open; starts at 0 and wraps modulo the camera count in
	 * switchToNextCamera.
	 */
	int cameraId = 0;
	/**
	 * Set only by the holder callbacks; a camera is opened only while it is true.
	 */
	boolean surfaceExists = false;
	Runnable cameraOpenedCallback, cameraStartedCallback;

	/**
	 * Only registers the callback; no camera exists until surfaceCreated, so getCamera returns
	 * null until then.
	 */
	public static ARManager createAndSetupCameraView(Activity activity,
			SurfaceView cameraView, Camera.PreviewCallback previewCallback) {
		ARManager manager = new ARManager();
		manager.cameraView = cameraView;
		manager.previewCallback = previewCallback;
		cameraView.getHolder().addCallback(manager);
		return manager;
	}

	public void setCameraOpenedCallback(Runnable callback) {
		cameraOpenedCallback = callback;
	}

	public void setCameraStartedCallback(Runnable callback) {
		cameraStartedCallback = callback;
	}

	public Camera getCamera() {
		return camera;
	}

	/** Picks the largest preview size that fits in width x height. */
	public void setPreferredPreviewSize(int width, int height) {
		// Needs an open camera. Example: with limits 1280 x 720 and sizes 1920x1080, 1280x720 and
		// 640x480, the first does not fit and 1280x720 wins by area; if no size fits, the
		// parameters are left unchanged.
		Camera.Parameters params = camera.getParameters();
		Camera.Size best = null;
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height
					&& (best == null || size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}
		if (best != null) {
			params.setPreviewSize(best.width, best.height);
			camera.setParameters(params);
		}
	}

	public void startCameraIfVisible() {
		if (surfaceExists && camera == null) {
			camera = Camera.open(cameraId);
			try {
				// A failure here is only logged, and the callbacks and preview still run.
				camera.setPreviewDisplay(cameraView.getHolder());
			} catch (IOException ex) {
				Log.e("ARManager", "Error setting the preview display", ex);
			}
			// Runs before startPreview, so anything it sets on the camera is in place when the
			// preview begins.
			cameraOpenedCallback.run();
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			cameraStartedCallback.run();
		}
	}

	public void stopCamera() {
		if (camera != null) {
			// The preview callback is detached before release, and camera is nulled so that a
			// later startCameraIfVisible opens afresh.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	public void switchToNextCamera() {
		stopCamera();
		// Example with two cameras: 0 becomes 1 and 1 becomes 0. If the surface is gone, the new
		// id is kept and opened on the next surfaceCreated.
		cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
		startCameraIfVisible();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceExists = true;
		startCameraIfVisible();
	}

	/**
	 * Size changes are ignored; the camera stays open with its current parameters.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceExists = false;
		stopCamera();
	}
}
