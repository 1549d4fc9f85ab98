/*
 * Supplies column display settings for personnel, user and user-login report grids, and changes a
 * ReportMetaDataEntity's attributes in place. Static maps key a column id, meaning the attribute's
 * value string, to a format, alignment, width or filter-group string. Each instance method walks
 * the entity's attribute list and copies the matching map entry onto an attribute through its
 * setters. setAppLevelAdjustments also sets visibility codes, partly based on the login type from
 * ContextManager, and replaces text and tooltip keys with ResourceBundle lookups. No method
 * returns a value; callers see the results only through the mutated entity.
 */
package com.evberex.communicationsuite.utilities.settings;

import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean and built through its single constructor; LoggerSupport supplies the
 * getLogger used to warn about missing bundle entries.
 */
@Component
public class SettingsPersonnelUtility implements LoggerSupport {
    private IReportMetaDataService reportMetaDataService;
    private IReportOptionsService reportOptionsService;

    /**
     * Column ids compared with Attribute.getValue() by every map and method below; matching uses
     * equals and map key lookup, both case-sensitive, so each id must equal the attribute value
     * exactly.
     */
    public static final String P_NAME = "name";
    public static final String P_RECORD_NUMBER = "recordNumber";
    public static final String P_TITLE = "title";
    public static final String P_EMAIL = "email";
    public static final String P_SITE = "site";
    public static final String P_DEPARTMENT = "department";
    public static final String P_PROFILE = "profile";
    public static final String P_EXTENSION = "extension";
    public static final String P_DATA_SOURCE = "dataSource";
    public static final String P_HUNT_GROUP = "huntGroup";
    public static final String P_BUSINESS_NUMBER = "businessNumber";
    public static final String P_PERSONNEL_NUMBER = "personnelNumber";
    public static final String P_DIRECT_NUMBER = "directNumber";
    public static final String P_HOME_NUMBER = "homeNumber";
    public static final String P_OTHER_NUMBER = "otherNumber";
    public static final String P_LANGUAGE = "language";
    public static final String P_CREATED_TIME = "createdDateTime";
    public static final String P_UPDATE_DATE = "updateDate";
    public static final String P_LOGIN_DATE = "loginDate";
    public static final String P_TYPE = "type";
    public static final String P_BOSS = "boss";

    /**
     * User-list column ids; they share maps with the P_ ids, so a new id equal to an existing key
     * in the same map would make Map.ofEntries reject it as a duplicate when the class loads.
     */
    public static final String U_NAME_SURNAME = "nameSurname";
    public static final String U_USER_NAME = "userName";
    public static final String U_AUTHENTICATION = "authentication";
    public static final String U_CREATE_DATE_TIME = "createDateTime";

    /**
     * User-logins column ids; only workingHours, firstLoginTime and lastLogoutTime get a format
     * and an alignment, while all seven have a width.
     */
    public static final String UL_WORKING_HOURS = "workingHours";
    public static final String UL_FIRST_LOGIN_TIME = "firstLoginTime";
    public static final String UL_LAST_LOGOUT_TIME = "lastLogoutTime";
    public static final String UL_TOTAL_TIME = "totalTime";
    public static final String UL_WORKING_ONLINE_TIME = "workingOnlineTime";
    public static final String UL_WORKING_IN_OFFLINE = "workingInOffline";
    public static final String UL_OFF_HOURS_ONLINE_TIME = "offHoursOnlineTime";

    /**
     * Format names that setReportColumnFormat copies unchanged onto attributes; the two format
     * maps use only these three values.
     */
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String FORMAT_DAILY_VALUE = "daily";
    public static final String FORMAT_DEFAULT_DATE_VALUE = "defaultDate";

