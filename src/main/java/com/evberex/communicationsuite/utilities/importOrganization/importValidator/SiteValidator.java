/*
 * Validates and normalises the rows of an organization-site import. runValidate takes the parsed
 * rows as a LinkedList and runs a fixed sequence of checks. Each check walks the shared list by
 * index, moves every row it rejects into its own rejection list, and writes parsed values back
 * onto the rows it keeps: timeout, extension bounds, work hours, country and city codes, formatted
 * phone numbers and company names. Later checks read fields that earlier ones set and see only the
 * rows still in the list, so the call order matters and a row lands in at most one rejection list.
 * The company checks read the current user from ContextManager and load the allowed company names
 * through the injected repositories.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.exceptions.services.UtilException.IllegalWorkDaysException;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportSiteValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlSiteEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.options.City;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.cityService.ICityService;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.NumberUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.ISiteValidator;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean implementing ISiteValidator; besides its injected collaborators it keeps no
 * state, so each runValidate call works only on the list it is given.
 */
@Service
public class SiteValidator implements ISiteValidator {

    private PhoneNumberFormat phoneNumberFormat;
    /**
     * Supplies the company-name lists used by editUnAuthCompany and companyNameExistsControl:
     * every company, the companies a user may access, or the companies tied to the auto-updater
     * client.
     */
    private ISettingsCompanyRepository settingsCompanyRepository;
    /**
     * Reads the current user's read or write level on the "settings.sites" page; a level of 6
     * switches the company checks to the full company list.
     */
    private IPermissionsRepository permissionsRepository;
    /**
     * Used only by incorrectAreaNumberFormat, to load all cities and map a city name to its code.
     */
    private ICityService cityService ;

