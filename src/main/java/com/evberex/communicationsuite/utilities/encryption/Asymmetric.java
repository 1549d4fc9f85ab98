package com.evberex.communicationsuite.utilities.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.springframework.stereotype.Service;

/**
 * <p>EN: Asymmetric (RSA) decryption of values that clients encrypt with the public key of this
 * service. The key pair is not part of this code: the caller hands in the private key text.</p>
 */
@Service
public final class Asymmetric {

    /**
     * PKCS#1 v1.5 padding, the JDK default for "RSA".
     */
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static final String PKCS1_HEADER = "-----BEGIN RSA PRIVATE KEY-----";

    /**
     * Reads an RSA private key from PEM text or bare Base64. "BEGIN PRIVATE KEY" (PKCS#8) and
     * "BEGIN RSA PRIVATE KEY" (PKCS#1) are both read; bare Base64 is taken as PKCS#8. Text that
     * is not a key throws IllegalArgumentException or GeneralSecurityException.
     */
    public PrivateKey readPrivateKey(final String key) throws GeneralSecurityException {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("No private key given.");
        }
        final boolean pkcs1 = key.contains(PKCS1_HEADER);
        final String base64 = key.replaceAll("-----(BEGIN|END)[A-Z ]*-----", "").replaceAll("\\s", "");
        final byte[] der = Base64.getDecoder().decode(base64);
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        if (pkcs1) {
            final RSAPrivateKey rsa = RSAPrivateKey.getInstance(der);
            return keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(rsa.getModulus(), rsa.getPublicExponent(),
                    rsa.getPrivateExponent(), rsa.getPrime1(), rsa.getPrime2(), rsa.getExponent1(),
                    rsa.getExponent2(), rsa.getCoefficient()));
        }
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Decrypts RSA cipher text and reads the plain bytes as UTF-8.
     */
    public String doRSADecryption(final byte[] cipherText, final PrivateKey privateKey) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
