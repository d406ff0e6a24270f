/*
 * Robolectric tests for the scratch screen, the result screen and BitmapEffector. face(path)
 * builds the extras ScratchActivity expects. render draws a laid-out view into a bitmap of its
 * size. assertColour requires alpha to be equal and allows each colour channel to differ by 3.
 * stroke sends a touch gesture and then runs the main looper. The first test scratches inside the
 * face and goes on to ResultActivity. The second test exercises saving, mail and tweet from
 * ResultActivity. The third test checks the multiply blend and the offset shadow directly.
 */
package com.tellerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchAndResultTest {

	/**
	 * Photo colours for the parts above and below the boundary; the first test compares the
	 * scratched pixels against multiplied forms of these.
	 */
	private static final int PHOTO = Color.rgb(200, 150, 100);
	private static final int LOWER = Color.rgb(60, 220, 240);
	/**
	 * The menu item id that the first test clicks to move from the scratch screen to
	 * ResultActivity.
	 */
	private static final int NEXT_MENU_ID = Menu.FIRST + 1;

	private static Intent face(String path) {
		// As StoryActivity hands it on: a face box from (100,80) to (220,260) in the photo's pixels.
		return new Intent().putExtra("filePath", path).putExtra("f1x", 160).putExtra("f1y", 80)
				.putExtra("f3x", 100).putExtra("f6x", 161).putExtra("f6y", 260).putExtra("f9x", 220)
				.putExtra("rightEye_x", 130).putExtra("rightEye_y", 130).putExtra("leftEye_x", 190).putExtra("leftEye_y", 130);
	}

	private static Bitmap render(View view) {
		// The view must already be laid out by setup(); if it is not, its width and height are
		// zero and createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void assertColour(int expected, int actual) {
		String both = Integer.toHexString(expected) + " " + Integer.toHexString(actual);
		assertEquals(both, Color.alpha(expected), Color.alpha(actual));
		// A margin of 3 absorbs rounding from JPEG encoding and blending.
		assertEquals(both, Color.red(expected), Color.red(actual), 3);
		assertEquals(both, Color.green(expected), Color.green(actual), 3);
		assertEquals(both, Color.blue(expected), Color.blue(actual), 3);
	}

	/** A finger stroke along a row: down, moves four pixels apart, up. */
	private static void stroke(View view, float fromX, float toX, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// From 10 to 18, the moves fall at x = 14 and x = 18.
		for (float x = fromX + 4; x <= toX; x += 4) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aStrokeInsideTheFaceClearsThePhotoAndNextSavesTheResult() throws Exception {
		// The photo's upper part and lower part differ in colour; the boundary at y=152 crosses the face.
		Bitmap two = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		two.eraseColor(PHOTO);
		Canvas lower = new Canvas(two);
		// Limits the fill to rows 152 and below, so the top stays PHOTO.
		lower.clipRect(0, 152, 320, 320);
		lower.drawColor(LOWER);
		String photo = Photos.write(new File(Environment.getExternalStorageDirectory(), "face.jpg"), Photos.jpeg(two));
		ScratchActivity scratch = Robolectric.buildActivity(ScratchActivity.class, face(photo)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// No "Caution" dialog appears, because the face points are nonzero.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		FrameLayout layers = (FrameLayout) scratch.findViewById(R.id.frameLayout1);
		// Child 1 of frameLayout1 is the view that the finger scratches.
		View myView = layers.getChildAt(1);

		Bitmap before = render(myView);
		// The stroke runs from x = 10 to 18 at y = 20, outside the face box, so nothing may
		// change.
		stroke(myView, 10, 18, 20);
		assertTrue(before.sameAs(render(myView)));

		// The stroke clears the photo from y=141 to y=169; the layer beneath shows the texture mixed
		// with the photo's own colour on each side of the boundary.
		stroke(myView, 140, 180, 140);
		Bitmap after = render(myView);
		Bitmap seen = render(layers);
		// Rows 149 and 160 lie on either side of the boundary, and both are within the cleared
		// band at x = 165.
		for (int y : new int[] { 149, 160 }) {
			assertEquals(0, Color.alpha(after.getPixel(165, y)));
			int own = y < 152 ? PHOTO : LOWER;
			int texture = own;
			// When ScratchActivity.id is nonzero, the expected texture pixel is read from that
			// drawable at the point scaled from 320 to the drawable's size, for example 165 *
			// width / 320.
			if (ScratchActivity.id != 0) {
				Bitmap drawable = BitmapFactory.decodeResource(scratch.getResources(), ScratchActivity.id);
				texture = drawable.getPixel(165 * drawable.getWidth() / 320, y * drawable.getHeight() / 320);
			}
			// Multiply per channel: a red of 200 under a texture red of 255 gives 200 * 255 / 255
			// = 200.
			assertColour(Color.rgb(Color.red(own) * Color.red(texture) / 255, Color.green(own) * Color.green(texture) / 255,
					Color.blue(own) * Color.blue(texture) / 255), seen.getPixel(165, y));
		}
		// Away from the stroke, the lower part of the photo stays as drawn.
		assertColour(LOWER, after.getPixel(40, 300));
		// Below the photo's 320 rows the layers draw nothing.
		assertEquals(0, Color.alpha(seen.getPixel(40, 340)));

		assertTrue(shadowOf(scratch).clickMenuItem(NEXT_MENU_ID));
		Intent result = shadowOf(scratch).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		String textureName = result.getStringExtra("textureName");
		File saved = new File(result.getStringExtra("screenFilePath"));
		// The scratch screen saves under FCT with the texture's name.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "FCT/" + textureName + ".jpg"), saved);
		assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
		// rightEye_x reaches ResultActivity under the name rightEyeX.
		assertEquals(130, result.getIntExtra("rightEyeX", 0));
	}

	@Test
	public void theResultIsSavedOnceMailedAndHandedToTheTweetScreen() throws Exception {
		String picture = Photos.write(new File(Environment.getExternalStorageDirectory(), "FCT/Zebra.jpg"), Photos.jpeg(320, 320, PHOTO));
		// The result screen gets the texture's name, the saved picture's path and a texture
		// drawable id.
		Intent intent = new Intent().putExtra("textureName", "Zebra").putExtra("screenFilePath", picture).putExtra("id", R.drawable.texture02);
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// A file where the TelleRix folder goes: nothing is saved, and Save, Mail and Tweet stop there.
		File folder = new File(Environment.getExternalStorageDirectory(), "TelleRix");
		// An empty file at the folder's path stops the folder from being made.
		Photos.write(folder, new byte[0]);
		for (int button : new int[] { R.id.buttonSave, R.id.buttonMail, R.id.buttonTwt }) {
			result.findViewById(button).performClick();
			// Each of the three buttons shows the failure toast.
			assertEquals("保存失敗しました", ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(result).getNextStartedActivity());
		// Deleting the blocking file lets the next save create the folder.
		assertTrue(folder.delete());

		result.findViewById(R.id.buttonSave).performClick();
		assertEquals("SUCCESS!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "TelleRix").listFiles();
		assertEquals(1, saved.length);
		// The saved name is 14 digits followed by .jpg.
		assertTrue(saved[0].getName().matches("\\d{14}\\.jpg"));
		try (Cursor row = result.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA }, null, null, null)) {
			// Saving adds exactly one MediaStore row, with the file's name as DISPLAY_NAME and the
			// texture name as TITLE.
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals(saved[0].getName(), row.getString(0));
			assertEquals("Zebra", row.getString(1));
			// The gallery reads the row's own file: it holds the saved picture too.
			Bitmap savedPicture = BitmapFactory.decodeFile(saved[0].getPath());
			Bitmap rowPicture = BitmapFactory.decodeFile(row.getString(2));
			assertEquals(savedPicture.getWidth(), rowPicture.getWidth());
			assertEquals(savedPicture.getHeight(), rowPicture.getHeight());
		}
		// A second save shows the "saved" message instead of writing again.
		result.findViewById(R.id.buttonSave).performClick();
		assertEquals(result.getText(R.string.saved).toString(), ShadowToast.getTextOfLatestToast());

		result.findViewById(R.id.buttonMail).performClick();
		// Mail opens a chooser that wraps an ACTION_SEND intent, whose EXTRA_STREAM must decode as
		// an image.
		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(BitmapFactory.decodeFile(attached.getPath()));

		result.findViewById(R.id.buttonTwt).performClick();
		assertEquals(TweetActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		// Tweet leaves its data in the "result" preferences: the texture name with the hashtag,
		// and the path of a picture that decodes.
		SharedPreferences handed = result.getSharedPreferences("result", 0);
		assertEquals("Zebra #TelleRix", handed.getString("texture_name", null));
		assertNotNull(BitmapFactory.decodeFile(handed.getString("saved_file", null)));
	}

	@Test
	public void theTextureMultipliesThePhotoAndTheShadowFallsFromWhatIsLeft() {
		Bitmap front = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		front.eraseColor(Color.rgb(200, 100, 50));
		Bitmap back = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		back.eraseColor(Color.rgb(128, 255, 0));
		Bitmap mixed = BitmapEffector.mixLayerBitmap(back, front);
		assertEquals(40, mixed.getWidth());
		int pixel = mixed.getPixel(20, 20);
		// Multiply: red 200 * 128 / 255 ≈ 100, green 100 * 255 / 255 = 100, and blue 50 * 0 = 0.
		assertEquals(100, Color.red(pixel), 2);
		assertEquals(100, Color.green(pixel), 2);
		assertEquals(0, Color.blue(pixel));

		// The left half of the photo is scratched away: its shadow falls a few pixels to the right.
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 40; y++) {
				front.setPixel(x, y, Color.TRANSPARENT);
			}
		}
		// The remaining right half, x 20 to 39, casts its shadow 6 pixels right and 6 pixels down.
		Bitmap shadow = BitmapEffector.shadowBitmap(front);
		// (10, 20) and (20, 2) lie outside the shifted half, so they get no shadow.
		assertEquals(0, Color.alpha(shadow.getPixel(10, 20)));
		assertEquals(0, Color.alpha(shadow.getPixel(20, 2)));
		int cast = shadow.getPixel(30, 20);
		// Drawn at alpha 160 in black: partly opaque, with no red.
		assertTrue(Color.alpha(cast) > 100 && Color.alpha(cast) < 255);
		assertEquals(0, Color.red(cast));

		BitmapEffector.mixBitmapRecycle();
		BitmapEffector.shadowBitmapRecycle();
		// The recycle calls release the very bitmaps the two methods returned.
		assertTrue(mixed.isRecycled() && shadow.isRecycled());
		// A second call does nothing, because the field was set to null.
		BitmapEffector.mixBitmapRecycle();
		// The caller's own front bitmap is never recycled; shadowBitmap recycles only the alpha
		// mask it extracted.
		assertFalse(front.isRecycled());
	}

}
