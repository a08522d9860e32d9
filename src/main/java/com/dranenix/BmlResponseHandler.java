/*
 * SAX handler that turns an ok element's hash and encrypted random value into three bookmarklet
 * URLs. It hands them to VaultClient.current, and on success marks the owning FormFetchTask and
 * dismisses progress.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class BmlResponseHandler extends DefaultHandler {
    @Override
	public final void startElement(String namespaceURI, String localName,
                                     String qName, Attributes atts) {
		// Both names are tested, ignoring case, since localName can be empty when the parser is
		// not namespace-aware.
		if (localName.equalsIgnoreCase("ok") || qName.equalsIgnoreCase("ok")) {
			// build the bookmarklet URLs from the server hash and the decrypted random value
			String h = atts.getValue("hash");
			String r = atts.getValue("rand_std_encrypted");
			if (h != null && r != null) {
				String rand = VaultClient.decodeUtf8(VaultClient.current.decrypt(r, false));
				rand = VaultClient.hexEncode(rand);
				// Any other length adds no bookmarks and leaves the owner's flag unset.
				if (rand.length() == 64) {
                    String url = "javascript:_LASTPASS_RAND='RANDNUMREPLACE';_LP_=document.createElement('script');_LP_.charset='UTF-8';_LP_.src='_BASEURLREPLACE_bml.php?r='+Math.random()+'&a=1&h=HASHREPLACE&u='+escape(document.location.href);document.body.appendChild(_LP_);";
                    url = url.replace("_BASEURLREPLACE_", VaultClient.current.serverUrl)
							.replace("RANDNUMREPLACE", rand)
							.replace("HASHREPLACE", h);
					final String url1 = url;
					// The variants differ only in the query: url1 keeps a=1, url2 has a=0, and
					// url3 has f=1 in its place.
					final String url2 = url1.replace("&a=1", "&a=0");
					final String url3 = url1.replace("&a=1", "&f=1");
					if (VaultClient.current.addBookmarks(url1, url2, url3)) {
						owner.bookmarksAdded = true;
						VaultClient.current.dismissProgress();
					}
				}
			}
		}
	}

	BmlResponseHandler(FormFetchTask parent) {
		super();
		owner = parent;
	}

	private FormFetchTask owner;
}
