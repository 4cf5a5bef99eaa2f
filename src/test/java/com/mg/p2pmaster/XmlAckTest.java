/*
 * Tests the parsers of the camera's XML answers on hand-written strings, with no network: each
 * test parses one answer and checks the public fields it fills. The folder-content test plugs in a
 * callback that records the requests and events the parser emits. That lets its paging and
 * parent-folder moves be checked without a camera.
 */
package com.mg.p2pmaster;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The parsers of the camera's XML answers, on answers of the form that their comments give. */
public class XmlAckTest {

	@Test
	public void wireAnswerFillsEveryField() {
		// The IP element holds a nested IP element, and the inner text is what ends up in ip,
		// while Style, SubnetMask and Gateway sit beside it. Port is parsed to the int 8080.
		XmlAck_Wire wire = new XmlAck_Wire();
		wire.Parse("<Result><Success>1</Success><CanConfig>1</CanConfig><CableConnect>1</CableConnect>"
				+ "<Mac>00:11:22:33:44:55</Mac><IP><IP>192.0.2.7</IP><Style>dhcp</Style>"
				+ "<SubnetMask>255.255.255.0</SubnetMask><Gateway>192.0.2.1</Gateway></IP>"
				+ "<DNS><Dns0>192.0.2.53</Dns0><Dns1>192.0.2.54</Dns1></DNS><Port>8080</Port></Result>");
		assertTrue(wire.Success);
		assertTrue(wire.CanConfig);
		assertTrue(wire.CableConnect);
		assertEquals("00:11:22:33:44:55", wire.Mac);
		assertEquals("192.0.2.7", wire.ip);
		assertEquals("dhcp", wire.Style);
		assertEquals("255.255.255.0", wire.SubnetMask);
		assertEquals("192.0.2.1", wire.Gateway);
		assertEquals("192.0.2.53", wire.Dns0);
		assertEquals("192.0.2.54", wire.Dns1);
		assertEquals(8080, wire.port);
	}

	@Test
	public void missingCanConfigOrBrokenXmlLeavesFlagsFalse() {
		XmlAckBase ack = new XmlAckBase();
		ack.Parse("<Result><Success>1</Success></Result>");
		assertTrue(ack.Success);
		assertFalse(ack.CanConfig);
		// Reusing one object shows that each Parse resets the flags: truncated XML leaves Success
		// false, although the parse before it had set it.
		ack.Parse("<Result><Success>1</Succ");
		assertFalse(ack.Success);
		assertFalse(ack.CanConfig);
		// CanConfig is read on its own, so it is true here even with Success 0.
		ack.Parse("<Result><Success>0</Success><CanConfig>1</CanConfig></Result>");
		assertFalse(ack.Success);
		assertTrue(ack.CanConfig);
	}

	@Test
	public void wifiAnswerAndRouterList() {
		XmlAck_Wifi wifi = new XmlAck_Wifi();
		// Channel stays the string "6" while ScanTime becomes the int 3, and ShowChannel 0 reads
		// as false.
		wifi.Parse("<Result><Success>1</Success><CanConfig>1</CanConfig><Enable>1</Enable><ScanTime>3</ScanTime>"
				+ "<Mac>m</Mac><Ssid>home</Ssid><Channel>6</Channel><ShowChannel>0</ShowChannel>"
				+ "<AccessPoint>ap</AccessPoint><Connected>1</Connected><AuthMode>WPA2PSK</AuthMode>"
				+ "<EncrypType>AES</EncrypType><Password>secret</Password></Result>");
		assertTrue(wifi.Enable);
		assertEquals(3, wifi.ScanTime);
		assertEquals("home", wifi.Ssid);
		assertEquals("6", wifi.Channel);
		assertFalse(wifi.ShowChannel);
		assertTrue(wifi.Connected);
		assertEquals("WPA2PSK", wifi.AuthMode);
		assertEquals("AES", wifi.EncrypType);
		assertEquals("secret", wifi.Password);

		// A router with a non-numeric channel ends the list; the ones before it stay.
		XmlAck_WifiRouterList list = new XmlAck_WifiRouterList();
		list.Parse("<Result><Success>1</Success><RouterList>"
				+ router("home", "6", "70") + router("bad", "x", "10") + router("late", "1", "20")
				+ "</RouterList></Result>");
		assertEquals(1, list.GetItemCount());
		// Channel and Signal become ints, and Auth keeps the whole WPA2PSK/AES text.
		tagWifiRouter r = list.GetRouter(0);
		assertEquals("home", r.Ssid);
		assertEquals(6, r.Channel);
		assertEquals(70, r.Signal);
		assertEquals("WPA2PSK/AES", r.Auth);
		assertTrue(r.SupportWPS);
	}

	/**
	 * Builds one Router element with fixed Auth, Encrypt, ExtCH, Mac and SupportWPS 1. Channel and
	 * signal are strings so that a test can pass a non-number.
	 */
	static String router(String ssid, String channel, String signal) {
		return "<Router><Ssid>" + ssid + "</Ssid><Channel>" + channel + "</Channel><Auth>WPA2PSK/AES</Auth>"
				+ "<Encrypt>AES</Encrypt><ExtCH>above</ExtCH><Mac>m</Mac><Signal>" + signal + "</Signal>"
				+ "<SupportWPS>1</SupportWPS></Router>";
	}

