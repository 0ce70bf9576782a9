/*
 * Runs a camera preview on a SurfaceView and, on capture, hands the JPEG bytes to the media
 * manager before returning RESULT_OK to the caller. The camera is opened in onResume and released
 * in onPause. surfaceCreated attaches the preview to whichever camera is open at that moment. Only
 * the JPEG callback is registered, so onPictureTaken is the path by which a shot gets stored.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Coordinator;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Camera preview with capture and cancel. A captured JPEG is stored through the media manager and
 * the screen answers RESULT_OK; cancel answers RESULT_CANCELED.
 */
public class ImageCaptureActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener, Camera.PictureCallback {

	private static final String TAG = "com.syrafen.language_room.activity.ImageCaptureActivity";

	protected Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imagecapturelayout);

		((SurfaceView)findViewById(R.id.surface_camera_preview)).getHolder().addCallback(this);
		findViewById(R.id.btn_capture_image).setOnClickListener(this);
		findViewById(R.id.btn_cancel_capture).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the release in onPause, so a new Camera is opened each time the screen
		// resumes.
		camera = Camera.open();
	}

	// The camera is released whenever the screen goes.
	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "Camera preview failed: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_capture_image) {
			// The shutter and raw callbacks are null, so only onPictureTaken receives data,
			// already in JPEG form.
			camera.takePicture(null, null, this);
		} else if (v.getId() == R.id.btn_cancel_capture) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void onPictureTaken(byte[] data, Camera c) {
		// The shot is kept in the media manager, from which the composer reads both its preview
		// and the bytes it posts.
		Coordinator.getMediaManager().saveCameraShot(ByteBuffer.wrap(data));
		setResult(RESULT_OK);
		finish();
	}
}
