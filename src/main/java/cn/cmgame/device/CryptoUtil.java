/*
 * Static DES helpers that encrypt and decrypt bytes and strings, plus conversion between bytes and
 * uppercase hex. The ECB-style methods take the key as a string. encryptDesEcb and decryptDesEcb
 * pass it through DESKeySpec, while encryptDesRaw copies it into an 8-byte array. encryptCbcHex
 * and decryptCbcHex form a pair: both use DES_KEY_LCMC with the shared iv array. encryptToHex and
 * decryptToString wrap the ECB pair with DES_KEY_CMGC. The ECB, raw and string helpers print any
 * exception and return null. encryptCbcHex and decryptCbcHex let exceptions reach the caller.
 */
package cn.cmgame.device;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	private static final String DES_KEY_LCMC = "DESKEY01";
	private static final String DES_KEY_CMGC = "DESKEY02";

	private static final String HEX_CHARS = "0123456789ABCDEF";
	/**
	 * 偏移量
	 */
	private static byte[] iv = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };

	/**
	 * Writes one byte as two hex digits, high nibble first. Masking with 0xf after the shift drops
	 * the sign-extended bits, so (byte)0xA5, which is -91, gives 'A' then '5'.
	 */
	private static void appendHexByte(StringBuffer sb, byte b) {
		int value;
		value = (b >> 4) & 0xf;
		sb.append(HEX_CHARS.charAt(value));
		value = b & 0xf;
		sb.append(HEX_CHARS.charAt(value));
	}

	/**
	 * Encrypts with DES/ECB/PKCS5Padding. DESKeySpec needs at least 8 UTF-8 key bytes and uses the
	 * first 8; a shorter key throws, which is caught, and null is returned. Output is the input
	 * length rounded up to the next multiple of 8, so 5 bytes give 8 and 8 bytes give 16.
	 */
	public static byte[] encryptDesEcb(byte[] dataBytes, String key) {
		byte[] encryptedText = null;
		SecureRandom sr = new SecureRandom();

		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes(LogConstants.UTF8_CHARSET));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey desKey = keyFactory.generateSecret(dks);
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, desKey, sr);
			encryptedText = c.doFinal(dataBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedText;
	}

	/**
	 * 加密
	 * 
	 * @param code
	 * @return
	 * @throws Exception
	 */
	public static String encryptCbcHex(String code) throws Exception {
		// Encrypts the string's default-charset bytes with DES/CBC/PKCS5Padding under DES_KEY_LCMC
		// and the shared iv, and returns uppercase hex. decryptCbcHex must use the same key and iv
		// to read it back.
		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		Key key = new SecretKeySpec(DES_KEY_LCMC.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
		return toHex(cipher.doFinal(code.getBytes()));
	}

	/**
	 * The key argument holds the hex ciphertext produced by encryptCbcHex. It is parsed, decrypted
	 * with the same key and iv, and the plaintext bytes are returned; failures are printed and
	 * then rethrown.
	 */
	public static byte[] decryptCbcHex(String key) throws Exception {
		byte[] deCodeBase64 = null;
		try {
			byte[] encode = hexToBytes(key);
			IvParameterSpec zeroIv = new IvParameterSpec(iv);
			Key skey = new SecretKeySpec(DES_KEY_LCMC.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skey, zeroIv);
			deCodeBase64 = cipher.doFinal(encode);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return deCodeBase64;
	}

	/**
	 * Parses pairs of hex digits. The length is halved with integer division, so an odd trailing
	 * digit is ignored: "A5F" yields one byte, 165, which the cast stores as -91. A non-hex pair
	 * throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bts = new byte[hex.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).intValue();
		}
		return bts;
	}

	/**
	 * DES解密
	 * 
	 * @param encryptedData
	 *            密文
	 * @param key
	 *            密钥
	 * @return 解密后的文本字节数组
	 */
	public static byte[] decryptDesEcb(byte[] encryptedData, String key) {
		// Key derivation matches encryptDesEcb, but the cipher is requested as plain "DES", so the
		// provider's default mode and padding apply. Null is returned when the key is shorter than
		// 8 bytes, the data length is not a multiple of 8, or the padding check fails.
		byte[] decryptedText = null;
		SecureRandom sr = new SecureRandom();

		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes(LogConstants.UTF8_CHARSET));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey desKey = keyFactory.generateSecret(dks);
			Cipher c = Cipher.getInstance("DES");
			c.init(Cipher.DECRYPT_MODE, desKey, sr);
			decryptedText = c.doFinal(encryptedData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedText;
	}

	// encrypt, then bytes2Hex
	public static String encryptToHex(byte[] encryptedData) {
		// The argument is plaintext. It is encrypted with encryptDesEcb under DES_KEY_CMGC and
		// then hex-encoded. Null input gives null. If encryption fails, toHex receives null and
		// the result is an empty string.
		String encrypted = null;
		try {
			if (encryptedData != null) {
				encrypted = toHex(encryptDesEcb(encryptedData, DES_KEY_CMGC));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypted;
	}

	/**
	 * DES加密
	 * 
	 * @param encryptedData
	 * @param key
	 * @return
	 */
	public static byte[] encryptDesRaw(byte[] encryptedData, String key) {
		// Copies at most 8 UTF-8 key bytes into a zeroed array: "abc" becomes a, b, c followed by
		// five zero bytes, and longer keys are truncated. Unlike encryptDesEcb, a short key
		// therefore does not fail. Any exception gives null.
		try {
			byte[] keyBytes = key.getBytes(LogConstants.UTF8_CHARSET);
			byte[] rawKeyData = new byte[8];
			for (int i = 0; (i < keyBytes.length) && (i < rawKeyData.length); i++) {
				rawKeyData[i] = keyBytes[i];
			}
			SecretKeySpec skeySpec = new SecretKeySpec(rawKeyData, "DES");

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(encryptedData);
			return decrypted;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decryptToString(byte[] encryptedData) {
		String data = null;
		try {
			if (encryptedData != null) {
				// Takes raw cipher bytes, not hex, so output from encryptToHex must first go
				// through hexToBytes. The decrypted bytes are read as UTF-8.
				byte[] decryptedText = decryptDesEcb(encryptedData, DES_KEY_CMGC);
				if (decryptedText != null) {
					data = new String(decryptedText, LogConstants.UTF8_CHARSET);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	// string2bytes
	public static byte[] getBytes(String data, String encoding) {
		// Null or empty text, or an unknown encoding name, gives null rather than an empty array.
		byte[] enc = null;
		if (!TextUtils.isEmpty(data)) {
			try {
				enc = data.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return enc;
	}

	/**
	 * 加密数据
	 * 
	 * @param srcStr
	 *            待加密串
	 * @param strKey
	 *            加密密钥
	 * @return byte[] 加密后的byte数组
	 */
	public static byte[] encryptString(String srcStr, String strKey) {
		// A null or empty source returns null without encrypting. Otherwise its UTF-8 bytes are
		// encrypted under the caller's key.
		byte[] encodeByte = null;
		if (!TextUtils.isEmpty(srcStr)) {
			byte[] encryptedByte = getBytes(srcStr, LogConstants.UTF8_CHARSET);
			encodeByte = encryptDesEcb(encryptedByte, strKey);
		}
		return encodeByte;
	}

	/**
	 * byte2Hex
	 * 
	 * @param bytes
	 * @return
	 */
	public static String toHex(byte[] bytes) {
		// Null input yields an empty string. Otherwise the buffer is presized to two characters
		// per byte, so {0x0F, 0x10} gives "0F10".
		StringBuffer retString = new StringBuffer();
		if (bytes != null) {
			retString = new StringBuffer(bytes.length * 2);
			for (int i = 0; i < bytes.length; ++i) {
				appendHexByte(retString, bytes[i]);
			}
		}
		return retString.toString();
	}
}
