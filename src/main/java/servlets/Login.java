package servlets;

import check.CheckURI;
import filters.AuthFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * <p>
 * ログインができる。
 * </p>
 */
public class Login extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ServletContext scontext;

	// コンテキスト生成に使う初期化パラメータ。
	private String defaultConfig;
	private String json;
	private String documentBase;
	@Override
	public void init(ServletConfig config) throws ServletException {
		scontext = config.getServletContext();
		defaultConfig = scontext.getInitParameter("config");
		json = scontext.getInitParameter("json");
		documentBase = scontext.getInitParameter("documentBase");
	}
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    doPost(request, response);
	}
    private IContext setContext(HttpServletRequest request) throws Exception {
		String config = request.getParameter("wappen.config");
		if (config == null) config = defaultConfig;
		IContext context = AuthFilter.createContext(request, config, json, documentBase);
		scontext.setAttribute("context", context);
		scontext.setAttribute("index", 0);
		return context;
    }
	/**
	 * <p>
	 * account と passwd でログインし、url が指定されていればそこへリダイレクトする。
	 * </p>
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html; charset=utf-8");
		String account = request.getParameter("account");
		String passwd = request.getParameter("passwd");
		String url = request.getParameter("url");
		String referer = request.getParameter("referer");
        System.err.printf("Login#doPost: account = %s%n", account);
        if (url != null) System.err.printf("Login#doPost: url = %s%n", url);
        IContext context = (IContext) scontext.getAttribute("context");
        if (context == null) {
        	try {
        		context = setContext(request);
        	}
        	catch (Exception ex) {
        		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        		return;
        	}
        }
        boolean success;
        // doLogic
        synchronized (this) {
            String savedAccount = (String) scontext.getAttribute("account");
            if (savedAccount == null || !savedAccount.equals(account)) {
                try {
                	success = context.start(account, passwd);
                }
                catch (IOException ex) {
                	System.err.println("Login#doPost: IOExeption " + ex.getMessage());
                	ex.printStackTrace();
                	success = false;
                }
                if (!success) {
                	System.err.println("Invalid Login/Password");
            		response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid Login/Password");
            		return; 
                }
            	scontext.setAttribute("account", account);
            }
        }
        // doResponse
        if (url != null) {
			// エンコードされた & と = を戻す。
			String redirectURL = url.replace("%26", "&").replace("%3d", "=");
			if (referer != null) {
				if (redirectURL.lastIndexOf('?') >= 0) 
				    redirectURL += "&referer=" + URLEncoder.encode(referer, "UTF-8");
				else
					redirectURL += "?referer=" + URLEncoder.encode(referer, "UTF-8");
			}
			// このサーバか CheckURI が許可する Origin 以外へはリダイレクトしない。
			try {
				URI self = new URI(request.getRequestURL().toString());
				URI target = self.resolve(new URI(redirectURL));
				if (!CheckURI.checkURI(target) && !(self.getScheme().equals(target.getScheme()) && self.getRawAuthority().equals(target.getRawAuthority()))) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "url not allowed.");
					return;
				}
			}
			catch (URISyntaxException ex) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid url.");
				return;
			}
			response.sendRedirect(response.encodeRedirectURL(redirectURL));
			return;
        }
        else {
        	response.setContentType("text/plain; charset=utf-8");
    		PrintWriter out = response.getWriter();
    		out.println("{}"); // null string is not acceptable for JSON.
    	    out.close();
        }
	}
}
