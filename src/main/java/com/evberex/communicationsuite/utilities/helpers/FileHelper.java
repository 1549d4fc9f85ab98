/*
 * Loads a properties file from disk into a ResourceBundle, printing the stack trace and returning
 * null if the file cannot be opened or parsed, so callers must check for null.
 */
package com.evberex.communicationsuite.utilities.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class FileHelper
{
    public static ResourceBundle getResourceFile(Path filePath)
    {
        try (InputStream stream = Files.newInputStream(filePath))
        {
            try
            {
                // PropertyResourceBundle reads the whole stream in its constructor, so the stream
                // closing on return does not affect the bundle.
                return new PropertyResourceBundle(stream);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }catch (IOException e)
        {
           e.printStackTrace();
        }
        return null;
    }
}
