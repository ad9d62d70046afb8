/*
 * Wraps the JCE DES cipher in several forms: ECB with PKCS5 padding under a fixed default key for
 * the values DataStore keeps, CBC with a fixed IV for encryptDesCbcHex and decryptDesCbcHex, and a
 * cipher with an explicit key in encryptDes. Results travel as upper-case hex, built by toHex and
 * read back by hexToBytes. Most methods catch exceptions and return null, while the CBC pair
 * throws them to the caller.
 */
package cn.cmgame.sdk.util;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密工具
 */
public class DesCrypto {


    private static final String DES_KEY_A = "DESKEY_A";
    private static final String DES_KEY_B = "DESKEY_B";

    private final static String HEX_DIGITS = "0123456789ABCDEF";

    //iv向量
    private static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};


    /**
     * 将一个字节加入到StringBuffer中
     *
     * @param out
     * @param b
     */
    private static void appendHexByte(StringBuffer out, byte b) {
        // Splits the byte into its high and low nibbles; the mask after the shift drops sign
        // extension, so byte -1 gives FF.
        int rawValue = (b >> 4) & 0xf;
        char c = HEX_DIGITS.charAt(rawValue);
        out.append(c).append(HEX_DIGITS.charAt(b & 0xf));
    }

    /**
     * DES ECB 加密
     *
     * @param srcBytes
     *            需加密的数据最字节
     * @param key
     *            8个字节的密钥
     * @return 返回加密后的数据,异常时返回null
     */
    private static byte[] encryptDesEcb(byte[] srcBytes, String key) {

        // The random source goes to init, but ECB uses no IV, so a given key and input always give
        // the same output.
        SecureRandom sr = new SecureRandom();

        byte[] rawKeyData;

        Cipher cip;

        byte[] dest = null;

        try {
            rawKeyData = key.getBytes("UTF-8");

            // DESKeySpec uses the first 8 key bytes and throws if there are fewer, which the catch
            // below turns into a null result.
            DESKeySpec dks = new DESKeySpec(rawKeyData);

            // using DES in ECB mode
            SecretKey skey = SecretKeyFactory.getInstance("DES").generateSecret(dks);
            cip = Cipher.getInstance("DES/ECB/PKCS5Padding");

            cip.init(Cipher.ENCRYPT_MODE, skey, sr);
            // PKCS5 padding always adds 1 to 8 bytes, so an 8-byte input encrypts to 16 bytes.
            dest = cip.doFinal(srcBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dest;
    }

    /**
     *  DES CBC 加密
     * @param content
     * @return
     * @throws Exception
     */
    public static String encryptDesCbcHex(String content) throws Exception
    {

        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // The key bytes come from the platform default charset, as do the content bytes below.
        SecretKeySpec keySpec = new SecretKeySpec(DES_KEY_A.getBytes(), "DES");

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        byte[] decryptedData = cipher.doFinal(content.getBytes());

        return toHex(decryptedData);
    }

    /**
     * DES CBC 解密
     * @param message
     * @return
     * @throws Exception
     */
    public static byte[] decryptDesCbcHex(String message) throws Exception
    {
        byte[] bytesrc = null;

        try {

            // An odd-length or non-hex message fails here and, like a cipher failure, is printed
            // and then rethrown.
            bytesrc = hexToBytes(message);
            IvParameterSpec iv = new IvParameterSpec(DesCrypto.iv);
            SecretKeySpec key = new SecretKeySpec(DES_KEY_A.getBytes(), "DES");

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");//"算法/模式/补码方式"

            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            bytesrc =  cipher.doFinal(bytesrc);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return bytesrc;
    }

    /**
     * 将hex字符串转换成二进制数组
     * @param hexStr
     * @return
     */
    public static byte[] hexToBytes(String hexStr) {
        // An odd trailing character is ignored, so "ABC" gives the single byte 0xAB; each pair is
        // parsed in base 16 and narrowed, so "FF" becomes -1.
        byte[] retBytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < retBytes.length; i++) {
            retBytes[i] = Integer.valueOf(hexStr.substring(2 * i, 2 * i + 2), 16)
                    .byteValue();
        }
        return retBytes;
    }

    /**
     * DES ECB 解密
     *
     * @param encryptedBytes
     * @param key
     * @return 返回解密后的数据,异常时返回null
     */
    private static byte[] decryptDesEcb(byte[] encryptedBytes, String key) {
        byte[] rawKeyData;
        SecureRandom sr = new SecureRandom();
        Cipher cip;

        byte[] dest = null;
        try {
            rawKeyData = key.getBytes("UTF-8");

            DESKeySpec dks = new DESKeySpec(rawKeyData);

            // using DES in ECB mode
            SecretKey skey = SecretKeyFactory.getInstance("DES").generateSecret(dks);
            cip = Cipher.getInstance("DES/ECB/PKCS5Padding");

            cip.init(Cipher.DECRYPT_MODE, skey, sr);
            dest = cip.doFinal(encryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dest;
    }

    /**
     * 用默认的密钥加密,并返回hex字符串
     *
     * @param bytes
     * @return
     */
    public static String encryptWithDefaultKey(byte[] bytes) {
        String res = null;
        try {
            if (bytes != null) {
                // If encryption fails, toHex receives null and returns an empty string, so a
                // failed encrypt gives "" rather than null.
                res = toHex(encryptDesEcb(bytes, DES_KEY_B));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * des加密
     * @param src					加密数据字节
     * @param key					密钥
     * @return						加密结果，失败，返回null
     */
    public static byte[] encryptDes( byte[] src, String key )
    {
        try
        {
            byte[] raw = key.getBytes( Config.CHARSET );
            // The key is cut or zero-filled to exactly 8 bytes: a 5-byte key gets three zero bytes
            // and a 10-byte key loses its last two.
            byte[] newKey = new byte[8];
            for (int i = 0; i < raw.length; i ++)
            {
                if (i >= newKey.length)
                    break;
                newKey[i] = raw[i];
            }
            SecretKeySpec keySpec = new SecretKeySpec(newKey, "DES");
            // Plain "DES" leaves mode and padding to the provider's defaults.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(src);
            return encrypted;
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 默认密钥解密
     *
     * @param bytes
     * @return
     */
    public static String decryptWithDefaultKey(byte[] bytes) {
        String res = null;
        try {
            if (bytes != null) {


                // A wrong key or corrupted input makes decryptDesEcb return null, which leaves the
                // result null.
                byte[] deDesKey = decryptDesEcb(bytes, DES_KEY_B);
                if(deDesKey!=null)
                    res = new String(deDesKey, "UTF-8");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 用默认的密钥加密,并返回hex字符串
     *
     * @param encodeStr
     * @return
     */
    public static String encryptWithDefaultKeyHex(byte[] encodeStr) {
        String res = null;
        try {
            if (encodeStr != null) {
                // Does the same as encryptWithDefaultKey, including the empty string when
                // encryption fails.
                res = toHex(encryptDesEcb(encodeStr, DES_KEY_B));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 将字节数组编码成HEX后的字符串
     * @param bytes
     * @return 编码成HEX后的字符串，异时返回空串
     */
    public static String toHex(byte[] bytes) {
        if (bytes != null) {
            StringBuffer hex = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(hex, bytes[i]);
            }
            return hex.toString();
        } else
            return "";
    }

    /**
     * @param src 加密的数据
     * @param key 密钥
     * @return 加密后并将二进制编码成hex的字符串
     */
    public static String encryptToHex(String src, String key) {
        byte[] bytes;
        String res = null;
        // Null or empty input returns null without encrypting; a key shorter than 8 bytes still
        // yields an empty string through toHex.
        if (!TextUtils.isEmpty(src)) {
            try {
                bytes = src.getBytes("UTF-8");
                res = toHex(encryptDesEcb(bytes,key));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * @param encHex
     * @param key
     * @return 解密hex编码的加密数据
     */
    public static String decryptFromHex(String encHex, String key) {
        byte[] bytes;
        String res = null;
        if (!TextUtils.isEmpty(encHex)) {
            try {


                // hexToBytes sits inside the try, so malformed hex gives null instead of throwing.
                bytes = hexToBytes(encHex);
				byte[] bs = decryptDesEcb(bytes,key);
				if(bs!=null)
                    res = new String(bs, "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

}
