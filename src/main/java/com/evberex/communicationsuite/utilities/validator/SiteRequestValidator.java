/*
 * Checks site create and update requests and gathers localized error messages per field, returning
 * an empty map when every check passes. Both public methods take the current user's locale from
 * ContextManager to load the "messages" bundle. They then run field checks and query repositories
 * for name and code uniqueness, PBX validity, reuse of phone numbers and overlapping extension
 * ranges. Each failed check stores a list of messages under a field key such as "name" or
 * "extension", and because HashMap.put replaces the value, a later failure on the same key
 * discards an earlier one's message. Phone numbers that pass are written back onto the entity as
 * parsed TelNumberEntity objects, so validation also changes its input.
 */
package com.evberex.communicationsuite.utilities.validator;

import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.ITelNumberRepository;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Keeps no per-call data in fields; each call works only on its arguments, the request context and
 * the repositories.
 */
@Service
public class SiteRequestValidator {

    /**
     * Each collaborator is set once in the constructor and never reassigned in this class.
     */
    private ISettingsSiteRepository siteRepository;
    private ISettingsPbxDefinitionRepository pbxRepository;
    private ITelNumberRepository telNumberRepository;
    private ISiteUtilityRepository siteUtilityRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private PhoneNumberFormat phoneNumberFormat;

