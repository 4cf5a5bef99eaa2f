/*
 * Opens LiveVideoActivity on a running Camera and checks that its pane buttons, choice menus,
 * colour sliders, snapshot and audio controls reach the device through mDevConnect. It also checks
 * that controls stay disabled until the device is working, and that playback of a recorded file
 * follows its own clock. Helpers reach into the activity's popup panes and the dialogs their
 * buttons open. Answers come back from the device asynchronously, so the tests poll with waitFor.
 */
package com.mg.p2pmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import camera.Camera;

/** Live video with its camera controls, and playback of a recording. */
public class LiveVideoTest extends AppTestBase {

	@After
	public void clearSources() {
		// The microphone source set in audioTalkAndClose is static, so it is cleared after every
		// test.
		ShadowAudioRecord.clearSource();
	}

	LiveVideoActivity openLive() throws Exception {
		ListView list = (ListView) main.findViewById(R.id.listView);
		list.performItemClick(row(0), 0, 0);
		LiveVideoActivity live = startNext(main, LiveVideoActivity.class);
		SurfaceView surface = (SurfaceView) live.findViewById(R.id.live_video);
		// No surface is created here on its own, so every callback the activity registered is told
		// by hand that it exists.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(surface.getHolder());
		return live;
	}

	static View top(LiveVideoActivity live, int id) {
		// The panes are popup windows, so their buttons live in the content view, not in the
		// activity's layout.
		return live.mTopPane.getContentView().findViewById(id);
	}

	static View bottom(LiveVideoActivity live, int id) {
		return live.mBottomPane.getContentView().findViewById(id);
	}

	/** Opens the context menu of a pane button and returns the dialog that lists its entries. */
	static AlertDialog menuOf(View paneButton) {
		paneButton.performClick();
		// Idling runs the click's posted work, so the latest dialog is the one this button opened.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String entries(AlertDialog menu) {
		ListAdapter items = menu.getListView().getAdapter();
		StringBuilder sb = new StringBuilder();
		// Entries are joined with commas; the current choice carries a (*) mark, which moves to On
		// after the LED pick below.
		for (int i = 0; i < items.getCount(); i++)
			sb.append(i == 0 ? "" : ",").append(items.getItem(i));
		return sb.toString();
	}

	static void pick(AlertDialog menu, int pos) {
		menu.getListView().performItemClick(null, pos, pos);
		idle();
	}

	static boolean tinted(View button) {
		// getCurrent picks the drawable for the button's present state; tinted means its colour
		// filter is a fully opaque PorterDuff colour.
		Drawable bg = button.getBackground().getCurrent();
		return bg.getColorFilter() instanceof PorterDuffColorFilter
				&& Color.alpha(((PorterDuffColorFilter) bg.getColorFilter()).getColor()) == 255;
	}

	@Test
	public void liveVideoControls() throws Exception {
		LiveVideoActivity live = openOnline(camera());
		assertTrue(top(live, R.id.hmirror).isEnabled());
		assertTrue(bottom(live, R.id.snap).isEnabled());
		assertEquals("720P", ((android.widget.Button) bottom(live, R.id.video_stream)).getText().toString());

		SurfaceView surface = (SurfaceView) live.findViewById(R.id.live_video);
		// One tap on the video shows both panes, and the next tap hides the bottom one again.
		surface.performClick();
		assertTrue(live.mBottomPane.isShowing());
		assertTrue(live.mTopPane.isShowing());
		surface.performClick();
		assertFalse(live.mBottomPane.isShowing());

		top(live, R.id.hmirror).performClick();
		// Both the device state and the tint are waited for; the vertical mirror button stays
		// plain.
		waitFor("h mirror", () -> live.mDevConnect.IsHMirror() && tinted(top(live, R.id.hmirror)));
		assertFalse(tinted(top(live, R.id.vmirror)));

		AlertDialog menu = menuOf(top(live, R.id.ptz_speed));
		assertEquals("Slowest,Slow,Normal(*),Fast,Fastest", entries(menu));
		// Position 4, the last of five, reads back as speed 5.
		pick(menu, 4);
		assertEquals(5, live.mDevConnect.GetPtzSpeed());

		menu = menuOf(bottom(live, R.id.led));
		assertEquals("Auto(*),On,Off", entries(menu));
		// Choosing On also leaves auto mode, and reopening the menu shows the mark on On.
		pick(menu, 1);
		assertTrue(live.mDevConnect.IsLedOn());
		assertFalse(live.mDevConnect.IsLedAutoMode());
		assertEquals("On(*)", entries(menuOf(bottom(live, R.id.led))).split(",")[1]);

		menu = menuOf(bottom(live, R.id.video_effect));
		assertEquals("Best quality,Better quality,Normal quality(*),Smooth,Smoothest", entries(menu));
		pick(menu, 0);
		// Best quality shows up in the bps info as curBpsName=max.
		assertTrue(live.mDevConnect.GetBpsInfo().contains("curBpsName=max"));

		menu = menuOf(bottom(live, R.id.light_mode));
		assertEquals("Outdoor(*),50 Hz,60 Hz", entries(menu));
		pick(menu, 2);
		assertEquals(60, live.mDevConnect.GetLightMode());
		// The button label follows the device's answer, so it is waited for.
		waitFor("light mode", () -> "60 Hz".equals(((android.widget.Button) bottom(live, R.id.light_mode)).getText().toString()));

		menu = menuOf(bottom(live, R.id.video_stream));
		assertEquals("live(*),sub", entries(menu));
		pick(menu, 1);
		waitFor("sub stream", () -> "VGA".equals(((android.widget.Button) bottom(live, R.id.video_stream)).getText().toString()));
		// The sub stream relabels the button VGA and switches the live stream path to one ending
		// in /sub.
		assertTrue(live.mDevConnect.GetCurLiveStream().endsWith("/sub"));

		ShadowLog.clear();
		long t = SystemClock.uptimeMillis();
		// The finger moves 5 px, then 20 px, then 40 px right (and 30 px down) of where it landed.
		// Only one left command is logged, then a stop on release, and the drag does not count as
		// a tap that shows the panes.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 105, 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 140, 130, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 140, 130, 0));
		assertEquals("[MovePtz,dir=left, MovePtz,dir=stop]", ShadowLog.getLogsForTag("LiveVideoActivity").stream()
				.map(l -> l.msg).filter(m -> m.startsWith("MovePtz")).toList().toString());
		assertFalse(live.mBottomPane.isShowing());
	}

