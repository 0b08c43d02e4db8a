/*
 * Drives a running program through the servlets. Exec opens a WebSocket that both starts the
 * command and carries its output, and Write sends text or end-of-file to the program. Read returns
 * stored packets by index, and Connect streams the same packets line by line. The two fields
 * collect what the socket delivers; JUnit creates a fresh instance for each test, so every test
 * has its own queue and latch.
 */
package servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Servers.request;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.arnx.jsonic.JSON;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.Test;

import support.Servers;

/** Exec, Write, Read and Connect on the program as Main starts it. */
public class ProgramIOTest {
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final CountDownLatch closed = new CountDownLatch(1);

	private WebSocket.Connection exec(String url, String args) throws Exception {
		WebSocketClientFactory factory = new WebSocketClientFactory();
		factory.start();
		// The WebSocket URL is the webapp's URL with ws: in place of http:, and spaces in the
		// command are percent-encoded, e.g. Exec?args=head%20-n%201.
		URI uri = new URI(url.replace("http:", "ws:") + "Exec?args=" + args.replace(" ", "%20"));
		return factory.newWebSocketClient().open(uri, new WebSocket.OnTextMessage() {
			public void onOpen(Connection connection) {
			}
			public void onClose(int code, String message) {
				closed.countDown();
			}
			public void onMessage(String data) {
				received.add(data);
			}
		}).get(10, TimeUnit.SECONDS);
	}

	@Test(timeout = 30000)
	public void execConnectsTheProgramToTheSocket() throws Exception {
		// head -n 1 echoes one line and exits, and its exit must close the socket.
		WebSocket.Connection socket = exec(Servers.startMain(), "head -n 1");
		socket.sendMessage("first\n");
		assertEquals("first\n", received.poll(10, TimeUnit.SECONDS));
		assertTrue(closed.await(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 30000)
	public void writeReachesTheProgramAndEveryReader() throws Exception {
		final String url = Servers.startMain();
		// Connect is opened before the program starts, so its stream receives the packets from the
		// first one on.
		final BufferedReader connect = new BufferedReader(new InputStreamReader(
				new URL(url + "Connect").openConnection(Proxy.NO_PROXY).getInputStream(), StandardCharsets.UTF_8));
		exec(url, "cat");
		FutureTask<String> waiting = new FutureTask<String>(() -> request(url + "Read?index=0").body);
		new Thread(waiting).start();
		// Read on index 0 blocks while no packet exists, so after 300 ms it must still be waiting.
		Thread.sleep(300);
		assertFalse(waiting.isDone());

		String page = Servers.PAGE;
		// The saved watch/w.txt later appears in the watchDir of the STATUS packet that follows
		// the echo.
		assertEquals(200, request(url + "Save?edit:watch/w.txt=w", "Referer", page).status);
		assertEquals(403, request(url + "Write?message=no", "Referer", "http://elsewhere.example/WappenLite/").status);
		assertEquals("{}", request(url + "Write?message=hello", "Referer", page).body.trim());
		assertEquals("hello\n", received.poll(10, TimeUnit.SECONDS));

		ArrayList<HashMap<String, Object>> read = JSON.decode(waiting.get(10, TimeUnit.SECONDS));
		assertEquals("ECHO", read.get(0).get("kind"));
		assertEquals("hello\n", read.get(0).get("output"));
		HashMap<String, Object> status = JSON.decode(connect.readLine());
		assertEquals("ECHO", status.get("kind"));
		status = JSON.decode(connect.readLine());
		assertEquals("STATUS", status.get("kind"));
		assertTrue(((HashMap<?, ?>) status.get("watchDir")).containsKey("watch/w.txt"));
		// serial 1 with num 1 selects the single packet at index 1, which is the STATUS line that
		// Connect delivered second.
		read = JSON.decode(request(url + "Read?param=%7B%22serial%22:%221%22,%22num%22:%221%22%7D").body);
		assertEquals(1, read.size());
		assertEquals(status, read.get(0));

		// End-of-file lets cat exit, and the socket then closes.
		assertEquals("{}", request(url + "Write?eof=true", "Referer", page).body.trim());
		assertTrue(closed.await(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 30000)
	public void readRejectsBadParameters() throws Exception {
		String url = Servers.startMain();
		// force=true makes an index past the end answer with an empty list instead of waiting.
		assertEquals("[]", request(url + "Read?index=5&force=true").body.trim());
		assertEquals(400, request(url + "Read?index=-3").status);
		assertEquals(400, request(url + "Read?serial=x").status);
	}
}