    /**
     * Validates a new site and returns a map from field key to a list of messages; an empty map
     * means the site passed. Besides filling the map, it may set the site's parsed telephone
     * numbers.
     */
    public Map<Object, Object> checkInsertProcess(SiteEntity site) {
        Map<Object, Object> result = new HashMap<>();

        User user = ContextManager.get().getUser();
        // The locale string on the user picks the bundle language, and every message below is read
        // from this bundle by key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The character class contains quote, double quote, semicolon, backtick, percent, angle
        // brackets and asterisk; the asterisk is listed twice, which does not change what it
        // matches.
        String forbiddenCharsRegex = "['\";`%<>\\*\\*]";
        // String.matches must match the whole string, so the pattern is wrapped in ".*" to flag a
        // forbidden character anywhere in the name.
        if (site.getSiteName() != null && site.getSiteName().matches(".*" + forbiddenCharsRegex + ".*")) {
            ArrayList<String> nameError = new ArrayList<>();
            nameError.add(bundle.getString("sitename_invalid"));
            result.put("name", nameError);
        }

        // A missing, empty or whitespace-only name, or a name that is not unique within the
        // company, replaces any forbidden-character message already stored under "name".
        if (Objects.isNull(site.getSiteName()) || StringUtils.isEmpty(site.getSiteName().trim())) {
            ArrayList<String> nameError = new ArrayList<>();
            nameError.add(bundle.getString("sitename_null_error"));
            result.put("name", nameError);
        } else if (!siteRepository.doesSiteNameUnique(site.getSiteName(), site.getCompanyId())) {
            ArrayList<String> nameError = new ArrayList<>();
            nameError.add(bundle.getString("sitename_unique_error"));
            result.put("name", nameError);
        }

        // The site code is optional and is only checked for uniqueness within the company when it
        // is present.
        if (Objects.nonNull(site.getSiteCode()) && !siteRepository.doesSiteCodeUnique(site.getSiteCode(), site.getCompanyId())) {
            ArrayList<String> codeError = new ArrayList<>();
            codeError.add(bundle.getString("sitecode_unique_error"));
            result.put("code", codeError);
        }

        if (Objects.isNull(site.getSiteAreaCode())) {
            ArrayList<String> areaCodeError = new ArrayList<>();
            areaCodeError.add(bundle.getString("areacode_null_error"));
            result.put("area_code", areaCodeError);
        }

        if (Objects.isNull(site.getSiteCountryCode())) {
            ArrayList<String> countryCodeError = new ArrayList<>();
            countryCodeError.add(bundle.getString("countrycode_null_error"));
            result.put("country_code", countryCodeError);
        }

        // Timeout, work hours and work days are checked only when the work-days type is exactly 2;
        // the other values skip all of these checks.
        if (Objects.nonNull(site.getWorkDaysDefineType()) && site.getWorkDaysDefineType() == 2) {
            if (Objects.nonNull(site.getTimeout()) && site.getTimeout() < 0) {
                ArrayList<String> timeoutError = new ArrayList<>();
                timeoutError.add(bundle.getString("timeout_negative_error"));
                result.put("time_out", timeoutError);
            }
        }
        // An extension range needs both bounds or neither, so having exactly one bound is an
        // error.
        if (Objects.isNull(site.getExtStart()) && Objects.nonNull(site.getExtEnd()) || Objects.isNull(site.getExtEnd()) && Objects.nonNull(site.getExtStart())) {
            ArrayList<String> extensionError = new ArrayList<>();
            extensionError.add(bundle.getString("missing_parameter_on_extension"));
            result.put("extension", extensionError);
        }

        if (Objects.nonNull(site.getWorkDaysDefineType()) && site.getWorkDaysDefineType() == 2) {
            // The literal "Invalid date" marks a time that is not usable, so the ordering check is
            // skipped for it and reported further down instead.
            if (Objects.nonNull(site.getStartWorkHour()) && Objects.nonNull(site.getEndWorkHour()) && !site.getStartWorkHour().toString().equals("Invalid date") && !site.getEndWorkHour().toString().equals("Invalid date")) {
                // Removing the colons turns times into comparable integers: "09:30" becomes 930
                // and "17:00" becomes 1700, which passes; equal times also fail because of >=. A
                // value with other non-digit characters makes parseInt throw NumberFormatException
                // out of the method.
                if (site.getWorkDaysDefineType() == 2 && Integer.parseInt(site.getStartWorkHour().replaceAll(":", "")) >= Integer.parseInt(site.getEndWorkHour().replaceAll(":", ""))) {
                    ArrayList<String> workHourError = new ArrayList<>();
                    workHourError.add(bundle.getString("starthour_bigger_end_hour_error"));
                    result.put("work_hour", workHourError);
                }
            }
        }
        // A null PBX list skips this check, while a list that is present but empty is an error.
        if (site.getPbxIDList() != null && site.getPbxIDList().size() < 1) {
            ArrayList<String> pbxListError = new ArrayList<>();
            pbxListError.add(bundle.getString("pbx_not_selected"));
            result.put("pbx_list", pbxListError);
        }

        // The bounds are compared as numbers, not as text: start "200" with end "100" is an error,
        // and "9" to "10" passes. Bounds that are not numeric throw NumberFormatException.
        if (site.getExtStart() != null && site.getExtEnd() != null) {
            if (Integer.parseInt(site.getExtStart()) > Integer.parseInt(site.getExtEnd())) {
                ArrayList<String> extensionError = new ArrayList<>();
                extensionError.add(bundle.getString("extstart_bigger_extend"));
                result.put("extension", extensionError);
            }
        }

        // The repository checks the PBX ids only for a non-empty list, so this message never
        // replaces "pbx_not_selected".
        if (site.getPbxIDList() != null && !site.getPbxIDList().isEmpty() && !pbxRepository.isPbxsValid(site.getPbxIDList())) {
            ArrayList<String> pbxListError = new ArrayList<>();
            pbxListError.add(bundle.getString("unknown_pbx"));
            result.put("pbx_list", pbxListError);
        }

        if (Objects.nonNull(site.getWorkDaysDefineType()) && site.getWorkDaysDefineType() == 2) {
            // Either work hour set to the "Invalid date" marker counts as missing.
            if ("Invalid date".equals(site.getEndWorkHour()) || "Invalid date".equals(site.getStartWorkHour())) {
                ArrayList<String> workHourError = new ArrayList<>();
                workHourError.add(bundle.getString("missing_workhours"));
                result.put("work_hour", workHourError);
            }
        }

        if (Objects.nonNull(site.getWorkDaysDefineType()) && site.getWorkDaysDefineType() == 2) {
            // Work days that are null, empty or whitespace-only are all rejected.
            if (StringUtils.isEmpty(site.getWorkDays()) || StringUtils.isBlank(site.getWorkDays())) {
                ArrayList<String> workDaysError = new ArrayList<>();
                workDaysError.add(bundle.getString("workdays_null"));
                result.put("work_days", workDaysError);
            }
        }

        if (Objects.nonNull(site.getWorkDaysDefineType()) && site.getWorkDaysDefineType() == 2) {
            // When any of work days, timeout, start or end hour is null, this message replaces any
            // earlier "work_hour" message.
            if (Objects.isNull(site.getWorkDays()) || Objects.isNull(site.getTimeout()) || Objects.isNull(site.getStartWorkHour()) || Objects.isNull(site.getEndWorkHour())) {
                ArrayList<String> workHourError = new ArrayList<>();
                workHourError.add(bundle.getString("missing_worktime_definitions"));
                result.put("work_hour", workHourError);
            }
        }

        // Each non-null entry is normalized, checked for format, split into country and area code,
        // and checked against stored numbers. Null entries are skipped without any message.
        if (!CollectionUtils.isEmpty(site.getTelephoneNumbers())) {
            List<String> invalidTelNumbers = new ArrayList<>();
            List<TelNumberEntity> validTelNumbers = new ArrayList<>();
            for (Object tel : site.getTelephoneNumbers()) {
                if (Objects.nonNull(tel)) {
                    // Only the digits are kept, and a country code is put in front of numbers
                    // shorter than 11 digits. For example "(532) 123-4567" gives 5321234567, which
                    // has 10 digits, so with country code 44 it becomes "+445321234567".
                    String number = tel.toString().replaceAll("[^0-9]", "");
                    if (number.length() < 11 && Objects.nonNull(site.getSiteCountryCode())) {
                        number = site.getSiteCountryCode() + number;
                    }
                    number = "+" + number;
                    // The error text quotes the normalized number with its "+" prefix, not the raw
                    // input.
                    boolean isValid = phoneNumberFormat.validateNumber(number);
                    if (!isValid) {
                        invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                        continue;
                    }

                    // If the parse returns null after the format check passed, the number is still
                    // reported as invalid.
                    TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(number, null);
                    if (Objects.nonNull(telNumberEntity)) {
                        // The number is looked up as area code, country code and local number, so
                        // a match in any stored format is reported as already recorded.
                        boolean exists = telNumberRepository.doesGivenTelNoExist(telNumberEntity.getAreaCode(), telNumberEntity.getCountryCode(),
                                telNumberEntity.getTelNo().toString());
                        if (exists) {
                            invalidTelNumbers.add(number + " " + bundle.getString("has_already_recorded"));
                        } else {
                            validTelNumbers.add(telNumberEntity);
                        }
                    } else {
                        invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                    }
                }
            }
            if (!invalidTelNumbers.isEmpty()) {
                result.put("tel_number", invalidTelNumbers);
            }
            if (!validTelNumbers.isEmpty()) {
                // Entries that are equal by TelNumberEntity.equals are removed here; the parsed
                // list is set even if other fields failed.
                site.setParsedTelephoneNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
            }
        }

        if (Objects.nonNull(site.getPbxIDList()) && site.getPbxIDList().size() > 0) {

            ArrayList<String> extensionConflict = new ArrayList<>();
            // The null id means the new site is checked against every existing range on the
            // selected PBXs. This runs only for a non-empty PBX list, and either bound may be null
            // here.
            Object conflictObject = siteUtilityRepository.checkExtensionConflict(site.getPbxIDList(), site.getExtStart(), site.getExtEnd(), null);
            if (conflictObject != null) {
                // The returned object's text takes the place of the %sitename% placeholder in the
                // localized message.
                extensionConflict.add(bundle.getString("Extension_conflict_error_string").replace("%sitename%", conflictObject.toString()));
                result.put("extension", extensionConflict);
            }
        }

        return result;
    }


