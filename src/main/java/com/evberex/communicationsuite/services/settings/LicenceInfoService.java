/*
 * Looks up the licence text for an application code by building a file name from the lower-cased
 * code, resolving it inside a licenses directory, reading it as UTF-8 and decrypting it with a
 * Jasypt password-based encryptor keyed by the JASYPT_ENCRYPTOR_PASSWORD environment variable. The
 * result is a one-entry map under the key "data", holding either the decrypted text or the
 * localized no_licence_info_found message from the current user's bundle.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.ILicenceInfoService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.iv.RandomIvGenerator;
import org.springframework.stereotype.Service;

@Service
public class LicenceInfoService implements ILicenceInfoService {
    @Override
    public Map<String, Object> getLicenseInfo(String applicationCode) {
        Map<String, Object> data = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String path =".//.//.//.//.//.//.//.//.//licenses/";
        // For code ABC the name becomes abclicensekey.info; toLowerCase uses the JVM default
        // locale.
        String fileName = applicationCode.toLowerCase() + "licensekey.info";
        File file = new File(path + fileName);
        Path basePath = Path.of(path).toAbsolutePath().normalize();
        Path filePath = basePath.resolve(fileName).normalize();
        // Both paths are normalized before the prefix test, so a code containing parent-directory
        // segments that resolves outside the licenses directory gets the same answer as a missing
        // file.
        if (!filePath.startsWith(basePath) || !file.exists()) {
            data.put("data", bundle.getString("no_licence_info_found"));
            return data;
        }
        try {
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            String salt = System.getenv("JASYPT_ENCRYPTOR_PASSWORD");
            encryptor.setPassword(salt);
            // The algorithm and IV generator have to match the settings the file was encrypted
            // with, otherwise decrypt throws EncryptionOperationNotPossibleException and the catch
            // below applies.
            encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
            encryptor.setIvGenerator(new RandomIvGenerator());
            String fileContent = Files.readString(Path.of(file.getPath()), StandardCharsets.UTF_8);
            String encryptFile = encryptor.decrypt (fileContent);
            data.put("data", encryptFile);
            return data;
        } catch (IOException | EncryptionOperationNotPossibleException e) {
            data.put("data", bundle.getString("no_licence_info_found"));
            return data;
        }
    }
}
