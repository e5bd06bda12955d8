/*
 * Turns preference values into Base64 text and back with AES/GCM. encrypt and decrypt share one
 * key, computed once when the class loads, and one SecureRandom; nothing else is kept between
 * calls. encrypt draws a fresh IV, encrypts, joins the IV and the ciphertext, then Base64-encodes
 * the result. decrypt undoes these steps in reverse order. It turns every checked or runtime
 * failure into a logged warning and an empty result, so callers get no exception from it.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.util.simulate.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values of the preference file, so that it does not hold passwords and tokens as
 * plain text. The key is derived from a fixed application name and the OS user name: it keeps the
 * values from being read at a glance or from a copied file, it is no protection against someone
 * who can run code as the same user.
 *
 * <p>A value is Base64 text of a random 12-byte IV followed by the AES/GCM ciphertext of its UTF-8
 * bytes. A value that does not decrypt (written under another user or installation, or damaged)
 * decrypts to "".
 */
public class ProtectedConfigFile {

	private static final String TAG = ProtectedConfigFile.class.getSimpleName();

	private static final String KEY_SEED = "ucChatClient.preferences:";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Built once during class initialization, so the user.name property is read only once;
	 * changing it later has no effect on the key.
	 */
	private static final SecretKeySpec KEY = createKey();

	private ProtectedConfigFile() {
	}

	private static SecretKeySpec createKey() {
		try {
			String seed = KEY_SEED + System.getProperty("user.name", "");
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			// SHA-256 yields 32 bytes and only the first 16 are kept, so the key is AES-128. The
			// same seed always gives the same key, which is why values written under another user
			// name no longer decrypt.
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 not available", e);
		}
	}

	/** Encrypts a value; null is treated as "". */
	public static String encrypt(String value) {
		if (value == null) {
			value = "";
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new random IV on every call makes two encryptions of the same text differ; GCM
			// must never reuse an IV with the same key.
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
			// doFinal appends the 16-byte authentication tag to the ciphertext. For example, "abc"
			// gives 3 + 16 = 19 bytes, plus the 12-byte IV gives 31 bytes, which is 44 Base64
			// characters.
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
			buffer.put(iv).put(encrypted);
			return base64Encode(buffer.array());
		} catch (GeneralSecurityException e) {
			// AES/GCM is part of every Java runtime; this does not happen.
			throw new IllegalStateException("cannot encrypt preference value", e);
		}
	}

	/** Decrypts a value written by {@link #encrypt(String)}; "" if it cannot be decrypted. */
	public static String decrypt(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		try {
			byte[] data = base64Decode(value);
			// 12 IV bytes plus 16 tag bytes gives a minimum of 28, which is exactly the length of
			// an encrypted "". Anything shorter cannot hold both parts.
			if (data.length < IV_LENGTH + TAG_BITS / 8) {
				throw new GeneralSecurityException("value too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// The tag is checked here. A wrong key or an altered byte throws AEADBadTagException,
			// a GeneralSecurityException, so no partial plain text is returned.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			Log.w(TAG, "preference value cannot be decrypted, using \"\": " + e.getMessage());
			return "";
		}
	}

	public static String base64Encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] base64Decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}
