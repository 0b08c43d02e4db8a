/*
 * Runs an external command in baseDir, feeds text to its standard input and turns its stdout and
 * stderr into message packets in a ContextBuffer. Every packet is stored first and then pushed to
 * each connected IConnection. Clients can also pull packets by index from the buffer or block
 * until one arrives. Output that contains a newline triggers a scan of the output file and
 * watchDir, and any changes go out as a "watchDir" status packet. The buffer is created in
 * configure, so configure must run before any read, receive or add call.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrivialContext extends AbstractContext {
	protected OutputStream out = null;
	protected ContextBuffer buf;
	
	/**
	 * The buffer is created only on the first call, so configuring again keeps the packets already
	 * stored.
	 */
	public void configure(HashMap<String, String> map) throws IOException{
		super.configure(map);
		if(buf == null){
			buf = new ContextBuffer();
		}
		loadContents();	
	}
	
	/**
	 * Does nothing until exec has opened the process's stdin. The echo packet carries HTML-escaped
	 * text, but the process receives the raw UTF-8 bytes. A failed write is dropped silently.
	 */
	public void write(String str) throws IOException {
		if(out == null){
			return;
		}
		addMessage("ECHO", str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		
		try{
			out.write(str.getBytes("UTF-8")); out.flush();
		}catch(IOException e){
			
		}
		
	}
	
	/**
	 * Closing the process's stdin signals end of input to the child.
	 */
	public void eof() throws IOException {
		if(out == null){
			return;
		}
		try{
			out.close(); 
		}catch(IOException e){
		}
	}

	
	protected Process process = null;    
	
	public void abort() {
		if(process != null){
			process.destroy();
		}
	}
	private boolean running = false;
	/**
	 * A status packet is sent only when the value actually changes, so repeated calls with the
	 * same value add nothing to the buffer.
	 */
	public void setRunning(boolean r){
		if(running != r){
			running = r;
			addStatus("running", ""+r);
		}
	}
	public boolean isRunning(){
		return running;
	}

	// Starts the raw args in baseDir; the caller reads its output.
	public Process exec(String[] args) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.directory(baseDir);
		process = pb.start();
		out = process.getOutputStream();
		return process;
	}

	/**
	 * The reader threads are started after exec and before waitFor, so output is drained while the
	 * process runs. Running is reset in finally, even when the wait is interrupted, which surfaces
	 * as an IOException.
	 */
	public int run(String[] args) throws IOException {
		Process p = exec(args);
		setRunning(true);
		connectStream("STDOUT", p.getInputStream());
		connectStream("ERROR", p.getErrorStream());
		try {
			return p.waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			setRunning(false);
		}
	}

	// Collects the output file and the files in watchDir modified since the last check,
	// keyed by their path relative to baseDir.
	protected HashMap<String, Object> checkWatchedDir() {
		HashMap<String,Object> ret = null;
		if(output != null){
			Long last = watched.get(output);
			File outfile = new File(baseDir, output);
			long mtime = outfile.lastModified();
			// A missing file reports mtime 0, so it never counts as changed. For example, with 100
			// stored and a current mtime of 150, the file is reported and 150 becomes the new
			// baseline.
			if((last == null ? 0L : last.longValue()) < mtime){
				ret = new HashMap<String,Object>();
				watched.put(output, mtime);
				ret.put(output, mtime);
			}
		}
		// Returns null rather than an empty map when nothing changed.
		if(watchDir == null){
			return ret;
		}
		File dir = new File(baseDir, watchDir);
		if(dir.exists() && dir.isDirectory()){
			for(File f: dir.listFiles()){
				String name = f.getName();
				// With watchDir "out", a file a.txt is keyed "out/a.txt". An empty watchDir means
				// baseDir itself, and names stay bare.
				if(watchDir.length() > 0){
					name = watchDir + "/" + name;
				}
				Long last = watched.get(name);
				long mtime = f.lastModified();
				// A file seen for the first time is always reported.
				if(last == null || last < mtime){
					if(ret == null){
						ret = new HashMap<String,Object>();
					}
					watched.put(name, mtime);
					ret.put(name, mtime);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns true when a STDOUT or ERROR packet in the slice holds at least one newline. Callers
	 * use this as the sign that output has reached a line end and files may have changed.
	 */
	private static boolean shouldCheckWatchedDir(ArrayList<HashMap<String,Object>> json) {
		for(HashMap<String,Object> pack: json){
			Object kind = pack.get("kind");
			if(kind == "STDOUT" || kind == "ERROR"){
				if(((String)pack.get("output")).contains("\n")){
					return true;
				}
			}
		}
		return false;
	}
	
	public ArrayList<HashMap<String, Object>> read(int index, int length)
			throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray(index, length);	
		// notifyUpdatedFiles may append a status packet, so the slice is read again to include it.
		if(shouldCheckWatchedDir(ret)){
			notifyUpdatedFiles();
			ret = buf.toJSONArray(index, length);
		}	
		return ret;
	}


	public ArrayList<HashMap<String, Object>> read(int index) throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray(index, -1);
		if(shouldCheckWatchedDir(ret)){
			notifyUpdatedFiles();
			ret = buf.toJSONArray(index, -1);
		}
		return ret;		
	}

	
	public ArrayList<HashMap<String, Object>> read() throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray();
		if(shouldCheckWatchedDir(ret)){
			notifyUpdatedFiles();
			ret = buf.toJSONArray();
		}
		return ret;
	}

	public ArrayList<HashMap<String, Object>> receive() throws IOException {
		return read();
	}

	public ArrayList<HashMap<String, Object>> receive(int begin)
			throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray(begin);
		if(shouldCheckWatchedDir(ret)){
			notifyUpdatedFiles();
			ret = buf.toJSONArray(begin);
		}
		return ret;
	}

	public ArrayList<HashMap<String, Object>> receive(int begin, int num)
			throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray(begin, num);
		if(shouldCheckWatchedDir(ret)){
			notifyUpdatedFiles();
			ret = buf.toJSONArray(begin, num);			
		}
		return ret;		
	}

	/**
	 * Blocks inside the buffer until the given packet exists, and always returns true.
	 */
	public boolean waitForRead(int index) throws IOException {
		buf.waitForPacket(index);
		return true;
	}

	public boolean waitForReceive() throws IOException {
		return waitForReceive(0);
	}

	public boolean waitForReceive(int serial) throws IOException {
		buf.waitForPacket(serial);
		return true;
	}

	// Connect disconnects from its own thread while reader threads send, so the list is copied on write.
	protected List<IConnection> connections = new CopyOnWriteArrayList<IConnection>();
	public synchronized void connect(IConnection conn) {
		connections.add(conn);		
	}
	public void disconnect(IConnection conn) {
		connections.remove(conn);
	}

    
    /**
     * Each newline in a message prompts a watched-file check, so changed files are reported soon
     * after complete output lines appear.
     */
    public void addMessage(String k, String s){
    	HashMap<String,Object> packet = buf.newMessagePacket(k, s);
    	addToBuf(packet);
    	if(s.contains("\n")){
    		 notifyUpdatedFiles();    	
    	}
    }
 
    public void addStatus(String k, Object s){
    	HashMap<String,Object> packet = buf.newStatusPacket(k, s);
    	addToBuf(packet);
    }
    /**
     * Stores the packet before sending it, so a client that reads after receiving a push also
     * finds the packet in the buffer.
     */
    private void addToBuf(HashMap<String,Object> packet) {
    	buf.addPacket(packet);
    	sendPacket(packet);
	}
	/**
	 * A connection whose send fails is skipped without being removed, and delivery continues to
	 * the rest.
	 */
	private void sendPacket(HashMap<String, Object> packet) {
    	for(IConnection conn: connections){
    		try {
				conn.send(packet);
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
    	}
	}
	/**
	 * "watchDir" is overwritten only when something changed, so an older change set stays in
	 * status until a newer one replaces it.
	 */
	public HashMap<String, Object> getStatus() {
		HashMap<String,Object> updated = checkWatchedDir();
		if(updated != null && updated.size() > 0){
			status.put("watchDir", updated);
		}
		status.put("running", running);
		return super.getStatus();
	}
	protected void notifyUpdatedFiles() {
		HashMap<String,Object> updated = checkWatchedDir();
		if(updated != null && updated.size() > 0){
			addStatus("watchDir", updated);
		}
	}
	
	public void connectStream(final String k, final InputStream in){
		connectStream(k, in, null);
	}
	public void connectStream(final String k, final InputStream in, final OutputStream out){
		connectStream(k, in, out, true);
	}
	public void connectStream(final String k, final InputStream in, final OutputStream out, final boolean convert){
		// One reader thread per stream, copying UTF-8 text in chunks of up to 1024 chars. At end of
		// input it closes both the input and the output.
		new Thread(){
			char[] chars = new char[1024];
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			public void run(){
				try {
					for(;;){
						int len = reader.read(chars);
						if(len < 0) {
							in.close();
							if(out != null){
								out.close();
							}
							return;
						}
						String str = new String(chars, 0, len);
						// Escaping applies only to the console echo and the packet. The copy to
						// out, built afresh from chars, stays unescaped.
						if(convert) str = str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
						
						System.out.print(str);
				    	addMessage(k, str);
				    	if(out != null){
				    		out.write(new String(chars, 0, len).getBytes(StandardCharsets.UTF_8));
				    		out.flush();
				    	}
				    	// Yields after each chunk so other threads get a turn between reads.
				    	yield();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public PrintWriter getWriter(final String k){
		return getWriter(k, false);
	}
	/**
	 * close and flush do nothing, and every write becomes its own packet. A PrintWriter that
	 * prints "a" and then a newline therefore produces two packets, and only the second triggers
	 * the file check.
	 */
	public PrintWriter getWriter(final String k, final boolean convert){
		Writer w = new Writer(){
			@Override
			public void close() throws IOException {				
			}

			@Override
			public void flush() throws IOException {				
			}

			@Override
			public void write(String str) throws IOException {
				if(convert) str = str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				System.out.print(str);
		    	addMessage(k, str);
			}

			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				String s = new String(cbuf, off, len);
				write(s);
			}

			@Override
			public void write(String str, int off, int len) throws IOException {
				String s = str.substring(off, off + len);
				write(s);
			}

			@Override
			public void write(int c) throws IOException {
				// Only the low 16 bits of c are kept as a single char.
				write(String.valueOf((char)c));
			}
			
		};
		return new PrintWriter(w);
	}
	
	OutputStream getOutputStream(final String k){
		return getOutputStream(k, false);
	}
	/**
	 * Each write call is decoded from UTF-8 on its own and becomes a separate packet. A
	 * single-byte write is passed on as a one-byte array.
	 */
	OutputStream getOutputStream(final String k, final boolean convert){
		OutputStream os = new OutputStream(){
			@Override
			public void write(int b) throws IOException {
				write(new byte[]{(byte)b});
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				String s = new String(b, off, len, "UTF-8");
				if(convert) s = s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				System.out.print(s);
		    	addMessage(k, s);
			}
		};
		return os;
	}

	
}
