/*
 * Turns free-text import values into typed schedule data: getWorkHoursSplitter reads a start/end
 * time pair from one string, and getEditedWorkDays reduces a day list to sorted, de-duplicated
 * numbers from 1 to 7 joined by commas. Both are static and keep no state.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.exceptions.services.UtilException.IllegalWorkDaysException;
import com.evberex.communicationsuite.utilities.NumberUtility;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ImportOrganizationHelper {

    /**
     * The separator checks run in order and each later match overrides the earlier one, so "-"
     * beats ",", which beats ";", and "/" is the default; a space is only used when none of the
     * other four appear. For example, "9:00 - 18:00" loses its spaces, splits on "-" into "9:00"
     * and "18:00", and a leading zero is added to "9:00" when NumberUtility.isNumeric rejects
     * "9:".
     */
    public static List<LocalTime> getWorkHoursSplitter(String workHour) {
        List<LocalTime> data;
        String split = "/";
        if (workHour.contains(";")) {
            split = ";";
        }
        if (workHour.contains(",")) {
            split = ",";
        }
        if (workHour.contains("-")) {
            split = "-";
        }
        if (!workHour.contains(";") && !workHour.contains(",") && !workHour.contains("/") && !workHour.contains("-") && workHour.contains(" ")) {
            split = " ";
        }
        if(!split.equals(" ")) {
            workHour = workHour.replace(" ","");
        }
        List<String> workHours = Arrays.asList(workHour.split(split));
        // Each part needs at least two characters for substring, and the split needs at least two
        // parts for get(1); otherwise an exception is thrown.
        LocalTime time1 = LocalTime.parse(NumberUtility.isNumeric(workHours.get(0).substring(0,2)) ? workHours.get(0) : "0" + workHours.get(0));
        LocalTime time2 = LocalTime.parse(NumberUtility.isNumeric(workHours.get(1).substring(0,2)) ? workHours.get(1) : "0" + workHours.get(1));
         data= Arrays.asList(
                time1, time2);
        return data;
    }

    public static String getEditedWorkDays(String workDays) throws IllegalWorkDaysException {
        if (workDays == null) {
            return null;
        }

        // Letters are dropped, punctuation becomes spaces, and runs of whitespace collapse, so
        // "Mon 1, 3;5" becomes "1 3 5" and returns "1,3,5".
        workDays = workDays.replaceAll("[a-zA-Z]", "");
        workDays = workDays.replaceAll("\\p{Punct}", " ");
        workDays = workDays.replaceAll("\\s+", " ").trim();

        // Distinct runs on the text before parsing, so "01" and "1" both remain. An empty input
        // yields an empty token, and parseInt throws.
        List<Integer> data = Arrays.stream(workDays.split(" "))
                .distinct()
                .map(Integer::parseInt)
                .sorted()
                .collect(Collectors.toList());

        // Any day below 1 or above 7 rejects the whole input.
        if (data.stream().filter(s -> s > 7 || s < 1).collect(Collectors.toList()).size() > 0) {
            throw new IllegalWorkDaysException();
        }
        return StringUtils.join(data, ",");
    }

}