    @Override
    public ImportSiteValidatorEntity runValidate(Object entityList, Integer indexColumn, Integer progressType) {
        // The unchecked cast requires a LinkedList; any other list type fails here with
        // ClassCastException, and the checks below remove rows from this list in place.
        LinkedList<TemporaryControlSiteEntity> siteEntityList = (LinkedList<TemporaryControlSiteEntity>) entityList;
        ImportSiteValidatorEntity entity = new ImportSiteValidatorEntity();

        entity.setSiteEntityList(siteEntityList);

        List<TemporaryControlSiteEntity> incorrectTimeoutList = new ArrayList<>();
        // Parses the timeout text first, because incorrectTimeoutOverflow and
        // editIncorrectTriableWorkList read the Integer timeout that this step stores.
        this.incorrectTimeoutControl(siteEntityList, incorrectTimeoutList);
        entity.setIncorrectTimeout(incorrectTimeoutList);

        List<TemporaryControlSiteEntity> incorrectTimeoutOverflowList = new ArrayList<>();
        this.incorrectTimeoutOverflow(siteEntityList, incorrectTimeoutOverflowList);
        entity.setIncorrectTimeoutOverflow(incorrectTimeoutOverflowList);

        List<TemporaryControlSiteEntity> incorrectExtensionFormat = new ArrayList<>();
        // Splits the extension range into start and end before incorrectExtensionSortFormat
        // compares them; a row with a blank range gets "0" and "0", which the ordering check then
        // accepts.
        this.incorrectExtensionFormat(siteEntityList, incorrectExtensionFormat);
        entity.setIncorrectExtensionFormat(incorrectExtensionFormat);

        List<TemporaryControlSiteEntity> incorrectExtensionSortFormat = new ArrayList<>();
        this.incorrectExtensionSortFormat(siteEntityList, incorrectExtensionSortFormat);
        entity.setIncorrectExtensionSortFormat(incorrectExtensionSortFormat);

        List<TemporaryControlSiteEntity> incorrectUndefinedUserGroupFormat = new ArrayList<>();
        this.incorrectUndefinedUserGroupFormat(siteEntityList, incorrectUndefinedUserGroupFormat);
        entity.setIncorrectUndefinedUserGroupFormat(incorrectUndefinedUserGroupFormat);

        List<TemporaryControlSiteEntity> incorrectEditColumnList = new ArrayList<>();
        if (progressType != 2 || indexColumn == 1) {
            this.editSiteColumns(siteEntityList, incorrectEditColumnList);
        }
        entity.setIncorrectEditColumnList(incorrectEditColumnList);

        List<TemporaryControlSiteEntity> incorrectTriableWorkList = new ArrayList<>();
        // This check sees workDays as imported, before incorrectWorkDays replaces it with the
        // helper's edited value.
        this.editIncorrectTriableWorkList(siteEntityList, incorrectTriableWorkList);
        entity.setIncorrectTriableWorkList(incorrectTriableWorkList);

        List<TemporaryControlSiteEntity> incorrectWorkHourList = new ArrayList<>();
        this.editWorkHours(siteEntityList, incorrectWorkHourList);
        entity.setIncorrectWorkHourList(incorrectWorkHourList);

        List<TemporaryControlSiteEntity> incorrectWorkDaysList = new ArrayList<>();
        this.incorrectWorkDays(siteEntityList, incorrectWorkDaysList);
        entity.setIncorrectWorkDaysList(incorrectWorkDaysList);

        List<TemporaryControlSiteEntity> incorrectCountryFormat = new ArrayList<>();
        this.incorrectCountryNumberFormat(siteEntityList, incorrectCountryFormat);
        entity.setIncorrectCountryFormat(incorrectCountryFormat);

        List<TemporaryControlSiteEntity> incorrectAreaNumberFormat = new ArrayList<>();
        // This step never rejects a row; it only replaces each city with a code or null, so the
        // list stored on the result stays empty.
        this.incorrectAreaNumberFormat(siteEntityList, incorrectAreaNumberFormat);
        entity.setIncorrectAreaNumberFormat(incorrectAreaNumberFormat);

        // When progressType is not 1 the missing-PBX list is never set on the result.
        if (progressType == 1) {
            List<TemporaryControlSiteEntity> missingPbxList = new ArrayList<>();
            this.missingPbx(siteEntityList, missingPbxList);
            entity.setMissingPbx(missingPbxList);
        }

            List<TemporaryControlSiteEntity> incorrectPhoneNumbers = new ArrayList<>();
            this.incorrectPhoneNumbers(siteEntityList, incorrectPhoneNumbers);
            entity.setIncorrectPhoneNumberFormat(incorrectPhoneNumbers);

        List<TemporaryControlSiteEntity> unauthorizedCompanyList = new ArrayList<>();
        // Runs before companyNameExistsControl, so rows naming a company the user may not access
        // are gone before missing company names are filled in.
        this.editUnAuthCompany(siteEntityList, unauthorizedCompanyList);
        entity.setUnauthorizedCompanyList(unauthorizedCompanyList);

        List<TemporaryControlSiteEntity> notFindCompanyList = new ArrayList<>();
        this.companyNameExistsControl(siteEntityList, notFindCompanyList);
        entity.setNotFindCompanyList(notFindCompanyList);

        List<TemporaryControlSiteEntity> ambiguousCompanyNameList = new ArrayList<>();
        entity.setAmbiguousCompanyNameList(ambiguousCompanyNameList);

        return entity;
    }



    /**
     * Each non-blank timeout text is parsed with NumberUtility.isStringIntWithFormat; a null
     * result rejects the row, otherwise the Integer is stored. Rows with blank text are kept and
     * their timeout field is left untouched. The index advances only when a row stays, because
     * after a removal the next row shifts into position i.
     */
    private void incorrectTimeoutControl(List<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectDataList) {
        int i = 0;
        while (i < siteEntities.size()) {
            if (!StringUtils.isBlank(siteEntities.get(i).getTimeoutAsString())) {
                Integer timeOut = NumberUtility.isStringIntWithFormat(siteEntities.get(i).getTimeoutAsString());
                if (timeOut != null) {
                    siteEntities.get(i).setTimeout(timeOut);
                    i++;
                } else {
                    incorrectDataList.add(siteEntities.get(i));
                    siteEntities.remove(siteEntities.get(i));
                }
            }else {
                i++;
            }
        }
    }

