/*
 * Turns text into AES-128/CBC cipher text and back, with a key fixed for the process. The one
 * instance, made lazily by sharedInstance, derives the key once from a SHA-256 digest. encrypt
 * lays out a fresh random IV followed by the cipher text and encodes that as Base64. decrypt
 * splits the decoded bytes at the same offset to recover the IV and the plain text.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secured parameters of the actions: AES with a key derived from a fixed phrase, a
 * random IV in front of the cipher text, the whole as Base64 text on one line. decrypt is the
 * inverse of encrypt.
 */
public class Encryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * The IV is one AES block, so it takes the first 16 bytes of every encrypted value.
	 */
	private static final int IV_LENGTH = 16;

	private static Encryption instance;

	private final SecretKeySpec key;

	private final SecureRandom random = new SecureRandom();

	private Encryption() {
		try {
			// SHA-256 yields 32 bytes; copying the first 16 gives a 128-bit AES key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("MrX secured parameter".getBytes("UTF-8"));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			// A failure here is wrapped unchecked, so the first sharedInstance call would throw
			// it.
			throw new IllegalStateException("Cannot derive the key", e);
		}
	}

	public static synchronized Encryption sharedInstance() {
		if (instance == null)
			instance = new Encryption();
		return instance;
	}

	/**
	 * Example: "abc" is 3 UTF-8 bytes, padded to one 16-byte block; with the IV that makes 32
	 * bytes, or 44 Base64 characters. An empty string still yields one full padding block.
	 */
	public synchronized String encrypt(String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new IV for every call means the same plain text encrypts to different text each
			// time.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
			// copyOf keeps the IV at offset 0 and makes room; the cipher text is then copied in
			// behind it.
			byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt", e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	/**
	 * Throws IllegalArgumentException for text that encrypt did not make.
	 */
	public synchronized String decrypt(String encrypted) {
		try {
			// DEFAULT decoding also accepts the unwrapped output of encrypt; input that is not
			// Base64 throws IllegalArgumentException from here.
			byte[] all = Base64.decode(encrypted, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 decoded bytes are the IV; input shorter than that throws
			// IllegalArgumentException when the IV is built.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, IV_LENGTH));
			// The rest after the IV is the cipher text; a wrong length or padding surfaces as a
			// GeneralSecurityException below.
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt", e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Cannot decrypt", e);
		}
	}
}
