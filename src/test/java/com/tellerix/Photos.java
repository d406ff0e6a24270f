/*
 * Helpers for the Robolectric tests. They build JPEG bytes from a bitmap or a single colour and
 * write them to a file, creating missing folders. awaitStarted waits for an activity that a worker
 * thread starts, by running the main looper again and again.
 */
package com.tellerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helpers: JPEG photos (of one colour, or of a given bitmap), and waiting for a screen that a worker thread starts. */
class Photos {

	static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fills every pixel with the colour.
		bitmap.eraseColor(color);
		return jpeg(bitmap);
	}

	static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps flat colours close to their values after decoding.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	static String write(File file, byte[] jpeg) throws IOException {
		// Creates the parent folders, so paths such as FCT/Zebra.jpg work on empty storage.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		}
		return file.getPath();
	}

	static Intent awaitStarted(Activity activity) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, so it waits at least ten seconds before
		// failing.
		for (int i = 0; i < 1000; i++) {
			// Runs tasks that worker threads posted to the main thread, so a startActivity posted
			// there actually happens.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no screen was started");
	}
}