    /**
     * The one alignment value used; every entry in both alignment maps is left.
     */
    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * Map.ofEntries builds an immutable map and throws on a duplicate key or a null key or value,
     * so a mistake here fails class initialization. Passed as customFormat to
     * setReportColumnFormat; columns absent from it keep their current format.
     */
    public static final Map<String, String> PERSONNEL_REPORTS_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(P_NAME, FORMAT_STRING_VALUE),
            Map.entry(P_RECORD_NUMBER, FORMAT_STRING_VALUE),
            Map.entry(P_TITLE, FORMAT_STRING_VALUE),
            Map.entry(P_EMAIL, FORMAT_STRING_VALUE),
            Map.entry(P_SITE, FORMAT_STRING_VALUE),
            Map.entry(P_DEPARTMENT, FORMAT_STRING_VALUE),
            Map.entry(P_PROFILE, FORMAT_STRING_VALUE),
            Map.entry(P_EXTENSION, FORMAT_STRING_VALUE),
            Map.entry(P_DATA_SOURCE, FORMAT_STRING_VALUE),
            Map.entry(U_NAME_SURNAME, FORMAT_STRING_VALUE),
            Map.entry(U_USER_NAME, FORMAT_STRING_VALUE),
            Map.entry(U_AUTHENTICATION, FORMAT_STRING_VALUE),
            Map.entry(U_CREATE_DATE_TIME, FORMAT_DAILY_VALUE),
            Map.entry(P_UPDATE_DATE, FORMAT_DEFAULT_DATE_VALUE),
            Map.entry(P_LOGIN_DATE, FORMAT_DAILY_VALUE),
            Map.entry(P_CREATED_TIME, FORMAT_DAILY_VALUE),
            Map.entry(P_HUNT_GROUP, FORMAT_STRING_VALUE),
            Map.entry(P_BUSINESS_NUMBER, FORMAT_STRING_VALUE),
            Map.entry(P_PERSONNEL_NUMBER, FORMAT_STRING_VALUE),
            Map.entry(P_DIRECT_NUMBER, FORMAT_STRING_VALUE),
            Map.entry(P_HOME_NUMBER, FORMAT_STRING_VALUE),
            Map.entry(P_OTHER_NUMBER, FORMAT_STRING_VALUE),
            Map.entry(P_LANGUAGE, FORMAT_STRING_VALUE),
            Map.entry(P_TYPE, FORMAT_STRING_VALUE),
            Map.entry(P_BOSS, FORMAT_STRING_VALUE)
    );

    /**
     * Has the same 25 keys as the personnel format map, each mapped to left; passed to
     * setReportColumnAlign.
     */
    public static final Map<String, String> PERSONNEL_REPORTS_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(P_NAME, ALIGN_LEFT_VALUE),
            Map.entry(P_RECORD_NUMBER, ALIGN_LEFT_VALUE),
            Map.entry(P_TITLE, ALIGN_LEFT_VALUE),
            Map.entry(P_EMAIL, ALIGN_LEFT_VALUE),
            Map.entry(P_SITE, ALIGN_LEFT_VALUE),
            Map.entry(P_DEPARTMENT, ALIGN_LEFT_VALUE),
            Map.entry(P_PROFILE, ALIGN_LEFT_VALUE),
            Map.entry(P_EXTENSION, ALIGN_LEFT_VALUE),
            Map.entry(P_DATA_SOURCE, ALIGN_LEFT_VALUE),
            Map.entry(U_NAME_SURNAME, ALIGN_LEFT_VALUE),
            Map.entry(U_USER_NAME, ALIGN_LEFT_VALUE),
            Map.entry(U_AUTHENTICATION, ALIGN_LEFT_VALUE),
            Map.entry(U_CREATE_DATE_TIME, ALIGN_LEFT_VALUE),
            Map.entry(P_UPDATE_DATE, ALIGN_LEFT_VALUE),
            Map.entry(P_LOGIN_DATE, ALIGN_LEFT_VALUE),
            Map.entry(P_CREATED_TIME, ALIGN_LEFT_VALUE),
            Map.entry(P_HUNT_GROUP, ALIGN_LEFT_VALUE),
            Map.entry(P_BUSINESS_NUMBER, ALIGN_LEFT_VALUE),
            Map.entry(P_PERSONNEL_NUMBER, ALIGN_LEFT_VALUE),
            Map.entry(P_DIRECT_NUMBER, ALIGN_LEFT_VALUE),
            Map.entry(P_HOME_NUMBER, ALIGN_LEFT_VALUE),
            Map.entry(P_OTHER_NUMBER, ALIGN_LEFT_VALUE),
            Map.entry(P_LANGUAGE, ALIGN_LEFT_VALUE),
            Map.entry(P_TYPE, ALIGN_LEFT_VALUE),
            Map.entry(P_BOSS, ALIGN_LEFT_VALUE)
    );


    /**
     * Formats for the eight user-logins columns that have one; loginDate maps to defaultDate here,
     * while the personnel format map gives it daily.
     */
    public static final Map<String, String> USER_LOGINS_LIST_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(P_NAME, FORMAT_STRING_VALUE),
            Map.entry(P_TITLE, FORMAT_STRING_VALUE),
            Map.entry(P_SITE, FORMAT_STRING_VALUE),
            Map.entry(P_DEPARTMENT, FORMAT_STRING_VALUE),
            Map.entry(P_LOGIN_DATE, FORMAT_DEFAULT_DATE_VALUE),
            Map.entry(UL_WORKING_HOURS, FORMAT_STRING_VALUE),
            Map.entry(UL_FIRST_LOGIN_TIME, FORMAT_STRING_VALUE),
            Map.entry(UL_LAST_LOGOUT_TIME, FORMAT_STRING_VALUE)
    );

    /**
     * Alignment counterpart of the user-logins format map, with the same eight keys.
     */
    public static final Map<String, String> USER_LOGINS_LIST_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(P_NAME, ALIGN_LEFT_VALUE),
            Map.entry(P_TITLE, ALIGN_LEFT_VALUE),
            Map.entry(P_SITE, ALIGN_LEFT_VALUE),
            Map.entry(P_DEPARTMENT, ALIGN_LEFT_VALUE),
            Map.entry(P_LOGIN_DATE, ALIGN_LEFT_VALUE),
            Map.entry(UL_WORKING_HOURS, ALIGN_LEFT_VALUE),
            Map.entry(UL_FIRST_LOGIN_TIME, ALIGN_LEFT_VALUE),
            Map.entry(UL_LAST_LOGOUT_TIME, ALIGN_LEFT_VALUE)
    );

    /**
     * Summary-list widths, applied by setReportColumnWidth only to attributes whose width is still
     * null. Two values differ from the details map: recordNumber 205 against 150, and huntGroup
     * 110 against 250.
     */
    public static final Map<String, Integer> PERSONNEL_SUMMARY_LIST_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(P_NAME, 300),
            Map.entry(P_RECORD_NUMBER, 205),
            Map.entry(P_TITLE, 200),
            Map.entry(P_EMAIL, 200),
            Map.entry(P_SITE, 250),
            Map.entry(P_DEPARTMENT, 250),
            Map.entry(P_PROFILE, 150),
            Map.entry(P_EXTENSION, 150),
            Map.entry(P_HUNT_GROUP, 110),
            Map.entry(P_DATA_SOURCE, 150),
            Map.entry(P_BUSINESS_NUMBER, 180),
            Map.entry(P_PERSONNEL_NUMBER, 180),
            Map.entry(P_DIRECT_NUMBER, 180),
            Map.entry(P_HOME_NUMBER, 170),
            Map.entry(P_OTHER_NUMBER, 180),
            Map.entry(P_CREATED_TIME, 190),
            Map.entry(P_UPDATE_DATE, 170),
            Map.entry(P_LOGIN_DATE, 170)
    );

    /**
     * Details-list widths, covering language, type and boss as well, which have no summary width.
     */
    public static final Map<String, Integer> PERSONNEL_DETAILS_LIST_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(P_NAME, 300),
            Map.entry(P_RECORD_NUMBER, 150),
            Map.entry(P_TITLE, 200),
            Map.entry(P_EMAIL, 200),
            Map.entry(P_SITE, 250),
            Map.entry(P_DEPARTMENT, 250),
            Map.entry(P_PROFILE, 150),
            Map.entry(P_EXTENSION, 150),
            Map.entry(P_HUNT_GROUP, 250),
            Map.entry(P_BUSINESS_NUMBER, 250),
            Map.entry(P_PERSONNEL_NUMBER, 250),
            Map.entry(P_DIRECT_NUMBER, 250),
            Map.entry(P_HOME_NUMBER, 250),
            Map.entry(P_OTHER_NUMBER, 250),
            Map.entry(P_LANGUAGE, 100),
            Map.entry(P_CREATED_TIME, 200),
            Map.entry(P_UPDATE_DATE, 200),
            Map.entry(P_LOGIN_DATE, 200),
            Map.entry(P_DATA_SOURCE, 150),
            Map.entry(P_TYPE, 100),
            Map.entry(P_BOSS, 200)
    );

    /**
     * User-list widths, keyed by nameSurname where the personnel maps use name.
     */
    public static final Map<String, Integer> USER_LIST_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(U_NAME_SURNAME, 200),
            Map.entry(P_RECORD_NUMBER, 150),
            Map.entry(U_USER_NAME, 150),
            Map.entry(U_AUTHENTICATION, 150),
            Map.entry(P_TITLE, 200),
            Map.entry(P_EMAIL, 250),
            Map.entry(P_SITE, 250),
            Map.entry(P_DEPARTMENT, 150),
            Map.entry(P_PROFILE, 150),
            Map.entry(P_DATA_SOURCE, 150),
            Map.entry(U_CREATE_DATE_TIME, 200),
            Map.entry(P_UPDATE_DATE, 200),
            Map.entry(P_LOGIN_DATE, 200)
    );

    /**
     * User-logins widths for all seven login-time columns, including the four that
     * activateValueFilterForUserLoginsList marks.
     */
    public static final Map<String, Integer> USER_LOGINS_LIST_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(P_NAME, 240),
            Map.entry(P_TITLE, 240),
            Map.entry(P_SITE, 240),
            Map.entry(P_DEPARTMENT, 240),
            Map.entry(P_LOGIN_DATE, 120),
            Map.entry(UL_WORKING_HOURS, 170),
            Map.entry(UL_TOTAL_TIME, 120),
            Map.entry(UL_FIRST_LOGIN_TIME, 180),
            Map.entry(UL_LAST_LOGOUT_TIME, 185),
            Map.entry(UL_WORKING_ONLINE_TIME, 200),
            Map.entry(UL_WORKING_IN_OFFLINE, 180),
            Map.entry(UL_OFF_HOURS_ONLINE_TIME, 200)
    );

    /**
     * Filter-group names that setColumnFilterTriggers writes through setFilter; several columns
     * share a group, for example site and department both fall under organization.
     */
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String PERSONNEL_INFO_FILTER_COLUMN_VALUE = "personal-info";
    public static final String DATE_FILTER_COLUMN_VALUE = "date";
    public static final String CONTACT_FILTER_COLUMN_VALUE = "contact-info";
    public static final String PROFILE_FILTER_COLUMN_VALUE = "profiles";
    public static final String EXTENSION_FILTER_COLUMN_VALUE = "extension";
    public static final String DATA_SOURCE_FILTER_COLUMN_VALUE = "data-source";
    public static final String HUNT_GROUP_FILTER_COLUMN_VALUE = "hunt-group";

    /**
     * Consulted last by setColumnFilterTriggers, so it decides the group only for keys missing
     * from the summary and details maps: nameSurname, userName and createDateTime.
     */
    public static final Map<String, String> SETTINGS_PERSONNEL_USER_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(U_NAME_SURNAME, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_RECORD_NUMBER, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(U_USER_NAME, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(P_TITLE, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(P_EMAIL, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_SITE, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_DEPARTMENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_PROFILE, PROFILE_FILTER_COLUMN_VALUE),
            Map.entry(P_DATA_SOURCE, DATA_SOURCE_FILTER_COLUMN_VALUE),
            Map.entry(U_CREATE_DATE_TIME, DATE_FILTER_COLUMN_VALUE),
            Map.entry(P_UPDATE_DATE, DATE_FILTER_COLUMN_VALUE),
            Map.entry(P_LOGIN_DATE, DATE_FILTER_COLUMN_VALUE)
            );
    /**
     * Consulted first by setColumnFilterTriggers. Each key here is also in the details map with
     * the same group, so changing a value here overrides the details entry for that column.
     */
    public static final Map<String, String> SETTINGS_PERSONNEL_SUMMARY_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(P_NAME, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_RECORD_NUMBER, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(P_TITLE, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(P_EMAIL, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_SITE, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_DEPARTMENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_PROFILE, PROFILE_FILTER_COLUMN_VALUE),
            Map.entry(P_EXTENSION, EXTENSION_FILTER_COLUMN_VALUE),
            Map.entry(P_DATA_SOURCE, DATA_SOURCE_FILTER_COLUMN_VALUE)
    );

    /**
     * Consulted second, after the summary map; its value applies to keys such as huntGroup, the
     * phone-number columns, createdDateTime, type and boss.
     */
    public static final Map<String, String> SETTINGS_PERSONNEL_DETAILS_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(P_NAME, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_RECORD_NUMBER, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(P_TITLE, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(P_EMAIL, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_SITE, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_DEPARTMENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(P_PROFILE, PROFILE_FILTER_COLUMN_VALUE),
            Map.entry(P_EXTENSION, EXTENSION_FILTER_COLUMN_VALUE),
            Map.entry(P_HUNT_GROUP, HUNT_GROUP_FILTER_COLUMN_VALUE),
            Map.entry(P_BUSINESS_NUMBER, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_PERSONNEL_NUMBER, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_DIRECT_NUMBER, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_HOME_NUMBER, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_OTHER_NUMBER, CONTACT_FILTER_COLUMN_VALUE),
            Map.entry(P_CREATED_TIME, DATE_FILTER_COLUMN_VALUE),
            Map.entry(P_UPDATE_DATE, DATE_FILTER_COLUMN_VALUE),
            Map.entry(P_LOGIN_DATE, DATE_FILTER_COLUMN_VALUE),
            Map.entry(P_DATA_SOURCE, DATA_SOURCE_FILTER_COLUMN_VALUE),
            Map.entry(P_TYPE, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(P_BOSS, PERSONNEL_INFO_FILTER_COLUMN_VALUE)
    );

    /**
     * Built by Arrays.asList, so the list has a fixed size: set replaces an element, but add or
     * remove throws UnsupportedOperationException.
     */
    public static final List<String> SETTINGS_PERSONNEL_SUMMARY_SHOW_DETAIL_COLUMNS = Arrays.asList(
            P_PROFILE,
            P_DATA_SOURCE,
            P_HUNT_GROUP,
            P_BUSINESS_NUMBER,
            P_PERSONNEL_NUMBER,
            P_DIRECT_NUMBER,
            P_HOME_NUMBER,
            P_OTHER_NUMBER,
            P_LANGUAGE,
            P_CREATED_TIME,
            P_UPDATE_DATE,
            P_LOGIN_DATE,
            P_TYPE,
            P_BOSS
    );

    /**
     * Checks the summary, details and user maps in that order and takes the first match;
     * attributes whose value is in none of them keep their existing filter. Example: huntGroup is
     * not in summary but is in details, so it gets hunt-group; userName is only in the user map,
     * so it gets personal-info.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (SETTINGS_PERSONNEL_SUMMARY_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(SETTINGS_PERSONNEL_SUMMARY_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (SETTINGS_PERSONNEL_DETAILS_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(SETTINGS_PERSONNEL_DETAILS_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (SETTINGS_PERSONNEL_USER_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(SETTINGS_PERSONNEL_USER_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    /**
     * The bill branch needs a non-null context and a login type exactly equal to bill;
     * ContextManager.get() is read up to three times for this check. The branch runs before the
     * name and nameSurname steps below, and those steps set visibility for every login type. Text
     * and tooltip are overwritten with their translated strings, so calling this twice on the same
     * entity would look up already-translated strings as bundle keys.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle,
                                       ReportMetaDataEntity reportMetaDataEntity, boolean showDetail) {
        // Only for Bill screen.
        if (ContextManager.get() != null && ContextManager.get().getLoginType() != null
                && ContextManager.get().getLoginType().equals("bill")) {
            // Finds the first attribute with this value. When none exists, orElseGet returns a new
            // Attribute that is not in the entity, so the following setVisible has no effect on
            // the report and does not throw. Every attribute checked before a match must have a
            // non-null value, because equals is called on it.
            Attribute extension = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(P_EXTENSION))
                    .findFirst().orElseGet(Attribute::new);
            // Visibility code 3 goes on extension and huntGroup only under the bill login; for
            // other login types these two keep the code they were loaded with.
            extension.setVisible(3);
            Attribute huntGroup = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(P_HUNT_GROUP))
                    .findFirst().orElseGet(Attribute::new);
            huntGroup.setVisible(3);
        }
        // Runs for every login type: name here and nameSurname below both get code 2, and a
        // missing column falls through to a detached Attribute as above.
        Attribute name = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(P_NAME))
                .findFirst().orElseGet(Attribute::new);
        name.setVisible(2);
        Attribute userName = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(U_NAME_SURNAME))
                .findFirst().orElseGet(Attribute::new);
        userName.setVisible(2);
        // The three login-time columns get code 0 for every login type; totalTime is not changed
        // here.
        Attribute workingOnline = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(UL_WORKING_ONLINE_TIME))
                .findFirst().orElseGet(Attribute::new);
        workingOnline.setVisible(0);
        Attribute workingOffline = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(UL_WORKING_IN_OFFLINE))
                .findFirst().orElseGet(Attribute::new);
        workingOffline.setVisible(0);
        Attribute offHoursOnline = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(UL_OFF_HOURS_ONLINE_TIME))
                .findFirst().orElseGet(Attribute::new);
        offHoursOnline.setVisible(0);
        // Uses each attribute's current tooltip and text as bundle keys and replaces them with the
        // looked-up strings.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is resolved first. If its key is missing, the exception skips the
                // text line, so neither is translated. If the tooltip resolves but the text key is
                // missing, the tooltip is already replaced, and the warning shows the translated
                // tooltip beside the raw text key.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                // Only MissingResourceException is caught. A null key makes getString throw
                // NullPointerException, which leaves the forEach and the method, so the remaining
                // attributes are not localized.
                getLogger().warn(String.format("Either %s or %s resource missing.",
                        attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Sets a width only where the attribute's width is null and customWidth has its value as a
     * key, so preset widths win. Example: with PERSONNEL_SUMMARY_LIST_COLUMN_WIDTHS, name with a
     * null width becomes 300, name already at 250 stays 250, and a column not in the map stays
     * null. customWidth must not be null.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity,
                                     Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> {
                    attribute.setWidth(customWidth.get(attribute.getValue()));
                });
    }

    /**
     * Unlike the width setter, this overwrites any existing format on every matching attribute.
     * Example: loginDate becomes daily with the personnel map and defaultDate with the user-logins
     * map; unmatched attributes are unchanged.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity,
                                        Map<String, String> customFormat) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customFormat.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(customFormat.get(attribute.getValue())));
    }

    /**
     * Like the format setter, this overwrites the alignment of every attribute whose value is a
     * key in customAlign and leaves the others unchanged.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity,
                                     Map<String, String> customAlign) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlign.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }

    /**
     * Sets value filter 1 on totalTime and the three online/offline time columns; other attributes
     * are not reset, so any value filter they already have is kept.
     */
    public void activateValueFilterForUserLoginsList(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (attribute.getValue().equals(UL_TOTAL_TIME)
                    || attribute.getValue().equals(UL_WORKING_ONLINE_TIME)
                    || attribute.getValue().equals(UL_WORKING_IN_OFFLINE)
                    || attribute.getValue().equals(UL_OFF_HOURS_ONLINE_TIME)) {
                attribute.setValueFilter(1);
            }
        });
    }

    /**
     * Spring injects both services here; each field is assigned once and the class never reassigns
     * it.
     */
    public SettingsPersonnelUtility(final IReportMetaDataService reportMetaDataService,
                                    final IReportOptionsService reportOptionsService) {
        this.reportMetaDataService = reportMetaDataService;
        this.reportOptionsService = reportOptionsService;
    }
}
