/*
 * STAND-IN: the URL lookup service (the code's http://lookup.example/ptc/lookupurl), run on
 * 127.0.0.1 with a port chosen at run time. It answers UrlChecker's request as UrlChecker reads
 * it: a request whose digest (SHA-1 of nonce, timestamp and the shared secret) is wrong gets 403;
 * otherwise the answer carries its own nonce, timestamp and digest, the request's "ver", and the
 * result for the url, taken from the small data file urls.json beside this file (the url itself,
 * else its host; unknown urls are clean). Point the engine at it with
 * SecureWebBrowsing.setLookupURL(server.getLookupURL()).
 */
package com.obdator.engine;

import com.obdator.security.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlLookupServer {
	public static final String DATA_FILE = "stubs/servers/com/obdator/engine/urls.json";
	private static final String PATH = "/ptc/lookupurl";

	private final HttpServer m_server;
	private final JSONObject m_urls;

	public UrlLookupServer() throws IOException, JSONException {
		m_urls = LoopbackServer.data(DATA_FILE).getJSONObject("urls");
		m_server = LoopbackServer.start(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply;
				try {
					reply = answer(new JSONObject(LoopbackServer.body(exchange)));
				} catch (JSONException e) {
					reply = null;
				}
				if (reply == null) {
					LoopbackServer.reply(exchange, 403, null, new byte[0]);
				} else {
					LoopbackServer.reply(exchange, 200, "application/json", reply);
				}
			}
		});
	}

	private static String digest(byte[] nonce, String timestamp) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.update(nonce);
			sha1.update(timestamp.getBytes(StandardCharsets.ISO_8859_1));
			sha1.update(UrlChecker.PASSWORD.getBytes(StandardCharsets.ISO_8859_1));
			return Base64.getEncoder().encodeToString(sha1.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The answer to a request, or null when its digest is wrong. */
	private byte[] answer(JSONObject request) throws JSONException {
		JSONObject auth = request.getJSONObject("auth");
		String ts = auth.getString("ts");
		if (!digest(Base64.getDecoder().decode(auth.getString("nonce")), ts).equals(auth.getString("digest"))) {
			return null;
		}
		String url = request.getJSONArray("urls").getJSONObject(0).getString("url");
		String host = url.contains("/") ? url.substring(0, url.indexOf('/')) : url;
		JSONObject known = m_urls.optJSONObject(url.toLowerCase());
		if (known == null) {
			known = m_urls.optJSONObject(host.toLowerCase());
		}
		JSONObject result = new JSONObject();
		result.put("id", 1);
		result.put("result", known != null ? known.getInt("result") : UrlChecker.URL_STATUS_CLEAN);
		result.put("a1cat", 0);
		result.put("bcri", known != null ? known.optInt("bcri", 50) : 80);
		JSONArray categories = known != null ? known.optJSONArray("categories") : null;
		result.put("categories", categories != null ? categories : new JSONArray());

		byte[] nonce = new byte[32];
		new SecureRandom().nextBytes(nonce);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String now = format.format(new Date());
		JSONObject replyAuth = new JSONObject();
		replyAuth.put("ts", now);
		replyAuth.put("nonce", Base64.getEncoder().encodeToString(nonce));
		replyAuth.put("digest", digest(nonce, now));

		JSONObject reply = new JSONObject();
		reply.put("auth", replyAuth);
		reply.put("ver", request.getInt("ver"));
		reply.put("urls", new JSONArray().put(result));
		return reply.toString().getBytes(StandardCharsets.UTF_8);
	}

	public String getLookupURL() {
		return "http://" + LoopbackServer.host(m_server) + PATH;
	}

	public void stop() {
		m_server.stop(0);
	}
}
