/*
 * Filter functions and duration bucket labels used in detail filters, each exposing its label
 * through getValue.
 */
package com.evberex.communicationsuite.enums;

public enum DetailFilterFunctions {
    MAX("max"),
    MIN("min"),
    AVERAGE("average"),
    DELTA("delta"),
    MAX_DELTA("maxdelta"),
    MIN_DELTA("mindelta"),
    UNKNOWN(""),
    //CDR DURATION BUCKETS
    UNANSWERED_CALL("0:3"),
    SHORT_CALL("4:30"),
    NORMAL_CALL("31:120"),
    LONG_CALL("121:"),
    //CDR RING DURATION
    NO_RING("0:0"),
    SHORT_RING("1:5"),
    RINGING_30("6:30"),
    RINGING_VERY_LONG("31:"),
    //CDR INTERVAL DURATION
    BETWEEN_0_4("4"),
    BETWEEN_4_8("8"),
    BETWEEN_8_12("12"),
    BETWEEN_12_16("16"),
    BETWEEN_16_20("20"),
    BETWEEN_20_24("24");

    private final String value;

    DetailFilterFunctions(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
