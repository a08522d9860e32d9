package com.obdator.engine;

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

	protected DefinitionMetadata(String name, DefinitionCategoryEnum category)
	{
		m_name = name;
		m_category = category;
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
}
