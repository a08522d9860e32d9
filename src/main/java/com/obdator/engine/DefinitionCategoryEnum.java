package com.obdator.engine;

/**
 * Threat category of a definition, stored as the definition's "cat_id". Unknown ids read as
 * Unclassified.
 */
public enum DefinitionCategoryEnum {
	Unclassified(0),
	PUA(1),
	PUAAdSDK(2);

	private final int m_value;

	DefinitionCategoryEnum(int value) {
		m_value = value;
	}

	public static DefinitionCategoryEnum fromValue(int value) {
		for (DefinitionCategoryEnum category : values()) {
			if (category.m_value == value) {
				return category;
			}
		}
		return Unclassified;
	}

	public int getValue() {
		return m_value;
	}

	/** Potentially unwanted applications are reported, but are not malware. */
	public boolean isPUA() {
		return this == PUA || this == PUAAdSDK;
	}
}
