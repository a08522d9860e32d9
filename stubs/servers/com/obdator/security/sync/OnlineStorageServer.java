/*
 * Stand-in for the online-storage service and its sign-in server, which can't be had here. It
 * serves the client in com.obdator.security.sync over HTTPS on 127.0.0.1 (port chosen at run
 * time, self-signed certificate made with the JDK's keytool): the preauth/auth exchange, linked
 * devices, storage containers, an item tree with MD5 hashes and sizes, file streams up and down,
 * thumbnails and DownloadChanges generations. A request without valid credentials gets 401.
 */
package com.obdator.security.sync;

import com.obdator.security.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineStorageServer
{
	public static final String SERVICE_PATH = "/v1/OnlineStorage";
	public static final String AUTH_PATH = "/authenticate";
	private static final String PASSWORD = "standin";
	private static final Pattern GUID = Pattern.compile("guid'([^']*)'");

	static class Item
	{
		String id, parentId, name, type;
		byte[] data = new byte[0];
		long modified = System.currentTimeMillis();
		long generation;
	}

	static class Container
	{
		String id = UUID.randomUUID().toString(), name, type, hostname;
		Item root = new Item();
		final Map<String, Item> items = new LinkedHashMap<String, Item>();
		long generation = 1;
		final List<Object[]> changes = new ArrayList<Object[]>(); // {generation, ParentID}
	}

	static class Account
	{
		String email, keyCode, passwordHash, token;
		final List<Container> containers = new ArrayList<Container>();
	}

	static class Device
	{
		String id = UUID.randomUUID().toString(), deviceId, secret, displayName;
		Account account;
	}

	private final HttpsServer m_server;
	private final File m_keyStore;
	private final Map<String, Account> m_accounts = new HashMap<String, Account>();
	private final Map<String, Account> m_cookies = new HashMap<String, Account>();
	private final Map<String, Device> m_devices = new LinkedHashMap<String, Device>();

	public OnlineStorageServer() throws Exception
	{
		m_keyStore = File.createTempFile("standin", ".p12");
		m_keyStore.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
				"-keysize", "2048", "-storetype", "PKCS12", "-keystore", m_keyStore.getPath(),
				"-storepass", PASSWORD, "-keypass", PASSWORD, "-dname", "CN=127.0.0.1", "-validity", "2",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(m_keyStore))
		{
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	/** The key store, which also serves the client as trust store (password "standin"). */
	public File getKeyStore()
	{
		return m_keyStore;
	}

	public String getAuthUrl()
	{
		return "https://" + LoopbackServer.host(m_server) + AUTH_PATH + "?v=2.0&t=a";
	}

	/** The value for the service host setting: host, port and path, no scheme. */
	public String getServiceHost()
	{
		return LoopbackServer.host(m_server) + SERVICE_PATH;
	}

	public void stop()
	{
		m_server.stop(0);
		m_keyStore.delete();
	}

	/** Opens an account with one cloud drive container. */
	public synchronized void addAccount(String email, String keyCode, String passwordHash)
	{
		Account a = new Account();
		a.email = email;
		a.keyCode = keyCode;
		a.passwordHash = passwordHash;
		a.containers.add(newContainer("Cloud Drive", "CloudboxContainer"));
		m_accounts.put(email.toLowerCase(), a);
	}

	public synchronized List<String> linkedDevices(String email)
	{
		List<String> result = new ArrayList<String>();
		for (Device d : m_devices.values())
		{
			if (d.account.email.equalsIgnoreCase(email))
			{
				result.add(d.deviceId);
			}
		}
		return result;
	}

	private Container newContainer(String name, String type)
	{
		Container c = new Container();
		c.name = name;
		c.type = type;
		c.root.id = UUID.randomUUID().toString();
		c.root.parentId = "";
		c.root.name = "__root";
		c.root.type = "Container";
		c.items.put(c.root.id, c.root);
		return c;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		int status;
		byte[] body = null;
		String contentType = "application/json";
		try
		{
			synchronized (this)
			{
				Object reply = route(ex);
				if (reply instanceof Object[])
				{
					Object[] created = (Object[]) reply;
					status = (Integer) created[0];
					body = created[1].toString().getBytes(StandardCharsets.UTF_8);
				}
				else if (reply instanceof Integer)
				{
					status = (Integer) reply;
				}
				else if (reply instanceof byte[])
				{
					status = 200;
					body = (byte[]) reply;
					contentType = "application/octet-stream";
				}
				else
				{
					status = 200;
					body = reply.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		}
		catch (JSONException e)
		{
			status = 400;
		}
		ex.getRequestBody().readAllBytes();
		LoopbackServer.reply(ex, status, body == null ? null : contentType, body == null ? new byte[0] : body);
	}

	private static JSONObject readJson(HttpExchange ex) throws IOException, JSONException
	{
		return new JSONObject(LoopbackServer.body(ex));
	}

	private static String guid(String s)
	{
		Matcher m = GUID.matcher(s == null ? "" : s);
		return m.find() ? m.group(1) : "";
	}

	/** "WRAuth " + Base64(UTF-16LE(text)) gives text, or "" when absent or malformed. */
	private static String authText(HttpExchange ex)
	{
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("WRAuth "))
		{
			return "";
		}
		try
		{
			return new String(Base64.getDecoder().decode(h.substring(7).trim()), StandardCharsets.UTF_16LE);
		}
		catch (IllegalArgumentException e)
		{
			return "";
		}
	}

	/** The linked device whose "2:user:deviceId:secret" credentials the request carries. */
	private Device device(HttpExchange ex)
	{
		String[] parts = authText(ex).split(":", 4);
		if (parts.length == 4 && "2".equals(parts[0]))
		{
			for (Device d : m_devices.values())
			{
				if (d.deviceId.equals(parts[2]) && d.secret.equals(parts[3]) && d.account.email.equalsIgnoreCase(parts[1]))
				{
					return d;
				}
			}
		}
		return null;
	}

	private Object route(HttpExchange ex) throws IOException, JSONException
	{
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (path.equals(AUTH_PATH) && method.equals("POST"))
		{
			return authenticate(readJson(ex));
		}
		if (!path.startsWith(SERVICE_PATH))
		{
			return 404;
		}
		path = path.substring(SERVICE_PATH.length());
		if (path.equals("/Account/RegisterUserLinkedDevice") && method.equals("POST"))
		{
			String text = authText(ex);
			Account a = text.startsWith("4:") ? m_cookies.get(text.substring(2)) : null;
			if (a == null)
			{
				return 401;
			}
			return registerDevice(a, readJson(ex));
		}
		Device dev = device(ex);
		if (dev == null)
		{
			return 401;
		}
		Account a = dev.account;
		Map<String, String> q = LoopbackServer.form(ex.getRequestURI().getRawQuery());
		if (path.startsWith("/LinkedDevices(") && method.equals("DELETE"))
		{
			Device d = m_devices.get(guid(path));
			if (d == null || d.account != a)
			{
				return 404;
			}
			m_devices.remove(d.id);
			return 204;
		}
		if (path.equals("/StorageContainers"))
		{
			if (method.equals("POST"))
			{
				JSONObject in = readJson(ex);
				Container c = newContainer(in.getString("Name"), in.getString("Type"));
				c.hostname = dev.displayName;
				a.containers.add(c);
				return new Object[] { 201, new JSONObject().put("d", containerJson(c)) };
			}
			JSONArray results = new JSONArray();
			for (Container c : a.containers)
			{
				results.put(containerJson(c));
			}
			return list(results);
		}
		if (path.startsWith("/StorageContainers(") && method.equals("PUT"))
		{
			Container c = container(a, guid(path));
			if (c == null)
			{
				return 404;
			}
			c.name = readJson(ex).getString("Name");
			return 204;
		}
		if (path.startsWith("/Items("))
		{
			Matcher m = GUID.matcher(path);
			Container c = container(a, m.find() ? m.group(1) : "");
			Item item = (c != null && m.find()) ? c.items.get(m.group(1)) : null;
			if (item == null)
			{
				return 404;
			}
			boolean children = path.endsWith("/Children");
			if (children && method.equals("POST"))
			{
				if (!"Container".equals(item.type))
				{
					return 400;
				}
				JSONObject in = readJson(ex);
				Item n = new Item();
				n.id = UUID.randomUUID().toString();
				n.parentId = item.id;
				n.name = in.getString("Name");
				n.type = in.getString("Type");
				c.items.put(n.id, n);
				changed(c, n);
				return new Object[] { 201, new JSONObject().put("d", itemJson(n)) };
			}
			if (children)
			{
				JSONArray results = new JSONArray();
				for (Item i : c.items.values())
				{
					if (item.id.equals(i.parentId))
					{
						results.put(itemJson(i));
					}
				}
				return list(results);
			}
			if (method.equals("DELETE"))
			{
				if (item == c.root)
				{
					return 400;
				}
				delete(c, item);
				changed(c, item);
				return 204;
			}
			return new JSONObject().put("d", itemJson(item));
		}
		if (path.equals("/ItemHierarchy"))
		{
			Container c = container(a, guid(q.get("containerId")));
			Item item = (c == null) ? null : c.items.get(guid(q.get("itemId")));
			if (item == null)
			{
				return 404;
			}
			JSONArray results = new JSONArray();
			for (; item != null; item = c.items.get(item.parentId))
			{
				results.put(new JSONObject().put("ID", item.id).put("ParentID", item.parentId).put("Name", item.name));
			}
			return list(results);
		}
		if (path.equals("/Sync/DownloadChanges") && method.equals("POST"))
		{
			JSONObject sync = readJson(ex).getJSONObject("__sync");
			Container c = container(a, sync.getString("storageContainerId"));
			if (c == null)
			{
				return 404;
			}
			long since = sync.getLong("generation");
			JSONArray results = new JSONArray();
			for (Object[] change : c.changes)
			{
				if ((Long) change[0] > since)
				{
					results.put(new JSONObject().put("ParentID", change[1]));
				}
			}
			return new JSONObject().put("__sync", new JSONObject().put("generation", c.generation).put("moreChangesAvailable", false))
					.put("results", results);
		}
		if (path.equals("/FileStream") || path.equals("/ThumbnailStream"))
		{
			Container c = container(a, guid(q.get("ContainerID")));
			Item item = (c == null) ? null : c.items.get(guid(q.get("ItemID")));
			if (item == null || !"File".equals(item.type))
			{
				return 404;
			}
			if (path.equals("/ThumbnailStream"))
			{
				return thumbnail(item.data, parse(q.get("thumbWidth")), parse(q.get("thumbHeight")));
			}
			if (method.equals("PUT"))
			{
				String tag = ex.getRequestHeaders().getFirst("If-None-Match");
				if (tag != null && tag.replace("\"", "").equalsIgnoreCase(item.data.length + ";" + md5(item.data)))
				{
					return 412;
				}
				item.data = ex.getRequestBody().readAllBytes();
				item.modified = System.currentTimeMillis();
				changed(c, item);
				return 200;
			}
			return item.data;
		}
		return 404;
	}

	private JSONObject authenticate(JSONObject in) throws JSONException
	{
		Account a = m_accounts.get(in.optString("email").toLowerCase());
		boolean keyOk = (a != null) && a.keyCode.equals(in.optString("lkey"));
		if ("preauth".equals(in.optString("trans")))
		{
			if (!keyOk)
			{
				return new JSONObject().put("success", "false").put("msg", "Unknown account");
			}
			a.token = UUID.randomUUID().toString();
			return new JSONObject().put("token", a.token).put("ts", String.valueOf(System.currentTimeMillis()));
		}
		if (keyOk && a.token != null && sha256Base64(a.token + a.passwordHash).equals(in.optString("passh")))
		{
			a.token = null;
			String cookie = UUID.randomUUID().toString();
			m_cookies.put(cookie, a);
			return new JSONObject().put("success", "true")
					.put("services", new JSONArray().put(new JSONObject().put("cookie", cookie).put("regionid", "1")));
		}
		return new JSONObject().put("success", "false").put("msg", "Wrong user name or password");
	}

	private JSONObject registerDevice(Account a, JSONObject in) throws JSONException
	{
		if (!a.email.equalsIgnoreCase(in.optString("UserName")))
		{
			return new JSONObject();
		}
		JSONObject linked = in.getJSONObject("LinkedDevice");
		Device d = new Device();
		d.account = a;
		d.deviceId = linked.getString("DeviceID");
		d.displayName = linked.optString("DisplayName");
		d.secret = UUID.randomUUID().toString();
		for (Device old : new ArrayList<Device>(m_devices.values()))
		{
			if (old.account == a && old.deviceId.equals(d.deviceId))
			{
				m_devices.remove(old.id);
			}
		}
		m_devices.put(d.id, d);
		return new JSONObject().put("DeviceSecret", d.secret).put("LinkedDevice", new JSONObject().put("ID", d.id));
	}

	private static Container container(Account a, String id)
	{
		for (Container c : a.containers)
		{
			if (c.id.equals(id))
			{
				return c;
			}
		}
		return null;
	}

	private static void delete(Container c, Item item)
	{
		for (Item i : new ArrayList<Item>(c.items.values()))
		{
			if (item.id.equals(i.parentId))
			{
				delete(c, i);
			}
		}
		c.items.remove(item.id);
	}

	private static void changed(Container c, Item item)
	{
		item.generation = ++c.generation;
		c.changes.add(new Object[] { item.generation, item.parentId });
	}

	private static JSONObject list(JSONArray results) throws JSONException
	{
		return new JSONObject().put("d", new JSONObject().put("results", results));
	}

	private static JSONObject containerJson(Container c) throws JSONException
	{
		JSONArray attributes = new JSONArray();
		if (c.hostname != null)
		{
			attributes.put(new JSONObject().put("Name", "Hostname").put("Value", c.hostname));
		}
		return new JSONObject().put("ID", c.id).put("Name", c.name).put("Type", c.type)
				.put("MegabytesUsed", 0).put("CreatedUtc", "/Date(" + c.root.modified + ")/")
				.put("RootID", c.root.id).put("Attributes", new JSONObject().put("results", attributes));
	}

	private static JSONObject itemJson(Item i) throws JSONException
	{
		boolean file = "File".equals(i.type);
		return new JSONObject().put("ID", i.id).put("ParentID", i.parentId).put("Name", i.name)
				.put("Type", i.type).put("Size", file ? i.data.length : 0).put("Hash", file ? md5(i.data) : "")
				.put("Generation", i.generation).put("LastModifiedUtc", "/Date(" + i.modified + ")/");
	}

	private static int parse(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** The image scaled to fit width x height (keeping its shape), as PNG; 415 if no image. */
	private static Object thumbnail(byte[] data, int width, int height) throws IOException
	{
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null)
		{
			return 415;
		}
		double scale = Math.min(width > 0 ? (double) width / image.getWidth() : 1, height > 0 ? (double) height / image.getHeight() : 1);
		int w = Math.max(1, (int) Math.round(image.getWidth() * Math.min(scale, 1)));
		int h = Math.max(1, (int) Math.round(image.getHeight() * Math.min(scale, 1)));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	static String md5(byte[] data)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
			{
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String sha256Base64(String s)
	{
		try
		{
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
