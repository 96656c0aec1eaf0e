package com.zallabex.zmnmodule.device;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Reads a downloaded card firmware image and returns its SHA-256 digest (32 bytes), which
 * PatrolCardsModel.patrilCardsFota sends to the card before the image itself.
 */
public class FirmwareFileReader {

    public static byte[] read(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            return digest.digest();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
