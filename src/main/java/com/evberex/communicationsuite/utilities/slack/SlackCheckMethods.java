package com.evberex.communicationsuite.utilities.slack;

import java.util.ResourceBundle;

/**
 * Checks for params/exceptions that could be null and would cause a NullPointerException when called with .getterName()
 */
public class SlackCheckMethods {
    /**
     * Reads a parameter from the ResourceBundle, returning "-" if a NullPointerException is thrown
     * (e.g. when the bundle or the parameter name is null)
     *
     * @param options ResourceBundle containing information about the deployment to pull from
     * @param param      name of the parameter to read
     * @return either the value for the param or "-" in case a NullPointerException occurred
     */
    public String checkIfNullParameter(ResourceBundle options, String param) {
        String ret;
        try {
            // Only NullPointerException maps to "-"; a key missing from the bundle still throws
            // MissingResourceException to the caller.
            ret = options.getString(param);
        } catch (NullPointerException e) {
            ret = "-";
        }
        return ret;
    }

    /**
     * Reads the class name, cause message or message of the exception, returning "-" if the value is not available
     * (a NullPointerException is thrown while reading it) or the parameter name is unknown
     *
     * @param e     Exception to check values for
     * @param param name of the parameter to check ("class", "cause" or "message")
     * @return either value or "-" as a String to avoid NullPointerExceptions
     */
    public String checkIfNullException(Exception e, String param) {
        String ret;
        // param must not be null: switching on a null String throws NullPointerException before
        // any of the try blocks below is reached.
        switch (param) {
            case "class": //get the class of the exception
                try {
                    // Only a null e yields "-" here.
                    ret = e.getClass().getName();
                } catch (NullPointerException i) {
                    ret = "-";
                }
                break;
            case "cause": //get the cause of the exception
                try {
                    // Gives "-" when e, its cause or the cause's message is null; double quotes
                    // are stripped from the text.
                    ret = e.getCause().getMessage().replace("\"", "");
                } catch (NullPointerException i) {
                    ret = "-";
                }
                break;
            case "message": //get the message of the exception
                try {
                    // Gives "-" when e or its message is null.
                    ret = e.getMessage().replace("\"", "");
                } catch (NullPointerException i) {
                    ret = "-";
                }
                break;
            default:
                ret = "-";
                break;
        }
        return ret;
    }
}
