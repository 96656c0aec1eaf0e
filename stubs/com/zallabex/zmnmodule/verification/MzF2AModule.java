// Stand-in for the two-factor sign-in service's one-time-code module (not served by any registry).
// getCode(secret) computes the time-based code (RFC 6238 TOTP) the server stand-in checks the same way
// (stubs/standin/server/Totp.java): key = Base32-decode(secret), counter = unix seconds / 30,
// HMAC-SHA1, dynamic truncation, 6 digits (returned as a number, so leading zeros are dropped).
package com.zallabex.zmnmodule.verification;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MzF2AModule {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static MzF2AModule instance;

    public static synchronized MzF2AModule getInstance() {
        if (instance == null) {
            instance = new MzF2AModule();
        }
        return instance;
    }

    public int getCode(String secret) throws Exception {
        long counter = System.currentTimeMillis() / 1000 / 30;
        byte[] msg = new byte[8];
        for (int i = 7; i >= 0; i--) {
            msg[i] = (byte) counter;
            counter >>>= 8;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(base32(secret), "HmacSHA1"));
        byte[] h = mac.doFinal(msg);
        int off = h[h.length - 1] & 0x0F;
        int bin = (h[off] & 0x7F) << 24 | (h[off + 1] & 0xFF) << 16 | (h[off + 2] & 0xFF) << 8 | (h[off + 3] & 0xFF);
        return bin % 1000000;
    }

    private static byte[] base32(String secret) {
        String s = secret.trim().replace("=", "").toUpperCase();
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char c : s.toCharArray()) {
            buffer = (buffer << 5) | ALPHABET.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
