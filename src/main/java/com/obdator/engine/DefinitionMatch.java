package com.obdator.engine;

/**
 * One definition that matched a scanned app or file: its ID ("<type>_<definition number>") and
 * its metadata.
 */
public class DefinitionMatch {
	private String m_definitionID;
	private DefinitionMetadata m_metadata;

	protected DefinitionMatch(String definitionID, DefinitionMetadata metadata) {
		m_definitionID = definitionID;
		m_metadata = metadata;
	}

	public String getDefinitionID() {
		return m_definitionID;
	}

	public DefinitionMetadata getDefinitionMetadata() {
		return m_metadata;
	}
}
