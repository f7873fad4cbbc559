package com.rallalor.dramashot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startOpensBackCameraAndSizesPreview() {
		MainActivity activity = Launch.start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(activity.arManager.getCamera()).isPreviewing());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.cameraView.getLayoutParams();
		assertEquals(4 * params.height, 3 * params.width);
		assertEquals(View.VISIBLE, activity.switchCameraButton.getVisibility());
	}
}
