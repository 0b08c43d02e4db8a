/*
 * Gives each context its own working directory under the system temp directory and manages project
 * files there. initialize, reached through configure, must run before any load, download, save,
 * upload or wait call, since it sets the base URL, the source, hidden and jar lists and the
 * content cache. loadContents fetches every listed entry relative to the base URL into baseDir and
 * builds the classpath from the jars. The load, save, delete and rename methods keep the files on
 * disk, the content cache and the sources array in step. send sends the client commands on to
 * these methods, and waitForLoad lets a thread block until contentChangeNotify reports a change.
 */
package util;

import check.CheckURI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import net.arnx.jsonic.JSON;

public abstract class AbstractContext implements IContext {
    protected HashMap<String, Object> status;
    protected HashMap<String, String> properties;
    protected String baseURL;
    protected File baseDir = null;
    protected HashMap<String, String> content;
    protected boolean contentChanged = false;
    /**
     * Local path to the URL it was last downloaded from; the download methods use it to skip
     * fetching the same URL to the same place again.
     */
    protected HashMap<String, URL> origin;
    protected String[] sources = null;
    protected String[] hiddens = null;
    protected String[] jars = null;
    /**
     * Grows by one canonical jar path plus File.pathSeparator for each jar downloaded, so it
     * always ends with a separator once any jar is present.
     */
    protected String classpath = "";
    protected String output = null;
    protected String upload = null;
    protected String encoding = null;
    protected String watchDir = null;
    protected HashMap<String, Long> watched;

    protected AbstractContext() {
	status = new HashMap<String, Object>();
	// The directory is created here, before configure, so initialize can create watchDir inside
	// it.
	mkWorkingDir();
    }

    private void mkWorkingDir() {
	String tmp = System.getProperty("java.io.tmpdir");
	long time = System.currentTimeMillis();
	// The name is "Project" followed by 15 digits: two each for year, month, day, hour, minute and
	// second, then three for milliseconds.
	String name = String.format("Project%1$ty%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", time);

	baseDir = new File(tmp, name);
	baseDir.mkdirs();
    }

    /**
     * Every path that comes from outside goes through this check before a file is touched; an
     * IOException while canonicalizing counts as outside.
     */
    private boolean isInsideBaseDir(final File f) {
	try {
	    String base = baseDir.getCanonicalPath();
	    String target = f.getCanonicalPath();
	    // The separator is added before the prefix test so that a sibling such as base + "other"
	    // is not taken as inside; ".." segments are already resolved by getCanonicalPath.
	    return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	} catch (IOException e) {
	    return false;
	}
    }

    protected void initialize(final HashMap<String, String> map) throws IOException {
	properties = map;
	baseURL = properties.get("baseURL");

	// Calling configure again drops the download history, the content cache and the watch
	// timestamps.
	origin = new HashMap<String, URL>();
	String wappenSources = properties.get("sources");
	if (wappenSources != null) {
	    // Lists are separated by whitespace, so "a.txt  b.txt" gives two entries; an absent key
	    // gives an empty array rather than null.
	    sources = wappenSources.split("\\s+");
	} else {
	    sources = new String[0];
	}
	String wappenHiddens = properties.get("hiddens");
	if (wappenHiddens != null) {
	    hiddens = wappenHiddens.split("\\s+");
	} else {
	    hiddens = new String[0];
	}
	String wappenJars = properties.get("jars");
	if (wappenJars != null) {
	    jars = wappenJars.split("\\s+");
	} else {
	    jars = new String[0];
	}
	output = properties.get("output");
	upload = properties.get("upload");
	encoding = properties.get("encoding");
	watchDir = properties.get("watchDir");
	if (watchDir != null) {
	    new File(baseDir, watchDir).mkdirs();
	}
	content = new HashMap<String, String>();
	watched = new HashMap<String, Long>();
    }

    @Override
    public void configure(final HashMap<String, String> map) throws IOException {
	initialize(map);
    }

    @Override
    public void eof() throws IOException {
    }

