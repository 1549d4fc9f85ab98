/*
 * Loads a properties file from disk into a ResourceBundle once at startup and exposes it through
 * getProperties. The Environment comes in through the constructor, and the post-construct step
 * then uses its active profiles to choose the file. getResourceFile reads any given path the same
 * way.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.utilities.helpers.FileHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class ProjectProperties implements LoggerSupport {
    /**
     * Null until setProperties has filled the field, or if loading failed.
     */
    public ResourceBundle getProperties() {
        return properties;
    }
    /**
     * Runs once at startup. If the first active profile is "test", the test properties path is
     * used, relative to the working directory. With no active profile, application.properties is
     * used. The field is static, so every instance shares it.
     */
    @PostConstruct
    private void setProperties() {
        try {
            String[] activeProfiles = environment.getActiveProfiles();
            String propertiesFile = activeProfiles.length > 0 && activeProfiles[0].equalsIgnoreCase("test") ?
                    "/src/test/resources/application-test.properties" : "/application.properties";
            // Paths.get joins the name under the working directory even with its leading '/', so
            // "/srv/app" gives "/srv/app/application.properties".
            Path path = Paths.get(System.getProperty("user.dir"), propertiesFile);
            properties = FileHelper.getResourceFile(path);
        }catch (Exception exception) {
            exception.printStackTrace();
            this.getLogger().error("Could not read project config file: ", exception);
        }
    }

    private static ResourceBundle properties;
    private Environment environment;

    public ProjectProperties(final Environment environment) {
        this.environment = environment;
    }

    /**
     * The stream is closed by try-with-resources. A read failure is logged at info level and
     * returns null.
     */
    public ResourceBundle getResourceFile(String path) {
        ResourceBundle resourceBundle = null;
        try (FileInputStream fis = new FileInputStream(path)){
            resourceBundle = new PropertyResourceBundle(fis);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.getLogger().info(ioException.getLocalizedMessage(), ioException);
        }
        return resourceBundle;
    }
}
