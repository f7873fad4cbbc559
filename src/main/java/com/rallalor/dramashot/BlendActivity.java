package com.rallalor.dramashot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts the shots of a capture together: shot 1 is the background, and wherever a later shot
 * differs clearly from it, the pixel of the shot that differs most is taken. Works on the
 * 512 x 512 tiles that MainActivity leaves, and shows and saves the whole picture.
 */
public class BlendActivity extends Activity {

	static final int TILE_SIZE = 512;
	// Smallest difference, summed over red, green and blue, that counts as a subject.
	static final int MIN_DIFFERENCE = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int numberOfImages = getIntent().getIntExtra("NumberOfImages", 0);
		String name = getString(R.string.app_name);
		String prefix = Environment.getExternalStorageDirectory() + File.separator + name
				+ File.separator + name + "_";

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(prefix + "1.jpg", o);
		Bitmap blend = Bitmap.createBitmap(o.outWidth, o.outHeight, Bitmap.Config.ARGB_8888);

		// Tiles are numbered column by column, as MainActivity writes them.
		int tileIndex = 0;
		for (int tileX = 0; tileX * TILE_SIZE < o.outWidth; ++tileX) {
			for (int tileY = 0; tileY * TILE_SIZE < o.outHeight; ++tileY) {
				Bitmap background = BitmapFactory.decodeFile(prefix + "1_" + tileIndex + ".jpg");
				int width = background.getWidth(), height = background.getHeight();
				int[] base = new int[width * height], shot = new int[base.length];
				int[] result = new int[base.length], largest = new int[base.length];
				background.getPixels(base, 0, width, 0, 0, width, height);
				System.arraycopy(base, 0, result, 0, base.length);
				for (int n = 2; n <= numberOfImages; ++n) {
					BitmapFactory.decodeFile(prefix + n + "_" + tileIndex + ".jpg")
							.getPixels(shot, 0, width, 0, 0, width, height);
					for (int i = 0; i < base.length; ++i) {
						int difference = Math.abs(Color.red(shot[i]) - Color.red(base[i]))
								+ Math.abs(Color.green(shot[i]) - Color.green(base[i]))
								+ Math.abs(Color.blue(shot[i]) - Color.blue(base[i]));
						if (difference > MIN_DIFFERENCE && difference > largest[i]) {
							largest[i] = difference;
							result[i] = shot[i];
						}
					}
				}
				blend.setPixels(result, 0, width, tileX * TILE_SIZE, tileY * TILE_SIZE, width, height);
				++tileIndex;
			}
		}

		ImageView view = new ImageView(this);
		view.setImageBitmap(blend);
		setContentView(view);

		try {
			FileOutputStream out = new FileOutputStream(prefix + "blend.jpg");
			try {
				blend.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
			Toast.makeText(this, getString(R.string.savedPictureMessage), Toast.LENGTH_SHORT).show();
		} catch (IOException ex) {
			Toast.makeText(this, "Error saving picture: " + ex.getClass().getName(),
					Toast.LENGTH_LONG).show();
		}
	}
}
