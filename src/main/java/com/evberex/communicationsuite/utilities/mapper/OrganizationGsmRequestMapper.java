/*
 * Turns a loosely typed request form map into an OrganizationGsm by parsing numeric ids, checking
 * date formats and splitting phone numbers into country code, area code and number. map reads each
 * known key only when it is present and its text is not empty. Any failure inside map becomes a
 * BadRequestException whose message comes from the "messages" resource bundle in the caller's
 * locale. The gsm_no key is split into PhoneNumber objects inside map itself. The numbers and
 * number keys go through validatePhoneNumber, which uses nearly the same splitting rules but
 * returns plain area-code-plus-number strings; both paths end with the same shape check on each
 * part.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Keeps no fields, so each map call works only on its argument and its own locals; a single
 * Spring-managed instance carries nothing from one call to the next.
 */
@Component
public class OrganizationGsmRequestMapper implements Mapper<OrganizationGsm, Map<String, Object>>,LoggerSupport {

    /**
     * Builds a new OrganizationGsm on every call. A key that is absent, null or whose toString is
     * empty is skipped, so that property keeps the OrganizationGsm default. Keys are read in a
     * fixed order and some write the same property, so a later key can replace an earlier result:
     * number overwrites what numbers set.
     */
    @Override
    public OrganizationGsm map(Map<String , Object> mapForm) throws BadRequestException{

        // Chosen before the try so that the inner rejections and the outer catch can both look up
        // message text; English is used when there is no request context.
        ResourceBundle bundle;

        if(ContextManager.get()!= null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        OrganizationGsm request = new OrganizationGsm();

        try {
            // Integer.parseInt does not trim or accept decimals, so " 5" or "5.0" throws
            // NumberFormatException, which the outer catch turns into Invalid_Request.
            if(Objects.nonNull(mapForm.get("line_type")) && StringUtils.hasLength(mapForm.get("line_type").toString())) {
                request.setLineType(Integer.parseInt(mapForm.get("line_type").toString()));
            }

            // travelId, site_id and company_id follow the same rule; text outside int range, such
            // as "3000000000", overflows parseInt and is rejected the same way.
            if(Objects.nonNull(mapForm.get("travelId")) && StringUtils.hasLength(mapForm.get("travelId").toString())) {
                request.setTravelId(Integer.parseInt(mapForm.get("travelId").toString()));
            }

            if(Objects.nonNull(mapForm.get("site_id")) && StringUtils.hasLength(mapForm.get("site_id").toString())) {
                request.setSiteId(Integer.parseInt(mapForm.get("site_id").toString()));
            }

            if(Objects.nonNull(mapForm.get("company_id")) && StringUtils.hasLength(mapForm.get("company_id").toString())) {
                request.setCompanyId(Integer.parseInt(mapForm.get("company_id").toString()));
            }

            if(Objects.nonNull(mapForm.get("pageId")) && StringUtils.hasLength(mapForm.get("pageId").toString())) {
                request.setRequestPageId(mapForm.get("pageId").toString());
            }

            // Note texts are stored exactly as given, without trimming or a length check.
            if(Objects.nonNull(mapForm.get("note")) && StringUtils.hasLength(mapForm.get("note").toString())) {
                request.setNote(mapForm.get("note").toString());
            }

            if(Objects.nonNull(mapForm.get("add_note")) && StringUtils.hasLength(mapForm.get("add_note").toString())) {
                request.setAddNote(mapForm.get("add_note").toString());
            }

            if(Objects.nonNull(mapForm.get("start")) && StringUtils.hasLength(mapForm.get("start").toString())) {
                // The pattern needs a four-digit year and two-digit month and day, so a month
                // written as "1" fails. The parsed LocalDate only serves as a check; the original
                // text is what gets stored.
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                try{
                    LocalDate.parse(mapForm.get("start").toString(), df);
                    request.setStart(mapForm.get("start").toString());

                } catch (DateTimeParseException e) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
            }

            // Same check as for start. Nothing compares start with end, so an end before the start
            // is accepted.
            if(Objects.nonNull(mapForm.get("end")) && StringUtils.hasLength(mapForm.get("end").toString())) {
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                try{
                    LocalDate.parse(mapForm.get("end").toString(), df);
                    request.setEnd(mapForm.get("end").toString());

                } catch (DateTimeParseException e) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
            }

            if(Objects.nonNull(mapForm.get("country")) && StringUtils.hasLength(mapForm.get("country").toString())) {
                Object countryValue = mapForm.get("country");

                // parseInt decides which field is filled: "90" becomes countryCode 90, while
                // "France" or " 90" with a leading space fails to parse and is stored trimmed as
                // countryName.
                try{
                    int countryCode = Integer.parseInt(countryValue.toString());
                    request.setCountryCode(countryCode);
                } catch (NumberFormatException e){
                    request.setCountryName(countryValue.toString().trim());
                }
            }

            if(Objects.nonNull(mapForm.get("travelIds")) && StringUtils.hasLength(mapForm.get("travelIds").toString())) {
                // the value arrives as a list rendered like "[1, 2, 3]"
                String[] dattart =mapForm.get("travelIds").toString().substring(1, mapForm.get("travelIds").toString().length()-1).split(", ");
                // The first and last characters are dropped without checking that they are
                // brackets. "[1, 2, 3]" yields 1, 2 and 3. An empty list "[]" leaves "", which
                // splits into one empty piece whose parseInt fails, and "[1,2]" without a space
                // stays one piece "1,2", which also fails; both end in Invalid_Request.
                List<Integer> asd = new ArrayList<>();
                for (String s : dattart) {
                    asd.add(Integer.valueOf(Integer.parseInt(s.trim())));
                }

                request.setTravelIds(asd);
            }

            if(Objects.nonNull(mapForm.get("gsm_no")) && StringUtils.hasLength(mapForm.get("gsm_no").toString())) {
                // Pieces are not trimmed here. Spaces survive in the raw text, which the bracket
                // branch uses; the final fallback drops them.
                String[] splittedPhoneNumbers = String.valueOf(mapForm.get("gsm_no")).split(",");
                // Each comma-separated piece becomes one PhoneNumber, in input order. split drops
                // trailing empty pieces, but an empty piece between two commas falls through to
                // the final branch and yields a PhoneNumber with all three parts empty.
                List<PhoneNumber> phoneNumbers = new ArrayList<>();
                for (int i = 0; i < splittedPhoneNumbers.length; i++) {
                    PhoneNumber number = new PhoneNumber();
                    number.setFullNumber(splittedPhoneNumbers[i]);
                    // The cleaned copy keeps only digits, parentheses, '+', '-' and '*'. The
                    // bracket branch reads the raw piece, while the later branches test and slice
                    // this copy.
                    String parsedPhoneNumber = splittedPhoneNumbers[i].replaceAll("[^\\d()+\\-*]", "");
                    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

                    // Parentheses mark the area code. Trace "+90 (212) 555 1234": '(' is at 4 and
                    // ')' at 8, so the country code is "+90 " trimmed and stripped of '+', giving
                    // "90"; the area code is "212"; the number is "555 1234" with its inner space
                    // kept. If ')' comes before '(', the substring bounds are reversed and the
                    // exception ends in Invalid_Request.
                    if (splittedPhoneNumbers[i].contains("(") && splittedPhoneNumbers[i].contains(")")) {
                        int countryCodeLimit = splittedPhoneNumbers[i].indexOf("(");
                        int areaCodeLimit = splittedPhoneNumbers[i].indexOf(")");
                        if (countryCodeLimit > 0) {
                            // The country code is the text from the last '+' up to '('. A '+'
                            // placed after '(' makes the start index larger than the end, so the
                            // substring throws.
                            if (splittedPhoneNumbers[i].contains("+")) {
                                String countryCode = splittedPhoneNumbers[i].
                                        substring(splittedPhoneNumbers[i].lastIndexOf("+"), countryCodeLimit).trim().replace("+", "");
                                number.setCountryCode(countryCode);
                            } else {
                                String countryCode = splittedPhoneNumbers[i].
                                        substring(0, countryCodeLimit).trim().replace("+", "");
                                number.setCountryCode(countryCode);
                            }
                        } else {
                            // A '(' at the very start means no country code was written.
                            number.setCountryCode("");
                        }
                        if (areaCodeLimit == -1) {
                            String telNo = splittedPhoneNumbers[i].
                                    substring(countryCodeLimit + 1).replaceAll("[()]", "").trim();
                            number.setTelNo(telNo);
                            number.setAreaCode("");
                        } else {
                            String areaCode = splittedPhoneNumbers[i].
                                    substring(countryCodeLimit + 1, areaCodeLimit).trim();
                            String telNo = splittedPhoneNumbers[i].
                                    substring(areaCodeLimit + 1).replaceAll("[()]", "").trim();
                            number.setAreaCode(areaCode);
                            number.setTelNo(telNo);
                        }
                    } else if (parsedPhoneNumber.contains("-")) {
                        // Dashes separate the parts. "+90-212-5551234" has dashes at 3 and 7,
                        // giving country "90", area "212" and number "5551234". With one dash and
                        // a '+', as in "+90-212", the text before the dash stays the country code
                        // with its '+' kept, the rest becomes the area code, and the number is
                        // empty. Without a '+', "212-5551234" gives area "212" and number
                        // "5551234".
                        int firstDashIndex = parsedPhoneNumber.indexOf("-");
                        int secondDashIndex = parsedPhoneNumber.indexOf("-", firstDashIndex + 1);
                        // Two adjacent dashes put the second index at first plus one, so
                        // "212--555" takes the one-dash rules: area "212", number "-555", which
                        // the step below turns into "555".
                        if (secondDashIndex > firstDashIndex + 1) {
                            String telNo = parsedPhoneNumber.substring(secondDashIndex + 1).trim();
                            String countryCode = parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+", "");
                            String areaCode = parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim();
                            number.setTelNo(telNo);
                            number.setCountryCode(countryCode);
                            number.setAreaCode(areaCode);
                        } else if (parsedPhoneNumber.contains("+")) {
                            String countryCode = parsedPhoneNumber.substring(0, firstDashIndex).trim();
                            String areaCode = parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                            number.setCountryCode(countryCode);
                            number.setAreaCode(areaCode);
                            number.setTelNo("");
                        } else {
                            String telNo = parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                            String areaCode = parsedPhoneNumber.substring(0, firstDashIndex).trim();
                            number.setTelNo(telNo);
                            number.setAreaCode(areaCode);
                            number.setCountryCode("");

                        }
                        // Dashes past the second stay in the number and are removed here, so
                        // "90-212-555-12" ends with number "55512".
                        if (number.getTelNo().contains("-")) {
                            String telNo = number.getTelNo().replace("-", "");
                            number.setTelNo(telNo);
                        }
                    } else if (parsedPhoneNumber.startsWith("+") || parsedPhoneNumber.startsWith("00")
                            || (parsedPhoneNumber.startsWith("90") && parsedPhoneNumber.length() > 5)) {
                        // international form: let libphonenumber split it, with Turkey as the default region
                        String countryCode = "";
                        String areaCode = "";
                        String numberf = "";
                        try {
                            // The region "TR" matters only for text without an international
                            // prefix. The library returns the calling code and the national
                            // significant number, and the destination code length cuts that number
                            // into area code and rest. If the library reports a length of 3 for
                            // "+902125551234", the parts are "90", "212" and "5551234".
                            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(parsedPhoneNumber,
                                    new Locale("tr", "TR").getCountry());
                            countryCode = String.valueOf(phoneNumber.getCountryCode());
                            numberf = phoneNumberUtil.getNationalSignificantNumber(phoneNumber);
                            // A trailing '*' in the cleaned text is carried onto the national
                            // number before it is cut.
                            if (parsedPhoneNumber.endsWith("*") || parsedPhoneNumber.endsWith("?")) {
                                numberf = numberf + (parsedPhoneNumber.endsWith("*") ? "*" : "?");
                            }
                            int nationalDestinationCodeLength = phoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
                            areaCode = numberf.substring(0, nationalDestinationCodeLength);
                            numberf = numberf.substring(nationalDestinationCodeLength);
                        } catch (NumberParseException e) {
                            // After a parse failure the stack trace is printed and the three
                            // locals keep their empty values.
                            e.printStackTrace();
                        }
                        // Texts of five characters or fewer keep only a country code. "+90" gives
                        // country "90" with empty area and number, which the final check rejects
                        // as a country code standing alone. If parsing failed on a longer text,
                        // all three parts are set empty.
                        if (parsedPhoneNumber.length() > 5) {
                            number.setTelNo(numberf);
                            number.setCountryCode(countryCode);
                            number.setAreaCode(areaCode);
                        } else {
                            number.setCountryCode(parsedPhoneNumber.trim().replace("+", ""));
                            number.setTelNo("");
                            number.setAreaCode("");
                        }
                    } else if ((parsedPhoneNumber.contains("+") && (Arrays.stream(parsedPhoneNumber.chars().toArray()).
                            filter(c -> c == '+').count() > 1) && parsedPhoneNumber.startsWith("+")) || (parsedPhoneNumber.contains("+") &&
                            !parsedPhoneNumber.startsWith("+") || parsedPhoneNumber.contains("--") || parsedPhoneNumber.contains("*"))) {
                        // Earlier branches took every text containing a dash or starting with '+',
                        // so only a later '+' or a '*' leads here. Only one kind of symbol is
                        // stripped: "555+12*" loses its '+' but keeps the '*', giving number
                        // "55512*".
                        if (parsedPhoneNumber.contains("+")) {
                            parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\+", "");
                        } else if (parsedPhoneNumber.contains("*")) {
                            parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\*", "");
                        } else {
                            parsedPhoneNumber = parsedPhoneNumber.replaceAll("--", "");
                        }
                        number.setTelNo(parsedPhoneNumber);
                        number.setAreaCode("");
                        number.setCountryCode("");
                    } else {
                        // Plain digit strings such as "5551234" end here, with empty country and
                        // area codes.
                        number.setCountryCode("");
                        number.setAreaCode("");
                        // This uses the raw piece without whitespace, so letters survive into the
                        // tel value.
                        number.setTelNo(number.getFullNumber().replaceAll("\\s", "").replace("+", "")
                                .replaceAll("[()]", "").replaceAll("\\*", "").replaceAll("--", ""));
                    }
                    // reject malformed parts, or a country code given without area code and number
                    if (((number.getCountryCode().startsWith("!") &&
                            Arrays.stream(number.getCountryCode().chars().toArray())
                                    .filter(c -> c == '!').count() > 1) || (number.getCountryCode().length() == 1))
                            && !number.getCountryCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*" +
                            "|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                            ||
                            ((number.getAreaCode().startsWith("!") &&
                                    Arrays.stream(number.getAreaCode().chars().toArray())
                                            .filter(c -> c == '!').count() > 1) || (number.getAreaCode().length() == 1))
                                    && !number.getAreaCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*" +
                                    "|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                            ||
                            ((number.getTelNo().startsWith("!") &&
                                    Arrays.stream(number.getTelNo().chars().toArray())
                                            .filter(c -> c == '!').count() > 1) || (number.getTelNo().length() == 1))
                                    && !number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*" +
                                    "|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                            || (StringUtils.hasLength(number.getCountryCode()) && !StringUtils.hasLength(number.getAreaCode()) &&
                                    !StringUtils.hasLength(number.getTelNo())))
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    // Reached only when the check above passes. A part is rejected when it is one
                    // character long, or starts with '!' and holds more than one '!', unless it
                    // matches the pattern. A single character passes only as a digit, '*', '?' or
                    // '+', and no alternative allows '!', so an area "a" from "(a) 555" or a part
                    // "!!5" fails.
                    phoneNumbers.add(number);
                }
                // Replaces any earlier phone list. One rejected piece aborts the whole request, so
                // a partial list is never stored.
                request.setPhoneNumbers(phoneNumbers);
            }

            if(Objects.nonNull(mapForm.get("numbers")) && StringUtils.hasLength(mapForm.get("numbers").toString())) {
                // The value must already be a List; a plain string makes the cast or the later
                // String calls throw, which becomes Invalid_Request. List items are not trimmed,
                // unlike the single number key.
                List<String> numbers = (List<String>) mapForm.get("numbers");
                request.setNumbers(validatePhoneNumber(numbers, bundle));
            }

            // When both numbers and number are sent, this call runs second and its one-element
            // result replaces the list set above.
            if(Objects.nonNull(mapForm.get("number")) && StringUtils.hasLength(mapForm.get("number").toString())) {
                List<String> numbers = Collections.singletonList((mapForm.get("number").toString()).trim());
                request.setNumbers(validatePhoneNumber(numbers, bundle));
            }

            if(Objects.nonNull(mapForm.get("employee_record_number")) && StringUtils.hasLength(mapForm.get("employee_record_number").toString())) {
                request.setEmployeeRecordNumber(mapForm.get("employee_record_number").toString().trim());
            }

            // status fills the travel status as raw text; nothing here compares it with known
            // values.
            if(Objects.nonNull(mapForm.get("status")) && StringUtils.hasLength(mapForm.get("status").toString())) {
                request.setTravelStatus(mapForm.get("status").toString());
            }

            if(Objects.nonNull(mapForm.get("denial_note")) && StringUtils.hasLength(mapForm.get("denial_note").toString())) {
                request.setDenialNote(mapForm.get("denial_note").toString());
            }

        }catch (Exception e){
            // Any Exception thrown in the try, such as NumberFormatException, ClassCastException
            // or a substring index error, leaves as Invalid_Request, and the original exception is
            // not passed on as a cause.
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

        // Reached only when every present key parsed and passed its checks.
        return request;
    }

    /**
     * Splits each entry with the same branching that map uses for gsm_no, with three differences:
     * a leading "90" does not send digits to the phone library, the fallback only drops one
     * leading '0', and a country code with no area code or number is not rejected. Returns area
     * code joined to number for each entry, in input order, dropping the country code. Called
     * directly, exceptions other than BadRequestException reach the caller unchanged; inside map
     * they become Invalid_Request.
     */
    public List<String> validatePhoneNumber(List<String> numbers, ResourceBundle bundle) throws BadRequestException {
       List<String> phoneNumbers = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i++) {
            PhoneNumber number = new PhoneNumber();
            number.setFullNumber(numbers.get(i));
            // Same cleaning as in map: digits, parentheses, '+', '-' and '*' survive.
            String parsedPhoneNumber = numbers.get(i).replaceAll("[^\\d()+\\-*]", "");
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            // Trace "(212) 5551234": '(' is at 0, so there is no country code; the area is "212"
            // and the number "5551234", and the entry returned is "2125551234".
            if (numbers.get(i).contains("(") && numbers.get(i).contains(")")) {
                int countryCodeLimit = numbers.get(i).indexOf("(");
                int areaCodeLimit = numbers.get(i).indexOf(")");
                if (countryCodeLimit > 0) {
                    if (numbers.get(i).contains("+")) {
                        String countryCode = numbers.get(i).
                                substring(numbers.get(i).lastIndexOf("+"), countryCodeLimit).trim().replace("+", "");
                        number.setCountryCode(countryCode);
                    } else {
                        String countryCode = numbers.get(i).
                                substring(0, countryCodeLimit).trim().replace("+", "");
                        number.setCountryCode(countryCode);
                    }
                } else {
                    number.setCountryCode("");
                }
                if (areaCodeLimit == -1) {
                    String telNo = numbers.get(i).
                            substring(countryCodeLimit + 1).replaceAll("[()]", "").trim();
                    number.setTelNo(telNo);
                    number.setAreaCode("");
                } else {
                    String areaCode = numbers.get(i).
                            substring(countryCodeLimit + 1, areaCodeLimit).trim();
                    String telNo = numbers.get(i).
                            substring(areaCodeLimit + 1).replaceAll("[()]", "").trim();
                    number.setAreaCode(areaCode);
                    number.setTelNo(telNo);
                }
            } else if (parsedPhoneNumber.contains("-")) {
                // Same dash rules as in map. "0212-555-1234" has dashes at 4 and 8, so "0212"
                // becomes the country code, "555" the area and "1234" the number, and the returned
                // entry is "5551234".
                int firstDashIndex = parsedPhoneNumber.indexOf("-");
                int secondDashIndex = parsedPhoneNumber.indexOf("-", firstDashIndex + 1);
                if (secondDashIndex > firstDashIndex + 1) {
                    String telNo = parsedPhoneNumber.substring(secondDashIndex + 1).trim();
                    String countryCode = parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+", "");
                    String areaCode = parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim();
                    number.setTelNo(telNo);
                    number.setCountryCode(countryCode);
                    number.setAreaCode(areaCode);
                } else if (parsedPhoneNumber.contains("+")) {
                    String countryCode = parsedPhoneNumber.substring(0, firstDashIndex).trim();
                    String areaCode = parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                    number.setCountryCode(countryCode);
                    number.setAreaCode(areaCode);
                    number.setTelNo("");
                } else {
                    String telNo = parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                    String areaCode = parsedPhoneNumber.substring(0, firstDashIndex).trim();
                    number.setTelNo(telNo);
                    number.setAreaCode(areaCode);
                    number.setCountryCode("");

                }
                // Removes any dashes left past the second one, as in map.
                if (number.getTelNo().contains("-")) {
                    String telNo = number.getTelNo().replace("-", "");
                    number.setTelNo(telNo);
                }
            } else if (parsedPhoneNumber.startsWith("+") || parsedPhoneNumber.startsWith("00")) {
                // international form: let libphonenumber split it, with Turkey as the default region
                String countryCode = "";
                String areaCode = "";
                String numberf = "";
                // Only a leading '+' or "00" reaches the library here, with the same "TR" default
                // region and the same cut by destination code length.
                try {
                    Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(parsedPhoneNumber,
                            new Locale("tr", "TR").getCountry());
                    countryCode = String.valueOf(phoneNumber.getCountryCode());
                    numberf = phoneNumberUtil.getNationalSignificantNumber(phoneNumber);
                    if (parsedPhoneNumber.endsWith("*") || parsedPhoneNumber.endsWith("?")) {
                        numberf = numberf + (parsedPhoneNumber.endsWith("*") ? "*" : "?");
                    }
                    int nationalDestinationCodeLength = phoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
                    areaCode = numberf.substring(0, nationalDestinationCodeLength);
                    numberf = numberf.substring(nationalDestinationCodeLength);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                // A short "+90" keeps only country "90". With no lone-country check in this
                // method, it adds an empty string to the result.
                if (parsedPhoneNumber.length() > 5) {
                    number.setTelNo(numberf);
                    number.setCountryCode(countryCode);
                    number.setAreaCode(areaCode);
                } else {
                    number.setCountryCode(parsedPhoneNumber.trim().replace("+", ""));
                    number.setTelNo("");
                    number.setAreaCode("");
                }
            } else if ((parsedPhoneNumber.contains("+") && (Arrays.stream(parsedPhoneNumber.chars().toArray()).
                    filter(c -> c == '+').count() > 1) && parsedPhoneNumber.startsWith("+")) || (parsedPhoneNumber.contains("+") &&
                    !parsedPhoneNumber.startsWith("+") || parsedPhoneNumber.contains("--") || parsedPhoneNumber.contains("*"))) {
                // Same stripping as in map: only '+' is removed when present, otherwise only '*'.
                if (parsedPhoneNumber.contains("+")) {
                    parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\+", "");
                } else if (parsedPhoneNumber.contains("*")) {
                    parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\*", "");
                } else {
                    parsedPhoneNumber = parsedPhoneNumber.replaceAll("--", "");
                }
                number.setTelNo(parsedPhoneNumber);
                number.setAreaCode("");
                number.setCountryCode("");
            } else {
                number.setCountryCode("");
                number.setAreaCode("");
                // Raw text is kept here, whitespace included. "05551234567" becomes "5551234567",
                // but " 0555", with its leading space, keeps its zero because only a text starting
                // with '0' is shortened.
                number.setTelNo(number.getFullNumber().startsWith("0") ? number.getFullNumber().substring(1) :
                        number.getFullNumber());
            }
            // reject malformed country code, area code or number parts
            if(((number.getCountryCode().startsWith("!") &&
                    Arrays.stream(number.getCountryCode().chars().toArray())
                            .filter(c -> c == '!').count() > 1) || (number.getCountryCode().length() == 1))
                    && !number.getCountryCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*" +
                    "|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                    ||
                    ((number.getAreaCode().startsWith("!") &&
                            Arrays.stream(number.getAreaCode().chars().toArray())
                                    .filter(c -> c == '!').count() > 1) || (number.getAreaCode().length() == 1))
                            && !number.getAreaCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*" +
                            "|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                    ||
                    ((number.getTelNo().startsWith("!") &&
                            Arrays.stream(number.getTelNo().chars().toArray())
                                    .filter(c -> c == '!').count() > 1) || (number.getTelNo().length() == 1))
                            && !number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*" +
                            "|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
            )
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));

            // Reached only when all three parts pass the same shape check as in map. The country
            // code is checked but never added to the returned string.
            phoneNumbers.add(number.getAreaCode().concat(number.getTelNo()));
        }
        // Same length and order as the input list; an empty input gives an empty list.
        return phoneNumbers;
    }
}
