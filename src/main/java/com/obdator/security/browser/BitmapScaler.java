package com.obdator.security.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file scaled to a given width, keeping its aspect ratio. The file is read at the
 * smallest power-of-two sample size that still covers the width.
 */
public class BitmapScaler {
	private Bitmap m_scaled;

	public BitmapScaler(Context context, File file, int width) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("cannot decode " + file);
		}
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bmp == null) {
			throw new IOException("cannot decode " + file);
		}
		int height = Math.max(1, bmp.getHeight() * width / bmp.getWidth());
		m_scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
		if (m_scaled != bmp) {
			bmp.recycle();
		}
	}

	public Bitmap getScaled() {
		return m_scaled;
	}
}
