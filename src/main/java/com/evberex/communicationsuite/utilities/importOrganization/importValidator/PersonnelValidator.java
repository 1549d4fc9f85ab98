/*
 * Checks and normalises the rows of a personnel import before they are saved. runValidate passes
 * one shared LinkedList through a fixed series of steps: home, mobile, office and other phones,
 * email, extensions, hunt group formatting, company presence and update date. Each check walks the
 * list with a manual index, moves a failing row into its own reject list so no later step sees it,
 * and writes normalised values into the formatted fields of rows that pass. Company checks first
 * build the company names the current user may use, from the request context and the permission
 * and company repositories.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportPersonnelValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPersonnelEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.ListUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IPersonnelValidator;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered as a Spring service, so one instance is shared; its only fields are the two
 * repositories, and per-call state lives in local variables and the lists passed in.
 */
@Service
public class PersonnelValidator implements IPersonnelValidator {

    /**********************************************************************
     *
     * Valid function includes incorrect phone numbers,emails,extensions,company names,update dates etc.
     *
     ******************************************************************************************/

    private ISettingsCompanyRepository settingsCompanyRepository;
    /**
     * Both repositories come from the constructor and are read only by the company checks.
     */
    private IPermissionsRepository permissionsRepository;


    @Override
    public ImportPersonnelValidatorEntity runValidate(Object entityList, Integer indexColumn, Integer progressType) {
        // The cast is unchecked, so an argument that is not a LinkedList fails here with
        // ClassCastException. The list is edited in place, so the caller's list loses every
        // rejected row.
        LinkedList<TemporaryControlPersonnelEntity> personnelEntityList = (LinkedList<TemporaryControlPersonnelEntity>) entityList;
        ImportPersonnelValidatorEntity entity = new ImportPersonnelValidatorEntity();
        // The result holds this same list, so after the steps below it contains only rows that
        // passed, with their formatted values.
        entity.setPersonnelEntityList(personnelEntityList);

        List<TemporaryControlPersonnelEntity> incorrectHomePhoneNumbers = new ArrayList<TemporaryControlPersonnelEntity>();
        incorrectHomePhoneNumbers(personnelEntityList, incorrectHomePhoneNumbers);
        entity.setIncorrectHomePhoneNumberFormat(incorrectHomePhoneNumbers);

        List<TemporaryControlPersonnelEntity> incorrectMobilePhoneNumbers = new ArrayList<TemporaryControlPersonnelEntity>();
        incorrectMobilePhoneNumbers(personnelEntityList, incorrectMobilePhoneNumbers);
        entity.setIncorrectMobilePhoneNumberFormat(incorrectMobilePhoneNumbers);

        List<TemporaryControlPersonnelEntity> incorrectOfficePhoneNumbers = new ArrayList<TemporaryControlPersonnelEntity>();
        incorrectOfficePhoneNumbers(personnelEntityList, incorrectOfficePhoneNumbers);
        entity.setIncorrectOfficePhoneNumberFormat(incorrectOfficePhoneNumbers);

        List<TemporaryControlPersonnelEntity> incorrectOthersPhoneNumbers = new ArrayList<TemporaryControlPersonnelEntity>();
        incorrectOthersPhoneNumbers(personnelEntityList, incorrectOthersPhoneNumbers);
        entity.setIncorrectOthersPhoneNumberFormat(incorrectOthersPhoneNumbers);

        List<TemporaryControlPersonnelEntity> incorrectMails = new ArrayList<TemporaryControlPersonnelEntity>();
        incorrectEmail(personnelEntityList, incorrectMails);
        entity.setIncorrectEmail(incorrectMails);

        List<TemporaryControlPersonnelEntity> incorrectExtensions = new ArrayList<TemporaryControlPersonnelEntity>();
        incorrectExtension(personnelEntityList, incorrectExtensions);
        entity.setIncorrectExtension(incorrectExtensions);

        // Hunt group formatting rejects nothing; it only fills the formatted field of rows still
        // present.
        huntGroupFormatter(personnelEntityList);

        List<TemporaryControlPersonnelEntity> notFindCompanyList = new ArrayList<TemporaryControlPersonnelEntity>();
        // Runs after the phone, mail and extension checks, so only rows that passed them can
        // receive a default company or be rejected for lacking one.
        companyNameExistsControl(personnelEntityList, notFindCompanyList);
        entity.setNotFindCompanyList(notFindCompanyList);

        List<TemporaryControlPersonnelEntity> incorrectUpdateDateList = new ArrayList<TemporaryControlPersonnelEntity>();
        // Runs last; a passing row gets updatedDate set, either to the parsed date or to the
        // current time when the column is blank.
        updateDateValidator(personnelEntityList, incorrectUpdateDateList);
        entity.setIncorrectUpdateDateList(incorrectUpdateDateList);

        return entity;
    }

