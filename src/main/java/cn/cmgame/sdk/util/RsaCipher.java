/*
 * Decrypts RSA-encrypted data with the public key taken from an X.509 certificate. The ciphertext
 * is split into 128-byte blocks, which are decrypted one by one and concatenated. The certificate
 * comes from the asset key.cer, or from SoIR.b when that asset cannot be read. Any failure inside
 * rsaDecrypt is printed and yields null instead of an exception.
 */
package cn.cmgame.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;

import cn.cmgame.billing.api.SoIR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class RsaCipher {

	/**
	 * 128 bytes is the ciphertext length of one block under a 1024-bit RSA key, and each doFinal
	 * call handles one such block.
	 */
	private static final int BLOCK_SIZE = 128;

	public static byte[] rsaDecrypt(Context context, byte[] data) throws Exception {
		byte[] retValue = null;

		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey key = loadPublicKey(context);
			cipher.init(Cipher.DECRYPT_MODE, key);
			int total = data.length;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			// For 256 bytes the loop runs twice, at offsets 0 and 128. Empty input skips the loop
			// and returns an empty array, and null data is caught and returns null.
			for (int i = 0; total - i * BLOCK_SIZE > 0; ++i) {
				byte[] cache;

				if (total - i * BLOCK_SIZE > BLOCK_SIZE) {
					cache = cipher.doFinal(data, i * BLOCK_SIZE, BLOCK_SIZE);
				} else {
					cache = cipher.doFinal(data, i * BLOCK_SIZE, total - i * BLOCK_SIZE);
				}

				buffer.write(cache, 0, cache.length);
			}

			retValue = buffer.toByteArray();
			buffer.close();
		} catch (Exception e) {
			e.printStackTrace();	
		}

		return retValue;
	}

	private static PublicKey loadPublicKey(Context context) throws Exception {
		// readAsset returns null when the asset is missing or unreadable, and that null triggers
		// the fallback source.
		byte[] cert = readAsset(context, "key.cer");

		if (cert == null) {
			cert = SoIR.b(context);
		}
		return parseCertificate(context, cert);
	}

	private static PublicKey parseCertificate(Context context, byte[] cert) throws Exception {

		ByteArrayInputStream cerInputStream = new ByteArrayInputStream(cert);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cer = (X509Certificate) cf.generateCertificate(cerInputStream);
		return cer.getPublicKey();
	}

	/**
	 * Reads a whole asset into memory in 512-byte chunks and returns null if it cannot be opened
	 * or read.
	 */
	public static byte[] readAsset(Context context, String filename) {
		InputStream is = null;
		ByteArrayOutputStream os = null;
		byte[] result = null;

		try {
			AssetManager am = context.getAssets();
			is = am.open(filename);
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];

			int len;
			while ((len = is.read(buffer)) > -1) {
				os.write(buffer, 0, len);
			}
			result = os.toByteArray();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
}
