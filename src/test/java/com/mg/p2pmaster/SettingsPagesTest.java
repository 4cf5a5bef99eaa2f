/*
 * Drives the app's camera settings pages under Robolectric against a stub camera that answers
 * HTTP. The tests check what each page shows from the camera's XML answers and which request its
 * save sends. Each test brings a camera online with onlineCamera, opens one page and waits for the
 * page to fill from the asynchronous reply. It then changes preferences through tap and edit and
 * sends them with save. Requests are read from the camera's received list, which its server thread
 * appends to, and reopening the page checks that the camera stored the change.
 */
package com.mg.p2pmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import camera.Camera;

/** The settings pages of a camera: basic network, Wi-Fi, storage and SD file explorer. */
public class SettingsPagesTest extends AppTestBase {

	/**
	 * The wait for the first row to read Online comes before any page is opened, because
	 * offlineDevicePageAsksNothing shows that a page for a device that is not online sends
	 * nothing. With an SD folder, the camera gets the same credentials as the entry.
	 */
	Camera onlineCamera(File sd) throws Exception {
		Camera cam = sd == null ? camera() : camera("admin", "secret", sd);
		startApp(entry(cam, "admin", "secret"));
		waitFor("online", () -> rowStatus(0).equals("Online"));
		return cam;
	}

	/**
	 * A missing summary comes back as null rather than the text "null", so waits can compare with
	 * equals or test for null until a reply arrives. A missing preference still throws, which is
	 * why several waits check findPreference first.
	 */
	static String summary(PreferenceActivity page, String key) {
		CharSequence s = page.findPreference(key).getSummary();
		return s == null ? null : s.toString();
	}