    /**
     * Drops rows that name a company outside the user's allowed list, then rewrites each accepted
     * name to the spelling held in the list.
     */
    public void editUnAuthCompany(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {

        User user = ContextManager.get().getUser();
        // A user name containing this marker text marks an auto-update client, which gets the
        // client's companies instead of the permission-based list.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        List<String> companyList = new ArrayList<>();

        if (!isClient) {
            Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
                    "settings.personnel.summary.list");
            // A read permission of 6 selects every company; any other value limits the list to
            // companies authorised for this user.
            if (readPermission.intValue() == 6) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            } else {
                companyList = settingsCompanyRepository.getUserAuthorizedCompanyNames(user.getUserId(), true);
            }

        } else {
            companyList = settingsCompanyRepository.getClientCompanyListByAutoUpdaterClients(
                    ClientInfo.getClientInfo().getAutoUpdaterClientsEntity());
            // If the client has no companies configured, the full company list is used instead.
            if (CollectionUtils.isEmpty(companyList)) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            }
        }

        // i advances only when a row is kept; after a removal the next row shifts into index i, so
        // no row is skipped.
        for (int i = 0; i < entityList.size(); ) {
            boolean isAuth = true;
            String siteName = entityList.get(i).getSite();
            // For site and department, the company is the text before the first comma, and a value
            // without a comma is not checked. Example: site "Acme,HQ" passes only if the list
            // holds "acme" in any letter case.
            if (siteName != null && siteName.contains(",")) {
                String companyNameInSiteName = siteName.indexOf(',') >= 0 ? siteName.substring(0, siteName.indexOf(',')) : null;
                if (!StringUtils.isBlank(companyNameInSiteName)) {
                    String companyAtDb = companyList.stream().filter(customer -> customer.equalsIgnoreCase(companyNameInSiteName)).findAny().orElse(null);
                    if (companyAtDb == null) {
                        isAuth = false;
                    }
                }
            }
            String departmentName = entityList.get(i).getDepartment();
            if (departmentName != null && departmentName.contains(",")) {
                String companyNameInDepartmentName = departmentName.indexOf(',') >= 0 ? departmentName.substring(0, departmentName.indexOf(',')) : null;
                if (!StringUtils.isBlank(companyNameInDepartmentName)) {
                    String companyAtDb = companyList.stream().filter(customer -> customer.equalsIgnoreCase(companyNameInDepartmentName)).findAny().orElse(null);
                    if (companyAtDb == null) {
                        isAuth = false;
                    }
                }
            }

            // The company column is compared as a whole, ignoring case; a null column passes.
            String companyNameInCompanyColumn = entityList.get(i).getCompanyName();
            if (companyNameInCompanyColumn != null) {
                String companyAtDb = companyList.stream().filter(customer -> customer.equalsIgnoreCase(companyNameInCompanyColumn)).findAny().orElse(null);
                if (companyAtDb == null) {
                    isAuth = false;
                }
            }
            if (!isAuth) {
                incorrectDataList.add(entityList.get(i));
                // The rejected row is moved: it leaves entityList and joins incorrectDataList.
                entityList.remove(entityList.get(i));
            } else {
                i++;
            }
        }
        // Example: with "Acme" in the list, site "acme,HQ" becomes "Acme,HQ", and the department
        // and company column are rewritten the same way.
        for (TemporaryControlPersonnelEntity elem : entityList) {
            if (elem.getSite() != null && elem.getSite().contains(",")) {
                String companyNameInSiteName = elem.getSite().substring(0, elem.getSite().indexOf(','));
                if (!StringUtils.isBlank(companyNameInSiteName)) {
                    companyList.stream().filter(customer -> customer.equalsIgnoreCase(companyNameInSiteName)).findAny()
                            .ifPresent(companyAtDb -> {
                                elem.setSite(elem.getSite().replaceFirst(companyNameInSiteName, companyAtDb));
                            });
                }
            }
            if (elem.getDepartment() != null && elem.getDepartment().contains(",")) {
                String companyNameInSiteName = elem.getDepartment().substring(0, elem.getDepartment().indexOf(','));
                if (!StringUtils.isBlank(companyNameInSiteName)) {
                    companyList.stream().filter(customer -> customer.equalsIgnoreCase(companyNameInSiteName)).findAny()
                            .ifPresent(companyAtDb -> {
                                elem.setDepartment(elem.getDepartment().replaceFirst(companyNameInSiteName, companyAtDb));
                            });
                }
            }
            String companyNameInCompanyColumn = Objects.nonNull(elem) ? elem.getCompanyName() : null;
            if (companyNameInCompanyColumn != null) {
                companyList.stream().filter(customer -> customer.equalsIgnoreCase(companyNameInCompanyColumn)).findAny()
                        .ifPresent(companyAtDb -> {
                            elem.setCompanyName(elem.getCompanyName().replaceFirst(companyNameInCompanyColumn, companyAtDb));
                        });
            }
        }
    }

    /**
     * Gives a row with no company information the only company the user may use, or rejects it
     * when the user has zero or several companies.
     */
    public void companyNameExistsControl(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        // A null or empty list returns before the user context or the repositories are read.
        if (Objects.isNull(entityList) || entityList.size() == 0) {
            return;
        }
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        List<String> companyList = new ArrayList<>();

        if (!isClient) {
            PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                    "settings.personnel");
            // Unlike editUnAuthCompany, this reads the write flag of the settings.personnel page;
            // 6 selects all companies.
            Integer writeRight = permissionEntity.getWriteF();
            if (writeRight.intValue() == 6) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            } else {
                companyList = settingsCompanyRepository.getUserAuthorizedCompanyName(user.getUserId());
            }

        } else {
            companyList = settingsCompanyRepository.getClientCompanyListByAutoUpdaterClients(
                    ClientInfo.getClientInfo().getAutoUpdaterClientsEntity());
            if (CollectionUtils.isEmpty(companyList)) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            }
        }

        for (int i = 0; i < entityList.size(); ) {
            // A row has company information if site or department is non-blank and holds a comma,
            // or the company column is non-blank. Example: site "HQ" with no comma and blank
            // department and company: with one company "Acme" available the company becomes
            // "Acme"; with two it is rejected.
            if (!(!StringUtils.isBlank(entityList.get(i).getSite()) && entityList.get(i).getSite().contains(",")
                    || !StringUtils.isBlank(entityList.get(i).getDepartment()) && entityList.get(i).getDepartment().contains(",")
                    || !StringUtils.isBlank(entityList.get(i).getCompanyName()))) {

                // the same row is checked again after the company name is filled in
                if (companyList.size() == 1) {
                    entityList.get(i).setCompanyName(companyList.get(0));
                } else {
                    // The row moves to the reject list, and i stays put because the next row now
                    // sits at index i.
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }

            } else {
                i++;
            }

        }
    }

    /**
     * Requires the site prefix, department prefix and company column to name a single company, and
     * stores that name in companyNameRefined.
     */
    public void ambiguousCompanyControl(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String siteCompanyName = null;
            String departmentCompanyName = null;
            String companyName = null;
            String siteEntityName = entityList.get(i).getSite();
            String departmentEntityName = entityList.get(i).getDepartment();
            String companyEntityName = entityList.get(i).getCompanyName();

            if (!StringUtils.isBlank(siteEntityName) && siteEntityName.contains(",")) {
                siteCompanyName = siteEntityName.substring(0, siteEntityName.indexOf(','));
            }
            if (!StringUtils.isBlank(departmentEntityName) && departmentEntityName.contains(",")) {
                departmentCompanyName = departmentEntityName.substring(0, departmentEntityName.indexOf(','));
            }
            if (!StringUtils.isBlank(companyEntityName)) {
                companyName = companyEntityName;
            }
            // Example: site "Acme,HQ", null department, company "Acme" give [Acme, null, Acme];
            // after ListUtility.setToLowerCaseAllElement, distinct and the blank filter, one value
            // remains and the row is kept.
            List<String> companyList = Arrays.asList(siteCompanyName, departmentCompanyName, companyName);
            ListUtility.setToLowerCaseAllElement(companyList);

            companyList = companyList.stream().distinct().filter(p -> !StringUtils.isBlank(p)).collect(Collectors.toList());
            // No candidate at all, or two different ones such as site "Acme,HQ" with company
            // "Beta", rejects the row.
            if (companyList.size() != 1) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            } else {
                entityList.get(i).setCompanyNameRefined(companyList.get(0));
                i++;
            }
        }
    }

    /**
     * Splits the home number on semicolons, slashes and commas, formats each piece with
     * PhoneNumberFormat for region TR, and stores the distinct results joined by commas; one piece
     * that cannot be formatted rejects the whole row.
     */
    public void incorrectHomePhoneNumbers(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String telNumber = entityList.get(i).getHomeTel();
            if (!StringUtils.isBlank(telNumber)) {
                List<String> telNumbersWithFormatter = new ArrayList<>();
                // Example: "A;B/A" becomes "A,B,A", three pieces; if all format, the repeated A is
                // kept once and two numbers are stored.
                telNumber = telNumber.replaceAll(";", ",");
                telNumber = telNumber.replaceAll("/", ",");
                String[] telArray = telNumber.split(",");
                boolean isAnyFail = false;

                for (String array : telArray) {
                    // A null result means the piece could not be formatted; pieces are passed
                    // untrimmed.
                    TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(array, "TR");
                    if (telNumberEntity != null) {
                        if (!telNumbersWithFormatter.contains(
                                telNumberEntity.getCountryCode() + " " + telNumberEntity.getAreaCode() + " " + telNumberEntity.getTelNo())) {
                            telNumbersWithFormatter.add(telNumberEntity.getCountryCode() + " "
                                    + telNumberEntity.getAreaCode() + " "
                                    + telNumberEntity.getTelNo());
                        }
                    } else {
                        isAnyFail = true;
                    }
                }

                // Every piece is tried before deciding, and one failure is enough to reject the
                // row.
                if (isAnyFail) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                } else {
                    entityList.get(i).setHomeTelWithFormat(String.join(",", telNumbersWithFormatter));
                    i++;
                }
            } else {
                // A blank home number leaves the formatted field unset and keeps the row.
                i++;
            }
        }
    }

    /**
     * Same split, format and reject rules as incorrectHomePhoneNumbers, applied to the mobile
     * number and stored in mobileTelWithFormat.
     */
    public void incorrectMobilePhoneNumbers(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String telNumber = entityList.get(i).getMobileTel();
            if (!StringUtils.isBlank(telNumber)) {
                List<String> telNumbersWithFormatter = new ArrayList<>();
                telNumber = telNumber.replaceAll(";", ",");
                telNumber = telNumber.replaceAll("/", ",");
                String[] telArray = telNumber.split(",");
                boolean isAnyFail = false;
                for (String array : telArray) {
                    TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(array, "TR");
                    if (telNumberEntity != null) {
                        if (!telNumbersWithFormatter.contains(
                                telNumberEntity.getCountryCode() + " " + telNumberEntity.getAreaCode() + " " + telNumberEntity.getTelNo())) {
                            telNumbersWithFormatter.add(telNumberEntity.getCountryCode() + " "
                                    + telNumberEntity.getAreaCode() + " "
                                    + telNumberEntity.getTelNo());
                        }
                    } else {
                        isAnyFail = true;
                    }
                }

                if (isAnyFail) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                } else {
                    entityList.get(i).setMobileTelWithFormat(String.join(",", telNumbersWithFormatter));
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Same split, format and reject rules as incorrectHomePhoneNumbers, applied to the office
     * number and stored in officeTelWithFormat.
     */
    public void incorrectOfficePhoneNumbers(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String telNumber = entityList.get(i).getOfficeTel();
            if (!StringUtils.isBlank(telNumber)) {
                List<String> telNumbersWithFormatter = new ArrayList<>();
                telNumber = telNumber.replaceAll(";", ",");
                telNumber = telNumber.replaceAll("/", ",");
                String[] telArray = telNumber.split(",");
                boolean isAnyFail = false;
                for (String array : telArray) {
                    TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(array, "TR");
                    if (telNumberEntity != null) {
                        if (!telNumbersWithFormatter.contains(
                                telNumberEntity.getCountryCode() + " " + telNumberEntity.getAreaCode() + " " + telNumberEntity.getTelNo())) {
                            telNumbersWithFormatter.add(telNumberEntity.getCountryCode() + " "
                                    + telNumberEntity.getAreaCode() + " "
                                    + telNumberEntity.getTelNo());
                        }
                    } else {
                        isAnyFail = true;
                    }
                }

                if (isAnyFail) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                } else {
                    entityList.get(i).setOfficeTelWithFormat(String.join(",", telNumbersWithFormatter));
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Same split, format and reject rules as incorrectHomePhoneNumbers, applied to the other
     * number and stored in othersTelWithFormat.
     */
    public void incorrectOthersPhoneNumbers(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String telNumber = entityList.get(i).getOthersTel();
            if (!StringUtils.isBlank(telNumber)) {
                List<String> telNumbersWithFormatter = new ArrayList<>();
                telNumber = telNumber.replaceAll(";", ",");
                telNumber = telNumber.replaceAll("/", ",");
                String[] telArray = telNumber.split(",");
                boolean isAnyFail = false;
                for (String array : telArray) {
                    TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(array, "TR");
                    if (telNumberEntity != null) {
                        if (!telNumbersWithFormatter.contains(
                                telNumberEntity.getCountryCode() + " " + telNumberEntity.getAreaCode() + " " + telNumberEntity.getTelNo())) {
                            telNumbersWithFormatter.add(telNumberEntity.getCountryCode() + " "
                                    + telNumberEntity.getAreaCode() + " "
                                    + telNumberEntity.getTelNo());
                        }
                    } else {
                        isAnyFail = true;
                    }
                }

                if (isAnyFail) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                } else {
                    entityList.get(i).setOthersTelWithFormat(String.join(",", telNumbersWithFormatter));
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * A row with a blank email is kept. Otherwise MailUtility returns either a formatted address,
     * which replaces the raw one, or a blank or null value, which rejects the row.
     */
    public void incorrectEmail(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String email = entityList.get(i).getEmail();
            if (!StringUtils.isBlank(email)) {
                String formattedEmail = MailUtility.getFormattedEmailIfIsValidMail(email);
                if (!StringUtils.isBlank(formattedEmail)) {
                    // The raw email is overwritten, so later steps and the saved row see only the
                    // formatted form.
                    entityList.get(i).setEmail(formattedEmail);
                    i++;
                } else {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }

            } else {
                i++;
            }
        }
    }

    public void incorrectExtension(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String extensions = entityList.get(i).getExtensionNames();
            if (!StringUtils.isBlank(extensions)) {
                // (?s) lets the pattern match across line breaks, so an ASCII letter on any line
                // rejects the row; digits and symbols alone pass.
                if (extensions.matches("(?s).*[a-zA-Z].*")) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                } else {
                    // replace all symbols except dot , underline , apostrophe , dash (to avoid special symbols)
                    extensions = extensions.replaceAll("[\\p{Punct}&&[^._\'-]]", " ").replaceAll("(\\r|\\n|\\t)", " ").replace(" ", ",").replace(",,", ",").trim();
                    entityList.get(i).setExtensionNamesWithFormat(extensions);
                    i++;
                }

            } else {
                i++;
            }
        }
    }

    /**
     * Example: " 5 , 6" splits into " 5 " and " 6", which are trimmed and joined as "5,6"; no row
     * is ever rejected here.
     */
    public void huntGroupFormatter(LinkedList<TemporaryControlPersonnelEntity> entityList) {
        for (int i = 0; i < entityList.size(); ) {
            String huntGroup = entityList.get(i).getHuntGroup();
            if (!StringUtils.isBlank(huntGroup)) {
                // split drops trailing empty pieces, so "5,6," gives "5,6".
                List<String> originalStrings = Arrays.asList(huntGroup.split(","));
                List<String> trimmedStrings = originalStrings.stream().map(String::trim).collect(Collectors.toList());
                entityList.get(i).setHuntGroupWithFormat(String.join(",", trimmedStrings));
                i++;
            } else {
                i++;
            }
        }
    }

    public void updateDateValidator(LinkedList<TemporaryControlPersonnelEntity> entityList, List<TemporaryControlPersonnelEntity> incorrectDataList) {
        for (int i = 0; i < entityList.size(); ) {
            String updateDateAsString = entityList.get(i).getUpdateDateAsString();
            if (!StringUtils.isBlank(updateDateAsString)) {
                try {
                    // Any exception from parseDate, whether a bad format or a date outside the
                    // accepted range, rejects the row.
                    entityList.get(i).setUpdatedDate(parseDate(updateDateAsString));
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            } else {
                // A blank date defaults to the current time, so every kept row has updatedDate
                // set.
                entityList.get(i).setUpdatedDate(new Date());
                i++;
            }
        }
    }

    /**
     * Only yyyy-MM-dd is tried, in the JVM's default time zone. A new SimpleDateFormat is built
     * per call because instances are not thread-safe. Leniency is turned off, so an out-of-range
     * month or day fails instead of rolling over. Text after a valid date is ignored.
     */
    public Date parseDate(String strDate) throws Exception {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        List<String> formatList = new ArrayList<>();
        List<SimpleDateFormat> formats = new ArrayList<>();
        formatList.add("yyyy-MM-dd");

        for (String formatElem : formatList) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatElem);
            dateFormat.setLenient(false);
            formats.add(dateFormat);
        }


        Date parsedDate = null;
        // Taken once, so each format is checked against the same upper bound.
        long today = new Date().getTime();

        // Try each format until one parses to a date in the accepted range
        for (SimpleDateFormat format : formats) {
            try {
                parsedDate = format.parse(strDate);
                // Both bounds are exclusive: a parsed date must lie after the fixed lower bound
                // and before now, so a future date is rejected even if it parses. Example: today's
                // date parses to midnight, which is normally before now and is accepted.
                if (parsedDate.getTime() > -2203725416000L && parsedDate.getTime() < today) return parsedDate;
            } catch (ParseException ignored) {
            }
        }

        // Reached when no format gives an accepted date; the message includes the input.
        throw new Exception("Unknown date format: '" + strDate + "'");
    }

    /**
     * Spring supplies both repositories through this constructor when it builds the service.
     */
    public PersonnelValidator(final ISettingsCompanyRepository settingsCompanyRepository,
                              final IPermissionsRepository permissionsRepository) {
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsRepository = permissionsRepository;

    }
}
