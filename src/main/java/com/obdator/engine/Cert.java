package com.obdator.engine;

import net.iharder.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** One signing certificate of an app: its subject name and DER encoding. */
public class Cert {
	private String m_certName;
	private byte[] m_encoded;

	protected Cert(String certName, byte[] encoded) {
		m_certName = certName;
		m_encoded = encoded;
	}

	public String getCertName() {
		return m_certName;
	}

	/** MD5 of the DER encoding, in upper-case hex. */
	public String getCertChecksum() {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(m_encoded);
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				hex.append(String.format("%02X", bytes[i] & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("this should never happen");
		}
	}

	public String getCertAsBase64() {
		return Base64.encodeBytes(m_encoded);
	}
}
