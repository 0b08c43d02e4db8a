package servlets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Objects;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.IContext;

/**
 * @see Login#doPost(HttpServletRequest, HttpServletResponse)
 * 任意のURLからwappenが設定できる。
 */
public class Configure extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		scontext = config.getServletContext();
	}
    /**
     * <p>
     * config または json で渡された設定をコンテキストに反映する。
     * 設定が前回と同じなら false、反映したら true を返す。
     * </p>
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
	protected void doPost(HttpServletRequest request,
			              HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html; charset=utf-8");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");		
		String config = request.getParameter("config");
		String expr = request.getParameter("json");
		if (config == null && expr == null) {
			System.err.println("Configure: Either config or json must be specified.");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String referer = request.getParameter("referer");
        if (referer == null) referer = request.getHeader("Referer");
		// config→json→referer(baseURL)の順
		HashMap<String,String> env = null; // == config
		URL configURL;
        if (config != null) {
			URL relativeURL;
			// config は referer からの相対URLとして解決する。
			if (referer != null) {
				relativeURL = new URL(new URL(referer), config);
			}
			else relativeURL = new URL(config);
			Reader rd = new InputStreamReader(relativeURL.openStream(), "UTF-8");
			try {
				env = JSON.decode(rd);
			}
			finally {
				rd.close();
			}
			configURL = relativeURL;
		}
		else {
			if (expr != null) env = JSON.decode(expr);
			configURL = referer != null ? new URL(referer) : null;
		}
		if (env == null) env = new HashMap<String,String>();
		// config.xxx のパラメータで設定を上書きする。
		Enumeration<?> enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String next = (String) enumeration.nextElement();
			if (next.startsWith("config.")) {
				String value = request.getParameter(next);
				next = next.substring("config.".length());
				env.put(next, value);
			}
		}
		// baseURL の記述がないときはconfig.jsonのURIを設定する。
		String baseURLString;
		if (env.containsKey("baseURL")) baseURLString = env.get("baseURL");
		else {
			baseURLString = configURL.toExternalForm();
			env.put("baseURL", baseURLString);
		}
		try {
			// baseURLが絶対URLか調べるためのテスト。
			new URL(baseURLString);
		}
		catch (MalformedURLException ex) {
			if (config != null) {
				URL absolute = new URL(configURL, baseURLString);
				env.put("baseURL", absolute.toExternalForm());
			}
			else if (referer != null) {
				URL absolute = new URL(new URL(referer), baseURLString);
				env.put("baseURL", absolute.toExternalForm());
			}
			else System.err.println("Configure: please specify absolute baseURL.");
		}
        IContext context = (IContext) scontext.getAttribute("context");
		// 同じbaseURLならば無駄な初期化を避ける。
        HashMap<String,String> prev = (HashMap<String, String>) scontext.getAttribute("config");
        PrintWriter out = response.getWriter();
		if (prev != null &&
			prev.get("baseURL").equals(baseURLString) &&
			Objects.equals(prev.get("sources"), env.get("sources"))) {
			out.printf("false\r\n");
		}
		else {
			try {
				context.configure(env);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
				out.close();
				return;
			}
			scontext.setAttribute("config", env);
			out.printf("true\r\n");
		}
		out.close();
	}
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}
}
