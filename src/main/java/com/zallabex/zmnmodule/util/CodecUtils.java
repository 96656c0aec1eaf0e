/*
 * Small codec helpers: lowercase hex encoding of bytes, MD5 digest of a string rendered as hex,
 * and Base64 decoding to bytes or to a string. digestHex builds on toHexChars, and both the digest
 * and the string decoder log failures and fall back to fixed return values.
 */
package com.zallabex.zmnmodule.util;

import android.util.Base64;

import java.security.MessageDigest;

public class CodecUtils {

    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two hex characters, high nibble first, so the output is twice the input
     * length. For example, byte 0xA7 (-89) gives (0xF0 & -89) >>> 4 = 10, which is 'a', and 0x0F &
     * -89 = 7, giving "a7". Masking before the shift discards sign extension.
     */
    public static char[] toHexChars(byte[] data) {
        int len = data.length;
        char[] result = new char[len * 2];
        int index = 0;
        for (int i = 0; i < len; i++) {
            result[index++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            result[index++] = HEX_DIGITS[0x0F & data[i]];
        }
        return result;
    }

    /**
     * Appending "" turns a null argument into the text "null", which is then hashed. The UTF-8
     * bytes go through MD5 and come out as 32 lowercase hex characters. Any failure returns an
     * empty string.
     */
    public static String digestHex(String data) {
        data = data + "";
        try {
            byte[] from = data.getBytes("utf-8");
            byte[] to = MessageDigest.getInstance("MD5").digest(from);
            return new String(toHexChars(to));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * No exception handling here: malformed input throws from Base64.decode to the caller.
     */
    public static byte[] decodeBase64Bytes(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Decoded bytes are read with the platform default charset. If decoding fails, the fixed
     * string "101" is returned instead of throwing.
     */
    public static String decodeBase64(String data) {
        try {
            byte[] bt = Base64.decode(data, Base64.DEFAULT);
            return new String(bt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "101";
    }
}
