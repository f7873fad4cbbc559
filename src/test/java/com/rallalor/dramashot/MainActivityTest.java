/*
 * Robolectric tests that open MainActivity through Launch.start and check the camera, the
 * instruction dialog, the shot count, modes, flash, pausing, captures and the picture
 * BlendActivity saves. Inputs are written first: scene puts JPEGs in a temporary folder named by
 * the scene property, which the camera hands out in name order, and mic writes a WAV file named by
 * the mic property for the microphone. Launch.run advances the main looper in 50 ms steps
 * alongside real time, so countdowns and microphone reads progress together. Results are read back
 * from saved files, toasts, started intents and activity fields.
 */
package com.rallalor.dramashot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.rallalor.util.AudioAnalyser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** A scene of grey pictures; the n-th picture after the first has a red 100-px square at x[2n-2], x[2n-1]. */
	static void scene(int width, int height, int... x) throws IOException {
		File dir = Files.createTempDirectory("scene").toFile();
		Paint red = new Paint();
		red.setColor(Color.RED);
		// Writes x.length / 2 pictures after the grey background; 0.jpg never has a square.
		// Example: scene(1600, 1200, 900, 700) writes 0.jpg grey and 1.jpg with a square from
		// (900, 700) to (1000, 800).
		for (int n = 0; n <= x.length / 2; ++n) {
			Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.GRAY);
			if (n > 0)
				new Canvas(picture).drawRect(x[2 * n - 2], x[2 * n - 1], x[2 * n - 2] + 100, x[2 * n - 1] + 100, red);
			try (FileOutputStream out = new FileOutputStream(new File(dir, n + ".jpg"))) {
				picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
		}
		// Set after the files exist; the camera lists the folder on each picture and restarts from
		// its first file whenever the folder changes.
		System.setProperty("scene", dir.getPath());
	}

	/** A 16 s, 8 kHz recording of quiet noise, with a 50 ms sound at each (second, amplitude) pair. */
	static void mic(double... sounds) throws IOException {
		Random random = new Random(1);
		// A 44-byte header plus 16 s of 16-bit mono samples at 8000 Hz, which is 16 * 16000 bytes.
		ByteBuffer wav = ByteBuffer.allocate(44 + 16 * 16000).order(ByteOrder.LITTLE_ENDIAN);
		// After the tags come the total length minus 8, a 16-byte PCM format block with 1 channel,
		// 8000 Hz, 16000 bytes per second, 2-byte frames of 16 bits, then the sample data length.
		wav.putInt(0x46464952).putInt(wav.capacity() - 8).putInt(0x45564157).putInt(0x20746d66).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
				.putShort((short) 16).putInt(0x61746164).putInt(wav.capacity() - 44);
		for (int i = 0; i < 16 * 8000; ++i) {
			// Noise is uniform in -30..30, about -65 dB as AudioAnalyser measures it (rms near
			// 17). A sound replaces the amplitude for 400 samples, 50 ms at 8000 Hz; mic(7.5,
			// 16000) makes samples 60000 to 60399 uniform in -16000..16000.
			int amplitude = 30;
			for (int s = 0; s < sounds.length; s += 2)
				if (i >= sounds[s] * 8000 && i < sounds[s] * 8000 + 400)
					amplitude = (int) sounds[s + 1];
			// The fixed seed gives the same noise on every run.
			wav.putShort((short) (random.nextInt(2 * amplitude + 1) - amplitude));
		}
		File file = File.createTempFile("mic", ".wav");
		Files.write(file.toPath(), wav.array());
		System.setProperty("mic", file.getPath());
	}

	static String clicks(View button, int times) {
		// Collects the next button's text after each click, each followed by a space, so a whole
		// sequence is compared as one string.
		String seen = "";
		for (int i = 0; i < times; ++i) {
			button.performClick();
			seen += ((Button) button.getRootView().findViewById(R.id.next)).getText() + " ";
		}
		return seen;
	}

	static void chooseShots(MainActivity activity, int shots) {
		activity.numberofimagesBtn.performClick();
		// Opening the chooser shows 4, and next steps through 5..10, then 2, 3. (shots + 5) % 9
		// clicks reach the wanted count: for 2 that is 7 clicks, ending 9, 10, 2; for 3 it is 8.
		clicks(activity.findViewById(R.id.next), (shots + 5) % 9);
	}

	static Bitmap saved(MainActivity activity, String name) {
		// decodeFile gives null for a missing file, which the pause test checks for.
		return BitmapFactory.decodeFile(activity.savedImageDirectory + "/DramaShot_" + name + ".jpg");
	}

	static boolean isRed(int pixel) {
		// A loose test because JPEG shifts pure red; the grey background fails because its red is
		// below 200.
		return Color.red(pixel) > 200 && Color.green(pixel) < 60;
	}

	static Intent assertBlendOpened(MainActivity activity, int shots) {
		// Takes the next started intent, so each call consumes one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(activity.isFinishing());
		assertEquals("com.rallalor.dramashot.BlendActivity", intent.getAction());
		assertEquals(shots, intent.getIntExtra("NumberOfImages", 0));
		return intent;
	}

	@Test
	public void startOpensBackCameraAndSizesPreview() {
		MainActivity activity = Launch.start().get();
		// Camera 0 opens first; the preview view must be 4:3 wide, checked as 4 * height == 3 *
		// width.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(activity.arManager.getCamera()).isPreviewing());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.cameraView.getLayoutParams();
		assertEquals(4 * params.height, 3 * params.width);
		assertEquals(View.VISIBLE, activity.switchCameraButton.getVisibility());
	}

	@Test
	public void instructionDialogIsNotShownAgainOnceBoxIsTicked() {
		Launch.start();
		// Ticking and then unticking must still leave the dialog shown on the next start; only a
		// box left ticked stops it, and assertSame shows no newer dialog was made.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) first.findViewById(R.id.checkbox)).setChecked(true);
		((CheckBox) first.findViewById(R.id.checkbox)).setChecked(false);
		Launch.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, dialog);
		assertTrue(dialog.isShowing());
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		Launch.start();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shotCountCyclesFromFourToTenThenTwo() {
		MainActivity activity = Launch.start().get();
		assertEquals("4 ", clicks(activity.numberofimagesBtn, 1));
		assertEquals("5 6 7 8 9 10 2 3 ", clicks(activity.findViewById(R.id.next), 8));
		activity.numberofimagesBtn.performClick();
		// A second click on the count button closes the chooser and hides next.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.next).getVisibility());
	}

	@Test
	public void modeButtonSwitchesTimerThenClapWithTheirDelays() {
		MainActivity activity = Launch.start().get();
		View next = activity.findViewById(R.id.next);
		// The first mode click picks the timer with delay 5, stepping through 5..90 and wrapping;
		// the second picks clap, showing 15 and stepping 5, 10, 15.
		assertEquals("5 ", clicks(activity.modeButton, 1));
		assertEquals(R.drawable.timer, shadowOf(activity.modeButton.getDrawable()).getCreatedFromResId());
		assertEquals("10 15 30 60 90 5 10 15 30 ", clicks(next, 9));
		assertEquals("15 ", clicks(activity.modeButton, 1));
		assertEquals(R.drawable.clap, shadowOf(activity.modeButton.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, activity.sensitivitySeek.getVisibility());
		assertEquals("5 10 15 ", clicks(next, 3));
		assertTrue(activity.bIsClapMode);
	}

	static void hear(MainActivity activity, String... levels) {
		for (String level : levels) {
			// Calls handleMessage directly rather than queueing, so each level is handled at once
			// and in order.
			Message msg = activity.noiseHandler.obtainMessage();
			msg.arg1 = AudioAnalyser.MEASURE_MESSAGE;
			msg.obj = level;
			activity.noiseHandler.handleMessage(msg);
		}
	}

	@Test
	public void sensitivityBarSetsClapThreshold() {
		MainActivity activity = Launch.start().get();
		// At progress 0 neither -65 nor -50 dB starts a countdown; at 30 one of them does and
		// pictureTimer becomes 5.
		activity.sensitivitySeek.setProgress(0);
		hear(activity, "-65", "-50");
		assertEquals(0, activity.pictureTimer);
		activity.sensitivitySeek.setProgress(30);
		hear(activity, "-65", "-50");
		assertEquals(5, activity.pictureTimer);
	}

	@Test
	public void flashButtonCyclesModesOnCamera() {
		MainActivity activity = Launch.start().get();
		String[] modes = { "on", "off", "auto" };
		int[] icons = { R.drawable.on, R.drawable.off, R.drawable.auto };
		for (int i = 0; i < 3; ++i) {
			activity.m_flashButton.performClick();
			assertEquals(modes[i], activity.arManager.getCamera().getParameters().getFlashMode());
			assertEquals(icons[i], shadowOf(activity.m_flashButton.getDrawable()).getCreatedFromResId());
		}
		// A camera with flash but no auto flash cycles on, off, on.
		activity.arManager.getCamera().getParameters().set("flash-mode-values", "on,off");
		// Re-reads the supported modes from the camera and starts again at on, as the loop's first
		// check shows.
		activity.configureFlashButton();
		for (int i = 0; i < 3; ++i) {
			assertEquals(modes[i % 2], activity.arManager.getCamera().getParameters().getFlashMode());
			assertEquals(icons[i % 2], shadowOf(activity.m_flashButton.getDrawable()).getCreatedFromResId());
			activity.m_flashButton.performClick();
		}
	}

	@Test
	public void switchOpensNextCameraAndConfiguresItsFlash() {
		MainActivity activity = Launch.start().get();
		activity.switchCameraButton.performClick();
		// Camera 1 reports no flash modes, so the flash button is gone; a second switch wraps to
		// camera 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.GONE, activity.m_flashButton.getVisibility());
		activity.switchCameraButton.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, activity.m_flashButton.getVisibility());
	}

	@Test
	public void pauseCancelsCountdownAndResumeOpensCamera() throws Exception {
		scene(640, 480);
		ActivityController<MainActivity> controller = Launch.start();
		MainActivity activity = controller.get();
		Camera camera = activity.arManager.getCamera();
		activity.shutterButton.performClick();
		controller.pause();
		assertEquals("Picture canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(camera).isReleased());
		// Waits past the 5 s countdown; nothing may be saved after the pause canceled it.
		Launch.run(6000);
		assertNull(saved(activity, "1"));
		controller.resume();
		assertTrue(shadowOf(activity.arManager.getCamera()).isPreviewing());
		// Capture started again saves the background under the first number.
		activity.shutterButton.performClick();
		Launch.run(6000);
		assertNotNull(saved(activity, "1"));
	}

	@Test
	public void timerCaptureSavesDownsampledShotsAndTilesThenOpensBlend() throws Exception {
		// Shots of 1600 x 1200 are saved at 800 x 600, so the square at (900, 700) lands at (450,
		// 350) to (500, 400) and (475, 375) is inside it.
		scene(1600, 1200, 900, 700);
		MainActivity activity = Launch.start().get();
		chooseShots(activity, 2);
		activity.shutterButton.performClick();
		assertEquals("5", activity.statusTextField.getText().toString());
		Launch.run(12000);
		String path = activity.savedImageDirectory + "/DramaShot_1.jpg";
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		// The first broadcast carries the saved file's URI.
		assertEquals(Uri.fromFile(new File(path)), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
		Bitmap first = saved(activity, "1"), second = saved(activity, "2");
		assertEquals(800, first.getWidth());
		assertEquals(600, first.getHeight());
		assertFalse(isRed(first.getPixel(475, 375)));
		assertTrue(isRed(second.getPixel(475, 375)));
		// Tiles are 512 px and numbered column by column: tile 0 covers (0, 0) to (512, 512), and
		// tile 3 is the second column's second row, 800 - 512 = 288 wide by 600 - 512 = 88 high.
		assertTrue(isRed(saved(activity, "2_0").getPixel(475, 375)));
		Bitmap lastTile = saved(activity, "2_3");
		assertEquals(288, lastTile.getWidth());
		assertEquals(88, lastTile.getHeight());
		assertBlendOpened(activity, 2);
	}

	@Test
	public void pictureFolderThatCannotBeMadeStopsCapture() throws Exception {
		scene(640, 480);
		MainActivity activity = Launch.start().get();
		// A plain file at the directory's path makes creating the directory fail.
		new File(activity.savedImageDirectory).createNewFile();
		activity.shutterButton.performClick();
		Launch.run(12000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error saving picture: can't create directory"));
		assertEquals(0, activity.pictureTimer);
		assertFalse(activity.isFinishing());
	}

	static boolean analyserRunning() {
		// Found by the thread name that AudioAnalyser.measureStart gives.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioAnalyser"));
	}

	static ActivityController<MainActivity> clapCapture() throws Exception {
		scene(640, 480, 100, 100);
		ActivityController<MainActivity> controller = Launch.start();
		MainActivity activity = controller.get();
		chooseShots(activity, 2);
		// The first click picks the timer and the second picks clap.
		activity.modeButton.performClick();
		activity.modeButton.performClick();
		activity.shutterButton.performClick();
		return controller;
	}

	@Test
	public void clapTakesNextShotThroughAnalyser() throws Exception {
		// A single loud sound at 7.5 s; over its samples the level is roughly -11 dB, far above
		// the -65 dB noise.
		mic(7.5, 16000);
		MainActivity activity = clapCapture().get();
		Launch.run(14000);
		assertTrue(isRed(saved(activity, "2").getPixel(150, 150)));
		assertFalse(analyserRunning());
		assertBlendOpened(activity, 2);
	}

	@Test
	public void earlyClapOrQuietSoundTakesNoShotAndResumeListensAgain() throws Exception {
		// The clap at 3 s comes before the capture is ready, and the sound at 8 s with amplitude
		// 50 (about -61 dB) is too quiet, so no second shot is taken.
		mic(3, 16000, 8, 50);
		ActivityController<MainActivity> controller = clapCapture();
		Launch.run(11000);
		// currentPictureID still 1 means only the background was taken, while the analyser keeps
		// listening until the pause.
		assertEquals(1, controller.get().currentPictureID);
		assertEquals(0, controller.get().pictureTimer);
		assertTrue(analyserRunning());
		controller.pause();
		assertFalse(analyserRunning());
		// After resume the microphone hears its clap at 3 s again, now past the ready time.
		controller.resume();
		Launch.run(4000);
		assertTrue(controller.get().pictureTimer > 0);
		controller.pause();
	}

	@Test
	public void blendPutsEachShotsSubjectOnBackground() throws Exception {
		// Three shots: the grey background, then squares at (100, 100) and (700, 550); the blend
		// is checked inside each square and at a grey point between them.
		scene(1024, 768, 100, 100, 700, 550);
		MainActivity activity = Launch.start().get();
		chooseShots(activity, 3);
		activity.shutterButton.performClick();
		Launch.run(17000);
		Intent intent = assertBlendOpened(activity, 3);
		// The intent's action must resolve to BlendActivity through the manifest.
		assertEquals(BlendActivity.class.getName(),
				activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// Built with the intent from the finished capture, so it reads NumberOfImages 3 and the
		// shots saved by the capture.
		Robolectric.buildActivity(BlendActivity.class, intent).setup();
		Bitmap blend = saved(activity, "blend");
		assertTrue(isRed(blend.getPixel(150, 150)));
		assertTrue(isRed(blend.getPixel(750, 600)));
		assertFalse(isRed(blend.getPixel(500, 400)));
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
	}
}
