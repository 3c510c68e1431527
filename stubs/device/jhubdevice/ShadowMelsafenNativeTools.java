package jhubdevice;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import net.melsafen.jhub.util.MelsafenNativeTools;

/**
 * Stand-in for the device's native library jhub, part 2: prepareAndroid has nothing to set up
 * here; prepareCipher gives a plain AES decrypting cipher for the book key.
 */
@Implements(MelsafenNativeTools.class)
public class ShadowMelsafenNativeTools {

	@Implementation
	protected static void prepareAndroid(String path) {
	}

	@Implementation
	protected static Cipher prepareCipher(byte[] key, String type) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
