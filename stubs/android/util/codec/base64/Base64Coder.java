// Stand-in for the small Base64 codec library the client links (util.codec.base64): the two
// String members the client calls, over java.util.Base64, one char per byte (ISO-8859-1).
package util.codec.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder {
	public static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static String decode(String s) {
		return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.ISO_8859_1);
	}
}