    /**
     * Accepts timeouts from 0 to 32000 inclusive, and rows with no timeout; -1 or 32001, for
     * example, reject the row.
     */
    private void incorrectTimeoutOverflow(List<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectDataList) {
        int i = 0;
        while (i < siteEntities.size()) {
            Integer timeout = siteEntities.get(i).getTimeout();
            if ((timeout != null) && (timeout < 0 || timeout > 32000)) {
                incorrectDataList.add(siteEntities.get(i));
                siteEntities.remove(siteEntities.get(i));
            } else{
                i++;
            }
        }
    }
    /**
     * Turns the range text into two numeric tokens stored as extStart and extEnd, rejecting any
     * row that does not yield exactly two, while a blank range becomes 0 to 0.
     */
    public void incorrectExtensionFormat(LinkedList<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectDataList) {
        int i = 0;
        while (i < siteEntities.size()) {
            String ext = siteEntities.get(i).getExtensionRange();
            if (!StringUtils.isBlank(ext)) {
                ext = ext.replaceAll("(\\r|\\n|\\t)", "");
                // Every ASCII punctuation mark becomes a space, so "-", "/" and "," all work as
                // separators: "100-199" and "100 / 199" both end up as "100 199" after whitespace
                // is collapsed and trimmed.
                ext = ext.replaceAll("\\p{Punct}", " ");
                ext = ext.replaceAll("\\s+", " ");
                ext = ext.trim();
                String[] extList = ext.split(" ");
                // Exactly two tokens are required, so "100" or "100-150-199" rejects the row.
                if (extList.length != 2) {
                    incorrectDataList.add(siteEntities.get(i));
                    siteEntities.remove(siteEntities.get(i));
                }
                else {
                    // StringUtils.isNumeric accepts only digits, so a token such as "A10" rejects
                    // the row; a minus sign never reaches here because it was already turned into
                    // a space.
                    if((!StringUtils.isNumeric(extList[0]))||(!StringUtils.isNumeric(extList[1]))){
                        incorrectDataList.add(siteEntities.get(i));
                        siteEntities.remove(siteEntities.get(i));

                    }
                    else{
                        siteEntities.get(i).setExtStart(extList[0]);
                        siteEntities.get(i).setExtEnd(extList[1]);
                        i++;
                    }

                }
            }
            else {
                siteEntities.get(i).setExtStart("0");
                siteEntities.get(i).setExtEnd("0");

        i++;
            }
    }
    }
    /**
     * Compares the bounds set by incorrectExtensionFormat: a start greater than the end, such as
     * 200 to 100, rejects the row, while equal bounds pass. A value too large for an int, or a
     * null end, makes parseInt throw NumberFormatException, which also rejects the row. A blank
     * start is skipped.
     */
    public void incorrectExtensionSortFormat(LinkedList<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectDataList) {
        int i = 0;
        while (i < siteEntities.size()) {
            String extStart = siteEntities.get(i).getExtStart();
            String extEnd = siteEntities.get(i).getExtEnd();
            if (!StringUtils.isBlank(extStart)) {
                try {
                if((Integer.parseInt(extStart) > (Integer.parseInt(extEnd))))
                {
                    incorrectDataList.add(siteEntities.get(i));
                    siteEntities.remove(siteEntities.get(i));
                }
                else {
          i++;
                }
                } catch (NumberFormatException e) {
                    incorrectDataList.add(siteEntities.get(i));
                    siteEntities.remove(siteEntities.get(i));
                }
            }
            else {
                i++;
            }
        }
    }



    /**
     * Reduces the country column to a numeric country code, rejecting any row for which none can
     * be derived, including a row with a null country.
     */
    public void incorrectCountryNumberFormat(LinkedList<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectPhoneFormat) {
        int i = 0;
        while (i < siteEntities.size()) {
            String country = siteEntities.get(i).getCountry();
            String result = null;

            if (country != null) {
                // The non-greedy pattern matches each parenthesised part separately and the loop
                // keeps the last one, stripped of punctuation, so "Country (+44)" gives "44".
                Pattern p = Pattern.compile("\\(.*?\\)");
                Matcher m = p.matcher(country);
                while (m.find()) {
                    result = m.group(0).replaceAll("\\p{Punct}", "");
                }

                // A value that is numeric once punctuation is removed, such as "+44", replaces the
                // parenthesised result; "Country (+44)" stripped is "Country 44", which is not
                // numeric, so its "44" stays.
                if (StringUtils.isNumeric(country.replaceAll("\\p{Punct}",""))){
                    result = country.replaceAll("\\p{Punct}","");
                }

            }

                // An empty result, such as the one from "()", fails isNumeric, so the row is
                // rejected.
                if(result!=null && StringUtils.isNumeric(result.replaceAll("\\p{Punct}",""))){
                        siteEntities.get(i).setCountry(result);
                        i++;
                }
                    else {
                        incorrectPhoneFormat.add(siteEntities.get(i));
                        siteEntities.remove(siteEntities.get(i));
                    }
                }
            }

