/*
 * Keeps a per-user queue of failed requests in VaultClient storage and replays them one at a time
 * with exponential backoff. A failed request goes through handleFailure or queueRetryable, which
 * builds an entry with a fresh rid and timestamp for URLs naming one of a fixed set of scripts.
 * enqueue inserts the entry in timestamp order, and savePending writes the whole list back and
 * reloads it into the static cache. sendNext is throttled and needs a logged-in user; it posts the
 * head entry and marks it started in SyncState, and onRequestDone removes that entry and resets
 * the delay. All queue fields are static and shared by every instance.
 */
package com.dranenix;

import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

public abstract class AsyncRequest {
	/**
	 * Gates both the retry timer in the constructor and queueing in queueRetryable.
	 */
	private static boolean timerEnabled = true;
	/**
	 * Seconds since the epoch of the last throttle pass in sendNext; 0 means none yet.
	 */
	private static long lastCheckTime = 0;
	/**
	 * When false, loadPending reads storage even if reload is false; savePending clears it so its
	 * own reload repopulates the cache.
	 */
	private static boolean cacheLoaded = false;
	/**
	 * Cached parsed queue ordered by ts; each element is a Hashtable of url, rid, ts and params
	 * strings.
	 */
	private static Vector pendingRequests = new Vector();
	// maps rids to failure counts
	private static Hashtable failureCounts = new Hashtable();
	/**
	 * Created by the first instance built while timerEnabled holds, so one timer serves the whole
	 * class.
	 */
	private static Timer timer = null;
	/**
	 * Serializes the check-and-set of lastCheckTime in sendNext.
	 */
	private static Object lock = new Object();
	private static Random random = null;
	
	public String url;

	/**
	 * Form-encoded body such as a=1&b=2, which sendNext decodes back into a table when replaying.
	 */
	public String params;

	public AsyncRequest()
	{
		if (AsyncRequest.timerEnabled && AsyncRequest.timer == null)
		{
			AsyncRequest.timer = new Timer();
			// First run after 5 s, then every 5 s.
			AsyncRequest.timer.schedule(new RetryTimerTask(this), 5000, 5000);
		}
	}
	
	// Load pending request list from storage
	private static Vector loadPending(boolean reload) {
		Vector list = new Vector();
		if (!AsyncRequest.cacheLoaded || reload) {
			String key = AsyncRequest.retryKey();
			if (key.equals("")) {
				return list;
			}
			String serialized = VaultClient.current.readFile(key);
			// A missing, empty or empty-wrapped record is cached as an empty queue, so later calls
			// without reload skip storage.
			if (serialized == null || serialized.equals("")
					|| serialized.equals("LastPassRetry<>LastPassRetry")) {
				AsyncRequest.pendingRequests = list;
				AsyncRequest.cacheLoaded = true;
				return list;
			}
			// Both markers are 14 characters; the record is valid only if it starts with the
			// opening marker and the first closing marker ends it, so a 40-character record yields
			// the 12 characters from index 14 to 26.
			long end = serialized.indexOf(">LastPassRetry");
			if (serialized.length() > "LastPassRetry<>LastPassRetry".length()
					&& serialized.indexOf("LastPassRetry<") == 0 && end == serialized.length() - 14) {
				String list_str = serialized.substring(14, serialized.length() - 14);
				String[] parts = VaultClient.split2(list_str, "\n");
				int i = 0;
				// Each entry takes four lines: url, rid, ts, params. Parsing stops at the first
				// empty url, rid or ts, so only entries before it are kept; params may be empty,
				// as queueRetryable stores a request without post parameters.
				for (; i < parts.length - 3; i += 4) {
					String url = parts[i];
					if (url.equals("")) {
						break;
					}
					String rid = parts[i + 1];
					if (rid.equals("")) {
						break;
					}
					String ts = parts[i + 2];
					if (ts.equals("")) {
						break;
					}
					String params = parts[i + 3];
					Hashtable pending = new Hashtable();
					pending.put("url", url);
					pending.put("rid", rid);
					pending.put("ts", ts);
					pending.put("params", params);
					list.addElement(pending);
				}
				AsyncRequest.cacheLoaded = true;
				AsyncRequest.pendingRequests = list;
			} else {
				// malformed stored data: report an empty list
				return list;
			}
		}

		// When the cache is loaded and reload is false this is the cached Vector itself, so
		// callers that modify it change the cache.
		return AsyncRequest.pendingRequests;
	}
	
