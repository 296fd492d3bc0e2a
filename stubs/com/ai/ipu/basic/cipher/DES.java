/* Stand-in for the maker's library com.ai.ipu.basic (not published here): only the members this project calls. */
package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES解密: DES/ECB/PKCS5Padding, 密钥取decryptedKey的UTF-8前8字节, 密文为Base64, 明文为UTF-8
 */
public class DES {

    public static String decryptString(String encrypted, String key) {
        if (encrypted == null || encrypted.isEmpty() || key == null || key.isEmpty()) {
            return null;
        }
        try {
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES decryption failed: " + e.getMessage(), e);
        }
    }
}