    /**
     * Every row is kept and gets its city replaced. A purely numeric city such as "212" is stored
     * unchanged. Any other non-null city, including an empty one, becomes the code that
     * cityService.getCityCodeByCityName finds in the full city list, or null when it finds none. A
     * null city stays null.
     */
    public void incorrectAreaNumberFormat(LinkedList<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectPhoneFormat) {
        int i = 0;
        while (i < siteEntities.size()) {
            String city = siteEntities.get(i).getCity();
            String result = null;
            // The full city list is loaded inside the loop, once per row, and handed to the name
            // lookup below.
            List<City>cityList = cityService.getAllCity();
            if (city != null) {
                Pattern p = Pattern.compile("\\(.*?\\)");
                Matcher m = p.matcher(city);
                while (m.find()) {
                    result = m.group(0).replaceAll("\\p{Punct}", "");
                }
                if(!StringUtils.isEmpty(city)){
                    result = city.replaceAll("\\s+","");
                }
            }
            if(!StringUtils.isNumeric(city) && city != null){
                result = cityService.getCityCodeByCityName(cityList,city) != null ?  String.valueOf(cityService.getCityCodeByCityName(cityList,city)) : null;

            }


                siteEntities.get(i).setCity(result);
                i++;
            }
        }


    /**
     * Called only when progressType is 1. A null or blank PBX value rejects the row; any other
     * value is stored with its surrounding whitespace trimmed.
     */
    public void missingPbx(LinkedList<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectPbxList) {
    int i = 0;
        while (i < siteEntities.size()) {
            String pbxs = siteEntities.get(i).getPbxs();
            if (StringUtils.isBlank(pbxs)) {
                incorrectPbxList.add(siteEntities.get(i));
                siteEntities.remove(siteEntities.get(i));
            } else {
                siteEntities.get(i).setPbxs(pbxs.trim());
                i++;
            }
        }
    }

    /**
     * Reads the unified-undefined-user cell as a yes/no flag. The cell is normalised with
     * Formatter.turkishCharacterToEnglishLowerCase and looked up in the two word lists: a match in
     * the first sets the flag true, a match in the second sets it false, and a non-blank value in
     * neither rejects the row. A blank cell keeps the row and leaves the flag unset.
     */
    public void incorrectUndefinedUserGroupFormat(LinkedList<TemporaryControlSiteEntity> siteEntities, List<TemporaryControlSiteEntity> incorrectUndefinedUserGroupFormat) {
        // List.contains compares whole strings, so the normalised cell must equal an entry
        // exactly; for example, "1" sets true and "0" sets false.
        ArrayList<String> goodWords = new ArrayList<>(Arrays.asList("yes", "true", "evet", "dogru", "olur", "tamam", "1", "var"));
        ArrayList<String> badWords = new ArrayList<>(Arrays.asList("no", "false", "hayir", "yanlis", "olmaz", "yok", "0"));

        int i = 0;
        while (i < siteEntities.size()) {
            String word = siteEntities.get(i).getUnifiedUnDefinedUserString();
            if (!StringUtils.isBlank(word) && (!goodWords.contains(Formatter.turkishCharacterToEnglishLowerCase(word))) &&
                    (!badWords.contains(Formatter.turkishCharacterToEnglishLowerCase(word)))) {
                incorrectUndefinedUserGroupFormat.add(siteEntities.get(i));
                siteEntities.remove(siteEntities.get(i));
                // continue skips the flag assignment, because the removed row's slot now holds the
                // next row, which must still be checked at the same index.
                continue;
            }
            if ((!StringUtils.isBlank(word) && goodWords.contains(Formatter.turkishCharacterToEnglishLowerCase(word)))) {
                siteEntities.get(i).setUnifiedUnDefinedUser(true);
                i++;

            } else if ((!StringUtils.isBlank(word) && (badWords.contains(Formatter.turkishCharacterToEnglishLowerCase(word))))) {
                siteEntities.get(i).setUnifiedUnDefinedUser(false);
                i++;

            } else {
                i++;
            }
        }
    }

