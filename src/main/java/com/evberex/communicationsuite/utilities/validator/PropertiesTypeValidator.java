/*
 * Checks a form property's text value against the input type coded by a short number and returns
 * localized error messages, with an empty list meaning the value is acceptable. checkType is the
 * single entry point: it matches the code against the Types constants and hands the value to one
 * private checker per type. Every checker that reads the value first sends empty input to
 * emptyValue, then tests the format with a regex, java.time parsing or integer parsing. Messages
 * are read from the caller's ResourceBundle, and most of them are prefixed with the property key.
 */
package com.evberex.communicationsuite.utilities.validator;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class PropertiesTypeValidator {


    /**
     * Maps each input type to the numeric code that checkType compares against, for example eMail
     * is 3 and real is 11.
     */
    enum Types {
        readOnly((short)0),text((short)1),positiveInteger((short)2),eMail((short)3),
        password((short)4),multiLine((short)5),checkBox((short)6),dayPicker((short)7),
        timePicker((short)8),date((short)9),integer((short)10),real((short)11);

        private short type;

        Types(short typeForSet) {
            this.type = typeForSet;
        }


        public short getType() {
            return type;
        }
    }

    /**
     * Returns a fresh mutable list on every path, so callers may add to it. Codes with no matching
     * constant, as well as text, password and multiLine, give an empty list with no check at all.
     */
    public ArrayList<String> checkType(Short type, String value, String key, ResourceBundle resourceBundle){
        // Must come first, because the comparisons below unbox the Short and would throw on null.
        if (type == null) {
            return new ArrayList<>();
        }
        // A read-only property always fails, whatever the value, so any attempt to set it is
        // reported.
        if (type == Types.readOnly.getType()) {
            ArrayList<String> readOnly = new ArrayList<>();
            readOnly.add(key + resourceBundle.getString("Error_Only_Read"));
            return readOnly;
        }
        if (type == Types.text.getType()) {
            return new ArrayList<>();
        }
        if (type == Types.password.getType()) {
            return new ArrayList<>();
        }
        if (type == Types.multiLine.getType()) {
            return new ArrayList<>();
        }
        // Code 2 uses the digits-only check, so "007" and "0" pass while "-1" and "1.5" fail.
        if (type == Types.positiveInteger.getType()) {
            return isItNumber(value, key, resourceBundle);
        }
        if (type == Types.eMail.getType()) {
            return isItMail(value, key, resourceBundle);
        }
        if (type == Types.checkBox.getType()) {
            return isItCheckbox(value, key, resourceBundle);
        }
        if (type == Types.dayPicker.getType()) {
            return isItDayPicker(value, key, resourceBundle);
        }
        if (type == Types.timePicker.getType()) {
            return isItTimePicker(value, key, resourceBundle);
        }
        if (type == Types.date.getType()) {
            return isItDate(value, key, resourceBundle);
        }
        if (type == Types.integer.getType()) {
            return isItInteger(value, key, resourceBundle);
        }
        if (type == Types.real.getType()) {
            return isItReal(value, key, resourceBundle);
        }

        // Unknown codes such as 12 or -1 fall through here and count as valid.
        return new ArrayList<>();
    }

    private ArrayList<String> isItDate(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        try {
            // The STRICT resolver rejects impossible dates such as 31/02/2024. It needs the
            // proleptic year letter u, because with STRICT a yyyy pattern would require an era to
            // resolve.
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/uuuu")
                    .withResolverStyle(ResolverStyle.STRICT);
            LocalDate.parse(value, dateFormatter);
        } catch (DateTimeParseException e) {
            ArrayList<String> dateError = new ArrayList<>();
            dateError.add(key + ": " + resourceBundle.getString("Error_Only_Date"));
            return dateError;
        }
        return new ArrayList<>();
    }

    private ArrayList<String> isItInteger(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        // An optional leading minus, then one or more digits: "-0012" passes, while "+5" and "1e3"
        // fail.
        String regex = "^-?[0-9]+$";
        if (value.matches(regex)) {
            return new ArrayList<>();
        }
        ArrayList<String> integerError = new ArrayList<>();
        integerError.add(key + ": " + resourceBundle.getString("Error_Only_Integer"));
        return integerError;
    }

    private ArrayList<String> isItReal(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        // The fraction part is optional but must have digits on both sides of the dot: "-2.50"
        // passes, while "3." and ".5" fail.
        String regex = "^-?[0-9]+(\\.[0-9]+)?$";
        if (value.matches(regex)) {
            return new ArrayList<>();
        }
        ArrayList<String> realError = new ArrayList<>();
        realError.add(key + ": " + resourceBundle.getString("Error_Only_Real"));
        return realError;
    }

    private ArrayList<String> isItNumber(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        String regex = "^[0-9]+$";
        Boolean validation = value.matches(regex);
        if (!validation) {
            ArrayList<String> numericOnly = new ArrayList<>();
            numericOnly.add(key + resourceBundle.getString("Error_Only_Numeric"));
            return numericOnly;
        }
        return new ArrayList<>();
    }

    private ArrayList<String> isItMail(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        String regex = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w-]+\\.)+[\\w]+[\\w]$";
        Boolean validation = value.matches(regex);
        if (!validation) {
            ArrayList<String> mailOnly = new ArrayList<>();
            mailOnly.add(key + resourceBundle.getString("Error_Only_Mail"));
            return mailOnly;
        }
        return new ArrayList<>();

    }

    private ArrayList<String> isItCheckbox(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        Integer intValue;
        try {
            // Any parse failure, including overflow of a long digit string, is turned into null so
            // that the check below reports it. Integer.valueOf accepts a sign, so "+1" and "-0"
            // count as 1 and 0.
            intValue = Integer.valueOf(value);
        } catch (Exception e) {
            intValue = null;
        }
        Boolean validation = intValue != null && (intValue == 0 || intValue == 1);
        if (!validation) {
            ArrayList<String> checkboxOnly = new ArrayList<>();
            checkboxOnly.add(resourceBundle.getString("Error_Only_Checkbox"));
            return checkboxOnly;
        }
        return new ArrayList<>();
    }

    private ArrayList<String> isItDayPicker(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        // The value is a comma list of day numbers from 1 to 7. A positive split limit keeps
        // trailing empty pieces, so "1,2," yields an empty third entry that is reported as not
        // given.
        int daySplitValue = 10;
        int dayNumber = 7;
        String days[] = value.split(",", daySplitValue);
        /**
         * a day can not be parsed as a number
         */
        Boolean notNumeric = false;
        /**
         * a day is out of range
         */
        Boolean outOfRange = false;
        /**
         * a day is not given
         */
        Boolean notGiven = false;
        /**
         * a day is given more than once
         */
        Boolean alreadyExist = false;
        ArrayList<Integer> dayNumbers = new ArrayList<>();
        ArrayList<String> dayErrors = new ArrayList<>();

        // More than seven entries is reported but checking goes on, so several messages can come
        // back together.
        if (days.length > 7) {
            dayErrors.add(resourceBundle.getString("Error_Day_Err"));
        }
        // Trimming is needed because Integer.parseInt rejects surrounding spaces, so "1, 2" would
        // otherwise fail.
        for (int i = 0; i < days.length; i++) {
            days[i] = days[i].trim();
        }
        for (int i = 0; i < days.length; i++) {
            try {
                dayNumbers.add(Integer.parseInt(days[i]));
            } catch (NumberFormatException e) {
                // Only blank entries count as not given; text such as "mon" counts as not numeric.
                if (days[i].equals("")) {
                    notGiven = true;
                } else {
                    notNumeric = true;
                }
            }
        }
        // Each parsed day is compared with all earlier ones until the first duplicate is found,
        // and the range is checked on every day. For example "1,3,1" sets alreadyExist, and "0,8"
        // sets outOfRange.
        for (int i = 0; i < dayNumbers.size(); i++) {
            if (!alreadyExist) {//already exist calculation
                for (int j = i - 1; j >= 0 && i > 0; j--) {
                    if (dayNumbers.get(i).equals(dayNumbers.get(j))) {
                        alreadyExist = true;
                        break;
                    }
                }
            }
            if (dayNumbers.get(i) > dayNumber || dayNumbers.get(i) < 1) {
                outOfRange = true;
            }
        }
        // Messages are added in a fixed order: duplicate, not numeric, out of range, not given.
        if (alreadyExist) {
            dayErrors.add(resourceBundle.getString("Error_Already_Exist"));
        }
        if (notNumeric) {
            dayErrors.add(key + resourceBundle.getString("Error_Not_Numeric"));
        }
        if (outOfRange) {
            dayErrors.add(key + resourceBundle.getString("Error_Out_Of_Range"));
        }
        if (notGiven) {
            dayErrors.add(key + resourceBundle.getString("Error_Vs_Not_Given"));
        }
        if (dayErrors.size() > 0) {
            return dayErrors;
        }
        return new ArrayList<>();
    }

    private ArrayList<String> isItTimePicker(String value, String key, ResourceBundle resourceBundle) {
        if (value.isEmpty()) {
            return emptyValue(key, resourceBundle);
        }
        try {
            // HH needs two digits from 00 to 23, so "09:30" passes while "9:30" and "9am" fail.
            DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");
            LocalTime.from(timeFormat.parse(value));
        } catch (DateTimeParseException parseExc) {
            ArrayList<String> timepickerOnly = new ArrayList<>();
            timepickerOnly.add(resourceBundle.getString("Error_Only_Time_Picker"));
            return timepickerOnly;
        }
        return new ArrayList<>();
    }

    /**
     * Builds the single message returned for an empty value by every checker that reads the value.
     */
    private ArrayList<String> emptyValue(String key, ResourceBundle resourceBundle) {
        ArrayList<String> notGiven = new ArrayList<>();
        notGiven.add(key + resourceBundle.getString("Error_Not_Given"));
        return notGiven;
    }

}
