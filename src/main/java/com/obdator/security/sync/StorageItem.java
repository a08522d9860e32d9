/*
 * Holds one cloud storage entry's metadata, parsed from a server JSON object or copied from
 * another entry, with every field except the modification date kept as a string. Entries sort by
 * case-insensitive name.
 */
package com.obdator.security.sync;

import java.util.Date;

import org.json.JSONObject;

public class StorageItem implements Comparable<StorageItem> {
	private String id;
	private String parentId;
	private String name;
	private String type;
	private String size;
	private String hash;
	private Date lastmodified;
	
	
	/**
	 * Field-by-field copy; the Date object is shared with the source, not cloned.
	 */
	public StorageItem(StorageItem item) {
		this.id = item.id;
		this.parentId = item.parentId;
		this.name = item.name;
		this.type = item.type;
		this.size = item.size;
		this.hash = item.hash;
		this.lastmodified = item.lastmodified;
	}

	public StorageItem(String id, String parentId, String name, String type,
			String size, String hash, Date lastmodified) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.type = type;
		this.size = size;
		this.hash = hash;
		this.lastmodified = lastmodified;
	}

	/**
	 * Missing JSON keys become empty strings; a missing LastModifiedUtc passes null to the
	 * SyncUtils conversion.
	 */
	public StorageItem(JSONObject data) {
		this(data.optString("ID", ""), data.optString("ParentID", ""), data
				.optString("Name", ""), data.optString("Type", ""), data
				.optString("Size", ""), data.optString("Hash", ""), null);
		
			this.lastmodified = SyncUtils.jsonUtcDateToLocalDate(
					data.optString("LastModifiedUtc", null));
	}

	public String getId() {
		return this.id;
	}

	public String getParentId() {
		return this.parentId;
	}

	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}

	public String getSize() {
		return this.size;
	}

	public String getHash() {
		return this.hash;
	}

	/**
	 * Milliseconds since the epoch, or 0 when no date is set.
	 */
	public long getLastmodified() {
		long ret = 0;
		
		if (lastmodified != null) {
			ret = lastmodified.getTime();
		}
		
		return ret;
	}

	/**
	 * Used for sort order
	 */

	@Override
	public int compareTo(StorageItem another) {

		// Sort based on the items name
		if (this.name == null) {
			throw new IllegalArgumentException();
		}

		// Both names are lowercased first, so "Notes" sorts before "photo"; a null name on this
		// entry is rejected above.
		return this.name.toLowerCase().compareTo(another.getName().toLowerCase());
	}

}
