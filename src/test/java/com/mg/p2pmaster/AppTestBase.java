/*
 * Runs each test against running Camera instances on loopback ports. startApp writes them into the
 * device list file and starts MainActivity, and the helpers then drive the UI by clicking rows,
 * menus and preferences and starting whatever activity the last one asked for. Every camera and
 * activity controller is recorded so that stopAll can shut them down after each test. waitFor is
 * the shared polling loop that lets the main looper and the app's own threads make progress
 * together.
 */
package com.mg.p2pmaster;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import camera.Camera;

/** Starts camera stand-ins and the app's MainActivity on a device list file, as the app runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected final List<Camera> cameras = new ArrayList<Camera>();
	/**
	 * Kept in start order; stopAll winds them down from the newest, so a test that closes one
	 * itself must remove it from here first.
	 */
	protected final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	protected MainActivity main;

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopAll() {
		for (int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).pause().stop().destroy();
		for (Camera cam : cameras)
			cam.stop();
	}

	protected Camera camera(String user, String password, File sd) throws IOException {
		// Started before it is listed anywhere, since entry and addr ask the running camera for
		// its port.
		Camera cam = new Camera(0, user, password, sd).start();
		cameras.add(cam);
		return cam;
	}

	protected Camera camera() throws IOException {
		// Each default camera gets its own new temporary card directory and the admin/secret login
		// that the tests' entries use.
		return camera("admin", "secret", Files.createTempDirectory("sd").toFile());
	}

	protected static String addr(Camera cam) {
		return "127.0.0.1:" + cam.getPort();
	}

	protected static File devListFile() {
		return new File(MainActivity.getRootPath() + "/P2PMaster/devlist.ini");
	}

	/** Writes the device list, "addr port user password" a line, and starts the app on it. */
	protected MainActivity startApp(String... devices) throws IOException {
		File file = devListFile();
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) {
			// Spaces become tabs, so a field holding a space would be split in two; lines end in a
			// bare LF.
			for (String dev : devices)
				w.write(dev.replace(' ', '\t') + "\n");
		}
		main = start(MainActivity.class, null);
		return main;
	}

	protected static String entry(Camera cam, String user, String password) {
		return "127.0.0.1 " + cam.getPort() + " " + user + " " + password;
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		// Runs what setup posted to the main looper, so the activity has settled before the test
		// looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	protected <T extends Activity> T startNext(Activity from, Class<T> cls) {
		// Takes the intent off the recorded list, so each start is matched once and the next call
		// sees the following one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(cls.getName()));
		return start(cls, intent);
	}

	/**
	 * Runs the UI thread, with the app's timers, until the condition holds (10 s at most). The UI
	 * clock moves on with real time, so delayed messages run too.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round moves the looper clock 20 ms, then sleeps 20 ms of real time for the
			// app's other threads. The condition is checked before the deadline, so one that holds
			// on the last round still passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the UI thread for the given real time. */
	protected static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		// runFor(200) takes about ten rounds, so the looper clock moves by at most 200 ms.
		waitFor("time", () -> System.currentTimeMillis() >= end);
	}

	/** Row pos of the device list, as its adapter builds it. */
	protected View row(int pos) {
		ListView list = (ListView) main.findViewById(R.id.listView);
		// A fresh view built from the adapter's current data, not the one on screen, so it is
		// current even before the list lays out.
		return list.getAdapter().getView(pos, null, list);
	}

	/** Clicks the action-bar item with the given title, as the window hands menus to the activity. */
	protected static void clickMenu(Activity activity, String title) {
		Menu menu = new RoboMenu(activity);
		// The menu is filled as the window would fill it; titles are compared as displayed text,
		// and the first match is clicked.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		fail("no menu item " + title);
	}

	/** Opens settings page pos of device 0, through its row's edit button and DevConfigActivity. */
	protected <T extends Activity> T openPage(int pos, Class<T> cls) {
		row(0).findViewById(R.id.btnEdit).performClick();
		DevConfigActivity config = startNext(main, DevConfigActivity.class);
		return clickPref(config, pos, cls);
	}

	/** Taps item pos of a preference screen and starts what it asks for. */
	protected <T extends Activity> T clickPref(PreferenceActivity page, int pos, Class<T> cls) {
		// pos counts the screen's list items; no parent, view or id is supplied.
		page.getPreferenceScreen().onItemClick(null, null, pos, 0);
		return startNext(page, cls);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected String rowStatus(int pos) {
		return text(row(pos), R.id.text_url);
	}

	protected int rowCount() {
		return ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount();
	}
}
