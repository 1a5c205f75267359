package com.zalbetia.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a fixed key and IV for the life of one connection.
 */
public class AesCrypto {
	private final byte[] key;
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public AesCrypto(byte[] key, byte[] iv) throws Exception {
		this.key = key;
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
	}

	public byte[] getKey() {
		return key;
	}

	/**
	 * Returns an empty array if the data cannot be encrypted.
	 */
	public synchronized byte[] encrypt(byte[] data) {
		try {
			return encryptCipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Returns an empty array if the data cannot be decrypted (bad padding or length).
	 */
	public synchronized byte[] decrypt(byte[] data) {
		try {
			return decryptCipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
}
