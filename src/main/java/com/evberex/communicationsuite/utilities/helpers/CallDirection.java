/*
 * Maps a short call-direction code to a message key: "ic" and "oc" expand to the incoming and
 * outgoing call keys, the two internal-call keys pass through unchanged, and any other value falls
 * back to Incoming_Call.
 */
package com.evberex.communicationsuite.utilities.helpers;

/**
 * Simple class that returns the key for call direction based on passed string
 */
public class CallDirection {
    public static final int INCOMING = 2;
    public static final int OUTGOING = 2;

    /**
     * A null value throws NullPointerException, because a switch on a String calls its hashCode.
     */
    public static String callDirectionKey(String value) {
        switch (value) {
            case "ic":
                return "Incoming_Call";
            case "oc":
                return "Outgoing_Call";
            case "Incoming_Internal_Call":
                return "Incoming_Internal_Call";
            case "Outgoing_Internal_Call":
                return "Outgoing_Internal_Call";
            default:
                return "Incoming_Call";
        }
    }
}
