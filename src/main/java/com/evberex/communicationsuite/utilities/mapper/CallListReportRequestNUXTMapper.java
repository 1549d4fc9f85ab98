/*
 * Builds a call-list report request from a flat map of form parameters, where every value arrives
 * as a string. The single map method lets the base mapper fill the shared fields first. It then
 * reads one key at a time, turning comma-separated values into integer or string lists, rewriting
 * '*' and '?' wildcards, and splitting each phone-number filter into country, area and local
 * parts. Bad ranges, numbers and cause codes raise BadRequestException with text from the
 * "messages" bundle in the caller's locale. The finished request is finally passed to
 * mergeRequests together with the favourite report request, and a non-null result takes its place.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CauseCode;
import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.CdrFieldNuxt;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring creates this mapper as a bean. Its three services go straight to BaseReportRequestMapper,
 * whose map method supplies the fields this class reads but never sets itself: subscribers, sort,
 * detail and the favourite report request.
 */
@Component
public class CallListReportRequestNUXTMapper extends BaseReportRequestMapper<CallListReportNuxtRequest, Map<String, String>> implements LoggerSupport {
    public CallListReportRequestNUXTMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    /**
     * Key order inside this method matters because later steps read fields that earlier steps set.
     * unit_type reads the sort column taken from sort_col. The phone-number check reads
     * showInternalCalls. hours reads displayType. custom_date_column reads direction. An absent or
     * empty key leaves its field as the base mapper left it, apart from these defaults:
     * showDetails 0, causeCodeSource -1, displayType "count", hours 1 to 23 and coverage 99. Most
     * integer lists use bare Integer.parseInt, so a non-numeric entry there ends the call with
     * NumberFormatException instead of BadRequestException.
     */
    @Override
    public CallListReportNuxtRequest map(Map<String, String> mapForm) throws BadRequestException {
        // The bundle is resolved before any parsing so that every BadRequestException below can
        // carry a localized message. The user's locale string is used as the language of the
        // Locale. With no request context, English is used.
        ResourceBundle bundle = null;
        // Gathers the output of all nine custom CDR field keys further down. It starts empty, so
        // it is attached to the request only when at least one key adds entries.
        List<CdrFieldNuxt> cdrFieldList = new ArrayList<>();
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        // Runs the shared mapping first. Everything below adds to or overrides the request it
        // returns.
        CallListReportNuxtRequest request = super.map(mapForm);
        if (Objects.nonNull(mapForm.get("top")) && StringUtils.hasLength(mapForm.get("top")))
            request.setTop(Integer.parseInt(mapForm.get("top")));

        // The parsed direction is read again near the end, where any value other than 1 blocks
        // "cost" as a custom date column.
        if (Objects.nonNull(mapForm.get("direction")) && StringUtils.hasLength(mapForm.get("direction")))
            request.setDirection(Integer.parseInt(mapForm.get("direction")));

        // Entries are not trimmed. "1,3,5" gives [1, 3, 5], but "1, 3" fails on " 3" with
        // NumberFormatException.
        if (Objects.nonNull(mapForm.get("days")) && StringUtils.hasLength(mapForm.get("days"))) {
            String splittedDayList[] = String.valueOf(mapForm.get("days")).split(",");
            List<Integer> dayList = new ArrayList<>();
            Arrays.stream(splittedDayList).toList().forEach(days -> dayList.add(Integer.parseInt(days)));
            request.setDays(dayList);
        }

        if (Objects.nonNull(mapForm.get("call_status")) && StringUtils.hasLength(mapForm.get("call_status"))) {
            String splittedCallStatusList[] = String.valueOf(mapForm.get("call_status")).split(",");
            List<Integer> callStatusList = new ArrayList<>();
            Arrays.stream(splittedCallStatusList).toList().forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));
            request.setCallStatus(callStatusList);
        }

        // The greater-than-zero test parses the trimmed value. For example, "2" switches internal
        // calls on and stores 2 as the value, while "0" leaves both fields untouched.
        if (Objects.nonNull(mapForm.get("show_internal_calls")) && StringUtils.hasLength(mapForm.get("show_internal_calls")) && Integer.parseInt(mapForm.get("show_internal_calls").trim()) > 0) {
            request.setShowInternalCalls(Boolean.TRUE);
            request.setInternalCallValue(Integer.valueOf(mapForm.get("show_internal_calls")));
        }
        // When the key is missing or empty, showDetails is set to 0 explicitly instead of being
        // left to the base mapper.
        if (Objects.nonNull(mapForm.get("show_details")) && !StringUtils.isEmpty(mapForm.get("show_details"))) {
            request.setShowDetails(Integer.parseInt(mapForm.get("show_details")));
        } else {
            request.setShowDetails(0);
        }
        if (Objects.nonNull(mapForm.get("show_percentages")) && !StringUtils.isEmpty(mapForm.get("show_percentages"))) {
            request.setShowPercentages(Integer.parseInt(mapForm.get("show_percentages")));
        }

        // For the "vcr" login type, internal calls are switched on with value 1 only when the form
        // says nothing about them. An explicit "0" is kept. This has to run after the
        // show_internal_calls step so that it fills only the gap that step leaves.
        if (ContextManager.get()!=null && StringUtils.hasLength(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("vcr")){
            if (Objects.isNull(mapForm.get("show_internal_calls")) || !StringUtils.hasLength(mapForm.get("show_internal_calls"))) {
                request.setShowInternalCalls(Boolean.TRUE);
                request.setInternalCallValue(Integer.valueOf(1));
            }
        }

        // Only a value that trims to exactly "1" enables group calls. "0", "true" or "2" leave the
        // flag as the base mapper set it.
        if (Objects.nonNull(mapForm.get("include_group_calls")) && StringUtils.hasLength(mapForm.get("include_group_calls")) && mapForm.get("include_group_calls").trim().equals("1")) {
            request.setIncludeGroupCalls(Boolean.TRUE);
        }

        // ReportHelper.rangeParser returns an empty list when it cannot read the text, and that
        // case is rejected here. Otherwise the first two entries become the minimum and maximum,
        // so a non-empty result has to hold at least two entries. The raw text is also kept on the
        // request.
        if (Objects.nonNull(mapForm.get("call_duration")) && StringUtils.hasLength(mapForm.get("call_duration"))) {
            request.setCallDuration(mapForm.get("call_duration"));
            List<String> data = ReportHelper.rangeParser(request.getCallDuration());
            if (data.size() == 0) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setCallDurationMin(data.get(0));
            request.setCallDurationMax(data.get(1));
        }
        // Same range handling as call_duration: an empty parser result is rejected, and otherwise
        // entries 0 and 1 become the minimum and maximum response time.
        if (Objects.nonNull(mapForm.get("response_time")) && StringUtils.hasLength(mapForm.get("response_time"))) {
            request.setResponseTime(mapForm.get("response_time"));
            List<String> data = ReportHelper.rangeParser(request.getResponseTime());
            if (data.size() == 0) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setResponseTimeMin(data.get(0));
            request.setResponseTimeMax(data.get(1));
        }

        // Same range handling again, here for the duration-of-use bounds.
        if (Objects.nonNull(mapForm.get("duration_use")) && StringUtils.hasLength(mapForm.get("duration_use"))) {
            request.setDurationUse(mapForm.get("duration_use"));
            List<String> data = ReportHelper.rangeParser(request.getDurationUse());
            if (data.size() == 0) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setDurationUseMin(data.get(0));
            request.setDurationUseMax(data.get(1));
        }

        // This step has to run before unit_type, because the "person" case below reads and may
        // rewrite the sort column set here.
        if (Objects.nonNull(mapForm.get("sort_col")) && !StringUtils.isEmpty(mapForm.get("sort_col"))) {
            request.setSortCol(mapForm.get("sort_col"));
        }

        // A numeric unit_type is stored as given, so "7" stays 7. A name is translated instead:
        // company 4, site 3, department 2, person 1, and anything else 0. For example, "site"
        // gives 3 and "team" gives 0.
        if(Objects.nonNull(mapForm.get("unit_type")) && StringUtils.hasLength(mapForm.get("unit_type"))){
            String unitType = mapForm.get("unit_type");
            try {
                Integer unit = Integer.parseInt(mapForm.get("unit_type"));
                request.setUnitType(unit);
            }catch(NumberFormatException e) {
                switch (unitType) {
                    case "company":
                        request.setUnitType(4);
                        break;
                    case "site":
                        request.setUnitType(3);
                        break;
                    case "department":
                        request.setUnitType(2);
                        break;
                    // Only the word "person" renames the sort column "callcount" to "callleg". A
                    // numeric "1" sets the same unit type but keeps the sort column as it is.
                    case "person":
                        request.setUnitType(1);
                        if (Objects.nonNull(mapForm.get("sort_col")) && StringUtils.hasLength(mapForm.get("sort_col"))
                                && request.getSortCol().equals("callcount")) request.setSortCol("callleg");
                        break;
                    default:
                        request.setUnitType(0);
                        break;
                }
            }

        }

        // Each comma-separated prefix has '*' rewritten to '%' and '?' to '_', the SQL LIKE
        // wildcards. For example, "0212*,05??" becomes ["0212%", "05__"].
        if(Objects.nonNull(mapForm.get("phone_prefix")) && !StringUtils.isEmpty(mapForm.get("phone_prefix"))) {
            String[] splitPhonePrefix = mapForm.get("phone_prefix").split(",");;
            List<String> phonePrefixList = new ArrayList<>();
            for(String phonePrefix : splitPhonePrefix) {
                phonePrefix = phonePrefix.replace("*", "%");
                phonePrefix = phonePrefix.replace("?", "_");
                phonePrefixList.add(phonePrefix);
            }
            request.setPhonePrefixes(phonePrefixList);
        }

        // Each comma-separated entry becomes one PhoneNumber. The raw entry is kept as fullNumber.
        // The first matching branch below decides how the entry is cut into country code, area
        // code and local number, in this order: rejected forms, parentheses, dashes, international
        // prefix, ten characters, and finally the whole entry as the local number.
        if (Objects.nonNull(mapForm.get("phone_number")) && StringUtils.hasLength(mapForm.get("phone_number"))) {
            String splittedPhoneNumbers[] = String.valueOf(mapForm.get("phone_number")).split(",");
            List<PhoneNumber> phoneNumbers = new ArrayList<>();
            // A leading '!' negates the filter and is carried over to each extracted part of the number
            for (int i = 0; i < splittedPhoneNumbers.length; i++) {
                PhoneNumber number = new PhoneNumber();
                number.setFullNumber(splittedPhoneNumbers[i]);
                // Keeps only digits, parentheses, '+', '-' and '*', so spaces, letters, '?' and
                // the leading '!' are dropped. For example, "!+90 (212) 555-1234" becomes
                // "+90(212)555-1234". The dash and international branches work on this text. The
                // parentheses, ten-character and fallback branches use the raw entry instead.
                String parsedPhoneNumber = splittedPhoneNumbers[i].replaceAll("[^\\d()+\\-*]", "");
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                // Rejects the whole request when the cleaned text has more than one '+' (as in
                // "++90"), a '+' anywhere but first (as in "90+212"), or two dashes in a row.
                if ((parsedPhoneNumber.contains("+") && Arrays.stream(parsedPhoneNumber.chars().toArray()).filter(c -> c == '+').count() > 1 && parsedPhoneNumber.startsWith("+")) ||
                        (parsedPhoneNumber.contains("+") && !parsedPhoneNumber.startsWith("+"))|| parsedPhoneNumber.contains("--")) {
                    number.setTelNo("");
                    number.setAreaCode("");
                    number.setCountryCode("");
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                } else if ((splittedPhoneNumbers[i].contains("(") && splittedPhoneNumbers[i].contains(")"))) {
                    int countryCodeLimit = splittedPhoneNumbers[i].indexOf("(");
                    int areaCodeLimit = splittedPhoneNumbers[i].indexOf(")");
                    // When '(' is the first character, there is no country part, so "(212)
                    // 5551234" gets an empty country code.
                    if (countryCodeLimit > 0) {
                        // With a '+', the country code runs from the last '+' up to '('. For
                        // example, "!+90 (212) 5551234" takes "+90 ", trims it, drops the plus and
                        // adds back the negation to give "!90". The same entry then gives area
                        // "!212" and local "!5551234".
                        if (splittedPhoneNumbers[i].contains("+")) {
                            String countryCode = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + splittedPhoneNumbers[i].substring(splittedPhoneNumbers[i].lastIndexOf("+"), countryCodeLimit).trim().replace("+", "") :
                                    splittedPhoneNumbers[i].substring(splittedPhoneNumbers[i].lastIndexOf("+"), countryCodeLimit).trim().replace("+", "");
                            // A part that is only "!" or holds more than one '!' is cleared. This
                            // happens when the negation marker sits inside the cut text and is
                            // then prefixed again. For example, "!(212) 555" cuts "!" before '(',
                            // which becomes "!!" and so an empty country code.
                            number.setCountryCode(countryCode.equals("!") || Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : countryCode);
                        } else {
                            // Without a '+', everything before '(' counts as the country code,
                            // with any stray plus removed.
                            String countryCode = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + splittedPhoneNumbers[i].substring(0, countryCodeLimit).trim().replace("+", "") :
                                    splittedPhoneNumbers[i].substring(0, countryCodeLimit).trim().replace("+", "");
                            number.setCountryCode(countryCode.equals("!") || Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : countryCode);
                        }
                    } else {
                        number.setCountryCode("");
                    }
                    if (areaCodeLimit == -1) {
                        String telNo = splittedPhoneNumbers[i].startsWith("!") ?
                                "!" + splittedPhoneNumbers[i].substring(countryCodeLimit + 1).trim() :
                                splittedPhoneNumbers[i].substring(countryCodeLimit + 1).trim();
                        number.setTelNo(telNo.equals("!") || Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : telNo);
                        number.setAreaCode("");
                    } else {
                        // The area code is the trimmed text between the parentheses. The local
                        // number is the trimmed rest after ')', and any dashes or inner spaces
                        // stay in it. For example, "(212) 555-1234" gives local number "555-1234".
                        String areaCode = splittedPhoneNumbers[i].startsWith("!") ?
                                "!" + splittedPhoneNumbers[i].substring(countryCodeLimit + 1, areaCodeLimit).trim() :
                                splittedPhoneNumbers[i].substring(countryCodeLimit + 1, areaCodeLimit).trim();
                        String telNo = splittedPhoneNumbers[i].startsWith("!") ?
                                "!" + splittedPhoneNumbers[i].substring(areaCodeLimit + 1).trim() : splittedPhoneNumbers[i].substring(areaCodeLimit + 1).trim();
                        number.setAreaCode(areaCode.equals("!") || Arrays.stream(areaCode.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : areaCode);
                        number.setTelNo(telNo.equals("!") || Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : telNo);
                    }
                } else if (parsedPhoneNumber.contains("-")) {
                    int firstDashIndex = parsedPhoneNumber.indexOf("-");
                    int secondDashIndex = parsedPhoneNumber.indexOf("-", firstDashIndex + 1);
                    // When there is only one dash, indexOf returns -1 for the second one, so the
                    // test fails and the two-part branch runs. Adjacent dashes were already
                    // rejected above, so any second dash found here is at least two positions
                    // after the first. For example, "+90-212-5551234" gives country "90", area
                    // "212" and local "5551234".
                    if (secondDashIndex > firstDashIndex + 1) {
                        String telNo = splittedPhoneNumbers[i].startsWith("!") ? "!" + parsedPhoneNumber.substring(secondDashIndex + 1).trim() : parsedPhoneNumber.substring(secondDashIndex + 1).trim();
                        String countryCode = splittedPhoneNumbers[i].startsWith("!") ? "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+", "") : parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+", "");
                        String areaCode = splittedPhoneNumbers[i].startsWith("!") ? "!" + parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim() : parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim();
                        number.setTelNo(telNo.equals("!") || Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : telNo);
                        number.setCountryCode(countryCode.equals("!") || Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : countryCode);
                        number.setAreaCode(areaCode.equals("!") || Arrays.stream(areaCode.chars().toArray()).filter(c -> c == '!').count() > 1 ? "" : areaCode);
                    } else {
                        // With a '+', the part before the dash is taken as the country code and
                        // the part after it as the area code, and the local number stays empty.
                        if (parsedPhoneNumber.contains("+")) {
                            String countryCode = splittedPhoneNumbers[i].startsWith("!") ? "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim() : parsedPhoneNumber.substring(0, firstDashIndex).trim();
                            String areaCode = splittedPhoneNumbers[i].startsWith("!") ? "!" + parsedPhoneNumber.substring(firstDashIndex + 1).trim() : parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                            number.setCountryCode(countryCode);
                            number.setAreaCode(areaCode);
                            number.setTelNo("");
                        } else {
                            String telNo = splittedPhoneNumbers[i].startsWith("!") ? "!" + parsedPhoneNumber.substring(firstDashIndex + 1).trim() : parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                            String areaCode = splittedPhoneNumbers[i].startsWith("!") ? "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim() : parsedPhoneNumber.substring(0, firstDashIndex).trim();
                            number.setTelNo(telNo);
                            number.setAreaCode(areaCode);
                            number.setCountryCode("");
                        }
                    }
                    // Further dashes can remain in the local part, as in "90-212-555-1234", which
                    // leaves "555-1234". They are stripped here to give "5551234".
                    if (number.getTelNo().contains("-")) {
                        String telNo = number.getTelNo().replace("-", "");
                        number.setTelNo(telNo);
                    }
                } else if (parsedPhoneNumber.startsWith("+") || parsedPhoneNumber.startsWith("00")) {
                    String countryCode = "";
                    String areaCode = "";
                    String numberf = "";
                    try {
                        // getCountryCode gives the numeric calling code.
                        // getNationalSignificantNumber gives the national number. The national
                        // destination code length then splits that into area and local parts. For
                        // example, with a length of 3, "2125551234" becomes area "212" and local
                        // "5551234".
                        Phonenumber.PhoneNumber phoneNumber =
                                phoneNumberUtil.parse(parsedPhoneNumber, new Locale("tr", "TR").getCountry());
                        countryCode = String.valueOf(phoneNumber.getCountryCode());
                        numberf = phoneNumberUtil.getNationalSignificantNumber(phoneNumber);
                        // A trailing '*' wildcard from the input is not part of the parsed number.
                        // It is added back to the national number before the split, so it ends up
                        // at the end of the local part.
                        if (parsedPhoneNumber.endsWith("*") || parsedPhoneNumber.endsWith("?")) {
                            numberf = numberf + (parsedPhoneNumber.endsWith("*") ? "*" : "?");
                        }
                        int nationalDestinationCodeLength = phoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
                        areaCode = numberf.substring(0, nationalDestinationCodeLength);
                        numberf = numberf.substring(nationalDestinationCodeLength);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                    // Cleaned text of five characters or fewer is treated as a country code alone.
                    // For example, "+90" gives country "90" with empty area and local parts.
                    // Longer text uses the parsed parts.
                    if (parsedPhoneNumber.length() > 5) {
                        if (splittedPhoneNumbers[i].startsWith("!")) {
                            number.setTelNo("!" + numberf);
                            number.setCountryCode("!" + countryCode);
                            number.setAreaCode("!" + areaCode);
                        } else {
                            number.setTelNo(numberf);
                            number.setCountryCode(countryCode);
                            number.setAreaCode(areaCode);
                        }
                    } else {
                        if (splittedPhoneNumbers[i].startsWith("!")) {
                            number.setCountryCode("!" + parsedPhoneNumber.trim().replace("+", ""));
                            number.setTelNo("");
                            number.setAreaCode("");
                        } else {
                            number.setCountryCode(parsedPhoneNumber.trim().replace("+", ""));
                            number.setTelNo("");
                            number.setAreaCode("");
                        }
                    }
                } else if (number.getFullNumber().length() == 10) {
                    String areaCode = number.getFullNumber().substring(0, 3);
                    String telNo = number.getFullNumber().substring(3);
                    number.setCountryCode("");
                    number.setAreaCode(areaCode);
                    number.setTelNo(telNo);
                } else {
                    number.setCountryCode("");
                    number.setAreaCode("");
                    number.setTelNo(number.getFullNumber());
                }

                // A part is suspect when it is a single character, or starts with '!' and holds
                // more than one '!'. A suspect part fails if it does not match the pattern.
                // Because && binds tighter than ||, the exemption for shown internal calls applies
                // only to the local-number test. A failing country or area part rejects the
                // request in every case. For example, the entry "x" becomes local number "x",
                // fails the pattern and is rejected unless internal calls are shown, while "5" or
                // "*" pass.
                if (((number.getCountryCode().startsWith("!") && Arrays.stream(number.getCountryCode().chars().toArray()).filter(c -> c == '!').count() > 1 ||
                        number.getCountryCode().length() == 1) &&
                        !number.getCountryCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$"))
                        ||
                        ((number.getAreaCode().startsWith("!") && Arrays.stream(number.getAreaCode().chars().toArray()).filter(c -> c == '!').count() > 1 ||
                                number.getAreaCode().length() == 1) &&
                                !number.getAreaCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$"))
                        ||
                        ((number.getTelNo().startsWith("!") && Arrays.stream(number.getTelNo().chars().toArray()).filter(c -> c == '!').count() > 1 ||
                                number.getTelNo().length() == 1) &&
                                !number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$"))
                        &&
                        !request.isShowInternalCalls()) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                phoneNumbers.add(number);
            }
            request.setPhoneNumbers(phoneNumbers);
        }

        // Phone descriptions get the same wildcard rewrite as prefixes. For example, "Sales*"
        // becomes "Sales%".
        if (Objects.nonNull(mapForm.get("phone_description")) && !StringUtils.isEmpty(mapForm.get("phone_description"))) {
            String[] splitPhoneDescription = mapForm.get("phone_description").split(",");
            List<String> phoneDescriptionList = new ArrayList<>();
            for (String phoneDescription : splitPhoneDescription) {
                phoneDescription = phoneDescription.replace("*", "%");
                phoneDescription = phoneDescription.replace("?", "_");
                phoneDescriptionList.add(phoneDescription);
            }
            request.setPhoneDescriptions(phoneDescriptionList);
        }

        // -1 is stored when no cause code source is given, so the field is always set after this
        // step.
        if (Objects.nonNull(mapForm.get("cause_code_source")) && StringUtils.hasLength(mapForm.get("cause_code_source"))) {
            request.setCauseCodeSource(Integer.parseInt(mapForm.get("cause_code_source")));
        } else {
            request.setCauseCodeSource(-1);
        }

        // Communication types stay as untrimmed strings and are not converted to numbers.
        if (Objects.nonNull(mapForm.get("communication_type")) && StringUtils.hasLength(mapForm.get("communication_type"))) {
            String[] splittedCommunicationTypeList = String.valueOf(mapForm.get("communication_type")).split(",");
            request.setCommunicationType(new ArrayList<>(Arrays.asList(splittedCommunicationTypeList)));
        }

        if (Objects.nonNull(mapForm.get("transfer_status")) && StringUtils.hasLength(mapForm.get("transfer_status"))) {
            String[] splittedTransferStatusList = String.valueOf(mapForm.get("transfer_status")).split(",");
            List<Integer> transferStatusList = new ArrayList<>();
            Arrays.stream(splittedTransferStatusList).toList().forEach(transferStatus -> transferStatusList.add(Integer.parseInt(transferStatus)));
            request.setTransferStatus(transferStatusList);
        }

        // Countries and cities are kept as raw, untrimmed strings.
        if (Objects.nonNull(mapForm.get("country")) && StringUtils.hasLength(mapForm.get("country"))) {
            String splittedCountryList[] = String.valueOf(mapForm.get("country")).split(",");
            request.setCountries(new ArrayList<>(Arrays.asList(splittedCountryList)));
        }

        if (Objects.nonNull(mapForm.get("city")) && StringUtils.hasLength(mapForm.get("city"))) {
            String splittedCityList[] = String.valueOf(mapForm.get("city")).split(",");
            request.setCities(new ArrayList<>(Arrays.asList(splittedCityList)));
        }

        if (Objects.nonNull(mapForm.get("call_direction")) && StringUtils.hasLength(mapForm.get("call_direction"))) {
            String[] splittedCallDirectionList = String.valueOf(mapForm.get("call_direction")).split(",");
            List<Integer> callDirectionList = new ArrayList<>();
            Arrays.stream(splittedCallDirectionList).toList().forEach(callDirection -> callDirectionList.add(Integer.parseInt(callDirection)));
            request.setCallDirections(callDirectionList);
        }

        // Apache Commons isEmpty is used here instead of Spring's helper. For a non-null value,
        // both treat only the empty string as empty.
        if (Objects.nonNull(mapForm.get("directory")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("directory"))) {
            String splittedDirectoryList[] = String.valueOf(mapForm.get("directory")).split(",");
            List<Integer> directoryList = new ArrayList<>();
            Arrays.stream(splittedDirectoryList).toList().forEach(directory -> directoryList.add(Integer.parseInt(directory)));
            request.setDirectories(directoryList);
        }

        // Each comma-separated value becomes a CauseCode. The exclude flag is 1 only when "except"
        // is exactly "1", and 0 otherwise.
        if (Objects.nonNull(mapForm.get("cause_code")) && StringUtils.hasLength(mapForm.get("cause_code"))) {
            String splittedCauseCodeList[] = mapForm.get("cause_code").split(",");
            List<CauseCode> causeCodeList = new ArrayList<>();
            Arrays.stream(splittedCauseCodeList).forEach(
                    causeCode1 -> causeCodeList.add(CauseCode.builder().value(causeCode1).build())
            );
            request.setCauseCode(CauseCodeExpect.builder()
                    .except(Objects.nonNull(mapForm.get("except")) && Objects.equals("1", mapForm.get("except")) ? 1 : 0 )
                    .causeCodes(causeCodeList)
                    .build());

            // Each code must be "*", "0", or a positive integer with an optional leading '+' and
            // no leading zero. For example, "16,*,+31" passes, while "016" or "abc" fails with ":
            // cause_code" added to the message.
            for (CauseCode causeCode : request.getCauseCode().getCauseCodes()) {
                if(!causeCode.getValue().matches("^(\\*|0|\\+?[1-9]\\d*)$")) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set").concat(": cause_code") );
                }
            }

        }

        if (Objects.nonNull(mapForm.get("hunt")) && StringUtils.hasLength(mapForm.get("hunt"))) {
            String[] splittedHuntList = String.valueOf(mapForm.get("hunt")).split(",");
            List<Integer> huntGroupList = new ArrayList<>();
            Arrays.stream(splittedHuntList).toList().forEach(hunt -> huntGroupList.add(Integer.parseInt(hunt)));
            request.setHunts(huntGroupList);
        }

        if (Objects.nonNull(mapForm.get("call_source")) && StringUtils.hasLength(mapForm.get("call_source"))) {
            String[] splittedCallSourceList = String.valueOf(mapForm.get("call_source")).split(",");
            List<Integer> callSourceList = new ArrayList<>();
            Arrays.stream(splittedCallSourceList).toList().forEach(callSource -> callSourceList.add(Integer.parseInt(callSource)));
            request.setCallSources(callSourceList);
        }

        // The call id is passed through as an opaque string with no parsing.
        if (Objects.nonNull(mapForm.get("pbx_call_id")) && StringUtils.hasLength(mapForm.get("pbx_call_id")) && !mapForm.get("pbx_call_id").equals("")) {
            request.setPbxCallId(mapForm.get("pbx_call_id"));
        }

        if (Objects.nonNull(mapForm.get("port")) && StringUtils.hasLength(mapForm.get("port"))) {
            String[] splittedPortList = String.valueOf(mapForm.get("port")).split(",");
            List<Integer> portList = new ArrayList<>();
            Arrays.stream(splittedPortList).toList().forEach(port -> portList.add(Integer.parseInt(port)));
            request.setPorts(portList);
        }

        if (Objects.nonNull(mapForm.get("port_group")) && StringUtils.hasLength(mapForm.get("port_group"))) {
            String[] splittedPortGroupList = String.valueOf(mapForm.get("port_group")).split(",");
            List<Integer> portGroupList = new ArrayList<>();
            Arrays.stream(splittedPortGroupList).toList().forEach(portGroup -> portGroupList.add(Integer.parseInt(portGroup)));
            request.setPortGroups(portGroupList);
        }

        // Any non-empty value switches this flag on, including "0". It is set to false only when
        // the key is missing or empty, so it is always written.
        request.setShowZerosOnly(Objects.nonNull(mapForm.get("show_zero_calls_only")) && StringUtils.hasLength(mapForm.get("show_zero_calls_only")));

        if (Objects.nonNull(mapForm.get("contact_status")) && !StringUtils.isEmpty(mapForm.get("contact_status")) ) {
            String[] splittedContactStatusList = String.valueOf(mapForm.get("contact_status")).split(",");
            List<Integer> contactStatusList = new ArrayList<>();
            Arrays.stream(splittedContactStatusList).toList().forEach(contactStatus -> contactStatusList.add(Integer.parseInt(contactStatus)));
            request.setContactStatus(contactStatusList);
        }

        // "1" sets the flag to true and any other non-empty value sets it to false. When the key
        // is absent, the base mapper's value is kept.
        if (Objects.nonNull(mapForm.get("hide_repeated_missed")) && StringUtils.hasLength(mapForm.get("hide_repeated_missed"))) {
            request.setIsOnlyUser1st((mapForm.get("hide_repeated_missed").equals("1")));
        }

        if(Objects.nonNull(mapForm.get("header_id")) && StringUtils.hasLength(mapForm.get("header_id"))){
            String[] splittedHeaderList = String.valueOf(mapForm.get("header_id")).split(",");
            request.setNoteHeader(new ArrayList<>(Arrays.asList(splittedHeaderList)));
        }

        // Notes get only the '*' to '%' rewrite. A '?' is passed through unchanged.
        if(Objects.nonNull(mapForm.get("note")) && StringUtils.hasLength(mapForm.get("note"))){
            String[] splittedNoteList = String.valueOf(mapForm.get("note")).split(",");
            Arrays.setAll(splittedNoteList,
                    idx -> splittedNoteList[idx].replace("*","%")
            );
            request.setNoteBody(new ArrayList<>(Arrays.asList(splittedNoteList)));
        }


        // Defaults to "count". This must run before hours, which compares the display type with
        // "average_count".
        if (Objects.nonNull(mapForm.get("display_type")) && StringUtils.hasLength(mapForm.get("display_type"))) {
            request.setDisplayType(mapForm.get("display_type"));
        }else{
            request.setDisplayType("count");
        }

        // Each of the nine custom CDR field keys is split on commas and handed to
        // ReportHelper.setCdrCustomFieldNuxt along with the key name. Its results are appended to
        // cdrFieldList in key order, CHARA to CHARG and then NUMBERA and NUMBERB. An
        // InvalidParameterException from the helper becomes a BadRequestException with the same
        // message.
        if (Objects.nonNull(mapForm.get("CDRFIELDCHARA")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDCHARA"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDCHARA")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDCHARA"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDCHARB")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDCHARB"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDCHARB")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDCHARB"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDCHARC")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDCHARC"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDCHARC")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDCHARC"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDCHARD")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDCHARD"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDCHARD")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDCHARD"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDCHARE")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDCHARE"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDCHARE")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDCHARE"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDCHARF")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDCHARF"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDCHARF")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDCHARF"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDCHARG")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDCHARG"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDCHARG")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDCHARG"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDNUMBERA")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDNUMBERA"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDNUMBERA")).split(",");
            try {
                cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDNUMBERA"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        if (Objects.nonNull(mapForm.get("CDRFIELDNUMBERB")) && !StringUtils.isEmpty(mapForm.get("CDRFIELDNUMBERB"))) {
            String splitCustomField[] = String.valueOf(mapForm.get("CDRFIELDNUMBERB")).split(",");
            try {
             cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField, "CDRFIELDNUMBERB"));
            } catch (InvalidParameterException e) {
                throw  new BadRequestException(e.getMessage());
            }
        }
        // cdrFieldList is always non-null, so in practice only the emptiness test decides. Without
        // any custom field input, the base mapper's value stays.
        if(Objects.nonNull(cdrFieldList) && !cdrFieldList.isEmpty()){
            request.setCustomFieldNuxt(cdrFieldList);
        }

        // Unlike the other integer lists, non-numeric hours give a BadRequestException. The list
        // is sorted ascending, so "14,9,10" becomes [9, 10, 14]. specialHours is true only when
        // the display type equals "average_count", ignoring case.
        if (Objects.nonNull(mapForm.get("hours")) && StringUtils.hasLength(mapForm.get("hours"))) {
            String[] splittedHourList = String.valueOf(mapForm.get("hours")).split(",");
            List<Integer> hourList = new ArrayList<>();
            try {
                Arrays.stream(splittedHourList).toList().forEach(hour -> hourList.add(Integer.parseInt(hour)));
            }catch(NumberFormatException e){
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            Collections.sort(hourList);

            request.setHourList(hourList);
            request.setSpecialHours(request.getDisplayType().equalsIgnoreCase("average_count"));
        }else{
            // The default covers hours 1 to 23, 23 values without 0. Arrays.asList returns a
            // fixed-size list, so code that later adds to it would throw.
            request.setHourList(Arrays.asList(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23));
            request.setSpecialHours(false);
        }

        // Coverage defaults to 99 when absent. A non-numeric value throws NumberFormatException
        // from parseFloat.
        if (Objects.nonNull(mapForm.get("coverage")) && StringUtils.hasLength(mapForm.get("coverage"))) {
            request.setCoverage(Float.parseFloat(mapForm.get("coverage")));
        } else {
            request.setCoverage(99f);
        }
        
        // Each comma-separated entry must contain '/' separating start and end. An entry without
        // it fails with ArrayIndexOutOfBoundsException on index 1.
        if (Objects.nonNull(mapForm.get("date_ranges")) && !mapForm.get("date_ranges").isEmpty()) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (String dateRangeStr : mapForm.get("date_ranges").split(",")) {
                DateRange dateRange = new DateRange();

                // Lengths are checked before trimming. An 11-character start is trimmed and padded
                // with " 00:00:00", and a 17-character start gets ":00". An end of those lengths
                // gets " 23:59:59" or ":59", so each range covers whole days or whole minutes. Any
                // other length leaves that date unset.
                if (dateRangeStr.split("/")[0].length() == 11) {
                    dateRange.setStartDate(dateRangeStr.split("/")[0].trim().concat(" 00:00:00"));
                } else if (dateRangeStr.split("/")[0].length() == 17) {
                    dateRange.setStartDate(dateRangeStr.split("/")[0].trim().concat(":00"));
                }

                if (dateRangeStr.split("/")[1].length() == 11) {
                    dateRange.setEndDate(dateRangeStr.split("/")[1].trim().concat(" 23:59:59"));
                } else if (dateRangeStr.split("/")[1].length() == 17) {
                    dateRange.setEndDate(dateRangeStr.split("/")[1].trim().concat(":59"));
                }

                dateRangeList.add(dateRange);

            }
            request.setDateRanges(dateRangeList);
        }
        if (Objects.nonNull(mapForm.get("caller_unit")) && !StringUtils.isEmpty(mapForm.get("caller_unit"))) {
            request.setCallerUnit(mapForm.get("caller_unit"));
        }
        if (Objects.nonNull(mapForm.get("callee_unit")) && !StringUtils.isEmpty(mapForm.get("callee_unit"))) {
            request.setCalleeUnit(mapForm.get("callee_unit"));
        }

        // Caller and callee organisation, extension, user-type and location filters are read only
        // when subscribers is null or anything but 2. With subscribers equal to 2, all of those
        // keys are ignored.
        if(!Objects.nonNull(request.getSubscribers()) || request.getSubscribers().shortValue() != 2) {

            // Caller company ids are parsed as integers. The matching "_src" keys that follow keep
            // text values with '*' rewritten to '%'.
            if(Objects.nonNull(mapForm.get("caller_company")) && StringUtils.hasLength(mapForm.get("caller_company"))){
                String[] splittedCompanyIdList = String.valueOf(mapForm.get("caller_company")).split(",");
                List<Integer> companyIdList = new ArrayList<>();
                Arrays.stream(splittedCompanyIdList).toList().forEach(companyId -> companyIdList.add(Integer.parseInt(companyId)));
                request.setCompaniesStarter(companyIdList);
            }

            if(Objects.nonNull(mapForm.get("caller_company_src")) && StringUtils.hasLength(mapForm.get("caller_company_src"))){
                String splittedCompanySrcList[] = String.valueOf(mapForm.get("caller_company_src")).split(",");
                Arrays.setAll(splittedCompanySrcList,
                        idx -> splittedCompanySrcList[idx].replace("*","%")
                );
                request.setCompanySrcStarter(new ArrayList<>(Arrays.asList(splittedCompanySrcList)));
            }

            if(Objects.nonNull(mapForm.get("caller_site")) && StringUtils.hasLength(mapForm.get("caller_site"))){
                String[] splittedSiteIdList = String.valueOf(mapForm.get("caller_site")).split(",");
                List<Integer> siteIdList = new ArrayList<>();
                Arrays.stream(splittedSiteIdList).toList().forEach(siteId -> siteIdList.add(Integer.parseInt(siteId)));
                request.setSitesStarter(siteIdList);
            }

            if(Objects.nonNull(mapForm.get("caller_site_src")) && StringUtils.hasLength(mapForm.get("caller_site_src"))){
                String splittedSiteSrcList[] = String.valueOf(mapForm.get("caller_site_src")).split(",");
                Arrays.setAll(splittedSiteSrcList,
                        idx -> splittedSiteSrcList[idx].replace("*","%")
                );
                request.setSiteSrcStarter(new ArrayList<>(Arrays.asList(splittedSiteSrcList)));
            }

            if(Objects.nonNull(mapForm.get("caller_department")) && StringUtils.hasLength(mapForm.get("caller_department"))){
                String[] splittedDepartmentIdList = String.valueOf(mapForm.get("caller_department")).split(",");
                List<Integer> departmentIdList = new ArrayList<>();
                Arrays.stream(splittedDepartmentIdList).toList().forEach(departmentId -> departmentIdList.add(Integer.parseInt(departmentId)));
                request.setDepartmentsStarter(departmentIdList);
            }

            if(Objects.nonNull(mapForm.get("caller_department_src")) && StringUtils.hasLength(mapForm.get("caller_department_src"))){
                String splittedDepartmentSrcList[] = String.valueOf(mapForm.get("caller_department_src")).split(",");
                Arrays.setAll(splittedDepartmentSrcList,
                        idx -> splittedDepartmentSrcList[idx].replace("*","%")
                );
                request.setDepartmentSrcStarter(new ArrayList<>(Arrays.asList(splittedDepartmentSrcList)));
            }

            if(Objects.nonNull(mapForm.get("caller_user")) && StringUtils.hasLength(mapForm.get("caller_user"))){
                String[] splittedUserIdList = String.valueOf(mapForm.get("caller_user")).split(",");
                List <Integer> userIdList = new ArrayList<>();
                Arrays.stream(splittedUserIdList).toList().forEach(userId -> userIdList.add(Integer.parseInt(userId)));
                request.setUsersStarter(userIdList);
            }

            if(Objects.nonNull(mapForm.get("caller_user_src")) && StringUtils.hasLength(mapForm.get("caller_user_src"))){
                String usf[] = String.valueOf(mapForm.get("caller_user_src")).split(",");
                Arrays.setAll(usf,
                        idx -> usf[idx].replace("*","%")
                );
                request.setUserSrcStarter(new ArrayList<>(Arrays.asList(usf)));
            }

            // The callee filters mirror the caller ones and fill the "End" fields instead of the
            // "Starter" fields.
            if(Objects.nonNull(mapForm.get("callee_company")) && StringUtils.hasLength(mapForm.get("callee_company"))){
                String[] splittedCompanyIdList = String.valueOf(mapForm.get("callee_company")).split(",");
                List<Integer> companyIdList = new ArrayList<>();
                Arrays.stream(splittedCompanyIdList).toList().forEach(companyId -> companyIdList.add(Integer.parseInt(companyId)));
                request.setCompaniesEnd(companyIdList);
            }

            if(Objects.nonNull(mapForm.get("callee_company_src")) && StringUtils.hasLength(mapForm.get("callee_company_src"))){
                String splittedCompanySrcList[] = String.valueOf(mapForm.get("callee_company_src")).split(",");
                Arrays.setAll(splittedCompanySrcList,
                        idx -> splittedCompanySrcList[idx].replace("*","%")
                );
                request.setCompanySrcEnd(new ArrayList<>(Arrays.asList(splittedCompanySrcList)));
            }

            if(Objects.nonNull(mapForm.get("callee_site")) && StringUtils.hasLength(mapForm.get("callee_site"))){
                String[] splittedSiteIdList = String.valueOf(mapForm.get("callee_site")).split(",");
                List<Integer> siteIdList = new ArrayList<>();
                Arrays.stream(splittedSiteIdList).toList().forEach(siteId -> siteIdList.add(Integer.parseInt(siteId)));
                request.setSitesEnd(siteIdList);
            }

            if(Objects.nonNull(mapForm.get("callee_site_src")) && StringUtils.hasLength(mapForm.get("callee_site_src"))){
                String splittedSiteSrcList[] = String.valueOf(mapForm.get("callee_site_src")).split(",");
                Arrays.setAll(splittedSiteSrcList,
                        idx -> splittedSiteSrcList[idx].replace("*","%")
                );
                request.setSiteSrcEnd(new ArrayList<>(Arrays.asList(splittedSiteSrcList)));
            }

            if(Objects.nonNull(mapForm.get("callee_department")) && StringUtils.hasLength(mapForm.get("callee_department"))){
                String[] splittedDepartmentIdList = String.valueOf(mapForm.get("callee_department")).split(",");
                List<Integer> departmentIdList = new ArrayList<>();
                Arrays.stream(splittedDepartmentIdList).toList().forEach(departmentId -> departmentIdList.add(Integer.parseInt(departmentId)));
                request.setDepartmentsEnd(departmentIdList);
            }

            if(Objects.nonNull(mapForm.get("callee_department_src")) && StringUtils.hasLength(mapForm.get("callee_department_src"))){
                String splittedDepartmentSrcList[] = String.valueOf(mapForm.get("callee_department_src")).split(",");
                Arrays.setAll(splittedDepartmentSrcList,
                        idx -> splittedDepartmentSrcList[idx].replace("*","%")
                );
                request.setDepartmentSrcEnd(new ArrayList<>(Arrays.asList(splittedDepartmentSrcList)));
            }

            if(Objects.nonNull(mapForm.get("callee_user")) && StringUtils.hasLength(mapForm.get("callee_user"))){
                String[] splittedUserIdList = String.valueOf(mapForm.get("callee_user")).split(",");
                List <Integer> userIdList = new ArrayList<>();
                Arrays.stream(splittedUserIdList).toList().forEach(userId -> userIdList.add(Integer.parseInt(userId)));
                request.setUsersEnd(userIdList);
            }

            if(Objects.nonNull(mapForm.get("callee_user_src")) && StringUtils.hasLength(mapForm.get("callee_user_src"))){
                String usf[] = String.valueOf(mapForm.get("callee_user_src")).split(",");
                Arrays.setAll(usf,
                        idx -> usf[idx].replace("*","%")
                );
                request.setUserSrcEnd(new ArrayList<>(Arrays.asList(usf)));
            }

            // Each comma-separated entry has runs of spaces collapsed and is trimmed, then split
            // again on whitespace, commas or semicolons. Duplicates are dropped only within one
            // entry. For example, "101 102;101" gives [101, 102], but "101,101" gives [101, 101].
            // A leading separator, as in ";101", yields an empty first element.
            if(Objects.nonNull(mapForm.get("caller_extension")) && StringUtils.hasLength(mapForm.get("caller_extension"))){
                String splittedExtensionsList[] = String.valueOf(mapForm.get("caller_extension")).split(",");
                List<String>  extensions = new ArrayList<>();
                for(String extension : splittedExtensionsList){
                    extension = extension.replaceAll("( +)" , " ").trim();
                    String[] ex = extension.split("[\\s,;]+");
                    if (ex.length != 0) {
                        extensions.addAll(Arrays.stream(ex).distinct().toList());
                    } else {
                        extensions.add(extension);
                    }
                }

                request.setExtensionsCaller(extensions);
            }

            // Same extension handling as for the caller side, stored as callee extensions.
            if(Objects.nonNull(mapForm.get("callee_extension")) && StringUtils.hasLength(mapForm.get("callee_extension"))){
                String splittedExtensionsList[] = String.valueOf(mapForm.get("callee_extension")).split(",");
                List<String>  extensions = new ArrayList<>();
                for(String extension : splittedExtensionsList){
                    extension = extension.replaceAll("( +)" , " ").trim();
                    String[] ex = extension.split("[\\s,;]+");
                    if (ex.length != 0) {
                        extensions.addAll(Arrays.stream(ex).distinct().toList());
                    } else {
                        extensions.add(extension);
                    }
                }
                request.setExtensionsCallee(extensions);
            }

            // User types are parsed as integers, caller side first and then callee.
            if(Objects.nonNull(mapForm.get("caller_user_type")) && StringUtils.hasLength(mapForm.get("caller_user_type"))){
                String[] splittedUserIdList = String.valueOf(mapForm.get("caller_user_type")).split(",");
                List <Integer> userIdList = new ArrayList<>();
                Arrays.stream(splittedUserIdList).forEach(userId -> userIdList.add(Integer.parseInt(userId)));
                request.setUserTypeCaller(userIdList);
            }

            if(Objects.nonNull(mapForm.get("callee_user_type")) && StringUtils.hasLength(mapForm.get("callee_user_type"))){
                String[] splittedUserIdList = String.valueOf(mapForm.get("callee_user_type")).split(",");
                List <Integer> userIdList = new ArrayList<>();
                Arrays.stream(splittedUserIdList).forEach(userId -> userIdList.add(Integer.parseInt(userId)));
                request.setUserTypeCallee(userIdList);
            }

            // Caller and callee countries and cities are kept as raw, untrimmed strings.
            if (Objects.nonNull(mapForm.get("caller_country")) && StringUtils.hasLength(mapForm.get("caller_country"))) {
                String splittedCallerCountryList[] = String.valueOf(mapForm.get("caller_country")).split(",");
                request.setCountriesCaller(new ArrayList<>(Arrays.asList(splittedCallerCountryList)));
            }

            if (Objects.nonNull(mapForm.get("caller_city")) && StringUtils.hasLength(mapForm.get("caller_city"))) {
                String splittedCallerCityList[] = String.valueOf(mapForm.get("caller_city")).split(",");
                request.setCitiesCaller(new ArrayList<>(Arrays.asList(splittedCallerCityList)));
            }

            if (Objects.nonNull(mapForm.get("callee_country")) && StringUtils.hasLength(mapForm.get("callee_country"))) {
                String splittedCalleeCountryList[] = String.valueOf(mapForm.get("callee_country")).split(",");
                request.setCountriesCallee(new ArrayList<>(Arrays.asList(splittedCalleeCountryList)));
            }

            if (Objects.nonNull(mapForm.get("callee_city")) && StringUtils.hasLength(mapForm.get("callee_city"))) {
                String splittedCalleeCityList[] = String.valueOf(mapForm.get("callee_city")).split(",");
                request.setCitiesCallee(new ArrayList<>(Arrays.asList(splittedCalleeCityList)));
            }
        }

        // Both keys must be non-empty. Values and titles must have the same count, with at least
        // two of each, or the request is rejected.
        if (Objects.nonNull(mapForm.get("breakdown_values")) && !mapForm.get("breakdown_values").isEmpty()
                && Objects.nonNull(mapForm.get("breakdown_titles")) && !mapForm.get("breakdown_titles").isEmpty()) {
            String splittedBreakdownValues[] = String.valueOf(mapForm.get("breakdown_values")).split(",");
            String splittedBreakdownTitles[] = String.valueOf(mapForm.get("breakdown_titles")).split(",");
            List<Breakdown> breakdownList = new ArrayList<>();
            if (splittedBreakdownTitles.length != splittedBreakdownValues.length || splittedBreakdownValues.length < 2) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            int i = 0;
            // Each value goes through rangeParser, and an empty result is rejected. The running
            // index pairs each range with the title at the same position. For example, two values
            // with two titles give Breakdown entries with indexes 0 and 1.
            for (String breakdownValue : splittedBreakdownValues) {
                List<String> values = ReportHelper.rangeParser(breakdownValue);
                if (values.isEmpty()) {
                    throw new BadRequestException(bundle.getString("invalid_range_parser"));
                }
                breakdownList.add(Breakdown.builder()
                        .index(i)
                        .min(values.get(0))
                        .max(values.get(1))
                        .title(splittedBreakdownTitles[i])
                        .build());
                i++;
            }
            request.setBreakdownList(breakdownList);
        }

        if (Objects.nonNull(mapForm.get("show_all_personal")) && !StringUtils.isEmpty(mapForm.get("show_all_personal"))) {
            request.setShowAllPersonnel(Integer.parseInt(mapForm.get("show_all_personal")));
        }
        if (Objects.nonNull(mapForm.get("show_all_extension")) && !StringUtils.isEmpty(mapForm.get("show_all_extension"))) {
            request.setShowAllExtensions(Integer.parseInt(mapForm.get("show_all_extension")));
        }

        // Unlike the other keys, only null is tested here. The value is parsed as a JSON array of
        // objects, and org.json throws JSONException for an empty string or text that is not an
        // array. Missing header, title, user_type or profile_id members become null through
        // optString's default.
        if (Objects.nonNull(mapForm.get("user_columns"))) {
            JSONArray userColumnsArray = new JSONArray(mapForm.get("user_columns"));
            List<UserColumns> userColumnsList = new ArrayList<>();
            for (int i = 0; i < userColumnsArray.length(); i++) {
                JSONObject columnObj = userColumnsArray.getJSONObject(i);
                UserColumns userColumns = UserColumns.builder()
                        .header(columnObj.optString("header", null))
                        .title(columnObj.optString("title", null))
                        .userType(columnObj.optString("user_type", null))
                        .profileId(columnObj.optString("profile_id", null))
                        .build();
                userColumnsList.add(userColumns);
            }
            request.setUserColumns(userColumnsList);
        }

        String customDateColumn = mapForm.get("custom_date_column");

        // The column is accepted only if it appears in one of the three filter-column sets from
        // NumberCallReportUtility and CallListUtil.
        boolean isValidColumn = Objects.nonNull(customDateColumn)
                && StringUtils.hasLength(customDateColumn)
                && (NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(customDateColumn)
                || CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(customDateColumn)
                || CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(customDateColumn));

        // When show_internal_calls is exactly "1", the columns "callCount" and "sumCallCount" are
        // refused.
        boolean isInternalCallRestricted = Objects.equals(mapForm.get("show_internal_calls"), "1")
                && ("callCount".equals(customDateColumn) || "sumCallCount".equals(customDateColumn));

        // "cost" is refused when internal calls are exactly "1", or when direction was given and
        // parsed to anything but 1. For example, direction "2" with column "cost" leaves the
        // custom date column unset.
        boolean isCostRestricted = (Objects.equals(mapForm.get("show_internal_calls"), "1")
                || (Objects.nonNull(mapForm.get("direction")) && request.getDirection() != 1))
                && "cost".equals(customDateColumn);

        if (isValidColumn && !isInternalCallRestricted && !isCostRestricted) {
            request.setCustomDateColumn(customDateColumn);
            // An existing sort that mentions the chosen column anywhere, by substring match, is
            // cleared to an empty string.
            if(StringUtils.hasLength(request.getSort()) && request.getSort().contains(customDateColumn)){
                request.setSort("");
            }
        }

        // The raw titles string is stored as well, alongside the Breakdown list built earlier.
        if (Objects.nonNull(mapForm.get("breakdown_titles")) && !StringUtils.isEmpty(mapForm.get("breakdown_titles"))) {
            request.setBreakdownTitles(mapForm.get("breakdown_titles"));
        }

        if(Objects.nonNull(mapForm.get("enablePercentView")) && StringUtils.hasLength(mapForm.get("enablePercentView"))) {
            String splittedPercentView[] = String.valueOf(mapForm.get("enablePercentView")).split(",");
            request.setEnablePercentView(new ArrayList<>(Arrays.asList(splittedPercentView)));
        }

        // This block runs when the key is non-empty, or when the base mapper set detail to
        // "callDir".
        if (Objects.nonNull(mapForm.get("callDirectionDetail")) && StringUtils.hasLength(mapForm.get("callDirectionDetail")) || Objects.nonNull(request.getDetail()) && request.getDetail().equals("callDir")) {
            // With no key, the default is "noDetails". Asking for "internal" while internal calls
            // are off also falls back to "noDetails". Any other value is stored as given.
            if (Objects.isNull(mapForm.get("callDirectionDetail"))) {
                request.setCallDirectionDetail("noDetails");
            } else if ("internal".equals(mapForm.get("callDirectionDetail")) && !request.isShowInternalCalls()) {
                request.setCallDirectionDetail("noDetails");
            } else {
                request.setCallDirectionDetail(mapForm.get("callDirectionDetail"));
            }
        }

        if (Objects.nonNull(mapForm.get("date_period")) && !StringUtils.isEmpty(mapForm.get("date_period"))) {
            request.setDatePeriod(mapForm.get("date_period"));
        }

        // Date breakdowns follow the same rules as breakdown_values: equal counts, at least two
        // entries, and a non-empty rangeParser result for each value.
        if (Objects.nonNull(mapForm.get("date_breakdown_values")) && !mapForm.get("date_breakdown_values").isEmpty()
                && Objects.nonNull(mapForm.get("date_breakdown_titles")) && !mapForm.get("date_breakdown_titles").isEmpty()) {
            String splittedBreakdownValues[] = String.valueOf(mapForm.get("date_breakdown_values")).split(",");
            String splittedBreakdownTitles[] = String.valueOf(mapForm.get("date_breakdown_titles")).split(",");
            List<Breakdown> breakdownList = new ArrayList<>();
            if (splittedBreakdownTitles.length != splittedBreakdownValues.length || splittedBreakdownValues.length < 2) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            int i = 0;
            for (String breakdownValue : splittedBreakdownValues) {
                List<String> values = ReportHelper.rangeParser(breakdownValue);
                if (values.isEmpty()) {
                    throw new BadRequestException(bundle.getString("invalid_range_parser"));
                }
                breakdownList.add(Breakdown.builder()
                        .index(i)
                        .min(values.get(0))
                        .max(values.get(1))
                        .title(splittedBreakdownTitles[i])
                        .build());
                i++;
            }
            request.setDateBreakdownList(breakdownList);
        }

        // Stored unchanged. This method does not decode it.
        if(Objects.nonNull(mapForm.get("encrypted_data")) && StringUtils.hasLength(mapForm.get("encrypted_data"))){
            request.setEncryptedData(mapForm.get("encrypted_data"));
        }

        if(Objects.nonNull(mapForm.get("noTimeOut")) && StringUtils.hasLength(mapForm.get("noTimeOut"))) {
            request.setNoTimeOut(Integer.parseInt(mapForm.get("noTimeOut")));
        }

        if (Objects.nonNull(mapForm.get("hide_gained_in_unanswered")) && StringUtils.hasLength(mapForm.get("hide_gained_in_unanswered"))) {
            request.setHideGainedInUnanswered(Integer.parseInt(mapForm.get("hide_gained_in_unanswered")));
        }

        // The favourite report request comes from the base mapping. A non-null result from
        // mergeRequests replaces the request built above and is what the caller receives.
        CallListReportNuxtRequest overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());
        if(Objects.nonNull(overriddenRequest)) {
            request = overriddenRequest;
        }

        return request;
    }
}
