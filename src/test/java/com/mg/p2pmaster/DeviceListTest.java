/*
 * Checks the device list screen end to end against running Camera instances: the status each row
 * reaches, adding and editing entries through DevInfoActivity, deleting behind a confirmation
 * dialog, filling an address from a LAN search, and leaving with a double Back. Each test starts
 * from its own device list file. Statuses arrive from the network, so they are waited for rather
 * than read once.
 */
package com.mg.p2pmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import camera.Camera;

/** The device list: list, add, edit, delete, LAN search and Back. */
public class DeviceListTest extends AppTestBase {

	@Test
	public void listShowsEachDeviceWithItsStatus() throws Exception {
		Camera cam = camera();
		Camera other = camera();
		Camera gone = camera();
		// gone is stopped before the app starts, so its row must end at Connect fail while the
		// others reach Online and the login error.
		gone.stop();
		startApp(entry(cam, "admin", "secret"), entry(gone, "admin", "secret"), entry(other, "admin", "wrong"));
		assertEquals(3, rowCount());
		assertEquals(addr(cam), text(row(0), R.id.text_id));
		assertEquals("admin", text(row(0), R.id.text_info));
		// Rows keep the order of the file's lines.
		waitFor("statuses", () -> rowStatus(0).equals("Online") && rowStatus(1).equals("Connect fail")
				&& rowStatus(2).equals("Wrong user or password"));
	}

	@Test
	public void addDeviceFromTheActionBar() throws Exception {
		Camera cam = camera();
		startApp();
		DevInfoActivity info = openAddDevice();
		assertEquals("Add device", info.getTitle().toString());
		save(info);
		// Saving with every field empty is refused with the invalid-address toast, and the page
		// stays open.
		assertEquals(main.getString(R.string.invalid_addr), ShadowToast.getTextOfLatestToast());

		info.m_addr.setText("127.0.0.1");
		info.m_port.setText(String.valueOf(cam.getPort()));
		info.m_user.setText("admin");
		info.m_password.setText("secret");
		save(info);
		assertTrue(info.isFinishing());
		assertEquals(1, rowCount());
		// The new entry is written back to the list file, where it is found by its port number.
		assertTrue(new String(Files.readAllBytes(devListFile().toPath())).contains(String.valueOf(cam.getPort())));
		waitFor("online", () -> rowStatus(0).equals("Online"));

		DevInfoActivity again = openAddDevice();
		again.m_addr.setText("127.0.0.1");
		again.m_port.setText(String.valueOf(cam.getPort()));
		// The same address and port is still refused as existing although the login differs, and
		// no row is added.
		save(again);
		assertFalse(again.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("exists"));
		assertEquals(1, rowCount());
	}

	DevInfoActivity openAddDevice() {
		clickMenu(main, "Add device");
		return startNext(main, DevInfoActivity.class);
	}

	static void save(DevInfoActivity info) {
		clickMenu(info, "Save");
	}

	@Test
	public void editDeviceThroughItsConnectInfo() throws Exception {
		Camera cam = camera();
		startApp(entry(cam, "admin", "wrong"));
		waitFor("wrong password", () -> rowStatus(0).equals("Wrong user or password"));
		row(0).findViewById(R.id.btnEdit).performClick();
		DevConfigActivity config = startNext(main, DevConfigActivity.class);
		assertEquals("Connect info", config.getPreferenceScreen().getPreference(0).getTitle().toString());
		// Item 0 of the settings screen opens the connect info page, filled from the saved entry.
		config.getPreferenceScreen().onItemClick(null, null, 0, 0);
		DevInfoActivity info = startNext(config, DevInfoActivity.class);
		assertEquals("127.0.0.1", info.m_addr.getText().toString());
		assertEquals("wrong", info.m_password.getText().toString());
		info.m_password.setText("secret");
		save(info);
		assertTrue(info.isFinishing());
		// Saving the corrected password makes the same row reconnect and reach Online.
		waitFor("online", () -> rowStatus(0).equals("Online"));
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		Camera cam = camera();
		Camera other = camera();
		startApp(entry(cam, "admin", "secret"), entry(other, "admin", "secret"));
		row(0).findViewById(R.id.btnDelete).performClick();
		// Runs the click's posted work, so the confirmation dialog exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Cancel keeps both devices; the second attempt confirms, leaving only the other camera in
		// the list and in the file.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rowCount());

		row(0).findViewById(R.id.btnDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rowCount());
		assertEquals(addr(other), text(row(0), R.id.text_id));
		String list = new String(Files.readAllBytes(devListFile().toPath()));
		assertFalse(list.contains(String.valueOf(cam.getPort())));
	}

	@Test
	public void lanSearchFillsAddressOfANewCamera() throws Exception {
		Camera listed = camera();
		Camera fresh = camera();
		// The search responder answers for every camera made so far, the listed one included.
		Camera.Search search = new Camera.Search(8600, cameras);
		search.start();
		try {
			startApp(entry(listed, "admin", "secret"));
			DevInfoActivity info = openAddDevice();
			clickMenu(info, "Search");
			SearchDevActivity found = startNext(info, SearchDevActivity.class);
			waitFor("two cameras", () -> found.getTitle().toString().endsWith("(1/2)"));
			ListView list = (ListView) found.findViewById(R.id.listview);
			// Search results have no fixed order, so both rows are found by their address text.
			int freshPos = -1, listedPos = -1;
			for (int i = 0; i < 2; i++) {
				String text = text(list.getAdapter().getView(i, null, list), R.id.text_addr_port);
				if (text.equals(addr(fresh)))
					freshPos = i;
				else if (text.equals(addr(listed)))
					listedPos = i;
			}
			// Picking a device that is already listed only toasts and keeps the search page open.
			list.performItemClick(null, listedPos, listedPos);
			assertEquals(main.getString(R.string.device_exists_already), ShadowToast.getTextOfLatestToast());
			assertFalse(found.isFinishing());

			list.performItemClick(null, freshPos, freshPos);
			assertTrue(found.isFinishing());
			Intent result = shadowOf(found).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(found).getResultCode());
			// The search result is handed back to the add page by hand, as the system would
			// deliver it, answering the request the add page made.
			shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
			assertEquals("127.0.0.1", info.m_addr.getText().toString());
			assertEquals(String.valueOf(fresh.getPort()), info.m_port.getText().toString());
		} finally {
			search.close();
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		startApp();
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(main.getString(R.string.click_again_exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Two seconds of looper time pass, so the next Back starts a new round and only toasts
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowToast.reset();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.click_again_exit_app), ShadowToast.getTextOfLatestToast());

		// The security manager turns System.exit into an exception the test can catch; allowing
		// every other check lets the old manager be put back.
		SecurityManager saved = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// This third Back comes within two seconds of the second, so the app exits with status
			// 0.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(saved);
		}
		// The app has also started the home screen.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// main is removed from the list before it is destroyed, so stopAll does not destroy it
		// again.
		controllers.remove(0).pause().stop().destroy();
		idle();
		Thread.sleep(50);
		// After destroy, an idle and a short real pause, nothing new is queued, so no timer keeps
		// posting.
		assertTrue("no ticks after destroy", shadowOf(Looper.getMainLooper()).isIdle());
	}
}
