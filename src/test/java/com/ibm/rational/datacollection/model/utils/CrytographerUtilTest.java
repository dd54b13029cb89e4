/*
 * Checks CrytographerUtil: encoding the same text twice gives the same result, decoding gives the
 * original back, and null passes through both calls. Text that encodeAES did not produce makes
 * decodeAES throw, as does its own output with one bit changed.
 */
package com.ibm.rational.datacollection.model.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

public class CrytographerUtilTest {

	@Test
	public void roundTripIsDeterministic() throws Exception {
		String cipher = CrytographerUtil.encodeAES("s3cret!");
		assertNotEquals("s3cret!", cipher);
		assertEquals(cipher, CrytographerUtil.encodeAES("s3cret!"));
		assertEquals("s3cret!", CrytographerUtil.decodeAES(cipher));
		assertNull(CrytographerUtil.encodeAES(null));
		assertNull(CrytographerUtil.decodeAES(null));
	}

	@Test
	public void foreignTextIsRejected() throws Exception {
		// Plain words and a 32-character string of letters and digits are both refused.
		assertThrows(Exception.class, () -> CrytographerUtil.decodeAES("password"));
		assertThrows(Exception.class, () -> CrytographerUtil.decodeAES("abcdefghijklmnopqrstuvwxyz012345"));
		// The output is Base64; flipping the lowest bit of its first byte and encoding it again
		// must make decoding fail.
		byte[] tampered = Base64.getDecoder().decode(CrytographerUtil.encodeAES("s3cret!"));
		tampered[0] ^= 1;
		assertThrows(Exception.class, () -> CrytographerUtil.decodeAES(Base64.getEncoder().encodeToString(tampered)));
	}
}
