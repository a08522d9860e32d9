/*
 * Produces a text rendering of an Android app's manifest, either from an APK file or from an
 * installed package. The APK path reads the compiled AndroidManifest.xml entry from the archive
 * and decodes its bytes by hand, using a table of string offsets and fixed tag codes. The package
 * path lets the platform's XmlResourceParser walk the manifest and resolves string references
 * through that package's own resources. Both decoders return whatever text they have built, and
 * both public readers return null when the manifest cannot be reached. dumpManifest writes such
 * text to a file under the external storage webroot folder.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xmlpull.v1.XmlPullParserException;

class ManifestExtractor {
	/**
	 * Tag codes compared against 32-bit little-endian words read by LEW; the byte decoder stops at
	 * endDocTag and handles chunks that start with startTag or endTag.
	 */
	private static int endDocTag = 0x00100101;
	private static int startTag = 0x00100102;
	private static int endTag = 0x00100103;
	/**
	 * Indentation source for the byte decoder: two spaces per depth, capped at this string's
	 * length.
	 */
	private static String m_spaces = "                                             ";

	/**
	 * 
	 * @param apk
	 * @return String containing XML
	 */
	public static String getManifest(String apk) {
		// Stays null when apk is null or when opening, reading or decoding throws, as every
		// exception is swallowed below.
		String manifest = null;
		try {
			if (apk != null) {
				JarFile jf = new JarFile(apk);
				try {
					JarEntry entry = jf.getJarEntry("AndroidManifest.xml");
					InputStream is = jf.getInputStream(entry);
					// available() need not give a compressed entry's whole size, and one read may return only part.
					byte[] xml = new byte[(int) entry.getSize()];
					new DataInputStream(is).readFully(xml);
					manifest = ManifestExtractor.getXMLText(xml);
				} finally {
					// Closing in finally releases the archive even when reading or decoding
					// throws.
					jf.close();
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		return manifest;
	}
	
	public static void dumpManifest(Context context, String apk, String manifest) {
		// Drops the external storage Download folder prefix so the output name is the rest of the
		// path; a path outside that folder is kept whole, so its slashes become subfolders under
		// webroot.
		String s = apk.replace(Environment.getExternalStorageDirectory().getPath() + "/Download/", "");
		String fileName = Environment.getExternalStorageDirectory().getPath() + "/webroot/" + s + ".xml";
		try {
			File f = new File(fileName);
			// Any earlier dump for the same APK is removed so the new text replaces it.
			if (f.exists())
				f.delete();
			f.createNewFile();
			PrintWriter outFile = new PrintWriter(fileName);
			if (outFile != null) {
				// println adds a line separator after the manifest text.
				outFile.println(manifest);
				outFile.flush();
				outFile.close();
			}
		} catch (FileNotFoundException e) {
			Logging.v("Error opening scanlog file");
		} catch (IOException e) {
			Logging.v("Error opening scanlog file");
		}
	}	

	public static String getManifest(Context context, String packageName) {
		String manifest = null;
		
		// A null package name skips all work and returns null.
		if (packageName != null) {
			MemoryManager.checkMemory(context);
			Context pc;
			try {
				Resources resources = context.getResources();
				// A context for the target package gives access to that package's assets; this
				// throws when the package cannot be found, which the outer catch logs.
				pc = context.createPackageContext(packageName, 0);
				AssetManager assetManager = pc.getAssets();
				// Resources built on the target's assets with this app's display metrics and
				// configuration, so string references in the manifest resolve to the target
				// package's strings.
				Resources packageResources = new Resources(assetManager,
						resources.getDisplayMetrics(),
						resources.getConfiguration());
				try {
					// Parse failures inside getXMLText are logged there and still yield the
					// partial text; this catch covers failures to open the parser.
					manifest = ManifestExtractor.getXMLText(
							assetManager.openXmlResourceParser("AndroidManifest.xml"), packageResources);
				} catch (Exception e) {
					Logging.e("Failed to read manifest XML for " + packageName);
				}
			}
			catch (Exception e) {
				Logging.e("Failed to get package resolution context for " + packageName);
			}

		}
		return manifest;
	}

	/**
	 * Rebuilds indented XML text by stepping through every token of the parser with nextToken,
	 * which also reports comments and processing instructions.
	 */
	private static String getXMLText(XmlResourceParser xrp, Resources currentResources) {
		// bFirst keeps the very first start tag from being preceded by a line break.
		boolean bFirst = false;
		StringBuilder sb = new StringBuilder();

		String indent = "";
		int indentationFactor = 0;

		try {
			int eventType = xrp.getEventType();

			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlResourceParser.START_DOCUMENT:
						break;

					case XmlResourceParser.START_TAG:
						if (bFirst)
							sb.append(indent);
						else
							bFirst = true;
						// Example: <manifest> is written with no prefix and sets depth 1; a child
						// <application> gets "\r\n " and then depth 2; its end tag drops to depth
						// 1 and writes "\r\n </application>"; the outer end tag writes
						// "\r\n</manifest>".
						indentationFactor++;
						indent = createIndent(indentationFactor);
						sb.append("<" + xrp.getName());
						sb.append(getAttribs(" ", xrp, currentResources));
						sb.append(">");
						break;

					case XmlResourceParser.END_TAG:
						// Depth is lowered before writing, so a closing tag lines up with its
						// opening tag, and even an element with no children gets its own closing
						// line.
						indentationFactor--;
						indent = createIndent(indentationFactor);
						sb.append(indent);
						sb.append("</" + xrp.getName() + ">");
						break;

					case XmlResourceParser.TEXT:
						sb.append(indent);
						sb.append(xrp.getText() + "");
						break;

					case XmlResourceParser.CDSECT:
						sb.append(indent);
						sb.append("<!CDATA[" + xrp.getText() + "]]>");
						break;

					case XmlResourceParser.PROCESSING_INSTRUCTION:
						sb.append(indent);
						sb.append("<?" + xrp.getText() + "?>");
						break;

					case XmlResourceParser.COMMENT:
						sb.append(indent);
						sb.append("<!--" + xrp.getText() + "-->");
						break;

					// Entity references and document markers add nothing to the output.
					case XmlResourceParser.ENTITY_REF:
						break;

					case XmlResourceParser.END_DOCUMENT:
						break;

				}
				// nextToken reports every token kind handled above rather than only tags and text.
				eventType = xrp.nextToken();
			}

		} catch (IOException ioe) {
			Logging.e("IOException reading XML", ioe);
		} catch (XmlPullParserException xppe) {
			Logging.e("ParserException parsing XML", xppe);
		} catch (OutOfMemoryError e) {
			Logging.e("");
		}

		return sb.toString();
	}

	/**
	 * Resolves "@<id>" references that point to string resources; any other
	 * value is returned unchanged.
	 */
	private static String resolveValue(String value, Resources resources) {
		String sr = value;
		if (value != null && value.startsWith("@") && resources != null) {
			try {
				// The part after "@" must be a decimal resource id; a non-numeric value or an
				// unknown id throws and leaves the value unchanged.
				int num = Integer.parseInt(value.substring(1));
				if (resources.getResourceTypeName(num).equalsIgnoreCase("string"))
					sr = resources.getString(num);
			} catch (Exception e) {
			}
		}
		return sr;
	}

	private static CharSequence getAttribs(String spc, XmlResourceParser xrp, Resources currentResources) {
		StringBuffer sb = new StringBuffer();
		// Each attribute becomes spc, its name and its quoted value with string references
		// resolved, so spc " " gives  name="value"; a tag with no attributes yields an empty
		// buffer.
		for (int ind = 0; ind < xrp.getAttributeCount(); ind++) {
			sb.append(spc + xrp.getAttributeName(ind) + "=\""
					+ resolveValue(xrp.getAttributeValue(ind), currentResources)
					+ "\"");
		}
		return sb;
	}

	private static String createIndent(int indentationFactor) {
		StringBuilder sb = new StringBuilder();
		// Every indent starts a new line, so the result is "\r\n" followed by one space per depth
		// level; depth 0 gives just the line break.
		sb.append("\r\n");
		for (int i = 0; i < indentationFactor; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Walks the raw bytes of a compiled manifest, reading 32-bit little-endian words through LEW,
	 * and returns its elements and attributes as one unbroken line of text with two-space indents.
	 */
	private static String getXMLText(byte[] xml) {
		String result = "";
		// The word at byte 16 counts entries in an offset table that starts at byte 0x24; string
		// data begins right after that table, so with 10 entries stOff is 0x24 + 40 = 76.
		int numbStrings = LEW(xml, 4 * 4);
		int sitOff = 0x24;
		int stOff = sitOff + numbStrings * 4;
		// The word at byte 12 is only a starting point; the scan below moves in 4-byte steps to
		// the first word equal to startTag, or leaves the start unchanged if none matches.
		int xmlTagOff = LEW(xml, 3 * 4);
		for (int ii = xmlTagOff; ii < xml.length - 4; ii += 4) {
			if (LEW(xml, ii) == startTag) {
				xmlTagOff = ii;
				break;
			}
		}

		int off = xmlTagOff;
		int indent = 0;

		while (off < xml.length) {
			int tag0 = LEW(xml, off);

			// Both start and end chunks hold the element name's string index 20 bytes in.
			int nameSi = LEW(xml, off + 5 * 4);

			if (tag0 == startTag) {
				// The attribute count sits 28 bytes in, and attribute records begin 36 bytes after
				// the chunk start.
				int numbAttrs = LEW(xml, off + 28);
				off += 36;
				String name = compXmlString(xml, sitOff, stOff, nameSi);
				StringBuffer sb = new StringBuffer();
				for (int ii = 0; ii < numbAttrs; ii++) {
					// Each attribute record is 20 bytes: name index at +4, value string index at
					// +8 and the word printed for non-string values at +16.
					int attrNameSi = LEW(xml, off + 4);
					int attrValueSi = LEW(xml, off + 8);
					int attrResId = LEW(xml, off + 16);
					off+=20;

					String attrName = compXmlString(xml, sitOff, stOff, attrNameSi);
					String attrValue;
					// A value index of -1 means there is no string, so the word at +16 is shown in
					// hex instead, e.g. 0x1 prints as resourceID 0x1.
					if (attrValueSi != -1) {
						attrValue = compXmlString(xml, sitOff, stOff, attrValueSi);
					} else {
						attrValue = "resourceID 0x" + Integer.toHexString(attrResId);
					}
					
					sb.append(" " + attrName + "=\"" + attrValue + "\"");
				}
				// Indentation is two spaces per depth, capped at m_spaces; no line break is added
				// between elements.
				result += m_spaces.substring(0, Math.min(indent*2, m_spaces.length()))
						+ "<" + name + sb + ">";
				indent++;
			}
			else if (tag0 == endTag) {
				// Decrementing first gives the closing tag the same indent as its opening tag.
				indent--;
				off+=24;
				String name = compXmlString(xml, sitOff, stOff, nameSi);
				result += m_spaces.substring(0, Math.min(indent*2, m_spaces.length()))
						+ "</" + name + ">";
			}
			else if (tag0 == endDocTag) {
				Logging.v("End XML DOC");
				break;
			}
			else {
				Logging.v("Unrecognized XML TAG Code");
				// Skip ahead to the next start tag; stop if there is none
				int next = off;
				// The scan starts at off, whose word is known not to be startTag, so next still
				// equal to off means nothing later matched and decoding stops.
				for (int ii = off; ii < xml.length-4; ii+=4) {
					if (LEW(xml,ii) == startTag) {
						next = ii;
						break;
					}
				}
				if (next == off)
					break;
				off = next;
				continue;
			}

		}

		return result;
	}

	private static String compXmlString(byte[] xml, int sitOff, int stOff, int strInd) {
		String ss = null;
		
		// A negative index yields null, which string concatenation later prints as "null".
		if (strInd < 0) {
			return null;
		} else {
			// The table entry at sitOff + strInd*4 holds the string's offset relative to stOff.
			int strOff = stOff + LEW(xml, sitOff + strInd * 4);
			ss = compXmlStringAt(xml, strOff);
		}
		
		return ss;
	}

	private static String compXmlStringAt(byte[] arr, int strOff) {
		// The first two bytes give the character count, low byte first; characters are 2 bytes
		// apart from strOff+2 and only the low byte of each is kept, so a count of 3 reads the
		// bytes at +2, +4 and +6.
		int strLen = arr[strOff + 1] << 8 & 0xff00 | arr[strOff] & 0xff;
		byte[] chars = new byte[strLen];
		for (int ii = 0; ii < strLen; ii++) {
			chars[ii] = arr[strOff + 2 + ii * 2];
		}
		return new String(chars); // Hack, just use 8 bit chars
	}

	private static int LEW(byte[] arr, int off) {
		// Assembles four bytes low-first into an int, masking each to avoid sign extension; bytes
		// 02 01 10 00 give 0x00100102, which equals startTag.
		return arr[off + 3] << 24 & 0xff000000 | arr[off + 2] << 16 & 0xff0000 | arr[off + 1] << 8 & 0xff00 | arr[off] & 0xFF;
	}
}
