/*
 * Converts call-direction categories both ways: a numeric code 1 to 5 becomes a localized label
 * read from the supplied bundle, and a Turkish or English label becomes the code. Labels that
 * match nothing give 0, which the string method renders with the Undefined key; for example
 * "Mobil" gives 3, which reads back through the GSM key.
 */
package com.evberex.communicationsuite.utilities.helpers;

import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class CallDirectionType {
    /**
     * Unboxing for the switch makes a null code throw NullPointerException, and getString throws
     * MissingResourceException when the bundle lacks the key.
     */
    public String getCallDirectionString(Integer callDirection, ResourceBundle messageSourceEn) {
        switch (callDirection) {
            case 1:
                return messageSourceEn.getString("Short_distance");
            case 2:
                return messageSourceEn.getString("Long_distance");
            case 3:
                return messageSourceEn.getString("GSM");
            case 4:
                return messageSourceEn.getString("International");
            case 5:
                return messageSourceEn.getString("Service");
            default:
                return messageSourceEn.getString("Undefined");
        }
    }

    public Integer getCallDirectionNumber(String callDirection) {
        // Comparison is exact and case-sensitive, so "gsm" or a label with trailing spaces returns
        // 0, and a null argument throws NullPointerException here.
        if (callDirection.equals("Şehiriçi") || callDirection.equals("Short Distance")) {
            return 1;
        } else if (callDirection.equals("Şehirlerarası") || callDirection.equals("Long Distance")) {
            return 2;
        } else if (callDirection.equals("Mobil") || callDirection.equals("GSM")) {
            return 3;
        } else if (callDirection.equals("Milletlerarası") || callDirection.equals("International")) {
            return 4;
        } else if (callDirection.equals("Özel Hizmet") || callDirection.equals("Service")) {
            return 5;
        } else {
            return 0;
        }
    }

}
