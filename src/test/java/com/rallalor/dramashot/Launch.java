package com.rallalor.dramashot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rallalor.stubs.WavMicrophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start: opens MainActivity as the launcher does, with the scene (-Dscene) and the
 * microphone (-Dmic) of the stand-ins in stubs/, and writes a picture of its window to
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Builds MainActivity as the launcher does, and creates its surface as its window does. */
	public static ActivityController<MainActivity> start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(150, 0));
		if (System.getProperty("mic") != null)
			ShadowAudioRecord.setSourceProvider(new WavMicrophone());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		SurfaceView view = activity.findViewById(R.id.cameraView);
		for (SurfaceHolder.Callback callback : new ArrayList<>(
				shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
			callback.surfaceCreated(view.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Runs the main looper alongside the clock for the given time. */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void launch() throws IOException {
		View window = start().get().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
