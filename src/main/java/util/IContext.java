package util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A context holds a project's sources and runs commands on them. Connections read its outputs and
 * messages by index and push input, saves and commands back to it.
 */
public interface IContext {
    /**
     * The multipart boundary used by uploads. It starts each part and closes the body as "--" plus
     * this value plus "--". Its text must not occur inside any part's content, or the server will
     * split the body at that point.
     */
    public final static String defaultBoundary = "----------------3243F6A8885A308D31319";
    /**
     * setting a configuration for this context
     */
    public void configure(final HashMap<String, String> map) throws IOException;
    /**
     * to refer new outputs
     */
    public ArrayList<HashMap<String, Object>> read() throws IOException;
    /**
     * from the index.
     */
    public ArrayList<HashMap<String, Object>> read(final int index) throws IOException;
    /**
     * the index can be specified.
     */
    public ArrayList<HashMap<String, Object>> read(final int index, final int max) throws IOException;
    /**
     * wait for new outputs and return true. return false on error.
     */
    public boolean waitForRead() throws IOException;
    /**
     * wait after the index. return false on error.
     */
    public boolean waitForRead(final int index) throws IOException;
    /**
     * to refer new messages
     */
    public ArrayList<HashMap<String, Object>> receive() throws IOException;
    /**
     * from the index.
     */
    public ArrayList<HashMap<String, Object>> receive(final int index) throws IOException;
    /**
     * the index can be specified.
     */
    public ArrayList<HashMap<String, Object>> receive(final int index, final int max) throws IOException;
    /**
     * wait for new messages and return true. return false on error.
     */
    public boolean waitForReceive() throws IOException;
    /**
     * wait after the index. return false on error.
     */
    public boolean waitForReceive(final int index) throws IOException;
    /**
     * reset and discard all outputs referred.
     */
    public void reset() throws IOException;
    /**
     * the connection try to connect to this context.
     */
    public void connect(IConnection conn);
    /**
     * the connection try to disconnect from this context.
     */
    public void disconnect(IConnection conn);
    /**
     * external input event may come from the connection.
     */
    public void write(final String message) throws IOException;
    /**
     * set eof.
     */
    public void eof() throws IOException;
    /**
     * abort the command being performed on the context.
     */
    public void abort();
    /**
     * send a JSON data, which may contain a message, eof, or a command.
     */
    public void send(final HashMap<String, Object> json) throws IOException;
    /**
     * run a program synchronously with the arguments of 'args'.
     */
    public int run(final String[] args) throws IOException;
    /**
     * execute a command with the arguments of 'args', which is raw arguments.
     */
    public Process exec(final String[] args) throws IOException;
    /**
     * view a content of a file path.
     */
    public void view(final String path, final OutputStream out) throws IOException;
    /**
     * load contents and write them to a Appendable, in JSON format.
     */
    public void load(final Appendable out) throws IOException;
    /**
     * load contents and return the string representation, in JSON format.
     */
    public String load() throws IOException;
    /**
     * load a source and write to appendable 'out'.
     */
    public void load(final String path, final Appendable out) throws IOException;
    /**
     * load a source and return the string representation.
     */
    public String load(final String path) throws IOException;
    /**
     * wait until contents change.
     */
    public boolean waitForLoad() throws IOException;
    /**
     * save a source.
     */
    public String save(final String path, final String contents) throws IOException;
    /**
     * check whether an authentication is necessary or not.
     */
    public boolean isAuthenticationNecessary();
    /**
     * authenticate.
     */
    public boolean start(final String account, final String passwd) throws IOException;
    /**
     * stop and quit.
     */
    public boolean stop() throws IOException;
    /**
     * get the latest status.
     */
    public HashMap<String, Object> getStatus();
    /**
     * save contents from a JSON data
     */
    public String save(final HashMap<String, String> json) throws IOException;
}
