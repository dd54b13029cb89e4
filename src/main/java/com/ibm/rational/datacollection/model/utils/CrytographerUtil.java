package com.ibm.rational.datacollection.model.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of resource group passwords for storage. The key and nonce are fixed, so the
 * same text always gives the same Base64 cipher text (callers compare cipher texts); the
 * authentication tag makes decoding fail on any text this class did not make.
 */
public class CrytographerUtil {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //$NON-NLS-1$
	private static final String KEY_SEED = "datacollection.resourcegroup.password"; //$NON-NLS-1$

	private CrytographerUtil() {
	}

	private static Cipher getCipher(int mode) throws GeneralSecurityException {
		// The first 16 digest bytes are the AES-128 key and bytes 16 to 27 the 12-byte GCM nonce.
		// The tag is 128 bits long.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), //$NON-NLS-1$
				new GCMParameterSpec(128, Arrays.copyOfRange(digest, 16, 28)));
		return cipher;
	}

	/**
	 * @return the Base64 cipher text of the text, or null for null
	 */
	public static String encodeAES(String plain) throws GeneralSecurityException {
		if (plain == null)
			return null;
		// The output is the UTF-8 length plus the 16-byte tag: 8 bytes give 24 bytes, which is 32
		// Base64 characters.
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * @return the text encoded by {@link #encodeAES(String)}, or null for null
	 * @throws GeneralSecurityException or IllegalArgumentException when the text is not a cipher
	 *             text of this class
	 */
	public static String decodeAES(String cipherText) throws GeneralSecurityException {
		if (cipherText == null)
			return null;
		// Invalid Base64 throws IllegalArgumentException. Any other text, or a changed one, fails
		// the tag check with AEADBadTagException.
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(cipherText));
		return new String(decrypted, StandardCharsets.UTF_8);
	}
}
