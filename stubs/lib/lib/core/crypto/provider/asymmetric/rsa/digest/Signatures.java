package lib.core.crypto.provider.asymmetric.rsa.digest;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Stand-in for the RSA digest-signature provider library that the app ships (not served by any
 * registry): only the verifier that JSonService calls, checking SHA256withRSA through the JDK.
 */
public class Signatures {

	public static class Verifier {
		private final Signature signature;

		public Verifier() throws Exception {
			signature = Signature.getInstance("SHA256withRSA");
		}

		public void engineInitVerify(PublicKey key) throws Exception {
			signature.initVerify(key);
		}

		public void update(byte[] data) throws Exception {
			signature.update(data);
		}

		public boolean engineVerify(byte[] sign) throws Exception {
			return signature.verify(sign);
		}
	}
}
