/*
 * STAND-IN: the bug report service that WrAcraReportSender posts crash reports to, on 127.0.0.1
 * with a port chosen at run time; url() is the value for the setting PREF_BUG_REPORT_URL. It takes
 * the JSON envelope {ReportData, VersionName, PackageName}, where ReportData is the report's
 * fields as a JSON string, and keeps each report it could read.
 */
package com.obdator.security;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BugReportServer implements HttpHandler
{
	private final HttpServer m_server;
	/** The envelopes received, with ReportData parsed into an object. */
	public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();

	public BugReportServer() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/mobileservice/bugreports", this);
		m_server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/mobileservice/bugreports";
	}

	public void stop()
	{
		m_server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		int code = 200;
		try {
			JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			envelope.put("ReportData", new JSONObject(envelope.getString("ReportData")));
			reports.add(envelope);
		} catch (JSONException e) {
			code = 400;
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}
}
