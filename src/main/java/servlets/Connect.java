/*
 * Streams a context's packets to an HTTP client over one long-lived response. Each GET or POST
 * fetches the IContext stored under the servlet-context attribute "context" and registers an
 * IConnection with it. The request thread is then held until a write fails. Every packet the
 * context pushes through send goes out as one JSON line ending in CRLF and is flushed at once.
 * When the wait ends, the connection is removed from the context again.
 */
package servlets;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.IConnection;
import util.IContext;

/**
 * <p>
 * コンテキストに追加されるパケットを、開いたままのレスポンスに1行1JSONで送る。
 * </p>
 */
public class Connect extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Set in init so that every request can look up the shared context attribute.
	 */
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		scontext = config.getServletContext();
	}
	/** 接続元のサーブレット名と Origin を記録する。 */
	public static void checkOrigin(HttpServletRequest request, String name) {
		System.err.printf("%s: Origin=%s%n", name, request.getHeader("Origin"));
	}
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		checkOrigin(request, getServletName());
		IContext context = (IContext) scontext.getAttribute("context");
		response.setContentType("application/json; charset=utf-8");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		final ServletOutputStream out = response.getOutputStream();
		final CountDownLatch closed = new CountDownLatch(1);
		IConnection connection = new IConnection() {
			public synchronized void send(HashMap<String, Object> packet) throws IOException {
				try {
					out.write((JSON.encode(packet) + "\r\n").getBytes("UTF-8"));
					out.flush();
				}
				catch (IOException ex) {
					// 書き込めなければ接続を終える。
					closed.countDown();
					throw ex;
				}
			}
		};
		// 登録してからヘッダを送る。
		synchronized (connection) {
			// send is synchronized on this same object, so a send from another thread waits here
			// until the headers have been flushed.
			context.connect(connection);
			response.flushBuffer();
		}
		try {
			// Only a failed write or an interrupt releases this wait, so a client that hangs up is
			// noticed only at the next send.
			closed.await();
		}
		catch (InterruptedException ex) { /* NOP */ }
		context.disconnect(connection);
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
