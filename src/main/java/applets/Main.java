/*
 * Serves a web application from an embedded Jetty server and opens it in a browser, either from an
 * applet or from the command line. As an applet, init routes System.err into an on-page text area
 * and accepts the page only if CheckURI approves its document base. It then resolves its
 * "wappen.*" parameters against that base and calls startServer. startServer mounts the
 * application under /WappenLite with a config or json init parameter, starts it on the chosen
 * port, and opens the resulting local URL. The server field links startServer to the stop button
 * and to destroy.
 */
package applets;

import check.CheckURI;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

public class Main extends JApplet {

	private static final long serialVersionUID = 1L;

	private static final String contextName = "WappenLite";

	/**
	 * Assigned only by startServer, after the resource loads; the stop button and destroy both
	 * stop whatever server it holds.
	 */
	private Server server;

	/* (非 Javadoc)
	 * @see java.applet.Applet#init()
	 */
	public void init() {
		// The result is discarded; the call's only effect here is that TypeUtil is loaded and
		// initialized before any server code runs.
		TypeUtil.convertHexDigit((byte)'0');
		setLayout(new FlowLayout());

		JButton stop = new JButton("stop");
		final JTextArea error = new JTextArea(20,80);
		JScrollPane scroll = new JScrollPane(error);
		add(stop);
		add(scroll);
		// Every byte or char written is appended to the text area, decoded with the platform
		// default charset.
		PrintStream out = new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				error.append(new String(new byte[] {(byte)b}));
			}
			public void write(byte[] b, int off, int len) throws IOException {
				error.append(new String(b, off, len));
			}
		}) {
			public PrintStream append(char c) {
				error.append(new String(new char[] {c}));
				return this;
			}
			public PrintStream append(CharSequence csq) {
				error.append(csq.toString());
				return this;
			}
			public PrintStream append(CharSequence csq, int start, int end) {
				error.append(csq.subSequence(start, end).toString());
				return this;
			}
		};
		// Replacing the process-wide System.err means diagnostics from later code in this JVM,
		// including AuthFilter's, appear in the applet's text area.
		System.setErr(out);

		URL baseURL = getDocumentBase();
		try {
			// Nothing is started unless the page's own URL passes CheckURI; a failure only logs
			// and returns, leaving the stop button without a listener.
			if (!CheckURI.checkURI(baseURL.toURI())) {
				System.err.printf("invalid document base URL %s%n", baseURL);
				System.err.printf("applets.Main#init failure.%n");
				return;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace(System.err);
			System.err.printf("applets.Main#init failure.%n");
			return;
		}
		try {
			String config = getParameter("wappen.config");
			if (config != null) config = new URL(baseURL, config).toExternalForm();
			String json   = getParameter("wappen.json");
			System.err.printf("Json: %s%n", json);
			String war    = getParameter("wappen.war");
			String start  = getParameter("wappen.start");
			String target = getParameter("wappen.target");
			String eval   = getParameter("wappen.eval");
			String port   = getParameter("wappen.port");
			// Port 0, kept when the parameter is absent or not a number, lets Jetty pick a free
			// port; the actual port is read back after start.
			int portN = 0;
			if (port != null) {
				try {
					portN = Integer.parseInt(port);
				} catch (NumberFormatException e) {
				}
			}

			if (war != null) {
				war = new URL(baseURL, war).toExternalForm();
				if (war.endsWith(".war")) war = "jar:" + war + "!/";
				startServer(war, config, json, start, target, eval, portN);
			} else {
				war = getParameter("wappen.dir");
				if (war == null) {
					System.err.println("Either wappen.dir or wappen.war must be specified.");
					return;
				}
				war = new URL(baseURL, war).toExternalForm();
				startServer(war, config, json, start, target, eval, portN);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Registered only after startServer returns, so every early return above leaves the button
		// inert.
		stop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					server.stop();
				} catch (Exception ee) {
				}
			}
		});
	}

	/* (非 Javadoc)
	 * @see java.applet.Applet#destroy()
	 */
	public void destroy() {
		System.out.println("destroy");
		try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes args[0] as the application path, args[1] as config and args[2] as the start format; a
	 * missing or non-numeric args[3] leaves port 0, because the catch also covers an out-of-range
	 * index.
	 */
	public static void main(String[] args) throws IOException {
		TypeUtil.convertHexDigit((byte)'0');
		String dir = args[0];
		if (dir.endsWith(".war")) dir = "jar:" + dir + "!/";
		int port = 0;
		try {
			port = Integer.parseInt(args[3]);
		} catch (Exception e) {
		}
		new Main().startServer(dir, args[1], null, args[2], null, null, port);
	}

	private void startServer(String url, String config, String json, String start, String target, String eval, int port) throws IOException {
		Resource resource;
		try {
			// If the resource cannot be created, the method returns before the server field is
			// assigned.
			resource = Resource.newResource(url);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);

		server = new Server();
		server.setConnectors(new Connector[] {connector});

		WebAppContext web = new WebAppContext();
		web.setBaseResource(resource);
		web.setContextPath(String.format("/%s", contextName));

		// A config takes precedence over json; documentBase is passed only with json, so
		// AuthFilter can resolve a relative baseURL without a config file.
		if (config != null) {
			web.setInitParameter("config", config);
		} else if (json != null) {
			web.setInitParameter("json", json);
			web.setInitParameter("documentBase", getDocumentBase().toExternalForm());
		} else {
			System.err.println("Either wappen.config or wappen.json must be specified.");
			return;
		}
		web.setConfigurationClasses(new String[]{"org.eclipse.jetty.webapp.WebXmlConfiguration"});

		server.setHandler(web);

		try {
			server.start();
			Connector currentConnector = server.getConnectors()[0];
			port = currentConnector.getLocalPort();
			String urlStr = String.format("http://127.0.0.1:%d/%s/", port, contextName);
			if (eval != null) {
				JSObject window = JSObject.getWindow(this);
				// eval is a format string whose %s receives the local URL.
				window.eval(String.format(eval, urlStr));
			} else {
				String callStr = urlStr;
				if (start != null) callStr = String.format(start, urlStr);
				System.out.println(callStr);
				try {
					final AppletContext appContext = getAppletContext();
					System.err.printf("myURL = %s%n", urlStr);
					// Without a target parameter the page opens in "_blank".
					if (target != null) appContext.showDocument(new URL(getDocumentBase(), callStr), target);
					else appContext.showDocument(new URL(getDocumentBase(), callStr), "_blank");
				} catch (NullPointerException e) {
					// Outside a browser the applet has no stub, so getAppletContext throws
					// NullPointerException and the desktop browser opens the URL instead.
					Desktop.getDesktop().browse(new URI(callStr));
				}
			}
		} catch (Exception e) {
			System.err.println("server failed to start:");
			e.printStackTrace(System.err);
		}
	}

}
