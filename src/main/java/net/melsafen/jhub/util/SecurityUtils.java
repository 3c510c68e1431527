/*
 * Loads a per-city BKS keystore from the app's assets and runs password-based encryption or
 * decryption over byte arrays. The two static methods share no state; loadKeyStore turns any
 * failure into a null return, while pbeCrypt passes cryptographic exceptions on to its caller.
 */
package net.melsafen.jhub.util;

import android.content.res.AssetManager;

import java.io.InputStream;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SecurityUtils {
	
    public static KeyStore loadKeyStore(AssetManager assetManager, String cityCode)
    {
    	try {
    		KeyStore keyStore = KeyStore.getInstance("BKS");
    		// The asset path is built from cityCode, so an unknown code makes open throw and the
    		// method returns null; try-with-resources closes the stream even when load fails.
    		try (InputStream in = assetManager.open("strec/"+cityCode+".pk.bks")) {
    			keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
    		}
    		return keyStore;
    	} catch (Exception e) {
    		return null;
    	}
    }
    
	// Encrypts or decrypts data with PBEWithMD5AndDES; the mode is a Cipher mode constant
	public static byte [] pbeCrypt(byte [] data, int encryptDecryptMode)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Null input yields null rather than an exception, so callers must handle a null result.
		if (data == null) return null;
		PBEKeySpec pbeKeySpec= new PBEKeySpec(GeneralUtil.getCryptPassword().toCharArray());
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey cipherKey = factory.generateSecret(pbeKeySpec);
		// The fixed salt and the iteration count of 3 must be the same for encryption and
		// decryption, otherwise decryption throws or returns wrong bytes.
		PBEParameterSpec pbeCipherSpec = new PBEParameterSpec("Jane Doe".getBytes(), 3);
		Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		pbeCipher.init(encryptDecryptMode, cipherKey, pbeCipherSpec);
		return pbeCipher.doFinal(data);
	}

}
