/*
 * Turns a flat map of string form parameters into a CallTransferReportNuxtRequest for the call
 * transfer report. The base mapper builds the request first, then map adds the transfer-specific
 * filters: single numbers and comma-separated lists become integers, wildcard text becomes SQL
 * LIKE patterns, range strings go through ReportHelper.rangeParser, each phone number is split
 * into country code, area code and subscriber number, and CDR custom fields are collected into one
 * list. Error messages come from the "messages" resource bundle in the current user's locale, or
 * English when no context is set. Last, the base class merges the result with the request's
 * favourite report request, and that merged request is returned when it is not null.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.enums.TransferType;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.CauseCode;
import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.CdrFieldNuxt;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring-managed mapper whose input is the raw form as a String-to-String map and whose output is
 * the call transfer report request; permission, misc and favourite report services are only handed
 * to the base mapper.
 */
@Component
public class CallTransferNuxtMapper extends BaseReportRequestMapper<CallTransferReportNuxtRequest, Map<String, String>> implements LoggerSupport {

    /**
     * Passes the three services to BaseReportRequestMapper, which uses them in super.map and
     * mergeRequests; this class keeps no state of its own, so one instance can serve many calls.
     */
    public CallTransferNuxtMapper(IPermissionsService permissionsService,
                            MiscService miscService,
                            IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    /**
     * Every filter below follows one pattern: read a key, act only when the value is non-null and
     * non-empty, otherwise leave the field as super.map left it. Exceptions are that
     * transfer_leg_min and cause_code_source get defaults when absent.
     */
    @Override
    public CallTransferReportNuxtRequest map(Map<String, String> form) throws BadRequestException {
        // The bundle is resolved before anything else so that every error thrown below can carry a
        // localized message.
        ResourceBundle bundle = null;
        List<CdrFieldNuxt> cdrFieldList = new ArrayList<>();

        // With a request context, the user's locale string is used as the language of the bundle
        // locale; without one, such as a call outside a user request, English is used.
        if(ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        }else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        // Shared report fields are filled by the base mapper. This call sits outside the try
        // block, so its own BadRequestException reaches the caller unchanged rather than being
        // turned into Invalid_Request.
        CallTransferReportNuxtRequest callTransferRequest = super.map(form);
        try {

            // The minimum transfer leg defaults to 2 when the key is absent or empty; a
            // non-numeric value such as "two" throws NumberFormatException, which the final catch
            // reports as Invalid_Request.
            if (Objects.nonNull(form.get("transfer_leg_min"))  && StringUtils.hasLength(form.get("transfer_leg_min"))) {
                callTransferRequest.setMinTransferLeg(Integer.parseInt(form.get("transfer_leg_min")));
            }else {
                callTransferRequest.setMinTransferLeg(2);
            }

            // No default is set for the maximum, so it stays at whatever the request held after
            // super.map.
            if (Objects.nonNull(form.get("transfer_leg_max")) && StringUtils.hasLength(form.get("transfer_leg_max"))) {
                callTransferRequest.setMaxTransferLeg(Integer.parseInt(form.get("transfer_leg_max")));
            }

            // Value 1 selects INTRA_DEPARTMENT and 2 selects INTER_DEPARTMENT; any other integer,
            // for example 0 or 3, stores null, so the department transfer type filter is cleared.
            if (Objects.nonNull(form.get("inter_status_department")) && StringUtils.hasLength(form.get("inter_status_department"))) {
                callTransferRequest.setDepartmentTransferType(Integer.parseInt(form.get("inter_status_department")) == 1 ? TransferType.INTRA_DEPARTMENT : Integer.parseInt(form.get("inter_status_department")) == 2 ? TransferType.INTER_DEPARTMENT: null );
            }

            // Same 1/2 mapping for sites: 1 gives INTRA_SITE, 2 gives INTER_SITE, anything else
            // null.
            if (Objects.nonNull(form.get("inter_status_site")) && StringUtils.hasLength(form.get("inter_status_site"))) {
                callTransferRequest.setSiteTransferType(Integer.parseInt(form.get("inter_status_site")) == 1 ? TransferType.INTRA_SITE : Integer.parseInt(form.get("inter_status_site")) == 2 ? TransferType.INTER_SITE: null );
            }

            // Comma-separated integers, e.g. "1,3" gives [1, 3]. String.split drops trailing empty
            // parts, so "1,3," also gives [1, 3], but "1,,3" or "1, 3" contains a piece
            // Integer.parseInt rejects, and the whole request fails as Invalid_Request.
            if (Objects.nonNull(form.get("call_direction"))  && StringUtils.hasLength(form.get("call_direction"))) {
                String[] splittedCallDirectionList  = String.valueOf(form.get("call_direction")).split(",");

                List<Integer> callDirectionList  = new ArrayList<>();
                Arrays.stream(splittedCallDirectionList).toList().forEach(callDirection -> callDirectionList.add(Integer.parseInt(callDirection)));

                callTransferRequest.setCallDirections(callDirectionList);
            }


            // Pattern and exclude text are passed on exactly as typed, with no wildcard
            // translation, unlike phone_prefix and phone_description below.
            if(Objects.nonNull(form.get("transfer_pattern")) && !org.apache.commons.lang3.StringUtils.isEmpty(form.get("transfer_pattern"))) {
                callTransferRequest.setTransferPattern(form.get("transfer_pattern"));
            }

            if(Objects.nonNull(form.get("transfer_exclude")) && !org.apache.commons.lang3.StringUtils.isEmpty(form.get("transfer_exclude"))) {
                callTransferRequest.setExcludeTransfer(form.get("transfer_exclude"));
            }

            // Each show flag is true only for the integer 1; any other number sets it false, and
            // an absent key leaves it untouched.
            if (Objects.nonNull(form.get("transfer_show_extension"))  && StringUtils.hasLength(form.get("transfer_show_extension"))) {
                callTransferRequest.setShowExtension(Integer.parseInt(form.get("transfer_show_extension")) == 1);
            }

            if (Objects.nonNull(form.get("transfer_show_department"))  && StringUtils.hasLength(form.get("transfer_show_department"))) {
                callTransferRequest.setShowDepartment(Integer.parseInt(form.get("transfer_show_department")) == 1);
            }

            if (Objects.nonNull(form.get("transfer_show_site"))  && StringUtils.hasLength(form.get("transfer_show_site"))) {
                callTransferRequest.setShowSite( Integer.parseInt(form.get("transfer_show_site")) == 1);
            }

            if (Objects.nonNull(form.get("transfer_show_person"))  && StringUtils.hasLength(form.get("transfer_show_person"))) {
                callTransferRequest.setShowPerson(Integer.parseInt(form.get("transfer_show_person")) == 1);
            }

            // A single integer, unlike call_direction, which is a list.
            if (Objects.nonNull(form.get("direction"))  && StringUtils.hasLength(form.get("direction"))) {
                callTransferRequest.setDirection(Integer.parseInt(form.get("direction")));
            }

            // Call statuses use the same comma-separated integer parsing as call_direction.
            if (Objects.nonNull(form.get("call_status"))  && StringUtils.hasLength(form.get("call_status"))) {
                String[] splittedCallStatusList  = String.valueOf(form.get("call_status")).split(",");

                List<Integer> callStatusList  = new ArrayList<>();
                Arrays.stream(splittedCallStatusList).toList().forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));

                callTransferRequest.setCallStatus(callStatusList);
            }

            // The raw range string is stored, then rangeParser splits it; an empty result is
            // rejected, otherwise the first two entries become min and max, so a non-empty result
            // needs at least two elements.
            if (Objects.nonNull(form.get("call_duration")) && StringUtils.hasLength(form.get("call_duration"))) {
                callTransferRequest.setCallDuration(form.get("call_duration"));

                List<String> data = ReportHelper.rangeParser(callTransferRequest.getCallDuration());

                if (data.isEmpty())
                    throw new BadRequestException(bundle.getString("invalid_range_parser"));

                callTransferRequest.setCallDurationMin(data.get(0));
                callTransferRequest.setCallDurationMax(data.get(1));
            }

            // Response time uses the same raw-string-then-rangeParser steps as call_duration,
            // keeping both the original text and its min and max.
            if (Objects.nonNull(form.get("response_time"))  && StringUtils.hasLength(form.get("response_time"))) {
                callTransferRequest.setResponseTime(form.get("response_time"));

                List<String> data = ReportHelper.rangeParser(callTransferRequest.getResponseTime());

                if (data.isEmpty()) {
                    throw new BadRequestException(bundle.getString("invalid_range_parser"));
                }

                callTransferRequest.setResponseTimeMin(data.get(0));
                callTransferRequest.setResponseTimeMax(data.get(1));
            }

            // Same range handling for duration_use; all three ranges share the
            // invalid_range_parser message key.
            if (Objects.nonNull(form.get("duration_use")) && StringUtils.hasLength(form.get("duration_use"))) {
                callTransferRequest.setDurationUse(form.get("duration_use"));

                List<String> data = ReportHelper.rangeParser(callTransferRequest.getDurationUse());

                if (data.isEmpty())
                    throw new BadRequestException(bundle.getString("invalid_range_parser"));

                callTransferRequest.setDurationUseMin(data.get(0));
                callTransferRequest.setDurationUseMax(data.get(1));
            }

            // User wildcards become SQL LIKE wildcards: "*" turns into "%" and "?" into "_", so
            // "90*,21?" gives ["90%", "21_"].
            if (Objects.nonNull(form.get("phone_prefix")) && StringUtils.hasLength(form.get("phone_prefix"))) {
                String[] splitPhonePrefix  = form.get("phone_prefix").split(",");
                List<String> phonePrefixList = new ArrayList<>();
                for (String phonePrefix : splitPhonePrefix) {
                    phonePrefix = phonePrefix.replace("*", "%");
                    phonePrefix = phonePrefix.replace("?", "_");
                    phonePrefixList.add(phonePrefix);
                }
                callTransferRequest.setPhonePrefixes(phonePrefixList);
            }


            // Each comma-separated entry becomes one PhoneNumber holding the raw entry plus
            // country code, area code and subscriber number. A leading "!" on the raw entry is
            // carried onto each derived part, and the form of the entry picks the branch:
            // parentheses, then dashes, then a "+" or "00" prefix, and otherwise the raw text is
            // kept as the number.
            if (Objects.nonNull(form.get("phone_number"))  && StringUtils.hasLength(form.get("phone_number"))) {
                String[] splittedPhoneNumbers  = String.valueOf(form.get("phone_number")).split(",");
                List<PhoneNumber> phoneNumbers = new ArrayList<>();
                for (int i = 0; i < splittedPhoneNumbers.length; i++) {
                    PhoneNumber number = new PhoneNumber();
                    number.setFullNumber(splittedPhoneNumbers[i]);
                    // This cleaned copy keeps only digits, parentheses, "+", "-" and "*"; spaces,
                    // "!" and "?" are removed. The dash and international branches read from this
                    // copy, while the parenthesis branch reads the raw entry.
                    String parsedPhoneNumber = splittedPhoneNumbers[i].replaceAll("[^\\d()+\\-*]", "");
                    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

                    // An entry with more than one "+" or with "--" is refused outright, e.g.
                    // "+90+212" or "90--212".
                    if ((parsedPhoneNumber.contains("+") && (Arrays.stream(parsedPhoneNumber.chars().toArray()).filter(c -> c == '+').count() > 1))
                            || parsedPhoneNumber.contains("--")) {
                        number.setTelNo("");
                        number.setAreaCode("");
                        number.setCountryCode("");
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));

                    }
                   // Parenthesis form, e.g. "+90(212)5551234": "(" sits at index 3 and ")" at 7,
                   // so the country code is the text from the last "+" up to "(" without the "+"
                   // ("90"), the area code is between the brackets ("212") and the rest is the
                   // number ("5551234").
                   if (splittedPhoneNumbers[i].contains("(") && splittedPhoneNumbers[i].contains(")")) {
                       int countryCodeLimit = splittedPhoneNumbers[i].indexOf("(");
                       int areaCodeLimit = splittedPhoneNumbers[i].indexOf(")");

                       // A "(" at index 0, as in "(212)5551234", means no country code was typed,
                       // so it is set to "".
                       if (countryCodeLimit > 0) {
                           // With a "+", slicing starts at the last "+", so any text before it,
                           // such as a leading "!", is left out of the slice and added back only
                           // through the startsWith check.
                           if (splittedPhoneNumbers[i].contains("+")) {
                               String countryCode = splittedPhoneNumbers[i].startsWith("!")
                                       ? "!" + splittedPhoneNumbers[i].substring(splittedPhoneNumbers[i].lastIndexOf("+"), countryCodeLimit).trim().replace("+", "")
                                       :splittedPhoneNumbers[i].substring(splittedPhoneNumbers[i].lastIndexOf("+"), countryCodeLimit).trim().replace("+", "");
                               // A part that is only "!" or that holds more than one "!" is stored
                               // as "". The same guard is applied to every derived part in the
                               // parenthesis and three-part dash cases.
                               number.setCountryCode((!countryCode.equals("!") && (Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() <= 1)) ? countryCode : "");

                           } else {
                               String countryCode = splittedPhoneNumbers[i].startsWith("!")
                                       ? "!" + splittedPhoneNumbers[i].substring(0, countryCodeLimit).trim().replace("+", "")
                                       : splittedPhoneNumbers[i].substring(0, countryCodeLimit).trim().replace("+", "");
                               number.setCountryCode((!countryCode.equals("!") && (Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() <= 1)) ? countryCode : "");

                           }
                       } else
                           number.setCountryCode("");
                       // Only the subscriber number follows the bracket; the area code is cleared.
                       if (areaCodeLimit == -1) {
                           String telNo = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + splittedPhoneNumbers[i].substring(countryCodeLimit + 1).trim()
                                   : splittedPhoneNumbers[i].substring(countryCodeLimit + 1).trim();
                           number.setTelNo((!telNo.equals("!") && (Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() <= 1)) ? telNo : "");
                           number.setAreaCode("");
                       } else {

                           // For "!+90(212)555" the area code becomes "!212" and the number
                           // "!555", so the exclusion mark is applied to every part.
                           String areaCode = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + splittedPhoneNumbers[i].substring(countryCodeLimit + 1, areaCodeLimit).trim()
                                   : splittedPhoneNumbers[i].substring(countryCodeLimit + 1, areaCodeLimit).trim();

                           String telNo = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + splittedPhoneNumbers[i].substring(areaCodeLimit + 1).trim()
                                   : splittedPhoneNumbers[i].substring(areaCodeLimit + 1).trim();

                           number.setAreaCode((!areaCode.equals("!")) && (Arrays.stream(areaCode.chars().toArray()).filter(c -> c == '!').count() <= 1) ? areaCode : "");
                           number.setTelNo((!telNo.equals("!")) && (Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() <= 1) ? telNo : "");
                       }
                   }
                   else if (parsedPhoneNumber.contains("-")){
                       int firstDashIndex = parsedPhoneNumber.indexOf("-");
                       int secondDashIndex = parsedPhoneNumber.indexOf("-", firstDashIndex + 1);
                       // Three parts, e.g. "90-212-5551234": first dash at 2, second at 6, giving
                       // country "90", area "212", number "5551234". Any dash after the second
                       // stays in the number until the later dash removal.
                       if (secondDashIndex > firstDashIndex + 1){
                           String telNo = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!"+ parsedPhoneNumber.substring(secondDashIndex+1).trim()
                                   : parsedPhoneNumber.substring(secondDashIndex+1).trim();

                           String countryCode = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+","")
                                   : parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+","");

                           String areaCode = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim()
                                   : parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim();

                           number.setTelNo((!telNo.equals("!")) && (Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() <= 1) ? telNo : "");
                           number.setCountryCode((!countryCode.equals("!")) && (Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() <= 1) ? countryCode : "");
                           number.setAreaCode((!areaCode.equals("!")) && (Arrays.stream(areaCode.chars().toArray()).filter(c -> c == '!').count() <= 1) ? areaCode : "");

                       }
                       else if (parsedPhoneNumber.contains("+")){
                           String countryCode = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim()
                                   : parsedPhoneNumber.substring(0, firstDashIndex).trim();
                           String areaCode = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + parsedPhoneNumber.substring(firstDashIndex + 1).trim()
                                   : parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                           number.setCountryCode(countryCode);
                           number.setAreaCode(areaCode);
                           number.setTelNo("");
                       }
                       else {
                           String telNo = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + parsedPhoneNumber.substring(firstDashIndex + 1).trim()
                                   : parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                           String areaCode = splittedPhoneNumbers[i].startsWith("!")
                                   ? "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim()
                                   : parsedPhoneNumber.substring(0, firstDashIndex).trim();
                           number.setTelNo(telNo);
                           number.setAreaCode(areaCode);
                           number.setCountryCode("");
                       }
                       // Remaining dashes are stripped from the number, so "90-212-555-1234" ends
                       // with number "5551234".
                       if (number.getTelNo().contains("-")){
                           String telNo = number.getTelNo().replace("-", "");
                           number.setTelNo(telNo);
                       }
                   }

                   else if ((parsedPhoneNumber.startsWith("+") || (parsedPhoneNumber.startsWith("00")))) {

                        String countryCode = "";
                        String areaCode = "";
                        String numberf = "";

                       try {
                            // TR is the default region, used only when the text has no leading
                            // "+", as in the "00" form.
                            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(parsedPhoneNumber, new Locale("tr", "TR").getCountry());
                            countryCode = String.valueOf(phoneNumber.getCountryCode());
                            numberf = phoneNumberUtil.getNationalSignificantNumber(phoneNumber);
                            // A trailing "*" or "?" is re-attached to the national number before
                            // it is sliced, so the wildcard ends up on the subscriber part.
                            if (parsedPhoneNumber.endsWith("*") || parsedPhoneNumber.endsWith("?")){
                                numberf = numberf + (parsedPhoneNumber.endsWith("*") ? "*" : "?");
                            }
                            // The national destination code length from libphonenumber decides the
                            // area code; with "2125551234" and a length of 3, area is "212" and
                            // number "5551234". A length of 0 leaves the area code empty.
                            int nationalDestinationCodeLength = phoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
                            areaCode = numberf.substring(0, nationalDestinationCodeLength);
                            numberf = numberf.substring(nationalDestinationCodeLength);
                        } catch (NumberParseException e) {
                            e.printStackTrace();
                        }

                        // Short entries of five characters or fewer, such as "+90" or "0090", are
                        // treated as a bare country code taken from the cleaned text with "+"
                        // removed, ignoring the parse result.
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
                                number.setAreaCode("");}
                            }
                    } else {
                        number.setCountryCode("");
                        number.setAreaCode("");
                        number.setTelNo(number.getFullNumber());
                    }

                    // "&&" binds tighter than "||", so this is three checks, one per part: a part
                    // is bad when it is one character long, or starts with "!" and holds more than
                    // one "!", and also fails the wildcard/digit pattern. For example a number of
                    // "x" is bad, while "5" or "*" passes. The isShowInternalCalls exemption
                    // attaches only to the number check, and this method never sets that flag, so
                    // its value comes from super.map or the request default.
                    if (((number.getCountryCode().startsWith("!")
                            && (Arrays.stream(number.getCountryCode().chars().toArray()).filter(c -> c == '!').count() > 1)) || number.getCountryCode().length() == 1) && !number.getCountryCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                            || ((number.getAreaCode().startsWith("!") && (Arrays.stream(number.getAreaCode().chars().toArray()).filter(c -> c == '!').count() > 1))|| number.getAreaCode().length() == 1) && !number.getAreaCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                            || ((number.getTelNo().startsWith("!") && (Arrays.stream(number.getTelNo().chars().toArray()).filter(c -> c == '!').count() > 1))|| number.getTelNo().length() == 1) && !number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                            && !callTransferRequest.isShowInternalCalls()) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }
                    phoneNumbers.add(number);
                }

                callTransferRequest.setPhoneNumbers(phoneNumbers);
            }


            // Descriptions get the same "*"→"%" and "?"→"_" conversion as phone prefixes.
            if (Objects.nonNull(form.get("phone_description"))  && StringUtils.hasLength(form.get("phone_description"))) {
                String[] splitPhoneDescription  = form.get("phone_description").split(",");
                List<String> phoneDescriptionList = new ArrayList<>();
                for (String phoneDescription : splitPhoneDescription) {
                    phoneDescription = phoneDescription.replace("*", "%");
                    phoneDescription = phoneDescription.replace("?", "_");
                    phoneDescriptionList.add(phoneDescription);
                }
                callTransferRequest.setPhoneDescriptions(phoneDescriptionList);
            }


            // Hunt groups are comma-separated integers parsed the same way as call_direction.
            if (Objects.nonNull(form.get("hunt"))  && StringUtils.hasLength(form.get("hunt"))) {
                String[] splittedHuntList  = String.valueOf(form.get("hunt")).split(",");

                List<Integer> huntGroupList  = new ArrayList<>();
                Arrays.stream(splittedHuntList).toList().forEach(hunt -> huntGroupList.add(Integer.parseInt(hunt)));

                callTransferRequest.setHunts(huntGroupList);
            }

            // When no cause code source is given, -1 is stored.
            if (Objects.nonNull(form.get("cause_code_source")) && StringUtils.hasLength(form.get("cause_code_source"))) {
                callTransferRequest.setCauseCodeSource(Integer.parseInt(form.get("cause_code_source")));
            }
            else {
                callTransferRequest.setCauseCodeSource(-1);
            }


            // Communication types are kept as strings; no numeric parsing, so any text is
            // accepted.
            if (Objects.nonNull(form.get("communication_type"))  && StringUtils.hasLength(form.get("communication_type"))) {
                String[] splittedCommunicationTypeList  = String.valueOf(form.get("communication_type")).split(",");
                callTransferRequest.setCommunicationType(new ArrayList<>(Arrays.asList(splittedCommunicationTypeList)));
            }

            // Transfer statuses are comma-separated integers like the other list filters.
            if (Objects.nonNull(form.get("transfer_status"))  && StringUtils.hasLength(form.get("transfer_status"))) {
                String[] splittedTransferStatusList  = String.valueOf(form.get("transfer_status")).split(",");

                List<Integer> transferStatusList  = new ArrayList<>();
                Arrays.stream(splittedTransferStatusList).toList().forEach(transferStatus -> transferStatusList.add(Integer.parseInt(transferStatus)));

                callTransferRequest.setTransferStatus(transferStatusList);
            }


            // Countries and cities, like communication types, stay as the raw split strings.
            if (Objects.nonNull(form.get("country"))  && StringUtils.hasLength(form.get("country"))) {
                String[] splittedCountryList  = String.valueOf(form.get("country")).split(",");
                callTransferRequest.setCountries(new ArrayList<>(Arrays.asList(splittedCountryList)));
            }

            if (Objects.nonNull(form.get("city"))  && StringUtils.hasLength(form.get("city"))) {
                String[] splittedCityList  = String.valueOf(form.get("city")).split(",");
                callTransferRequest.setCities(new ArrayList<>(Arrays.asList(splittedCityList)));
            }
            // call_direction is parsed again here with the same rule, so the list set earlier is
            // replaced by an identical one.
            if (Objects.nonNull(form.get("call_direction"))  && StringUtils.hasLength(form.get("call_direction"))) {
                String[] splittedCallDirectionList  = String.valueOf(form.get("call_direction")).split(",");

                List<Integer> callDirectionList  = new ArrayList<>();
                Arrays.stream(splittedCallDirectionList).toList().forEach(callDirection -> callDirectionList.add(Integer.parseInt(callDirection)));

                callTransferRequest.setCallDirections(callDirectionList);
            }
            // Directories are comma-separated integers.
            if (Objects.nonNull(form.get("directory"))  && StringUtils.hasLength(form.get("directory"))) {
                String[] splittedDirectoryList  = String.valueOf(form.get("directory")).split(",");

                List<Integer> directoryList  = new ArrayList<>();
                Arrays.stream(splittedDirectoryList).toList().forEach(directory -> directoryList.add(Integer.parseInt(directory)));

                callTransferRequest.setDirectories(directoryList);
            }

            // Each comma-separated cause code is wrapped as a CauseCode. except is 1 only when the
            // form holds exactly "1" under "except", and 0 for any other value or when it is
            // missing.
            if (Objects.nonNull(form.get("cause_code"))  && StringUtils.hasLength(form.get("cause_code"))) {
                String[] splittedCauseCodeList  = form.get("cause_code").split(",");

                List<CauseCode> causeCodeList  = new ArrayList<>();
                Arrays.stream(splittedCauseCodeList).forEach(causeCode1 -> causeCodeList.add(CauseCode.builder().value(causeCode1).build()));

                callTransferRequest.setCauseCode(CauseCodeExpect.builder()
                        .except(Objects.nonNull(form.get("except")) && Objects.equals("1", form.get("except")) ? 1 : 0)
                        .causeCodes(causeCodeList)
                        .build());
                // Accepted codes are "*", "0" or a positive integer without leading zeros, with an
                // optional "+": "17" and "+17" pass, "017" and "-1" fail.
                for (CauseCode causeCode : callTransferRequest.getCauseCode().getCauseCodes()) {
                    if (!causeCode.getValue().matches("^(\\*|0|\\+?[1-9]\\d*)$"))
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set").concat(": cause_code"));
                }
            }
            // Call sources are comma-separated integers.
            if (Objects.nonNull(form.get("call_source"))  && StringUtils.hasLength(form.get("call_source"))) {
                String[] splittedCallSourceList  = String.valueOf(form.get("call_source")).split(",");

                List<Integer> callSourceList  = new ArrayList<>();
                Arrays.stream(splittedCallSourceList).toList().forEach(callSource -> callSourceList.add(Integer.parseInt(callSource)));

                callTransferRequest.setCallSources(callSourceList);
            }

            // The call ID is copied as the raw string whenever it has any characters.
            if(Objects.nonNull(form.get("pbx_call_id")) && StringUtils.hasLength(form.get("pbx_call_id")) && !form.get("pbx_call_id").equals("")) {
                callTransferRequest.setPbxCallId(form.get("pbx_call_id"));
            }

            // Ports and port groups follow the same comma-separated integer parsing as the other
            // list filters.
            if (Objects.nonNull(form.get("port"))  && StringUtils.hasLength(form.get("port"))) {
                String[] splittedPortList  = String.valueOf(form.get("port")).split(",");

                List<Integer> portList  = new ArrayList<>();
                Arrays.stream(splittedPortList).toList().forEach(port -> portList.add(Integer.parseInt(port)));

                callTransferRequest.setPorts(portList);
            }

            if (Objects.nonNull(form.get("port_group"))  && StringUtils.hasLength(form.get("port_group"))) {
                String[] splittedPortGroupList  = String.valueOf(form.get("port_group")).split(",");

                List<Integer> portGroupList  = new ArrayList<>();
                Arrays.stream(splittedPortGroupList).toList().forEach(portGroup -> portGroupList.add(Integer.parseInt(portGroup)));

                callTransferRequest.setPortGroups(portGroupList);
            }

            // Each CDR custom field key (seven CHAR and two NUMBER fields) is split on commas and
            // turned into CdrFieldNuxt entries by ReportHelper under that key's name. Its
            // InvalidParameterException is rethrown as BadRequestException with the helper's
            // message, and all entries collect in the one cdrFieldList.
            if (Objects.nonNull(form.get("CDRFIELDCHARA")) && !StringUtils.isEmpty(form.get("CDRFIELDCHARA"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDCHARA")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDCHARA"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDCHARB")) && !StringUtils.isEmpty(form.get("CDRFIELDCHARB"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDCHARB")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDCHARB"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDCHARC")) && !StringUtils.isEmpty(form.get("CDRFIELDCHARC"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDCHARC")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDCHARC"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDCHARD")) && !StringUtils.isEmpty(form.get("CDRFIELDCHARD"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDCHARD")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDCHARD"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDCHARE")) && !StringUtils.isEmpty(form.get("CDRFIELDCHARE"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDCHARE")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDCHARE"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDCHARF")) && !StringUtils.isEmpty(form.get("CDRFIELDCHARF"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDCHARF")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDCHARF"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDCHARG")) && !StringUtils.isEmpty(form.get("CDRFIELDCHARG"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDCHARG")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDCHARG"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDNUMBERA")) && !StringUtils.isEmpty(form.get("CDRFIELDNUMBERA"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDNUMBERA")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDNUMBERA"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }
            if (Objects.nonNull(form.get("CDRFIELDNUMBERB")) && !StringUtils.isEmpty(form.get("CDRFIELDNUMBERB"))){
                String []splitCustomField = String.valueOf(form.get("CDRFIELDNUMBERB")).split(",");
                try {
                    cdrFieldList.addAll(ReportHelper.setCdrCustomFieldNuxt(splitCustomField,"CDRFIELDNUMBERB"));
                }catch (InvalidParameterException e){
                    throw new BadRequestException(e.getMessage());
                }
            }

            // The custom field list is set only when at least one key produced entries, so an
            // absent set of fields leaves the request value from super.map.
            if (Objects.nonNull(cdrFieldList) && !cdrFieldList.isEmpty()) {
                callTransferRequest.setCustomFieldNuxt(cdrFieldList);
            }

            // The base class combines the favourite report request with the values built here; a
            // non-null result replaces the built request, and null keeps it.
            CallTransferReportNuxtRequest overriddenRequest =  mergeRequests(callTransferRequest.getFavoriteReportRequest(), callTransferRequest, callTransferRequest.getClass());

            if(Objects.nonNull(overriddenRequest)){
                callTransferRequest = overriddenRequest;
            }
            return callTransferRequest;
        } catch (Exception e) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

    }
}
