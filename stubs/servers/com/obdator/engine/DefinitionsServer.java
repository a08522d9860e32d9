/*
 * STAND-IN: the definitions server (the code's https://defs.example/androiddefs.wdf2), run on
 * 127.0.0.1 with a port chosen at run time. It serves "<name>.md5" ({"fileVersion":"N"}) and
 * "<name>", the definitions zip (one JSON array per definition type) encrypted the way
 * Definitions decrypts it, with the project's own key. The definitions come from a small data
 * file, definitions.json beside this file. Point the engine at it with
 * Definitions.setDefinitionsURL(server.getDefinitionsURL()).
 */
package com.obdator.engine;

import com.obdator.security.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DefinitionsServer {
	/** The data file, relative to the project directory (the tests' working directory). */
	public static final String DATA_FILE = "stubs/servers/com/obdator/engine/definitions.json";
	private static final String NAME = "/androiddefs.wdf2";
	private static final String[] TYPES = { "package_name", "package_regex", "manifest", "cert_checksum", "checksum",
			"filename" };

	private final HttpServer m_server;
	private final String m_version;
	private final byte[] m_encryptedZip;

	public DefinitionsServer() throws IOException, JSONException {
		JSONObject data = LoopbackServer.data(DATA_FILE);
		m_version = data.getString("fileVersion");

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		for (String type : TYPES) {
			if (data.has(type)) {
				zos.putNextEntry(new ZipEntry(type + ".json"));
				zos.write(data.getJSONArray(type).toString().getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		zos.close();
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		new Crypto(ActiveProtectionService.getSuperString()).encryptStream(new ByteArrayInputStream(zip.toByteArray()),
				encrypted);
		m_encryptedZip = encrypted.toByteArray();

		m_server = LoopbackServer.start("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals(NAME + ".md5")) {
					LoopbackServer.reply(exchange, 200, null,
							("{\"fileVersion\":\"" + m_version + "\"}").getBytes(StandardCharsets.UTF_8));
				} else if (path.equals(NAME)) {
					LoopbackServer.reply(exchange, 200, null, m_encryptedZip);
				} else {
					LoopbackServer.reply(exchange, 404, null, new byte[0]);
				}
			}
		});
	}

	public String getDefinitionsURL() {
		return "http://" + LoopbackServer.host(m_server) + NAME;
	}

	public void stop() {
		m_server.stop(0);
	}
}
