/*
 * Classifies a URL by asking a remote lookup service over HTTP, after trying local shortcuts
 * first. The public checkUrl strips the scheme, query and a trailing slash. It then consults the
 * persisted ignore list, a timed in-memory ignore list and a fixed host allowlist. A URL that
 * passes all three goes through a per-URL in-flight queue and a one-hour result cache, and only on
 * a miss or a cached error reaches the private checkUrl. That method takes a fresh request version
 * and signs a nonce and UTC timestamp with the shared secret; makeRequest posts the JSON, and
 * processResponse accepts the reply only if its digest and version match. The static maps are
 * shared by every instance and guarded by synchronized blocks.
 */
package com.obdator.engine;

import net.iharder.Base64;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UrlChecker {
	/**
	 * Algorithm name given to MessageDigest.getInstance in calcDigest; the service has to hash
	 * with the same algorithm for reply digests to compare equal.
	 */
	private static final String MESSAGEDIGEST_ALGORITHM = "SHA1";
	/** The secret shared with the lookup service, which signs its answers with it too. */
	static final String PASSWORD = "REPLACE_WITH_PASSWORD";
	private static final String PTC_WEBSITE = "http://lookup.example/ptc/lookupurl";
	/**
	 * Target of every POST in makeRequest; it starts as PTC_WEBSITE and setLookupURL replaces it
	 * for all instances at once, since it is static.
	 */
	private static String m_lookupURL = PTC_WEBSITE;
	/**
	 * makeRequest fills this in order with the timestamp, the Base64 nonce, the digest, the
	 * integer request version and the prebuilt URL objects, which are spliced into the array as
	 * raw JSON. The three auth strings are inserted unescaped, which works because Base64 and the
	 * timestamp format contain no quote characters.
	 */
	private static final String REQUEST_JSON = "{\"auth\":{" + //auth object
			"\"ts\":\"%s\"," + //ts
			"\"nonce\":\"%s\"," + //nonce
			"\"digest\":\"%s\"" + //digest
			"}," + //close auth object
			"\"type\":0," + //type
			"\"ver\":%d," + //version
			"\"urls\":[%s]" + //array of url json objects
			"}"; //close request object
	/**
	 * The url placeholder receives a string already quoted by JSONObject.quote, so the format adds
	 * no quotes of its own; id is always 1 because each request carries one URL.
	 */
	private static final String URL_JSON = "{\"id\":1,\"url\":%s}"; //id and quoted url pairs for url json objects

	/**
	 * Values held in UrlCheckerResult.ptcResult. processResponse copies the service's integer
	 * result field into it unchecked, while ERROR, NOT_A_URL and IN_IGNORE_LIST are also set
	 * locally.
	 */
	public static final int URL_STATUS_ERROR = -1;
	public static final int URL_STATUS_NOT_A_URL = 0;
	public static final int URL_STATUS_KNOWN_BAD_PAGE = 1;
	public static final int URL_STATUS_KNOWN_BAD_DOMAIN = 2;
	public static final int URL_STATUS_SUSPICIOUS = 3;
	public static final int URL_STATUS_UNKNOWN = 4;
	public static final int URL_STATUS_CLEAN = 5;
	public static final int URL_STATUS_PHISHING = 6;
	public static final int URL_STATUS_IN_IGNORE_LIST = 8;

	private static final String USER_AGENT = "MobileSecurityClient/2.0";

	/**
	 * Maps a URL key to an absolute expiry time in epoch milliseconds; every read and write
	 * happens while holding the lock on this map.
	 */
	private static HashMap<String, Long> m_temporaryIgnoreList = new HashMap<String, Long>();

	/**
	 * Hosts that never reach the service. Matching is exact string equality on the text before the
	 * first slash of the normalized URL, so a host with a port, a different case or another
	 * subdomain does not match.
	 */
	private static final List<String> m_whitelist = Arrays.asList("www.google.com", "www.yahoo.com", "www.youtube.com", "www.facebook.com", "www.live.com", "www.msn.com", "www.blogger.com", "www.wikipedia.org", "www.myspace.com", "www.twitter.com", "www.microsoft.com", "www.bing.com", "www.ebay.com", "www.craigslist.org", "www.amazon.com", "www.flickr.com", "www.aol.com", "www.photobucket.com", "www.imdb.com", "www.go.com", "www.ask.com", "www.cnn.com", "www.adobe.com", "www.apple.com", "google.com", "yahoo.com", "youtube.com", "facebook.com", "live.com", "msn.com", "blogger.com", "wikipedia.org", "myspace.com", "twitter.com", "microsoft.com", "bing.com", "ebay.com", "craigslist.org", "amazon.com", "flickr.com", "aol.com", "photobucket.com", "imdb.com", "go.com", "ask.com", "cnn.com", "adobe.com", "apple.com", "www.google.co.uk", "google.co.uk", "www.google.com.au", "google.com.au", "uk.search.yahoo.com", "uk.yahoo.com", "au.search.yahoo.com", "au.yahoo.com", "uk.ask.com", "au.ask.com", "search.lycos.co.uk", "lycos.co.uk", "search.lycos.com.au", "lycos.com.au", "m.youtube.com", "touch.facebook.com", "m.yahoo.com", "m.cnn.com", "mobile.microsoft.com", "mobile.msn.com", "home.mobile.msn.com", "extreme.mobile.msn.com", "m.myspace.com", "mobile.twitter.com", "m.bing.com", "m.ebay.com", "m.flickr.com", "m.aol.com", "m.photobucket.com", "m.imdb.com", "downloads.mobilesecurity.example", "www.mobilesecurity.example", "mobilesecurity.example");

	/**
	 * Next request version, shared by all instances; each lookup reads and increments it under
	 * m_versionSync so that a reply can be matched to its request.
	 */
	private static int m_version = 1;
	private static Object m_versionSync = new Object();

	/**
	 * URLs with a lookup in progress; a second concurrent call for the same key gets
	 * URL_STATUS_ERROR instead of waiting.
	 */
	private static ArrayList<String> m_queue = new ArrayList<String>();
	/**
	 * Results and their store times, keyed by normalized URL; both maps are always written and
	 * purged together while holding the lock on m_resultsCache.
	 */
	private static HashMap<String, UrlCheckerResult> m_resultsCache = new HashMap<String, UrlCheckerResult>();
	private static HashMap<String, Long> m_resultsAge = new HashMap<String, Long>();

	/**
	 * Time of the last cache purge, read and written under m_lastCachePurgeSync; a purge is
	 * triggered by a lookup, not by a timer, and runs at most once an hour.
	 */
	private static Long m_lastCachePurge = new Date().getTime();
	private static Object m_lastCachePurgeSync = new Object();

	/**
	 * Per-instance state that each checkUrl call overwrites: m_url is the normalized key, and
	 * m_myVersion is the version that processResponse expects the reply to echo.
	 */
	private String m_url;
	private int m_myVersion;

	/**
	 * The date argument is a duration in milliseconds added to the current time, not an absolute
	 * date: 600000 ignores the URL for ten minutes from now. Only one trailing slash is stripped;
	 * no scheme or query is removed. The entry therefore matches checkUrl's key only if the caller
	 * passes the URL in that normalized form. A repeat call overwrites the entry and restarts the
	 * window. An empty url throws StringIndexOutOfBoundsException at charAt.
	 */
	public static void addToTemporaryIgnoreList(String url, Long date) {
		String host = url;

		if (host.charAt(host.length()-1) == '/')
			host = host.substring(0, host.length()-1);
		Logging.d("adding " + host + " to temporary ignore list");
		synchronized (m_temporaryIgnoreList) {
			Long expiration = m_temporaryIgnoreList.get(host);
			if (expiration == null)
				m_temporaryIgnoreList.put(host, new Date().getTime() + date);
			else
				m_temporaryIgnoreList.put(host, new Date().getTime() + date);
		}
	}

	static void setLookupURL(String lookupURL) {
		m_lookupURL = lookupURL;
	}

	/**
	 * Hashes the nonce bytes, then the timestamp, then PASSWORD, in that order, and returns the
	 * Base64 of the digest; checkAuthValue relies on the service joining them the same way. Each
	 * character is cast to a byte, which keeps only its low 8 bits and is exact for ASCII. With a
	 * 32-byte nonce and a 20-character timestamp, the buffer is 52 bytes plus the secret's length.
	 */
	private String calcDigest(byte[] nonce, String timestamp) {
		//Initialize input buffer
		byte[] buf = new byte[nonce.length + UrlChecker.PASSWORD.length() + timestamp.length()];
		//Copy nonce into buffer
		for (int i = 0; i < nonce.length; i++)
			buf[i] = nonce[i];

		//Copy timestamp into buffer
		for (int i = nonce.length; i < nonce.length + timestamp.length(); i++)
			buf[i] = (byte)timestamp.charAt(i - nonce.length);

		//Copy password into buffer
		for (int i = nonce.length + timestamp.length(); i < nonce.length + timestamp.length() + UrlChecker.PASSWORD.length(); i++)
			buf[i] = (byte)UrlChecker.PASSWORD.charAt(i - nonce.length - timestamp.length());

		//Perform message digest
		try {
			MessageDigest md = MessageDigest.getInstance(UrlChecker.MESSAGEDIGEST_ALGORITHM);
			byte[] digest = md.digest(buf);
			//Base64 encode the digest and return
			return Base64.encodeBytes(digest);
		} catch (NoSuchAlgorithmException e) {
			Logging.e("No such algorithm " + UrlChecker.MESSAGEDIGEST_ALGORITHM, e);
			return "";
		}
	}

	/**
	 * Recomputes the digest from the ts and nonce in the reply's auth object and compares the
	 * result with the reply's digest as exact strings. A missing field or a nonce that fails
	 * Base64 decoding yields false.
	 */
	private boolean checkAuthValue(JSONObject authJO) {
		try {
			String ts = authJO.getString("ts");
			String nonce = authJO.getString("nonce");
			String digest = authJO.getString("digest");

			//Hash the values we received from the server
			String expectedDigest = calcDigest(Base64.decode(nonce), ts);

			//Compare the calculated digest with what the server sent
			if (digest.compareTo(expectedDigest) == 0)
				return true;
			else
				return false;
		}
		catch (JSONException e) {
			Logging.e("JSONException retrieving URLCheck auth values", e);
			return false;
		} catch (IOException e) {
			Logging.e("IOException retrieving URLCheck auth values", e);
			return false;
		}
	}

	/**
	 * Looks up the exact m_url key. An unexpired entry sets IN_IGNORE_LIST and returns at once,
	 * skipping the sweep, and an expired entry is removed. On the other paths every expired entry
	 * is swept through the iterator's own remove, so the map is never changed behind the loop. The
	 * same result object is mutated and returned, so a status set earlier by the persisted list
	 * survives.
	 */
	private UrlCheckerResult checkTemporaryIgnoreList(UrlCheckerResult result) {
		synchronized (m_temporaryIgnoreList) {
			Long expiration = m_temporaryIgnoreList.get(m_url);
			long ltime = new Date().getTime();
			if (expiration == null) {
				Logging.d("URL not in temporary ignore list.");
			} else {
				Logging.d("URL present in temporary ignore list");
				if (ltime < expiration) {
					Logging.d("url on temporary ignore list.");
					result.ptcResult = UrlChecker.URL_STATUS_IN_IGNORE_LIST;
					return result;
				} else {
					Logging.d("temporary ignore expired, remove from list.");
					m_temporaryIgnoreList.remove(m_url);
				}				
			}
			//remove expired entries:
			Iterator<Map.Entry<String, Long>> entries = m_temporaryIgnoreList.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, Long> thisEntry = entries.next();
				if (ltime > thisEntry.getValue()) {
					entries.remove();
				}
			}
		}
		return result;
	}

	/**
	 * Runs one signed lookup and caches its result under m_url with the current time, even when
	 * that result is URL_STATUS_ERROR. The version is taken under m_versionSync before anything
	 * else, so concurrent lookups each get a distinct m_myVersion.
	 */
	private UrlCheckerResult checkUrl(int timeout) {
		//Increment version so we can match request versions with response versions
		synchronized (UrlChecker.m_versionSync) {
			m_myVersion = m_version;
			m_version++;
		}

		//Get 32 bytes of random data for nonce
		byte[] nonce = new byte[32];
		Random random = new Random();
		random.nextBytes(nonce);

		//Set up timestamp
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date());
		// Calendar.MONTH is zero-based, hence the +1. The calendar is set to GMT, so the string is
		// UTC in the form year-month-dayThour:minute:secondZ, with two-digit fields after the
		// year.
		String timestamp = String.format("%d-%02d-%02dT%02d:%02d:%02dZ", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

		String digest = calcDigest(nonce, timestamp);

		//Send request to PTC server
		UrlCheckerResult result = makeRequest(timestamp, Base64.encodeBytes(nonce), digest, timeout);

		//cache the result of the request
		synchronized (UrlChecker.m_resultsCache) {
			UrlChecker.m_resultsCache.put(m_url, result);
			UrlChecker.m_resultsAge.put(m_url, new Date().getTime());
		}

		return result;
	}

	/**
	 * Decodes with the platform default charset and appends a newline after every line, including
	 * the last. The stream is always closed; on a read error, whatever was read so far is
	 * returned.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logging.e("IOException converting stream to string", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				Logging.e("IOException closing input stream", e);
			}
		}
		return sb.toString();
	}

	/**
	 * Posts the signed body to m_lookupURL with the timeout, in milliseconds, applied both to
	 * connecting and to waiting for data. Returns processResponse's result. Any exception, or a
	 * response without an entity, falls through to a fresh URL_STATUS_ERROR result. A new client
	 * is built per call, and the finally block shuts down its connection manager on every path.
	 */
	private UrlCheckerResult makeRequest(String timestamp, String nonce, String digest, int timeout) {
		// JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes inside
		// the URL, so the URL text stays a single JSON string.
		String urlJson = String.format(URL_JSON, JSONObject.quote(m_url));
		String json = String.format(REQUEST_JSON, timestamp, nonce, digest, m_myVersion, urlJson);
		Logging.d("URL checker request: " + json);

		if (!json.equals("")) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(m_lookupURL);
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("Accept", "*/*");
			httppost.setHeader("User-Agent", UrlChecker.USER_AGENT);
			try {
				httppost.setEntity(new StringEntity(json));
			} catch (UnsupportedEncodingException e) {
				Logging.e("UnsupportedEncodingException creating POST", e);
			}

			try {
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					String strEntity = convertStreamToString(entity.getContent());
					Logging.d("URLCheck response: " + strEntity);

					entity.consumeContent();

					UrlCheckerResult ucr = processResponse(strEntity);
					return ucr;
				}
			} catch (ClientProtocolException e) {
				Logging.e("ClientProtocolException checking URL", e);
			} catch (IOException e) {
				Logging.e("IOException checking URL", e);
			} catch (Exception e) {
				Logging.e("Exception checking URL", e);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

		}
		UrlCheckerResult ucr = new UrlCheckerResult();
		ucr.ptcResult = UrlChecker.URL_STATUS_ERROR;
		return ucr;
	}

	/**
	 * Starts from URL_STATUS_ERROR and overwrites it only after three checks pass: the auth digest
	 * verifies, ver equals m_myVersion, and urls is non-empty. Only the first element of urls is
	 * read, matching the single URL sent. If a required field fails partway through, the
	 * JSONException is caught below, and fields already set on result, such as ptcResult, stay as
	 * set.
	 */
	private UrlCheckerResult processResponse(String response) {
		UrlCheckerResult result = new UrlCheckerResult();
		result.ptcResult = UrlChecker.URL_STATUS_ERROR;

		Logging.d("Response: " + response);
		try {
			JSONObject responseJO = new JSONObject(response);

			if (checkAuthValue(responseJO.getJSONObject("auth"))) {
				int version = responseJO.getInt("ver");
				if (m_myVersion == version) {
					JSONArray urls = responseJO.getJSONArray("urls");
					if (urls.length() > 0) {
						JSONObject resultJO = (JSONObject)urls.get(0);
						result.ptcResult = resultJO.getInt("result");
						// True only when the field equals 1; any other integer gives false.
						result.a1cat = resultJO.getInt("a1cat") == 1 ? true : false;
						result.reputationIndex = resultJO.getInt("bcri");
						JSONArray categories = resultJO.getJSONArray("categories");
						JSONObject catJO;
						for (int i = 0; i < categories.length(); i++) {
							try {
								catJO = categories.getJSONObject(i);
								// catid is used as an index into UrlCategoryEnum.values(), so the
								// service's numbering has to follow that enum's declaration order.
								// An entry with a missing field is logged and skipped, and the
								// loop goes on.
								UrlCategory category = new UrlCategory(UrlCategoryEnum.values()[catJO.getInt("catid")], catJO.getInt("conf"));
								result.categories.add(category);
							} catch (JSONException e) {
								Logging.e("Invalid category information in UrlChecker response(" + i + "): " + response, e);
							}
						}
					} else
						Logging.d("No URL results from URL check, ignoring response");
				} else
					Logging.d("Version mismatch in URL check, ignoring result");
			} else
				Logging.d("Invalid auth value from URLCheck, ignoring result");
		} catch (JSONException e) {
			Logging.e("Error processing JSON response from URLCheck", e);
		}

		return result;
	}

	public UrlCheckerResult checkUrl(Context context, String url, int timeout) {
		UrlCheckerResult result = new UrlCheckerResult();
		int schemeEnd = url.indexOf("://");
		if (url.contains("http") && schemeEnd >= 0)
			m_url = url.substring(schemeEnd+3);
		else
			m_url = url;

		//TODO: do we want to include query strings in the URL lookup?
		int firstQuery = m_url.indexOf('?');
		if (firstQuery >= 0)
			m_url = m_url.substring(0,  firstQuery);
			
		if (this.m_url.length() == 0) {
			result.ptcResult = UrlChecker.URL_STATUS_NOT_A_URL;
		} else {
			if (m_url.charAt(m_url.length()-1) == '/')
				m_url = m_url.substring(0, m_url.length()-1);
			
			boolean isIgnored = UrlIgnoreList.indexOf(context, m_url) >= 0;
			if (isIgnored) {
				result.ptcResult = UrlChecker.URL_STATUS_IN_IGNORE_LIST;
			}
			// Runs even after a persisted-list match, so the sweep of expired entries still
			// happens; it can only add the ignore status, never clear it.
			result = checkTemporaryIgnoreList(result);
			if (result.ptcResult != UrlChecker.URL_STATUS_IN_IGNORE_LIST) {
				boolean foundInWhitelist = false;
				String url2 = m_url;
				int slash = m_url.indexOf('/');
				if (slash > 0) {
					url2 = m_url.substring(0, slash);
				}
				if (m_whitelist.contains(url2)) {
					//whitelisted hosts don't hit the web service
					foundInWhitelist = true;
				}
				if (!foundInWhitelist) {
					//if we're already checking this URL, return an error result
					synchronized (UrlChecker.m_queue) {
						if (UrlChecker.m_queue.indexOf(m_url) >= 0) {
							Logging.d("Already checking: " + m_url);
							result.ptcResult = UrlChecker.URL_STATUS_ERROR;
							return result;
						} else {
							UrlChecker.m_queue.add(m_url);
						}
					}
					boolean foundInCache = false;
					try {
						//check the cache:
						synchronized (UrlChecker.m_resultsCache) {
							// An entry is fresh if stored within the last 60*60*1000 = 3,600,000
							// ms. The age lookup cannot return null here, because both maps change
							// together under this lock.
							if (UrlChecker.m_resultsCache.containsKey(m_url) && UrlChecker.m_resultsAge.get(m_url) >= (new Date().getTime() - 60 * 60 * 1000)) {
								Logging.d("Result for " + m_url + " found in cache");
								foundInCache = true;
								result = UrlChecker.m_resultsCache.get(m_url);
								//cached errors are checked again
								if (result.ptcResult == UrlChecker.URL_STATUS_ERROR) {
									foundInCache = false;
								}
							}
						}
						// The lookup runs outside the cache lock, so other URLs can be checked
						// meanwhile; the queue entry keeps the same URL out, and the finally below
						// removes it even if the lookup throws.
						if (!foundInCache)
							result = checkUrl(timeout);
					} finally {
						synchronized (UrlChecker.m_queue) {
							UrlChecker.m_queue.remove(m_url);
						}
					}

					//clean up the cache of results once an hour:
					Date currentTime = new Date();
					// Runs on the caller's thread after its own result is ready and deletes every
					// entry older than one hour. Keys are collected into deleteList first because
					// removing from m_resultsAge during a for-each over its key set is not
					// allowed. The locks are taken in the order m_lastCachePurgeSync, then
					// m_resultsCache.
					synchronized (m_lastCachePurgeSync) {
						Long now = currentTime.getTime();
						Long oneHourAgo = now - (60 * 60 * 1000);
						if (m_lastCachePurge < oneHourAgo) {
							Logging.d("purging URL result cache");
							//purge the cache now
							synchronized (m_resultsCache) {
								ArrayList<String> deleteList = new ArrayList<String>();
								for (String thisUrl : m_resultsAge.keySet()) {
									if (m_resultsAge.get(thisUrl) < oneHourAgo) {
										deleteList.add(thisUrl);
										Logging.d("purging URL cache result for: " + thisUrl);
									}
								}
								for (String thisUrl : deleteList) {
									m_resultsAge.remove(thisUrl);
									m_resultsCache.remove(thisUrl);
								}
							}
							m_lastCachePurge = currentTime.getTime();
						}
					}

				}
			}
		}
		return result;
	}

	/**
	 * Defaults describe a clean URL with no categories and a reputation index of 100. As a
	 * non-static inner class, each instance holds a reference to the UrlChecker that created it.
	 */
	public class UrlCheckerResult {
		public UrlCheckerResult() {
			ptcResult = UrlChecker.URL_STATUS_CLEAN;
			categories = new ArrayList<UrlCategory>();
			reputationIndex = 100;
			a1cat = false;
		}

		public int ptcResult;
		public ArrayList<UrlCategory> categories;
		public int reputationIndex;
		public boolean a1cat;
	}
}
