/*
 * Checks that Main.init, given an AppletStub like the page's plug-in, starts the webapp server
 * only when the document base lies on the origin site. It also checks that the applet's stop
 * button shuts that server down again. The helpers build the stub, find the button anywhere in the
 * component tree, and treat a refused connection as proof that no server is listening.
 */
package applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static support.Servers.request;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JButton;

import org.junit.Test;

import support.Servers;

/** Main.init as the page's Java plug-in called it. */
public class AppletTest {

	/**
	 * The stub returns null for the applet context and uses the document base as the code base.
	 * System.err is put back after init, whatever init did with it.
	 */
	private static Main init(final URL documentBase, final HashMap<String, String> parameters) throws Exception {
		Main applet = new Main();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}
			public URL getDocumentBase() {
				return documentBase;
			}
			public URL getCodeBase() {
				return documentBase;
			}
			public String getParameter(String name) {
				return parameters.get(name);
			}
			public AppletContext getAppletContext() {
				return null;
			}
			public void appletResize(int width, int height) {
			}
		});
		PrintStream err = System.err;
		try {
			applet.init();
		} finally {
			System.setErr(err);
		}
		return applet;
	}

	private static JButton stopButton(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && "stop".equals(((JButton) c).getText())) return (JButton) c;
			// The search is depth-first. A nested container that holds the button is searched
			// twice, once to test for it and once to return it.
			if (c instanceof Container && stopButton((Container) c) != null) return stopButton((Container) c);
		}
		return null;
	}

	/**
	 * Any reply, even an error status, fails the check; only a refused connection passes.
	 */
	private static void assertNoServer(String url) throws Exception {
		try {
			request(url);
			fail("a server answers " + url);
		} catch (ConnectException expected) {
		}
	}

	@Test(timeout = 30000)
	public void initStartsTheServerAndStopStopsIt() throws Exception {
		Servers.startOrigin();
		int port = Servers.freePort();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("wappen.json", "{\"class\": \"util.TrivialContext\", \"sources\": \"hello.txt\"}");
		parameters.put("wappen.dir", new File("src/main/webapp").toURI().toString());
		parameters.put("wappen.port", String.valueOf(port));
		String url = "http://127.0.0.1:" + port + "/WappenLite/";

		// A page outside the origin must leave the chosen port unbound.
		init(new URL("http://elsewhere.example/WappenLite/page.html"), parameters);
		assertNoServer(url + "GetStatus");

		Main applet = init(new URL(Servers.PAGE), parameters);
		assertEquals("{\"running\":false}", request(url + "GetStatus").body.trim());
		assertEquals("Hello from the origin.\nsecond line\n", request(url + "View?path=hello.txt").body);
		stopButton(applet).doClick();
		assertNoServer(url + "GetStatus");
	}
}
