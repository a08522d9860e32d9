/*
 * Marks a form-fill deletion as succeeded when the reply has a result element with msg ffdeleted;
 * any other reply leaves target.succeeded unchanged.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class FormFillDeleteHandler extends DefaultHandler {
    
	private FormFillDeleter target;

	FormFillDeleteHandler(FormFillDeleter target) {
      this.target = target;
    }
 
	@Override
	public final void startElement(String uri, String localName, String tag, Attributes attributes) {
		if (localName.equalsIgnoreCase("result") || tag.equalsIgnoreCase("result")) {
          String msg = attributes.getValue("msg");
          if (msg != null && msg.equals("ffdeleted")) {
        	  target.succeeded = true;
          }
		}
	}
}