	/** Opens an item's edit dialog, types the value and presses OK. */
	static void edit(PreferenceActivity page, String key, String value) {
		tap(page, key);
		EditTextPreference pref = (EditTextPreference) page.findPreference(key);
		// Tapping first matters: the dialog must already be shown for the latest dialog to be the
		// one for this key.
		pref.getEditText().setText(value);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Only preferences directly on the screen are searched, and the loop does not stop at the
	 * first match. A key that is not there taps nothing, so it is a later wait that fails.
	 */
	static void tap(PreferenceActivity page, String key) {
		PreferenceScreen screen = page.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (key.equals(screen.getPreference(i).getKey()))
				screen.onItemClick(null, null, i, 0);
		idle();
	}

	/**
	 * A fresh menu is filled on each call, so the item's enabled state reflects the page at that
	 * moment. The first item is taken to be Save.
	 */
	static MenuItem saveItem(Activity page) {
		Menu menu = new RoboMenu(page);
		page.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu.getItem(0);
	}

	static void save(Activity page) {
		MenuItem item = saveItem(page);
		// Checking enabled first makes a save on a page that has not loaded fail here rather than
		// select a disabled item.
		assertTrue("Save enabled", item.isEnabled());
		page.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	static boolean received(Camera cam, String prefix) {
		// Locked on the list itself because Camera.handle adds to it under the same lock from the
		// server thread. A prefix match lets a test give just the start of a request as sent,
		// percent-encoding included.
		synchronized (cam.received) {
			return cam.received.stream().anyMatch(r -> r.startsWith(prefix));
		}
	}

	@Test
	public void basicNetworkShowsAndSetsTheWire() throws Exception {
		// The expected summaries below are the stub camera's initial wire settings. The port
		// summary is the camera's own listening port, which it also reports as Port.
		Camera cam = onlineCamera(null);
		DevBasicNetworkPage page = openPage(1, DevBasicNetworkPage.class);
		waitFor("wire.xml", () -> page.findPreference("ip") != null);
		assertEquals(String.valueOf(cam.getPort()), summary(page, "port"));
		assertEquals("Static IP", summary(page, "dhcp"));
		assertEquals("192.0.2.88", summary(page, "ip"));
		assertEquals("255.255.255.0", summary(page, "netmask"));
		assertEquals("192.0.2.1", summary(page, "gateway"));
		assertEquals("192.0.2.53", summary(page, "dns0"));
		assertEquals("00:0C:29:12:34:56", summary(page, "mac"));
		assertEquals("Cable connected", summary(page, "status"));
		assertTrue(page.findPreference("ip").isEnabled());

		// Each tap on dhcp flips the style. With DHCP, the address fields are disabled, and a
		// second tap brings back static so that ip can be edited.
		tap(page, "dhcp");
		waitFor("dhcp", () -> "DHCP".equals(summary(page, "dhcp")));
		assertFalse(page.findPreference("ip").isEnabled());
		assertFalse(page.findPreference("gateway").isEnabled());
		tap(page, "dhcp");
		waitFor("static", () -> page.findPreference("ip").isEnabled());

		edit(page, "ip", "192.0.2.99");
		waitFor("summary", () -> "192.0.2.99".equals(summary(page, "ip")));
		save(page);
		// The prefix pins the order: the style comes first, then the new ip, and the trailing &
		// shows that more settings follow.
		assertTrue(received(cam, "/setwire.xml?IP_Style=static&ip=192.0.2.99&"));

		// The camera copied the ip into its wire map on setwire.xml, so a new page reading
		// wire.xml shows the saved value.
		DevBasicNetworkPage again = openPage(1, DevBasicNetworkPage.class);
		waitFor("wire.xml again", () -> again.findPreference("ip") != null);
		assertEquals("192.0.2.99", summary(again, "ip"));
	}

	@Test
	public void wifiRouterScanAndSave() throws Exception {
		Camera cam = onlineCamera(null);
		DevWifiConfigPage page = openPage(2, DevWifiConfigPage.class);
		waitFor("wifi.xml", () -> page.findPreference("Enable") != null);
		// The camera's Ssid starts empty, so the Enable summary is the empty string, not null.
		assertEquals("", summary(page, "Enable"));
		assertTrue(((EditTextPreference) page.findPreference("Password")).getEditText().getTransformationMethod()
				instanceof PasswordTransformationMethod);

		// Clicking the search preference opens the router search, which sends searchwifi.xml and
		// then lists the camera's three routers; row 0 is office with Signal 82.
		SearchWifiRouterPage scan = clickPref(page, 2, SearchWifiRouterPage.class);
		assertTrue(received(cam, "/searchwifi.xml"));
		ListView list = (ListView) scan.findViewById(R.id.listview);
		waitFor("routers", () -> list.getAdapter().getCount() == 3);
		assertEquals("office: Signal 82%", text(list.getAdapter().getView(0, null, list), R.id.text_addr_port));
		list.performItemClick(null, 0, 0);
		assertTrue(scan.isFinishing());
		// Robolectric does not deliver an activity result by itself, so the scan's result code and
		// intent are handed back to the page that started it.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
				shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("office", summary(page, "Enable"));

		tap(page, "Enable");
		edit(page, "Password", "pw 123");
		save(page);
		waitFor("setwifi.xml", () -> received(cam, "/setwifi.xml?"));
		// The password's space goes out as %20, and the camera decodes it back to "pw 123".
		// Channel 6 and WPA2PSK/AES come from the chosen router, and enable=1 comes from the
		// Enable tap.
		assertTrue(received(cam, "/setwifi.xml?enable=1&ssid=office&channel=6&AuthMode=WPA2PSK&EncrypType=AES&wifi_password=pw%20123"));

		DevWifiConfigPage again = openPage(2, DevWifiConfigPage.class);
		waitFor("wifi.xml again", () -> again.findPreference("Enable") != null && "office".equals(summary(again, "Enable")));
		assertEquals("WPA2PSK", cam.wifi.get("AuthMode"));
		assertEquals("pw 123", cam.wifi.get("Password"));
	}

	@Test
	public void storageShowsStatusAndSaves() throws Exception {
		File sd = Files.createTempDirectory("sd").toFile();
		Camera cam = onlineCamera(sd);
		DevStorageConfigPage page = openPage(3, DevStorageConfigPage.class);
		waitFor("RecordStorage.xml", () -> page.findPreference("ReservedSpace") != null
				&& summary(page, "TotalSpace") != null);
		assertEquals("Inserted", summary(page, "status"));
		// A temporary folder as SD card makes the status Inserted. The total is the folder's total
		// space in KB, as the camera reports it, run through the page's own formatting.
		assertEquals(page.GetStorageSpaceDesc((int) (sd.getTotalSpace() / 1024)), summary(page, "TotalSpace"));
		assertEquals("Idle", summary(page, "ScheduleRecord"));
		// 200 and 10 are the camera's initial storage settings.
		assertEquals("200", summary(page, "ReservedSpace"));
		assertEquals("10", summary(page, "FileSwitchMinute"));

		edit(page, "FileSwitchMinute", "30");
		waitFor("summary", () -> "30".equals(summary(page, "FileSwitchMinute")));
		edit(page, "ReservedSpace", "500");
		// OfflineRecord starts at 0, so one tap makes it 1, while RecycleStorage stays at its
		// initial 1.
		tap(page, "OfflineRecord");
		save(page);
		waitFor("SetRecordStorage.xml", () -> received(cam,
				"/SetRecordStorage.xml?ReservedSpace=500&FileSwitchMinute=30&RecycleStorage=1&OfflineRecord=1"));

		DevStorageConfigPage again = openPage(3, DevStorageConfigPage.class);
		waitFor("RecordStorage.xml again", () -> again.findPreference("ReservedSpace") != null
				&& "500".equals(summary(again, "ReservedSpace")));
		assertEquals("30", summary(again, "FileSwitchMinute"));
		// At least five status requests over both page openings are needed, so a page that asked
		// only once each time would make this wait fail.
		waitFor("status polled again", () -> cam.received.stream().filter(r -> r.equals("/RecordStorageStatus.xml")).count() >= 5);
	}

	@Test
	public void fileExplorerPagesFoldersAndOpensRecordings() throws Exception {
		File sd = Files.createTempDirectory("sd").toFile();
		// The folder name holds a space, # and &, which must survive percent-encoding in the
		// request and XML escaping in the answer.
		new File(sd, "rec #1 & 2").mkdir();
		// 23 clips of 1536 bytes plus the old folder make 24 entries. At 20 items a page, the
		// camera answers in two pages, 20 and then 4; a.avi inside old is one level down and is
		// not counted.
		for (int i = 0; i < 23; i++)
			Files.write(new File(sd, String.format("rec #1 & 2/clip%02d.avi", i)).toPath(), new byte[1536]);
		new File(sd, "rec #1 & 2/old").mkdir();
		Files.write(new File(sd, "rec #1 & 2/old/a.avi").toPath(), new byte[10]);
		onlineCamera(sd);
		DevFileExplorerConfigPage root = openPage(4, DevFileExplorerConfigPage.class);
		ListView list = (ListView) root.findViewById(R.id.listview);
		waitFor("root", () -> list.getAdapter().getCount() == 1);
		assertEquals("Folder", text(list.getAdapter().getView(0, null, list), R.id.text_detail));

		list.performItemClick(null, 0, 0);
		DevFileExplorerConfigPage rec = startNext(root, DevFileExplorerConfigPage.class);
		assertEquals("/sd/rec #1 & 2", rec.getTitle().toString());
		ListView recList = (ListView) rec.findViewById(R.id.listview);
		// The count reaches 24 only after the second page is fetched. Sorted names run clip00.avi
		// to clip22.avi and then old, so row 22 is clip22.avi and row 23 is the folder. 1536 bytes
		// is 1.5 KB, formatted with the default locale so the decimal separator matches.
		waitFor("two pages", () -> recList.getAdapter().getCount() == 24);
		assertEquals(" clip00.avi", text(recList.getAdapter().getView(0, null, recList), R.id.text_title));
		assertEquals(String.format("%.2f KB", 1.5), text(recList.getAdapter().getView(22, null, recList), R.id.text_detail));
		assertEquals(" old", text(recList.getAdapter().getView(23, null, recList), R.id.text_title));

		// Opening a recording starts the video activity with idx 0 and the file's path under /sd,
		// unescaped.
		recList.performItemClick(null, 22, 22);
		Intent play = shadowOf(rec).getNextStartedActivity();
		assertEquals(LiveVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("idx", -1));
		assertEquals("/sd/rec #1 & 2/clip22.avi", play.getStringExtra("url"));
	}

	@Test
	public void offlineDevicePageAsksNothing() throws Exception {
		Camera cam = camera();
		startApp(entry(cam, "admin", "wrong"));
		// With the wrong password the camera answers 401, and the row shows the login failure
		// instead of Online.
		waitFor("wrong password", () -> rowStatus(0).equals("Wrong user or password"));
		DevBasicNetworkPage page = openPage(1, DevBasicNetworkPage.class);
		// runFor gives the page time to send a request, so the absence checked below means the
		// page did not ask.
		runFor(300);
		assertFalse(received(cam, "/wire.xml"));
		assertFalse(saveItem(page).isEnabled());

		// a status reply before any settings reply has built the storage page
		DevStorageConfigPage storage = openPage(3, DevStorageConfigPage.class);
		// The reply is handed straight to onAjaxAck rather than coming through the camera, and it
		// must not add a status preference to a page that has none yet.
		storage.onAjaxAck("RecordStorageStatus.xml", "<Result><Success>1</Success><SDCardInserted>1</SDCardInserted>"
				+ "<SDTotalSize>2048</SDTotalSize><SDFreeSize>1024</SDFreeSize></Result>");
		assertNull(storage.findPreference("status"));
	}
}
