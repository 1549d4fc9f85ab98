package com.evberex.communicationsuite.utilities.encryption;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Service;

/**
 * <p>
 * TR: Simetrik şifreleme işlemlerinin burada yapılmaktadır. AES-GCM algoritması uygulanmaktadır.
 * </p>
 * <p>EN: Symmetric encryption operations are performed here.
 * AES-GCM algorithm is applied.
 * </p>
 */
@Service
public final class Symmetric {

    static {
        // Registers BouncyCastle as a JCA provider once, when the class loads. The methods below
        // call the BouncyCastle engine classes directly and do not look up a provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Key length in bits. generateAESKey divides it by 8, which gives a 32-byte AES-256 key.
     */
    private static final int AES_KEY_SIZE = 256;

    /**
     * IV length in bytes. decrypt takes exactly this many leading bytes as the IV, so both methods
     * must use the same value.
     */
    private static final int GCM_IV_SIZE = 12;

    /**
     * Tag length in bits, which is 16 bytes. Encryption and decryption must agree on it, or
     * authentication fails.
     */
    private static final int GCM_TAG_SIZE = 128;

    /**
     * <p>
     * TR: AES şifreleme için kullanılacak anahtar SecureRandom() kullanılarak oluşturulur. Dizinin uzunluğu 256 bittir.
     * </p>
     * <p>EN: The key to be used for AES encryption is generated using SecureRandom(). The length of the array is 256 bits.</p>
     * <p>AES_KEY_SIZE / 8 = 256/8 = 32 bytes </p>
     *
     * @return byte[] type
     */
    public byte[] generateAESKey() {
        // 256 / 8 = 32 bytes.
        byte[] randomBytes = new byte[AES_KEY_SIZE / 8];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * <p>
     * TR: AES-GCM şifreleme işleminin yapıldığı metottur. Yardımcı sınıf ve metotlar kullanılarak,
     * AES-GCM şifreleme işlemini yapmaktadır.
     * </p>
     * <p>EN: AES-GCM encryption is the method in which the operation is performed. It uses helper classes and methods,
     * AES-GCM performs encryption operation. The random IV is prepended to the returned cipher text.</p>
     *
     * @param key       type is {@link byte[]}
     *                  <p>TR: Şifreleme işlemini yapmak için kullanılacak dizidir.</p>
     *                  <p>EN: It is the byte array that will be used to perform the encryption operation.</p>
     * @param plainText type is {@link byte[]}
     *                  <p>TR: Şifrelenecek veriyi içerir.</p>
     *                  <p>EN: It contains the data to be encrypted.</p>
     * @return byte[] type
     * @throws InvalidCipherTextException When encryption fails.
     */
    public byte[] encrypt(byte[] key, byte[] plainText) throws InvalidCipherTextException {
        // Each call draws a fresh random IV. In GCM, reusing an IV with the same key breaks both
        // confidentiality and authenticity.
        byte[] iv = new byte[GCM_IV_SIZE];
        new SecureRandom().nextBytes(iv);

        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        CipherParameters params = new AEADParameters(new KeyParameter(key), GCM_TAG_SIZE, iv);
        cipher.init(true, params);

        // Output size includes the 16-byte tag. For example, 20 plain bytes give 36 bytes here,
        // and 48 bytes after the IV is prepended.
        byte[] cipherText = new byte[cipher.getOutputSize(plainText.length)];
        int outputLength = cipher.processBytes(plainText, 0, plainText.length, cipherText, 0);
        // doFinal writes the authentication tag after the bytes that processBytes produced.
        cipher.doFinal(cipherText, outputLength);

        // The layout is the 12-byte IV followed by the ciphertext and tag. decrypt depends on this
        // order.
        byte[] ivAndCipherText = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, ivAndCipherText, 0, iv.length);
        System.arraycopy(cipherText, 0, ivAndCipherText, iv.length, cipherText.length);

        return ivAndCipherText;
    }

    /**
     * <p>
     * TR: AES-GCM şifresinin çözüldüğü metottur. Yardımcı sınıf ve metotlar kullanılarak,
     * AES-GCM şifre çözülme işlemini yapmaktadır.
     * </p>
     * <p>EN: AES-GCM decryption is the method in which the operation is performed. By using helper class and methods,
     * AES-GCM performs the decryption operation.</p>
     *
     * @param key              type is {@link byte[]}
     *                         <p> TR: Şifre çözme işlemini yapmak için kullanılacak dizidir.</p>
     *                         <p> EN: It is the byte array that will be used to perform the decryption operation.</p>
     * @param IVAndCipherText type is {@link byte[]}
     *                         <p> TR: IV ve ardından şifreli veriyi içerir.</p>
     *                         <p> EN: It contains the IV followed by the cipher text.</p>
     * @return byte[] type
     * @throws InvalidCipherTextException When decryption or authentication fails.
     */
    public byte[] decrypt(byte[] key, byte[] IVAndCipherText) throws InvalidCipherTextException {
        // If the input is shorter than 12 bytes, the next copyOfRange throws
        // IllegalArgumentException. If it is too short to hold a tag, doFinal fails.
        byte[] iv = Arrays.copyOfRange(IVAndCipherText, 0, GCM_IV_SIZE);
        byte[] cipherText = Arrays.copyOfRange(IVAndCipherText, GCM_IV_SIZE, IVAndCipherText.length);

        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        CipherParameters params = new AEADParameters(new KeyParameter(key), GCM_TAG_SIZE, iv);
        cipher.init(false, params);

        // doFinal checks the tag and throws InvalidCipherTextException when the key is wrong or
        // any byte was altered, so no plaintext is returned in that case.
        byte[] plainText = new byte[cipher.getOutputSize(cipherText.length)];
        int outputLength = cipher.processBytes(cipherText, 0, cipherText.length, plainText, 0);
        cipher.doFinal(plainText, outputLength);

        return plainText;
    }
}
