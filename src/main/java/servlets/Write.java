package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.IContext;

public class Write extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		scontext = config.getServletContext();
	}
	/**
	 * <p>
	 * param, abort, eof, message のいずれかをコンテキストに渡す。
	 * </p>
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Referer のチェック。
		if (!Save.checkReferer(request, response)) return;
		response.setContentType("application/json");
		// Servlet で作成したレスポンスは PrintWriter へ送り、溜まった文字列をフラッシュしなければ出力されない。
		PrintWriter out = response.getWriter();
		try {
            IContext context = (IContext) scontext.getAttribute("context");
            HashMap<String,Object> json;
    		String param = request.getParameter("param");
    		json = (param == null)? null : JSON.decode(param);
    		if (json != null) {
    			context.send(json);
    			out.printf("{}\r\n");
    			return;
    		}
    		String abortS = request.getParameter("abort");
    		boolean abort = abortS != null && (abortS.equalsIgnoreCase("true") || abortS.equalsIgnoreCase("yes"));
    		if (abort) {
    			context.abort();
    			out.printf("{}\r\n");
    			return;
    		}
    		String eofS = request.getParameter("eof");
    		boolean eof = eofS != null && (eofS.equalsIgnoreCase("true") || eofS.equalsIgnoreCase("yes"));
    		if (eof) {
    			context.eof();
    			out.printf("{}\r\n");
    			return;
    		}
    		/* JSON が無い場合は message を一行として書き込む。 */
    		String message = request.getParameter("message");
    		if (message != null) {
    			context.write(String.format("%s%n", message));
    			out.printf("{}\r\n");
    			return;
    		}
    		System.err.println("Write: no effective parameter");
		}
		catch (NullPointerException ex) {
	        response.setHeader("Connection", "Keep-Alive");
	        response.setHeader("Cache-Control", "no-cache");
	        response.setHeader("Pragma", "no-cache");
	        ex.printStackTrace();
		    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<span style='color:red'>Null Pointer Exception.</span>");
		}
		finally {
			out.close();
		}
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
