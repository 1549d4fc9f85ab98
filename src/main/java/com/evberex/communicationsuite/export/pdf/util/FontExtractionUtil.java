package com.evberex.communicationsuite.export.pdf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.core.io.ClassPathResource;

/**
 * Copies a classpath font to a temp file so it can be loaded from the file system.
 */
public final class FontExtractionUtil {

    private FontExtractionUtil() {}

    /**
     * Copies {@code classpathResource} to a temp file and returns the resulting file.
     * The temp file is registered for delete-on-exit.
     *
     * @param classpathResource classpath location of the font
     * @return the extracted temp {@link File}
     * @throws IOException if the resource is missing or the copy fails
     */
    public static File extractToTempFile(String classpathResource) throws IOException {
        ClassPathResource cp = new ClassPathResource(classpathResource);
        if (!cp.exists()) {
            throw new IOException("Font resource not found on classpath: " + classpathResource);
        }
        // The resource's file name ends the temp name, so its extension, such as ".ttf", is kept.
        Path tempFile = Files.createTempFile("pdf-font-", "-" + cp.getFilename());
        // This is registered before the copy, so the file is still removed at JVM exit if the copy
        // throws.
        tempFile.toFile().deleteOnExit();
        try (InputStream in = cp.getInputStream()) {
            // createTempFile has already created an empty file, so without REPLACE_EXISTING the
            // copy would fail with FileAlreadyExistsException.
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
        }
        return tempFile.toFile();
    }
}
