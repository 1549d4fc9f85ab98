/*
 * Named date ranges, each with a label string from getValue. Some labels differ from their
 * constant names: LAST_IN_MINUTE gives "Last_in_minutes" and BEGINNING_BILL_PERIOD gives
 * "Beginning_next_billing_period". A class that imports both this type and java.util.Date must
 * qualify one of them.
 */
package com.evberex.communicationsuite.enums;

public enum Date {
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    THIS_WEEK("This_week"),
    LAST_WEEK("Last_week"),
    THIS_MONTH("This_month"),
    LAST_MONTH("Last_month"),
    THIS_YEAR("This_year"),
    ALL_RECORDS("All_records"),
    INTERVAL("Interval"),
    LAST_30_DAYS("Last_30_days"),
    LAST_7_DAYS("Last_7_days"),
    LAST_IN_MINUTE("Last_in_minutes"),
    BEFORE_PARAMETER("Before_parameter"),
    STARTING_TODAY("Starting_today"),
    LAST_BEGINNING_BILL_PERIOD("Last_beginning_bill_period"),
    LAST_BILL_PERIOD("Last_bill_period"),
    PREVIOUS_BILL_PERIOD("Previous_bill_period"),
    BEGINNING_BILL_PERIOD("Beginning_next_billing_period"),
    TOMORROW("Tomorrow");

    private final String value;

    Date(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
