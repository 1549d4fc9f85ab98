/*
 * Converts phone numbers between raw strings, the country code, area code and number parts kept in
 * call records, and display text, using libphonenumber with "TR" as the default region for numbers
 * without a country prefix. Some methods parse and check one number or a list of numbers. The two
 * prepareNumber overloads build labels for report rows and chart cost entries, and each hands its
 * digit padding to a getNumberRender overload. seperateNumbers splits a display string back into
 * request fields, and extractCountryAndAreaCodeFromPhone builds a stored entity from free text.
 * Many methods catch exceptions and return null, false, zero or a fallback string instead of
 * throwing.
 */
package com.evberex.communicationsuite.utilities;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose permissions repository is supplied through the constructor.
 */
@Service
public class PhoneNumberFormat {

    public PhoneNumberFormat(final IPermissionsRepository permissionsRepository) {
        this.permissionsRepository = permissionsRepository;
    }

    private IPermissionsRepository permissionsRepository;

    /**
     * The first character is replaced with '+' before parsing, so "x441234" is parsed as
     * "+441234". The parsed number has its country code cleared before it is formatted, and the
     * space-separated pieces of the result are joined with no spaces. Null, empty or unparsable
     * input gives null.
     */
    public String removeCountryCode(String phoneNumber){
        String result = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            String[] data = phoneUtil.format(
                    phoneUtil.parse("+" + phoneNumber.substring(1), new Locale("tr", "TR").getCountry()).clearCountryCode()
                    , PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).split(" ");

            validateNumber(phoneNumber);
            for(String part:data){
                result += part;
            }
        }catch (Exception e){
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Accepts a number only if it parses with "TR" as the default region, has no letters in the
     * sense of isAlphaNumber, and has a possible length for its region. Any parse failure returns
     * false.
     */
    public Boolean validateNumber(String phoneNumber) {
        String result = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, "TR");
            if (phoneUtil.isAlphaNumber(phoneNumber)){
                return false;
            }
            if (!phoneUtil.isPossibleNumber(number)){
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Splits on runs of ';' or ','. Each piece must parse and may contain only digits, '*', '#',
     * '+', parentheses, spaces and '-'. Pieces are not checked with isValidNumber. An empty input
     * or a leading separator yields an empty piece, which fails to parse and gives false.
     */
    public Boolean validateMultipleNumbersWithRegex(String number) {
        String[] numbers = number.split("[;,]+");
        for (String n : numbers) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                phoneUtil.parse(n, "TR");
            } catch (NumberParseException exception) {
                return false;
            }
            String regex = "[0-9*#+() -]*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(n);
            if (!matcher.matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than the list check because the whole string must be a valid number, not only
     * parse. The allowed characters here also include ';' and ','.
     */
    public Boolean validateNumberWithRegex(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber swissNumberProto = null;
        try {
            swissNumberProto = phoneUtil.parse(number, "TR");
        } catch (NumberParseException exception) {
            return false;
        }
        if (!phoneUtil.isValidNumber(swissNumberProto)) {
            return false;
        }
        String regex = "[0-9*#+();, -]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * If the country code string does not parse, or reading the area code or number throws, a
     * group id already in display form (containing '(', ')' and '+') is returned as it is.
     * Otherwise every part is zeroed, which leads to the localized "Undefined" text.
     */
    public String prepareNumber(Integer userId, NumberAllCallEntity numberAllCallEntity, ResourceBundle resourceBundle, Integer maxTelLen) {
        String result;
        int countryCode;
        int areaCode;
        long telNumber;
        try {
            countryCode = Integer.parseInt(numberAllCallEntity.getCountryCode());
            areaCode = numberAllCallEntity.getAreaCode();
            telNumber = numberAllCallEntity.getTelNo();
        } catch (Exception e) {
            String groupId = numberAllCallEntity.getGroupId();
            if (groupId.contains("(") && groupId.contains(")") && groupId.contains("+")) {
                return groupId;
            }
            countryCode = 0;
            areaCode = 0;
            telNumber = 0;
        }

        if (countryCode == 0 && areaCode == 0 && telNumber == 0) {
            result = resourceBundle.getString("Undefined");
        }
        else{
            // Example: country 90, area 212, number 5551234 gives "+90 (212)  5551234", with two
            // spaces because both pieces add one. With area 0 it gives "+90 5551234".
            String fullNumber = "+" + countryCode;
            if(areaCode != 0){
                fullNumber += " (" + numberAllCallEntity.getAreaCode() + ") ";
            }
            String telNo = getNumberRender(telNumber, numberAllCallEntity.getCallDirType(), maxTelLen);
            fullNumber += " " + telNo;
            try {
                // The description is prefixed only when it is non-empty and either the call type
                // is not 6 or the row's owner is userId. If the company id is positive and the
                // description lacks the company name, the result becomes "Company / Desc - +90
                // ...". A null field read here throws, and the bare number is used.
                if (((numberAllCallEntity.getCallType().shortValue() == 6 && numberAllCallEntity.getOwner().equals(userId)) || numberAllCallEntity.getCallType().shortValue() != 6) && !numberAllCallEntity.getDescription().equals("")) {
                    result = numberAllCallEntity.getDescription() + " - " + fullNumber;
                    if(numberAllCallEntity.getCompanyId().intValue() > 0 && !numberAllCallEntity.getDescription().contains(numberAllCallEntity.getCompanyName())){
                        result = numberAllCallEntity.getCompanyName() + " / " + result;
                    }
                } else {
                    result =  fullNumber;
                }
            } catch (Exception ex) {
                result = fullNumber;
            }
        }

        return result;
    }

    /**
     * Pads with zeros to maxTelLen only for direction types 1, 2 or 3, and only when the number is
     * one or two digits short. Example: 5551234 with maxTelLen 9 and direction 1 gives
     * "005551234". With maxTelLen 10 the gap is 3, so the result stays "5551234".
     */
    public static String getNumberRender(Long telNumber, Short callDirectionType, Integer maxTelLen) {
        int telNoLength = (String.valueOf(telNumber)).length();
        if ((callDirectionType.shortValue() == 1 ||
                callDirectionType.shortValue() == 2 ||
                callDirectionType.shortValue() == 3) &&
                ((maxTelLen - telNoLength) == 2 || (maxTelLen - telNoLength) == 1)) {
            return String.format("%0" + maxTelLen + "d", telNumber);
        }else{
            return String.valueOf(telNumber);
        }
    }

    /**
     * A non-empty description is returned alone before any other work. Parts that do not parse
     * become 0 through parseInteger and parseLong instead of raising an exception.
     */
    public String prepareNumber(Integer userId, CallNumberCost callNumberCost, ResourceBundle bundle, Integer maxTelLen) {

        String result;
        Integer countryCode = parseInteger(callNumberCost.getCountryCode());
        Integer areaCode = parseInteger(callNumberCost.getAreaCode());
        Long telNumber = parseLong(callNumberCost.getTelNo());
        if(!StringUtils.isEmpty(callNumberCost.getDescription())) {
            return callNumberCost.getDescription();
        }
        if(countryCode == 0 && areaCode == 0 && telNumber == 0) {
            result = bundle.getString("Undefined");
        }
        else{
            String fullNumber = "+" + countryCode;
            if(areaCode != 0){
                // Here the area code carries no trailing space, so 90, 212, 5551234 gives "+90
                // (212) 5551234".
                fullNumber += " (" + areaCode + ")";
            }
            String telNo = getNumberRender(telNumber, callNumberCost.getCallDirectionType(), maxTelLen);
            fullNumber += " " + telNo;
            try {
                if (((callNumberCost.getType() == 6 && callNumberCost.getOwner().equals(userId)) || callNumberCost.getType() != 6 ) && !callNumberCost.getDescription().equals("")){
                    result = callNumberCost.getDescription() + " - " + fullNumber;
                    if(callNumberCost.getTelNumberCompanyID() > 0 && !callNumberCost.getDescription().contains(callNumberCost.getTelNumberCompanyName())) {
                        result = callNumberCost.getTelNumberCompanyName() + " / " + result;
                    }
                } else {
                    result =  fullNumber;
                }
            } catch (Exception ex){
                result = fullNumber;
            }
        }
        return result;
    }

    /**
     * Parts that do not parse become 0. There is no '+', and the area code is kept even when it is
     * 0, so the result looks like "90 (212) 5551234" or "90 (0) 5551234".
     */
    public String prepareNumberId(CallNumberCost callNumberCost) {
        Integer countryCode = parseInteger(callNumberCost.getCountryCode());
        Integer areaCode = parseInteger(callNumberCost.getAreaCode());
        Long telNumber = parseLong(callNumberCost.getTelNo());
        String numberId =  countryCode + " (" + areaCode + ") " + telNumber;
        return numberId;
    }

    /**
     * Same padding rule as the Short overload, for Integer direction types.
     */
    public static String getNumberRender(Long telNumber, Integer callDirectionType, Integer maxTelLen) {
        int telNoLength = (String.valueOf(telNumber)).length();
        if ((callDirectionType.intValue() == 1 ||
                callDirectionType.intValue() == 2 ||
                callDirectionType.intValue() == 3) &&
                ((maxTelLen - telNoLength) == 2 || (maxTelLen - telNoLength) == 1)) {
            return String.format("%0" + maxTelLen + "d", telNumber);
        }else{
            return String.valueOf(telNumber);
        }
    }

    //Try to parse String object to Integer
    private Integer parseInteger(String numberToParse) {
        Integer number;
        try {
            number = Integer.parseInt(numberToParse);
        } catch (Exception e) {
            // Null, empty, non-numeric or out-of-range text such as "12a" becomes 0, which callers
            // treat as a missing part.
            number = 0;
        }
        return number;
    }

    private Long parseLong(String numberToParse) {
        Long number;
        try {
            number = Long.parseLong(numberToParse);
        } catch (Exception e) {
            // Same fallback for long values: text that does not parse gives 0L.
            number = 0L;
        }
        return number;
    }

    /**
     * Mutates and returns the same request. The country code is the text between the first '+' and
     * the first space. "+90 (212) 5551234" gives "90", "212" and "5551234", with the number
     * starting two characters after ')'. Without '(' the area code is "0" and the number is
     * everything after the first space. Input with no space throws.
     */
    public TelNumbersRequest seperateNumbers(TelNumbersRequest parameters) {
        parameters.setCountryCode(parameters.getFormattedNumber().substring(parameters.getFormattedNumber().indexOf('+') + 1, parameters.getFormattedNumber().indexOf(' ')));
        if (parameters.getFormattedNumber().indexOf('(') == -1) {
            parameters.setAreaCode("0");
            parameters.setTelNumber(parameters.getFormattedNumber().substring(parameters.getFormattedNumber().indexOf(' ') + 1));
        } else {
            parameters.setAreaCode(parameters.getFormattedNumber().substring(parameters.getFormattedNumber().indexOf('(') + 1, parameters.getFormattedNumber().indexOf(')')));
            parameters.setTelNumber(parameters.getFormattedNumber().substring(parameters.getFormattedNumber().indexOf(')') + 2));
        }
        return parameters;
    }

    public String formatPhoneNumber(String phoneNumber){
        String result = "";
        try{
            // Inputs of up to 9 characters only lose their first character.
            if(phoneNumber.length() < 10){
                result = phoneNumber.substring(1, phoneNumber.length());
            }
            else {
                if(phoneNumber.contains("90000444")){
                    // Result is "444 " followed by the last four characters split into pairs, so
                    // an input ending in "1234" gives "444 12 34".
                    return "444 " + phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length() -2) + " " + phoneNumber.substring(phoneNumber.length() -2);
                }
                else if(phoneNumber.contains("-90000000")){
                    // Keeps the text from the first character that is not '0' at index 3 or later.
                    return phoneNumber.substring(getLastIndexOfZero(phoneNumber));
                }
                else {
                    String[] data = PhoneNumberUtil.getInstance().format(
                            PhoneNumberUtil.getInstance().parse("+" + phoneNumber.substring(1, phoneNumber.length()), new Locale("tr", "TR").getCountry())
                            , PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).split(" |-");
                    // Example: "+90 212 555 12 34" splits into five parts and becomes "+90 (212)
                    // 5551234". Parts after the fifth are dropped.
                    result = (data.length > 0 ? data[0] : "") + " (" + (data.length > 1 ? data[1] : "") + ") " + (data.length > 2 ? data[2] : "") + (data.length > 3 ? data[3] : "") + (data.length > 4 ? data[4] : "");
                }
            }
        }catch (Exception e){
            // Any failure returns the input with its hyphens removed.
            result = phoneNumber.replace("-", "");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the index of the first character other than '0' at position 3 or later. It returns 0
     * when there is none, including for strings of three characters or fewer. For example,
     * "ab-0007" gives 6.
     */
    public int getLastIndexOfZero(String groupId) {
        for (int i = 3; i < groupId.length(); i++) {
            if (groupId.charAt(i) != '0') {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only 10-character input is reformatted, so "5321234567" gives "+90 (532) 1234567". Input of
     * any other length is returned unchanged.
     */
    public static String extensionToMobileNumber(String extension){
        if(extension.length() != 10)
            return extension;
        String areaCode = extension.substring(0,3);
        extension = extension.substring(3);
        String newNumber = "+90 " + "(" + areaCode + ") " + extension;
        return newNumber;
    }

    /**
     * Empty input gives null, and a null region defaults to "TR". Stripping non-digits also drops
     * a leading '+', so the number is read relative to the region. Punctuation in the
     * international format becomes spaces and leading zeros are removed before splitting. Parts 2
     * to 4, as many as there are, are joined into the number ("+49 30 12345678" has only part 2).
     * Any failure returns null.
     */
    public static TelNumberEntity extractCountryAndAreaCodeFromPhone(String value, String defaultRegion) {
        if (StringUtils.isEmpty(value)) return null;
        if (defaultRegion == null)
            defaultRegion = "TR";
        value = value.replaceAll("[^0-9]", "");
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;
        String[] data = new String[0];
        try {
            number = phoneUtil.parse(value, defaultRegion);
            String format = PhoneNumberUtil.getInstance()
                    .format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                    .replaceAll("\\p{Punct}", " ");
            format = format.replaceAll("\\s+"," ");
            format = format.replaceAll("^0+(?!$)", "");
            format = format.trim();
            // Example: "+90 212 555 12 34" becomes "90 212 555 12 34" and then country 90, area
            // 212 and number "5551234".
            data = format.split(" ");
            if(data.length < 2){
                return null;
            }
            return TelNumberEntity.builder()
                    .countryCode(Integer.parseInt(data[0]))
                    .areaCode(Integer.parseInt(data[1]))
                    .telNo(Long.parseLong(String.join("", java.util.Arrays.copyOfRange(data, 2, Math.min(data.length, 5)))))
                    .build();
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException){
            // Handles only an exception whose message is exactly this text. It then rebuilds the
            // entity from parts 0 to 3 and skips a blank part 3. Any other message returns null.
            if(arrayIndexOutOfBoundsException.getMessage().equalsIgnoreCase("Index 4 out of bounds for length 4")) {
                return TelNumberEntity.builder()
                        .countryCode(Integer.parseInt(data[0]))
                        .areaCode(Integer.parseInt(data[1]))
                        .telNo(Long.parseLong(data[2] + (!StringUtils.isBlank(data[3]) ? data[3] : "")))
                        .build();
            }else {
                return null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return null;
        }
    }

    // Masks the last four digits when the page permission is higher than the phone book permission
    public String maskNumber(String number, Integer pagePermission, Integer phoneBookPermission) {
        StringBuilder builder = new StringBuilder(number);
        // Numbers of four characters or fewer are never masked. "5551234" with page permission 3
        // and phone book permission 2 gives "555****". The non-short-circuit '&' unboxes both
        // permissions even for short numbers.
        if(number.length() > 4 & pagePermission > phoneBookPermission) {
            builder.replace(number.length() -4, number.length(), "****");
        }
        return builder.toString();
    }
}
