package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Marks a delete request as done when the reply holds a result element.
 */
final class ResultHandler extends DefaultHandler {
	private DeleteAccountTask owner;

	ResultHandler(DeleteAccountTask owner) {
		this.owner = owner;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equalsIgnoreCase("result") || qName.equalsIgnoreCase("result")) {
			owner.succeeded = true;
		}
	}
}
