/*
 * Holds one row of an internal-call report as a serializable bean, with Lombok generating getters,
 * setters, a builder and both constructors. Every field is a wrapper type, so anything not set
 * stays null.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.internal;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InternalCallReportEntity implements Serializable {

  /**
   * Fixed so that serialized instances stay readable across compatible field changes; changing it
   * breaks deserialization of earlier forms.
   */
  private static final long serialVersionUID = -3896231223051369412L;

  private String starterName;

  private String endName;

  private Long starterId;

  private Long endId;

  private Long legCount;

  private Long duration;

  private Long answeredCount;

  private Long unansweredCount;

  private Long faultCount;

  private Long busyCount;

  private Long missedCount;

  /**
   * Total fields sit beside their per-row counterparts, and nothing here computes either, so
   * callers must fill both.
   */
  private Long totalLegCount;

  private Long totalDuration;

  private Long totalAnsweredCount;

  private Long totalUnansweredCount;

  private Long totalFaultCount;

  private Long totalBusyCount;

  private Long totalMissedCount;

  /**
   * Nothing here checks that an average or ratio agrees with its counts.
   */
  private Double avgDuration;

  private Double totalAvgDuration;

  private Double avgResponseDuration;

  private Double totalAvgResponseDuration;

  private Double avgRingDuration;

  private Double totalAvgRingDuration;

  private Float answeredRatio;

  private Float totalAnsweredRatio;

  private Float unansweredRatio;

  private Float totalUnansweredRatio;

  private Float faultRatio;

  private Float totalFaultRatio;

  private Float busyRatio;

  private Float totalBusyRatio;

  private Float missedRatio;

  private Float totalMissedRatio;

  /**
   * Starter user, department, site and company details; the end fields below mirror them for the
   * other party.
   */
  private Long starterUserId;

  private Long starterDeptId;

  private Long starterSiteId;

  private Long starterComId;

  private String starterEmployeeRecordNo;

  private String starterTitle;

  private String starterDeptName;

  private String starterSiteName;

  private String starterComName;

  private Long endUserId;

  private Long endDeptId;

  private Long endSiteId;

  private Long endComId;

  private String endEmployeeRecordNo;

  private String endTitle;

  private String endDeptName;

  private String endSiteName;

  private String endComName;

  /**
   * An Integer, unlike the Long counts above.
   */
  private Integer distinctEntityCount;

}
