/*
 * Carries one dialled-number row of the number reports and adds its own columns to those inherited
 * from ReportModel. Lombok generates the accessors and a no-args constructor. It also generates an
 * all-args constructor over this class's fields only, and a @SuperBuilder builder that sets the
 * inherited fields too, which needs ReportModel to use @SuperBuilder as well. Jackson leaves every
 * null field out of the JSON, so unset columns simply drop out of the output.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.number;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One dialled number row of the number reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NumberAllCallEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 2279262248336220876L;

    private String countryCode;
    private Integer areaCode;
    private Long telNo;
    private String groupId;
    private Short callDirType;
    private Short callType;
    private Integer owner;
    private String description;
    private Integer companyId;
    private String companyName;
    private String detail;
    private Long legCountDetail;
    private Long callCountDetail;
    private String durationDetail;
    private String costDetail;
    private Integer distinctCount;
    private Integer denseRank;
    private Integer year;
    private ActionableData number;
    private Integer sumCallCount;
    private Integer legCount;
    /**
     * Duration is held twice: as the Strings durationDetail and durationGrandTotal, and as the
     * Longs durationLDetail and durationL. Nothing here keeps the two forms in step.
     */
    private Long durationLDetail;
    private Long durationL;
    private Integer count;
    private Integer duration;
    private String cost;
    private Boolean isUndefined;
    private String durations;
    private String label;
    private String chart;
    private String actions;
    private Long legCountGrandTotal;
    private Long callCountGrandTotal;
    private String durationGrandTotal;
    private String costGrandTotal;
    private Long rCount;
    /**
     * datePivot and grandTotalDatePivot hold untyped values, so at runtime they must be
     * serializable and writable by Jackson.
     */
    private Map<String, Object> datePivot;
    private List<Object> grandTotalDatePivot;
}
