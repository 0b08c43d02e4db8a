package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.IContext;

public class Read extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ServletContext scontext;
	public void init(ServletConfig config) throws ServletException {
		scontext = config.getServletContext();
	}
	/** <p>現時点のコンテキストを読み込む。<br/>
	 * パラメータが不正なときは400を返す。
	 * </p>
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HashMap<String,String> json;
		try {
			json = JSON.decode(request.getParameter("param"));
		}
		catch (Exception ex) {
			json = null;
		}
		String pForce;
		pForce = (json == null)? null : json.get("force");
		if (pForce == null) pForce = request.getParameter("force");
		boolean force = pForce != null && pForce.equalsIgnoreCase("true");
		String pReset;
		pReset = (json == null)? null : json.get("reset");
		if (pReset == null) pReset = request.getParameter("reset");
		boolean reset = pReset != null && pReset.equalsIgnoreCase("true");
		IContext context = (IContext) scontext.getAttribute("context");
		//
		// index が指定されていれば一般的なread
		// serial, num が指定されていれば受信履歴の参照
		//
		int index = -1;
		String pIndex;
		pIndex = (json == null)? null : json.get("index");
		if (pIndex == null) pIndex = request.getParameter("index");
		try {
			index = Integer.parseInt(pIndex);
		}
		catch (Exception ex) {
			// NOP
		}
		if (index != -1) {
			try {
				int length = -1;
				String pLen;
				pLen = (json == null)? null : json.get("length");
				if (pLen == null) pLen = request.getParameter("length");
				try {
					length = Integer.parseInt(pLen);
				}
				catch (Exception ex) {
					// NOP
				}
				commandRead(force, reset, index, length, response, context);
			}
			catch (Exception ex) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Bad Index.</span>");
			}
		}
		else {
			int serial = -1;
			String pSerial;
			pSerial = (json == null)? null : json.get("serial");
			if (pSerial == null) pSerial = request.getParameter("serial");
			try {
				serial = Integer.parseInt(pSerial);
			}
			catch (Exception ex) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Bad Parameter.</span>");
				return;
			}
			try {
				int num = -1;
				String pNum;
				pNum = (json == null)? null : json.get("num");
				if (pNum == null) pNum = request.getParameter("num");
				try {
					num = Integer.parseInt(pNum);
				}
				catch (Exception ex) {
					// NOP
				}
				commandReceive(force, reset, serial, num, response, context);
			}
			catch (Exception ex) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Bad Parameter.</span>");
			}
		}
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/** 一般的なread */
	private static void commandRead(boolean force, boolean reset, int index, int length,
			                        HttpServletResponse response, IContext context) throws IOException {
		if (!force) context.waitForRead(index);
		// 再読み込み
		if (reset) context.reset();
		ArrayList<HashMap<String,Object>> content;
		// コンテント生成
		response.setHeader("Connection", "Keep-Alive");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		content = (length != -1)? context.read(index, length) : context.read(index);
        // コンテンツ送信
        response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		out.print(JSON.encode(content) + "\r\n");
		out.close();
	}
	/** 受信履歴のread */
	private static void commandReceive(boolean force, boolean reset, int begin, int num,
			                           HttpServletResponse response, IContext context) throws IOException {
		if (!force) context.waitForReceive(begin);
		// 再読み込み
		if (reset) context.reset();
		ArrayList<HashMap<String,Object>> content;
		// コンテント生成
		response.setHeader("Connection", "Keep-Alive");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		content = (num != -1)? context.receive(begin, num) : context.receive(begin);
		// コンテンツ送信
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		out.print(JSON.encode(content) + "\r\n");
		out.close();
	}
}
