/*
 * STAND-IN: the WARN service (dispatcher and upload), on 127.0.0.1 with a port chosen at run time.
 * WarnHandler asks the dispatcher at LicenseManager.constructWarnUrl (http://HOST/warn/dispatch,
 * HOST being PREF_LICENSE_SERVER_HOST; host() gives the value) where to send a record; the
 * dispatcher numbers each request and answers <warn><id>N</id><send>1</send><url>..</url></warn>.
 * The upload takes WarnHandler's multipart POST (?id=N&rtype=a) and keeps the JSON record of the
 * part named "File".
 */
package com.obdator.security;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WarnServer
{
	private static final String BOUNDARY = "==================================314159265358";

	private final HttpServer m_server;
	private final AtomicInteger m_ids = new AtomicInteger();
	/** The records uploaded, in order. */
	public final List<JSONObject> records = new CopyOnWriteArrayList<JSONObject>();

	public WarnServer() throws IOException
	{
		m_server = LoopbackServer.start("/warn/dispatch", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String answer = "<warn><id>" + m_ids.incrementAndGet() + "</id><send>1</send><url>http://" + host()
						+ "/warn/upload</url></warn>";
				reply(exchange, 200, answer);
			}
		});
		m_server.createContext("/warn/upload", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String query = exchange.getRequestURI().getQuery();
				String body = LoopbackServer.body(exchange);
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				int start = body.indexOf("\n\n");
				int end = body.lastIndexOf("\n--" + BOUNDARY + "--");
				if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.matches("id=\\d+&rtype=a")
						|| type == null || !type.endsWith("boundary=" + BOUNDARY)
						|| !body.startsWith("--" + BOUNDARY + "\n") || !body.contains("name=\"File\"") || start < 0 || end < start) {
					reply(exchange, 400, "bad upload");
					return;
				}
				try {
					records.add(new JSONObject(body.substring(start + 2, end)));
				} catch (JSONException e) {
					reply(exchange, 400, "bad record");
					return;
				}
				reply(exchange, 200, "ok");
			}
		});
	}

	/** The value for PREF_LICENSE_SERVER_HOST, which the WARN address is built from. */
	public String host()
	{
		return LoopbackServer.host(m_server);
	}

	public void stop()
	{
		m_server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException
	{
		LoopbackServer.reply(exchange, code, null, text.getBytes(StandardCharsets.UTF_8));
	}
}
