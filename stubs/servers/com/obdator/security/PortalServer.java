/*
 * STAND-IN: the mobile portal (the code's https://<PREF_MOBILE_PORTAL_HOST>/api/<api>), a server
 * that commands devices, so only a plain stand-in: it runs on 127.0.0.1 with a port chosen at run
 * time and answers each API the app posts. A request is {"params":{...},"type":N} (send-batch: an
 * array of them, each with its "function"); the answer is {"resultCode":"0","info":...} (for a
 * batch, an array of answers in order). It keeps accounts (create-account makes one or signs in
 * to it; any other call with an unknown account or a wrong password hash gets code 2, invalid
 * logon), keeps every posted message, numbers alerts, and serves a command queue that a test or
 * the start fills with addCommand: retrieve-command-queue returns the unacknowledged commands,
 * acknowledge-command removes one. verify-password answers whether the hash is the account's, sent
 * plain or salted (a 64-digit salt, then the app's hash of salt and account hash);
 * change-password takes the old hash and stores newPasswordHash. connect(context) points the app at it (portal host setting, plain http).
 */
package com.obdator.security;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PortalServer {
	public static final String SUCCESS = "0";
	public static final String INVALID_LOGON = "2";
	public static final String INVALID_JSON = "6";
	public static final String API_NOT_SUPPORTED = "7";
	public static final String UNKNOWN_COMMAND_ID = "9";

	private static final String[] APIS = { "create-account", "kill-session", "setting-changed", "add-activity",
			"add-alert", "remove-alert", "remove-all-alert", "update-keycode", "update-c2dm-registration",
			"acknowledge-command", "locate-response", "retrieve-command-queue", "device-check-in",
			"verify-password", "change-password" };

	/** A request the app posted: its API and its body ({"params":...,"type":N}). */
	public static class Posted {
		public final String api;
		public final JSONObject body;

		Posted(String api, JSONObject body) {
			this.api = api;
			this.body = body;
		}

		public JSONObject params() {
			JSONObject params = body.optJSONObject("params");
			return params == null ? new JSONObject() : params;
		}
	}

	private final HttpServer m_server;
	private final Map<String, String> m_accounts = new HashMap<String, String>();
	private final List<Posted> m_posted = new ArrayList<Posted>();
	private final List<JSONObject> m_commands = new ArrayList<JSONObject>();
	private int m_nextAlertId = 1;

	public PortalServer() throws IOException {
		m_server = LoopbackServer.start("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String api = exchange.getRequestURI().getPath().substring("/api/".length());
				LoopbackServer.reply(exchange, 200, "application/json; charset=UTF-8",
						answer(api, LoopbackServer.body(exchange)).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** host:port, the value of the app's portal host setting. */
	public String getHost() {
		return LoopbackServer.host(m_server);
	}

	/** Points the app at this server: the portal host setting, and plain http. */
	public void connect(Context context) {
		MobilePortal.setMobilePortal(context, getHost());
		MobilePortal.setUseSSL(false);
	}

	public void stop() {
		m_server.stop(0);
	}

	/** An account the portal already holds (passwordHash as the app computes it). */
	public synchronized void addAccount(String email, String passwordHash) {
		m_accounts.put(email.toLowerCase(), passwordHash);
	}

	public synchronized boolean hasAccount(String email) {
		return m_accounts.containsKey(email.toLowerCase());
	}

	/** Queues a command for the device: 1 locate, 2 scream, 3 lock, 4 wipe, 5 message. */
	public synchronized void addCommand(int commandSpecifier, String commandId, String message) {
		JSONObject command = new JSONObject();
		try {
			command.put("commandSpecifier", String.valueOf(commandSpecifier));
			command.put("commandId", commandId);
			command.put("message", message == null ? "" : message);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		m_commands.add(command);
	}

	public synchronized int getPendingCommandCount() {
		return m_commands.size();
	}

	/** Every request posted so far, in order; a batch counts as its messages. */
	public synchronized List<Posted> getPosted() {
		return new ArrayList<Posted>(m_posted);
	}

	public synchronized List<Posted> getPosted(String api) {
		List<Posted> result = new ArrayList<Posted>();
		for (Posted posted : m_posted) {
			if (posted.api.equals(api)) {
				result.add(posted);
			}
		}
		return result;
	}

	synchronized String answer(String api, String body) {
		try {
			if (api.equals("send-batch")) {
				JSONArray requests = new JSONArray(body);
				JSONArray answers = new JSONArray();
				for (int i = 0; i < requests.length(); i++) {
					JSONObject request = requests.getJSONObject(i);
					answers.put(handle(request.optString("function"), request));
				}
				return answers.toString();
			}
			return handle(api, new JSONObject(body)).toString();
		} catch (JSONException e) {
			return result(INVALID_JSON, null).toString();
		}
	}

	private JSONObject handle(String api, JSONObject request) throws JSONException {
		boolean known = false;
		for (String name : APIS) {
			known |= name.equals(api);
		}
		if (!known) {
			return result(API_NOT_SUPPORTED, null);
		}
		Posted posted = new Posted(api, request);
		m_posted.add(posted);
		JSONObject params = posted.params();
		String email = params.optString("email").toLowerCase();
		String hash = params.optString("passwordHash");

		if (api.equals("create-account")) {
			// Creates the account, or signs in to an existing one with the same password.
			if (email.length() == 0 || (m_accounts.containsKey(email) && !m_accounts.get(email).equals(hash))) {
				return result(INVALID_LOGON, null);
			}
			m_accounts.put(email, hash);
			return result(SUCCESS, null);
		}
		if (api.equals("kill-session")) {
			return result(m_accounts.containsKey(email) ? SUCCESS : INVALID_LOGON, null);
		}
		if (!m_accounts.containsKey(email) || !matches(m_accounts.get(email), hash)) {
			return result(INVALID_LOGON, null);
		}
		if (api.equals("change-password")) {
			m_accounts.put(email, params.optString("newPasswordHash"));
		}
		if (api.equals("retrieve-command-queue")) {
			JSONArray info = new JSONArray();
			for (JSONObject command : m_commands) {
				info.put(command);
			}
			return result(SUCCESS, info);
		}
		if (api.equals("acknowledge-command")) {
			String commandId = params.optString("commandId");
			for (Iterator<JSONObject> i = m_commands.iterator(); i.hasNext();) {
				if (i.next().optString("commandId").equals(commandId)) {
					i.remove();
					return result(SUCCESS, null);
				}
			}
			return result(UNKNOWN_COMMAND_ID, null);
		}
		if (api.equals("add-alert")) {
			JSONObject info = new JSONObject();
			info.put("alertId", m_nextAlertId++);
			return result(SUCCESS, info);
		}
		return result(SUCCESS, null);
	}

	/** The account hash itself, or salt + sha256(sha256(salt + account hash) + account hash). */
	private static boolean matches(String accountHash, String sent) {
		return accountHash.equals(sent) || (sent.length() == 128
				&& sent.substring(64).equals(LicenseManager.SHA256Hash(LicenseManager.SHA256Hash(sent.substring(0, 64) + accountHash) + accountHash)));
	}

	private static JSONObject result(String code, Object info) {
		JSONObject result = new JSONObject();
		try {
			result.put("resultCode", code);
			result.put("info", info == null ? new JSONObject() : info);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
