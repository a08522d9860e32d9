/*
 * Key derivation, the local vault cache, shared-folder lookup, URL matching and page fill scripts,
 * built on abstract hooks that a platform subclass implements for the cipher, storage, network and
 * screens. The static current instance is what the static helpers and the request classes reach.
 * parseVault reads a cache blob into a LoadResult and replaces the two never-lists. uploadVault
 * writes the in-memory state back in the same chunk format, so the item order used by the two
 * methods must stay in step. An account's values are decrypted with its shared folder's key from
 * getFolderKey, or with the session key when that returns null.
 */
package com.dranenix;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.xml.sax.helpers.DefaultHandler;

/**
 * The password-manager core the platform (LP) extends: session state, key derivation, the vault
 * blob, shared folders, URL matching and the fill scripts. The platform supplies storage, the
 * cipher, the network and the screens.
 *
 * Vault blob: "LPAV" + 4-byte length + version, then chunks of a 4-letter id, a 4-byte big-endian
 * length and the chunk data; chunk data is a list of items, each a 4-byte length and its bytes
 * (ISO-8859-1). Encrypted values are raw AES strings. A blob that does not start with "LPAV" is
 * the whole blob encrypted with the session key.
 */
public abstract class VaultClient {
	/**
	 * The one instance that the static helpers such as isBlockedSite dereference, so it must be
	 * set before they are called.
	 */
	public static VaultClient current;

	/**
	 * Paths such as getaccts.php and show.php are appended to this directly, so a non-empty value
	 * needs its trailing separator. An empty value makes isServerUrl always false.
	 */
	public String serverUrl = System.getProperty("vault.serverUrl", "");
	public String appVersion = "1.74.2";

	/** Accounts (LPAccount), form fills (LPFormFill), shared folders (SharedFolder). */
	public Vector accounts = new Vector();
	public Vector folderList = new Vector();
	public Vector sharedFolders = new Vector();
	public Vector extraAccounts = new Vector();
	/** Never lists: URLs never to save (type 0) and never to fill (type 3). */
	public Vector attachments = new Vector();
	/**
	 * Holds the type 3 never-fill entries, which parseVault loads and uploadVault writes back as
	 * NEVR chunks.
	 */
	public Vector history = new Vector();
	public Hashtable iconData = new Hashtable();
	/**
	 * Emptied by resetLoginState together with the user name and session key.
	 */
	public Hashtable decryptCache = new Hashtable();

	/** Normalized user name; the session key (raw) is kept in baseUrl. */
	public String username;
	/**
	 * verifyKeyHash compares a freshly derived key against this value, and makeBookmarkletKey
	 * mixes it into its hash.
	 */
	public String baseUrl;
	public String sessionId;
	public String token;
	public String encryptedPrivateKey;
	public String privateKeyData;
	public String pendingFingerprintPassword;
	public String lastError;
	public String trialExpiry;
	public String identityId = "";
	public String identityName;
	/**
	 * While this is non-null, isFolderAllowed and isFolderRestricted narrow accounts and form
	 * fills to its members.
	 */
	public SharedFolder identity;

	public boolean loggedIn;
	public boolean offlineLogin;
	public boolean offlineDisabled;
	public boolean restrictedMode;
	public boolean isConfirmed;
	public boolean isModified;
	public boolean accountsSynced;
	public boolean sharesLoaded;
	public boolean useCbc = true;
	public boolean premium, enterprise, sharingEnabled, secureNotesEnabled, formFillsEnabled,
			identitiesEnabled, repromptAll;
	public boolean dirty2, deleted, authenticated, isShared, isExpired, isPrivate, isReadOnly,
			isHidden;
	/**
	 * Stays -1 until it is set, and is written as the LPAV chunk. parseVault reads that chunk back
	 * into LoadResult.count.
	 */
	public int accountsVersion = -1;
	public int sortIndex;
	public int retryCount;

	/**
	 * Created lazily as a SecureRandom the first time generateIv or generatePassword needs it, and
	 * then shared by both.
	 */
	public Random random;
	protected String localKeyPrefix = "5c2e8a91f04b7d36";
	protected String localKeySuffix = "e19d4b07a3c56f82";

	/**
	 * Used only when no "iterations" setting has been saved; setIteration updates the field and
	 * the setting together.
	 */
	private int iterations = 500;
	/**
	 * Holds account aids and form fill ffids in one vector, filled by addHiddenFolder and
	 * addReadOnlyFolder.
	 */
	private Vector identityMembers = new Vector();

	public abstract String getPlatform();
	public abstract void refresh();
	public abstract Vector getAccounts();
	public abstract String decrypt(String data, boolean raw);
	public abstract String decrypt(String data, boolean raw, String key);
	public abstract String encrypt(String data, boolean raw);
	public abstract String encrypt(String data, boolean raw, String key);
	/** Makes the raw key the session key (baseUrl) that encrypt and decrypt use. */
	public abstract void setDecryptKey(String key);
	public abstract Vector sortAccounts(Vector v);
	public abstract Vector sortAccounts(Vector v, boolean flag);
	public abstract void init();
	public abstract String getSetting(String key);
	public abstract void setSetting(String key, String value);
	public abstract void login(String user, String password, int mode);
	public abstract void showSaveSiteNotification(String url, String formData, String user, String password);
	public abstract void post(String url, Hashtable params, AsyncRequest callback);
	public abstract void post(String url, Hashtable params, LPAccount account);
	public abstract void refreshList(boolean flag);
	public abstract void refreshListIfShown(boolean flag);
	public abstract void onLoginResponse(boolean success, String message);
	public abstract boolean addBookmarks(String loginUrl, String fillUrl, String fillFormsUrl);
	public abstract boolean parseXml(String xml, DefaultHandler handler);
	public abstract String rsaDecrypt(String s);
	public abstract void askFingerprint();
	public abstract void launchAccount(LPAccount account);
	public abstract String readFile(String name);
	public abstract boolean writeFile(String name, String data);
	public abstract boolean deleteFile(String name);
	public abstract boolean fileExists(String name);
	public abstract boolean verifyLocalLogin(String keyHex, String user);
	public abstract boolean rememberLocalLogin(String keyHex);
	public abstract String normalizeUsername(String name);
	public abstract String hashFileName(String name);
	public abstract String getTranslation(String name);
	public abstract void logout();
	public abstract void showToast(String message);
	public abstract void openMarket();
	public abstract void openUrl(String url);
	public abstract void openUrlOnUiThread(String url);
	public abstract String getEdition();
	public abstract void showProgress(String message);
	public abstract void dismissProgress();
	public abstract String getProductName();
	public abstract String urlEncode(String s);
	public abstract String urlDecode(String s);
	public abstract void confirmUpgrade();
	public abstract void dismissModal();
	public abstract void showBusy();
	public abstract boolean shouldShowIcons();

