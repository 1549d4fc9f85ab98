/*
 * Carries the parameters of a call list report request as a mutable bean: filters, paging, sorting
 * and display options, held mostly as Integer codes, strings and lists. Lombok generates a
 * no-argument constructor, an all-arguments constructor, a builder, and a getter and setter for
 * every field, so an instance can be filled field by field or through the builder. It implements
 * ReportRequest and Serializable, so it can be passed wherever that interface is expected and
 * written with Java serialization. The only hand-written behaviour is a pair of methods that set
 * the start and end time components to the bounds of a day.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.CdrFields;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.ValueFilters;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The all-arguments constructor and the builder take the fields in declaration order, so
 * reordering, adding or removing a field changes the constructor signature that any positional
 * caller depends on.
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class CallListReportRequest implements ReportRequest, Serializable {

    /**
     * A fixed serialVersionUID stops Java serialization from computing one from the class shape,
     * so a change to the fields alone does not make deserialization reject data written by the
     * other shape.
     */
    private static final long serialVersionUID = 6730317042472818514L;


    /**
     * Reference-typed fields start as null after the no-argument constructor or an empty builder,
     * so a null here means the value was never set.
     */
    private Integer viewerUserId;
    private Integer start;
    private Integer length;
    private Integer direction;
    /**
     * Unlike the Boolean fields below, the primitive boolean fields cannot be null and default to
     * false, so "not given" and "false" cannot be told apart for them.
     */
    private boolean showInternalCalls;
    private Integer internalCallValue;
    private List<Integer> userType;
    private Integer dateType;
    private String dateStart;
    private String dateEnd;
    private Integer minuteParameter;
    private List<DateRange> dateRanges;
    private Integer timeType;
    private String timeStart;
    private String timeEnd;
    /**
     * These six Integer parts stay null until they are set directly or filled by
     * setTimeStartDefaultValues and setTimeEndDefaultValues.
     */
    private Integer timeStartSecond;
    private Integer timeStartMinute;
    private Integer timeStartHour;
    private Integer timeEndSecond;
    private Integer timeEndMinute;
    private Integer timeEndHour;
    private String callDurationMin;
    private String callDurationMax;
    private String responseTimeMin;
    private String responseTimeMax;
    private String durationUseMin;
    private String durationUseMax;
    private Integer deltaParameter;
    private Integer timeUnit;
    private String pageType;
    private Integer reportType;
    private String sortCol;
    private Integer unitType;
    private Integer subscribers;
    private List<Integer> companies;
    private List<Integer> excludeCompaniesId;
    private List<Integer> excludeSitesId;
    private List<Integer> excludeDepartmentsId;
    private List<Integer> excludeUsersId;
    private List<Integer> sites;
    private List<Integer> departments;
    private List<Integer> users;
    private List<String> companySrc;
    private List<String> siteSrc;
    private List<String> departmentSrc;
    private List<String> userSrc;
    private List<String> phonePrefixes;
    private List<PhoneNumber> phoneNumbers;
    private List<String> phoneDescriptions;
    private List<Integer> hunts;
    private List<String> extensions;
    private Integer causeCodeSource;
    private List<String> communicationType;
    private List<Integer> transferStatus;
    private List<String> countries;
    private List<String> cities;
    private List<Integer> callDirections;
    private List<Integer> directories;
    //Cause code itself
    private CauseCodeExpect causeCode;
    /**
     * Each list filter defaults to null, not an empty list, so readers must handle both.
     */
    private List<Integer> callSources;
    private String pbxCallId;
    private List<Integer> ports;
    private List<Integer> portGroups;
    private CdrFields customFields;
    private Integer orderColumnIndex;
    private String orderSortKeyword;
    private Integer draw;
    private Boolean showZerosOnly;
    private Integer sameSite;
    private List<Integer> contactStatus;
    private List<Integer> callStatus;
    private Boolean includeGroupCalls;
    private String encryptedData;
    private String unitMin;
    private String unitMax;
    private Integer row;
    private List<String> fullNames;
    private List<String> userNames;
    private List<String> recordNumbers;
    private List<String> titles;
    private List<String> emails;
    private List<String> fullNumbers;
    private List<Integer> profiles;
    private boolean hideSelected;
    private String pageId;
    private String locale;
    private Integer updateType;
    private String updateDate;
    private Integer minInternalId;
    private Integer minIncomingId;
    private Integer minOutgoingId;
    private List<String> deviceNames;
    private List<Integer> deviceModels;
    private Short deviceCondition;
    private Integer durationType;
    private Integer digitsAfterFloatPoint;
    private Integer top;
    private String callDuration;
    private String responseTime;
    private String durationUse;
    private String unitCount;
    private List<ValueFilters> valueFilters;
    private Integer siteOrganizationId;
    private Integer departmentOrganizationId;
    private Integer favouriteReportId;
    private String subject;
    private String messageBody;
    /**
     * For this field Lombok generates getFMinReportCount and setFMinReportCount, capitalising the
     * leading f.
     */
    private String fMinReportCount;
    private String fMaxReportCount;
    private String fReportCount;
    private Integer scheduleType;
    private List<Integer> sendStatus;
    private List<Integer> emailType;
    private String busyCount;
    private String busyArrayStr;
    private List<String> noteHeader;
    private List<String> noteBody;
    private String displayType;
    private List<Integer> hourList;
    /**
     * Because this is a primitive boolean whose name starts with "is", Lombok drops the prefix and
     * generates isSpecialHours() and setSpecialHours(), not setIsSpecialHours.
     */
    private boolean isSpecialHours;
    private Boolean companyNameTrim;
    /**
     * As a Boolean wrapper, this field keeps its prefix in the Lombok accessors, getIsOnlyUser1st
     * and setIsOnlyUser1st, unlike the primitive isSpecialHours above.
     */
    private Boolean isOnlyUser1st;
    private Integer showOrganization;
    private Integer startType;
    private Integer endType;
    private Integer startDelta;
    private Integer endDelta;
    private Integer startUnit;
    private Integer endUnit;
    private Short api;
    private Boolean showTitle;
    private Boolean showRecordNo;
    private Boolean showDepartmentCode;
    private Float coverage;
    private Integer showDetails;
    private Integer showPercentages;
    private String sort;
    private boolean includeOutgoing;
    private boolean includeNonHunt;
    private String reportId;
    private Integer loggedIn;
    private Integer showAllPersonnel;
    private Integer showAllExtensions;
    private List<Integer> sendUsers;
    private String callerUnit;
    private String calleeUnit;
    private List<Integer> companiesStarter;
    private List<Integer> sitesStarter;
    private List<Integer> departmentsStarter;
    private List<Integer> usersStarter;
    private List<String> companySrcStarter;
    private List<String> siteSrcStarter;
    private List<String> departmentSrcStarter;
    private List<String> userSrcStarter;
    private List<Integer> companiesEnd;
    private List<Integer> sitesEnd;
    private List<Integer> departmentsEnd;
    private List<Integer> usersEnd;
    private List<String> companySrcEnd;
    private List<String> siteSrcEnd;
    private List<String> departmentSrcEnd;
    private List<String> userSrcEnd;
    private List<String> extensionsCaller;
    private List<String> extensionsCallee;
    private List<Integer> userTypeCaller;
    private List<Integer> userTypeCallee;
    private List<String> countriesCaller;
    private List<String> countriesCallee;
    private List<String> citiesCaller;
    private List<String> citiesCallee;
    private List<String> userNotes;
    private List<Integer> defaultBossIds;
    private Integer rowCount;
    private List<Integer> days;
    private Integer alignStart;
    private Integer excludeLastPeriod;
    private Integer hideGainedInUnanswered;


    /**
     * Sets the start to 0:00:00, the first second of a day, overwriting whatever hour, minute and
     * second were there; timeStart, the string form, is left unchanged.
     */
    public void setTimeStartDefaultValues() {
        timeStartHour = 0;
        timeStartMinute = 0;
        timeStartSecond = 0;
    }

    /**
     * Sets the end to 23:59:59, the last whole second of a day, so a range built from both default
     * methods spans one full day; timeEnd, the string form, is left unchanged.
     */
    public void setTimeEndDefaultValues() {
        timeEndHour = 23;
        timeEndMinute = 59;
        timeEndSecond = 59;
    }
}
