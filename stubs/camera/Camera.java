// Stand-in for the network cameras that the app talks to (see the class comment below).
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a network camera, run with
 * {@code java stubs/camera/Camera.java [--search PORT] PORT:USER:PASSWORD[:SDFOLDER] ...}.
 * Each camera answers HTTP on its own loopback port with Basic auth (401 on wrong credentials) and
 * keeps its settings in memory: the XML pages that the app asks for read them and the set pages
 * change them. A folder given as SDFOLDER is its SD card: FolderContent.xml lists it and /sd/...
 * serves its files. One UDP search port (8600 unless told) answers a probe with each camera's ip
 * and port.
 */
public class Camera {
	public final String user, password;
	public final File sd;
	/** The settings, one map a page, keyed as the XML elements are. */
	public final Map<String, String> wire = new LinkedHashMap<>(), wifi = new LinkedHashMap<>(),
			storage = new LinkedHashMap<>();
	/** The routers that the camera sees: Ssid, Channel, Auth, Encrypt, Signal each. */
	public final List<String[]> routers = new ArrayList<>();
	/** Every request received, path and query as sent. */
	public final List<String> received = new ArrayList<>();
	private final HttpServer server;

	public Camera(int port, String user, String password, File sd) throws IOException {
		this.user = user;
		this.password = password;
		this.sd = sd;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		String[][] initial = {
				{"CableConnect", "1"}, {"Mac", "00:0C:29:12:34:56"}, {"Style", "static"},
				{"IP", "192.0.2.88"}, {"SubnetMask", "255.255.255.0"}, {"Gateway", "192.0.2.1"},
				{"Dns0", "192.0.2.53"}, {"Dns1", "192.0.2.54"}, {"Port", String.valueOf(getPort())}};
		for (String[] kv : initial)
			wire.put(kv[0], kv[1]);
		String[][] wifiInitial = {
				{"Enable", "0"}, {"ScanTime", "1"}, {"Mac", "00:0C:29:12:34:57"}, {"Ssid", ""}, {"Channel", "0"},
				{"ShowChannel", "1"}, {"AccessPoint", ""}, {"Connected", "0"}, {"AuthMode", "NONE"},
				{"EncrypType", ""}, {"Password", ""}};
		for (String[] kv : wifiInitial)
			wifi.put(kv[0], kv[1]);
		String[][] storageInitial = {
				{"StorageDev", "sd"}, {"ReservedSpace", "200"}, {"FileSwitchMinute", "10"},
				{"RecycleStorage", "1"}, {"OfflineRecord", "0"}};
		for (String[] kv : storageInitial)
			storage.put(kv[0], kv[1]);
		routers.add(new String[] {"office", "6", "WPA2PSK/AES", "AES", "82"});
		routers.add(new String[] {"guest", "11", "WPAPSK/TKIP", "TKIP", "45"});
		routers.add(new String[] {"lobby", "1", "NONE", "NONE", "30"});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public Camera start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		synchronized (received) {
			received.add(query == null ? path : path + "?" + query);
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.sendResponseHeaders(401, -1);
			ex.close();
			return;
		}
		Map<String, String> params = params(query);
		byte[] body;
		synchronized (this) {
			body = answer(path, params);
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : "application/octet-stream");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		} catch (IOException e) {
			// the app reads only the start of a recording
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private byte[] answer(String path, Map<String, String> p) throws IOException {
		String page = path.substring(1);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Result>\n");
		xml.append("<Success>1</Success>\n<CanConfig>1</CanConfig>\n");
		switch (page) {
		case "":
			return "camera".getBytes(StandardCharsets.UTF_8);
		case "setwire.xml":
			// Unlike a real camera, which applies these settings, this stub only stores them for
			// wire.xml to show, and its server stays on the loopback port it was created with,
			// even after a new port is set.
			copy(p, "IP_Style", wire, "Style");
			copy(p, "ip", wire, "IP");
			copy(p, "SubnetMask", wire, "SubnetMask");
			copy(p, "gateway", wire, "Gateway");
			copy(p, "dns0", wire, "Dns0");
			copy(p, "dns1", wire, "Dns1");
			copy(p, "port", wire, "Port");
			break;
		case "wire.xml":
			xml.append(element("CableConnect", wire)).append(element("Mac", wire)).append("<IP>\n")
					.append(element("IP", wire)).append(element("Style", wire)).append(element("SubnetMask", wire))
					.append(element("Gateway", wire)).append("</IP>\n<DNS>\n").append(element("Dns0", wire))
					.append(element("Dns1", wire)).append("</DNS>\n").append(element("Port", wire));
			break;
		case "setwifi.xml":
			copy(p, "enable", wifi, "Enable");
			copy(p, "ssid", wifi, "Ssid");
			copy(p, "channel", wifi, "Channel");
			copy(p, "AuthMode", wifi, "AuthMode");
			copy(p, "EncrypType", wifi, "EncrypType");
			copy(p, "wifi_password", wifi, "Password");
			break;
		case "wifi.xml":
			for (String key : wifi.keySet())
				xml.append(element(key, wifi));
			break;
		case "searchwifi.xml":
			break;
		case "GetWifiRouterList.xml":
			xml.append("<RouterList>\n");
			for (String[] r : routers)
				xml.append("<Router><Ssid>").append(escape(r[0])).append("</Ssid><Channel>").append(r[1])
						.append("</Channel><Auth>").append(r[2]).append("</Auth><Encrypt>").append(r[3])
						.append("</Encrypt><ExtCH>none</ExtCH><Mac>00:00:00:00:00:00</Mac><Signal>").append(r[4])
						.append("</Signal><SupportWPS>0</SupportWPS></Router>\n");
			xml.append("</RouterList>\n");
			break;
		case "SetRecordStorage.xml":
			for (String key : new String[] {"ReservedSpace", "FileSwitchMinute", "RecycleStorage", "OfflineRecord"})
				copy(p, key, storage, key);
			break;
		case "RecordStorage.xml":
			for (String key : storage.keySet())
				xml.append(element(key, storage));
			break;
		case "RecordStorageStatus.xml":
			boolean inserted = sd != null && sd.isDirectory();
			xml.append("<SDCardInserted>").append(inserted ? 1 : 0).append("</SDCardInserted>\n")
					.append("<SDTotalSize>").append(inserted ? sd.getTotalSpace() / 1024 : 0).append("</SDTotalSize>\n")
					.append("<SDFreeSize>").append(inserted ? sd.getUsableSpace() / 1024 : 0).append("</SDFreeSize>\n")
					.append("<SupportSDRecord>1</SupportSDRecord>\n<ScheduleRecording>0</ScheduleRecording>\n")
					.append("<AlarmRecording>0</AlarmRecording>\n");
			break;
		case "FolderContent.xml":
			if (!folderContent(xml, p))
				return null;
			break;
		default:
			File file = sdFile(path);
			return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		return xml.append("</Result>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The folder of the SD card that a path such as /sd/rec names, or null outside the card. */
	File sdFile(String path) {
		if (sd == null || !(path.equals("/sd") || path.startsWith("/sd/")) || path.contains(".."))
			return null;
		return new File(sd, path.substring(3));
	}

	private boolean folderContent(StringBuilder xml, Map<String, String> p) {
		String folder = p.getOrDefault("Folder", "/sd");
		File dir = sdFile(folder);
		String[] names = dir == null ? null : dir.list();
		if (names == null)
			return false;
		Arrays.sort(names);
		int perPage = Math.max(1, Integer.parseInt(p.getOrDefault("PageItemCount", "20")));
		int index = Integer.parseInt(p.getOrDefault("PageIndex", "0"));
		int pages = Math.max(1, (names.length + perPage - 1) / perPage);
		xml.append("<Folder>").append(escape(folder)).append("</Folder>\n<TotalItemCount>").append(names.length)
				.append("</TotalItemCount>\n<PageItemCount>").append(perPage).append("</PageItemCount>\n<PageIndex>")
				.append(index).append("</PageIndex>\n<PageCount>").append(pages).append("</PageCount>\n<Items>\n");
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = index * perPage; i < Math.min(names.length, (index + 1) * perPage); i++) {
			File f = new File(dir, names[i]);
			xml.append("<Item><Name>").append(escape(names[i])).append("</Name><Type>")
					.append(f.isDirectory() ? "folder" : "file").append("</Type><Size>")
					.append(f.isDirectory() ? 0 : f.length()).append("</Size><Time>")
					.append(time.format(new Date(f.lastModified()))).append("</Time></Item>\n");
		}
		xml.append("</Items>\n");
		return true;
	}

	private static void copy(Map<String, String> params, String name, Map<String, String> to, String key) {
		if (params.containsKey(name))
			to.put(key, params.get(name));
	}

	private static String element(String key, Map<String, String> from) {
		return "<" + key + ">" + escape(from.get(key)) + "</" + key + ">\n";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Answers each probe on the UDP port with one datagram a camera: "ip=..." and "port=..." lines. */
	public static class Search extends Thread {
		final DatagramSocket socket;
		final List<Camera> cameras;

		public Search(int port, List<Camera> cameras) throws IOException {
			this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			this.cameras = cameras;
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buf = new byte[512];
			while (!socket.isClosed()) {
				try {
					DatagramPacket probe = new DatagramPacket(buf, buf.length);
					socket.receive(probe);
					for (Camera cam : cameras) {
						// Every answer carries the loopback address, not the IP kept in the wire
						// settings, whereas a real camera on a network answers with its own
						// address.
						byte[] answer = ("ip=" + InetAddress.getLoopbackAddress().getHostAddress() + "\r\nport="
								+ cam.getPort() + "\r\n").getBytes(StandardCharsets.UTF_8);
						socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed
				}
			}
		}

		public void close() {
			socket.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int searchPort = 8600;
		List<Camera> cameras = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--search")) {
				searchPort = Integer.parseInt(args[++i]);
				continue;
			}
			String[] spec = args[i].split(":", 4);
			if (spec.length < 3) {
				System.err.println("usage: java stubs/camera/Camera.java [--search PORT] PORT:USER:PASSWORD[:SDFOLDER] ...");
				System.exit(2);
			}
			Camera cam = new Camera(Integer.parseInt(spec[0]), spec[1], spec[2], spec.length > 3 ? new File(spec[3]) : null);
			cameras.add(cam.start());
			System.out.println("camera on port " + cam.getPort() + (cam.sd != null ? ", SD card " + cam.sd : ""));
		}
		new Search(searchPort, cameras).start();
		System.out.println("search on UDP port " + searchPort);
	}
}
