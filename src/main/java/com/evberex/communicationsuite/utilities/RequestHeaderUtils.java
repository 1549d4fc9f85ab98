/*
 * Takes the first language tag from the Accept-Language header and returns its primary subtag in
 * upper case, or "TR" when the header is missing or empty.
 */
package com.evberex.communicationsuite.utilities;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RequestHeaderUtils {

    public static String extractLanguageFromHeader(HttpServletRequest request) {
        String language = "TR";
        String acceptLanguage = request.getHeader("Accept-Language");
        if(!StringUtils.isEmpty(acceptLanguage)) {
            String[] languagePart = acceptLanguage.split(";");
            if (languagePart.length > 0) {
                String[] languageAll = languagePart[0].split(",");
                // Example: "en-US,en;q=0.9" becomes "en-US,en", then "en-US", then "EN".
                String[] languages = languageAll[0].split("-");
                if (languages.length > 0) {
                    language = languages[0].toUpperCase();
                }
            }
        }
        return  language;
    }
}
