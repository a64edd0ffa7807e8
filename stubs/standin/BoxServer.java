package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the player box's web server and for the online update server, which can't be had
 * here: one small HTTP server on 127.0.0.1 with the paths the app calls. The box answers its UUID,
 * its settings page and its firmware version, and keeps the file uploaded to it; the update server
 * answers the update check and serves the update it holds, with its file list.
 */
public class BoxServer {
	public final String uuid = UUID.randomUUID().toString();
	public volatile String version = "V100R001C01B100";
	public volatile byte[] uploaded;
	/** The uploads the box got, and the milliseconds it takes to store one before it answers. */
	public final AtomicInteger uploads = new AtomicInteger();
	public volatile int storing;
	private volatile String updateVersion;
	private volatile String updateName;
	private volatile byte[] update;
	private final HttpServer server;

	public BoxServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/dmruuid", exchange -> send(exchange, 200, "dmruuid: " + uuid + "\n"));
		server.createContext("/cgi-bin/index_mobile.sh", exchange -> send(exchange, 200,
				"<html><body><h1>Player box settings</h1><p>Version: " + version + "</p></body></html>\n"));
		server.createContext("/cgi-bin/version.sh", exchange -> send(exchange, 200,
				"<html><body>\nSoftware Version: " + version + "\n</body></html>\n"));
		server.createContext("/cgi-bin/upload.sh", this::receiveUpload);
		server.createContext("/vtest/v2/check.action", exchange -> {
			exchange.getRequestBody().readAllBytes();
			boolean holds = update != null;
			send(exchange, 200, "{\"url\":\"http://" + address() + "/update/\",\"name\":\""
					+ (holds ? updateName : "") + "\",\"status\":\"" + (holds ? 0 : 1)
					+ "\",\"version\":\"" + (holds ? updateVersion : version) + "\",\"versionID\":\""
					+ (holds ? updateVersion.hashCode() & 0xffff : 0) + "\",\"createTime\":\""
					+ java.time.LocalDateTime.now().withNano(0) + "\",\"description\":\""
					+ (holds ? "Player box firmware " + updateVersion : "") + "\"}\n");
		});
		server.createContext("/update/full/", exchange -> {
			String file = exchange.getRequestURI().getPath().substring("/update/full/".length());
			byte[] held = update;
			if (held != null && file.equals("filelist.xml")) {
				send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<filelist><file><md5>"
						+ md5(held) + "</md5><name>" + updateName + "</name><size>" + held.length
						+ "</size><operation>upgrade</operation><spath>" + updateName
						+ "</spath><dpath>/tmp/" + updateName + "</dpath></file></filelist>\n");
			} else if (held != null && file.equals(updateName)) {
				send(exchange, 200, held);
			} else {
				send(exchange, 404, "not found\n");
			}
		});
		server.start();
	}

	/** The box's address, host and port, as the mirroring connection names its peer. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The update server now offers this firmware, as the file named name. */
	public void holdUpdate(String version, String name, byte[] content) {
		updateVersion = version;
		updateName = name;
		update = content;
	}

	public void stop() {
		server.stop(0);
	}

	private void receiveUpload(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		byte[] content = null;
		if (at >= 0) {
			byte[] end = ("\r\n--" + type.substring(at + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			int stop = start < 0 ? -1 : indexOf(body, end, start + 4);
			if (stop >= 0) {
				content = Arrays.copyOfRange(body, start + 4, stop);
			}
		}
		if (content == null) {
			send(exchange, 400, "no file\n");
			return;
		}
		uploads.incrementAndGet();
		try {
			Thread.sleep(storing);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		uploaded = content;
		send(exchange, 200, "upload ok\n");
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
				return i;
			}
		}
		return -1;
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
