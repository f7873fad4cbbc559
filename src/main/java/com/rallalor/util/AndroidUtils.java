package com.rallalor.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.view.View;

public class AndroidUtils {

	public static void setSystemUiLowProfile(View view) {
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	/** The largest width and height of the given aspect ratio that fit in maxWidth x maxHeight. */
	public static int[] scaledWidthAndHeightToMaximum(int width, int height,
			int maxWidth, int maxHeight) {
		double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
		return new int[] { (int) (width * scale), (int) (height * scale) };
	}

	/** Lets the media scanner add a saved file to the gallery. */
	public static void scanSavedMediaFile(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
