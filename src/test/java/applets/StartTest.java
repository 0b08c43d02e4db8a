package applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.Servers.request;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import support.Servers;

/** The command line start, the context's creation and the servlets that need no running program. */
public class StartTest {

	@Test
	public void startServesDownloadedSources() throws Exception {
		String url = Servers.startMain();
		assertEquals("{\"running\":false}\r\n", request(url + "GetStatus").body);
		Servers.Reply view = request(url + "View?path=notes/readme.txt");
		assertEquals(200, view.status);
		// The served bytes must match the origin's copy of the file, which shows that the sources
		// were fetched through the proxy setting.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/site/WappenLite/notes/readme.txt"))), view.body);
		// Both an absolute path and a path that climbs out with .. are refused with 403.
		assertEquals(403, request(url + "View?path=/etc/passwd").status);
		assertEquals(403, request(url + "View?path=notes/../../x").status);
		assertEquals(200, request(Servers.startMain() + "View?path=hello.txt&wappen.baseURL=./").status);
	}

	@Test
	public void contextCreationFailsWithUnknownClassOrRefusedSource() throws Exception {
		String unknown = Servers.startMain() + "GetStatus?wappen.class=no.SuchContext";
		// The preflight for a context class that does not exist still succeeds and echoes the
		// Origin, while the real request then fails with 500.
		HttpResponse<Void> preflight = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).proxy(HttpClient.Builder.NO_PROXY).build()
			.send(HttpRequest.newBuilder(URI.create(unknown)).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
				.header("Origin", "http://host1.example").header("Access-Control-Request-Method", "POST").build(),
				HttpResponse.BodyHandlers.discarding());
		assertEquals(200, preflight.statusCode());
		assertEquals("http://host1.example", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals(500, request(unknown).status);
		assertEquals(500, request(Servers.startMain() + "GetStatus?wappen.sources=http://elsewhere.example/WappenLite/x.txt").status);
	}

	@Test
	public void loginStartsTheContextAndRedirects() throws Exception {
		String url = Servers.startMain();
		assertEquals("{}", request(url + "Login?account=a&passwd=b").body.trim());
		// The url parameter is encoded twice. The container turns %253d into %3d, the redirect
		// then gives '=', and referer is appended with '&' because a query is already present.
		Servers.Reply redirect = request(url + "Login?account=a&passwd=b&url=http://host1.example/WappenLite/p%3Fx%253d1%2526y%253d2&referer=r");
		assertEquals(302, redirect.status);
		assertEquals("http://host1.example/WappenLite/p?x=1&y=2&referer=r", redirect.body);
		// A relative url resolves against the webapp. The referer, decoded once by the container,
		// is percent-encoded again in the Location.
		redirect = request(url + "Login?account=a&passwd=b&url=GetStatus&referer=" + Servers.PAGE + "%3Fa%3D1%26b%3D2");
		assertEquals(url + "GetStatus?referer=http%3A%2F%2Fhost1.example%2FWappenLite%2Fpage.html%3Fa%3D1%26b%3D2", redirect.body);
		assertEquals(403, request(url + "Login?account=a&passwd=b&url=http://elsewhere.example/").status);
	}

	@Test
	public void configureLoadsOnlyAChangedConfig() throws Exception {
		String url = Servers.startMain() + "Configure?";
		String referer = "&referer=" + Servers.PAGE;
		// Loading config.json answers true the first time and false when the config is unchanged;
		// a request without config gets 400.
		assertEquals("true", request(url + "config=config.json" + referer).body.trim());
		assertEquals("false", request(url + "config=config.json" + referer).body.trim());
		assertEquals(400, request(url + "referer=x").status);
		assertEquals(403, request(url + "config=config.json&config.sources=http://elsewhere.example/WappenLite/x.txt" + referer).status);
	}

	@Test
	public void saveWritesFilesThatViewReturns() throws Exception {
		String url = Servers.startMain();
		String save = url + "Save?edit:new.txt=saved%20text&save=%7B%22watch/w.txt%22:%22w%22%7D";
		assertEquals(403, request(save, "Referer", "http://elsewhere.example/WappenLite/").status);
		// Two files are saved, one from the edit: parameter and one from the save JSON map, hence
		// the count 2.
		assertEquals("\"Compilation Succeeded 2.\"", request(save, "Referer", Servers.PAGE).body.trim());
		assertEquals("saved text", request(url + "View?path=new.txt").body);
		assertTrue(request(url + "GetStatus").body.contains("\"watch/w.txt\""));
	}
}
