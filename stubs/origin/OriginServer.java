/*
 * Stand-in for the origin web site (http://host1.example/, host2, host3 in check.CheckURI): a static file
 * server for a folder. Nothing resolves those hosts here, so the JVM that downloads from them sets
 * http.proxyHost/http.proxyPort to this server, which answers each proxy-form request by its path.
 */
package origin;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class OriginServer {

	// Serves dir on port (0: a free one) and returns the started server.
	public static Server start(int port, String dir) throws Exception {
		Server server = new Server(port);
		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(dir);
		files.setDirectoriesListed(false);
		server.setHandler(files);
		server.start();
		return server;
	}

	// args: [port [folder]]; the default folder is stubs/site.
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Server server = start(port, args.length > 1 ? args[1] : "stubs/site");
		System.out.printf("origin stand-in on port %d%n", server.getConnectors()[0].getLocalPort());
		server.join();
	}
}
