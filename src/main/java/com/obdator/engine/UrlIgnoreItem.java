/*
 * Holds one entry of the persisted ignore list: a URL key, the classification it was ignored
 * under, and whether the whole domain is ignored, stored and restored as JSON through toJSON and
 * fromJSON.
 */
package com.obdator.engine;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlIgnoreItem {
	private String m_url;
	private UrlClassificationEnum m_type = UrlClassificationEnum.KnownBadPage;
	private boolean m_ignoreDomain = false;

	/**
	 * Keeps the default KnownBadPage classification and a page-level entry.
	 */
	protected UrlIgnoreItem(String url) {
		m_url = url.toLowerCase();
	}
	
	/**
	 * With ignoreDomain set, the key is cut at the first slash, so host/a/b becomes host. Both
	 * string constructors lowercase the key; fromJSON stores it as read.
	 */
	protected UrlIgnoreItem(String url, UrlClassificationEnum type, boolean ignoreDomain) {
		if (ignoreDomain) {
			if (url.contains("/"))
				m_url = url.substring(0, url.indexOf("/")).toLowerCase();
			else
				m_url = url.toLowerCase();
		} else
			m_url = url.toLowerCase();
		
		m_type = type;
		m_ignoreDomain = ignoreDomain;
	}
	
	protected UrlIgnoreItem(JSONObject jo) {
		fromJSON(jo);
	}
	
	/**
	 * A missing url or type field stops the rest and is only logged, leaving later fields
	 * unchanged. A type code with no enum constant gives a null classification, and a missing
	 * ignoreDomain gives false.
	 */
	protected synchronized void fromJSON(JSONObject jo) {
		if (jo != null) try {
			m_url = jo.getString("url");
			m_type = UrlClassificationEnum.getByCode(jo.getInt("type"));
			try {
				m_ignoreDomain = jo.getBoolean("ignoreDomain");
			} catch (JSONException e) {
				//ignoring domain may not be set, its ok.
				m_ignoreDomain = false;
			}
		} catch (JSONException e) {
        	Logging.e("fromJSON - JSONException: ", e);
		}
	}
	
	public UrlClassificationEnum getClassification() {
		return m_type;
	}
	
	public boolean getIgnoreDomain() {
		return m_ignoreDomain;
	}
	
	public String getUrl() {
		return m_url;
	}
	
	/**
	 * Writes the classification as its integer code, the form fromJSON reads back through
	 * getByCode; returns null if a put fails.
	 */
	protected synchronized JSONObject toJSON() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("url", m_url);
			json.put("type", m_type.getCode());
			json.put("ignoreDomain", m_ignoreDomain);
		} catch (JSONException e) {
			Logging.e("toJSON - JSONException: ", e);
			json = null;
		}
		return json;
	}

}
