package servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

import util.IContext;

public class Exec extends WebSocketServlet {
	private static final long serialVersionUID = 1L;
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		scontext = config.getServletContext();
	}
    // args を空白で区切ってプロセスを起動し、その入出力をWebSocketにつなぐ。
	public WebSocket doWebSocketConnect(final HttpServletRequest request, String protocol) {
		Connect.checkOrigin(request, getServletName());
		String args = request.getParameter("args");
		String [] params = args.split("\\s+");
		IContext context = (IContext) scontext.getAttribute("context");
		final Process p;
		try {
			p = context.exec(params);
		}
		catch (IOException ex) {
			return null;
		}
		if (p == null) return null;
		final OutputStream out = p.getOutputStream();
		final InputStream in = p.getInputStream();
		final InputStream err = p.getErrorStream();
		return new WebSocket.OnTextMessage() {
			public void onOpen(final Connection connection) {
				Thread t1 = new Thread () {
					char [] chars = new char[1024];
					Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
					@Override
					public void run() {
						// 読み込みや送信に失敗しても、終端まで読み続ける。
						while (true) {
							try {
								while (true) {
									int len = reader.read(chars);
									if (len < 0) {
										if (in != null) {
											in.close();
										}
										return;
									}
									String str = new String(chars, 0, len);
									connection.sendMessage(str);
								}
							}
							catch (IOException ex) {}
						}
					}
				};
				Thread t2 = new Thread () {
					char [] chars = new char[1024];
					Reader reader = new InputStreamReader(err, StandardCharsets.UTF_8);
					public void run() {
						// 読み込みや送信に失敗しても、終端まで読み続ける。
						while (true) {
							try {
								while (true) {
									int len = reader.read(chars);
									if (len < 0) {
										if (in != null) {
											err.close();
										}
										return;
									}
									String str = new String(chars, 0, len);
									connection.sendMessage(str);
								}
							}
							catch (IOException ex) {}
						}
					}
				};
				t1.start();
				t2.start();
				new Thread() {
					public void run() {
						try {
							t1.join();
						}
						catch (InterruptedException ex) { /* NOP */ }
						try {
							t2.join();
						}
						catch (InterruptedException ex) { /* NOP */ }
						connection.disconnect();
					}
				}.start();
			}
			public void onClose(int status, String reason) {
				p.destroy();
				try {
					out.close();
				}
				catch (IOException ex) {}
			}
			public void onMessage(String text) {
				try {
					out.write(text.getBytes("UTF-8"));
					out.flush();
				}
				catch (UnsupportedEncodingException ex) {
				}
				catch (IOException ex) {
				}
			}
		};
	}
}
