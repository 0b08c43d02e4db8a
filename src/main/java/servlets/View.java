package servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/** path で指定されたファイルの内容を返す。
 */
public class View extends HttpServlet {
	private static final long serialVersionUID = 1L;	
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		scontext = config.getServletContext();
	}
	protected void doGet(HttpServletRequest request,
			             HttpServletResponse response) throws ServletException, IOException {
		String path = request.getParameter("path");
		if (path == null || !safePath(path)) {
			System.err.printf("Invalid path %s%n", path);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid path");
			return;
		}
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		String type = fileNameMap.getContentTypeFor(path);
		response.setContentType(type);
		IContext context = (IContext) scontext.getAttribute("context");
		OutputStream out = response.getOutputStream();
		context.view(path, out);
	}
	/** ../ 等混ぜて元のディレクトリを脱出する攻撃を排除する。
	 */
	private boolean safePath(String path) {
		if (path.startsWith("/") || path.startsWith("\\")) return false;
		String [] dirs = path.split("/|\\\\");
		for (String dir : dirs) {
			if (dir.equals("..")) return false;
		}
		return true;
	}
	protected void doPost(HttpServletRequest request,
			              HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
