/*
 * Stand-in for the browser's Java plug-in that hosted applets.Main on a page of the origin site: a frame
 * holding the applet, a stub with the page's document base and the wappen.* parameters, and an applet
 * context whose showDocument only prints what it is asked to open. It does the host's part and no more.
 *
 * java -cp "target/classes:target/dependency/*" examples/AppletHost.java DOCUMENT-BASE [wappen.NAME=VALUE ...]
 */
import applets.Main;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;

/**
 * Runs applets.Main outside a browser. The first argument becomes the document base, and every
 * later name=value argument becomes an applet parameter. An AppletStub and an AppletContext built
 * from these are attached, and the applet is then initialised and started inside a JFrame. The
 * stub gives the same URL for the document base and the code base, and always reports itself
 * active. The context only prints showDocument targets and status text, and never supplies images,
 * audio clips, other applets or streams.
 */
@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		final URL documentBase = new URL(args[0]);
		final HashMap<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			// Only the first '=' splits the argument, so wappen.a=b=c gives the name wappen.a and
			// the value b=c.
			int eq = args[i].indexOf('=');
			parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final AppletContext context = new AppletContext() {
			public void showDocument(URL url) {
				// The one-argument form is printed with the target _self.
				showDocument(url, "_self");
			}
			public void showDocument(URL url, String target) {
				System.out.printf("showDocument %s %s%n", url, target);
			}
			public void showStatus(String status) {
				System.out.println(status);
			}
			public AudioClip getAudioClip(URL url) {
				return null;
			}
			public Image getImage(URL url) {
				return null;
			}
			public Applet getApplet(String name) {
				return null;
			}
			public Enumeration<Applet> getApplets() {
				return Collections.emptyEnumeration();
			}
			public void setStream(String key, InputStream stream) {
			}
			public InputStream getStream(String key) {
				return null;
			}
			public Iterator<String> getStreamKeys() {
				return Collections.emptyIterator();
			}
		};
		Main applet = new Main();
		// The stub must be in place before init, because Applet reads its parameters and document
		// base through the stub.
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
				return context;
			}
			public void appletResize(int width, int height) {
			}
		});
		JFrame frame = new JFrame("applets.Main");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		// init and start run only after the applet is in the frame, and pack comes after them, so
		// the frame is sized around whatever components init added.
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}
}
