/*
 * Encrypts and decrypts strings with Blowfish and carries the ciphertext as Base64 text; decrypt
 * undoes encrypt when given the same key string. Key and text bytes come from the platform default
 * charset. Every crypto exception is passed on to the caller.
 */
package com.galnenia.amazon.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish {
    private static final String CIPHER_SETTING = "Blowfish/ECB/ZeroBytePadding";

    public static String decrypt(String secretKey, String encodeText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] decodeBytes = Base64.decode(encodeText, Base64.DEFAULT);
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance(CIPHER_SETTING);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // doFinal removes the padding before the bytes are turned back into a string.
        return new String(cipher.doFinal(decodeBytes));
    }

    public static String encrypt(String secretKey, String plainText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance(CIPHER_SETTING);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encodedBytes = cipher.doFinal(plainText.getBytes());
        // Base64.DEFAULT wraps long output with newlines, and decrypt decodes with the same flag,
        // which accepts them.
        return new String(Base64.encode(encodedBytes, Base64.DEFAULT));
    }
}
