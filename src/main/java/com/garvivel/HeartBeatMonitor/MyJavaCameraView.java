/*
 * Extends OpenCV's camera view with a torch switch and a still-picture path. takePicture stores
 * the target file name, detaches the preview callback and asks the open camera for a JPEG.
 * onPictureTaken then restarts the preview, attaches this view as preview callback again and
 * writes the bytes to the stored name. Both need mCamera to be open, which happens only after the
 * surface is reported to the bridge.
 */
package com.garvivel.HeartBeatMonitor;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.JavaCameraView;

/**
 * The camera view of the layout: OpenCV's JavaCameraView with the flash light and still pictures.
 */
public class MyJavaCameraView extends JavaCameraView implements Camera.PictureCallback {
	private static final String TAG = "MyJavaCameraView";
	private String mPictureFileName;

	public MyJavaCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The manifest grants the camera at install and the activity never asks, so the bridge
		// is told here; without it the camera never starts.
		setCameraPermissionGranted();
	}

	/** Turns the torch on or off; false when no camera is open or it refuses. */
	public boolean ChangeFlashLight(boolean on) {
		if (mCamera == null)
			return false;
		try {
			// Parameters are read, changed and written back as a whole. A camera that rejects the
			// mode throws from setParameters, which gives false below.
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(params);
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "flash light: " + e.getMessage());
			return false;
		}
	}

	/** Takes a JPEG with the open camera and writes it to fileName. */
	public void takePicture(String fileName) {
		// Only one pending name is kept, so a second call before the picture arrives redirects the
		// first picture as well.
		mPictureFileName = fileName;
		// Frames queued for the preview would hold up the capture.
		mCamera.setPreviewCallback(null);
		mCamera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Taking a picture stops the preview, so it is started again.
		mCamera.startPreview();
		mCamera.setPreviewCallback(this);
		// A failed write is only logged; the caller of takePicture is never told.
		try (FileOutputStream out = new FileOutputStream(mPictureFileName)) {
			out.write(data);
		} catch (IOException e) {
			Log.e(TAG, "picture not written: " + e.getMessage());
		}
	}
}
