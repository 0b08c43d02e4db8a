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

public class GetStatus extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		scontext = config.getServletContext();
	}
	protected void doGet(HttpServletRequest request,
			             HttpServletResponse response) throws ServletException, IOException {
		IContext context = (IContext) scontext.getAttribute("context");
		HashMap<String,Object> status = context.getStatus();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		out.print(JSON.encode(status) + "\r\n");
		out.close();
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
