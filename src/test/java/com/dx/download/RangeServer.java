/*
 * Serves byte arrays from an in-memory path map over a JDK HttpServer on a free local port, using
 * one pool thread per request, and records each request's path and Range header. Public
 * synchronized maps and lists let a test add redirects, 404s by leaving a path out, whole-body 200
 * answers, a shortened first answer, and a held answer that blocks on one shared latch until
 * release(). await drives the Robolectric main looper while the server threads work.
 */
package com.dx.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** A local HTTP server on 127.0.0.1 that answers byte ranges with 206 and Content-Range, as download servers do. */
public class RangeServer implements AutoCloseable {

	public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
	public final Map<String, String> redirects = Collections.synchronizedMap(new HashMap<String, String>());
	/** Paths answered 200 with the whole body and no Content-Range. */
	public final List<String> withoutRange = Collections.synchronizedList(new ArrayList<String>());
	/** Paths whose first answer holds only this many bytes, as a server may send less than asked. */
	public final Map<String, Integer> firstAnswerBytes = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** Paths whose body stops after this many bytes until release() is called. */
	public final Map<String, Integer> held = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** "path Range" of every request, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;
	private final CountDownLatch release = new CountDownLatch(1);

	public RangeServer() throws IOException {
		// Port 0 lets the system choose a free port; url reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// With a cached pool, a held answer blocks only its own thread, so other requests are
		// still served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static byte[] data(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The i/256 term shifts each 256-byte block, so data moved by a multiple of 256 bytes
			// still differs from the expected array.
			data[i] = (byte) (i * 31 + i / 256);
		}
		return data;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void release() {
		release.countDown();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(path + " " + range);
		byte[] body = files.get(path);
		// Redirects are checked first, so a redirected path needs no file; a length of -1 sends
		// headers with no body.
		if (redirects.containsKey(path)) {
			exchange.getResponseHeaders().add("Location", url(redirects.get(path)));
			exchange.sendResponseHeaders(302, -1);
		} else if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else if (withoutRange.contains(path)) {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} else {
			// Only the start of the Range is used: "bytes=12345-" starts at 12345, and with no
			// Range header the answer starts at 0.
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			// The limit is removed on use, so only the first answer for the path is short.
			Integer limit = firstAnswerBytes.remove(path);
			int end = limit == null ? body.length : Math.min(body.length, start + limit);
			// For start 0 and limit 12345 on 50000 bytes, this sends "bytes 0-12344/50000" with a
			// 12345-byte body.
			exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + body.length);
			exchange.sendResponseHeaders(206, end - start);
			OutputStream out = exchange.getResponseBody();
			if (held.containsKey(path)) {
				// Sends at most the held count and flushes it so the client sees those bytes, then
				// blocks; the latch counts down only once, so after release no held answer blocks
				// again.
				int before = Math.min(held.get(path), end - start);
				out.write(body, start, before);
				out.flush();
				start += before;
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(body, start, end - start);
		}
		exchange.close();
	}

	@Override
	public void close() {
		// Releasing first lets blocked handler threads finish before the server stops.
		release();
		server.stop(0);
	}

	/** Runs the main looper, its clock going with real time, until the condition holds; fails after 20 seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			// Each pass advances the main looper by 10 ms so posted and delayed work runs, then
			// sleeps 10 ms so the download threads make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(10);
		}
	}
}
