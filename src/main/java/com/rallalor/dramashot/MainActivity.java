/*
 * A camera screen that takes a set number of shots in a session and saves each one as a JPEG in a
 * folder on external storage. In timer mode each shot follows a countdown. In clap mode each shot
 * after the first follows a clap heard by the audio analyser. The shutter starts a session through
 * savePicture or savePictureAfterDelay, which post one-second decrementTimer ticks on handler
 * until savePictureNow asks the camera to focus. onAutoFocus then takes the picture, and
 * onPictureTaken saves it and either schedules the next shot or leaves it to noiseHandler. Each
 * saved file is rescaled and cut into 512-pixel tiles by a background task, and after the last
 * shot that task finishes this screen and opens the blend screen.
 */
package com.rallalor.dramashot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalor.util.ARManager;
import com.rallalor.util.AndroidUtils;
import com.rallalor.util.AudioAnalyser;
import com.rallalor.util.CameraUtils;
import com.rallalor.util.FlashButton;
import com.rallalor.util.FlashButton.OnFlashButtonListener;
import com.rallalor.util.HelpModeButton;
import com.rallalor.util.ShutterButton;
import com.rallalor.util.ShutterButton.OnShutterButtonListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the focus and JPEG callback: savePictureNow passes this to autoFocus, and
 * onAutoFocus passes this to takePicture, so the capture chain returns to onAutoFocus and then
 * onPictureTaken.
 */
