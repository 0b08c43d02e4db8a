package support;

import applets.Main;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;

import origin.OriginServer;

/** The origin stand-in behind the proxy setting, and the program started as its command line does. */
public class Servers {
	public static final String CONFIG = "http://host1.example/WappenLite/config.json";
	public static final String PAGE = "http://host1.example/WappenLite/page.html";
	private static Server origin;

	public static synchronized void startOrigin() throws Exception {
		// Synchronized and checked so that the origin and the proxy properties are set up only
		// once per JVM.
		if (origin != null) return;
		origin = OriginServer.start(0, "stubs/site");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(origin.getConnectors()[0].getLocalPort()));
	}

	public static int freePort() throws IOException {
		// The port is released when this socket closes, before Main binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Main.main on a free port; returns the webapp's URL. */
	public static String startMain() throws Exception {
		startOrigin();
		int port = freePort();
		Main.main(new String[] {"src/main/webapp", CONFIG, "%s", String.valueOf(port)});
		return "http://127.0.0.1:" + port + "/WappenLite/";
	}

	public static class Reply {
		public int status;
		public String body;
	}

	/** headers: name, value, name, value... */
	public static Reply request(String url, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		c.setInstanceFollowRedirects(false);
		// An odd trailing name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
		Reply reply = new Reply();
		reply.status = c.getResponseCode();
		// Error statuses carry their body in the error stream, and a missing stream gives an empty
		// body. A 302 reply reports its Location header as the body.
		InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream();
		reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (reply.status == 302) reply.body = c.getHeaderField("Location");
		return reply;
	}
}
