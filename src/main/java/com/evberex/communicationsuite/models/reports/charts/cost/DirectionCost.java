/*
 * Holds the call totals for one call direction in a cost chart, with the direction given as an
 * integer code and both a count and a callCount beside duration and cost. All values are wrappers
 * and stay null unless set through the builder, the full constructor or the setters.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * A Model class for call records grouped by direction with cost
 * information
 *
 */
public class DirectionCost implements Serializable {

  private static final long serialVersionUID = 2590617120605657109L;

  @Builder
  public DirectionCost(final Integer directionType, final Long count, final Long callCount, final Long duration,
          final Double cost) {
    this.directionType = directionType;
    this.count = count;
    this.callCount = callCount;
    this.duration = duration;
    this.cost = cost;
  }

  @Getter
  private Integer directionType;

  @Getter
  private Long count;

  @Getter
  private Long callCount;

  @Getter
  private Long duration;

  @Getter
  private Double cost;

  public void setDirectionType(final Integer directionType) {
    this.directionType = directionType;
  }

  public void setCount(final Long count) {
    this.count = count;
  }

  public void setCallCount(final Long callCount) {
    this.callCount = callCount;
  }

  public void setDuration(final Long duration) {
    this.duration = duration;
  }

  public void setCost(final Double cost) {
    this.cost = cost;
  }

  /**
   * Gives an all-null instance for setter-based filling, besides the builder and full constructor.
   */
  public DirectionCost(){
  }
}