    /**
     * Validates changes to an existing site and runs fewer checks than insert. A field that is
     * absent mostly means "unchanged" and is not checked, and the result map works the same way.
     */
    public Map<Object, Object> checkUpdateProcess(Long siteId, SiteEntity site) {
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The site's company is looked up in the repository and overwrites any company id sent in
        // the request, so the uniqueness checks below are scoped to the stored company. Converting
        // through Integer.parseInt throws for ids outside the int range.
        Company company = settingsCompanyRepository.findCompanyBySiteId(Integer.parseInt(siteId.toString()));
        site.setCompanyId(company.getId());

        String forbiddenCharsRegex = "['\";`%<>\\*\\*]";
        if (site.getSiteName() != null && site.getSiteName().matches(".*" + forbiddenCharsRegex + ".*")) {
            ArrayList<String> nameError = new ArrayList<>();
            nameError.add(bundle.getString("sitename_invalid"));
            result.put("name", nameError);
        }

        // A null name is allowed on update, so only a name that is present is checked for
        // uniqueness; unlike insert there is no blank check.
        if (Objects.nonNull(site.getSiteName()) && !siteRepository.doesSiteNameUnique(site.getSiteName(), site.getCompanyId())) {
            ArrayList<String> nameError = new ArrayList<>();
            nameError.add(bundle.getString("sitename_unique_error"));
            result.put("name", nameError);
        }

        if (Objects.nonNull(site.getSiteCode()) && !siteRepository.doesSiteCodeUnique(site.getSiteCode(), site.getCompanyId())) {
            ArrayList<String> codeError = new ArrayList<>();
            codeError.add(bundle.getString("sitecode_unique_error"));
            result.put("code", codeError);
        }

        // Only the literal text "null" is rejected; a real null area code means it is not being
        // changed.
        if (Objects.nonNull(site.getSiteAreaCode()) && site.getSiteAreaCode().equals("null")) {
            ArrayList<String> areaCodeError = new ArrayList<>();
            areaCodeError.add(bundle.getString("areacode_null_error"));
            result.put("area_code", areaCodeError);
        }

        // Unlike insert, the conflict check also runs when only an extension bound is sent, so the
        // PBX list given to the repository may be null or empty.
        if ((Objects.nonNull(site.getPbxIDList()) && site.getPbxIDList().size() > 0) || Objects.nonNull(site.getExtEnd()) || Objects.nonNull(site.getExtStart())) {
            ArrayList<String> extensionConflict = new ArrayList<>();
            // The site's own id is passed instead of null, which is the only difference from the
            // insert call.
            Object conflictObject = siteUtilityRepository.checkExtensionConflict(site.getPbxIDList(), site.getExtStart(), site.getExtEnd(), siteId);
            if (conflictObject != null) {
                extensionConflict.add(bundle.getString("Extension_conflict_error_string").replace("%sitename%", conflictObject.toString()));
                result.put("extension", extensionConflict);
            }
        }

        // Same normalization, format check, duplicate lookup and write-back as the insert path.
        if (!CollectionUtils.isEmpty(site.getTelephoneNumbers())) {
            List<String> invalidTelNumbers = new ArrayList<>();
            List<TelNumberEntity> validTelNumbers = new ArrayList<>();
            for (Object tel : site.getTelephoneNumbers()) {
                if (Objects.nonNull(tel)) {
                    String number = tel.toString().replaceAll("[^0-9]", "");
                    if (number.length() < 11 && Objects.nonNull(site.getSiteCountryCode())) {
                        number = site.getSiteCountryCode() + number;
                    }
                    number = "+" + number;
                    boolean isValid = phoneNumberFormat.validateNumber(number);
                    if (!isValid) {
                        invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                        continue;
                    }

                    TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(number, null);
                    if (Objects.nonNull(telNumberEntity)) {
                        boolean exists = telNumberRepository.doesGivenTelNoExist(telNumberEntity.getAreaCode(), telNumberEntity.getCountryCode(),
                                telNumberEntity.getTelNo().toString());
                        if (exists) {
                            invalidTelNumbers.add(number + " " + bundle.getString("has_already_recorded"));
                        } else {
                            validTelNumbers.add(telNumberEntity);
                        }
                    } else {
                        invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                    }
                }
            }
            if (!invalidTelNumbers.isEmpty()) {
                result.put("tel_number", invalidTelNumbers);
            }
            if (!validTelNumbers.isEmpty()) {
                site.setParsedTelephoneNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
            }
        }

        // Same rule as insert: "HH:mm" times with the colons removed must give a start strictly
        // lower than the end.
        if (Objects.nonNull(site.getWorkDaysDefineType()) && site.getWorkDaysDefineType() == 2) {
            if (Objects.nonNull(site.getStartWorkHour()) && Objects.nonNull(site.getEndWorkHour()) && !site.getStartWorkHour().toString().equals("Invalid date") && !site.getEndWorkHour().toString().equals("Invalid date")) {
                if (site.getWorkDaysDefineType() == 2 && Integer.parseInt(site.getStartWorkHour().replaceAll(":", "")) >= Integer.parseInt(site.getEndWorkHour().replaceAll(":", ""))) {
                    ArrayList<String> workHourError = new ArrayList<>();
                    workHourError.add(bundle.getString("starthour_bigger_end_hour_error"));
                    result.put("work_hour", workHourError);
                }
            }
        }

        if (Objects.nonNull(site.getWorkDaysDefineType()) && site.getWorkDaysDefineType() == 2) {
            // A negative timeout is rejected only for work-days type 2; zero is accepted.
            if (Objects.nonNull(site.getTimeout()) && site.getTimeout() < 0) {
                ArrayList<String> timeoutError = new ArrayList<>();
                timeoutError.add(bundle.getString("timeout_negative_error"));
                result.put("time_out", timeoutError);
            }
        }
        // An empty map means the update passed every check it ran.
        return result;
    }

    /**
     * Constructor injection supplies every collaborator; none of them is checked for null here.
     */
    public SiteRequestValidator(final ISettingsSiteRepository siteRepository, final ISettingsPbxDefinitionRepository pbxRepository, final ITelNumberRepository telNumberRepository,
                                final ISiteUtilityRepository siteUtilityRepository, final ISettingsCompanyRepository settingsCompanyRepository,
                                final PhoneNumberFormat phoneNumberFormat) {

        this.siteRepository = siteRepository;
        this.pbxRepository = pbxRepository;
        this.telNumberRepository = telNumberRepository;
        this.siteUtilityRepository = siteUtilityRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.phoneNumberFormat = phoneNumberFormat;
    }
}
