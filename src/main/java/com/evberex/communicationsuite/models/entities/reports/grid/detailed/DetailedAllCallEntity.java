/*
 * Holds one call of the detailed all-calls report: caller and callee numbers, user and
 * organization data, start and end times, durations, costs, devices, ports and other call
 * attributes. It uses a plain @Builder, does not extend ReportModel and has no null exclusion, so
 * Jackson writes every unset field as null.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One call of the detailed all-calls report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DetailedAllCallEntity implements Serializable {

    private static final long serialVersionUID = 2157039347922682109L;

    private String direction;
    private String extension;
    private String countryCode;
    private String areaCode;
    private String telNo;
    private Integer callDirType;
    private Long userId;
    private String telNote;
    private String firstName;
    private String lastName;
    private String employeeRecordNumber;
    private String userTitle;
    private String departmentName;
    private String siteName;
    /**
     * Dates and times are kept as separate Strings, alongside the combined startDatetime and
     * endDatetime Strings. Nothing here parses them, so their format is whatever the producer
     * assigns.
     */
    private String startDate;
    private String startTime;
    private String endDate;
    private String endTime;
    private String billDate;
    private Integer callType;
    private String description;
    private String pbxCallId;
    private Integer noteId;
    private Long callId;
    private Integer companyId;
    private Integer calledCompanyId;
    private String directionDesc;
    /**
     * duration, useDuration and ringDuration are Strings, so any arithmetic on them needs parsing
     * first.
     */
    private String duration;
    private String useDuration;
    private String ringDuration;
    private String tariff;
    /**
     * cost is a String while callCost and fixedCost are Float, so the text and numeric cost values
     * are separate fields.
     */
    private String cost;
    private Float callCost;
    private Float fixedCost;
    private String port;
    private String portGroup;
    private String portCompany;
    private String starterDevice;
    private String starterDeviceModel;
    private String endDevice;
    private String endDeviceModel;
    private Integer status;
    private String prefix;
    private String pbx;
    private String causeCode;
    private String causeSource;
    private String videoCodec;
    private String huntGroup;
    private String cf1;
    private String cf2;
    private String cf3;
    private String cf4;
    private String cf5;
    private String cf6;
    private String cf7;
    private String cf8;
    private String cf9;
    /**
     * id and recordId are Integer while callId is Long, so these identifiers are not
     * interchangeable without conversion.
     */
    private Integer id;
    private String startDatetime;
    private Integer dayOfWeek;
    private Integer siteId;
    private Integer departmentId;
    private String voicePath;
    private String endDatetime;
    private String countryName;
    private Integer telNumberCompanyId;
    private String telNumberCompanyName;
    private String labels;
    private String groupId;
    private Integer recordId;
}
