package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the download side of the SDK's CN servers:
 * - the app and SDK package downloads, GET /dl/PACKAGE-VERSIONNAME.apk: an APK made on the spot,
 *   a zip whose binary AndroidManifest.xml carries that package name, that version name and a
 *   version code computed from it (so PackageManager.getPackageArchiveInfo reads them), plus a
 *   payload entry. A Range header gets the rest of the file (206).
 * - the SDK update check, GET /_chk_app_update?affcode=&version= on app-common.vendor-{cn,tw,cn-dev}.example:
 *   offers the latest version, once one is set (setLatestVersion), when the version asked is older
 *   (forced when its major number is lower), with the download URL and the MD5 of the file served there.
 * - the download manager's analytics server (server-a/server-b.example): /_downloadmanager_start
 *   and /_downloadmanager_installed, each recorded in {@link #statistics}.
 * The update check and the analytics hosts are fixed http hosts on port 80 in the code: they reach
 * this server through the JVM's proxy selector (StandInServer.proxy).
 */
public class DownloadServer {
	public static final List<String> PROXIED_HOSTS = Arrays.asList("app-common.vendor-cn.example",
			"app-common.vendor-tw.example", "app-common.vendor-cn-dev.example", "server-a.example", "server-b.example");
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int PAYLOAD_SIZE = 96 * 1024;

	/** Path and query of each analytics request received, in order. */
	public static final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

	private static final Map<String, byte[]> sApks = new HashMap<String, byte[]>();
	private static String sLatestVersion;
	private static boolean sHold = false;

	public static synchronized void install() {
		StandInServer.handle("/dl/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				download(exchange);
			}
		});
		StandInServer.handle("/_chk_app_update", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				checkUpdate(exchange);
			}
		});
		HttpHandler analytics = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = StandInServer.params(exchange);
				statistics.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
				String appId = params.containsKey("app_id") ? params.get("app_id") : "";
				StandInServer.sendJson(exchange, "{\"result\":\"ok\",\"app_id\":\"" + appId + "\"}");
			}
		};
		StandInServer.handle("/_downloadmanager_start", analytics);
		StandInServer.handle("/_downloadmanager_installed", analytics);
		StandInServer.proxy(PROXIED_HOSTS);
	}

	/** The newest version the update check offers; null offers none. */
	public static synchronized void setLatestVersion(String version) {
		sLatestVersion = version;
	}

	/**
	 * While held, a download sends the first half of its body and waits for release, as a slow
	 * network would; this lets a caller act on a transfer that is surely running.
	 */
	public static synchronized void setHold(boolean hold) {
		sHold = hold;
		DownloadServer.class.notifyAll();
	}

	private static synchronized void waitWhileHeld() {
		while (sHold) {
			try {
				DownloadServer.class.wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static synchronized boolean isHeld() {
		return sHold;
	}

	private static void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dash = name.lastIndexOf('-');
		if (!name.endsWith(".apk") || dash <= 0) {
			StandInServer.send(exchange, 404, "text/plain", ("no such file: " + name).getBytes("UTF-8"));
			return;
		}
		byte[] apk = apk(name.substring(0, dash), name.substring(dash + 1, name.length() - 4));
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String start = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
			// Only the first byte position is read. "bytes=100-199" still sends from byte 100 to
			// the end, and the suffix form "bytes=-500" sends the whole file from 0. In HTTP range
			// requests the last position bounds the part sent, and "-500" means the final 500
			// bytes.
			from = start.length() == 0 ? 0 : Integer.parseInt(start.trim());
			if (from >= apk.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
				StandInServer.send(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
		OutputStream out = exchange.getResponseBody();
		int half = from + (apk.length - from) / 2;
		if (isHeld()) {
			out.write(apk, from, half - from);
			out.flush();
			waitWhileHeld();
			from = half;
		}
		try {
			out.write(apk, from, apk.length - from);
			out.close();
		} catch (IOException e) {
			// the client stopped reading (a paused or deleted download)
		}
	}

	private static void checkUpdate(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String asked = params.containsKey("version") ? params.get("version") : "";
		String affcode = params.containsKey("affcode") ? params.get("affcode") : "";
		String latest;
		synchronized (DownloadServer.class) {
			latest = sLatestVersion;
		}
		if (latest == null || compare(asked, latest) >= 0) {
			StandInServer.sendJson(exchange, "{\"update\":0,\"force_flag\":0}");
			return;
		}
		int[] a = parts(asked);
		int[] l = parts(latest);
		int force = (a.length == 0 ? 0 : a[0]) < (l.length == 0 ? 0 : l[0]) ? 1 : 0;
		String pkg = "cn.ralnevan.a" + affcode.replaceAll("[^A-Za-z0-9_]", "");
		String host = exchange.getRequestHeaders().getFirst("Host");
		String url = "http://" + host + "/dl/" + pkg + "-" + latest + ".apk";
		StandInServer.sendJson(exchange, "{\"update\":1,\"force_flag\":" + force + ",\"update_infor\":{"
				+ "\"release_note\":\"Version " + latest + " is available (you have " + asked + ").\","
				+ "\"version\":\"" + latest + "\",\"dl_url\":\"" + url + "\",\"md5\":\"" + md5(apk(pkg, latest))
				+ "\",\"market_flag\":1}}");
	}

	private static int[] parts(String version) {
		String[] s = version.split("\\.");
		List<Integer> list = new ArrayList<Integer>();
		for (String p : s) {
			String digits = p.replaceAll("[^0-9].*$", "");
			if (digits.length() == 0) {
				break;
			}
			list.add(Integer.parseInt(digits));
		}
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i);
		}
		return out;
	}

	private static int compare(String v1, String v2) {
		int[] a = parts(v1);
		int[] b = parts(v2);
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0;
			int y = i < b.length ? b[i] : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/** Version code of a version name: major * 10000 + minor * 100 + patch. */
	public static int versionCode(String versionName) {
		int[] p = parts(versionName);
		int code = 0;
		for (int i = 0; i < 3; i++) {
			code = code * 100 + (i < p.length ? p[i] : 0);
		}
		return code;
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The APK served for this package and version name; the same bytes on every call. */
	public static synchronized byte[] apk(String pkg, String versionName) {
		String key = pkg + "-" + versionName;
		byte[] apk = sApks.get(key);
		if (apk != null) {
			return apk;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bos);
			ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
			manifest.setTime(315532800000L);
			zip.putNextEntry(manifest);
			zip.write(manifest(pkg, versionCode(versionName), versionName));
			zip.closeEntry();
			byte[] payload = new byte[PAYLOAD_SIZE];
			new Random(key.hashCode()).nextBytes(payload);
			CRC32 crc = new CRC32();
			crc.update(payload);
			ZipEntry entry = new ZipEntry("assets/payload.bin");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(payload.length);
			entry.setCrc(crc.getValue());
			entry.setTime(315532800000L);
			zip.putNextEntry(entry);
			zip.write(payload);
			zip.closeEntry();
			zip.close();
			apk = bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		sApks.put(key, apk);
		return apk;
	}

	/**
	 * Android's binary XML for
	 * &lt;manifest xmlns:android=NS android:versionCode=CODE android:versionName=NAME package=PKG/&gt;.
	 * Strings 0 and 1 are the attribute names mapped to their framework resource ids.
	 */
	private static byte[] manifest(String pkg, int versionCode, String versionName) {
		String[] strings = { "versionCode", "versionName", "android", ANDROID_NS, "package", "manifest", pkg, versionName };
		Charset utf16 = Charset.forName("UTF-16LE");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] offsets = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			offsets[i] = data.size();
			byte[] chars = strings[i].getBytes(utf16);
			data.write(strings[i].length() & 0xff);
			data.write(strings[i].length() >> 8);
			data.write(chars, 0, chars.length);
			data.write(0);
			data.write(0);
		}
		while (data.size() % 4 != 0) {
			data.write(0);
		}
		int poolSize = 28 + 4 * strings.length + data.size();
		int mapSize = 8 + 4 * 2;
		int elementSize = 36 + 20 * 3;
		int total = 8 + poolSize + mapSize + 24 + elementSize + 24 + 24;
		ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0x0003).putShort((short) 8).putInt(total);
		// string pool (UTF-16)
		b.putShort((short) 0x0001).putShort((short) 28).putInt(poolSize).putInt(strings.length).putInt(0).putInt(0)
				.putInt(28 + 4 * strings.length).putInt(0);
		for (int offset : offsets) {
			b.putInt(offset);
		}
		b.put(data.toByteArray());
		// resource map: versionCode, versionName
		b.putShort((short) 0x0180).putShort((short) 8).putInt(mapSize).putInt(0x0101021b).putInt(0x0101021c);
		// start namespace android
		b.putShort((short) 0x0100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);
		// start element manifest, three attributes of 20 bytes from offset 20
		b.putShort((short) 0x0102).putShort((short) 16).putInt(elementSize).putInt(1).putInt(-1);
		b.putInt(-1).putInt(5).putShort((short) 20).putShort((short) 20).putShort((short) 3).putShort((short) 0)
				.putShort((short) 0).putShort((short) 0);
		// android:versionCode, int
		b.putInt(3).putInt(0).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) 0x10).putInt(versionCode);
		// android:versionName, string
		b.putInt(3).putInt(1).putInt(7).putShort((short) 8).put((byte) 0).put((byte) 0x03).putInt(7);
		// package, string
		b.putInt(-1).putInt(4).putInt(6).putShort((short) 8).put((byte) 0).put((byte) 0x03).putInt(6);
		// end element, end namespace
		b.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(5);
		b.putShort((short) 0x0101).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);
		return b.array();
	}
}
