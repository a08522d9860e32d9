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
		m_server = LoopbackServer.start("/mobileservice/bugreports", this);
	}

	public String url()
	{
		return "http://" + LoopbackServer.host(m_server) + "/mobileservice/bugreports";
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
			JSONObject envelope = new JSONObject(LoopbackServer.body(exchange));
			envelope.put("ReportData", new JSONObject(envelope.getString("ReportData")));
			reports.add(envelope);
		} catch (JSONException e) {
			code = 400;
		}
		LoopbackServer.reply(exchange, code, null, new byte[0]);
	}
}
