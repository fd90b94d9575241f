/*
 * Encrypts passwords with AES/CBC under a key derived from a seed and decrypts them; both
 * directions get their cipher from cipher, so decryption needs the same seed. The stored form is
 * Base64 of a random 16-byte IV followed by the ciphertext.
 */
package coldfusion.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords the server keeps (AES with a key made from a seed) and decrypts
 * them; the single instance is observed by the services that keep such passwords.
 */
public class PasswordUtils extends Observable {

	private static final PasswordUtils instance = new PasswordUtils();

	public static PasswordUtils getInstance() {
		return instance;
	}

	public static String encryptPassword(String password, String seed) {
		try {
			byte[] iv = new byte[16];
			// A fresh IV on each call, so the same password encrypts to a different string each
			// time.
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
			// Puts the IV in front: "abc" pads to one 16-byte block, so the 32 bytes encode to 44
			// Base64 characters.
			byte[] out = Arrays.copyOf(iv, 16 + enc.length);
			System.arraycopy(enc, 0, out, 16, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptPassword(String encrypted, String seed) {
		try {
			byte[] in = Base64.getDecoder().decode(encrypted);
			// Takes the IV from the first 16 bytes and decrypts the bytes after them.
			byte[] dec = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
			return new String(dec, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("The password cannot be decrypted with this seed", e);
		}
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws GeneralSecurityException {
		// The key is the first 16 bytes of the seed's SHA-256 digest, so AES-128.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
