/*
 * Drives Ping's whole ping-and-upload path through doPing0 against a local UDP echo responder and
 * an HTTP collector on free ports, then checks the posted JSON and the prompt text. One host
 * answers and the other points at a UDP port with nothing bound, so the fields for both replied
 * and unanswered hosts are checked. A second test aims the upload at a closed TCP port to check
 * the failure message.
 */
package com.brarilix.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.PongServer;
import stubs.ResultsServer;

/**
 * Jobs 3 and 4, as the Test button runs them, against the stand-ins in stubs/.
 */
class PingTest {

	/**
	 * Binding port 0 picks a free UDP port, and closing it on return leaves a port where pings get
	 * no reply.
	 */
	private static int deadUdpPort() throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void pingsEachHostAndPostsResults() throws Exception {
		// Copy-on-write because the HTTP server's thread adds bodies while the test thread reads
		// them.
		List<String> bodies = new CopyOnWriteArrayList<String>();
		HttpServer results = ResultsServer.start(0, bodies::add);
		DatagramSocket pong = new DatagramSocket(0);
		// The responder loops on its own thread until the finally block closes its socket.
		Thread pongThread = new Thread(() -> {
			try {
				PongServer.serve(pong);
			}
			catch (IOException x) {
				// Runnable can't throw checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(x);
			}
		});
		pongThread.start();

		try {
			String url = "http://127.0.0.1:" + results.getAddress().getPort() + "/results";
			// Each host gets 20 pings of 136 bytes; 20 is the low end of the count range that
			// CommandLineTest shows.
			Ping p = new Ping(List.of(new Ping.Host("a", "127.0.0.1", pong.getLocalPort()),
					new Ping.Host("b", "127.0.0.1", deadUdpPort())), 20, 136, url, "test");

			p.doPing0();

			assertEquals("Result posted, thank you for your time!", p.prompt.getText());
			assertEquals(1, bodies.size());
			JSONArray array = new JSONArray(bodies.get(0));
			assertEquals(2, array.length());

			JSONObject a = array.getJSONObject(0);
			assertEquals("a", a.getString("label"));
			assertEquals("127.0.0.1", a.getString("addr"));
			assertEquals(pong.getLocalPort(), a.getInt("port"));
			assertEquals(20, a.getInt("count"));
			assertEquals(136, a.getInt("size"));
			assertEquals("test", a.getString("isp"));
			// All 20 echoes come back over loopback.
			assertEquals(20, a.getInt("total_recv"));
			// The responder appends the sender address it saw, which over loopback is 127.0.0.1.
			assertEquals("127.0.0.1", a.getString("my_public_addr"));
			assertTrue(a.getDouble("min_ms") <= a.getDouble("median_ms"));
			assertTrue(a.getDouble("median_ms") <= a.getDouble("max_ms"));

			JSONObject b = array.getJSONObject(1);
			assertEquals("b", b.getString("label"));
			assertEquals(0, b.getInt("total_recv"));
			// With no replies, the timing and public-address keys are left out rather than set to
			// zero.
			assertFalse(b.has("min_ms"));
			assertFalse(b.has("my_public_addr"));
		}
		finally {
			// Closing the socket first makes serve return from its receive loop, so the join can
			// finish; it waits at most one second.
			pong.close();
			pongThread.join(1000L);
			results.stop(0);
		}
	}

	@Test
	void failedUploadAsksToTryAgain() throws Exception {
		int port;
		// The same free-port approach over TCP: the port is released, so the POST is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Ping p = new Ping(List.of(new Ping.Host("b", "127.0.0.1", deadUdpPort())), 20, 136,
				"http://127.0.0.1:" + port + "/results", "test");

		p.doPing0();

		assertEquals("Sorry, please try again later.", p.prompt.getText());
	}
}