    /**
     * Keeps only rows whose company the current user may access, then rewrites company names on
     * the kept rows to the spelling found in the company list.
     */
    public void  editUnAuthCompany(LinkedList<TemporaryControlSiteEntity> siteEntityList,List<TemporaryControlSiteEntity> incorrectDataList){

        // Users whose name contains "(Organization Updater)" get the auto-updater client's
        // companies, or every company when that list is empty. Other users get every company when
        // their read level on "settings.sites" is 6, otherwise only their authorised companies. A
        // null read level throws NullPointerException when compared with 6.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        List<String> companyList = new ArrayList<>();
        if(!isClient) {
            Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.sites");
            if(readPermission == 6) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            }
            else {
                companyList = settingsCompanyRepository.getUserAuthorizedCompanyNames(user.getUserId(), true);
            }
        }
        else{
            companyList = settingsCompanyRepository.getClientCompanyListByAutoUpdaterClients(ClientInfo.getClientInfo().getAutoUpdaterClientsEntity());
            if(CollectionUtils.isEmpty(companyList)){
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            }
        }

        for( int i = 0 ; i < siteEntityList.size();){

            boolean isAuth = true;
            String companyNameInCompanyColumn = siteEntityList.get(i).getCompanyName() ;

            // A non-null company column must match a listed company, ignoring case. Otherwise,
            // when the site name holds a comma, the text before the first comma must match
            // instead. A row with neither a company column nor a comma passes unchecked.
            if(companyNameInCompanyColumn != null) {
                String companyAtDb = companyList.stream()
                        .filter(customer -> customer.equalsIgnoreCase(companyNameInCompanyColumn))
                        .findAny()
                        .orElse(null);
                if (companyAtDb == null)
                    isAuth = false;
            }
            else {
                if(siteEntityList.get(i).getSiteName() != null) {
                    if (siteEntityList.get(i).getSiteName().contains(",")) {
                      String companyNameInSiteName = siteEntityList.get(i).getSiteName().indexOf(',') >= 0 ?
                                siteEntityList.get(i).getSiteName().substring(0, siteEntityList.get(i).getSiteName().indexOf(',')) : null;

                        if(!StringUtils.isBlank(companyNameInSiteName)) {
                            String companyAtDb = companyList.stream()
                                    .filter(customer -> customer.equalsIgnoreCase(companyNameInSiteName))
                                    .findAny()
                                    .orElse(null);
                            if (companyAtDb == null)
                                isAuth = false;
                        }
                    }
                }

            }

            if(!isAuth){
                incorrectDataList.add(siteEntityList.get(i));
                siteEntityList.remove(siteEntityList.get(i));
            }
            else{
                i++;
            }
        }

