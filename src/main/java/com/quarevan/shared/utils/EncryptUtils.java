package com.quarevan.shared.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Encryption of passwords and other secret strings.
 * <p>
 * No key or algorithm of an earlier build of this library is known, so the ones here are plain
 * choices of this class, and values written by an earlier build are not read back:
 * <ul>
 * <li>encrypt: the SHA-256 digest of the UTF-8 text as lower-case hexadecimal (one way).</li>
 * <li>encryptSimple, encode_base64xor: the bytes XORed with the fixed key s_key, then Base64
 * (printable ASCII, safe in XML attributes); decode_base64xor reverses encode_base64xor, and
 * also reads the output of encryptSimple when that was UTF-8 text.</li>
 * </ul>
 */
public class EncryptUtils {

	private static final byte[] s_key = "EncryptUtils.XOR".getBytes(StandardCharsets.US_ASCII);

	/**
	 * @param text the text to encrypt, or null
	 * @return the digest as a hexadecimal string, the same for the same text; null for null
	 */
	public static String encrypt(String text) {
		if (text == null)
			return null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return TypeUtils.fromBinary(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * @param data the bytes to encrypt
	 * @return the bytes XORed with the key, in Base64 (printable ASCII)
	 */
	public static byte[] encryptSimple(byte[] data) {
		return Base64.getEncoder().encode(xor(data));
	}

	/**
	 * Base64 with XOR shift.
	 * @param text the text to encode
	 * @return the encoded text, made of Base64 characters only
	 */
	public static String encode_base64xor(String text) {
		return new String(encryptSimple(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
	}

	/**
	 * The inverse of encode_base64xor.
	 * @param text a string produced by encode_base64xor
	 * @return the original text
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static String decode_base64xor(String text) {
		return new String(xor(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (byte) (data[i] ^ s_key[i % s_key.length]);
		return result;
	}
}
