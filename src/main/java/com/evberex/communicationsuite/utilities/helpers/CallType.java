/*
 * Converts call-type categories both ways: a code 1 to 8 becomes a label read from the supplied
 * bundle, and a Turkish or English label becomes its code. Labels that match nothing give 0, which
 * getCallTypeString resolves to the Undefined key; for example "Grup Personel" and "Group
 * Employee" both give 5 and read back through Group_Employee.
 */
package com.evberex.communicationsuite.utilities.helpers;

import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class CallType {
    /**
     * A null code throws NullPointerException on unboxing, and 0, negatives and anything above 8
     * all read the Undefined key.
     */
    public String getCallTypeString(Integer callType, ResourceBundle messageSourceEn) {
        switch (callType) {
            case 1:
                return messageSourceEn.getString("Business_Numbers");
            case 2:
                return messageSourceEn.getString("Site_Number");
            case 3:
                return messageSourceEn.getString("Personel_Number");
            case 4:
                return messageSourceEn.getString("Group_Company");
            case 5:
                return messageSourceEn.getString("Group_Employee");
            case 6:
                return messageSourceEn.getString("Private_Number");
            case 7:
                return messageSourceEn.getString("Banned_Number");
            case 8:
                return messageSourceEn.getString("Unknown");
            default:
                return messageSourceEn.getString("Undefined");
        }
    }

    public Integer getCallTypeNumber(String callType) {
        // Each category accepts exactly one Turkish and one English spelling, compared
        // case-sensitively; a null argument throws NullPointerException at the first equals call.
        if (callType.equals("İş Numaraları") || callType.equals("Business Number")) {
            return 1;
        } else if (callType.equals("Şube") || callType.equals("Site Number")) {
            return 2;
        } else if (callType.equals("Personel") || callType.equals("Personel Number")) {
            return 3;
        } else if (callType.equals("Grup Şirket") || callType.equals("Group Company")) {
            return 4;
        } else if (callType.equals("Grup Personel") || callType.equals("Group Employee")) {
            return 5;
        } else if (callType.equals("Özel") || callType.equals("Private Number")) {
            return 6;
        } else if (callType.equals("Yasak Numara") || callType.equals("Banned Number")) {
            return 7;
        } else if (callType.equals("Bilinmeyen") || callType.equals("Unknown")) {
            return 8;
        } else if (callType.equals("Tanımsız") || callType.equals("Undefined")) {
            // Same result as the final fallback, so callers cannot tell the explicit Undefined
            // labels from unrecognised text.
            return 0;
        } else {
            return 0;
        }
    }
}
