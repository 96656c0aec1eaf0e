// Stands in for the maker's authorization library (com.mzauthorization): the file-name encoder,
// the lowercase hex MD5 of a name (used for the login-failure ".info" file).
package com.mzauthorization.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class NameEncoder {

    public static String encode(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
