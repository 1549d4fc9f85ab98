/*
 * Statuses for contact reports, each with a label string from getValue. WAITING_FOR_CALLBACK_HEAD
 * and WAITING_FOR_CALLBACK carry different labels, so the two stay distinguishable when matched by
 * label.
 */
package com.evberex.communicationsuite.enums;

public enum ContactReportStatus {
    WAITING_FOR_CALLBACK_HEAD("Waiting_for_callback_h"),
    SEPERATOR("Seperator"),
    ANSWERED("Answered"),
    WAITING_FOR_CALLBACK("Waiting_for_callback"),
    CALLED_BACK("Called_back"),
    FRAUD_CALL_BACK("Fraud_call_back"),
    UNSUCCESSFUL_CALL_BACK("Unsuccessful_call_back"),
    UNSUCCESSFUL("Unsuccessful"),
    EARNED("Earned");

    private final String value;

    ContactReportStatus(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