	/** Clears the per-login state once a login (online or offline) went through. */
	public void updateState() {
		// The retry counter is reset only after a successful login; otherwise it keeps its count.
		if (loggedIn) {
			retryCount = 0;
		}
	}

	public void setError(String message) {
		lastError = message;
		showToast(message);
	}

	/**
	 * Returns token, not the raw key that baseUrl holds.
	 */
	public String getSessionKey() {
		return token;
	}

	//
	// Codecs
	//
	public static String encodeUtf8(String s) {
		// Produces a byte string: each UTF-8 byte is held in one char from 0 to 255, which the
		// hex, base64 and encrypt helpers expect. For example, "é" becomes the two chars 0xC3 and
		// 0xA9. A null input gives "".
		try {
			return s == null ? "" : new String(s.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * The inverse of encodeUtf8: it reassembles UTF-8 bytes that are held one per char. A null
	 * input gives "".
	 */
	public static String decodeUtf8(String s) {
		try {
			return s == null ? "" : new String(s.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Each char is treated as one byte, so only its low 8 bits are written, as two lowercase
	 * digits. For example, "A" (65) becomes "41".
	 */
	public static String hexEncode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; s != null && i < s.length(); i++) {
			sb.append(Character.forDigit((s.charAt(i) >> 4) & 15, 16)).append(Character.forDigit(s.charAt(i) & 15, 16));
		}
		return sb.toString();
	}

	/**
	 * Reads the input two digits at a time, so "4142" becomes "AB". A lone trailing digit is
	 * ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static String hexDecode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; s != null && i + 1 < s.length(); i += 2) {
			sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
		}
		return sb.toString();
	}

	/**
	 * The chars are mapped to bytes through ISO-8859-1, so a char above 255 is encoded as '?'.
	 */
	public static String base64Encode(String s) {
		try {
			return Base64.getEncoder().encodeToString(s.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * The MIME decoder accepts line breaks inside the input. Malformed input returns null rather
	 * than "", so callers must check for it.
	 */
	public static String base64Decode(String s) {
		try {
			return new String(Base64.getMimeDecoder().decode(s), "ISO-8859-1");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return null;
		}
	}

	/** Encrypted values travel base64-encoded in form posts. */
	public static String encryptUrl(String s) {
		// A null input gives "" rather than failing.
		return s == null ? "" : base64Encode(s);
	}

	/** Reads a 4-byte big-endian length. */
	public static int checksum(String s) {
		// Needs at least 4 chars and uses only the low byte of each. For example, the chars 0, 0,
		// 1, 2 give 1*256 + 2 = 258.
		int n = 0;
		for (int i = 0; i < 4; i++) {
			n = (n << 8) | (s.charAt(i) & 255);
		}
		return n;
	}

	/**
	 * The separator is matched literally, not as a regex, and empty pieces are kept, trailing ones
	 * included. For example, "a\t\tb\t" split on tab gives "a", "", "b" and "". An empty input
	 * gives one empty piece.
	 */
	public static String[] split2(String s, String sep) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + sep.length();
		}
		parts.addElement(s.substring(start));
		return (String[]) parts.toArray(new String[parts.size()]);
	}

	/**
	 * The shortest accepted length is 33, which is one marker char plus two 16-char blocks. Each
	 * longer value must add whole 16-char blocks, which keeps length % 16 at 1.
	 */
	public final boolean hasIv(String s) {
		return s.length() >= 33 && s.length() % 16 == 1 && s.charAt(0) == '!';
	}

	/**
	 * Returns 16 chars, each holding one random byte value from 0 to 255.
	 */
	public final String generateIv() {
		if (random == null) {
			random = new SecureRandom();
		}
		StringBuffer iv = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			iv.append((char) random.nextInt(256));
		}
		return iv.toString();
	}

	/**
	 * Returns the raw 32-byte digest as chars, or "" on any error.
	 */
	private static String sha256(String s) {
		try {
			return new String(MessageDigest.getInstance("SHA-256").digest(s.getBytes("ISO-8859-1")), "ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Asks for 256 bits, so the result is 32 byte-chars, or 64 chars after hexEncode. A round
	 * count below 1 is raised to 1, and any failure gives "".
	 */
	private static String pbkdf2(String password, String salt, int rounds) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), Math.max(rounds, 1), 256);
			return new String(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}

	//
	// Keys
	//
	/** The key derivation's round count; the server's count, once it named one, is kept. */
	public final int getIterations() {
		// A saved setting wins over the field; a setting that is not a number throws
		// NumberFormatException.
		String saved = getSetting("iterations");
		return saved.length() > 0 ? Integer.parseInt(saved) : iterations;
	}

	/**
	 * The key derivation depends on this count, so a changed count gives a different makeKey
	 * result for the same password from then on.
	 */
	public final void setIteration(int n) {
		iterations = n;
		setSetting("iterations", Integer.toString(n));
	}

	/** @return the hex key derived from user name and master password. */
	public final String makeKey(String user, String password) {
		// The user name is the PBKDF2 salt, so it must be passed in the same normalized form each
		// time; verifyKeyHash normalizes it for this reason.
		return hexEncode(pbkdf2(password, user, getIterations()));
	}

	/** @return the hex login hash, which the server keeps instead of the password. */
	public final String makeHash(String user, String password) {
		// Runs one more PBKDF2 round, with the hex key as the password and the master password as
		// the salt, so the hash can be derived from the key but not the key from the hash.
		return hexEncode(pbkdf2(makeKey(user, password), password, 1));
	}

	public final boolean verifyKeyHash(String user, String password) {
		// Derives the key again and compares its raw form with the session key; it is false when
		// there is no session key yet.
		return user != null && baseUrl != null && password != null
				&& hexDecode(makeKey(normalizeUsername(user), password)).equals(baseUrl);
	}

	public final String makeBookmarkletHash(String user, String randKey) {
		// The input order is user then randKey, and the digest is hex-encoded.
		return hexEncode(sha256(user + randKey));
	}

	public final String makeBookmarkletKey(String user, String randKey) {
		// Unlike the hash above, the order here is randKey, session key, user, and the digest
		// stays raw.
		return sha256(randKey + baseUrl + user);
	}

	public final void loadPrivateKeyData() {
		// Decrypts once with the session key (a null key) and caches the result; later calls do
		// nothing while privateKeyData is set.
		if (privateKeyData == null && encryptedPrivateKey != null) {
			privateKeyData = decrypt(encryptedPrivateKey, false, null);
		}
	}

	//
	// Session
	//
	public final String getAccountsUrl() {
		return serverUrl + "getaccts.php?mobile=1";
	}

	public final void startSyncThread() {
		// Runs the task once on a new thread, which calls AsyncRequest.sendNext; the task's run
		// does not use the null owner.
		new Thread(new RetryTimerTask(null)).start();
	}

	/** The cache is not used when the account disables offline access. */
	public final boolean isAdminOverride() {
		// Returns offlineDisabled as it stands.
		return offlineDisabled;
	}

	public static void resetLoginState(VaultClient client) {
		// Clears only the user name, the session key and the decrypt cache; sessionId and token
		// are left as they are.
		client.username = null;
		client.baseUrl = null;
		client.decryptCache.clear();
	}

	/** Restricted mode sends nothing: every request fails. */
	public final void writeFormResponse(String url, Hashtable params, AsyncRequest callback) {
		// The callback fails at once, on the caller's thread; a null callback does nothing.
		if (callback != null) {
			callback.handleFailure();
		}
	}

	//
	// Vault blob
	//
	private static String item(String s) {
		// Writes a 4-byte big-endian length followed by the text; null is written as an empty
		// item. For example, "abc" becomes the chars 0, 0, 0, 3 followed by "abc".
		if (s == null) {
			s = "";
		}
		int n = s.length();
		return "" + (char) ((n >> 24) & 255) + (char) ((n >> 16) & 255) + (char) ((n >> 8) & 255) + (char) (n & 255) + s;
	}

	private static String chunk(String id, String data) {
		// The result is a 4-letter id, a 4-byte length and the data, which is the chunk layout
		// that parseVault reads.
		return id + item(data);
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	/**
	 * Reading stops once fewer than 4 chars remain. A length that runs past the end throws
	 * StringIndexOutOfBoundsException, which parseVault catches as a failed parse.
	 */
	private static Vector items(String data) {
		Vector v = new Vector();
		int at = 0;
		while (at + 4 <= data.length()) {
			int n = checksum(data.substring(at, at + 4));
			v.addElement(data.substring(at + 4, at + 4 + n));
			at += 4 + n;
		}
		return v;
	}

	/**
	 * Selects the profile's public String fields, leaving out the four header fields. Reflection
	 * does not fix the order of getFields, but every value is written and read with its field
	 * name, so the order does not matter.
	 */
	private static Field[] formFields() {
		Vector profileFields = new Vector();
		Field[] fields = LPFormFill.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			String n = fields[i].getName();
			if (fields[i].getType() == String.class && !n.equals("ffid") && !n.equals("profiletype")
					&& !n.equals("encprofilename") && !n.equals("profilename")) {
				profileFields.addElement(fields[i]);
			}
		}
		return (Field[]) profileFields.toArray(new Field[profileFields.size()]);
	}

	/** Parses a vault blob into result; false when it is not a vault or cannot be decrypted. */
	public final boolean parseVault(String blob, LoadResult result) {
		// A null blob fails without setting errorMessage.
		if (blob == null) {
			return false;
		}
		// A blob without the plain header is taken as the whole cache encrypted with the session
		// key, as uploadVault writes it.
		if (!blob.startsWith("LPAV")) {
			blob = decrypt(blob, true, null);
			if (!blob.startsWith("LPAV")) {
				result.errorMessage = getTranslation("siteretrievalfailed");
				return false;
			}
		}
		// These track the most recent ACCT and FORM chunk. ACFL and FFCF chunks attach to them, so
		// they must follow their owner, and any that come before one are skipped.
		LPAccount account = null;
		LPFormFill formFill = null;
		try {
			int at = 0;
			// Each chunk needs an 8-char header; trailing data shorter than that is ignored.
			while (at + 8 <= blob.length()) {
				String id = blob.substring(at, at + 4);
				int n = checksum(blob.substring(at + 4, at + 8));
				String data = blob.substring(at + 8, at + 8 + n);
				at += 8 + n;
				// Every chunk is split into items, even LPAV and TRIA, whose data is read whole as
				// a decimal number instead.
				Vector v = items(data);
				if (id.equals("LPAV")) {
					result.count = Integer.parseInt(data);
				} else if (id.equals("TRIA")) {
					result.trialDays = Integer.parseInt(data);
				} else if (id.equals("ACCT")) {
					// The 11 items are read by position and must match the order uploadVault
					// writes them in. The flags item holds 8 '0'/'1' chars, so "10000001" sets
					// basic_auth and genpw. An empty folder id is stored as null.
					account = new LPAccount();
					account.aid = (String) v.elementAt(0);
					account.encname = (String) v.elementAt(1);
					account.encgroup = (String) v.elementAt(2);
					account.url = (String) v.elementAt(3);
					account.hexurl = hexEncode(account.url);
					account.username = (String) v.elementAt(4);
					account.password = (String) v.elementAt(5);
					account.extra = (String) v.elementAt(6);
					account.realm = (String) v.elementAt(7);
					account.sharedfolderid = ((String) v.elementAt(8)).length() > 0 ? (String) v.elementAt(8) : null;
					String flags = (String) v.elementAt(9);
					account.basic_auth = flags.charAt(0) == '1';
					account.pwprotect = flags.charAt(1) == '1';
					account.fav = flags.charAt(2) == '1';
					account.sn = flags.charAt(3) == '1';
					account.never_autofill = flags.charAt(4) == '1';
					account.autologin = flags.charAt(5) == '1';
					account.save_all = flags.charAt(6) == '1';
					account.genpw = flags.charAt(7) == '1';
					account.last_touch = (String) v.elementAt(10);
					// These values are not kept in the cache, so each loaded account starts with
					// them reset.
					account.sharedfromaid = "";
					account.fiid = "0";
					account.fields = new Vector();
					result.accounts.addElement(account);
				} else if (id.equals("ACFL") && account != null) {
					LPField field = new LPField();
					field.formname = (String) v.elementAt(0);
					field.name = (String) v.elementAt(1);
					field.value = (String) v.elementAt(2);
					field.type = (String) v.elementAt(3);
					field.checked = v.elementAt(4).equals("1");
					account.fields.addElement(field);
				} else if (id.equals("FORM")) {
					// The items from index 4 on are pairs of a field name and its value, applied
					// by reflection. An unknown name throws NoSuchFieldException, which fails the
					// whole parse, and an odd last item is ignored.
					formFill = new LPFormFill();
					formFill.ffid = (String) v.elementAt(0);
					formFill.profiletype = (String) v.elementAt(1);
					formFill.encprofilename = (String) v.elementAt(2);
					formFill.pwprotect = v.elementAt(3).equals("1");
					formFill.custom_fields = new Vector();
					for (int i = 4; i + 1 < v.size(); i += 2) {
						LPFormFill.class.getField((String) v.elementAt(i)).set(formFill, v.elementAt(i + 1));
					}
					result.formFills.addElement(formFill);
				} else if (id.equals("FFCF") && formFill != null) {
					LPCustomField field = new LPCustomField();
					field.cfid = (String) v.elementAt(0);
					field.text = (String) v.elementAt(1);
					field.value = (String) v.elementAt(2);
					field.alttext = (String) v.elementAt(3);
					formFill.custom_fields.addElement(field);
				} else if (id.equals("SHAR")) {
					// The folder key is the RSA-decrypted hex key. The folder's name can be
					// decrypted only with that key, so the RSA step must come first.
					SharedFolder folder = new SharedFolder();
					folder.id = (String) v.elementAt(0);
					folder.encryptedKey = (String) v.elementAt(1);
					folder.key = hexDecode(rsaDecrypt((String) v.elementAt(1)));
					folder.name = decodeUtf8(decrypt((String) v.elementAt(2), true, folder.key));
					String flags = (String) v.elementAt(3);
					folder.readOnly = flags.charAt(0) == '1';
					folder.requiresReprompt = flags.charAt(1) == '1';
					folder.hidePasswords = flags.charAt(2) == '1';
					result.sharedFolders.addElement(folder);
				} else if (id.equals("NEVR")) {
					// Each entry is a type and a hex-encoded URL, which is decoded here.
					result.extraList.addElement(new String[] { (String) v.elementAt(0), hexDecode((String) v.elementAt(1)) });
				}
			}
		} catch (RuntimeException | ReflectiveOperationException e) {
			result.errorMessage = getTranslation("siteretrievalfailed");
			return false;
		}
		// The never-lists are replaced only after a successful parse. Type "3" goes to history,
		// and any other type goes to attachments.
		attachments = new Vector();
		history = new Vector();
		for (int i = 0; i < result.extraList.size(); i++) {
			String[] never = (String[]) result.extraList.elementAt(i);
			(never[0].equals("3") ? history : attachments).addElement(never[1]);
		}
		return true;
	}

	/** Writes the vault as it now stands to the user's cache, encrypted with the session key. */
	public final boolean uploadVault(String user, Vector accountList, Vector formFills, Vector folders) {
		// Folders and form fills may be null, but the user and the account list may not.
		if (user == null || accountList == null) {
			return false;
		}
		StringBuffer blob = new StringBuffer(chunk("LPAV", Integer.toString(accountsVersion)));
		for (int i = 0; folders != null && i < folders.size(); i++) {
			SharedFolder f = (SharedFolder) folders.elementAt(i);
			// The RSA-encrypted key is stored as it came, for parseVault's rsaDecrypt, while the
			// name is encrypted again with the folder key.
			blob.append(chunk("SHAR", item(f.id) + item(f.encryptedKey) + item(encrypt(encodeUtf8(f.name), true, f.key))
					+ item(flag(f.readOnly) + flag(f.requiresReprompt) + flag(f.hidePasswords))));
		}
		for (int i = 0; i < accountList.size(); i++) {
			LPAccount a = (LPAccount) accountList.elementAt(i);
			// The items must stay in parseVault's order for indexes 0 to 10, and the flags must
			// stay in its order for chars 0 to 7.
			blob.append(chunk("ACCT", item(a.aid) + item(a.encname) + item(a.encgroup) + item(a.url) + item(a.username)
					+ item(a.password) + item(a.extra) + item(a.realm) + item(a.sharedfolderid)
					+ item(flag(a.basic_auth) + flag(a.pwprotect) + flag(a.fav) + flag(a.sn) + flag(a.never_autofill)
							+ flag(a.autologin) + flag(a.save_all) + flag(a.genpw))
					+ item(a.last_touch)));
			// Each account's fields are written right after it, because parseVault attaches ACFL
			// chunks to the latest ACCT chunk.
			for (int j = 0; a.fields != null && j < a.fields.size(); j++) {
				LPField f = (LPField) a.fields.elementAt(j);
				blob.append(chunk("ACFL", item(f.formname) + item(f.name) + item(f.value) + item(f.type) + item(flag(f.checked))));
			}
		}
		Field[] fields = formFields();
		for (int i = 0; formFills != null && i < formFills.size(); i++) {
			LPFormFill ff = (LPFormFill) formFills.elementAt(i);
			StringBuffer data = new StringBuffer(item(ff.ffid) + item(ff.profiletype) + item(ff.encprofilename) + item(flag(ff.pwprotect)));
			for (int j = 0; j < fields.length; j++) {
				try {
					// Null values are skipped, so after a reload those fields stay null.
					String value = (String) fields[j].get(ff);
					if (value != null) {
						data.append(item(fields[j].getName())).append(item(value));
					}
				} catch (IllegalAccessException e) {
				}
			}
			blob.append(chunk("FORM", data.toString()));
			for (int j = 0; ff.custom_fields != null && j < ff.custom_fields.size(); j++) {
				LPCustomField cf = (LPCustomField) ff.custom_fields.elementAt(j);
				blob.append(chunk("FFCF", item(cf.cfid) + item(cf.text) + item(cf.value) + item(cf.alttext)));
			}
		}
		// Never-save entries are written as type 0 and never-fill entries as type 3, each URL
		// hex-encoded, which is how parseVault sorts them back.
		for (int i = 0; i < attachments.size(); i++) {
			blob.append(chunk("NEVR", item("0") + item(hexEncode((String) attachments.elementAt(i)))));
		}
		for (int i = 0; i < history.size(); i++) {
			blob.append(chunk("NEVR", item("3") + item(hexEncode((String) history.elementAt(i)))));
		}
		// The file is named by the user, and the whole blob is encrypted raw with the session key,
		// which is the form parseVault's decrypt branch reads.
		return writeFile(user, encrypt(blob.toString(), true, null));
	}

	//
	// Shared folders and identities
	//
	public final SharedFolder findSharedFolder(LPAccount account) {
		// An account with no folder id, or with an id that is in no loaded folder, gets null.
		for (int i = 0; account.sharedfolderid != null && i < sharedFolders.size(); i++) {
			SharedFolder f = (SharedFolder) sharedFolders.elementAt(i);
			if (f.id.equals(account.sharedfolderid)) {
				return f;
			}
		}
		return null;
	}

	/** @return the shared folder's key, or null for the session key. */
	public final String getFolderKey(LPAccount account) {
		SharedFolder f = findSharedFolder(account);
		return f != null ? f.key : null;
	}

	/**
	 * The first folder in list order wins when the group equals a folder's name or lies under it
	 * with a backslash. A folder "Team" matches "Team" and "Team\\Web", but not "Teamwork".
	 */
	private SharedFolder folderForGroup(String group) {
		for (int i = 0; group != null && i < sharedFolders.size(); i++) {
			SharedFolder f = (SharedFolder) sharedFolders.elementAt(i);
			if (group.equals(f.name) || group.startsWith(f.name + "\\")) {
				return f;
			}
		}
		return null;
	}

	public final String getFolderId(String group) {
		SharedFolder f = folderForGroup(group);
		return f != null ? f.id : null;
	}

	public final String stripFolderPath(String group) {
		SharedFolder f = folderForGroup(group);
		// Removes the folder name and its backslash, so "Team\\Web" becomes "Web". The min call
		// turns "Team" itself into "" instead of throwing.
		return f == null ? group : group.substring(Math.min(group.length(), f.name.length() + 1));
	}

	/**
	 * Sets and shows an error as a side effect; a group outside any shared folder counts as
	 * writable.
	 */
	public final boolean isFolderWritable(String group) {
		SharedFolder f = folderForGroup(group);
		if (f != null && f.readOnly) {
			setError(getTranslation("readonlysharedfolder"));
			return false;
		}
		return true;
	}

	/** An account or form fill made while an identity is chosen belongs to that identity. */
	public final void addHiddenFolder(String aid) {
		// Accounts and form fills share one member vector, and nothing shown here removes entries
		// from it.
		identityMembers.addElement(aid);
	}

	public final void addReadOnlyFolder(String ffid) {
		identityMembers.addElement(ffid);
	}

	/** @return whether the form fill belongs to the chosen identity (any, when none is chosen). */
	public final boolean isFolderRestricted(String ffid) {
		return identity == null || identityMembers.contains(ffid);
	}

	/** @return whether the account belongs to the chosen identity: its shared folder or made in it. */
	public final boolean isFolderAllowed(LPAccount account) {
		// An account with a null sharedfolderid matches only through the member list, since
		// equals(null) is false.
		return identity == null || identityMembers.contains(account.aid) || identity.id.equals(account.sharedfolderid);
	}

	/** The same for the account with this id. */
	public final boolean isFolderAllowed(String aid) {
		// With an identity chosen, an aid that is neither a member nor a loaded account gives
		// false.
		if (identity == null || identityMembers.contains(aid)) {
			return true;
		}
		for (int i = 0; i < accounts.size(); i++) {
			LPAccount a = (LPAccount) accounts.elementAt(i);
			if (a.aid.equals(aid)) {
				return isFolderAllowed(a);
			}
		}
		return false;
	}

	public final boolean isPasswordHidden(LPAccount account) {
		SharedFolder f = findSharedFolder(account);
		return f != null && f.hidePasswords;
	}

	public final String getUsername(LPAccount account) {
		// The value is decrypted with the folder key, or the session key when that is null, then
		// decoded from UTF-8.
		return decodeUtf8(decrypt(account.username, true, getFolderKey(account)));
	}

	public final String getPassword(LPAccount account) {
		return decodeUtf8(decrypt(account.password, true, getFolderKey(account)));
	}

	//
	// URLs
	//
	public static String getHost(String url) {
		if (url == null) {
			return "";
		}
		String host = url.indexOf("://") >= 0 ? url.substring(url.indexOf("://") + 3) : url;
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (c == '/' || c == ':' || c == '?' || c == '#') {
				host = host.substring(0, i);
				break;
			}
		}
		return host.substring(host.lastIndexOf('@') + 1).toLowerCase();
	}

	/** @return the registered domain of the URL's host (its last two labels), or an IP as is. */
	public final String getBaseDomain(String url) {
		String host = getHost(url);
		// A host made only of digits and dots is returned whole.
		if (host.matches("[0-9.]+")) {
			return host;
		}
		// Keeps the last two labels, so "mail.example.com" gives "example.com". A host with no dot
		// has last at -1, so it is returned whole.
		int last = host.lastIndexOf('.');
		int before = last > 0 ? host.lastIndexOf('.', last - 1) : -1;
		return host.substring(before + 1);
	}

	public final String fixUrl(String url) {
		return url == null || url.indexOf("://") >= 0 ? url : "http://" + url;
	}

	public final String getSiteName(String url) {
		String host = getHost(url);
		return host.startsWith("www.") ? host.substring(4) : host;
	}

	public final boolean isServerUrl(String url) {
		// This is a plain prefix match, and an empty serverUrl never matches.
		return url != null && serverUrl.length() > 0 && url.startsWith(serverUrl);
	}

	/** Sites on the never-save list. */
	public static boolean isBlockedSite(String url) {
		// A match on either the base domain or the exact host counts.
		return current.attachments.contains(current.getBaseDomain(url)) || current.attachments.contains(getSiteKey(url));
	}

	/** Sites on the never-fill list, and the server's own pages. */
	public final boolean isFillDisabled(String url) {
		return isServerUrl(url) || history.contains(getBaseDomain(url)) || history.contains(getSiteKey(url));
	}

	public final boolean isScriptDisabled(String url) {
		return isServerUrl(url);
	}

	/** Accounts of the given domain (and group, when given); notes are left out when noNotes. */
	public final Vector filterMatching(Vector list, String domain, String group, boolean noNotes) {
		return selectMatching(list, domain, group, noNotes, false);
	}

	/**
	 * An account is kept only if it passes all five tests: the notes rule, the basic-auth rule, an
	 * exact group match when a group is given, the identity rule, and an equal base domain. The
	 * input order is kept.
	 */
	public final Vector selectMatching(Vector list, String domain, String group, boolean noNotes, boolean basicAuthOnly) {
		Vector matches = new Vector();
		for (int i = 0; list != null && i < list.size(); i++) {
			LPAccount a = (LPAccount) list.elementAt(i);
			if ((!noNotes || !a.sn) && (!basicAuthOnly || a.basic_auth) && (group == null || group.equals(a.group))
					&& isFolderAllowed(a) && getBaseDomain(a.url).equals(domain)) {
				matches.addElement(a);
			}
		}
		return matches;
	}

	/** Keeps the accounts saved for the page's own host when there are any. */
	public final Vector filterByUrl(Vector matches, String url) {
		// For example, if accounts are saved for example.com and login.example.com and the page is
		// on login.example.com, only the second is kept. When no host is equal, the input vector
		// itself is returned.
		String pageHost = getHost(url);
		Vector exact = new Vector();
		for (int i = 0; i < matches.size(); i++) {
			LPAccount a = (LPAccount) matches.elementAt(i);
			if (getHost(a.url).equals(pageHost)) {
				exact.addElement(a);
			}
		}
		return exact.size() > 0 ? exact : matches;
	}

	/** Puts the accounts of the same host, then those of the same realm, first; else keeps their order. */
	public final Vector rankByUrlMatch(Vector matches, String host, String realm) {
		// The rank adds 0 or 2 for the host and 0 or 1 for the realm: 0 means both match, 1 the
		// host only, 2 the realm only, 3 neither. Equal ranks keep their input order, and a null
		// realm matches no account's realm.
		String pageHost = getHost(host);
		int[] ranks = new int[matches.size()];
		for (int i = 0; i < ranks.length; i++) {
			LPAccount a = (LPAccount) matches.elementAt(i);
			ranks[i] = (getHost(a.url).equals(pageHost) ? 0 : 2)
					+ (realm != null && realm.equals(decodeUtf8(decrypt(a.realm, true, getFolderKey(a)))) ? 0 : 1);
		}
		Vector ranked = new Vector();
		for (int rank = 0; rank < 4; rank++) {
			for (int i = 0; i < ranks.length; i++) {
				if (ranks[i] == rank) {
					ranked.addElement(matches.elementAt(i));
				}
			}
		}
		return ranked;
	}

	//
	// Fill scripts
	//
	private static String js(String s) {
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 32 || c == '"' || c == '\\' || c == '<' || c > 126) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** Declares LP_fill(u,p,f), which fills the inputs named in f, then the user and password inputs. */
	public static String getFillLibraryScript() {
		// In LP_fill, each f entry is [name, type, value, checked]. A matched checkbox or radio is
		// checked when its value matches or the entry's checked flag is set, and other matched
		// inputs get the value. Unmatched password inputs get p, and the first unmatched text,
		// email or tel input gets u. LP_fill_form matches keys against the name and id, lowercased
		// and stripped to letters, digits and spaces. LP_get_form_save_all writes the
		// tab-separated lines that parseFormFields reads.
		return "function LP_fill(u,p,f){var ins=document.getElementsByTagName('input'),used=false,n=0;"
				+ "for(var i=0;i<ins.length;i++){var e=ins[i],t=(e.type||'text').toLowerCase(),k=e.name||e.id,set=false;"
				+ "for(var j=0;j<f.length;j++){if(f[j][0]==k&&f[j][0]!=''){if(t=='checkbox'||t=='radio'){e.checked=f[j][2]==e.value||f[j][3];}else{e.value=f[j][2];}set=true;}}"
				+ "if(set){n++;continue;}if(t=='password'&&p!=''){e.value=p;n++;}"
				+ "else if(!used&&u!=''&&(t=='text'||t=='email'||t=='tel')){e.value=u;used=true;n++;}}return n;}"
				+ "function LP_fill_form(v){var els=document.querySelectorAll('input,select,textarea'),n=0;"
				+ "for(var i=0;i<els.length;i++){var e=els[i],k=((e.name||'')+' '+(e.id||'')).toLowerCase().replace(/[^a-z0-9 ]/g,'');"
				+ "for(var j=0;j<v.length;j++){if(k.indexOf(v[j][0])>=0&&v[j][1]!=''){e.value=v[j][1];n++;break;}}}return n;}"
				+ "function LP_get_form_save_all(){var d='',ins=document.getElementsByTagName('input');"
				+ "for(var i=0;i<ins.length;i++){var e=ins[i];d+=(e.form?e.form.name||'':'')+'\\t'+(e.name||e.id)+'\\t'+encodeURIComponent(e.value)+'\\t'+(e.type||'text').toLowerCase()+'\\n';}"
				+ "if(window.lastpass_interface){lastpass_interface.submit(document.location.href,d);}return d;}";
	}

	/** Hooks every form's submit so the entered values reach the bridge. */
	public final String getInterfaceScript() {
		// Only forms that are in document.forms when the script runs get the listener.
		return getFillLibraryScript() + "for(var i=0;i<document.forms.length;i++){document.forms[i].addEventListener('submit',LP_get_form_save_all);}";
	}

	/** The bridge registered as lastpass_interface: a submitted form may become a saved site. */
	public final Object getJavascriptInterface() {
		// On Android, the annotation is what lets page script call submit. The data it receives is
		// the text built by LP_get_form_save_all.
		return new Object() {
			@android.webkit.JavascriptInterface
			public void submit(String url, String data) {
				FormFillImporter.importFormData(url, data);
			}
		};
	}

	/** @return a script filling the page with the account's user name, password and fields. */
	public final String buildFillScript2(LPAccount account) {
		// The field array is built in LP_fill's entry order, and checked is written as a bare true
		// or false literal. Only encrypted field values are decrypted, with the folder key fetched
		// once.
		String key = getFolderKey(account);
		StringBuffer fields = new StringBuffer("[");
		for (int i = 0; account.fields != null && i < account.fields.size(); i++) {
			LPField f = (LPField) account.fields.elementAt(i);
			String value = f.value;
			if (f.isEncrypted()) {
				value = decodeUtf8(decrypt(value, true, key));
			}
			fields.append(i > 0 ? "," : "").append("[").append(js(f.name)).append(",").append(js(f.type)).append(",")
					.append(js(value)).append(",").append(f.checked).append("]");
		}
		fields.append("]");
		return getFillLibraryScript() + "LP_fill(" + js(getUsername(account)) + "," + js(getPassword(account)) + "," + fields + ");";
	}

	/** @return a script filling inputs whose name or id contains a profile field's name. */
	public final String buildFormFillScript(LPFormFill formFill) {
		// Underscores are removed from field names because LP_fill_form strips them from page
		// names, so "first_name" matches an input named "firstName". Values are decrypted with the
		// session key, and profilelanguage is left out.
		Field[] fields = formFields();
		StringBuffer values = new StringBuffer("[");
		for (int i = 0; i < fields.length; i++) {
			try {
				String value = (String) fields[i].get(formFill);
				if (value != null && !fields[i].getName().equals("profilelanguage")) {
					values.append(values.length() > 1 ? "," : "").append("[").append(js(fields[i].getName().replace("_", ""))).append(",")
							.append(js(decodeUtf8(decrypt(value, true)))).append("]");
				}
			} catch (IllegalAccessException e) {
			}
		}
		values.append("]");
		return getFillLibraryScript() + "LP_fill_form(" + values + ");";
	}

	/**
	 * @return the fill script for the account being opened (aid) when it belongs to the page, else
	 * for the one account saved for the page unless it asks not to be filled; or "".
	 */
	public final String getFillScript(Vector list, String url, String aid) {
		// The candidates are the account matches for the page's domain, notes left out, narrowed
		// to the exact host when possible.
		Vector matches = filterByUrl(filterMatching(list, getBaseDomain(url), null, true), url);
		// When an aid is given, only that account can be filled; if it is not among the matches,
		// the check below returns "".
		for (int i = 0; aid != null && i < matches.size(); i++) {
			if (((LPAccount) matches.elementAt(i)).aid.equals(aid)) {
				return buildFillScript2((LPAccount) matches.elementAt(i));
			}
		}
		// Without an aid, exactly one candidate is needed. The size test comes first, so
		// elementAt(0) is never reached on an empty list. Two saved accounts for the page give "".
		if (aid != null || matches.size() != 1 || ((LPAccount) matches.elementAt(0)).never_autofill
				|| ((LPAccount) matches.elementAt(0)).pwprotect) {
			return "";
		}
		return buildFillScript2((LPAccount) matches.elementAt(0));
	}

	/**
	 * Turns the page's form lines (formname, name, url-encoded value, type) into the account's
	 * fields, values encrypted, and returns them as posted: value base64-encoded.
	 */
	public final String parseFormFields(String data, LPAccount account) {
		// Lines without exactly four tab-separated parts are skipped, including the empty piece
		// after a final newline. account.fields must not be null.
		String key = getFolderKey(account);
		StringBuffer out = new StringBuffer();
		String[] lines = split2(data, "\n");
		for (int i = 0; i < lines.length; i++) {
			String[] parts = split2(lines[i], "\t");
			if (parts.length != 4) {
				continue;
			}
			LPField f = new LPField();
			f.formname = parts[0];
			f.name = parts[1];
			f.type = parts[3];
			// The value is URL-decoded, made into UTF-8 bytes, then encrypted with the folder key,
			// or the session key when there is no folder.
			f.value = encrypt(encodeUtf8(urlDecode(parts[2])), true, key);
			account.fields.addElement(f);
			out.append(f.formname).append('\t').append(f.name).append('\t').append(encryptUrl(f.value)).append('\t').append(f.type).append('\n');
		}
		return out.toString();
	}

	/** @return whether a submitted form matches a save-all account's stored fields. */
	public final boolean isFormFillable(LPAccount account, boolean foundUsername, String user, String password) {
		// When no user name was found on the form, the user counts as matched, so a matching
		// password field alone is enough.
		boolean userMatches = !foundUsername;
		boolean passwordMatches = false;
		String key = getFolderKey(account);
		for (int i = 0; account.fields != null && i < account.fields.size(); i++) {
			LPField f = (LPField) account.fields.elementAt(i);
			String value = decodeUtf8(decrypt(f.value, true, key));
			if (f.type.equals("password") && value.equals(password)) {
				passwordMatches = true;
			} else if ((f.type.equals("text") || f.type.equals("email")) && value.equals(user)) {
				userMatches = true;
			}
		}
		return userMatches && passwordMatches;
	}

	/** Groups in order, then names, case ignored. */
	public static int compareAccounts(LPAccount l, LPAccount r) {
		// A null group or name is compared as the text "null".
		int byGroup = String.valueOf(l.group).compareToIgnoreCase(String.valueOf(r.group));
		return byGroup != 0 ? byGroup : String.valueOf(l.name).compareToIgnoreCase(String.valueOf(r.name));
	}

	/** A site someone else shared with this user. */
	public static boolean isShared(LPAccount account) {
		// A null, empty or "0" source id means the account is not shared.
		return account.sharedfromaid != null && account.sharedfromaid.length() > 0 && !account.sharedfromaid.equals("0");
	}

	/** The key never-lists keep for a page: its host. */
	public static String getSiteKey(String url) {
		return getHost(url);
	}

	/** @return the zone's current offset from UTC as +hh:mm. */
	public static String formatTimeZone(java.util.TimeZone zone) {
		// Uses the offset at this moment, daylight saving included. For example, -330 minutes
		// gives "-05:30".
		int minutes = zone.getOffset(System.currentTimeMillis()) / 60000;
		return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
	}

	public final String generatePassword(int length, boolean upper, boolean lower, boolean digits, boolean special,
			int minDigits, boolean avoidAmbiguous, boolean everyType) {
		// The sets stay indexed as upper, lower, digits, special; the required-character steps
		// below rely on index 2 being digits.
		String[] sets = { upper ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "", lower ? "abcdefghijklmnopqrstuvwxyz" : "",
				digits ? "0123456789" : "", special ? "!@#$%^&*" : "" };
		String all = "";
		for (int i = 0; i < sets.length; i++) {
			if (avoidAmbiguous) {
				// Removes I, l, O, 0 and 1 from every set before the pool is built.
				sets[i] = sets[i].replaceAll("[IlO01]", "");
			}
			all += sets[i];
		}
		if (all.length() == 0 || length <= 0) {
			return "";
		}
		if (random == null) {
			random = new SecureRandom();
		}
		Vector chars = new Vector();
		// The minimum digits are picked first. everyType then skips the digit set when minDigits
		// is at least 1, because digits are already covered.
		for (int i = 0; digits && i < minDigits; i++) {
			chars.addElement(Character.valueOf(sets[2].charAt(random.nextInt(sets[2].length()))));
		}
		for (int i = 0; everyType && i < sets.length; i++) {
			if (sets[i].length() > 0 && (i != 2 || minDigits < 1)) {
				chars.addElement(Character.valueOf(sets[i].charAt(random.nextInt(sets[i].length()))));
			}
		}
		while (chars.size() < length) {
			chars.addElement(Character.valueOf(all.charAt(random.nextInt(all.length()))));
		}
		// When the required chars outnumber length, the shuffle decides which of them survive,
		// since only the first length chars are taken.
		Collections.shuffle(chars, random);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			sb.append(chars.elementAt(i));
		}
		return sb.toString();
	}

	public final Vector sortByProfileName(Vector formFills) {
		// Sorts the given vector in place and returns that same vector; a null profilename
		// compares as "null".
		Collections.sort(formFills, new Comparator() {
			public int compare(Object l, Object r) {
				return String.valueOf(((LPFormFill) l).profilename).compareToIgnoreCase(String.valueOf(((LPFormFill) r).profilename));
			}
		});
		return formFills;
	}

	/** A typed secure note's field: the text after "name:" on its line of the note, or "". */
	public static String getNoteField(String name, String note) {
		// The first line that starts with the name and a colon wins, and the rest of that line is
		// kept as is. "Number: 42" gives " 42" with its leading space.
		String[] lines = split2(note, "\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(name + ":")) {
				return lines[i].substring(name.length() + 1);
			}
		}
		return "";
	}

	/** @return the number of days in the month (0-11) of the year. */
	public static int daysInMonth(int year, int month) {
		// The month is 0-based, and GregorianCalendar accounts for leap years.
		return new java.util.GregorianCalendar(year, month, 1).getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
	}

	/**
	 * Moves the account into the shared folder its group names: its values are encrypted again
	 * with that folder's key and the site is saved there.
	 */
	public final void moveToSharedFolder(LPAccount account) {
		// The old key must be read before sharedfolderid changes, because getFolderKey looks it up
		// through that id; otherwise the values below could not be decrypted.
		String oldKey = getFolderKey(account);
		account.sharedfolderid = getFolderId(account.group);
		// A group outside every shared folder leaves the id and key null, so the values are
		// encrypted again with the session key.
		String key = getFolderKey(account);
		account.encname = encrypt(encodeUtf8(account.name), true, key);
		account.encgroup = encrypt(encodeUtf8(stripFolderPath(account.group)), true, key);
		// The values are re-encrypted as raw byte strings, so no UTF-8 round trip is needed here.
		account.username = encrypt(decrypt(account.username, true, oldKey), true, key);
		account.password = encrypt(decrypt(account.password, true, oldKey), true, key);
		account.extra = encrypt(decrypt(account.extra, true, oldKey), true, key);
		StringBuffer data = new StringBuffer();
		for (int i = 0; account.fields != null && i < account.fields.size(); i++) {
			LPField f = (LPField) account.fields.elementAt(i);
			if (f.isEncrypted()) {
				f.value = encrypt(decrypt(f.value, true, oldKey), true, key);
			}
			// The lines use the same tab format that parseFormFields returns, and the block is
			// hex-encoded for the post.
			data.append(f.formname).append('\t').append(f.name).append('\t').append(encryptUrl(f.value)).append('\t').append(f.type).append('\n');
		}
		Hashtable params = new Hashtable();
		params.put("aid", account.aid);
		params.put("name", encryptUrl(account.encname));
		params.put("grouping", encryptUrl(account.encgroup));
		params.put("url", account.hexurl);
		params.put("username", encryptUrl(account.username));
		params.put("password", encryptUrl(account.password));
		params.put("extra", encryptUrl(account.extra));
		params.put("data", hexEncode(data.toString()));
		// The folder id is sent only when the group names a shared folder.
		if (account.sharedfolderid != null) {
			params.put("sharedfolderid", account.sharedfolderid);
		}
		post(serverUrl + "show.php", params, new AccountMerger(account));
	}
}
