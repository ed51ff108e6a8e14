/*
 * An HTTP server for tests, on the loopback address and a free port. serve sets a path's queue of
 * bodies; a request takes the next body while more than one remains, then repeats the last.
 * Unknown paths get 404, and each handled path is added to requests once its exchange is closed.
 * until polls a condition while idling the main looper.
 */
package com.sylarix.test;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An HTTP server on loopback for the tests: each path answers its bodies in turn, the last one again. */
public class LocalServer implements AutoCloseable
{
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, ConcurrentLinkedDeque<byte[]>> bodies = new ConcurrentHashMap<String, ConcurrentLinkedDeque<byte[]>>();
	private final HttpServer server;

	public LocalServer() throws IOException
	{
		// Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			ConcurrentLinkedDeque<byte[]> queue = bodies.get(path);
			// With bodies A and B queued, requests get A, then B, then B again, since the last
			// body is peeked, not removed.
			byte[] body = queue == null ? null : queue.size() > 1 ? queue.poll() : queue.peek();
			// A length of -1 sends no body with the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
			// Added after close, so a test that waits for a request count sees finished responses.
			requests.add(path);
		});
		server.start();
	}

	public LocalServer serve(String path, String... responses)
	{
		ConcurrentLinkedDeque<byte[]> queue = new ConcurrentLinkedDeque<byte[]>();
		for (String response : responses)
		{
			queue.add(response.getBytes());
		}
		// Replaces any queue already set for the path.
		bodies.put(path, queue);
		return this;
	}

	public String url(String path)
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}

	/** Lets the main looper run what background work posts to it, until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about five seconds, before the final assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