	@Test
	public void storageAnswers() {
		XmlAck_RecordStorage cfg = new XmlAck_RecordStorage();
		// RecycleStorage 1 and OfflineRecord 0 map to true and false, and ReservedSpace and
		// FileSwitchMinute become ints.
		cfg.Parse("<Result><Success>1</Success><CanConfig>1</CanConfig><StorageDev>sd</StorageDev>"
				+ "<ReservedSpace>300</ReservedSpace><FileSwitchMinute>15</FileSwitchMinute>"
				+ "<RecycleStorage>1</RecycleStorage><OfflineRecord>0</OfflineRecord></Result>");
		assertEquals("sd", cfg.StorageDev);
		assertEquals(300, cfg.ReservedSpace);
		assertEquals(15, cfg.FileSwitchMinute);
		assertTrue(cfg.RecycleStorage);
		assertFalse(cfg.OfflineRecord);

		XmlAck_RecordStorageStatus status = new XmlAck_RecordStorageStatus();
		// Sizes are kept as sent, with no scaling: 3145728 stays 3145728.
		status.Parse("<Result><Success>1</Success><SDCardInserted>1</SDCardInserted><SDTotalSize>3145728</SDTotalSize>"
				+ "<SDFreeSize>1024</SDFreeSize><SupportSDRecord>1</SupportSDRecord>"
				+ "<ScheduleRecording>0</ScheduleRecording><AlarmRecording>1</AlarmRecording></Result>");
		assertTrue(status.SDCardInserted);
		assertEquals(3145728, status.SDTotalSize);
		assertEquals(1024, status.SDFreeSize);
		assertFalse(status.ScheduleRecording);
		assertTrue(status.AlarmRecording);
	}

	@Test
	public void folderContentPagesUntilTheLastPage() {
		final List<String> requests = new ArrayList<String>();
		final List<eFolderContentEvent> events = new ArrayList<eFolderContentEvent>();
		XmlAck_FolderContent content = new XmlAck_FolderContent();
		// The callback records every request URL and event, so the test can see what the parser
		// asks for and reports.
		content.m_pcb = new XmlAck_FolderContent.IFolderContentCB() {
			public void OnFolderContentEvent(eFolderContentEvent evt) { events.add(evt); }
			public int OnSubmitAjaxRequest(String ajaxUrl) { requests.add(ajaxUrl); return 0; }
		};
		// Opening a path asks for page 0 of the folder, percent-encoded with / as %2F, at 20 items
		// a page. It reports EmptyContent before any answer arrives.
		content.OpenPath("/sd");
		assertEquals("/FolderContent.xml?Folder=%2Fsd&PageItemCount=20&PageIndex=0", requests.get(0));
		assertEquals(eFolderContentEvent.eFolderContentEvent_EmptyContent, events.get(0));

		// Page 0 of 2 adds its two items, reports NewItemReady and asks for page 1 at once.
		content.Parse(page(0, 2, "a", "folder", "b.avi", "file"));
		assertEquals("/FolderContent.xml?Folder=%2Fsd&PageItemCount=20&PageIndex=1", requests.get(1));
		assertEquals(eFolderContentEvent.eFolderContentEvent_NewItemReady, events.get(1));
		// a recording of 2 GB or more
		content.Parse(page(1, 2, "c.avi", "file").replace("<Size>3000<", "<Size>3000000000<"));
		// Page 1 of 2 is the last, so no third request is made, and the items of both pages add up
		// to 3.
		assertEquals(2, requests.size());
		assertEquals(3, content.m_lstItem.size());
		assertTrue(content.m_lstItem.get(0).isFolder());
		assertFalse(content.m_lstItem.get(2).isFolder());
		// 3000000000 is above the int maximum of 2147483647, so m_size can hold it only because it
		// is a long.
		assertEquals(3000000000L, content.m_lstItem.get(2).m_size);
		// The trailing slash is dropped along with the last segment: /sd/folder/ gives /sd.
		assertEquals("/sd", XmlAck_FolderContent.GetUpperFolder("/sd/folder/"));

		// up from a top-level folder reaches the root, and no further
		content.GotoParentFolder();
		// The parent of /sd is /, sent as %2F, starting again at page 0.
		assertEquals("/FolderContent.xml?Folder=%2F&PageItemCount=20&PageIndex=0", requests.get(2));
		content.GotoParentFolder();
		assertEquals(3, requests.size());
	}

	/**
	 * Builds one page of a FolderContent answer with Folder /sd and TotalItemCount 3, whatever
	 * items are given. Items come in name and type pairs, each with Size 3000 so a test can
	 * replace that text. An odd count throws ArrayIndexOutOfBoundsException at items[i + 1].
	 */
	static String page(int index, int count, String... items) {
		StringBuilder sb = new StringBuilder("<Result><Success>1</Success><Folder>/sd</Folder><TotalItemCount>3</TotalItemCount>"
				+ "<PageItemCount>20</PageItemCount><PageIndex>" + index + "</PageIndex><PageCount>" + count
				+ "</PageCount><Items>");
		for (int i = 0; i < items.length; i += 2)
			sb.append("<Item><Name>" + items[i] + "</Name><Type>" + items[i + 1] + "</Type><Size>3000</Size>"
					+ "<Time>2026-01-01 10:00:00</Time></Item>");
		return sb.append("</Items></Result>").toString();
	}
}
