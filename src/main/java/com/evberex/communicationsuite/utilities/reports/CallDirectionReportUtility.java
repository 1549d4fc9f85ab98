/*
 * Pads a call-direction report with placeholder rows for every expected direction label that has
 * no row. The expected labels are built from localized bundle strings. Which set applies depends
 * on the request's showDetails level, its direction and its internal-call flag. Each label missing
 * from the rows' first column is appended as a new row filled with fixed filler cells. Requests
 * with value filters are left untouched.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.google.common.collect.Lists;
import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Stateless Spring component, and each call builds its own label lists.
 */
@Component
public class CallDirectionReportUtility {
    /**
     * Changes entityDetail in place by appending rows to it. Each row's first cell is matched
     * against the expected labels, and isPerson picks the filler row length.
     */
    public void fillEmptyCallDirection(CallListReportRequest request, ResourceBundle bundle, ArrayList<ArrayList<String>> entityDetail, boolean isPerson) {
        // Every list is copied into an ArrayList because some are later extended with addAll,
        // which a fixed-size Arrays.asList list would reject with UnsupportedOperationException.
        List<String> callDirectionsExpectedIncoming0 = new ArrayList<>(Arrays.asList( bundle.getString("Incoming")));
        List<String> callDirectionsExpectedOutgoing0 = new ArrayList<>(Arrays.asList(bundle.getString("Outgoing")));
        // The simple-summary internal lists split each side into its external and internal labels.
        List<String> callDirectionsExpectedIncomingInternal1 = new ArrayList<>(Arrays.asList(bundle.getString("Incoming_external"), bundle.getString("Incoming_Internal")));
        List<String> callDirectionsExpectedOutgoingInternal1 = new ArrayList<>(Arrays.asList(bundle.getString("Outgoing_external"), bundle.getString("Outgoing_Internal")));
        // Detailed labels are the localized "Incoming" word, a space, and a localized category
        // name, six in all.
        List<String> callDirectionsExpectedIncoming2 = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.UNKNOWN.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.MOBILE.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.SERVICE.getValue())
                )
        );
        // Same six incoming labels plus the internal incoming label, used when internal calls are
        // shown.
        List<String> callDirectionsExpectedIncomingInternal2 = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.UNKNOWN.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.MOBILE.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()),
                        bundle.getString("Incoming") + " " + bundle.getString(CallDirection.SERVICE.getValue()),
                        bundle.getString("Incoming_Internal")
                )
        );
        // Outgoing counterpart of the detailed incoming labels, built the same way.
        List<String> callDirectionsExpectedOutgoing2 = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.UNKNOWN.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.MOBILE.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.SERVICE.getValue())
                )
        );
        List<String> callDirectionsExpectedOutgoingInternal2 = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.UNKNOWN.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.MOBILE.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()),
                        bundle.getString("Outgoing") + " " + bundle.getString(CallDirection.SERVICE.getValue()),
                        bundle.getString("Outgoing_Internal")
                )
        );

        // direction is unboxed by every == comparison below, so it must be non-null whenever value
        // filters are absent.
        Integer direction = request.getDirection();
        // Padding happens only when no value filters are set.
        if (Objects.isNull(request.getValueFilters())) {
            // Filler cells follow the label. Person rows get 24 of them and other rows 21, so a
            // padded row has 25 or 22 cells and must match the report's column layout.
            String[] toBeAdded = isPerson ?
                    new String[]{"-", "-", "-", "-", "0", "0", "-", "0", "0", "-", "0", "-", "0", "0", "-", "0", "-", "0", "-", "0", "0", "0", "0", ""} :
                    new String[]{"0", "0", "0", "-", "0", "0", "-", "0", "-", "0", "0", "-", "0", "-", "0", "-", "0", "0", "0", "0", ""};

            // Keeps each row's first cell: indexOf returns the first position of a value, so only
            // values equal to cell 0 pass, and distinct collapses repeats. Empty rows contribute
            // nothing.
            List<String> callDirectionsFound = entityDetail.stream().flatMap(detail -> detail.stream().filter(d -> detail.indexOf(d) == 0)).distinct().collect(Collectors.toList());
            List<String> leftOut = new ArrayList<>();
            // Detailed level: direction 1 checks the outgoing labels, 2 the incoming labels, and
            // any other value checks both. Each of these uses the internal variants when internal
            // calls are shown.
            if (request.getShowDetails() == 2) { // Detailed summary
                if (direction == 1) {
                    if (request.isShowInternalCalls()) {
                        leftOut = callDirectionsExpectedOutgoingInternal2.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    } else {
                        leftOut = callDirectionsExpectedOutgoing2.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    }
                } else if (direction == 2) {
                    if (request.isShowInternalCalls()) {
                        leftOut = callDirectionsExpectedIncomingInternal2.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    } else {
                        leftOut = callDirectionsExpectedIncoming2.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    }
                } else {
                    if (request.isShowInternalCalls()) {
                        // addAll extends the fresh local incoming list with the outgoing labels,
                        // so the combined list holds incoming labels first and then outgoing ones.
                        callDirectionsExpectedIncomingInternal2.addAll(callDirectionsExpectedOutgoingInternal2);
                        leftOut = callDirectionsExpectedIncomingInternal2.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    } else {
                        callDirectionsExpectedIncoming2.addAll(callDirectionsExpectedOutgoing2);
                        leftOut = callDirectionsExpectedIncoming2.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    }
                }
            } else if (request.getShowDetails() == 1) { // Simple summary
                // Simple level: for direction 1 or 2, padding happens only when internal calls are
                // shown. Other directions check either the internal pair lists or the plain
                // Incoming and Outgoing labels.
                if (direction == 1) {
                    if (request.isShowInternalCalls()) {
                        leftOut = callDirectionsExpectedOutgoingInternal1.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    }
                } else if (direction == 2) {
                    if (request.isShowInternalCalls()) {
                        leftOut = callDirectionsExpectedIncomingInternal1.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    }
                } else {
                    if (request.isShowInternalCalls()) {
                        callDirectionsExpectedIncomingInternal1.addAll(callDirectionsExpectedOutgoingInternal1);
                        leftOut = callDirectionsExpectedIncomingInternal1.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    } else {
                        callDirectionsExpectedIncoming0.addAll(callDirectionsExpectedOutgoing0);
                        leftOut = callDirectionsExpectedIncoming0.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                    }
                }
            } else { // Summary
                // Any other showDetails value pads only when direction is 0, with the plain
                // Incoming and Outgoing labels.
                if (direction == 0) {
                    callDirectionsExpectedIncoming0.addAll(callDirectionsExpectedOutgoing0);
                    // For example, with direction 0 and found labels ["Incoming"], leftOut is
                    // ["Outgoing"], and one placeholder row is added.
                    leftOut = callDirectionsExpectedIncoming0.stream().filter(dir -> !callDirectionsFound.contains(dir)).collect(Collectors.toList());
                }
            }
            // Missing labels are appended at the end in the order of the expected list. Existing
            // rows are never reordered.
            if (!CollectionUtils.isEmpty(leftOut)) {
                for (String dir : leftOut) {
                    // Lists.asList gives a view of the label followed by the shared filler array.
                    // Copying it into an ArrayList gives each row its own mutable list.
                    ArrayList<String> newDetail = new ArrayList<>(Lists.asList(dir, toBeAdded));
                    entityDetail.add(newDetail);
                }
            }
        }
    }
}
