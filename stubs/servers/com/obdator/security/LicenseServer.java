// Stand-in for the vendor's licence server, on loopback: it refuses every request, answering each
// call with the refusal LicenseManager maps to its exception family, and keeps the names of the
// calls it was sent.
package com.obdator.security;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseServer implements HttpHandler
{
	private final HttpServer m_server;
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	public LicenseServer() throws IOException
	{
		m_server = LoopbackServer.start("/license/", this);
	}

	/** The value for PREF_LICENSE_SERVER_HOST. */
	public String host()
	{
		return LoopbackServer.host(m_server);
	}

	public void stop()
	{
		m_server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestURI().getPath().substring("/license/".length());
		calls.add(method);
		int result;
		String message;
		try {
			JSONObject params = new JSONObject(LoopbackServer.body(exchange)).getJSONObject("params");
			if (method.equals("licenseCheck") && params.optString("keycode").length() > 0) {
				result = LicenseManager.RESULT_INVALID_KEYCODE;
				message = "keycode not recognised";
			} else if (method.equals("verifyAccount") || method.equals("changePassword")) {
				result = LicenseManager.RESULT_LOGIN_FAILED;
				message = "account not recognised";
			} else {
				result = LicenseManager.RESULT_NOT_LICENSED;
				message = "no licence for this device";
			}
		} catch (JSONException e) {
			result = -1;
			message = "malformed request";
		}
		byte[] body;
		try {
			body = new JSONObject().put("result", result).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		LoopbackServer.reply(exchange, 200, "application/json; charset=UTF-8", body);
	}
}
