/*
 * Opens the camera while the activity is in front and feeds each preview frame to a QR reader,
 * finishing with the decoded text as soon as one frame decodes. onResume and onPause share the
 * mCamera field: resume opens the camera, wires it to the SurfaceView and starts the preview, and
 * pause releases and clears it, so frames only arrive between the two.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mg.p2pmaster.R;

/**
 * Scans a QR code with the camera preview. The first decoded text is returned as the "result"
 * extra with RESULT_OK; Back cancels.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
	static String TAG = "CaptureActivity";
	Camera mCamera;
	SurfaceView mPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		mPreview = (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If a step after open throws, mCamera stays set, so onPause still releases it.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.w(TAG, "fail open camera", e);
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is removed before stopping, so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The luminance plane comes first in the preview's YUV frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// decode throws when the frame holds no readable code; a new reader and binarizer are
			// built for every frame.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			// no code in this frame, wait for the next one
		}
	}
}
