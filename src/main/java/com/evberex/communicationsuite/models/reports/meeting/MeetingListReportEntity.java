/*
 * Holds one row of meeting report data as a plain serializable bean, with fields for several
 * report layouts side by side, so any given report fills only its own subset. Lombok annotations
 * supply the accessors and constructors, and nothing here computes or checks values.
 */
package com.evberex.communicationsuite.models.reports.meeting;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates getters, setters, a builder and both constructors; the no-args constructor with
 * setters lets a row be filled field by field, and every field is a wrapper type, so unset fields
 * stay null.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MeetingListReportEntity implements Serializable
{

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 729592823239951945L;

    private Long id;
    private Long companyId;
    private Long siteId;
    private Long departmentId;
    private Long userId;
    private String organiser;
    private String organization;
    private String startDatetime;
    private Long duration;
    private String type;
    private Integer attendeeNum;
    private Integer rowCount;
    private String attendee;
    private String companyName;
    private String siteName;
    private String departmentName;
    private String userName;

    /*  Audit Trail Report */
    private String starterSiteName;
    private String endSiteName;

    /* Statistics Count Report */
    private Integer callCount;
    private Integer grandTotalCallCount;

    private String month;
    private Integer date;
    private String location;
    private Long rCount;
    private Long p2pCount;
    private Long p2pDuration;
    private Long multiCount;
    private Long multiDuration;
    private Long totalCount;
    private Long totalDuration;

    private Long sumP2pCount;
    private Long sumP2pDuration;
    private Long sumMultiCount;
    private Long sumMultiDuration;
    private Long sumTotalCount;
    private Long sumTotalDuration;

    // Meeting Detail Reports
    private Long callsId;
    private String callAttendee;
    private String callStartDateTime;
    private Long callDuration;
    private String videoCoDec;
    private String cdrFieldCharF;
    private Long rowCounter;
    
    private String title;

    // Meeting Tool External Report
    private String recordNo;
}
