/*
 * Holds the personnel list filters and the values of its bulk actions as one Lombok bean over
 * BaseReportRequest, so a single posted form can both narrow the list and drive an action on it.
 * It carries three date ranges, t1 to t3, each with the same twelve fields under its own prefix.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.DateRange;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The personnel list request, filled by PersonnelListRequestMapper on top of the shared fields of
 * BaseReportRequest. Besides the list filters it carries the values of the bulk personnel actions
 * (authorization tasks, notifications). Text filters starting with "!" exclude the value.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PersonnelListReportRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = -5120364889274153046L;

    // Paging of the list
    private Integer start;
    private Integer length;
    private Integer orderColumnIndex;
    private String orderColumnName;
    private String orderSortKeyword;
    /**
     * The page id sent with the form, used for the permission check of bulk actions.
     */
    private String requestPageId;
    /**
     * A wrapper Boolean, so its getter is getShowDetail() and it may be null as well as true or
     * false.
     */
    private Boolean showDetail;

    // Personnel filters
    private String searchText;
    private List<String> userName;
    private List<String> recordNo;
    private List<String> title;
    private List<String> emails;
    private List<String> telNumbers;
    private List<String> notes;
    private List<String> sources;
    private List<Integer> hunts;
    private List<Integer> profileIds;
    /**
     * bossId and bossIds are separate fields, so a single boss and a list of bosses may both
     * arrive in one request.
     */
    private Integer bossId;
    private List<Integer> bossIds;
    private Integer changeStatus;
    /**
     * Wrapper Booleans keep the "is" prefix in Lombok's accessors, such as getIsLoggedIn().
     */
    private Boolean isLoggedIn;
    private Boolean isInvalidRange;
    private Boolean isNoMailCheck;

    // First date range (t1)
    private Integer t1DateType;
    private String t1DateStart;
    private String t1DateEnd;
    private Integer t1DeltaParameter;
    private Integer t1TimeUnit;
    private List<DateRange> t1DateRanges;
    private Integer t1StartType;
    private Integer t1EndType;
    private Integer t1StartDelta;
    private Integer t1EndDelta;
    private Integer t1StartUnit;
    private Integer t1EndUnit;

    // Second date range (t2)
    private Integer t2DateType;
    private String t2DateStart;
    private String t2DateEnd;
    private Integer t2DeltaParameter;
    private Integer t2TimeUnit;
    private List<DateRange> t2DateRanges;
    private Integer t2StartType;
    private Integer t2EndType;
    private Integer t2StartDelta;
    private Integer t2EndDelta;
    private Integer t2StartUnit;
    private Integer t2EndUnit;

    // Third date range (t3)
    private Integer t3DateType;
    private String t3DateStart;
    private String t3DateEnd;
    private Integer t3DeltaParameter;
    private Integer t3TimeUnit;
    private List<DateRange> t3DateRanges;
    private Integer t3StartType;
    private Integer t3EndType;
    private Integer t3StartDelta;
    private Integer t3EndDelta;
    private Integer t3StartUnit;
    private Integer t3EndUnit;

    // Bulk actions
    private List<Integer> sendUsers;
    private Integer add2task;
    private String taskName;
    private Integer usernameType;
    private Integer createPw;
    private Integer profileId2Set;
    private Integer sendNotification;
}
