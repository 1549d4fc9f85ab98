/*
 * Encrypts maps as JSON with AES-GCM, decrypts them back into JSONObjects, and makes short random
 * base-36 codes. The constructor parses a bracketed byte list into the AES key and prepares one
 * shared Cipher. encrypt and decrypt reinitialize that Cipher on each call while holding the
 * instance lock. Encrypted text is Base64 of a 12-byte random IV followed by the ciphertext and
 * tag, and decrypt splits that layout back apart. generateCode is static and uses none of the key
 * state.
 */
package com.evberex.communicationsuite.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HashHelper {
    private static final String HASH_METHOD = "AES";
    private static final String HASH_WITH_PADDING = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 16;
    private static final String SECRETKEYINSTRING = "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]";
    private Cipher cipher;
    private KeyGenerator keyGenerator;
    private SecretKey secretKey;
    private byte[] keyBytes;
    private String secretKeyInString;

    private static final char[] BASE36_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The key string comes from hash.secret-key, or the constant when the property is absent;
     * initialize runs at once so the key and cipher are set before any call.
     */
    public HashHelper(@Value("${hash.secret-key:" + SECRETKEYINSTRING + "}") final String secretKeyInString) {
        this.secretKeyInString = secretKeyInString;
        this.initialize();
    }

    /**
     * Any exception is only printed, so each field after the failing step keeps its old value and
     * later encrypt or decrypt calls end in their own catch blocks.
     */
    public void initialize() {
        try {
            this.keyBytes = this.stringToByteArray(this.secretKeyInString);
            this.keyGenerator = KeyGenerator.getInstance(HASH_METHOD);
            this.keyGenerator.init(128);
            this.secretKey = new SecretKeySpec(keyBytes, HASH_METHOD);
            this.cipher = Cipher.getInstance(HASH_WITH_PADDING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Returns an empty string rather than throwing on failure; synchronized because every call
     * shares one Cipher whose init and doFinal must not interleave.
     */
    public synchronized String encrypt(Map<Object, Object> objectsToEncrypt) {
        String encryptedText = "";
        try {
            // A new random IV for each call, since GCM must never reuse an IV under the same key.
            byte[] iv = new byte[GCM_IV_LENGTH];
            (new SecureRandom()).nextBytes(iv);
            GCMParameterSpec ivSpec = new GCMParameterSpec(128, iv);
            // Mode 1 is Cipher.ENCRYPT_MODE; doFinal appends the 16-byte tag to the ciphertext.
            this.cipher.init(1, this.secretKey, ivSpec);
            byte[] ciphertext = this.cipher.doFinal(new JSONObject(objectsToEncrypt).toString().getBytes(StandardCharsets.UTF_8));
            // IV in bytes 0 to 11, then ciphertext and tag; a 20-byte JSON text gives 12+20+16=48
            // bytes, or 64 Base64 characters.
            byte[] encrypted = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, encrypted, 0, iv.length);
            System.arraycopy(ciphertext, 0, encrypted, iv.length, ciphertext.length);
            encryptedText = Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedText;
    }

    /**
     * Returns an empty JSONObject when decoding, tag checking or parsing fails, so failure looks
     * the same as an encrypted empty map.
     */
    public synchronized JSONObject decrypt(String encryptedText) {
        JSONObject decryptedObject = new JSONObject();
        Base64.Decoder decoder = Base64.getDecoder();

        try {
            byte[] decoded = decoder.decode(encryptedText);
            byte[] iv = Arrays.copyOfRange(decoded, 0, GCM_IV_LENGTH);
            GCMParameterSpec ivSpec = new GCMParameterSpec(128, iv);
            // Mode 2 is Cipher.DECRYPT_MODE; doFinal checks the tag over the bytes after the IV
            // and throws if the key or data differ.
            this.cipher.init(2, this.secretKey, ivSpec);
            byte[] decryptedByte = this.cipher.doFinal(decoded, GCM_IV_LENGTH, decoded.length - GCM_IV_LENGTH);
            String plainText = new String(decryptedByte, StandardCharsets.UTF_8);
            try {
                decryptedObject = new JSONObject(plainText);
            } catch (JSONException je) {
                // Retries key=value text such as {a=1} as {a:1}; every '=' is replaced, including
                // ones inside values.
                String jsonString = plainText.replace("=", ":");
                decryptedObject = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedObject;
    }

    /**
     * Expects text like "[1, -2, 3]": drops the first and last characters, splits on commas and
     * parses each trimmed part as a signed byte, so a value outside -128..127 throws
     * NumberFormatException.
     */
    public byte[] stringToByteArray(String stringToConvertToByteArray) {
        String[] byteValues = stringToConvertToByteArray.substring(1, stringToConvertToByteArray.length() - 1).split(",");
        byte[] bytes = new byte[byteValues.length];
        int len = bytes.length;

        for (int i = 0; i < len; ++i) {
            bytes[i] = Byte.parseByte(byteValues[i].trim());
        }

        return bytes;
    }

    /**
     * Hashes the timestamp plus a random long and reads the first 5 digest bytes as a 40-bit
     * number below 2^40 (about 1.1e12). Because 36^8 is about 2.8e12, it always fits in 8 base-36
     * digits.
     */
    public static String generateCode(String timestamp) {

        try {
            long randomBits = RANDOM.nextLong();
            String input = timestamp + "-" + randomBits;

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            long value = 0;
            for (int i = 0; i < 5; i++) {
                value = (value << 8) | (hash[i] & 0xFF);
            }

            char[] result = new char[8];
            // Fills from the right, so small values get leading '0's: 37 gives "00000011".
            for (int i = 7; i >= 0; i--) {
                result[i] = BASE36_CHARS[(int) (value % 36)];
                value /= 36;
            }

            return new String(result);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not found.", e);
        }
    }







    public Cipher getCipher() {
        return this.cipher;
    }

    public KeyGenerator getKeyGenerator() {
        return this.keyGenerator;
    }

    public SecretKey getSecretKey() {
        return this.secretKey;
    }

    public byte[] getKeyBytes() {
        return this.keyBytes;
    }

    public void setCipher(final Cipher cipher) {
        this.cipher = cipher;
    }

    public void setKeyGenerator(final KeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    public void setSecretKey(final SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public void setKeyBytes(final byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }
}
