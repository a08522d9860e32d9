/*
 * STAND-IN: the geo-IP service the network monitor asks (the code's http://xml.utrace.de/?query=IP),
 * on 127.0.0.1 with a port chosen at run time; queryUrl() is the value for the setting
 * PREF_GEOIP_URL. It answers from the data file geoip.json beside this file: the entry whose
 * network prefix is the longest match for the queried address, as the XML the app reads
 * (ip, countrycode, region, isp, org, latitude, longitude); an unknown address gets "NA" fields, which the app reports as a failed query.
 */
package com.obdator.security;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoIpServer implements HttpHandler
{
	public static final String DATA_FILE = "stubs/servers/com/obdator/security/geoip.json";
	private static final String[] FIELDS = { "countrycode", "region", "isp", "org", "latitude", "longitude" };

	private final HttpServer m_server;
	private final JSONObject m_networks;
	/** The addresses asked about, in order. */
	public final List<String> queries = new CopyOnWriteArrayList<String>();

	public GeoIpServer() throws IOException, JSONException
	{
		m_networks = LoopbackServer.data(DATA_FILE);
		m_server = LoopbackServer.start("/", this);
	}

	public String queryUrl()
	{
		return "http://" + LoopbackServer.host(m_server) + "/?query=";
	}

	public int port()
	{
		return m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getQuery();
		String ip = query != null && query.startsWith("query=") ? query.substring(6) : "";
		queries.add(ip);
		JSONObject found = null;
		String best = null;
		for (Iterator<String> it = m_networks.keys(); it.hasNext(); ) {
			String prefix = it.next();
			if (ip.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
				found = m_networks.optJSONObject(prefix);
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><result><ip>")
				.append(ip).append("</ip>");
		for (String field : FIELDS)
			xml.append('<').append(field).append('>').append(found != null ? found.optString(field, "NA") : "NA")
					.append("</").append(field).append('>');
		xml.append("</result></results>");
		LoopbackServer.reply(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}
}
