/*
 * Thin static wrappers for hashing, Base64, triple-DES and URL coding. Charsets default to UTF-8
 * through DEFAULT_ENCODING. A checked UnsupportedEncodingException is rethrown as a
 * RuntimeException, so an unknown charset name fails only when called. The triple-DES pair just
 * delegates to DesUtils.
 */
package cn.com.pg.paas.commons.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * @Description: 自定义加密类（base64加密与解密、des加密与解密、sha1加密hex编码、MD5）
 */
public class CodecUtils {

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * MD5加密
     */
    public static String md5hex(String src) {
        // DigestUtils hashes the string's UTF-8 bytes and returns lower-case hex, and the other
        // digest wrappers below behave the same way.
        return DigestUtils.md5Hex(src);
    }

    /**
     * SHA-1加密
     */
    public static String sha1Hex(String src) {
        return DigestUtils.sha1Hex(src);
    }

    /**
     * SHA-256加密
     */
    public static String sha256Hex(String src) {
        return DigestUtils.sha256Hex(src);
    }

    /**
     * SHA-512加密
     */
    public static String sha512Hex(String src) {
        return DigestUtils.sha512Hex(src);
    }

    public static String encodeBase64(String src) {
        return encodeBase64(src, DEFAULT_ENCODING);
    }

    public static String encodeBase64(String src, String encode) {
        byte[] b;
        try {
            // The charset applies only to the input bytes, since Base64 output is ASCII and reads
            // the same under any common default charset.
            b = Base64.encodeBase64(src.getBytes(encode));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        return new String(b);
    }

    public static String decodeBase64(String src) {
        return decodeBase64(src, DEFAULT_ENCODING);
    }

    public static String decodeBase64(String src, String encode) {
        // The decoded bytes are read in the given charset, so decodeBase64(encodeBase64(s))
        // returns s when both use the same one.
        byte[] b = Base64.decodeBase64(src);
        try {
            return new String(b, encode);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
    }

    public static String encode3Des(String str, String key) {
        return DesUtils.encode3Des(str, key);
    }

    public static String decode3Des(String str, String key) {
        return DesUtils.decode3Des(str, key);
    }

    public static String encodeUrl(String input) {
        return encodeUrl(input, DEFAULT_ENCODING);
    }

    public static String encodeUrl(String input, String encode) {
        try {
            // Uses form encoding: a space becomes + rather than %20, and decodeUrl turns + back
            // into a space.
            return URLEncoder.encode(input, encode);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
    }

    public static String decodeUrl(String input) {
        return decodeUrl(input, DEFAULT_ENCODING);
    }

    public static String decodeUrl(String input, String encode) {
        try {
            return URLDecoder.decode(input, encode);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
    }

}