public class MainActivity extends Activity implements PictureCallback,
		AutoFocusCallback, OnShutterButtonListener, OnFlashButtonListener {

	// / Picture delay properties.
	static final int DEFAULT_DELAY = 5;
	static final List<Integer> DELAY_DURATIONS = Arrays.asList(0,
			DEFAULT_DELAY, 15, 30);
	/**
	 * Seconds between shots after the first. It is copied from nSelfTimerInter when the shutter is
	 * pressed and stays fixed for the session; a value of 0 makes savePicture shoot at once.
	 */
	int pictureDelay = DEFAULT_DELAY;
	static final String DELAY_PREFERENCES_KEY = "delay";
	/**
	 * Set by the mode button; when true, onPictureTaken leaves the next shot to noiseHandler
	 * instead of calling savePicture.
	 */
	boolean bIsClapMode = false;

	// /View properties.
	SurfaceView cameraView;
	ImageButton modeButton;
	TextView sensitivityTextField;
	FlashButton m_flashButton;
	ARManager arManager;
	boolean hasMultipleCameras;
	ImageButton switchCameraButton;
	ImageButton numberofimagesBtn;
	ShutterButton shutterButton;
	TextView statusTextField, itemText;
	HelpModeButton helpModeButton;
	SeekBar sensitivitySeek;
	
	// / Settings button states.
	static final int NONE = 0, NUMBEROFIMAGEBUTTON = 1,
			TIMERBUTTON_ACTIVE = 2, TIMERBUTTON_INACTIVE = 3, CLAPBUTTON = 4;
	/**
	 * Says which setting the shared "next" button currently cycles; while it is NONE, clicks on
	 * that button change nothing.
	 */
	int activeButton = NONE;
	static final String FLASH_MODE_AUTO = "auto";
	static final String FLASH_MODE_ON = "on";
	static final String FLASH_MODE_OFF = "off";
	Map<String, String> flashButtonLabels = new HashMap<String, String>();
	boolean nOperationMode = false;
	/**
	 * Index into flashModes of the mode shown. configureFlashButton sets it to -1 so that its
	 * following click lands on index 0.
	 */
	int nFlashState = 0;
	/**
	 * Delay chosen on the "next" button, in seconds, always an entry of supported_timers.
	 */
	int nSelfTimerInter = DEFAULT_DELAY;
	/**
	 * Timer mode cycles all six entries; clap mode uses only the first clapModeSupportedCount, so
	 * 5, 10 or 15 seconds.
	 */
	static final int[] supported_timers = { 5, 10, 15, 30, 60, 90 };
	/**
	 * Shared by timer and clap mode, which is why switching to clap mode clamps it.
	 */
	int nSelfTimerIndex = 0;
	static final int clapModeSupportedCount = 3;
	int nPrevNoise = 100000;
	/**
	 * currentPictureID counts the shots saved in this session and tags each countdown runnable;
	 * pictureTimer holds the seconds left in a running countdown, 0 when none runs.
	 */
	int currentPictureID = 0, pictureTimer = 0;
	/**
	 * Set after the last shot; read by the tiling task's onPostExecute to leave for the blend
	 * screen.
	 */
	boolean bStartBlendingActivity = false;
	List<String> flashModes = new ArrayList<String>();
	int selectedFlashMode;
	/**
	 * Indexed by the seconds left in a countdown, so only counts 0 to 5 have a sound.
	 */
	static final int[] sound_id = { R.raw.zero, R.raw.one, R.raw.two,
			R.raw.three, R.raw.four, R.raw.five };

	Uri pictureURI;
	List<Uri> pictureURIs;
	String savedImageDirectory;
	boolean flashButtonConfigured = false;
	SharedPreferences app_preferences;
	/**
	 * Width and height of cameraView taken at the first camera open, used as the bound for every
	 * later preview size.
	 */
	int[] maxCameraViewSize;

 
	final int DUMMYVALUE = -999999;
	/**
	 * Previous offset noise reading; DUMMYVALUE means there is no baseline yet, so the next
	 * reading only sets one.
	 */
	int lastNoise = DUMMYVALUE;
	/**
	 * Shots per session, cycled from 2 to 10 by the "next" button.
	 */
	int picturesToTake = 4;
	int nCurPict = 0;
	/**
	 * Clap debounce flag. It is cleared when a shot is started and set back to true later by a
	 * java.util.Timer task, which runs on that timer's own thread.
	 */
	boolean IsClapReady = true;
	/**
	 * Seek bar value feeding the clap threshold in noiseHandler; a larger value means a smaller
	 * jump in loudness counts as a clap.
	 */
	int sensitivity = 30;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Hide the title bar.
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);
 
		// All full pictures and tiles are written to this folder, named after the app, at the root
		// of external storage.
		savedImageDirectory = (Environment.getExternalStorageDirectory() + File.separator + getApplicationContext()
				.getString(R.string.app_name));

		cameraView = (SurfaceView) findViewById(R.id.cameraView);
		arManager = ARManager.createAndSetupCameraView(this, cameraView, null);

		// The manager is given two runnables that forward to cameraOpened and
		// cameraPreviewStarted, so sizing and flash setup happen here.
		arManager.setCameraOpenedCallback(new Runnable() {
			public void run() {
				cameraOpened();
			}
		});
		arManager.setCameraStartedCallback(new Runnable() {
			public void run() {
				cameraPreviewStarted();
			}
		});

		m_flashButton = (FlashButton) findViewById(R.id.FlashButtonId);
		m_flashButton.setOnFlashButtonListener(this);
		shutterButton = (ShutterButton) findViewById(R.id.shutterButton);
		shutterButton.setOnShutterButtonListener(this);
		statusTextField = (TextView) findViewById(R.id.statusText);
		sensitivityTextField = (TextView) findViewById(R.id.txt_sensitivity);
		itemText = (TextView) findViewById(R.id.itemText);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// / Display one time instruction.
		app_preferences = getApplication().getSharedPreferences("dramashot",
				MODE_PRIVATE);
		Boolean isMessageOneShown = app_preferences.getBoolean(
				"IsMessageOneShown", false);
		// The dialog appears until the box is ticked. The preference is written on every change,
		// so unticking before closing the dialog keeps it showing on later starts.
		if (isMessageOneShown == false) {

			View checkBoxView = View.inflate(this, R.layout.checkbox, null);
			CheckBox checkBox = (CheckBox) checkBoxView
					.findViewById(R.id.checkbox);
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The box's state decides whether the dialog is shown on the next start.
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putBoolean("IsMessageOneShown", isChecked);
					editor.commit();
				}
			});
			checkBox.setText("Do not show again");
			final TextView textview = (TextView) checkBoxView
					.findViewById(R.id.message1);
			final String message = "Step 1 \nPlan your shoot.Set the number of shots to be taken.\n\nStep 2\nSelect between one of the two shooting modes.Burst mode takes images at equal intervals of time, while clap mode takes photo each time you clap your hands.\n\nStep3.\nClick on capture button. Make sure that first image taken is the background image ";
			textview.setText(message);
			textview.setMovementMethod(new ScrollingMovementMethod());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Instruction");
			builder.setView(checkBoxView).show();
		}

		// One shared button edits whichever setting activeButton names. The lambdas capture this
		// local, which is why onShutterButtonClick has to look the button up again.
		final Button NextItemBtn = (Button) findViewById(R.id.next);
		NextItemBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Timer mode walks all delays and wraps, e.g. from index 5 (90 s) back to index 0
				// (5 s).
				if (activeButton == TIMERBUTTON_ACTIVE) {
					++nSelfTimerIndex;
					if (nSelfTimerIndex >= supported_timers.length)
						nSelfTimerIndex = 0;
					nSelfTimerInter = supported_timers[nSelfTimerIndex];
					String str = Integer.toString(nSelfTimerInter);
					NextItemBtn.setText(str);
				} else if (activeButton == CLAPBUTTON) {
					// Clap mode wraps after the third delay, e.g. 15 s goes back to 5 s.
					++nSelfTimerIndex;
					if (nSelfTimerIndex >= clapModeSupportedCount)
						nSelfTimerIndex = 0;
					nSelfTimerInter = supported_timers[nSelfTimerIndex];
					String str = Integer.toString(nSelfTimerInter);
					NextItemBtn.setText(str);
				} else if (activeButton == NUMBEROFIMAGEBUTTON) {
					// Shot count runs from the default 4 up to 10, then wraps to 2.
					++picturesToTake;
					if (picturesToTake > 10)
						picturesToTake = 2;
					String str = Integer.toString(picturesToTake);
					
					NextItemBtn.setText(str);
				}

			}
		});

		numberofimagesBtn = (ImageButton) findViewById(R.id.numberofimages);
		numberofimagesBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the shot-count panel; the sensitivity controls are hidden either way
				// because only clap mode shows them.
				if (activeButton != NUMBEROFIMAGEBUTTON) {

					NextItemBtn.setVisibility(View.VISIBLE);
					itemText.setVisibility(View.VISIBLE);
					String str = Integer.toString(picturesToTake);
					NextItemBtn.setText(str);
					itemText.setText("Shots");
					activeButton = NUMBEROFIMAGEBUTTON;
				} else {
					NextItemBtn.setVisibility(View.INVISIBLE);
					itemText.setVisibility(View.INVISIBLE);
					activeButton = NONE;
				}
				sensitivityTextField.setVisibility(View.INVISIBLE);
				sensitivitySeek.setVisibility(View.INVISIBLE);
			}
		});
		
		modeButton = (ImageButton) findViewById(R.id.mode); 
		modeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Any state other than timer switches to timer mode, and a click while in timer
				// mode switches to clap mode. A click from clap mode therefore returns to timer
				// mode.
				if (activeButton != TIMERBUTTON_ACTIVE)
				{
					// Display timer mode
					sensitivityTextField.setVisibility(View.INVISIBLE);
					sensitivitySeek.setVisibility(View.INVISIBLE);
					
					NextItemBtn.setVisibility(View.VISIBLE);
					itemText.setVisibility(View.VISIBLE);
					String str = Integer.toString(nSelfTimerInter);
					NextItemBtn.setText(str);
					itemText.setText(" Sec ");
					activeButton = TIMERBUTTON_ACTIVE;
					modeButton.setImageResource(R.drawable.timer);
					bIsClapMode = false;
				} 
				else if(activeButton == TIMERBUTTON_ACTIVE)
				{
					sensitivityTextField.setVisibility(View.VISIBLE);
					sensitivitySeek.setVisibility(View.VISIBLE);
					
					NextItemBtn.setVisibility(View.VISIBLE);
					itemText.setVisibility(View.VISIBLE);
					// Both modes share the index. A timer delay past the clap delays is clamped to
					// the last of them (15 s).
					if (nSelfTimerIndex >= clapModeSupportedCount) {
						nSelfTimerIndex = clapModeSupportedCount - 1;
					}
					
					// For example, a 60 s timer (index 4) becomes the 15 s clap delay at index 2.
					nSelfTimerInter = supported_timers[nSelfTimerIndex];
					String str = Integer.toString(nSelfTimerInter);
					NextItemBtn.setText(str);
					itemText.setText(" Sec ");
					activeButton = CLAPBUTTON;
					modeButton.setImageResource(R.drawable.clap);
					bIsClapMode = true;
				}
			}
		});
		
		
		// / Multiple cameras for switching.
		hasMultipleCameras = CameraUtils.numberOfCameras() > 1;
		switchCameraButton = (ImageButton) findViewById(R.id.switchCameraButton);
		switchCameraButton.setVisibility(hasMultipleCameras ? View.VISIBLE
				: View.GONE);
		// Clearing the flag makes the next cameraOpened rebuild the flash modes for the newly
		// selected camera.
		switchCameraButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				flashButtonConfigured = false;
				arManager.switchToNextCamera();
			}
		});
		
		 
		// The click listeners above read sensitivitySeek, which is only assigned here. They run on
		// clicks after onCreate has finished, so they see this value.
		sensitivitySeek = (SeekBar) findViewById(R.id.Sensitivity);
		sensitivitySeek.setProgress(sensitivity);
		sensitivitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sensitivity = seekBar.getProgress();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sensitivity = progress;
			}
		});

	}

	@Override
	public void onPause() {
		// Cancelling removes the queued ticks. The analyser is stopped so no clap arrives while
		// paused; onResume starts it again if a clap session is still waiting.
		if (pictureTimer > 0) {
			cancelSavePicture();
		} 
		
		arManager.stopCamera(); 
		analyser.measureStop();
		
		 
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		arManager.startCameraIfVisible();
		AndroidUtils.setSystemUiLowProfile(cameraView);
		// The shutter stays hidden while a clap session waits for its next clap.
		if (bIsClapMode && shutterButton.getVisibility() != View.VISIBLE)
			analyser.measureStart();
	}

	public void listen() { 
	}

	/**
	 * The size is taken only once, at the first open. cameraPreviewStarted later shrinks
	 * cameraView's layout, and reading the size again would keep narrowing the bound after a
	 * camera switch.
	 */
	public void cameraOpened() {
		// remember the maximum allowed size of the camera view, so we can
		// adjust properly when camera parameters are changed or the camera is
		// switched
		if (maxCameraViewSize == null) {
			maxCameraViewSize = new int[] { cameraView.getWidth(),
					cameraView.getHeight() };
		}
		arManager.setPreferredPreviewSize(maxCameraViewSize[0],
				maxCameraViewSize[1]); // force the preview to be no larger than
										// the size of the camera view

		// Use the largest size the camera supports.
		CameraUtils.setLargestCameraSize(arManager.getCamera());

		// Flash setup runs once per camera; switching cameras clears the flag.
		if (!flashButtonConfigured) {
			configureFlashButton();
			flashButtonConfigured = true;
		}
	}

	/**
	 * Scales the preview size into the box saved in cameraOpened and centres the view, so it
	 * depends on cameraOpened having run first.
	 */
	public void cameraPreviewStarted() {

		// Resize the view to keep the correct aspect ratio of the camera.

		Camera.Size size = arManager.getCamera().getParameters()
				.getPreviewSize();
		int[] scaledWH = AndroidUtils.scaledWidthAndHeightToMaximum(
				size.width, size.height, maxCameraViewSize[0],
				maxCameraViewSize[1]);
		cameraView
				.setLayoutParams(new FrameLayout.LayoutParams(scaledWH[0],
						scaledWH[1], Gravity.CENTER));
	}

	/**
	 * The shutter is GONE while a countdown or clap session runs, so it cannot start a second one.
	 */
	void updateButtons(boolean allowSave) {
		shutterButton.setVisibility(allowSave ? View.VISIBLE : View.GONE);

	}

	/**
	 * Removing every callback and message on handler drops all pending decrementTimer ticks.
	 * Resetting pictureTimer to 0 records that no countdown is running.
	 */
	public void cancelSavePicture() {
		pictureTimer = 0;
		handler.removeCallbacksAndMessages(null);
		statusTextField.setText("");
		statusTextField.setVisibility(View.INVISIBLE);
		Toast.makeText(MainActivity.this,
				getString(R.string.canceledPictureMessage), Toast.LENGTH_SHORT)
				.show();
		updateButtons(true);
	}

	void updateTimerMessage() {
		statusTextField.setVisibility(View.VISIBLE);
		statusTextField.setText(Integer.toString(pictureTimer));
	}

	/**
	 * The runnable keeps the picture id it was created with, and decrementTimer compares that id
	 * with the current one.
	 */
	Runnable makeDecrementTimerFunction(final int pictureID) {
		return new Runnable() {
			public void run() {
				decrementTimer(pictureID);
			}
		};
	}

	/**
	 * Creates a new MediaPlayer for each beep, released by releaseMediaPlayerFunction when it
	 * finishes. nMessage must lie in 0..5.
	 */
	void playTimerBeep(int nMessage) {
		int soundResource = sound_id[nMessage];
		MediaPlayer mp = MediaPlayer.create(MainActivity.this, soundResource);
		mp.start();
		mp.setOnCompletionListener(releaseMediaPlayerFunction);
	}

	Handler handler = new Handler();

	
	/**
	 * Runs once per second during a countdown. A runnable whose pictureID no longer matches
	 * currentPictureID does nothing. onPictureTaken increments currentPictureID, so countdowns
	 * posted before a finished shot die out on their own; cancelSavePicture removes them.
	 */
	public void decrementTimer(int pictureID) {
		if (pictureID == currentPictureID) {
			// Trace with pictureTimer 2: the first tick drops it to 1, beeps "one" and posts
			// again; the next tick sees 1, drops it to 0, beeps "zero" and calls savePictureNow.
			boolean takePicture = (1 == pictureTimer);
			--pictureTimer;

			// Longer countdowns stay silent until 5 seconds remain, e.g. a 15 s delay beeps only
			// from 5 down to 0.
			if (pictureTimer < sound_id.length)
				playTimerBeep(pictureTimer);

			if (takePicture) {
				savePictureNow();
			} 
			else if (pictureTimer > 0) {
				// The countdown reposts itself one second at a time; no tick is posted once it
				// reaches 0.
				updateTimerMessage();
				handler.postDelayed(makeDecrementTimerFunction(pictureID), 1000);
			}
		}

	}

	/**
	 * A zero delay shoots at once. Otherwise the first shot of a session, the background, always
	 * waits DEFAULT_DELAY seconds and later shots wait pictureDelay. Once currentPictureID reaches
	 * picturesToTake, nothing more is scheduled.
	 */
	public void savePicture() {
		if (0 == pictureDelay) {
			savePictureNow();
		} 
		else if (currentPictureID < picturesToTake) {
			if (currentPictureID == 0) {
				
				savePictureAfterDelay(DEFAULT_DELAY);

			} else {
				savePictureAfterDelay(pictureDelay);

			}
		}
	}

	/**
	 * Shows the full count, arms the first tick one second out and hides the shutter until the
	 * session's last shot is saved.
	 */
	void savePictureAfterDelay(int delay)
	{
		pictureTimer = delay;
		updateTimerMessage();

		// The first tick already shows 4, so a 5-second countdown plays its "five" here. Longer
		// delays reach the sound table only through the ticks.
		if (5 == delay) {
			playTimerBeep(5);
		}

		// Posted with the current id, so a finished shot invalidates this countdown.
		handler.postDelayed(makeDecrementTimerFunction(currentPictureID), 1000);
		updateButtons(false);
	}
	
	public void savePictureNow() {
		pictureURIs = new ArrayList<Uri>();
		statusTextField.setText("0");
		// The picture is taken in onAutoFocus, which does not depend on whether focusing
		// succeeded.
		arManager.getCamera().autoFocus(MainActivity.this);
	}

	public void switchCamera() {
		flashButtonConfigured = false;
		arManager.switchToNextCamera();
	}

	/**
	 * Modes are added in the order auto (if supported), on, off. A camera without flash gets an
	 * empty list, and the button is hidden.
	 */
	void configureFlashButton() {
		flashModes.clear();
		if (CameraUtils.cameraSupportsFlash(arManager.getCamera())) {
			if (CameraUtils.cameraSupportsAutoFlash(arManager.getCamera())) {
				flashModes.add(FLASH_MODE_AUTO);
			}
			flashModes.add(FLASH_MODE_ON);
			flashModes.add(FLASH_MODE_OFF);
		}
		// For example, a camera with flash but no auto mode gets [on, off], and the reset click
		// selects "on".
		if (flashModes.size() > 0) {
			// May arrive in the state where the flash mode displayed is from
			// the previous
			// camera. Reset to the first mode, and its icon, to always start
			// from a consistent state.
			m_flashButton.setVisibility(View.VISIBLE);
			nFlashState = -1;
			onFlashButtonClick();
			String mode = flashModes.get(selectedFlashMode);
			CameraUtils.setFlashMode(arManager.getCamera(), mode);
		} else {
			m_flashButton.setVisibility(View.GONE);
		}

	}

	/**
	 * mode must be a valid index into flashModes.
	 */
	void updateFlashMode(int mode) {
		selectedFlashMode = mode;
		String modeString = flashModes.get(selectedFlashMode);
		CameraUtils.setFlashMode(arManager.getCamera(), modeString);
	}

	
	/**
	 * The success flag is not checked. Only the JPEG callback, the third argument, is supplied, so
	 * onPictureTaken receives compressed data.
	 */
	public void onAutoFocus(boolean success, Camera camera) {
		camera.takePicture(null, null, this);
	}

	/**
	 * Order matters: the file is saved before the id is raised, so it is named with the shot's
	 * 0-based number plus one. Raising the id also makes any older countdown runnable do nothing.
	 */
	public void onPictureTaken(byte[] data, Camera camera) {
		pictureURI = saveImageData(data, currentPictureID);
		++currentPictureID;
		statusTextField.setText("");
		statusTextField.setVisibility(View.INVISIBLE);
		// The camera stops its preview after taking a picture, so it is restarted here before the
		// next shot.
		camera.startPreview();
		 
		
		
		if (null != pictureURI) {
			pictureURIs.add(pictureURI);
			// In timer mode the next countdown starts from here; savePicture stops scheduling once
			// the count is reached.
			if (pictureURIs.size() < picturesToTake) {
				// In clap mode the next picture is triggered by a clap.
				if (!bIsClapMode)
					savePicture();
			}
			try {
				Intent newPictureIntent = new Intent(
						"android.hardware.action.NEW_PICTURE");
				newPictureIntent.setDataAndType(pictureURI, "image/jpeg");
				sendBroadcast(newPictureIntent);

				// The flag is set on the UI thread right after the last tiling task was started.
				// That task's onPostExecute also runs on this thread, so it cannot run before this
				// and will see the flag.
				if (currentPictureID == picturesToTake) {
					
					analyser.measureStop();
					bStartBlendingActivity = true;
				}
			} catch (Exception ex) {
				Log.e("CamTimer", "Error broadcasting new picture", ex);
			}
		}
	}

	// Save picture
	Uri saveImageData(byte[] data, int pictureNum) {
		// Writes the JPEG as <app name>_<n>.jpg with n = pictureNum + 1, e.g. shot 0 becomes
		// _1.jpg, so each session reuses the same names. Returns null if the folder cannot be made
		// or writing fails, and onPictureTaken then skips the follow-up steps.
		Uri uri = null;
		try {
			// Open the directory
			File dir = new File(savedImageDirectory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!dir.isDirectory()) {
				Toast.makeText(
						MainActivity.this,
						"Error saving picture: can't create directory "
								+ dir.getPath(), Toast.LENGTH_LONG).show();
			} else {
				// Different filename for each picture

				String filename = String.format(getApplicationContext()
						.getString(R.string.app_name));

				filename = filename + "_" + (pictureNum + 1);
				filename = filename + ".jpg";

				// When the session's last shot is saved, the shutter reappears.
				if (pictureNum + 1 == picturesToTake) {
					// this is a bit of a hack
					// we may be doing burst picture taking,
					// and the capture button will be disabled/invisible
					// So, when the whole thing is done, we make sure that the
					// capture button is active again.
					updateButtons(true);
				}
				String path = savedImageDirectory + File.separator + filename;
				FileOutputStream out = new FileOutputStream(path);
				try {
					out.write(data);
				} finally {
					out.close();
				}

				AndroidUtils.scanSavedMediaFile(MainActivity.this, path);
				Toast.makeText(MainActivity.this,
						getString(R.string.savedPictureMessage),
						Toast.LENGTH_SHORT).show();

				// Rescale and split into 512 x 512 tiles in the background
				SaveImagesToBinFiles saveImage = new SaveImagesToBinFiles();
				// The task receives the same 1-based number used in the filename, so it can
				// rebuild the path.
				saveImage.execute(new String[] { String.valueOf(pictureNum+1) });

				uri = Uri.fromFile(new File(path));
			}
		} catch (Exception ex) {
			Toast.makeText(MainActivity.this,
					"Error saving picture: " + ex.getClass().getName(),
					Toast.LENGTH_LONG).show();
		}
		return uri;
	}

	public void onShutterButtonFocus(boolean pressed) {
	}

	public void onShutterButtonClick() {
		
		// Flash, shot count and mode are locked once the session starts.
		m_flashButton.setClickable(false);
		numberofimagesBtn.setClickable(false);
		modeButton.setClickable(false);
		sensitivitySeek.setVisibility(View.INVISIBLE);
		sensitivityTextField.setVisibility(View.INVISIBLE);
		Toast.makeText(getApplicationContext(), "Capturing Background", Toast.LENGTH_SHORT).show();
		
		// The delay is fixed here for the whole session.
		pictureDelay = nSelfTimerInter;
			
		// In clap mode the background shot runs a 5 s countdown, claps are ignored for 6 s (one
		// second past that shot), and the analyser starts listening at once.
		if(bIsClapMode)
		{
			
			savePictureAfterDelay(DEFAULT_DELAY);	 
			
			IsClapReady = false;
			updateButtons(false);
			
			TimerTask task = new TimerTask() {
			    @Override
			    public void run() {
			    	
					IsClapReady = true;
			    }
			};
						
			long Delay = 6000;  //Time in [ms]
			Timer timer = new Timer();
			timer.schedule(task, Delay);
			
			analyser.measureStart();
		}else{
			savePicture();
		}
		// Looked up again because onCreate's button is a local variable there.
		final Button NextItemBtn = (Button) findViewById(R.id.next);
		NextItemBtn.setVisibility(View.INVISIBLE);
		itemText.setVisibility(View.INVISIBLE);
	}

	public void onShutterFocused(boolean pressed) {
	}

	public void onFlashButtonFocus(boolean pressed) {
	}

	/**
	 * nFlashState steps to the next mode and wraps. After configureFlashButton's reset to -1, this
	 * click selects index 0.
	 */
	public void onFlashButtonClick() {
		nFlashState++;

		// Cycles through the camera's flashModes; the state is used directly as the index, and
		// the icon follows the mode.
		if (nFlashState >= flashModes.size()) nFlashState = 0;
		String mode = flashModes.get(nFlashState);
		
		if (FLASH_MODE_AUTO.equals(mode)) {
			m_flashButton.setImageResource(R.drawable.auto);
		}

		if (FLASH_MODE_ON.equals(mode)) {
			m_flashButton.setImageResource(R.drawable.on);
		}

		if (FLASH_MODE_OFF.equals(mode)) {
			m_flashButton.setImageResource(R.drawable.off);
		}
		// The button's state is used directly as the index of the camera mode.
		updateFlashMode(nFlashState);
		return;
	}
	 
	public void onShootModeButtonFocus(boolean pressed) {
	}
	
	/**
	 * Created on the activity's thread, so clap handling, including the savePicture call, runs on
	 * the UI thread.
	 */
	Handler noiseHandler = new Handler() { 
		public void handleMessage(Message msg) { 
			
			// Noise measurement from the audio analyser
			if( msg.arg1 == AudioAnalyser.MEASURE_MESSAGE)
			{
				Log.d("MEASURINGNOISE", "UAHOOOOOOOOOOOOOO");
				String message = (String)msg.obj;
				
				Double noiseLevel = Double.parseDouble(message);
				Log.d("MEASURINGNOISE", "Noise level is " + noiseLevel);
				
				// Each reading is offset by 90 and compared as a ratio to the previous reading.
				int nNoise = noiseLevel.intValue() + 90;
				
				Boolean clapDetected = false;
				
				if (lastNoise != DUMMYVALUE)
				{
					// Threshold example: with sensitivity 30, minNoiseChange is 1 + 40/100 = 1.4,
					// so a rise from 50 to 71 (ratio 1.42) counts as a clap and 50 to 69 does not.
					// At sensitivity 70, any rise counts.
					final float noiseChange = (float)nNoise / lastNoise;
					final float minNoiseChange = 1.0f + (70.0f - sensitivity) / 100.0f;
					
						
					if (noiseChange > minNoiseChange)
					{
						clapDetected = true;
						lastNoise = DUMMYVALUE;
					}
				}
				
				lastNoise = nNoise;
				
				if(clapDetected)
				{
					if(IsClapReady)
					{
						Log.d("MEASURINGNOISE", "***************************************** " + noiseLevel);
						// Claps count only while shots remain; later claps are logged but start
						// nothing.
						if(currentPictureID < picturesToTake)
						{
							Toast.makeText(getApplicationContext(), "Clap detected", Toast.LENGTH_SHORT).show();
							savePicture();
							IsClapReady = false;
	
							// Interval should be higher than the picture delay
							TimerTask task = new TimerTask() {
							    @Override
							    public void run() {
									IsClapReady = true;
							    }
							};
						
							// Time in [ms]
							long Delay = ((pictureDelay + 3) * 1000);
							// Claps stay ignored for pictureDelay + 3 seconds, e.g. 13000 ms for a
							// 10 s delay, so the countdown and its shot finish before another clap
							// can start one.
							Timer timer = new Timer();
							timer.schedule(task, Delay);
							
							
						}
						
					}
					
				} 
			}
		} 
	}; 

	/**
	 * Field initializers run in textual order, so noiseHandler must be declared above this line,
	 * or the analyser would receive null.
	 */
	AudioAnalyser analyser = new AudioAnalyser(noiseHandler);
	
	Format dateInFilename = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * One shared listener releases each beep player when its playback ends.
	 */
	OnCompletionListener releaseMediaPlayerFunction = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	/**
	 * Runs off the UI thread, one pass for each picture number passed to it, and returns the
	 * failing exception's class name or null.
	 */
	class SaveImagesToBinFiles extends AsyncTask<String, Integer, String> {
		/**
		 * For each number: decode the saved JPEG at a reduced size, overwrite that same file with
		 * the smaller version at quality 100, then cut the result into tiles named <app
		 * name>_<n>_<index>.jpg.
		 */
		protected String doInBackground(String... params) {
			for (String pictureNumber : params) {
				
				String filename = String.format(getApplicationContext()
						.getString(R.string.app_name));

				filename = filename + "_" + pictureNumber;
				filename = filename + ".jpg";
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(savedImageDirectory
						+ File.separator + filename, options);

				int IMAGE_MAX_SIZE = 1024;
				options.inSampleSize = 1;
				// The sample size is 2 raised to the rounded base-2 log of the shrink ratio. For
				// 3264x2448: 1024/3264 ≈ 0.314, and log 0.314 / log 0.5 ≈ 1.67, which rounds to 2,
				// giving sample size 4 and 816x612. Because it rounds, 2800 pixels gives sample
				// size 2 and 1400.
				if (options.outHeight > IMAGE_MAX_SIZE
						|| options.outWidth > IMAGE_MAX_SIZE) {
					options.inSampleSize = (int) Math.pow(
							2,
							Math.round(Math.log(IMAGE_MAX_SIZE
									/ (double) Math.max(options.outHeight,
											options.outWidth))
									/ Math.log(0.5)));
				}
				int nSampling = options.inSampleSize;
				int sampledHeight = options.outHeight / nSampling,
						sampledWidth = options.outWidth / nSampling;

				options.inJustDecodeBounds = false;
				options.inTempStorage = new byte[512];

				Bitmap output = BitmapFactory.decodeFile(savedImageDirectory
						+ File.separator + filename, options);

				try {
					File dir = new File(savedImageDirectory);
					if (!dir.exists()) {

						dir.mkdirs();
					}

					// This is the same path that was just decoded, so the original full-size file
					// is replaced.
					File file = new File(savedImageDirectory, filename);
					OutputStream out = new BufferedOutputStream(
							new FileOutputStream(file));
					try {
						output.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					

					// Dimensions are re-read from the file just written and match the decoded
					// bitmap.
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					String filePath = savedImageDirectory + File.separator + filename;
					BitmapFactory.decodeFile(filePath,o);
					int BitmapFullWidth = o.outWidth;
					int BitmapFullHeight = o.outHeight;
					int maxTileSize = 512;

					// Example for 816x612: ceil(1.59) = 2 columns and ceil(1.20) = 2 rows, giving
					// 4 tiles.
					int numIterationX = (int) Math.ceil((double) BitmapFullWidth / maxTileSize);
					int numIterationY = (int) Math.ceil((double) BitmapFullHeight / maxTileSize);
					
					int TileIndex = 0;
					
					for (int tileX = 0; tileX < numIterationX; ++tileX) {
						for (int tileY = 0; tileY < numIterationY; ++tileY) {
							int width = maxTileSize, height = maxTileSize;
							// Edge tiles are cut short. In the 816x612 example, tiles go column by
							// column: index 0 is 512x512 at (0,0), 1 is 512x100 at (0,512), 2 is
							// 304x512 at (512,0), 3 is 304x100 at (512,512).
							if ((tileX + 1) * maxTileSize > BitmapFullWidth)
								width = BitmapFullWidth - tileX * maxTileSize;						
							if ((tileY + 1) * maxTileSize > BitmapFullHeight)
								height = BitmapFullHeight - tileY * maxTileSize;
							

							filename = String.format(getApplicationContext()
									.getString(R.string.app_name));

							filename = filename + "_" + pictureNumber + "_" + TileIndex;
							filename = filename + ".jpg";
							
							Bitmap temp = Bitmap.createBitmap(output, tileX
									* maxTileSize, tileY * maxTileSize, width,
									height);										
							File file1 = new File(savedImageDirectory, filename);
							OutputStream out1 = new BufferedOutputStream(
									new FileOutputStream(file1));
							try {
								temp.compress(Bitmap.CompressFormat.JPEG, 100, out1);
								out1.flush();
							} finally {
								out1.close();
							}
							// Each tile's pixels are freed right after writing so they do not pile
							// up across the loop.
							temp.recycle();
							TileIndex++;								
						}						
					}
				} catch (IOException e) {
					// An IOException stops the whole task, so numbers later in params are not
					// processed.
					Log.e("CamTimer", "Error saving picture tiles", e);
					return e.getClass().getName();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread after the background work and reports any error by its exception
		 * class name.
		 */
		protected void onPostExecute(String result) {
			if (result != null) {
				Toast.makeText(MainActivity.this, "Error saving picture: " + result,
						Toast.LENGTH_LONG).show();
			}
			// Leaves this screen for the blend screen, passing the shot count so it knows how many
			// numbered files to read.
			if (bStartBlendingActivity) {
				Intent touchup = new Intent(
						"com.rallalor.dramashot.BlendActivity");
				touchup.putExtra("NumberOfImages", picturesToTake);
				finish();		
				startActivity(touchup);
			}
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... progress) {
		}
	}
}
