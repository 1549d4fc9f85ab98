/*
 * Holds one row of the summary all-calls report as a standalone Lombok value object with
 * accessors, both constructors and a builder. It extends nothing and declares no @JsonInclude rule
 * of its own.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One row of the summary all-calls report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SummaryAllCallEntity implements Serializable {

    private static final long serialVersionUID = -4417083802211906032L;

    /**
     * The phone parts countryCode, areaCode and telNo are all Strings here, while the
     * dialled-number row holds areaCode as Integer and telNo as Long.
     */
    private String countryCode;
    private String areaCode;
    private String telNo;
    private Integer callDirType;
    private Long userId;
    private String direction;
    private Integer callType;
    private String firstName;
    private String startDate;
    private String description;
    private String groupId;
    private Integer noteId;
    private Integer callId;
    private String duration;
    private String cost;
    private String telNote;
    private String callNote;
    private String startDateTime;
}
