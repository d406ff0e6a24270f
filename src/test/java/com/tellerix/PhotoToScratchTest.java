/*
 * Robolectric tests for the way into the story screen. The camera and the gallery each open
 * StoryActivity with a photo path, and StoryActivity posts the photo to the face service and opens
 * ScratchActivity with the face's points. PhotoCamera replaces Camera.takePicture so that it
 * delivers a fixed JPEG. faceServiceAnswers starts a local HttpServer that keeps the request body
 * in posted and answers with given XML. It points UtilsForFreakish's system property at the
 * server, and stopService shuts it down after each test.
 */
package com.tellerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoToScratchTest.PhotoCamera.class)
public class PhotoToScratchTest {

	/** The device camera: hands the JPEG callback a real picture, and only while previewing. */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		/**
		 * A 64x48 red JPEG; the camera test compares the saved file against these exact bytes.
		 */
		static final byte[] PICTURE = Photos.jpeg(64, 48, Color.RED);

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Mirrors the real camera, which fails when no preview is running, so a test has to
			// emit surfaceChanged before clicking.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			// Calls the JPEG callback directly, so by the time performClick returns, StoryActivity
			// has already been started.
			jpeg.onPictureTaken(PICTURE, null);
		}
	}

	private HttpServer faceService;
	private byte[] posted;

	@After
	public void stopService() {
		if (faceService != null) {
			faceService.stop(0);
		}
	}

	private void faceServiceAnswers(final String xml) throws Exception {
		// Port 0 lets the system choose a free port, which is read back below for the URL.
		faceService = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		faceService.createContext("/", ex -> {
			// Keeps the whole multipart body so a test can look for the photo's bytes inside it.
			posted = ex.getRequestBody().readAllBytes();
			byte[] answer = xml.getBytes(StandardCharsets.UTF_8);
			// The declared length is exactly the answer's byte count, so the client reads the full
			// XML.
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		faceService.start();
		System.setProperty(UtilsForFreakish.FACE_API_PROPERTY,
				"http://localhost:" + faceService.getAddress().getPort() + "/detect");
	}

	/**
	 * Opens StoryActivity with a photo path and a message. It checks that the message is shown in
	 * textView3 and that a dialog is showing, then waits for the screen that StoryActivity's
	 * worker thread starts.
	 */
	private Intent analyse(String path) throws Exception {
		Intent intent = new Intent().putExtra("fileName", path).putExtra("res", "who are you?");
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
		assertEquals("who are you?", ((TextView) story.findViewById(R.id.textView3)).getText().toString());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		return Photos.awaitStarted(story);
	}

	@Test
	public void theCameraWritesThePictureAndOpensTheStory() throws Exception {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(R.id.frameLayout1)).getChildAt(0);
		// Triggers CameraActivity.surfaceChanged, which starts the preview that PhotoCamera needs.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 400);

		camera.findViewById(R.id.btnTakePhoto).performClick();
		Intent story = shadowOf(camera).getNextStartedActivity();
		assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(camera.getText(R.string.start_msg).toString(), story.getStringExtra("res"));
		// The saved file must hold the camera's bytes unchanged.
		assertArrayEquals(PhotoCamera.PICTURE, Files.readAllBytes(new File(story.getStringExtra("fileName")).toPath()));
	}

	@Test
	public void theGalleryShowsTheStoredPhotosAndOpensTheTappedOne() throws Exception {
		// The media provider chooses each photo's file; the photo is then written there.
		String[] paths = new String[2];
		for (int i = 0; i < 2; i++) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".jpg");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Inserting a row lets the provider choose the DATA path, and the photo is then
			// written to that path.
			Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
				row.moveToFirst();
				paths[i] = Photos.write(new File(row.getString(0)), Photos.jpeg(80, 80, Color.BLUE));
			}
		}
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gridView1);
		assertEquals(2, grid.getAdapter().getCount());
		// With a null convertView, the adapter inflates a new cell and decodes the thumbnail into
		// it.
		ImageView cell = (ImageView) grid.getAdapter().getView(1, null, grid);
		assertNotNull(((BitmapDrawable) cell.getDrawable()).getBitmap());

		// Position 1 must open the second inserted photo, paths[1].
		grid.performItemClick(cell, 1, 1);
		Intent story = shadowOf(gallery).getNextStartedActivity();
		assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(paths[1], story.getStringExtra("fileName"));
	}

	@Test
	public void theStorySendsThePhotoAndHandsTheFaceToTheScratchScreen() throws Exception {
		// A single face with eye positions and the points F1, F3, F6 and F9.
		faceServiceAnswers("<?xml version=\"1.0\"?><faces><face><right-eye x=\"120\" y=\"140\"/><left-eye x=\"200\" y=\"141\"/>"
				+ "<point id=\"F1\" x=\"160\" y=\"80\"/><point id=\"F3\" x=\"100\" y=\"170\"/><point id=\"F6\" x=\"161\" y=\"260\"/>"
				+ "<point id=\"F9\" x=\"220\" y=\"171\"/></face></faces>");
		byte[] photo = Photos.jpeg(320, 320, Color.GRAY);
		String path = Photos.write(new File(Environment.getExternalStorageDirectory(), "face.jpg"), photo);

		Intent scratch = analyse(path);
		assertEquals(ScratchActivity.class.getName(), scratch.getComponent().getClassName());
		// ISO-8859-1 maps each byte to one char, so a string search finds the raw JPEG bytes
		// inside the multipart body.
		assertTrue(new String(posted, StandardCharsets.ISO_8859_1).contains(new String(photo, StandardCharsets.ISO_8859_1)));
		assertEquals(path, scratch.getStringExtra("filePath"));
		// Each point's x and y in the extras, in the order F1, F3, F6, F9, right eye, left eye,
		// match the XML above.
		int[] expected = { 160, 80, 100, 170, 161, 260, 220, 171, 120, 140, 200, 141 };
		String[] names = { "f1x", "f1y", "f3x", "f3y", "f6x", "f6y", "f9x", "f9y", "rightEye_x", "rightEye_y", "leftEye_x", "leftEye_y" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], expected[i], scratch.getIntExtra(names[i], -1));
		}
	}

	@Test
	public void aPhotoWithoutAFaceGivesZerosAndTheCautionDialogOpensTheCamera() throws Exception {
		// A response with no face element.
		faceServiceAnswers("<?xml version=\"1.0\"?><faces></faces>");
		String path = Photos.write(new File(Environment.getExternalStorageDirectory(), "rocket.jpg"), Photos.jpeg(320, 320, Color.BLACK));

		Intent scratch = analyse(path);
		for (String name : new String[] { "f1x", "f1y", "f3x", "f6y", "f9x", "rightEye_x", "leftEye_y" }) {
			assertEquals(name, 0, scratch.getIntExtra(name, -1));
		}
		// Without the service, the photo is taken as one without a face too.
		faceService.stop(0);
		// With the server stopped, the request fails, and the photo gets zeros just as a face-free
		// answer does.
		assertEquals(0, analyse(path).getIntExtra("f9x", -1));
		// ScratchActivity given the zero face points shows a dialog titled "Caution", and its
		// positive button leads to CameraActivity.
		ScratchActivity screen = Robolectric.buildActivity(ScratchActivity.class, scratch).setup().get();
		AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Caution", shadowOf(caution).getTitle().toString());
		caution.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper tasks the click posted, before checking for a started activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CameraActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
