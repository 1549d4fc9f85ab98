/*
 * Turns the flat string form of a cause-code report query into a CauseCodeReportRequest. The base
 * mapper fills the common fields first. This class then parses the report-specific keys, many of
 * them comma-separated integer lists, splits each phone-number filter into country code, area code
 * and telephone number, and validates cause codes. Inside that block any failure, whether parsing
 * or validation, surfaces as a BadRequestException carrying the localized Invalid_Request text.
 * Last, the request is merged with its favourite report request, and the merged result, when there
 * is one, is what gets returned.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.CauseCode;
import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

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
 * Spring bean whose map method keeps its working state in local variables.
 */
@Component
public class CauseCodeReportRequestMapper extends BaseReportRequestMapper<CauseCodeReportRequest, Map<String, String>> implements LoggerSupport {

    /**
     * Passes the permission, misc and favourite-report services straight to the base mapper; this
     * class declares no fields of its own.
     */
    public CauseCodeReportRequestMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    /**
     * Every key is optional: a missing or empty value leaves the matching field as the base mapper
     * set it, except cause_code_source, which falls back to -1.
     */
    @Override
    public CauseCodeReportRequest map(Map<String, String> mapForm) throws BadRequestException {
        // The message bundle follows the locale of the user in the current context and falls back
        // to English when no context is set; it is resolved first because every error raised below
        // needs it.
        ResourceBundle bundle = null;
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }


