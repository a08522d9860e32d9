package com.obdator.engine;

import net.iharder.Base64;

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
		return HashUtils.hashBytes2MD5(m_encoded);
	}

	public String getCertAsBase64() {
		return Base64.encodeBytes(m_encoded);
	}
}