	// Record success or failure, adjusting bytesRead (delay determinant) accordingly
	private static void recordFailure(boolean isFailure, boolean isRequestFailure,
			String rid) {
		if (isFailure) {
			// Delay caps: 24 hours for a failed request, 10 minutes otherwise.
			long maxdelay = isRequestFailure ? 86400000 : 600000;
			// Doubles from a 2000 ms start up to the cap; for example 400000 doubles to 800000 and
			// is clamped to 600000 for a non-request failure.
			long backoff = SyncState.bytesRead * 2;
			if (backoff == 0) {
				backoff = 2000;
			} else if (backoff > maxdelay) {
				backoff = maxdelay;
			}
			SyncState.bytesRead = backoff;
			if (isRequestFailure) {
				// Counts live only in memory, keyed by rid; the sixteenth failure drops the entry
				// from both the counts and the stored queue.
				if (!AsyncRequest.failureCounts.containsKey(rid)) {
					AsyncRequest.failureCounts.put(rid, new Integer(0));
				}
				AsyncRequest.failureCounts.put(rid,
						new Integer(((Integer) AsyncRequest.failureCounts.get(rid))
								.intValue() + 1));
				if (((Integer) AsyncRequest.failureCounts.get(rid)).intValue() == 16) {
					AsyncRequest.failureCounts.remove(rid);
					AsyncRequest.removeRequest(rid);
				}
			}
		} else {
			// Success restores the delay to SyncState.bytesWritten.
			SyncState.bytesRead = SyncState.bytesWritten;
		}
	}
	
	// Add request to pending list
	private static boolean enqueue(Hashtable entry) {
		// Reloads from storage so the duplicate check and insertion see the persisted queue.
		Vector pending = AsyncRequest.loadPending(true);
		String rid = (String) entry.get("rid");
		long ts = (Long.parseLong((String)entry.get("ts")));
		long insert = -1;
		for (int i = 0; i < pending.size(); ++i) {
			Hashtable other = (Hashtable) pending.elementAt(i);
			// A rid already queued makes this a no-op returning false.
			if (other.get("rid").equals(rid)) {
				return false;
			}
			// Inserts before the first entry with a strictly later ts: ts 150 into [100, 200]
			// lands at index 1, and an equal ts goes after existing ones.
			if (insert == -1 && ts < (Long.parseLong((String)other.get("ts")))) {
				insert = i;
			}
		}
		if (insert == -1) {
			pending.addElement(entry);
		} else {
			Object oldlist = pending;
			pending = new Vector();
			for (int i = 0; i < ((Vector) oldlist).size(); ++i) {
				if (i == insert) {
					pending.addElement(entry);
				}
				pending.addElement(((Vector) oldlist).elementAt(i));
			}
		}
		return AsyncRequest.savePending(pending);
	}
	
	// Save pending request list to storage
	private static boolean savePending(Vector pendingRequests) {
		String key = AsyncRequest.retryKey();
		if (key.equals("")) {
			return false;
		}
		// Each entry becomes four newline-terminated lines, url, rid, ts, params, matching the
		// order loadPending parses.
		String list_str = "";
		for (int i = 0; i < pendingRequests.size(); ++i) {
			Hashtable pending = (Hashtable) pendingRequests.elementAt(i);
			list_str += pending.get("url") + "\n";
			list_str += pending.get("rid") + "\n";
			list_str += pending.get("ts") + "\n";
			list_str += pending.get("params") + "\n";
		}
		String serialized = "LastPassRetry<" + list_str + ">LastPassRetry";
		// Clearing cacheLoaded before writing makes the reload below parse the stored text, so the
		// cache matches storage; true is returned whatever writeFile did.
		AsyncRequest.cacheLoaded = false;
		VaultClient.current.writeFile(key, serialized);
		AsyncRequest.loadPending(true);
		return true;
	}