        // Second pass over the kept rows: the company prefix of the site name and the company
        // column are replaced with the listed spelling, so "abc,Center" becomes "ABC,Center" when
        // "ABC" is listed.
        for(TemporaryControlSiteEntity elem : siteEntityList){

            if(elem.getSiteName() != null) {
                if (elem.getSiteName().contains(",")) {
                    String companyNameInSiteName = elem.getSiteName().substring(0, elem.getSiteName().indexOf(','));
                    if (!StringUtils.isBlank(companyNameInSiteName)) {
                        companyList.stream()
                                .filter(customer -> customer.equalsIgnoreCase(companyNameInSiteName))
                                .findAny()
                                .ifPresent(companyAtDb -> elem.setSiteName(elem.getSiteName().replaceFirst(companyNameInSiteName, companyAtDb)));
                    }
                }
            }
            String companyNameInCompanyColumn = Objects.nonNull(elem) ? elem.getCompanyName() : null ;
            if(companyNameInCompanyColumn != null) {

                companyList.stream()
                        .filter(customer -> customer.equalsIgnoreCase(companyNameInCompanyColumn))
                        .findAny()
                        .ifPresent(companyAtDb -> elem.setCompanyName(elem.getCompanyName().replaceFirst(companyNameInCompanyColumn,companyAtDb) ));
            }

        }
    }

    /**
     * Rejects rows whose site name is null or empty; a name made only of spaces passes.
     */
    public void editSiteColumns(LinkedList<TemporaryControlSiteEntity> siteEntityList,List<TemporaryControlSiteEntity> incorrectDataList) {

        int i = 0;
        while (i < siteEntityList.size()) {

            if (siteEntityList.get(i).getSiteName() == null || siteEntityList.get(i).getSiteName().equalsIgnoreCase("") ) {
                incorrectDataList.add(siteEntityList.get(i));
                siteEntityList.remove(siteEntityList.get(i));
            }
            else
                {
                    i++;
                }
        }
    }

    /**
     * Timeout, work days and work hours must come together: a row is kept when none or all three
     * are non-null, and rejected when only one or two are, such as a timeout with no work hours.
     */
    public void editIncorrectTriableWorkList(LinkedList<TemporaryControlSiteEntity> siteEntityList,List<TemporaryControlSiteEntity> incorrectDataList) {
        int i = 0;
        while (i < siteEntityList.size()) {
            int counter=0;
            if(siteEntityList.get(i).getTimeout()!=null) counter++;
            if(siteEntityList.get(i).getWorkDays()!=null) counter++;
            if(siteEntityList.get(i).getWorkHours()!=null) counter++;
            if(counter==1 || counter==2){ incorrectDataList.add(siteEntityList.get(i));
                    siteEntityList.remove(siteEntityList.get(i));}
                else{
                        i++;
                    }
        }
    }

    /**
     * Splits the work-hours text with ImportOrganizationHelper.getWorkHoursSplitter and stores the
     * first two times as start and end. A null time, or any exception from splitting or reading
     * the two elements (such as a list shorter than two), rejects the row. Rows without work hours
     * are kept untouched.
     */
    public void editWorkHours(LinkedList<TemporaryControlSiteEntity> siteEntityList,List<TemporaryControlSiteEntity> incorrectDataList) {
        int i=0;
        while (i < siteEntityList.size()) {
            if(siteEntityList.get(i).getWorkHours()!=null){

                try {
                    List<LocalTime> data = ImportOrganizationHelper.getWorkHoursSplitter(siteEntityList.get(i).getWorkHours());
                    LocalTime time1 = data.get(0);
                    LocalTime time2 = data.get(1);

                    if(time1==null|| time2==null){
                        incorrectDataList.add(siteEntityList.get(i));
                        siteEntityList.remove(siteEntityList.get(i));
                    }
                    else{
                        siteEntityList.get(i).setWorkStartHour(time1);
                        siteEntityList.get(i).setWorkEndHour(time2);
                        i++;
                    }
                }
                catch (Exception e){
                    incorrectDataList.add(siteEntityList.get(i));
                    siteEntityList.remove(siteEntityList.get(i));
                }
            }
            else{
                i++;
            }
        }

    }

    /**
     * Runs for every row, including rows whose work days are null, and stores whatever
     * ImportOrganizationHelper.getEditedWorkDays returns. Only IllegalWorkDaysException rejects
     * the row; any other exception propagates out of runValidate.
     */
    public void incorrectWorkDays(LinkedList<TemporaryControlSiteEntity> siteEntityList, List<TemporaryControlSiteEntity> incorrectDataList) {
        int i =0;
        while (i < siteEntityList.size()) {
            String workDays = siteEntityList.get(i).getWorkDays();
            try {
                siteEntityList.get(i).setWorkDays(ImportOrganizationHelper.getEditedWorkDays(workDays));
                i++;
            } catch (IllegalWorkDaysException e) {
                incorrectDataList.add(siteEntityList.get(i));
                siteEntityList.remove(siteEntityList.get(i));
            }
        }
    }


    /**
     * Fills in a missing company; a null or empty list returns before the user context or any
     * repository is touched.
     */
    public void companyNameExistsControl (LinkedList<TemporaryControlSiteEntity> siteEntityList,List<TemporaryControlSiteEntity> incorrectDataList){
        if(Objects.isNull(siteEntityList) || siteEntityList.size() == 0){
            return;
        }
            User user = ContextManager.get().getUser();
            boolean isClient = user.getUserName().contains("(Organization Updater)");
            List<String> companyList = new ArrayList<>();
            // Builds the company list as editUnAuthCompany does, except that the write level from
            // getUserPermissionByUserIdAndPageId chooses between every company and
            // getUserAuthorizedCompanyName. A null permission entity or write level throws
            // NullPointerException.
            if (!isClient) {
                PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.sites");
                Integer writeRight = permissionEntity.getWriteF();
                if (writeRight == 6){
                     companyList = settingsCompanyRepository.getAllCompanyList(true);
                }
                else
                    companyList = settingsCompanyRepository.getUserAuthorizedCompanyName(user.getUserId());

            }
            else {
                companyList = settingsCompanyRepository.getClientCompanyListByAutoUpdaterClients(ClientInfo.getClientInfo().getAutoUpdaterClientsEntity());
                if(CollectionUtils.isEmpty(companyList)){
                    companyList = settingsCompanyRepository.getAllCompanyList(true);
                }
            }
            int i= 0;
            while (i < siteEntityList.size()) {
                // A row with no comma in its site name and a null or empty company column names no
                // company at all.
                if ((siteEntityList.get(i).getSiteName() == null || !siteEntityList.get(i).getSiteName().contains(","))
                        && (siteEntityList.get(i).getCompanyName() == null ||
                            siteEntityList.get(i).getCompanyName().equals(""))) {

                               // With exactly one available company, that company is assigned and
                               // i is not advanced; the next pass sees the same row with a company
                               // set and moves on. With zero or several companies there is no
                               // single one to choose, so the row is rejected.
                               if(companyList.size() == 1){
                                       siteEntityList.get(i).setCompanyName(companyList.get(0));
                               }else {
                                   incorrectDataList.add(siteEntityList.get(i));
                                   siteEntityList.remove(siteEntityList.get(i));
                               }
                            }
                        else{
                    i++;
                }


            }
        }
        /**
         * Rejects rows whose site-name prefix before the first comma differs, ignoring case, from
         * a non-null company column, such as "abc,Center" with company "xyz". A null site name
         * throws NullPointerException at the contains call.
         */
        public void ambiguousCompanyControl (LinkedList<TemporaryControlSiteEntity> siteEntityList,List<TemporaryControlSiteEntity> incorrectDataList){

            int i = 0;
            while (i < siteEntityList.size()) {
                if (siteEntityList.get(i).getSiteName().contains(",")) {
                    if (siteEntityList.get(i).getCompanyName() != null) {
                        String str =siteEntityList.get(i).getSiteName().substring(0, siteEntityList.get(i).getSiteName().indexOf(','));
                        if(!str.equalsIgnoreCase(siteEntityList.get(i).getCompanyName())){
                            incorrectDataList.add(siteEntityList.get(i));
                            siteEntityList.remove(siteEntityList.get(i));
                        } else {
                            i++;
                        }
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }

            }
        }


    /**
     * Splits the telephone cell on ",", ";" and "/" and passes each piece, with the region code
     * "TR", to PhoneNumberFormat.extractCountryAndAreaCodeFromPhone. If any piece yields null, the
     * row is rejected once all pieces have been tried. Otherwise the distinct results, each
     * written as country, area and number, are joined with commas into telNumbersWithFormat. Blank
     * cells are kept unchanged.
     */
    public void incorrectPhoneNumbers(LinkedList<TemporaryControlSiteEntity> siteEntityList,List<TemporaryControlSiteEntity> incorrectDataList) {
        int i = 0;
        while (i < siteEntityList.size()) {
            String telNumber = siteEntityList.get(i).getTelNumbers();

         if (!StringUtils.isBlank(telNumber)) {

             List<String> telNumbersWithFormatter = new ArrayList<>();
             telNumber = telNumber.replaceAll(";", ",");
             telNumber = telNumber.replaceAll("/", ",");
             // String.split drops trailing empty pieces but keeps inner ones, so "x,,y" passes an
             // empty string to the extractor while "x," does not.
             String[] telArray = telNumber.split(",");
             boolean isAnyFail = false;

            for (String array : telArray) {
                TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(array, "TR");
                if(telNumberEntity != null){
                    // Duplicates are detected on the formatted text, so two spellings of the same
                    // number that format alike collapse into one entry.
                    if(!telNumbersWithFormatter.contains(telNumberEntity.getCountryCode() + " " + telNumberEntity.getAreaCode() + " " + telNumberEntity.getTelNo())) {
                        telNumbersWithFormatter.add(telNumberEntity.getCountryCode() + " " + telNumberEntity.getAreaCode() + " " + telNumberEntity.getTelNo());
                    }
                }
                else{
                    isAnyFail = true;
                }
            }

            if(isAnyFail) {
                incorrectDataList.add(siteEntityList.get(i));
                siteEntityList.remove(siteEntityList.get(i));
            }
            else{
                siteEntityList.get(i).setTelNumbersWithFormat( String.join(",",telNumbersWithFormatter) );
                i++;
            }
        }
        else{
            i++;
        }
    }
}


    /**
     * Spring calls this constructor with the four beans, and it is the only place the fields are
     * assigned.
     */
    public SiteValidator(final PhoneNumberFormat phoneNumberFormat,
                         final ISettingsCompanyRepository settingsCompanyRepository,
                         final IPermissionsRepository permissionsRepository,
                         final ICityService cityService) {
        this.phoneNumberFormat = phoneNumberFormat;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsRepository = permissionsRepository;
        this.cityService =cityService;
    }

}
