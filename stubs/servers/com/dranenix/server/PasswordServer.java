// Stand-in for the password-manager service the client (com.dranenix) talks to: a small working
// server on 127.0.0.1 (port chosen at start) with the endpoints the client posts, keeping one test
// account and its vault; an account created through create_account.php is logged in with an empty
// vault. Passwords never reach it: it checks the login hash and stores the values the client
// encrypted; only to seed the test vault does it know that account's master password.
package com.dranenix.server;

import com.obdator.security.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordServer {
	public static final String USER = "tester@example.com";
	public static final String PASSWORD = "correct horse";
	public static final int ITERATIONS = 1000;

	/** One stored site: its posted values (encrypted ones base64), its fields and flags. */
	public static final class Site {
		public String aid, url, name, group, username, password, extra = "", realm = "";
		public boolean basicAuth, saveAll, genpw;
		public List<String[]> fields = new ArrayList<>();
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final String key;
	private final String hash;
	private final String pwdeckey;
	private final Map<String, Site> sites = new LinkedHashMap<>();
	private final List<String[]> never = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private final Map<String, String> created = new HashMap<>();
	private String session;
	private String sessionUser;
	private int version = 1;
	private int nextAid = 100;
	private volatile boolean available = true;

	public PasswordServer() throws IOException {
		key = pbkdf2(PASSWORD, USER, ITERATIONS);
		hash = hex(pbkdf2(hex(key), PASSWORD, 1));
		pwdeckey = hex(randomBytes(32));
		seed("https://mail.example.com/login", "Example Mail", "Mail", "alice@example.com", "s3cret!", null);
		seed("http://intranet.example.org/", "Intranet", "", "bob", "pw2", "Staff");
		server = LoopbackServer.start("/", this::handle);
	}

	public String url() {
		return "http://" + LoopbackServer.host(server) + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** While unavailable every request is answered 503, as a server that cannot be reached. */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	public synchronized List<Site> sites() {
		return new ArrayList<>(sites.values());
	}

	/** Paths of the requests answered so far, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** Decrypts a stored (base64) value with the test account's key. */
	public String decrypt(String b64) throws Exception {
		byte[] data = Base64.getMimeDecoder().decode(b64);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES"),
				new IvParameterSpec(data, 1, 16));
		return new String(cipher.doFinal(data, 17, data.length - 17), StandardCharsets.UTF_8);
	}

	private void seed(String url, String name, String group, String user, String password, String realm) {
		Site s = new Site();
		s.aid = Integer.toString(nextAid++);
		s.url = url;
		s.name = enc(name);
		s.group = enc(group);
		s.username = enc(user);
		s.password = enc(password);
		if (realm != null) {
			s.basicAuth = true;
			s.realm = enc(realm);
		}
		sites.put(s.aid, s);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> p = LoopbackServer.form(LoopbackServer.body(ex));
		if (!available) {
			reply(ex, 503, "");
			return;
		}
		String body;
		synchronized (this) {
			requests.add(path);
			if (path.equals("login.php")) {
				body = login(p);
			} else if (path.equals("create_account.php")) {
				body = create(p);
			} else if (!(session != null && session.equals(p.get("wxsessid"))
					|| USER.equals(p.get("wxusername")) && hash.equals(p.get("wxhash")))) {
				body = null;
			} else {
				body = change(path, p);
			}
		}
		if (body == null) {
			reply(ex, 403, "");
		} else {
			reply(ex, 200, body);
		}
	}

	private String login(Map<String, String> p) {
		if (!USER.equals(p.get("username"))) {
			return "<response><error message=\"Unknown email address.\"/></response>";
		}
		if (!Integer.toString(ITERATIONS).equals(p.get("iterations"))) {
			return "<response><error iterations=\"" + ITERATIONS + "\"/></response>";
		}
		if (!hash.equals(p.get("hash"))) {
			return "<response><error message=\"Invalid password.\"/></response>";
		}
		session = hex(randomBytes(16));
		sessionUser = USER;
		return "<response><ok sessionid=\"" + session + "\" token=\"" + hex(randomBytes(8)) + "\" pwdeckey=\"" + pwdeckey
				+ "\" accts_version=\"" + version + "\"/></response>";
	}

	/** A new account keeps its login hash and starts with an empty vault (the server never holds its key). */
	private String create(Map<String, String> p) {
		String user = p.get("username");
		if (user == null || user.isEmpty() || USER.equals(user) || created.containsKey(user)) {
			return "<response><error message=\"Email address already in use.\"/></response>";
		}
		created.put(user, p.get("hash"));
		session = hex(randomBytes(16));
		sessionUser = user;
		return "<response><ok sessionid=\"" + session + "\" token=\"" + hex(randomBytes(8)) + "\" accts_version=\"0\"/></response>";
	}

	/** Whether an account was created for this email address. */
	public synchronized boolean hasAccount(String user) {
		return created.containsKey(user);
	}

	private String change(String path, Map<String, String> p) {
		switch (path) {
		case "getaccts.php":
			return USER.equals(sessionUser) ? vault() : chunk("LPAV", "0");
		case "logout.php":
			session = null;
			return "";
		case "deliver_and_add.php":
			return add(p, false);
		case "show.php":
			if ("1".equals(p.get("delete"))) {
				if (sites.remove(p.get("aid")) == null) {
					return "<xmlresponse><error/></xmlresponse>";
				}
				version++;
				return "<xmlresponse><result msg=\"accountdeleted\" aid=\"" + p.get("aid") + "\"/></xmlresponse>";
			}
			return add(p, true);
		case "save_gen_pw.php": {
			Site s = new Site();
			s.aid = Integer.toString(nextAid++);
			s.url = unhex(p.get("url"));
			s.name = p.get("name");
			s.group = "";
			s.username = "";
			s.password = p.get("password");
			s.genpw = true;
			sites.put(s.aid, s);
			version++;
			return "<xmlresponse><ok aid=\"" + s.aid + "\"/></xmlresponse>";
		}
		case "add_never.php":
			never.add(new String[] { p.getOrDefault("type", "0"), p.get("url") });
			version++;
			return "<xmlresponse><result msg=\"neveradded\"/></xmlresponse>";
		case "fields.php":
		case "formfill.php":
		case "bm.php":
			version++;
			return "<xmlresponse><result msg=\"ok\"/></xmlresponse>";
		default:
			return null;
		}
	}

	/** A new site from the save dialog: its form lines give the fields, user name and password. */
	private String add(Map<String, String> p, boolean saveAll) {
		Site s = new Site();
		s.aid = Integer.toString(nextAid++);
		s.url = unhex(p.getOrDefault(saveAll ? "url" : "ref", ""));
		s.name = p.getOrDefault("name", "");
		s.group = p.getOrDefault("grouping", "");
		s.extra = p.getOrDefault("extra", "");
		s.saveAll = saveAll;
		s.username = p.getOrDefault("username", "");
		s.password = p.getOrDefault("password", "");
		if ("1".equals(p.get("basic_auth"))) {
			s.basicAuth = true;
			s.realm = p.getOrDefault("realm", "");
		}
		for (String line : unhex(p.getOrDefault("data", "")).split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length == 4) {
				s.fields.add(f);
				if (s.username.isEmpty() && (f[3].equals("text") || f[3].equals("email"))) {
					s.username = f[2];
				} else if (s.password.isEmpty() && f[3].equals("password")) {
					s.password = f[2];
				}
			}
		}
		sites.put(s.aid, s);
		version++;
		return "<xmlresponse><result msg=\"accountadded\" aid=\"" + s.aid + "\"/></xmlresponse>";
	}

	/** The vault blob: "LPAV" version chunk, a chunk per site, field and never entry, all encrypted. */
	private String vault() {
		StringBuilder b = new StringBuilder(chunk("LPAV", Integer.toString(version)));
		for (Site s : sites.values()) {
			String flags = (s.basicAuth ? "1" : "0") + "00000" + (s.saveAll ? "1" : "0") + (s.genpw ? "1" : "0");
			b.append(chunk("ACCT", item(s.aid) + item(raw(s.name)) + item(raw(s.group)) + item(s.url) + item(raw(s.username))
					+ item(raw(s.password)) + item(raw(s.extra)) + item(raw(s.realm)) + item("") + item(flags) + item("")));
			for (String[] f : s.fields) {
				b.append(chunk("ACFL", item(f[0]) + item(f[1]) + item(raw(f[2])) + item(f[3]) + item("0")));
			}
		}
		b.append(chunk("FORM", item("1") + item("") + item(new String(enc0("Home"), StandardCharsets.ISO_8859_1)) + item("0")
				+ item("firstname") + item(new String(enc0("Alice"), StandardCharsets.ISO_8859_1))
				+ item("lastname") + item(new String(enc0("Smith"), StandardCharsets.ISO_8859_1))
				+ item("email") + item(new String(enc0("alice@example.com"), StandardCharsets.ISO_8859_1))));
		for (String[] n : never) {
			b.append(chunk("NEVR", item(n[0]) + item(n[1])));
		}
		return new String(enc0(b.toString().getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
	}

	private static String item(String s) {
		int n = s.length();
		return "" + (char) ((n >> 24) & 255) + (char) ((n >> 16) & 255) + (char) ((n >> 8) & 255) + (char) (n & 255) + s;
	}

	private static String chunk(String id, String data) {
		return id + item(data);
	}

	private static String raw(String b64) {
		return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.ISO_8859_1);
	}

	private String enc(String text) {
		return Base64.getEncoder().encodeToString(enc0(text));
	}

	private byte[] enc0(String text) {
		return text.isEmpty() ? new byte[0] : enc0(text.getBytes(StandardCharsets.UTF_8));
	}

	/** AES-CBC with the account key: '!', the IV, then the ciphertext. */
	private byte[] enc0(byte[] data) {
		try {
			byte[] iv = randomBytes(16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES"),
					new IvParameterSpec(iv));
			byte[] c = cipher.doFinal(data);
			byte[] out = new byte[17 + c.length];
			out[0] = '!';
			System.arraycopy(iv, 0, out, 1, 16);
			System.arraycopy(c, 0, out, 17, c.length);
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String pbkdf2(String password, String salt, int rounds) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), rounds, 256);
			return new String(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(),
					StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(String s) {
		return hex(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 255));
		}
		return sb.toString();
	}

	private static String unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		LoopbackServer.reply(ex, code, null, body.getBytes(StandardCharsets.ISO_8859_1));
	}
}
