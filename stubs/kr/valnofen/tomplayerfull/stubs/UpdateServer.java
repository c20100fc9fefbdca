/*
 * Answers the app's version checks over HTTP on loopback port 80. start binds the port, retrying
 * while it is busy, and routes PATH to answer. answer takes the version field from a POST body or
 * a GET query, records it and counts the request, then replies YES when that version is
 * numerically older than the latest.
 */
package kr.valnofen.tomplayerfull.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stands in for the app's update server (http://service.example/mobile/tomFullProcess.php).
 * The app's POST carries the form field "version" (EUC-KR), a GET carries it in the query; the answer is {"update":"YES"} when
 * that version is older than the latest version this server was started with, else
 * {"update":"NO"}. The app reaches it on port 80 through -Djdk.net.hosts.file=stubs/hosts.
 */
public final class UpdateServer {
	public static final String PATH = "/mobile/tomFullProcess.php";

	private final HttpServer m_oServer;
	private final String m_strLatest;
	private volatile int m_nRequests = 0;
	private volatile String m_strLastVersion = null;

	private UpdateServer(HttpServer server, String latest) {
		m_oServer = server;
		m_strLatest = latest;
	}

	/** Starts the server on port 80 with the given latest version. */
	public static UpdateServer start(String latest) throws IOException, InterruptedException {
		HttpServer oServer = null;
		// Port 80 may be held for a moment by another run on this machine.
		for (int i = 0; oServer == null; i++) {
			try {
				oServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			} catch (BindException e) {
				if (i >= 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		final UpdateServer oUpdate = new UpdateServer(oServer, latest);
		oServer.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				oUpdate.answer(exchange);
			}
		});
		oServer.start();
		return oUpdate;
	}

	public void stop() {
		m_oServer.stop(0);
	}

	/** How many version checks arrived. */
	public int requests() {
		return m_nRequests;
	}

	/** The version the last check posted. */
	public String lastVersion() {
		return m_strLastVersion;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String strVersion = "";
		String strForm = "POST".equals(exchange.getRequestMethod()) ? readAll(exchange.getRequestBody())
				: exchange.getRequestURI().getRawQuery();
		if (strForm != null) {
			for (String strPair : strForm.split("&")) {
				String[] kv = strPair.split("=", 2);
				if (kv.length == 2 && kv[0].equals("version")) {
					strVersion = URLDecoder.decode(kv[1], "EUC-KR");
				}
			}
		}
		m_strLastVersion = strVersion;
		m_nRequests++;
		String strBody = "{\"update\":\"" + (compareVersions(strVersion, m_strLatest) < 0 ? "YES" : "NO") + "\"}";
		byte[] body = strBody.getBytes("EUC-KR");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=EUC-KR");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buf.write(chunk, 0, n);
		}
		return buf.toString("ISO-8859-1");
	}

	/** Dotted versions part by part as numbers ("1.10" is newer than "1.9"); missing parts are 0. */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int d = Long.compare(number(pa, i), number(pb, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		String s = (i < parts.length) ? parts[i].replaceAll("\\D.*", "") : "";
		return s.isEmpty() ? 0 : Long.parseLong(s);
	}
}
