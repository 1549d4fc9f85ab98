/*
 * Carries the parameters of a report-logs request: paging and sorting, filters on companies,
 * sites, departments and users, date and time windows, and display options. Lombok supplies the
 * accessors, constructors and builder, and two helpers fill in default start and end times of day.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ValueFilters;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Any field not set through the builder, a setter or the all-args constructor stays null,
 * including every list.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReportLogsReportRequest implements ReportRequest, Serializable {
    /**
     * Fixed for Java serialization; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6689785735488922271L;

    // Report Page Parameters
    private Integer viewerUserId;
    private Integer start;
    private Integer length;
    private Integer orderColumnIndex;
    private String orderSortKeyword;
    private Integer subscribers;
    // Filters
    private List<Integer> companies;
    private List<Integer> sites;
    private List<Integer> departments;
    private List<Integer> users;
    private List<String> companySrc;
    private List<String> siteSrc;
    private List<String> departmentSrc;
    private List<String> userSrc;
    private Integer dateType;
    private String dateStart;
    private String dateEnd;
    private Integer minuteParameter;
    private List<DateRange> dateRanges;
    private Integer timeType;
    private String timeStart;
    private String timeEnd;
    /**
     * The hour, minute and second fields are separate from the timeStart and timeEnd strings; the
     * helpers below write only these integers and leave the strings as they were.
     */
    private Integer timeStartSecond;
    private Integer timeStartMinute;
    private Integer timeStartHour;
    private Integer timeEndSecond;
    private Integer timeEndMinute;
    private Integer timeEndHour;
    private Integer deltaParameter;
    private Integer timeUnit;
    private List<String> url;
    /**
     * Because this field is typed as ArrayList, its setter and builder method reject any other
     * List implementation.
     */
    private ArrayList<Integer> logType;
    private List<String> httpStatus;
    private List<String> ipAddress;
    private List<String> urlParameters;
    private Integer durationType;
    private Integer digitsAfterFloatPoint;
    private Integer top;
    private Boolean companyNameTrim;
    private List<ValueFilters> valueFilters;
    private String tabName;
    private Integer startType;
    private Integer endType;
    private Integer startDelta;
    private Integer endDelta;
    private Integer startUnit;
    private Integer endUnit;
    private Integer loggedIn;
    private Integer favouriteReportId;
    private Boolean showTitle;
    private Boolean showRecordNo;
    private List<Integer> sendUsers;
    private List<String> userNotes;
    private Integer showAllPersonnel;
    private List<Integer> defaultBossIds;
    private List<String> userNames;
    private List<String> recordNumbers;
    private List<String> titles;
    private Integer alignStart;
    private Integer excludeLastPeriod;

    /**
     * Overwrites any existing start values with 0:00:00, the first second of a day.
     */
    public void setTimeStartDefaultValues() {
        this.timeStartHour = 0;
        this.timeStartMinute = 0;
        this.timeStartSecond = 0;
    }

    /**
     * Overwrites the end with 23:59:59, the last whole second of a day, so with the start defaults
     * the window spans a full day.
     */
    public void setTimeEndDefaultValues() {
        this.timeEndHour = 23;
        this.timeEndMinute = 59;
        this.timeEndSecond = 59;
    }
}
