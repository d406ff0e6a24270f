/*
 * Takes a photo with the device camera and passes it on to StoryActivity. onCreate puts a
 * SurfaceView into frameLayout1, and this activity receives its holder callbacks. The camera is
 * opened in onResume and released in onPause. surfaceChanged attaches the preview to the holder
 * and starts it, and takePicture works only after that has happened. A click on the shutter button
 * leads to onPictureTaken, which overwrites FCT/camera.jpg on external storage. It then starts
 * StoryActivity with that path under "fileName" and the start message under "res".
 */
package com.tellerix;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the camera preview in frameLayout1. The shutter button takes a picture, writes the JPEG to
 * external storage and hands its path to StoryActivity.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback {

	private Camera camera;
	private Button takePhoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature to run before setContentView; called afterwards,
		// it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera);

		SurfaceView surfaceView = new SurfaceView(this);
		((FrameLayout) findViewById(R.id.frameLayout1)).addView(surfaceView);
		surfaceView.getHolder().addCallback(this);
		// Push buffers were needed for camera previews on old Android versions; newer versions set
		// this type themselves and ignore the call.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		takePhoto = (Button) findViewById(R.id.btnTakePhoto);
		takePhoto.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A camera is opened on every resume because onPause releases it, so the field is null
		// while the activity is paused.
		camera = Camera.open();
		// Turns the shutter back on, since onClick disables it for each capture.
		takePhoto.setEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/* プレビューの表示先が決まったらプレビューを開始 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// Stops any running preview before the holder is attached, so each surface change
			// binds the preview again and restarts it.
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnTakePhoto) {
			// Disabled until the next resume, so a second click cannot start another capture while
			// the camera is still busy with this one.
			takePhoto.setEnabled(false);
			camera.takePicture(null, null, this);
		}
	}

	/* 撮影したJPEGを保存して StoryActivity へ */
	public void onPictureTaken(byte[] data, Camera camera) {
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "FCT");
		// The mkdirs result is not checked; if the folder cannot be made, the write below fails
		// and the stack trace is printed.
		dir.mkdirs();
		String fileName = dir.getPath() + "/camera.jpg";
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// StoryActivity is started even when the write failed, with the same path.
		Intent intent = new Intent(getApplicationContext(), StoryActivity.class);
		intent.putExtra("fileName", fileName);
		intent.putExtra("res", getText(R.string.start_msg).toString());
		startActivity(intent);
	}
}