	public static long currentTime() {
		return (new Date()).getTime();
	}

	/**
	 * Returns true on an empty queue, and false when rid is absent or saving fails; only the first
	 * matching entry is removed.
	 */
	private static boolean removeRequest(String rid) {
		Vector pendingRequests = AsyncRequest.loadPending(true);
		if (pendingRequests.size() == 0) {
			return true;
		}
		boolean found = false;
		for (int i = 0; i < pendingRequests.size(); ++i) {
			if (((String) ((Hashtable) pendingRequests.elementAt(i)).get("rid"))
					.equals(rid)) {
				pendingRequests.removeElementAt(i);
				found = true;
				break;
			}
		}
		if (!found) {
			return false;
		}
		if (!AsyncRequest.savePending(pendingRequests)) {
			return false;
		}
		if (pendingRequests.size() == 0) {
			// Emptying the queue triggers a client refresh.
			VaultClient.current.refresh();
		}
		return true;
	}
	
	// Send request at beginning of pending list
	public static void sendNext() {
		// Set by onRequestDone when removing a finished entry fails, which halts queue processing.
		if (SyncState.enabled) {
			return;
		}
		if (!VaultClient.current.loggedIn) {
			return;
		}
		
		boolean shouldSend = false;
		synchronized (AsyncRequest.lock) {
			if (VaultClient.current.username == null
					|| VaultClient.current.username.equals("")) {
				return;
			}
			if (VaultClient.current.hashFileName(VaultClient.current.username).equals("")) {
				return;
			}
			long time = currentTime() / 1000;
			// Proceeds at most once per window: with lastCheckTime 100, a call at 105 s is skipped
			// and one at 106 s proceeds.
			if (AsyncRequest.lastCheckTime == 0 || time > AsyncRequest.lastCheckTime + 5) {
				shouldSend = true;
				AsyncRequest.lastCheckTime = currentTime() / 1000;
			}
		}
		
		if (shouldSend) {
			// A send in flight blocks new ones until timeoutMillis passes; after that it counts as
			// a non-request failure, doubling the delay and stamping endTime.
			if (SyncState.token.equals("started")) {
				if ((AsyncRequest.currentTime() - SyncState.startTime) <= SyncState.timeoutMillis) {
					return;
				} else {
					AsyncRequest.recordFailure(true, false, "");
					SyncState.endTime = AsyncRequest.currentTime();
					SyncState.message = "";
					SyncState.startTime = 0;
					SyncState.token = "";
				}
			}
			// Right after a timeout endTime is now and bytesRead is at least 2000, so the next
			// send waits for the backoff instead of firing at once.
			if (SyncState.endTime == 0 || ((AsyncRequest.currentTime() - SyncState.endTime) >= SyncState.bytesRead)) {
				SyncState.message = "";
				SyncState.startTime = 0;
				SyncState.token = "";
				SyncState.endTime = 0;
				Vector pendingRequests = AsyncRequest.loadPending(false);
				if (pendingRequests.size() == 0) {
					return;
				}
				// Only the head, with the oldest ts, is sent; it stays queued until onRequestDone
				// removes it.
				Hashtable entry = (Hashtable) pendingRequests.elementAt(0);
				String url = (String) entry.get("url");
				String rid = (String) entry.get("rid");
				String ts = (String) entry.get("ts");
				// For example a.php?x=1 becomes a.php?x=1&rid=...&localts=..., while show.php gets
				// ?rid=.
				url += ((url.indexOf("?") == -1) ? "?" : "&");
				url += "rid=";
				url += VaultClient.current.urlEncode(rid);
				url += "&localts=";
				url += VaultClient.current.urlEncode(ts);
				// message holds the rid of the request in flight.
				SyncState.message = rid;
				SyncState.startTime = (AsyncRequest.currentTime());
				SyncState.token = "started";
				SilentCallback cb = new SilentCallback();
				String poststr = (String) entry.get("params");
				Hashtable post = new Hashtable();
				// a=1&b decodes to a mapped to 1 and b to the empty string; empty pieces are
				// skipped.
				String[] pieces = VaultClient.split2(poststr, "&");
				for (int i = 0; i < pieces.length; ++i) {
					if (pieces[i].length() > 0) {
						String[] kv = VaultClient.split2(pieces[i], "=");
						post.put(VaultClient.current.urlDecode(kv[0]),
								VaultClient.current
										.urlDecode((kv.length > 1) ? kv[1]
												: ""));
					}
				}
				VaultClient.current.post(url, post, cb);
			}
		}
	}
		