        // Runs outside the try, so exceptions from the base mapping reach the caller as thrown
        // rather than rewrapped.
        CauseCodeReportRequest request = super.map(mapForm);
        try {

            // Set before the phone numbers are parsed, because the telephone-number check below
            // throws only when the request does not report showInternalCalls.
            request.setShowInternalCalls(true);

            // Values are split on commas without trimming, so "3,5" gives [3, 5] while "3, 5"
            // fails on " 5" and ends as Invalid_Request; split drops a trailing comma, but a
            // leading one yields an empty token that fails to parse.
            if (Objects.nonNull(mapForm.get("hunt")) && StringUtils.hasLength(mapForm.get("hunt"))) {
                String[] splittedHuntList = String.valueOf(mapForm.get("hunt")).split(",");
                List<Integer> huntGroupList = new ArrayList<>();
                Arrays.stream(splittedHuntList).toList().forEach(hunt -> huntGroupList.add(Integer.parseInt(hunt)));
                request.setHunts(huntGroupList);
            }

            // Same comma-separated integer parsing as hunt.
            if (Objects.nonNull(mapForm.get("call_status")) && StringUtils.hasLength(mapForm.get("call_status"))) {
                String[] splittedCallStatusList = String.valueOf(mapForm.get("call_status")).split(",");
                List<Integer> callStatusList = new ArrayList<>();
                Arrays.stream(splittedCallStatusList).toList().forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));
                request.setCallStatus(callStatusList);
            }

            if (Objects.nonNull(mapForm.get("hide_repeated_missed")) && StringUtils.hasLength(mapForm.get("hide_repeated_missed"))) {
                // Only the exact value "1" means true; any other non-empty value stores false.
                request.setIsOnlyUser1st(mapForm.get("hide_repeated_missed").equals("1"));
            }

            if (Objects.nonNull(mapForm.get("transfer_status")) && StringUtils.hasLength(mapForm.get("transfer_status"))) {
                String[] splittedTransferStatusList = String.valueOf(mapForm.get("transfer_status")).split(",");
                List<Integer> transferStatusList = new ArrayList<>();
                Arrays.stream(splittedTransferStatusList).toList().forEach(transferStatus -> transferStatusList.add(Integer.parseInt(transferStatus)));
                request.setTransferStatus(transferStatusList);
            }

            // Wildcards are rewritten per entry, with * becoming % and ? becoming _, the SQL LIKE
            // forms for any run and any single character, so "90*" is stored as "90%".
            if (Objects.nonNull(mapForm.get("phone_prefix")) && !StringUtils.isEmpty(mapForm.get("phone_prefix"))) {
                String[] splitPhonePrefix = mapForm.get("phone_prefix").split(",");
                List<String> phonePrefixList = new ArrayList<>();
                for (String phonePrefix : splitPhonePrefix) {
                    phonePrefix = phonePrefix.replace("*", "%");
                    phonePrefix = phonePrefix.replace("?", "_");
                    phonePrefixList.add(phonePrefix);
                }
                request.setPhonePrefixes(phonePrefixList);
            }

            // Descriptions get the same wildcard rewrite as prefixes.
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

            // Each comma-separated entry becomes one PhoneNumber holding the raw text plus country
            // code, area code and telephone number; a leading ! on the raw entry is carried by the
            // branches below as a prefix on the parts they derive.
            if (Objects.nonNull(mapForm.get("phone_number")) && StringUtils.hasLength(mapForm.get("phone_number"))) {
                String[] splittedPhoneNumbers = String.valueOf(mapForm.get("phone_number")).split(",");
                List<PhoneNumber> phoneNumbers = new ArrayList<>();

                for (int i = 0; i < splittedPhoneNumbers.length; i++) {

                    PhoneNumber number = new PhoneNumber();
                    number.setFullNumber(splittedPhoneNumbers[i]);
                    // Keeps only digits, parentheses, +, - and *, so spaces, letters, ! and ? are
                    // dropped and "! +90 212" becomes "+90212"; the ! test and the bracket branch
                    // still read the raw entry.
                    String parsedPhoneNumber = splittedPhoneNumbers[i].replaceAll("[^\\d()+\\-*]", "");

                    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();


                    // More than one + or two adjacent dashes reject the entry before any
                    // splitting.
                    if ((parsedPhoneNumber.contains("+") && Arrays.stream(parsedPhoneNumber.chars().toArray()).filter(c -> c == '+').count() > 1) || parsedPhoneNumber.contains("--")) {
                        number.setTelNo("");
                        number.setAreaCode("");
                        number.setCountryCode("");
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }


                    // Bracket form, tested on the raw entry: text before ( is the country code,
                    // text inside the brackets the area code, text after ) the telephone number,
                    // so "+90 (212) 5551234" gives 90, 212 and 5551234.
                    if (splittedPhoneNumbers[i].contains("(") && splittedPhoneNumbers[i].contains(")")) {


                        int countryCodeLimit = splittedPhoneNumbers[i].indexOf("(");
                        int areaCodeLimit = splittedPhoneNumbers[i].indexOf(")");

                        // A ( at index 0 means no country code was typed, so it is stored empty.
                        if (countryCodeLimit > 0) {
                            // With a + present the country code starts at the last +, which also
                            // discards any text before it; the + itself is removed.
                            if (splittedPhoneNumbers[i].contains("+")) {
                                String countryCode = splittedPhoneNumbers[i].startsWith("!") ?
                                        "!" + splittedPhoneNumbers[i].substring(splittedPhoneNumbers[i].lastIndexOf("+"), countryCodeLimit).trim().replace("+", "") :
                                        splittedPhoneNumbers[i].substring(splittedPhoneNumbers[i].lastIndexOf("+"), countryCodeLimit).trim().replace("+", "");
                                // A part that is only ! or holds more than one ! is stored as
                                // empty; the same rule covers every ternary-built part in this
                                // branch and in the two-dash branch.
                                number.setCountryCode((countryCode.equals("!") || Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : countryCode);
                            } else {
                                String countryCode = splittedPhoneNumbers[i].startsWith("!") ?
                                        "!" + splittedPhoneNumbers[i].substring(0, countryCodeLimit).trim().replace("+", "") :
                                        splittedPhoneNumbers[i].substring(0, countryCodeLimit).trim().replace("+", "");
                                number.setCountryCode((countryCode.equals("!") || Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : countryCode);
                            }

                        } else {
                            number.setCountryCode("");
                        }

                        if (areaCodeLimit == -1) {
                            String telNo = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + splittedPhoneNumbers[i].substring(countryCodeLimit + 1).trim() :
                                    splittedPhoneNumbers[i].substring(countryCodeLimit + 1).trim();
                            number.setTelNo((telNo.equals("!") || Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : telNo);
                            number.setAreaCode("");

                        } else {
                            // If ) comes before (, this substring throws and the entry ends as
                            // Invalid_Request.
                            String areaCode = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + splittedPhoneNumbers[i].substring(countryCodeLimit + 1, areaCodeLimit).trim() :
                                    splittedPhoneNumbers[i].substring(countryCodeLimit + 1, areaCodeLimit).trim();
                            String telNo = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + splittedPhoneNumbers[i].substring(areaCodeLimit + 1).trim() :
                                    splittedPhoneNumbers[i].substring(areaCodeLimit + 1).trim();

                            number.setAreaCode((areaCode.equals("!") || Arrays.stream(areaCode.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : areaCode);
                            number.setTelNo((telNo.equals("!") || Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : telNo);

                        }
                    } else if (parsedPhoneNumber.contains("-")) {


                        // Dash form, taken from the cleaned string: with two dashes,
                        // "+90-212-5551234" splits into country 90, area 212 and telephone
                        // 5551234.
                        int firstDashIndex = parsedPhoneNumber.indexOf("-");
                        int secondDashIndex = parsedPhoneNumber.indexOf("-", firstDashIndex + 1);
                        // secondDashIndex is -1 when there is only one dash, and adjacent dashes
                        // were rejected earlier, so this test separates the two-dash layout from
                        // the one-dash layout.
                        if (secondDashIndex > firstDashIndex + 1) {
                            String telNo = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + parsedPhoneNumber.substring(secondDashIndex + 1).trim() :
                                    parsedPhoneNumber.substring(secondDashIndex + 1).trim();
                            String countryCode = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+", "") :
                                    parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+", "");

                            String areaCode = splittedPhoneNumbers[i].startsWith("!") ?
                                    "!" + parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim() :
                                    parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim();

                            number.setTelNo((telNo.equals("!") || Arrays.stream(telNo.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : telNo);
                            number.setCountryCode((countryCode.equals("!") || Arrays.stream(countryCode.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : countryCode);
                            number.setAreaCode((areaCode.equals("!") || Arrays.stream(areaCode.chars().toArray()).filter(c -> c == '!').count() > 1) ? "" : areaCode);

                        } else {
                            // With one dash the + decides the layout: "+90-212" yields country
                            // "+90" with the + kept and area 212 with no telephone, while
                            // "212-5551234" yields area 212 and telephone 5551234 with no country
                            // code; the empty-or-extra-! rule is not applied on this path.
                            if (parsedPhoneNumber.contains("+")) {
                                String countryCode = splittedPhoneNumbers[i].startsWith("!") ?
                                        "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim() :
                                        parsedPhoneNumber.substring(0, firstDashIndex).trim();

                                String areaCode = splittedPhoneNumbers[i].startsWith("!") ?
                                        "!" + parsedPhoneNumber.substring(firstDashIndex + 1).trim() :
                                        parsedPhoneNumber.substring(firstDashIndex + 1).trim();

                                number.setCountryCode(countryCode);
                                number.setAreaCode(areaCode);
                                number.setTelNo("");
                            } else {
                                String telNo = splittedPhoneNumbers[i].startsWith("!") ?
                                        "!" + parsedPhoneNumber.substring(firstDashIndex + 1).trim() :
                                        parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                                String areaCode = splittedPhoneNumbers[i].startsWith("!") ?
                                        "!" + parsedPhoneNumber.substring(0, firstDashIndex).trim() :
                                        parsedPhoneNumber.substring(0, firstDashIndex).trim();
                                number.setTelNo(telNo);
                                number.setAreaCode(areaCode);
                                number.setCountryCode("");
                            }

                        }
                        // Dashes beyond the second stay in the telephone part and are stripped
                        // here, so "90-212-555-1234" leaves 5551234.
                        if (number.getTelNo().contains("-")) {
                            String telNo = number.getTelNo().replace("-", "");
                            number.setTelNo(telNo);
                        }
                    } else if (parsedPhoneNumber.startsWith("+") || parsedPhoneNumber.startsWith("00")) {
                        // International form without brackets or dashes: libphonenumber parses the
                        // cleaned string with TR as the default region, and its country code,
                        // national significant number and national destination code length supply
                        // the three parts.
                        String countryCode = "";
                        String areaCode = "";
                        String numberf = "";
                        try {
                            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(parsedPhoneNumber, new Locale("tr", "TR").getCountry());
                            countryCode = String.valueOf(phoneNumber.getCountryCode());
                            numberf = phoneNumberUtil.getNationalSignificantNumber(phoneNumber);

                            // A trailing * on the input is put back on the national number so it
                            // stays at the end of the telephone part.
                            if (parsedPhoneNumber.endsWith("*") || parsedPhoneNumber.endsWith("?")) {
                                numberf = numberf + (parsedPhoneNumber.endsWith("*") ? "*" : "?");
                            }

                            // The first NDC-length digits become the area code: for
                            // "+902125551234" with an NDC length of 3, area is 212 and telephone
                            // 5551234, while a length of 0 leaves the area empty.
                            int nationalDestinationCodeLength = phoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
                            areaCode = numberf.substring(0, nationalDestinationCodeLength);
                            numberf = numberf.substring(nationalDestinationCodeLength);

                        } catch (NumberParseException e) {
                            // A failed parse is rejected only for strings over five characters;
                            // shorter ones fall through with empty parts.
                            if (parsedPhoneNumber.length() > 5) {
                                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                            }
                        }

                        // Strings of five characters or fewer are stored as a bare country code
                        // whatever the parse gave: "+90" stores country 90 with empty area and
                        // telephone, while "0090" keeps its leading zeros.
                        if (parsedPhoneNumber.length() > 5) {

                            // Here ! is prefixed to each of the three parts.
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
                            number.setCountryCode("!"+parsedPhoneNumber.trim().replace("+", ""));
                            number.setTelNo("");
                            number.setAreaCode("");
                            } else {
                            number.setCountryCode(parsedPhoneNumber.trim().replace("+", ""));
                                number.setTelNo("");
                                number.setAreaCode("");
                            }
                        }

                    } else {
                        // Anything else, such as the plain digits "5551234", goes whole into the
                        // telephone part as typed, including any ! and spaces.
                        number.setCountryCode("");
                        number.setAreaCode("");
                        number.setTelNo(number.getFullNumber());
                    }

                    // Each part is pattern-checked only when it is a single character, or when it
                    // starts with ! and holds another !; a lone digit or * passes, while a lone
                    // letter such as x fails.
                    if ((number.getCountryCode().startsWith("!") && Arrays.stream(number.getCountryCode().chars().toArray()).filter(c -> c == '!').count() > 1) || number.getCountryCode().length() == 1) {
                        if (!number.getCountryCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")) {
                            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                        }
                    }
                    if ((number.getAreaCode().startsWith("!") && Arrays.stream(number.getAreaCode().chars().toArray()).filter(c -> c == '!').count() > 1) || number.getAreaCode().length() == 1) {
                        if (!number.getAreaCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")) {
                            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                        }
                    }
                    if ((number.getTelNo().startsWith("!") && Arrays.stream(number.getTelNo().chars().toArray()).filter(c -> c == '!').count() > 1) || number.getTelNo().length() == 1) {
                        if (!number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$") && (!request.isShowInternalCalls())) {
                            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                        }
                    }


                    phoneNumbers.add(number);
                }
                request.setPhoneNumbers(phoneNumbers);
            }

            if (Objects.nonNull(mapForm.get("country")) && StringUtils.hasLength(mapForm.get("country"))) {
                String[] splittedCountryList = String.valueOf(mapForm.get("country")).split(",");
                // Country and city names stay strings, split on commas without trimming.
                request.setCountries(new ArrayList<>(Arrays.asList((splittedCountryList))));
            }

            if (Objects.nonNull(mapForm.get("city")) && StringUtils.hasLength(mapForm.get("city"))) {
                String[] splittedCityList = String.valueOf(mapForm.get("city")).split(",");
                request.setCities(new ArrayList<>(Arrays.asList(splittedCityList)));
            }

            if (Objects.nonNull(mapForm.get("cause_code_source")) && StringUtils.hasLength(mapForm.get("cause_code_source"))) {
                // A non-numeric value fails the whole request; an absent or empty one stores -1.
                request.setCauseCodeSource(Integer.parseInt(mapForm.get("cause_code_source")));
            } else {
                request.setCauseCodeSource(-1);
            }

            if (Objects.nonNull(mapForm.get("call_direction")) && StringUtils.hasLength(mapForm.get("call_direction"))) {
                String[] splittedCallDirectionList = String.valueOf(mapForm.get("call_direction")).split(",");
                List<Integer> callDirectionList = new ArrayList<>();
                Arrays.stream(splittedCallDirectionList).toList().forEach(callDirection -> callDirectionList.add(Integer.parseInt(callDirection)));
                request.setCallDirections(callDirectionList);
            }

            // Emptiness is tested with commons-lang3 here, which for a String gives the same
            // result as the Spring hasLength check used elsewhere.
            if (Objects.nonNull(mapForm.get("directory")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("directory"))) {
                String[] splittedDirectoryList = String.valueOf(mapForm.get("directory")).split(",");
                List<Integer> directoryList = new ArrayList<>();
                Arrays.stream(splittedDirectoryList).toList().forEach(directory -> directoryList.add(Integer.parseInt(directory)));
                request.setDirectories(directoryList);
            }

            if (Objects.nonNull(mapForm.get("cause_code")) && StringUtils.hasLength(mapForm.get("cause_code"))) {
                String[] splittedCauseCodeList = mapForm.get("cause_code").split(",");
                List<CauseCode> causeCodeList = new ArrayList<>();
                Arrays.stream(splittedCauseCodeList).forEach(causeCode -> causeCodeList.add(CauseCode.builder().value(causeCode).build()));
                // The except flag is 1 only when the except key holds exactly "1", otherwise 0,
                // and is stored once for the whole cause-code list.
                request.setCauseCode(
                        CauseCodeExpect.builder()
                                .except(Objects.nonNull(mapForm.get("except")) && Objects.equals("1", mapForm.get("except")) ? 1 : 0)
                                .causeCodes(causeCodeList)
                                .build()
                );
                for (CauseCode causeCode : request.getCauseCode().getCauseCodes()) {
                    // Each code must be *, 0, or a positive integer with an optional + and no
                    // leading zero: "16" and "+16" pass, "016" and "16a" fail.
                    if (!causeCode.getValue().matches("^(\\*|0|\\+?[1-9]\\d*)$")) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set").concat(": cause_code"));
                    }
                }

            }
            // The call ID is stored as typed, not split or parsed.
            if (Objects.nonNull(mapForm.get("pbx_call_id")) && StringUtils.hasLength(mapForm.get("pbx_call_id")) && !mapForm.get("pbx_call_id").equals("")) {
                request.setPbxCallId((mapForm.get("pbx_call_id")));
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

            // mergeRequests receives the favourite report request attached to this request; when
            // it returns non-null, its result is returned in place of the request built above.
            CauseCodeReportRequest overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());
            if (Objects.nonNull(overriddenRequest)) {
                request = overriddenRequest;
            }
            return request;
        } catch (Exception e) {
            // Catches every exception from the try, including the BadRequestExceptions raised by
            // the checks above, and rethrows it with the localized Invalid_Request text, so the
            // caller gets one message for any failure in this block.
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
    }
}