	LiveVideoActivity openOnline(Camera cam) throws Exception {
		startApp(entry(cam, "admin", "secret"));
		waitFor("online", () -> rowStatus(0).equals("Online"));
		LiveVideoActivity live = openLive();
		waitFor("working", () -> live.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
		return live;
	}

	@Test
	public void colourSnapAndTitlePicture() throws Exception {
		Camera cam = camera();
		LiveVideoActivity live = openOnline(cam);
		// The title picture is stored under the path DevListMan gives for this address and port,
		// and the row shows it once it is written.
		File title = new File(DevListMan.getDeviceTitlePath("127.0.0.1", String.valueOf(cam.getPort())));
		waitFor("title picture", () -> title.isFile());
		assertEquals(16, ((android.widget.ImageView) row(0).findViewById(R.id.images_id)).getDrawable().getIntrinsicWidth());

		live.findViewById(R.id.live_video).performClick();
		bottom(live, R.id.color).performClick();
		assertTrue(live.mColorPane.isShowing());
		View pane = live.mColorPane.getContentView();
		assertEquals("Brightness(128)", text(pane, R.id.text_brightness));
		SeekBar brightness = (SeekBar) pane.findViewById(R.id.brightness);
		SeekBar.OnSeekBarChangeListener slider = shadowOf(brightness).getOnSeekBarChangeListener();
		// Start and stop touch around setProgress act out a user's drag; the label is waited for
		// because it changes after the drag ends.
		slider.onStartTrackingTouch(brightness);
		brightness.setProgress(200);
		slider.onStopTrackingTouch(brightness);
		waitFor("brightness", () -> text(pane, R.id.text_brightness).equals("Brightness(200)"));
		assertEquals("Contrast(128)", text(pane, R.id.text_contrast));
		// Reset brings brightness back to 128.
		pane.findViewById(R.id.reset_color).performClick();
		waitFor("reset", () -> text(pane, R.id.text_brightness).equals("Brightness(128)"));

		bottom(live, R.id.snap).performClick();
		waitFor("snap", () -> ShadowToast.getTextOfLatestToast().startsWith("Snapshot saved: "));
		// The toast carries the saved file's path: a .jpg in P2PMaster/snap, with no .bmp of the
		// same name left beside it.
		File jpg = new File(ShadowToast.getTextOfLatestToast().substring("Snapshot saved: ".length()));
		assertTrue(jpg.isFile());
		assertEquals(new File(MainActivity.getRootPath() + "/P2PMaster/snap"), jpg.getParentFile());
		assertTrue(jpg.getName().endsWith(".jpg"));
		assertFalse(new File(jpg.getPath().replace(".jpg", ".bmp")).exists());
	}

	@Test
	public void audioTalkAndClose() throws Exception {
		Camera cam = camera();
		LiveVideoActivity live = openOnline(cam);
		AtomicInteger played = new AtomicInteger();
		// Counts the bytes the app writes to any AudioTrack while it plays the camera's sound.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		// the microphone gives 40 ms of sound a read, as a real one does
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		try {
			bottom(live, R.id.audio).performClick();
			assertEquals("Audio on", ShadowToast.getTextOfLatestToast());
			assertNotNull(live.mAudioThread);
			waitFor("audio played", () -> played.get() >= 640 * 3);
			assertTrue(tinted(bottom(live, R.id.audio)));
			bottom(live, R.id.audio).performClick();
			assertEquals("Audio off", ShadowToast.getTextOfLatestToast());
			assertNull(live.mAudioThread);
			assertFalse(live.mDevConnect.IsAudioEnabled());

			// The count OnAudioCapture returns for an empty buffer before talking is the baseline;
			// the later wait needs it to grow during talk.
			int talked = main.mDevListMan.OnAudioCapture(new byte[0]);
			bottom(live, R.id.microphone).performClick();
			assertEquals("Requesting talk", ShadowToast.getTextOfLatestToast());
			// Talk starts after a request, so Speaking is waited for; the capture thread lives on
			// MainActivity.
			waitFor("speaking", () -> live.m_eTalkStatus == eTalkStatus.Speaking);
			assertNotNull(main.mAudioCaptureThread);
			assertTrue(live.mDevConnect.IsAudioEnabled());
			waitFor("talk audio", () -> main.mDevListMan.OnAudioCapture(new byte[0]) > talked);
			bottom(live, R.id.microphone).performClick();
			assertEquals("Talk stopped", ShadowToast.getTextOfLatestToast());
			assertNull(main.mAudioCaptureThread);
			assertFalse(live.mDevConnect.IsAudioEnabled());
			assertEquals("eSpeakStatus_None", live.mDevConnect.GetTalkStatus());

			DevConnect connection = live.mDevConnect;
			// The live activity is the last controller started; destroying it clears the static
			// instance and the field, and the old connection is no longer valid.
			controllers.remove(controllers.size() - 1).pause().stop().destroy();
			assertNull(LiveVideoActivity.gLiveVideoActivity);
			assertNull(live.mDevConnect);
			assertFalse(connection.isValid());
		} finally {
			// The listener list is static, so the listener is removed even when an assertion
			// fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void controlsWaitForTheDevice() throws Exception {
		Camera cam = camera();
		startApp(entry(cam, "admin", "wrong"));
		waitFor("wrong password", () -> rowStatus(0).equals("Wrong user or password"));
		LiveVideoActivity live = openLive();
		// With a wrong password the device never starts working, so after 200 ms the spinner still
		// shows and the controls stay disabled.
		runFor(200);
		assertEquals(View.VISIBLE, live.findViewById(R.id.progress).getVisibility());
		assertFalse(top(live, R.id.hmirror).isEnabled());
		assertFalse(bottom(live, R.id.snap).isEnabled());
		assertFalse(bottom(live, R.id.microphone).isEnabled());
	}

	/** The first bytes of an AVI file whose main header gives 25 frames a second, frames in all. */
	static byte[] aviHeader(int frames) {
		// The 88 bytes hold the RIFF header (12), the LIST header (8), the hdrl tag (4) and the
		// avih chunk (8 plus 56); the sizes 80 and 68 count everything after their own size
		// fields.
		ByteBuffer b = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(80).put("AVI LIST".getBytes()).putInt(68).put("hdrlavih".getBytes()).putInt(56);
		// 40000 microseconds a frame is 25 frames a second, three fields stay zero, and the frame
		// total follows; 100 frames therefore last 4 s.
		b.putInt(40000).putInt(0).putInt(0).putInt(0).putInt(frames);
		return b.array();
	}

	@Test
	public void playbackFollowsTheClockSeeksAndEnds() throws Exception {
		File sd = Files.createTempDirectory("sd").toFile();
		Files.write(new File(sd, "rec.avi").toPath(), aviHeader(100));
		Camera cam = camera("admin", "secret", sd);
		startApp(entry(cam, "admin", "secret"));
		waitFor("online", () -> rowStatus(0).equals("Online"));
		// The url extra opens the recording on the camera's card instead of live video, and this
		// mode has no top pane.
		Intent intent = new Intent(main, LiveVideoActivity.class).putExtra("idx", 0).putExtra("url", "/sd/rec.avi");
		LiveVideoActivity vod = start(LiveVideoActivity.class, intent);
		assertNull(vod.mTopPane);
		vod.findViewById(R.id.live_video).performClick();
		assertTrue(vod.mBottomPane.isShowing());
		View pane = vod.mBottomPane.getContentView();
		// After 1 s of the 4 s file the label reads 00:01/00:04 and the bar is at least 2500;
		// dragging to 7500 lands at 3 s.
		waitFor("clock", () -> text(pane, R.id.textProgress).equals("00:01/00:04"));
		SeekBar seek = (SeekBar) pane.findViewById(R.id.seek);
		assertTrue(seek.getProgress() >= 2500);

		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		seek.setProgress(7500);
		drag.onStopTrackingTouch(seek);
		waitFor("seek", () -> text(pane, R.id.textProgress).equals("00:03/00:04"));
		// Playback reaching the last frame finishes the activity.
		waitFor("end of file", () -> vod.isFinishing());

		// the surface goes first, while the playback clock still ticks
		LiveVideoActivity closed = start(LiveVideoActivity.class, intent);
		SurfaceView surface = (SurfaceView) closed.findViewById(R.id.live_video);
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceDestroyed(surface.getHolder());
		// Within the next 600 ms, the second player must finish on its own.
		runFor(600);
		assertTrue(closed.isFinishing());
	}
}
