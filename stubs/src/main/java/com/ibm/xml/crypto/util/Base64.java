// Stand-in for the host's API: Base64 encoding, handed on to java.util.Base64.
package com.ibm.xml.crypto.util;

/**
 * Base64 encoding and decoding.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * @param data the bytes to encode
	 * @return the Base64 text
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @param text the Base64 text
	 * @return the decoded bytes, or null when the text is not Base64
	 */
	public static byte[] decode(String text) {
		try {
			return java.util.Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
