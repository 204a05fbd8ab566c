package com.vmops.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and deterministic encryption. The same text and key always give the same cipher text,
 * so an encrypted column can be searched for an exact value.
 */
public final class CryptoUtils {

    /** The seed from which the key of stored values is derived; set from the settings at start. */
    public static String keyGenerationSeed = "portal";

    private static final String UTF8 = "UTF-8";

    private CryptoUtils() {
    }

    /**
     * Values stored under the old seed no longer decrypt with the new one.
     */
    public static void setKeyGenerationSeed(String seed) {
        keyGenerationSeed = seed;
    }

    /**
     * Encrypts the text with AES under a key derived from the seed; the result is hex.
     */
    public static String encrypt(String text, String seed) {
        try {
            return toHex(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(text.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses {@link #encrypt(String, String)}.
     */
    public static String decrypt(String hex, String seed) {
        try {
            // An odd last hex digit is ignored. A non-hex pair throws NumberFormatException, which
            // is not wrapped.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(bytes), UTF8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SHA-256 hash of the text, in hex.
     */
    public static String hash(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String seed) throws GeneralSecurityException, UnsupportedEncodingException {
        // The key is the first 16 bytes of the seed's SHA-256 digest, so AES-128. The same seed
        // always gives the same key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8)), 16);
        // ECB without an IV is what makes equal text give equal cipher text. Padding rounds the
        // output up to whole 16-byte blocks: 5 characters become 32 hex digits.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking keeps negative bytes to two hex digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
