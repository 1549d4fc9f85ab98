package com.evberex.communicationsuite.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * File helpers for uploaded import files: safe names, unzipping and deletion.
 */
public final class ZipUtility {

    private ZipUtility() {
    }

    /**
     * Keeps only the last path segment of an upload name and replaces every character other than
     * letters, digits, '.', '-' and '_' with '_'. Example: "../x/Per sonel (1).xlsx" gives
     * "Per_sonel__1_.xlsx". A name made of dots only, such as "..", becomes "_".
     */
    public static String createSafeFileName(final String fileName) {
        String name = FilenameUtils.getName(fileName == null ? "" : fileName.trim());
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.replace(".", "").isEmpty() ? "_" : name;
    }

    /**
     * Extracts every file entry of the archive into targetDirectory and returns the extracted
     * files in archive order; directory entries only create folders. An entry whose path would
     * leave targetDirectory ("zip slip") throws IOException. When overwrite is false, an entry
     * whose file already exists throws FileAlreadyExistsException; when true, it replaces it. The
     * stream is read to its end but not closed.
     */
    public static List<File> unzip(final InputStream inputStream, final File targetDirectory, final boolean overwrite) throws IOException {
        final Path target = targetDirectory.toPath().toAbsolutePath().normalize();
        Files.createDirectories(target);
        final List<File> files = new ArrayList<>();

        final ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            final Path entryPath = target.resolve(entry.getName()).normalize();
            if (!entryPath.startsWith(target)) {
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(entryPath);
            } else {
                Files.createDirectories(entryPath.getParent());
                if (overwrite) {
                    Files.copy(zipInputStream, entryPath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    if (Files.exists(entryPath)) {
                        throw new FileAlreadyExistsException(entryPath.toString());
                    }
                    Files.copy(zipInputStream, entryPath);
                }
                files.add(entryPath.toFile());
            }
            zipInputStream.closeEntry();
        }
        return files;
    }

    /**
     * Deletes the file if it exists. Returns false when it was missing or could not be deleted;
     * a failure is logged, not thrown.
     */
    public static boolean deleteFile(final File file) {
        if (file == null) {
            return false;
        }
        try {
            return Files.deleteIfExists(file.toPath());
        } catch (IOException | SecurityException exception) {
            LoggerSupport.getLogger("ZipUtility").warn("Could not delete file {}", file.getPath(), exception);
            return false;
        }
    }
}
