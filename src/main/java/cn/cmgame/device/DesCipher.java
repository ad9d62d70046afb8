/*
 * Wraps two DES ciphers, one per direction, which the constructor initialises once from the same
 * key so that encrypt can reuse them. The key is the string's default-charset bytes, truncated or
 * zero-padded to 8.
 */
package cn.cmgame.device;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密
 */
public class DesCipher {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public DesCipher(String strKey) throws Exception {
        Key key = buildKey(strKey.getBytes());

        this.encryptCipher = Cipher.getInstance("DES");
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, key);

        this.decryptCipher = Cipher.getInstance("DES");
        this.decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    /**
     * 构造密钥
     */
    private Key buildKey(byte[] arrBTmp) throws Exception {
        byte[] arrB = new byte[8];

        // Copies at most 8 bytes, so "abcdefghij" keeps "abcdefgh", and "abc" leaves five trailing
        // zero bytes.
        for (int i = 0; (i < arrBTmp.length) && (i < arrB.length); i++) {
            arrB[i] = arrBTmp[i];
        }

        Key key = new SecretKeySpec(arrB, "DES");

        return key;
    }

    /**
     * 加密字节数组
     */
    public byte[] encrypt(byte[] arrB) throws Exception {
        return this.encryptCipher.doFinal(arrB);
    }
}
