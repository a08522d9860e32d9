package com.obdator.engine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition metadata class. Can be used to store any metadata associated with a definition.
 */
public class DefinitionMetadata {
	/**
	 * A null category is replaced by Unclassified on first read and stored, so callers never get
	 * null.
	 */
	private String m_name;
	private DefinitionCategoryEnum m_category;
	private int m_id;

	protected DefinitionMetadata(String name, DefinitionCategoryEnum category)
	{
		m_name = name;
		m_category = category;
	}

	protected DefinitionMetadata(String name, DefinitionCategoryEnum category, int id)
	{
		this(name, category);
		m_id = id;
	}

	/**
	 * Reads the form toJSON writes, as stored in quarantine file headers.
	 */
	protected DefinitionMetadata(JSONObject json) throws JSONException
	{
		this(json.getString("name"), DefinitionCategoryEnum.fromValue(json.getInt("category")), json.optInt("id"));
	}

	public DefinitionCategoryEnum getCategory() {
		if (m_category == null)
		{
			m_category = DefinitionCategoryEnum.Unclassified;
		}
		return m_category;
	}

	public String getName() {
		return m_name;
	}

	public int getId() {
		return m_id;
	}

	protected JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", m_name);
		json.put("category", getCategory().getValue());
		json.put("id", m_id);
		return json;
	}
}
