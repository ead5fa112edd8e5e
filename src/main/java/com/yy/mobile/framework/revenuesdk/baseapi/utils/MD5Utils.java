/*
 * Digest helper; a null text throws NullPointerException from getBytes before any hashing.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * desc:MD5摘要
 */
public class MD5Utils {
    /**
     * The 32 lowercase hex digits of the MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns the signed byte into 0 to 255, so byte -1 prints as ff rather than
                // ffffffff, and %02x pads 10 to 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrap of the checked exception is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }
}
