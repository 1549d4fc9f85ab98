/*
 * Holds one call of the detailed all-calls grid as a mutable bean. Lombok supplies getters,
 * setters, a no-argument constructor, a constructor over this class's own fields in declaration
 * order, and a builder that also covers the fields inherited from ReportModel. Jackson writes only
 * the non-null fields, so a column left unset disappears from the JSON. Zero and empty strings are
 * still written.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One call of the detailed all-calls grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DetailedAllCallNuxtEntity extends ReportModel implements Serializable {

    /**
     * Fixes the class's Java serialization identity. Changing it makes data written under the old
     * value fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 2129260029686834996L;

    private Integer id;
    private String firstName;
    private String lastName;
    private String departmentName;
    private String extension;
    private String tariff;
    /**
     * Dates and times are plain strings, kept as separate date, time and combined datetime fields.
     * Nothing here parses or cross-checks them, so a caller must fill each one it wants shown.
     */
    private String startDate;
    private String startTime;
    private String duration;
    private String cost;
    private String countryCode;
    private String areaCode;
    private String telNo;
    private String description;
    private Integer callType;
    private Integer callDirType;
    private String direction;
    private String startDatetime;
    private Long callId;
    private Integer noteId;
    private String port;
    private String portGroup;
    private String portOwner;
    private Integer dayOfWeek;
    private Integer companyId;
    private Integer siteId;
    private Integer departmentId;
    private Long userId;
    private String voicePath;
    private String employeeRecordNumber;
    private String userTitle;
    private String endDate;
    private String endTime;
    private String endDatetime;
    private String usageDuration;
    private String ringDuration;
    private Integer transferStatusCode;
    private String answerStatus;
    /**
     * Costs exist both as Float here and as String in cost and callCost. Each setter stands alone,
     * so nothing keeps the numeric and text forms equal.
     */
    private Float callCosts;
    private Float fixedCost;
    private String countryName;
    private Integer telNumberCompanyId;
    private String telNumberCompanyName;
    private String labels;
    private String billDate;
    private String prefix;
    /**
     * Typed Object, so any value is accepted and Jackson writes it by its runtime type. The same
     * holds for number and note.
     */
    private Object callIdObj;
    private String pbx;
    private String siteName;
    private String causeCode;
    private String causeSource;
    private String telNote;
    private String videoCodec;
    private String huntGroup;
    private String starterDevice;
    private String starterDeviceModel;
    private String endDevice;
    private String endDeviceModel;
    private String a;
    private String b;
    private String c;
    private String d;
    private String e;
    private String f;
    private String g;
    private String originalCalledNumber;
    private String lastRedirectDn;
    private String groupId;
    private Integer recordId;
    private String cityCountry;
    private Integer calledCompanyId;
    private String userPermission;
    private String callDirection;
    private Object number;
    /**
     * Because this is a Boolean wrapper, Lombok names the getter getAdd2Phonebook rather than
     * isAdd2Phonebook. A null here is left out of the JSON.
     */
    private Boolean add2Phonebook;
    private String callTypeString;
    private String callDirectionType;
    private Object note;
    private String nameSurname;
    private String title;
    private String department;
    private String callCost;
    private String flatRateCalculation;
    private String statusStr;
}
