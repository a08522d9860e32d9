package com.obdator.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements obfuscation services for sensitive items in the
 * application package. Strings and streams are encrypted and decrypted
 * with the application's super string.
 */
class Extracto {
	
	public static void extractStream(String identifier, InputStream assetStream, ByteArrayOutputStream byteStream) throws IOException {
		Crypto crypto = new Crypto(ActiveProtectionService.getSuperString());
		crypto.decryptStream(assetStream, byteStream);
		
	}

	public static String encryptString(String inString) {
		String encrString = null;
		Crypto crypto = new Crypto(ActiveProtectionService.getSuperString());
		encrString = crypto.encryptAsBase64(inString);
		return encrString;
	}
	
	public static String decryptString(String inString) {
		String cleartext = null;
		Crypto crypto = new Crypto(ActiveProtectionService.getSuperString());
		cleartext = crypto.decryptFromBase64(inString);
		return cleartext;
	}
}
