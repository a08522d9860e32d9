/*
 * STAND-IN: the cloud scan service. Its server and protocol appear nowhere in the code and can't
 * be had, so lookup() is a plain stand-in that finds nothing (every app counts as clean). The
 * queue and the handling of results are real: queued apps are looked up by
 * processCloudScanQueue, and processCloudScanResults records the detections in the found lists
 * and caches the clean apps in the scanner's results cache.
 */
package com.obdator.engine;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

class CloudScanner {
	private static class QueueEntry {
		String packageName;
		String filePath;
		String md5;
		boolean installedApp;
		JSONArray certChecksums;
		long shortCrc;
		DefinitionMatch match;
	}

	private static final ArrayList<QueueEntry> m_queue = new ArrayList<QueueEntry>();
	private static final ArrayList<QueueEntry> m_results = new ArrayList<QueueEntry>();
	private static int m_scansInProgress = 0;

	private CloudScanner() {
	}

	/** Stand-in for the cloud lookup of an app's MD5, package name and certificate checksums. */
	private static DefinitionMatch lookup(Context context, String md5, String packageName, JSONArray certChecksums) {
		return null;
	}

	private static JSONArray toChecksums(ArrayList<Cert> certs) {
		JSONArray checksums = new JSONArray();
		for (int i = 0; certs != null && i < certs.size(); i++) {
			checksums.put(certs.get(i).getCertChecksum());
		}
		return checksums;
	}

	static DefinitionMatch synchronousCloudScan(Context context, String md5, String packageName, JSONArray certChecksums) {
		return lookup(context, md5, packageName, certChecksums);
	}

	static DefinitionMatch synchronousCloudScan(Context context, String md5, String packageName, ArrayList<Cert> certs) {
		return lookup(context, md5, packageName, toChecksums(certs));
	}

	static void addToCloudScanQueue(Context context, String packageName, String filePath, String md5,
			boolean installedApp, JSONArray certChecksums, long shortCrc) {
		QueueEntry entry = new QueueEntry();
		entry.packageName = packageName;
		entry.filePath = filePath;
		entry.md5 = md5;
		entry.installedApp = installedApp;
		entry.certChecksums = certChecksums;
		entry.shortCrc = shortCrc;
		synchronized (m_queue) {
			m_queue.add(entry);
		}
	}

	static void addToCloudScanQueue(Context context, String packageName, String filePath, String md5,
			boolean installedApp, ArrayList<Cert> certs, long shortCrc) {
		addToCloudScanQueue(context, packageName, filePath, md5, installedApp, toChecksums(certs), shortCrc);
	}

	/** Looks up every queued app; the results wait for processCloudScanResults. */
	static void processCloudScanQueue(Context context) {
		ArrayList<QueueEntry> batch;
		synchronized (m_queue) {
			batch = new ArrayList<QueueEntry>(m_queue);
			m_queue.clear();
			m_scansInProgress++;
		}
		try {
			for (QueueEntry entry : batch) {
				entry.match = lookup(context, entry.md5, entry.packageName, entry.certChecksums);
				synchronized (m_queue) {
					m_results.add(entry);
				}
			}
		} finally {
			synchronized (m_queue) {
				m_scansInProgress--;
			}
		}
	}

	static boolean cloudScansInProgress() {
		synchronized (m_queue) {
			return m_scansInProgress > 0;
		}
	}

	/**
	 * Records each detection in the found app or file list and returns how many there were. With
	 * cacheCleanResults, clean apps enter the scanner's results cache.
	 */
	static int processCloudScanResults(Context context, boolean cacheCleanResults) {
		ArrayList<QueueEntry> results;
		synchronized (m_queue) {
			results = new ArrayList<QueueEntry>(m_results);
			m_results.clear();
		}
		int threats = 0;
		for (QueueEntry entry : results) {
			if (entry.match != null) {
				if (entry.installedApp) {
					MalwareFoundAppList.addPackage(context, entry.packageName, entry.match);
				} else {
					MalwareFoundFileList.addFile(context, entry.filePath, entry.match);
				}
				threats++;
			} else if (cacheCleanResults && entry.shortCrc != 0) {
				Scanner.addToCache(context, entry.filePath, entry.shortCrc, entry.installedApp, entry.packageName,
						entry.md5, entry.certChecksums);
			}
		}
		return threats;
	}

	static void resetCloudScanQueue() {
		synchronized (m_queue) {
			m_queue.clear();
			m_results.clear();
		}
	}
}
