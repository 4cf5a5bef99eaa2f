/*
 * Checks that the QR scan ends and fills the device form's address once the preview shows a code:
 * frame paints a QR code into a synthetic preview frame, which is fed to the preview callback of
 * Robolectric's shadow camera.
 */
package com.zxing.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mg.p2pmaster.AppTestBase;
import com.mg.p2pmaster.DevInfoActivity;
import com.mg.p2pmaster.R;

import org.junit.Test;

/** The QR scan that fills a camera's address. */
public class CaptureActivityTest extends AppTestBase {

	/** An NV21 preview frame whose luminance plane shows the text as a QR code (or nothing). */
	static byte[] frame(String text, int width, int height) throws Exception {
		// The buffer is a Y plane of width × height bytes plus a half-size VU plane, and filling
		// it with 255 makes the luminance white.
		byte[] yuv = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(yuv, (byte) 255);
		if (text != null) {
			// The code is height − 40 pixels square and is drawn 20 pixels in, leaving a white
			// margin. It fits within each row only when width is at least height.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height - 40, height - 40);
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					if (code.get(x, y))
						yuv[(y + 20) * width + x + 20] = 0;
		}
		return yuv;
	}

	@Test
	public void scannedUidFillsTheAddress() throws Exception {
		startApp();
		clickMenu(main, "Add device");
		DevInfoActivity info = startNext(main, DevInfoActivity.class);
		clickMenu(info, "Scan QR code");
		CaptureActivity capture = startNext(info, CaptureActivity.class);
		assertTrue(shadowOf(capture.mCamera).isPreviewing());
		Camera.Size size = capture.mCamera.getParameters().getPreviewSize();

		// A blank frame must not end the scan.
		shadowOf(capture.mCamera).invokePreviewCallback(frame(null, size.width, size.height));
		assertFalse(capture.isFinishing());

		String uid = "ABCDEFGHJK0123456789";
		shadowOf(capture.mCamera).invokePreviewCallback(frame(uid, size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The result is handed back by hand because Robolectric does not deliver it to the
		// starting activity.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
				shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals(uid, ((TextView) info.findViewById(R.id.addr)).getText().toString());
	}
}
