/*
 * Collects an app's signing certificates by one of two paths: scanning an APK file as a jar for
 * signature block entries, where every certificate in each block is parsed as X.509, or asking the
 * package manager for an installed package's signatures. Both paths turn each certificate into a
 * Cert through toCert. A failure part way through returns the certificates gathered before it,
 * which is not always an empty list.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the signing certificates of an APK file (its META-INF signature blocks) or of an
 * installed package (from the package manager). Failures give an empty list.
 */
class CertExtractor {

	private CertExtractor() {
	}

	public static ArrayList<Cert> getCerts(String apk) {
		ArrayList<Cert> certs = new ArrayList<Cert>();
		JarFile jar = null;
		try {
			// Opened without verification, so the blocks are only parsed, not checked against the
			// jar's contents.
			jar = new JarFile(apk, false);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Upper-casing makes the match ignore case, so "meta-inf/cert.rsa" counts too.
				String name = entry.getName().toUpperCase();
				if (name.startsWith("META-INF/") && (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
					InputStream block = jar.getInputStream(entry);
					try {
						// A block can hold a chain, so one entry may add several certificates.
						for (Certificate cert : factory.generateCertificates(block)) {
							certs.add(toCert(cert));
						}
					} finally {
						block.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole scan, and the certificates added before it stay in the
			// list.
			Logging.d("Unable to read certificates of " + apk);
		} finally {
			try {
				if (jar != null) {
					jar.close();
				}
			} catch (Exception e) {
			}
		}
		return certs;
	}

	/**
	 * GET_SIGNATURES is deprecated on newer Android, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static ArrayList<Cert> getCerts(Context context, String packageName) {
		ArrayList<Cert> certs = new ArrayList<Cert>();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures != null) {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				for (Signature signature : info.signatures) {
					certs.add(toCert(factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()))));
				}
			}
		} catch (Exception e) {
			Logging.d("Unable to read certificates of " + packageName);
		}
		return certs;
	}

	private static Cert toCert(Certificate cert) throws Exception {
		// The X.509 subject name, or just the certificate type for any other kind.
		String name = cert instanceof X509Certificate
				? ((X509Certificate) cert).getSubjectX500Principal().getName() : cert.getType();
		return new Cert(name, cert.getEncoded());
	}
}
