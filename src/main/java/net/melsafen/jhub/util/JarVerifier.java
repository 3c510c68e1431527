/*
 * Checks that a jar is completely signed by certificates present in a keystore loaded from app
 * assets. After every entry has been read, the manifest and signature files under META-INF are
 * excluded. Each remaining file must then have signers, a manifest section and at least one
 * certificate known to the keystore. Any failure, including I/O errors, ends in SecurityException,
 * and success simply returns.
 */
package net.melsafen.jhub.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarVerifier {
	private KeyStore keyStore;

	public JarVerifier(AssetManager assetManager, String relPathToKeyStore) {
		this.keyStore = SecurityUtils.loadKeyStore(assetManager, relPathToKeyStore);
	}

	/**
	 * Matches by suffix only, and callers pass an already upper-cased name.
	 */
	private static boolean isSignatureFile(String u) {
		return (u.endsWith(".SF") || u.endsWith(".DSA") || u.endsWith(".RSA"));
	}

	/**
	 * True for the manifest, the META-INF directory itself, and SIG- or signature files directly
	 * inside META-INF. For example, META-INF/CERT.RSA matches, but META-INF/sub/CERT.RSA does not,
	 * because its first and last slash differ.
	 */
	private static boolean isMetaInfEntry(String name) {
		String uName = name.toUpperCase();
		if (uName.equals(JarFile.MANIFEST_NAME) || uName.equals("META-INF/")
				|| (uName.startsWith("META-INF/SIG-") && uName
						.indexOf("/") == uName.lastIndexOf("/")))
			return true;

		if (uName.startsWith("META-INF/") && isSignatureFile(uName))
			return uName.indexOf("/") == uName.lastIndexOf("/");

		return false;
	}

	public void verifyJarSignature(File jarFile) {
		boolean verifiedFiles;
		boolean verifiedCerts;
		try {
			JarFile jf = new JarFile(jarFile, true);
			Vector<JarEntry> entries = new Vector<JarEntry>(); // to keep a
																// reference,
																// for getting
																// certs
			byte[] buffer = new byte[8192];

			// entries must be read fully before their signers are available
			Enumeration<JarEntry> ent = jf.entries();
			while (ent.hasMoreElements()) {
				JarEntry ze = ent.nextElement();
				entries.addElement(ze);
				InputStream is = jf.getInputStream(ze);

				while ((is.read(buffer, 0, buffer.length)) != -1) {

				}

				is.close();
			}

			Manifest mf = jf.getManifest();
			jf.close();
			if (mf != null) {
				verifiedFiles = true;
				verifiedCerts = true;
				for (int i = 0; i < entries.size(); i++) {
					JarEntry je = (JarEntry) entries.elementAt(i);
					String name = je.getName();

					CodeSigner[] signers = je.getCodeSigners();
					boolean hasSigners = signers != null;

					if (je.isDirectory() || isMetaInfEntry(name))
						continue;

					// The manifest may key an entry as name, ./name or /name, so all three forms
					// are tried.
					boolean hasAttributes = mf.getAttributes(name) != null
							|| mf.getAttributes("./" + name) != null
							|| mf.getAttributes("/" + name) != null;

					boolean entryVerified = hasSigners && hasAttributes;
					verifiedFiles &= entryVerified;

					// One certificate in any signer's chain that the keystore knows is enough for
					// this entry; getCertificateAlias returns null for unknown certificates.
					boolean verifiedCertsTmp = false;
					if (hasSigners) {
						for (CodeSigner s : signers) {
							List<? extends Certificate> list = s.getSignerCertPath().getCertificates();
							for (int idx = 0; idx < list.size(); idx++) {
								Certificate cert = list.get(idx);
								String alias = keyStore.getCertificateAlias(cert);
								if (alias != null)
									verifiedCertsTmp = true;
							}
						}
					}
					// Both flags start true and can only turn false, so a single failing entry
					// fails the whole jar.
					verifiedCerts &= (verifiedCertsTmp && entryVerified);
					if (!hasSigners) {
						System.out.println(name);
						verifiedFiles = false;
						verifiedCerts = false;
					}

				}
			} else {
				// A jar without a manifest is treated as unsigned.
				verifiedFiles = false;
				verifiedCerts = false;
			}
		} catch (Exception e) {
			throw new SecurityException("Unable to verify jar signature", e);
		}

		if (!verifiedCerts || !verifiedFiles)
			throw new SecurityException("jar signature is not valid or complete");
	}
}
