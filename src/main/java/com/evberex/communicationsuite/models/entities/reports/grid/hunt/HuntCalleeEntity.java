/*
 * Serializable data holder for one row of a hunt-group callee grid report. Lombok generates
 * getters, setters, a no-argument constructor, a constructor taking every field and a builder, so
 * callers fill it either through setters or through the builder. It holds no logic: every count,
 * duration, ratio and rank is stored exactly as given and never derived here.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.hunt;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes its parameters in field declaration order. Reordering,
 * adding or removing a field changes its signature and breaks any positional call, while builder
 * calls do not depend on order.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HuntCalleeEntity implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after recompiling, since Java compares this
	 * value on deserialization and rejects a mismatch.
	 */
	private static final long serialVersionUID = -5459481277030452317L;
	/**
	 * Every field is a wrapper type, so an unset field is null rather than zero, and code that
	 * unboxes a count or ratio must handle null.
	 */
	private String personnel;
	private String huntGroup;
	private String huntType;
	private Long huntId;
	private Long externalLegCount;
	private Long externalDuration;
	private Long internalLegCount;
	private Long internalDuration;
	private Long totalLegCount;
	private Long totalAnsweredCount;
	private Long totalShortDurationCount;
	private Long totalFaultCount;
	private Long totalDuration;
	private Double totalAverageDuration;
	private Long overallExternalLegCount;
	private Long overallExternalAnsweredCount;
	private Long overallExternalShortDurationCount;
	private Long overallExternalFaultCount;
	private Long overallExternalDuration;
	private Double overallExternalAverageDuration;
	private Long overallInternalLegCount;
	private Long overallInternalAnsweredCount;
	private Long overallInternalShortDurationCount;
	private Long overallInternalFaultCount;
	private Long overallInternalDuration;
	private Double overallInternalAverageDuration;
	private Long overallTotalLegCount;
	private Long overallTotalAnsweredCount;
	private Long overallTotalShortDurationCount;
	private Long overallTotalFaultCount;
	private Long overallTotalDuration;
	private Double overallTotalAverageDuration;
	private Double averageDuration;
	private Long answeredCount;
	private Long unansweredCount;
	private Long externalShortDurationCount;
	private Long externalFaultCount;
	private Long externalAnsweredCount;
	private Double externalAverageDuration;
	private Long internalShortDurationCount;
	private Long internalFaultCount;
	private Long internalAnsweredCount;
	private Double internalAverageDuration;
	private Long shortDurationCount;
	private Long faultCount;
	private Double answeredRatio;
	private Double unansweredRatio;
	private Double shortDurationRatio;
	private Double faultRatio;
	private Double overallAverageDuration;
	private Long overallAnsweredCount;
	private Long overallShortDurationCount;
	private Long overallFaultCount;
	private Long overallUnansweredCount;
	private Double overallAnsweredRatio;
	private Double overallUnansweredRatio;
	private Double overallShortDurationRatio;
	private Double overallFaultRatio;
	private String employeeRecordNumber;
	private String title;
	private String departmentName;
	private String siteName;
	private String companyName;
	private Long userId;
	private Long departmentId;
	private Long siteId;
	private Long companyId;
	private String huntEmployeeRecordNumber;
	private String huntTitle;
	private String huntDepartmentName;
	private String huntSiteName;
	private String huntCompanyName;
	private Long huntDepartmentId;
	private Long huntSiteId;
	private Long huntCompanyId;
	private Integer huntGroupMemberCount;
	private Integer calleeCount;
	private Long totalHuntSubs;
	private Long totalCalleeCount;
	private Integer distinctCount;
	/**
	 * Like every field here, this is set directly with no check against the other fields, so the
	 * class does not keep totals, ratios and ranks consistent with one another.
	 */
	private Integer denseRank;
}
