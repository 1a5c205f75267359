/*
 * Loads an RSA public key from DER bytes and encrypts small byte arrays with it using PKCS#1 v1.5
 * padding.
 */
package com.zalbetia.util;

import com.zalbetia.common.Common;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCrypto {

	/**
	 * Reads an X.509 (DER) public key. A relative path is looked up in the app's assets, an
	 * absolute one on the file system.
	 */
	public static PublicKey loadPublicKeyFromDerFile(String path) throws Exception {
		InputStream in;
		// Without a context, even a relative path is opened from the file system, relative to the
		// process's working directory.
		if (path.startsWith("/") || Common.context == null) {
			in = new FileInputStream(path);
		} else {
			in = Common.context.getAssets().open(path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		X509EncodedKeySpec spec = new X509EncodedKeySpec(out.toByteArray());
		// generatePublic throws if the bytes are not an X.509 SubjectPublicKeyInfo.
		return KeyFactory.getInstance("RSA").generatePublic(spec);
	}

	public static byte[] enc(PublicKey publicKey, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The padding caps the input at the key size minus 11 bytes, so 245 bytes for a 2048-bit
		// key; longer data throws.
		return cipher.doFinal(data);
	}
}
