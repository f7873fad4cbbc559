package com.rallalor.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands in for the device's cameras: a back camera (0) with flash modes auto, on and off and a
 * front camera (1) without flash. Autofocus is answered on the main looper, and each picture
 * taken hands over the bytes of the next JPEG, by name, of the folder named by -Dscene.
 */
@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {
	static File scene;
	static int shot;

	@RealObject Camera camera;

	@Implementation
	protected static int getNumberOfCameras() {
		return 2;
	}

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		if (cameraId == 1)
			camera.getParameters().remove("flash-mode-values");
		return camera;
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, camera));
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		File folder = new File(System.getProperty("scene"));
		if (!folder.equals(scene)) {
			scene = folder;
			shot = 0;
		}
		File[] pictures = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
		Arrays.sort(pictures);
		try {
			byte[] data = Files.readAllBytes(pictures[shot++ % pictures.length].toPath());
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
