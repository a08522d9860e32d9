/*
 * SAX callback that sets the owning request's succeeded flag once any element named result, in any
 * letter case, opens.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class ResultXmlHandler extends DefaultHandler {
	private AccountFieldUpdateRequest owner;

	ResultXmlHandler(AccountFieldUpdateRequest r) {
		owner = r;
	}
	
	@Override
	public final void startElement(String namespace, String localName, String type, Attributes xml) {
		// Tests both names because SAX may leave localName empty when namespace processing is off;
		// nothing here ever sets the flag back to false.
		if(localName.equalsIgnoreCase("result") || type.equalsIgnoreCase("result")) {
			owner.succeeded = true;
		}
	}	

}
