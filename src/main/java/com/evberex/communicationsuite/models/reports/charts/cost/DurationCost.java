/*
 * Describes one duration band of a cost chart: a label, a minute value, and the band's count,
 * duration and cost, followed by count, duration and cost for the missed, freud, fault and busy
 * groups, plus an answerCode. Objects come from the builder, the full constructor, or the empty
 * constructor plus setters, and every field is a nullable wrapper. The add method merges two bands
 * into a fresh object using only the four headline figures and leaves both inputs unchanged, so
 * repeated calls can fold a list of bands into one total.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * A Model Class for call records grouped by duration range with cost
 * information
 *
 */
public class DurationCost implements Serializable {

  private static final long serialVersionUID = 4640758871292365043L;

  /**
   * Any builder property left unset arrives here as null.
   */
  @Builder
  public DurationCost(final String desc, final Integer minute, final Long count, final Long duration,
          final Double cost, final Integer answerCode, final Long missedCount, final Long freudCount,
          final Long faultCount, final Long busyCount, final Long missedDuration, final Long freudDuration,
          final Long faultDuration, final Long busyDuration, final Double missedCost, final Double freudCost,
          final Double faultCost, final Double busyCost) {
    this.desc = desc;
    this.minute = minute;
    this.count = count;
    this.duration = duration;
    this.cost = cost;
    this.answerCode = answerCode;
    this.missedCount = missedCount;
    this.freudCount = freudCount;
    this.faultCount = faultCount;
    this.busyCount = busyCount;
    this.missedDuration = missedDuration;
    this.freudDuration = freudDuration;
    this.faultDuration = faultDuration;
    this.busyDuration = busyDuration;
    this.missedCost = missedCost;
    this.freudCost = freudCost;
    this.faultCost = faultCost;
    this.busyCost = busyCost;
  }

  @Getter
  private String desc;

  @Getter
  private Integer minute;

  @Getter
  private Long count;

  @Getter
  private Long duration;

  @Getter
  private Double cost;

  @Getter
  private Integer answerCode;

  @Getter
  private Long missedCount;

  @Getter
  private Long freudCount;

  @Getter
  private Long faultCount;

  @Getter
  private Long busyCount;

  @Getter
  private Long missedDuration;

  @Getter
  private Long freudDuration;

  @Getter
  private Long faultDuration;

  @Getter
  private Long busyDuration;

  @Getter
  private Double missedCost;

  @Getter
  private Double freudCost;

  @Getter
  private Double faultCost;

  @Getter
  private Double busyCost;

  public void setDesc(final String desc) {
    this.desc = desc;
  }

  public void setMinute(final Integer minute) {
    this.minute = minute;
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

  public void setAnswerCode(final Integer answerCode) {
    this.answerCode = answerCode;
  }

  public void setMissedCount(final Long missedCount) {
    this.missedCount = missedCount;
  }

  public void setFreudCount(final Long freudCount) {
    this.freudCount = freudCount;
  }

  public void setFaultCount(final Long faultCount) {
    this.faultCount = faultCount;
  }

  public void setBusyCount(final Long busyCount) {
    this.busyCount = busyCount;
  }

  public void setMissedDuration(final Long missedDuration) {
    this.missedDuration = missedDuration;
  }

  public void setFreudDuration(final Long freudDuration) {
    this.freudDuration = freudDuration;
  }

  public void setFaultDuration(final Long faultDuration) {
    this.faultDuration = faultDuration;
  }

  public void setBusyDuration(final Long busyDuration) {
    this.busyDuration = busyDuration;
  }

  public void setMissedCost(final Double missedCost) {
    this.missedCost = missedCost;
  }

  public void setFreudCost(final Double freudCost) {
    this.freudCost = freudCost;
  }

  public void setFaultCost(final Double faultCost) {
    this.faultCost = faultCost;
  }

  public void setBusyCost(final Double busyCost) {
    this.busyCost = busyCost;
  }

  /**
   * All fields start null, and add builds its result from this state.
   */
  public DurationCost(){
  }

  /**
   * Sums cost, count, duration and minute of this and the given entry into a
   * new instance; the other fields are left unset.
   */
  public DurationCost add(DurationCost otherDurationCost) {
    DurationCost result = new DurationCost();
    // Each sum unboxes both operands, so cost, count, duration and minute must all be non-null in
    // both entries, and the other entry itself must be non-null, or a NullPointerException is
    // thrown. Example: costs 1.5 and 2.25 give 3.75.
    result.setCost(this.getCost() + otherDurationCost.getCost());
    // Counts, durations and minutes add as long and int values, so counts 3 and 4 give 7; as in
    // plain Java arithmetic, an overflow wraps around without an error.
    result.setCount(this.getCount() + otherDurationCost.getCount());
    result.setDuration(this.getDuration() + otherDurationCost.getDuration());
    // Minute is summed like the totals rather than taken from either band, so merging bands with
    // minutes 1 and 5 gives a result with minute 6.
    result.setMinute(this.getMinute() + otherDurationCost.getMinute());
    return result;
  }
}
