package cn.com.pg.paas.commons.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 3DES加密与解密（DESede/ECB/PKCS5Padding，密钥至少24字节，密文Base64编码）
 */
public class DesUtils {

    private static final String ALGORITHM = "DESede";

    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    public static String encode3Des(String str, String key) {
        try {
            byte[] b = cipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes(StandardCharsets.UTF_8));
            return new String(Base64.encodeBase64(b), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("3DES encode failed", e);
        }
    }

    public static String decode3Des(String str, String key) {
        try {
            byte[] b = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(str));
            return new String(b, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("3DES decode failed", e);
        }
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        DESedeKeySpec keySpec = new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec));
        return cipher;
    }
}
