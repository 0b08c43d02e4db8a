/*
 * Servlet filter that lazily builds one IContext on the first request that is not a CORS preflight
 * and keeps it, with an account, as servlet-context attributes. createContext merges a JSON map,
 * read from a config URL or decoded from the json init parameter, with request parameters prefixed
 * "wappen.". It then makes baseURL absolute and instantiates the class named by the "class" key.
 * Requests proceed only after an account exists or the context reports that authentication is
 * unnecessary, in which case it is started as "anonymous". destroy stops the stored context.
 */
package filters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.IContext;

public class AuthFilter implements Filter {

	/**
	 * Filled in init from the servlet-context init parameters that Main.startServer sets.
	 */
	private String defaultConfig;
	private String json;
	private String documentBase;
	private ServletContext scontext;

	@SuppressWarnings("unchecked")
	private static IContext getContextInstance(HashMap<String, String> env, String myClass) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException {
		IContext context = null;
		if (myClass != null) {
			System.err.printf("AuthFilter#getContextInstance: %s%n", myClass);
			Class<? extends IContext> c = Class.forName(myClass, false, AuthFilter.class.getClassLoader()).asSubclass(IContext.class);
			Constructor<? extends IContext> cons = c.getConstructor();
			context = cons.newInstance();
			context.configure(env);
		} else {
			System.err.println("AuthFilter: context instantiation failure. (class==null)");
		}
		return context;
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		scontext = fConfig.getServletContext();
		defaultConfig = scontext.getInitParameter("config");
		json = scontext.getInitParameter("json");
		documentBase = scontext.getInitParameter("documentBase");
	}

	@Override
	public void destroy() {
		IContext context = (IContext)scontext.getAttribute("context");
		if (context != null) try {
			context.stop();
		} catch (IOException e) {
		}
	}

	/**
	 * A request's wappen.config overrides the default. Storing the context also resets "index" to
	 * 0.
	 */
	private IContext setContext(HttpServletRequest request) throws Exception {
		String config = request.getParameter("wappen.config");
		if (config == null) config = defaultConfig;
		IContext context = createContext(request, config, json, documentBase);
		scontext.setAttribute("context", context);
		scontext.setAttribute("index", 0);
		return context;
	}

	public static IContext createContext(HttpServletRequest request, String config, String jsonStr, String documentBase) throws Exception {
		String requestURL = request.getRequestURL().toString();
		HashMap<String, String> env = null;
		System.err.printf("AuthFilter#setContext: URL=%s%n", requestURL);
		System.err.printf("AuthFilter#setContext:: config=%s%n", config);
		if (config != null) {
			try {
				URL configURL = new URL(new URL(requestURL), config);
				Reader rd = new InputStreamReader(configURL.openStream(), "UTF-8");
				try {
					env = JSON.decode(rd);
				} finally {
					rd.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (jsonStr != null) {
			env = JSON.decode(jsonStr);
		}
		if (env == null) {
			System.err.println("Usually, either config or json must be specified.");
			env = new HashMap<String, String>();
		}
		System.err.printf("AuthFilter#setContext: env=%s%n", env);
		// Request parameters override JSON entries with the prefix stripped, e.g. wappen.user=x
		// sets "user" to "x".
		for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String)names.nextElement();
			if (name.startsWith("wappen.")) {
				String value = request.getParameter(name);
				name = name.substring("wappen.".length());
				env.put(name, value);
			}
		}
		String baseURLString = env.get("baseURL");
		if (baseURLString == null) {
			if (config != null) {
				try {
					if (config != null) env.put("baseURL", new URL(new URL(requestURL), config).toExternalForm());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				env.put("baseURL", documentBase);
			}
		} else {
			try {
				new URL(baseURLString);
			} catch (MalformedURLException e) {
				// should be relative URL to the config, or to documentBase without one
				baseURLString = new URL(config != null ? new URL(new URL(requestURL), config) : new URL(documentBase), baseURLString).toExternalForm();
				env.put("baseURL", baseURLString);
			}
		}
		String myClass = env.get("class");
		System.err.printf("AuthFilter#setContext: class=%s%n", myClass);
		// Instantiation still proceeds and yields null, which doFilter answers with a 500 error.
		if (myClass == null) {
			System.err.println("AuthFilter#setContext: class initialization failure. (class==null)");
		}
		IContext context = null;
		try {
			context = getContextInstance(env, myClass);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Rethrown so doFilter's catch sends a 500 error instead of proceeding.
			throw e;
		}
		System.err.printf("AuthFilter#setContext: context=%s%n", context);
		return context;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest  request  = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;

		String origin = request.getHeader("Origin");
		String method = request.getMethod();
		// Preflight requests with an Origin header pass through without building a context or
		// checking an account.
		if (origin != null && method.equals("OPTIONS")) {
			chain.doFilter(req, res);
			return;
		}

		IContext context;

		// contextが構築されているか否か.
		synchronized (this) {
			context = (IContext)scontext.getAttribute("context");
			if (context == null) {
				try {
					context = setContext(request);
				} catch (Exception e) {
					System.err.println("AuthFilter#doFilter: context initialization failure!");
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<span style='color:red'>context initialization failure!</span>");
					return;
				}
			}
			if (context == null) {
				System.err.println("AuthFilter#doFilter: context initialization failure!");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<span style='color:red'>context initialization failure!</span>");
				return;
			}
		}

		// without an account, either reject (authentication needed) or start anonymously.
		synchronized (this) {
			String account = (String)scontext.getAttribute("account");
			if (account == null) {
				boolean needAuthentication = context.isAuthenticationNecessary();

				if (needAuthentication) {
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "<span style='color:red'>need authentication.</span>");
					return;
				} else {
					account = "anonymous";
					// If start returns false, no account is stored, so the next request tries the
					// anonymous start again.
					if (context.start(account, "")) {
						scontext.setAttribute("account", account);
					}
				}
			}
		}

		chain.doFilter(request, response);
	}

	/**
	 * Escaping only "&" and "=" keeps the query from splitting when the URL is passed as one
	 * parameter value, e.g. "a=1&b=2" becomes "a%3d1%26b%3d2".
	 */
	static String originalURL(HttpServletRequest request) {
		StringBuffer originalURL = request.getRequestURL();
		String qs = request.getQueryString();
		if (qs != null && !qs.equals("")) {
			// パラメタの"&",'='をエンコード
			qs = qs.replace("&", "%26");
			qs = qs.replace("=", "%3d");

			originalURL.append("?");
			originalURL.append(qs);
		}
		return originalURL.toString();
	}

}
