/*
 * GSM line row that carries the current line and, in the detail* fields and archiveDate, one
 * history row. Tariffs come twice: as the text columns permanentTariffNames and tariffIds, and as
 * the tariffs list built from them. Several fields are declared Object so that one row can hold
 * either the value read from the database or the value that later formatting puts in its place, so
 * readers must not cast them to a single type. Lombok supplies the accessors, both constructors
 * and a builder chained to ReportModel's.
 */
package com.evberex.communicationsuite.models.reports;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * One GSM line (a row of AllGSMLines with its user and tariffs), as listed by the GSM number
 * settings grid and looked up by number. The detail* fields carry the line's history row.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AllGsmLines extends ReportModel implements Serializable {

    private static final long serialVersionUID = 3390164027722835119L;

    /**
     * Read as text or as a number depending on the query, so callers use toString().
     */
    private Object gsmNo;
    private String lineType;
    /**
     * The numeric line type, next to its text form in lineType.
     */
    private Integer lineTypeValue;
    private Integer companyId;
    private Integer userId;
    private Integer operatorId;
    private String operatorName;
    /**
     * Object because the grid query fills it through a ResultSetProcessor.
     */
    private Object firstName;
    private String title;
    private String organization;
    private String employeeNumber;
    private String email;
    private String userType;
    private String firstSeen;
    private String lastSeen;
    /**
     * Numbers from the database; embedded-mail formatting replaces them with readable sizes such
     * as "1.5 GB" by reflection, so they are kept as Object.
     */
    private Object minData;
    private Object maxData;
    private Object dataLimit;
    /**
     * These three limits are text, unlike the Object data limits above.
     */
    private String limitPolicy;
    private String voiceLimit;
    private String domesticCostLimit;
    private String permanentTariffNames;
    private String tariffIds;
    /**
     * Pairs of "id" and "text" built from permanentTariffNames and tariffIds.
     */
    private List<Map<String, Object>> tariffs;
    private String notes;
    /**
     * Plain text, or an ActionableData carrying the raw status value.
     */
    private Object status;
    private Long rCount;

    // History (detail) row
    private String detailLineType;
    private String detailOrganization;
    private String detailFirstName;
    private String detailEmployeeNumber;
    private String detailTitle;
    private String detailEmail;
    private String detailUserType;
    private String detailFirstSeen;
    private String detailLastSeen;
    /**
     * Always text, whereas the current status may also be an ActionableData.
     */
    private String detailStatus;
    /**
     * Part of the history row even though it has no detail prefix.
     */
    private String archiveDate;
}
