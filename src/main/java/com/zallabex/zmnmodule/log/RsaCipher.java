/*
 * Performs RSA with a Base64 X.509 public key. encryptRsa encrypts UTF-8 text with PKCS#1 padding
 * and returns hex. decryptRsa Base64-decodes its input and decrypts it with the public key in
 * 128-byte blocks. Both methods parse the key again on each call through parsePublicKey.
 */
package com.zallabex.zmnmodule.log;

import com.zallabex.zmnmodule.util.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {

    public static final Charset utf8Charset = StandardCharsets.UTF_8;


    /**
     * 根据公钥字符串获取公钥对象
     */
    private static PublicKey parsePublicKey(String pubKey)
            throws NoSuchAlgorithmException, Exception {
        // The string must be Base64 of a DER SubjectPublicKeyInfo, which is what
        // X509EncodedKeySpec expects.
        byte[] keyBytes = CodecUtils.decodeBase64Bytes(pubKey);
        // 构造X509EncodedKeySpec对象
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        // 指定公钥算法
        String algorithmName = "RSA";
        KeyFactory keyFactory = KeyFactory.getInstance(algorithmName);
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

    /*
     *rsa解密byte[]
     */
    public static String decryptRsa(String content, String pubKey)
            throws Exception {
        // 得到公钥
        PublicKey pub = parsePublicKey(pubKey);
        // 对数据解密
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, pub);
        byte[] encrypted = CodecUtils.decodeBase64Bytes(content);
        int inputLength = encrypted.length;
        // Each input block is decrypted separately, and 128 bytes is one ciphertext block for a
        // 1024-bit key. For example, 300 input bytes are decrypted as blocks of 128, 128 and 44.
        int MAX_DECRYPT_BLOCK = 128;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] buff;
        int offset = 0;
        int i = 0;
        while (inputLength - offset > 0) {
            if (inputLength - offset > MAX_DECRYPT_BLOCK) {
                buff = cipher.doFinal(encrypted, offset, MAX_DECRYPT_BLOCK);
            } else {
                buff = cipher.doFinal(encrypted, offset, inputLength - offset);
            }
            bout.write(buff, 0, buff.length);
            i++;
            // The offset comes from the block count, not from buff.length, because the decrypted
            // output is shorter than its input block.
            offset = i * MAX_DECRYPT_BLOCK;
        }
        byte[] bytes = bout.toByteArray();
        bout.close();
        return new String(bytes, utf8Charset);
    }


    /**
     * 加密字符串
     *
     * @param rawText 原文
     * @param pubKey  公钥
     * @return 加密结果
     */
    public static String encryptRsa(String rawText, String pubKey) {
        try {
            PublicKey publicKey = parsePublicKey(pubKey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherText = cipher.doFinal(rawText.getBytes("UTF-8"));
            // The output is hex characters, not Base64.
            return new String(CodecUtils.toHexChars(cipherText));
        } catch (Exception e) {
            // Any failure, including a bad key, gives null rather than an exception.
            return null;
        }
    }
}
