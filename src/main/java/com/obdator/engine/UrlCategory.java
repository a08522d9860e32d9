package com.obdator.engine;

/** One category of a looked-up URL, with the lookup's confidence in it (0-100). */
public class UrlCategory {
	private UrlCategoryEnum m_category;
	private int m_confidence;

	protected UrlCategory(UrlCategoryEnum category, int confidence) {
		m_category = category;
		m_confidence = confidence;
	}
}
