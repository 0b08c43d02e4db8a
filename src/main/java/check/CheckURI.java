/*
 * Accepts a URI only when its normalized text starts with one of the listed origins and its path
 * contains "WappenLite"; any other input returns false.
 */
package check;

import java.net.URI;

public class CheckURI {

	private static final String[] myHosts = {
		"http://host1.example/",
		"http://host2.example/",
		"http://host3.example/",
	};
	private static final String myName = "WappenLite";
	/**
	 * このクラスのOrigin上のパスが正しい場合はtrue,正しくないならfalseを返す
	 * @param uri 検査するURI
	 */
	public static final boolean checkURI(URI uri) {
			// PathがmyNameを含むすべてのmyHosts内のオリジンのアプレットは可.
		uri = uri.normalize();
		String uriStr = uri.toString();
		for (String u: myHosts) {
			if (uriStr.startsWith(u)) {
				if (uri.getPath().contains(myName)) return true;
			}
		}
		return false;
	}

}
