/*
 * Carries one department's call totals for a cost chart: call count, missed count, duration and
 * cost, keyed by id, name and code. Every numeric field is a wrapper type, so a value that is
 * never supplied stays null rather than zero. The object can be filled through the builder, the
 * full constructor, or the empty constructor followed by setters.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * A model class for call records grouped by department with cost
 * information
 */
public class DepartmentCost implements Serializable {

  private static final long serialVersionUID = -714819664091822661L;

  @Builder
  public DepartmentCost(final Integer departmentId, final String departmentName, final Long count, final Long duration,
          final Double cost, final String departmentCode, final Long missedCount) {
    this.departmentId = departmentId;
    this.departmentName = departmentName;
    this.count = count;
    this.duration = duration;
    this.cost = cost;
    this.departmentCode = departmentCode;
    this.missedCount = missedCount;
  }

  @Getter
  private Integer departmentId;

  @Getter
  private String departmentName;

  @Getter
  private Long count;

  @Getter
  private Long duration;

  @Getter
  private Double cost;

  @Getter
  private String departmentCode;

  @Getter
  private Long missedCount;

  public void setDepartmentId(final Integer departmentId) {
    this.departmentId = departmentId;
  }

  public void setDepartmentName(final String departmentName) {
    this.departmentName = departmentName;
  }

  public void setCount(final Long count) {
    this.count = count;
  }

  public void setDuration(final Long duration) {
    this.duration = duration;
  }

  public void setCost(final Double cost) {
    this.cost = cost;
  }

  public void setDepartmentCode(final String departmentCode) {
    this.departmentCode = departmentCode;
  }

  public void setMissedCount(final Long missedCount) {
    this.missedCount = missedCount;
  }

  /**
   * Leaves every field null, for code that fills the object one setter at a time.
   */
  public DepartmentCost(){
  }
}
