package com.drarodor.francaisfacile;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Stands in for RFI's web server in tests: serves the files a test makes on the stubs/ overlay's port. */
class RfiServer {
	private final Map<String, byte[]> bodies = new HashMap<>();
	private final Map<String, String> types = new HashMap<>();
	private final HttpServer server;
	/** When set, audio is sent in two halves, the second once this opens. */
	CountDownLatch hold;
	/** When set, audio is sent in chunks, with no length. */
	boolean chunked;

	RfiServer() throws Exception {
		// A fixed port, matching the app's URLs; a second server started while one runs fails to
		// bind.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		// A cached pool, so an answer held on the latch does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = bodies.get(path);
			if (body == null) {
				// -1: no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// put() always sets a type with the body, so this is never null here.
			boolean audio = types.get(path).startsWith("audio");
			exchange.getResponseHeaders().set("Content-Type", types.get(path));
			// Length 0 makes the answer chunked.
			exchange.sendResponseHeaders(200, chunked && audio ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// For 64 KiB of audio: 32768 bytes now, 32768 after the latch opens.
				int half = hold != null && audio ? body.length / 2 : body.length;
				out.write(body, 0, half);
				out.flush();
				if (half < body.length) {
					hold.await();
					out.write(body, half, body.length - half);
				}
			} catch (Exception e) {
			}
		});
		server.start();
	}

	RfiServer put(String path, String type, byte[] body) {
		bodies.put(path, body);
		types.put(path, type);
		return this;
	}

	/** The ASX that names that day's lesson (yyyyMMdd). */
	RfiServer asx(String day) {
		return put("/journal_francais_facile.asx", "video/x-ms-asf",
				("<asx version=\"3.0\"><entry><ref href=\"mms://127.0.0.1/journal_francais_facile_" + day + ".mp3.wsx\"/></entry></asx>").getBytes());
	}

	/** Stops serving: an answer still held breaks off halfway. */
	void stop() {
		server.stop(0);
		if (hold != null)
			hold.countDown();
	}
}
