package servlets;

import check.CheckURI;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.IContext;

/**
 * <p>
 * Save へのPOSTで渡された
 * 複数のファイルを保存する。<br/>
 * </p>
 */
public class Save extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		scontext = config.getServletContext();
	}

	public static HashMap<String,String> contents = null;
	protected void doGet(HttpServletRequest request,
			             HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Referer が許可されていない場合は403を返す。
		if (!checkReferer(request, response)) return;
        IContext context = (IContext) scontext.getAttribute("context");
		response.setContentType("text/html; charset=utf-8");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");		
		String saveParam = request.getParameter("save");
		HashMap<String,String> map = null;
		if (saveParam != null) map = JSON.decode(saveParam);
		else map = new HashMap<String,String>();
		Enumeration<?> parameters = request.getParameterNames();
		// edit:ファイル名 のパラメータも保存対象に加える。
		while (parameters.hasMoreElements()) {
			String param = (String) parameters.nextElement();
			if (param.startsWith("edit:")) {
				String save = request.getParameter(param);
				param = param.substring("edit:".length());
				map.put(param, save);
			}
		}
		// save を１つずつ処理。
		int count = 0;
		boolean failed = false;
		String ret = "";
		for (String param : map.keySet()) {
			count += 1;
			String save = map.get(param);
			String result = context.save(param, save);
			if (result != null) {
			    ret += result;
			    failed = true;
			}
		}
		PrintWriter out = response.getWriter();
		if (!failed) out.printf("\"Compilation Succeeded %d.\"%n", count);
		else out.print(ret);
		out.close();
	}
	/**
	 * <p>
	 * 送り主のチェックをする。
	 * referer が CheckURI で許可されているかを調べる。
	 * </p>
	 */
	static boolean checkReferer(HttpServletRequest request,
                                       HttpServletResponse response) throws IOException {
		String referer = request.getHeader("Referer");
		if (referer == null) {
			String message = "referer null not allowed.";
			System.err.println(message);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
			return false;
		}
		try {
			// 相対の referer はリクエストURIを基準に解決する。
			URI refererURI = new URI(request.getRequestURI()).resolve(new URI(referer));
			if (CheckURI.checkURI(refererURI)) return true;
			else {
				String message = String.format("referer %s not allowed.", referer);
				System.err.println(message);
				response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
				return false;
			}
		}
		catch (URISyntaxException ex) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "impossible.");
			return false;
		}
	}
}
