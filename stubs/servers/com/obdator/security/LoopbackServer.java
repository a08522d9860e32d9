/*
 * Part of the test stand-ins (stubs/servers): what the loopback servers share. start() runs an
 * HTTP server on 127.0.0.1 with a port chosen at run time, host() gives its "127.0.0.1:port",
 * body() and reply() read a request and answer it, data() reads a JSON data file and form() the
 * pairs of a form body or query.
 */
package com.obdator.security;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoopbackServer
{
	private LoopbackServer()
	{
	}

	/** A started HTTP server on 127.0.0.1, port chosen at run time, handling path. */
	public static HttpServer start(String path, HttpHandler handler) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	/** "127.0.0.1:port" of a server on loopback. */
	public static String host(HttpServer server)
	{
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The request's body as UTF-8 text. */
	public static String body(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Answers code with body (no body when empty) and contentType (no header when null), and ends the exchange. */
	public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** The JSON object in a data file (path relative to the project directory, the tests' working directory). */
	public static JSONObject data(String file) throws IOException, JSONException
	{
		return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	/** The name=value pairs of a URL-encoded form body or query (none when null), decoded. */
	public static Map<String, String> form(String text)
	{
		Map<String, String> pairs = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				pairs.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return pairs;
	}
}