    @Override
    public void load(final Appendable out) throws IOException {
	for (String path : sources) {
	    if (content.get(path) == null) {
		StringBuilder sb = new StringBuilder();
		File f = new File(this.baseDir, path);
		// A missing or out-of-base source is skipped silently and gets no entry in the JSON.
		if (isInsideBaseDir(f) && f.exists()) {
		    BufferedReader br = new BufferedReader(new FileReader(f));
		    String line;
		    while ((line = br.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		    }
		    br.close();
		    content.put(path, sb.toString());
		}
	    }
	}
	// Encodes the whole cache as a JSON object of path to text, so entries added by saveContents
	// or rename are included too.
	JSON.encode(content, out);
    }

    @Override
    public String load() throws IOException {
	StringBuilder sb = new StringBuilder();
	load(sb);
	return sb.toString();
    }

    @Override
    public void load(final String path, final Appendable out) throws IOException {
	if (content.get(path) == null) {
	    File f = new File(baseDir, path);
	    // Unlike the bulk load, a single missing file is an error.
	    if (!isInsideBaseDir(f) || !f.exists()) {
		throw new IOException("Invalid path: " + path);
	    }

	    BufferedReader br = new BufferedReader(new FileReader(f));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    while ((line = br.readLine()) != null) {
		out.append(line);
		out.append("\n");
		sb.append(line);
		sb.append("\n");
	    }
	    br.close();
	    content.put(path, sb.toString());
	} else {
	    // A cached entry is returned as it is, including text stored by saveContents that may not
	    // match the file line for line.
	    out.append(content.get(path));
	}
    }

    @Override
    public String load(final String path) throws IOException {
	StringBuilder sb = new StringBuilder();
	load(path, sb);
	return sb.toString();
    }

    protected void loadContents() throws IOException {
	for (String path : sources) {
	    // Sources are fetched as text and hiddens and jars as bytes; entries use the same
	    // "local@remote" form described in downloadBinaryFileWithPath.
	    downloadTextFileWithPath(path);
	}
	for (String path : hiddens) {
	    downloadBinaryFileWithPath(path);
	}
	for (String path : jars) {
	    File f;
	    // A null return means the jar was already fetched from the same URL, so it is not added to
	    // the classpath a second time.
	    if ((f = downloadBinaryFileWithPath(path)) != null) {
		classpath += f.getCanonicalPath() + File.pathSeparator;
	    }
	}
    }

    protected File downloadBinaryFileWithPath(final String path) throws MalformedURLException, IOException,
	    FileNotFoundException {
	URL baseUrl = new URL(baseURL);
	String rPath, lPath;
	int pos;

	// "local@remote" maps a remote path to a different local path
	if ((pos = path.indexOf('@')) < 0) {
	    rPath = path;
	    lPath = path;
	} else {
	    lPath = path.substring(0, pos);
	    // For "lib/a.jar@dist/b.jar" the remote "dist/b.jar" is stored locally as "lib/a.jar";
	    // only the first '@' splits.
	    rPath = path.substring(pos + 1);
	}
	// rPath is resolved against baseURL by the usual relative-URL rules, so the last segment of
	// the base path is replaced unless the base ends with "/".
	URL url = new URL(baseUrl, rPath);

	URL previous = origin.get(lPath);
	if (previous != null && previous.equals(url)) {
	    // Null tells the caller that nothing was downloaded.
	    return null;
	}
	File f = new File(baseDir, lPath);
	if (!isInsideBaseDir(f)) {
	    throw new IOException("Invalid path: " + lPath);
	}
	// Intermediate directories of a nested local path are created first, because the temporary
	// file is written beside the target.
	f.getParentFile().mkdirs();
	downloadBinaryFile(url, f);
	origin.put(lPath, url);
	return f;
    }

    protected static void downloadBinaryFile(final URL url, final File f) throws IOException, FileNotFoundException {
	try {
	    // The URL is passed to CheckURI before any connection is opened; a rejected or unparsable
	    // URL is logged and turned into an IOException.
	    if (!CheckURI.checkURI(url.toURI())) {
		String message = String.format("Illegal URL %s", url.toExternalForm());
		System.err.println(message);
		throw new IOException(message);
	    }
	} catch (URISyntaxException e) {
	    String message = String.format("Illegal URL %s", url.toExternalForm());
	    System.err.println(message);
	    throw new IOException(message);
	}

	InputStream uin = url.openStream();
	// Writing to a ".tmp" sibling and renaming at the end means an exception during transfer
	// leaves any earlier copy of f in place.
	File ftmp = new File(f.getCanonicalPath() + ".tmp");
	FileOutputStream fout = new FileOutputStream(ftmp);

	byte[] buf = new byte[1024];
	int len;
	try {
	    while ((len = uin.read(buf)) >= 0) {
		fout.write(buf, 0, len);
	    }
	} finally {
	    uin.close();
	    fout.close();
	}
	if (f.exists()) {
	    f.delete();
	}
	ftmp.renameTo(f);
    }

    protected File downloadTextFileWithPath(final String path) throws MalformedURLException, IOException,
	    FileNotFoundException {
	URL baseUrl = new URL(baseURL);
	String rPath, lPath;
	int pos;

	// "local@remote" maps a remote path to a different local path
	if ((pos = path.indexOf('@')) < 0) {
	    rPath = path;
	    lPath = path;
	} else {
	    lPath = path.substring(0, pos);
	    rPath = path.substring(pos + 1);
	}
	// Resolves the remote path and checks the cache exactly as downloadBinaryFileWithPath does;
	// only the transfer differs.
	URL url = new URL(baseUrl, rPath);

	URL previous = origin.get(lPath);
	if (previous != null && previous.equals(url)) {
	    return null;
	}
	File f = new File(baseDir, lPath);
	if (!isInsideBaseDir(f)) {
	    throw new IOException("Invalid path: " + lPath);
	}
	f.getParentFile().mkdirs();
	downloadTextFile(url, f);
	origin.put(lPath, url);
	return f;
    }

    protected static void downloadTextFile(final URL url, final File f) throws IOException {
	try {
	    if (!CheckURI.checkURI(url.toURI())) {
		String message = String.format("Illegal URL %s", url.toExternalForm());
		System.err.println(message);
		throw new IOException(message);
	    }
	} catch (URISyntaxException e) {
	    String message = String.format("Illegal URL %s", url.toExternalForm());
	    System.err.println(message);
	    throw new IOException(message);
	}

	// Both reading and writing use the platform default charset, and every line ending, including
	// a final missing one, becomes a single '\n'.
	BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
	File ftmp = new File(f.getCanonicalPath() + ".tmp");

	FileWriter fw = new FileWriter(ftmp);
	String line;
	try {
	    while ((line = br.readLine()) != null) {
		fw.append(line);
		fw.append('\n');
	    }
	} finally {
	    br.close();
	    fw.close();
	}
	if (f.exists()) {
	    f.delete();
	}
	ftmp.renameTo(f);
    }

    @Override
    public ArrayList<HashMap<String, Object>> read() throws IOException {
	// The no-argument read starts from index 0.
	return read(0);
    }

    @Override
    public void reset() {
    }

    protected String findJavaExecutable() {
	String home = System.getProperty("java.home");
	// Tried in order, covering both a JDK layout and a JRE nested inside a JDK, with and without
	// the Windows suffix.
	String[] candidates = { "bin/java", "bin/java.exe", "jre/bin/java", "jre/bin/java.exe" };
	for (String can : candidates) {
	    File f = new File(home, can);
	    if (f.exists()) {
		try {
		    return f.getCanonicalPath();
		} catch (IOException e) {
		}
	    }
	}
	// Falls back to the bare command name, which is then looked up on the PATH when a process is
	// launched.
	return "java";
    }

    protected void uploadFile(final String path, final String upload) throws IOException {
	URL uploadURL = new URL(new URL(baseURL), upload);
	URLConnection urlCon = uploadURL.openConnection();
	urlCon.setDoOutput(true);
	urlCon.setUseCaches(false);

	urlCon.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", defaultBoundary));

	byte[] bytes = new byte[1024];
	DataOutputStream dos = new DataOutputStream(urlCon.getOutputStream());

	// A null encoding makes the part copy the file's raw bytes; a missing or out-of-base file adds
	// no part, so only the closing boundary is sent.
	uploadSingleFile(path, dos, bytes, null);

	// The closing delimiter has the boundary followed by "--", as multipart/form-data requires.
	dos.writeBytes(String.format("\r\n--%s--\r\n", defaultBoundary));

	dos.close();

	BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
	String result = br.readLine();
	// The server must answer "success" on its first line; otherwise the remaining lines are echoed
	// to stderr and joined into the exception message, leaving out the first line.
	if (!"success".equals(result)) {
	    String line;
	    StringBuilder sb = new StringBuilder();
	    while ((line = br.readLine()) != null) {
		sb.append(line);
		System.err.printf("%s%n", line);
	    }
	    br.close();
	    throw new IOException(sb.toString());
	}
	br.close();
    }

    protected void uploadSingleFile(final String path, final DataOutputStream dos, final byte[] bytes,
	    final String encoding) throws IOException, FileNotFoundException {
	uploadSingleFile(path, "text/plain", dos, bytes, encoding);
    }

    protected void uploadSingleFile(final String path, final String mimetype, final DataOutputStream dos,
	    final byte[] bytes, final String encoding) throws IOException, FileNotFoundException {
	File f = new File(baseDir, path);
	if (!isInsideBaseDir(f) || !f.exists()) {
	    return;
	}
	dos.writeBytes(String.format("\r\n--%s\r\n", defaultBoundary));
	dos.writeBytes(String.format("content-disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", path,
		f.getCanonicalPath()));
	dos.writeBytes(String.format("Content-Type: %s\r\n\r\n", mimetype));
	if (encoding == null) {
	    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
	    int len;
	    // The buffer must hold at least 1024 bytes, since that length is passed to every read.
	    while ((len = bis.read(bytes, 0, 1024)) != -1) {
		dos.write(bytes, 0, len);
	    }
	    bis.close();
	} else {
	    String line;
	    BufferedReader r = new BufferedReader(new FileReader(f));
	    while ((line = r.readLine()) != null) {
		// With an encoding, lines are read in the default charset, given CRLF endings and
		// re-encoded in the requested charset.
		line = String.format("%s\r\n", line);
		dos.write(line.getBytes(encoding));
	    }
	    r.close();
	}
	dos.flush();
    }

    protected File saveContents(final String path, final String contents) throws IOException {
	File f = new File(this.baseDir, path);
	if (!isInsideBaseDir(f)) {
	    throw new IOException("Invalid path: " + path);
	}
	// The cache is updated before the write, so a later load returns exactly this text.
	content.put(path, contents);
	FileWriter fw = new FileWriter(f);
	fw.append(contents);
	fw.close();
	int i, j;
	for (i = 0; i < sources.length; i++) {
	    String n = sources[i];
	    if (n.equals(path)) {
		break;
	    }
	}
	// A path not yet listed is appended, e.g. sources {"a"} after saving "b" becomes {"a", "b"},
	// so the bulk load includes it from then on.
	if (i == sources.length) {
	    String[] newSources = new String[sources.length + 1];
	    for (j = 0; j < sources.length; j++) {
		newSources[j] = sources[j];
	    }
	    newSources[j] = path;
	    sources = newSources;
	}
	return f;
    }

    @Override
    public String save(final String path, final String contents) throws IOException {
	saveContents(path, contents);
	// Always null here, so save(HashMap) builds an empty string unless a subclass returns
	// messages.
	return null;
    }

    @Override
    public String save(final HashMap<String, String> json) throws IOException {
	final StringBuilder sb = new StringBuilder();
	for (String name : json.keySet()) {
	    String contents = json.get(name);
	    // Entries with null contents are ignored, not deleted.
	    if (contents != null) {
		String result = save(name, contents);
		if (result != null) {
		    sb.append(result);
		}
	    }
	}
	return sb.toString();
    }

    protected void delete(final String path) {
	File f = new File(baseDir, path);
	if (!isInsideBaseDir(f)) {
	    return;
	}
	content.remove(path);
	f.delete();
	int i, j;
	for (i = 0; i < sources.length; i++) {
	    String name = sources[i];
	    if (name.equals(path)) {
		break;
	    }
	}
	// Only the first match is removed: sources {"a", "b", "c"} after deleting "b" gives i = 1 and
	// the new array {"a", "c"}.
	if (i < sources.length) {
	    String[] newSources = new String[sources.length - 1];
	    for (j = 0; j < i; j++) {
		newSources[j] = sources[j];
	    }
	    for (j = i + 1; j < sources.length; j++) {
		newSources[j - 1] = sources[j];
	    }
	    sources = newSources;
	}
    }

    protected void rename(final String path1, final String path2) {
	File f = new File(baseDir, path1);
	File g = new File(baseDir, path2);
	if (!isInsideBaseDir(f) || !isInsideBaseDir(g)) {
	    return;
	}
	String c = content.remove(path1);
	// If path1 was never cached, path2 gets a null value, which the bulk load treats as uncached
	// and reads again from disk.
	content.put(path2, c);
	f.renameTo(g);
	for (int i = 0; i < sources.length; i++) {
	    String name = sources[i];
	    if (name.equals(path1)) {
		// The entry is replaced in place, so the source order stays the same.
		sources[i] = path2;
		break;
	    }
	}
    }

    @Override
    public boolean start(final String account, final String passwd) throws IOException {
	return true;
    }

    @Override
    public boolean stop() throws IOException {
	return true;
    }

    @Override
    public int run(final String[] args) throws IOException {
	return 0;
    }

    @Override
    public Process exec(final String[] args) throws IOException {
	return null;
    }

    @Override
    public void view(final String path, final OutputStream out) throws IOException {
	File f = new File(baseDir, path);
	if (!isInsideBaseDir(f)) {
	    throw new IOException("Invalid path: " + path);
	}
	// A missing file raises FileNotFoundException here, and the stream passed in is closed after a
	// full copy, so the caller cannot write to it afterwards.
	FileInputStream in = new FileInputStream(f);
	byte[] buf = new byte[1024];
	int len;
	try {
	    while ((len = in.read(buf)) >= 0) {
		out.write(buf, 0, len);
	    }
	} finally {
	    in.close();
	}
	out.close();
    }

    @Override
    public boolean waitForLoad() throws IOException {
	try {
	    synchronized (content) {
		// The loop guards against spurious wakeups, and clearing the flag inside the lock means
		// each notification releases only one wait.
		while (!contentChanged) {
		    content.wait();
		}
		contentChanged = false;
		return true;
	    }
	} catch (InterruptedException e) {
	    // An interrupt ends the wait with false instead of propagating.
	    return false;
	}
    }

    protected void contentChangeNotify() {
	contentChanged = true;
	synchronized (content) {
	    // notify wakes only a single waiting thread.
	    content.notify();
	}
    }

    @Override
    public boolean waitForRead() throws IOException {
	return waitForRead(0);
    }

    @Override
    public boolean waitForRead(final int index) throws IOException {
	// Returns false, meaning no output is available, unless a subclass overrides it.
	return false;
    }

    @Override
    public HashMap<String, Object> getStatus() {
	return status;
    }

    @Override
    public boolean isAuthenticationNecessary() {
	return false;
    }

    @Override
    public void send(final HashMap<String, Object> json) throws IOException {
	String path;
	String abort;
	String eof;
	String message;

	// Commands are applied in a fixed order (delete, rename, abort, eof, message), and each value
	// is cast to the type it is expected to have.
	if ((path = (String) json.get("delete")) != null) {
	    delete(path);
	}

	@SuppressWarnings("unchecked")
	ArrayList<String> ren = (ArrayList<String>) json.get("rename");
	// A rename list needs at least two elements, old path then new path; extra elements are
	// ignored.
	if (ren != null && ren.size() > 1) {
	    rename(ren.get(0), ren.get(1));
	}

	if ((abort = (String) json.get("abort")) != null
		&& (abort.equalsIgnoreCase("true") || abort.equalsIgnoreCase("yes"))) {
	    abort();
	}
	if ((eof = (String) json.get("eof")) != null && (eof.equalsIgnoreCase("true") || eof.equalsIgnoreCase("yes"))) {
	    eof();
	}
	if ((message = (String) json.get("message")) != null) {
	    // The message is sent to write with the platform line separator appended.
	    write(String.format("%s%n", message));
	}
    }
}