	// Record request success or failure
	public static void onRequestDone(String rid) {
		// If the rid is gone or saving fails, SyncState.enabled stops further replays.
		if (!AsyncRequest.removeRequest(rid)) {
			SyncState.enabled = true;
			return;
		}
		// Replacing started with done ends the in-flight state, so sendNext waits bytesRead ms
		// from this endTime rather than for a timeout.
		SyncState.token = "done";
		SyncState.endTime = AsyncRequest.currentTime();
		AsyncRequest.recordFailure(false, true, "");
	}

	public static boolean hasRid(String url) {
		// The match must lie after index 0; queueRetryable uses this to avoid requeueing a
		// replayed URL.
		return url != null
				&& (url.indexOf("?rid=") > 0 || url.indexOf("&rid=") > 0);
	}

	public static String extractRid(String url) {
		// &rid= is tried before ?rid=; 5 is the marker length and the value runs to the next & or
		// the end, undecoded, so x?rid=12_3&localts=9 gives 12_3 and a URL without either gives
		// the empty string.
		int start = url.indexOf("&rid=");
		if (start == -1) {
			start = url.indexOf("?rid=");
		}
		String rid = "";
		if (start != -1) {
			start += 5;
			int end = url.indexOf("&", start);
			rid = url.substring(start, (end == -1) ? url.length() : end);
		}
		return rid;
	}

	public static Vector getPending() {
		return loadPending(false);
	}

	// Get the key for the queue
	private static String retryKey() {
		// Per-user key, so each username has its own stored queue.
		return VaultClient.current.username + "_retry";
	}

	public void handleFailure() {
		// Queues first so the request can be replayed, then hides progress and shows the
		// translated requestfailed error.
		this.queueRetryable();
		VaultClient.current.dismissProgress();
		VaultClient.current.setError(VaultClient.current.getTranslation("requestfailed"));
	}

	public abstract void sendRequest(String key);

	// Insert request in queue in appropriate position if necessary/possible
	public final void queueRetryable() {
		if (AsyncRequest.timerEnabled) {
			boolean add = false;
			// Skips null, URLs already carrying a rid and file URLs; the script names below match
			// anywhere in the URL.
			if (this.url != null && !hasRid(this.url)
					&& this.url.indexOf("file://") == -1) {
				Vector keywords = new Vector();
				keywords.addElement("add_never.php");
				keywords.addElement("change_pw.php");
				keywords.addElement("deliver_and_add.php");
				keywords.addElement("formfill.php");
				keywords.addElement("gm_deliver.php");
				keywords.addElement("save_gen_pw.php");
				keywords.addElement("set_autologin.php");
				keywords.addElement("set_never_autofill.php");
				keywords.addElement("show.php");
				keywords.addElement("fields.php");
				for (int i = 0; i < keywords.size(); ++i) {
					if (this.url.indexOf((String) keywords.elementAt(i)) >= 0) {
						add = true;
						break;
					}
				}
			}
			if (add) {
				Hashtable entry = new Hashtable();
				String time = Long.toString(AsyncRequest.currentTime());
				if (AsyncRequest.random == null) {
					AsyncRequest.random = new Random();
				}
				// rid joins the millisecond time and the absolute value of a random int; ts reuses
				// that time, so queue order follows creation time.
				entry.put("rid", time + "_"
						+ Integer.toString(Math.abs(AsyncRequest.random.nextInt())));
				entry.put("ts", time);
				entry.put("url", this.url);
				entry.put("params", this.params != null ? this.params : "");
				// The result is ignored, so a duplicate rid or a failed save goes unreported.
				AsyncRequest.enqueue(entry);
			}
		}
	}
}
