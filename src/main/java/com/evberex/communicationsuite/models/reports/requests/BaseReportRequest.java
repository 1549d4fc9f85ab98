/*
 * Holds the parsed form of one report request, into which a favourite's stored request
 * (favoriteReportRequest) can be merged. The five primitive boolean fields
 * (removeNonMatchingRequest, strictPagination, hideChartIcon, hideSelected,
 * hasCustomColumnDefinitions) read false when unset and can never be null, unlike the Boolean
 * wrappers. favoriteReportRequest is neither transient nor of a non-serializable type, so
 * serializing a request also serializes the nested favourite request and everything it holds.
 * Lombok's all-arguments constructor takes every field in declaration order, so reordering fields
 * changes its signature. The two default-value methods fill only the split time-of-day fields.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.CustomColumnMeta;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ExportDefinition;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ValueFilters;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fields shared by every report request that BaseReportRequestMapper fills: paging, favourite and
 * export settings, organization filters, date and time ranges, formatting, value filters and
 * custom columns.
 *
 * BaseReportRequestMapper.mergeRequests copies fields by reflection from this class and its
 * subclasses, so every field here takes part in a favourite merge unless it is one of the names
 * the mapper keeps out (removeNonMatchingRequest and a few flags of subclasses). A subclass must
 * have a public no-argument constructor, because the mapper creates requests reflectively.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BaseReportRequest implements ReportRequest, Serializable {

    /**
     * Kept fixed so serialized requests stay readable after compatible field changes.
     */
    private static final long serialVersionUID = -1946503318257465714L;

    // Request and paging
    /**
     * The incoming parameters as a query string, used to rebuild the report URL for exports.
     */
    private String requestQuery;
    private String pageId;
    private Integer viewerUserId;
    private Integer page;
    /**
     * Integer.MAX_VALUE when every row is wanted.
     */
    private Integer perPage;
    private Integer top;
    private Integer row;
    private Integer rowLimit;
    /**
     * A column key, with a leading "-" for descending order; "" when not given.
     */
    private String sort;
    /**
     * When true, merging with a favourite clears the favourite's fields that this request did
     * not send.
     */
    private boolean removeNonMatchingRequest;
    /**
     * Set for calls made with the tenant service key: the page is then not clamped to the top
     * limit.
     */
    private boolean strictPagination;
    /**
     * Boolean wrappers, so null is possible here, unlike the primitive hideChartIcon.
     */
    private Boolean onlyCountsAndTotals;
    private Boolean onlyChart;
    private boolean hideChartIcon;

    // Favourite report and export
    private Integer favouriteReportId;
    private FavouriteReport favouriteReport;
    /**
     * The request stored with the favourite, mapped to the same type as this one.
     */
    private BaseReportRequest favoriteReportRequest;
    private ExportDefinition exportDefinition;
    /**
     * Each visibility entry is a LinkedHashMap, which keeps its keys in insertion order.
     */
    private List<LinkedHashMap<String, Object>> overrideVisibility;
    private Integer fixLeft;

    // Organization filters
    private Short subscribers;
    /**
     * Id filters as Integer lists; companySrc and its siblings below filter by name instead.
     */
    private List<Integer> companies;
    private List<Integer> sites;
    private List<Integer> departments;
    private List<Integer> users;
    /**
     * Name patterns with SQL LIKE wildcards ("*" and "?" already turned into "%" and "_").
     */
    private List<String> companySrc;
    private List<String> siteSrc;
    private List<String> departmentSrc;
    private List<String> userSrc;
    private Boolean companyNameTrim;
    private List<String> extensions;
    private List<Integer> userType;
    private List<Integer> profiles;
    private List<String> userNotes;
    private List<Integer> defaultBossIds;
    private List<String> userNames;
    private List<String> recordNumbers;
    private List<String> titles;
    private Integer loggedIn;
    /**
     * Primitive, so it is false unless set.
     */
    private boolean hideSelected;

    // Date range
    private Integer dateType;
    /**
     * "yyyy-MM-dd HH:mm:ss". Date type 9 uses dateRanges instead, and a favourite merge then
     * clears both dates.
     */
    private String dateStart;
    private String dateEnd;
    private List<DateRange> dateRanges;
    private Integer deltaParameter;
    private Integer timeUnit;
    /**
     * The start and the end each have their own type, delta and unit, next to the single
     * deltaParameter and timeUnit pair above.
     */
    private Integer startType;
    private Integer endType;
    private Integer startDelta;
    private Integer endDelta;
    private Integer startUnit;
    private Integer endUnit;
    private Integer alignStart;
    private Integer excludeLastPeriod;
    /**
     * The breakdown of the report rows, such as "date", "quarters" or "callDir".
     */
    private String detail;
    private List<Integer> days;

    // Time of day
    private Integer timeType;
    private String timeStart;
    private String timeEnd;
    private Integer timeStartHour;
    private Integer timeStartMinute;
    private Integer timeStartSecond;
    private Integer timeEndHour;
    private Integer timeEndMinute;
    private Integer timeEndSecond;

    // Formatting
    private Integer durationType;
    private Integer digitsAfterFloatPoint;
    private String dataUnit;
    private Boolean showTitle;
    private Boolean showRecordNo;
    private Boolean showUnitCode;

    // Unit and value filters
    private String unitCount;
    private String unitMin;
    private String unitMax;
    private Boolean notPattern;
    private List<ValueFilters> valueFilters;

    // Custom columns
    private List<String> customColumnNames;
    private List<String> customFormulas;
    private List<Integer> customTotals;
    private List<CustomColumnDefinition> customColumnDefinitions;
    private CustomColumnMeta customColumnMeta;
    /**
     * A primitive flag stored apart from customColumnDefinitions; nothing in this class sets it
     * from that list, so it stays false until a caller sets it.
     */
    private boolean hasCustomColumnDefinitions;
    /**
     * The column that a date breakdown shows per date.
     */
    private String customDateColumn;
    private List<String> customRawDateColumnList;
    private List<String> customDisplayDateColumnList;

    /**
     * Sets the split start fields to 00:00:00, the first second of the day. The timeStart string
     * is not changed.
     */
    public void setTimeStartDefaultValues() {
        // Each assignment boxes the constant into the Integer field and replaces any start time
        // set earlier.
        this.timeStartHour = 0;
        this.timeStartMinute = 0;
        this.timeStartSecond = 0;
    }

    /**
     * Sets the split end fields to 23:59:59, the last whole second of the day. The timeEnd string
     * is not changed.
     */
    public void setTimeEndDefaultValues() {
        // With the start defaults, a full day runs from 00:00:00 to 23:59:59, that is 23×3600 +
        // 59×60 + 59 = 86,399 seconds, one second short of the next midnight at 86,400.
        this.timeEndHour = 23;
        this.timeEndMinute = 59;
        this.timeEndSecond = 59;
    }
}
