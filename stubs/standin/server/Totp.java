// Stands in for the app's backend server (part of the server stand-in): the one-time code check of the
// two-factor login.
//
// Algorithm (the app's code module stand-in must compute the same):
//   - secret: the text the server issues through verify/getSecurityKey (after the app's RSA decryption):
//     Base32 (RFC 4648 alphabet A-Z 2-7, upper case, no padding), 32 characters = 20 key bytes.
//     key = Base32-decode(secret) (lower case letters and '=' padding are tolerated).
//   - counter = floor(unix time in seconds / 30), as 8 bytes big-endian.
//   - h = HMAC-SHA1(key, counter); off = h[19] & 0x0F;
//     bin = (h[off] & 0x7F) << 24 | (h[off+1] & 0xFF) << 16 | (h[off+2] & 0xFF) << 8 | (h[off+3] & 0xFF);
//     code = bin % 1000000, written as 6 digits with leading zeros (RFC 6238 / RFC 4226 TOTP).
//   - The server accepts the codes of counter-1, counter and counter+1, compared as integers, so a code
//     sent without its leading zeros (an int turned into text) is accepted too.
package standin.server;

import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Totp {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Totp() {
    }

    /** A new random secret: 20 bytes as 32 Base32 characters. */
    public static String newSecret() {
        byte[] key = new byte[20];
        new SecureRandom().nextBytes(key);
        StringBuilder b = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte k : key) {
            buffer = (buffer << 8) | (k & 0xFF);
            bits += 8;
            while (bits >= 5) {
                b.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        return b.toString();
    }

    /** The 6-digit code of the secret at the given time. */
    public static String code(String secret, long timeMillis) {
        return String.format(Locale.ROOT, "%06d", codeAt(secret, Math.floorDiv(timeMillis / 1000, 30)));
    }

    /** True when the given code is the secret's code of the current, previous or next 30 s step. */
    public static boolean check(String secret, String code, long timeMillis) {
        if (secret == null || code == null) return false;
        long given;
        try {
            given = Long.parseLong(code.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        long counter = Math.floorDiv(timeMillis / 1000, 30);
        for (long c = counter - 1; c <= counter + 1; c++) {
            if (codeAt(secret, c) == given) return true;
        }
        return false;
    }

    private static int codeAt(String secret, long counter) {
        try {
            byte[] msg = new byte[8];
            for (int k = 7; k >= 0; k--) {
                msg[k] = (byte) counter;
                counter >>>= 8;
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(secret), "HmacSHA1"));
            byte[] h = mac.doFinal(msg);
            int off = h[h.length - 1] & 0x0F;
            int bin = (h[off] & 0x7F) << 24 | (h[off + 1] & 0xFF) << 16 | (h[off + 2] & 0xFF) << 8 | (h[off + 3] & 0xFF);
            return bin % 1000000;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String text) {
        String s = text.trim().replace("=", "").toUpperCase(Locale.ROOT);
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char c : s.toCharArray()) {
            int v = ALPHABET.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("not Base32: " + text);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
