/*
 * Holds one row of a country-grouped call cost chart: the group's own call, leg, unanswered-call,
 * duration and cost figures next to matching sum* totals, plus a company count, title and record
 * number. No no-argument constructor is declared, so instances come only from the Lombok-generated
 * builder or the all-arguments constructor, and each field can be changed afterwards through its
 * setter. Nothing here computes the sum* values or checks them against the per-row ones; whoever
 * builds the object supplies both.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * A model class for call log records grouped by country with cost
 * information
 */
public class CountryCustomCost implements Serializable {

  /**
   * Kept fixed so that serialized instances stay readable; changing it makes Java deserialization
   * of objects written earlier fail with InvalidClassException.
   */
  private static final long serialVersionUID = -730068890566757487L;

  /**
   * Lombok generates a builder whose build() calls this constructor, and any property left unset
   * on the builder arrives here as 0 for the primitive numbers and as null for
   * distinctCompanyCount and the strings.
   */
  @Builder
  public CountryCustomCost(final int id, final String name, final String countryName, final long callCount,
          final long duration, final long callLegCount, final long unansweredCallsCount, final double cost,
          final long sumCallCount, final long sumDuration, final long sumCallLegCount,
          final long sumUnansweredCallsCount, final double sumCost, final Integer distinctCompanyCount,
          final String title, final String recordNo) {
    this.id = id;
    this.name = name;
    this.countryName = countryName;
    this.callCount = callCount;
    this.duration = duration;
    this.callLegCount = callLegCount;
    this.unansweredCallsCount = unansweredCallsCount;
    this.cost = cost;
    this.sumCallCount = sumCallCount;
    this.sumDuration = sumDuration;
    this.sumCallLegCount = sumCallLegCount;
    this.sumUnansweredCallsCount = sumUnansweredCallsCount;
    this.sumCost = sumCost;
    this.distinctCompanyCount = distinctCompanyCount;
    this.title = title;
    this.recordNo = recordNo;
  }

  /**
   * Unlike the other fields it has no Lombok getter; the hand-written getId at the end of the
   * class reads it.
   */
  private int id;

  @Getter
  private String name;

  @Getter
  private String countryName;

  @Getter
  private long callCount;

  @Getter
  private long duration;

  @Getter
  private long callLegCount;

  @Getter
  private long unansweredCallsCount;

  @Getter
  private double cost;

  @Getter
  private long sumCallCount;

  @Getter
  private long sumDuration;

  @Getter
  private long sumCallLegCount;

  @Getter
  private long sumUnansweredCallsCount;

  @Getter
  private double sumCost;

  /**
   * The only numeric field held as a wrapper, so unlike the primitive counts it stays null rather
   * than 0 when no value is given.
   */
  @Getter
  private Integer distinctCompanyCount;

  @Getter
  private String title;

  @Getter
  private String recordNo;

  public void setId(final int id) {
    this.id = id;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setCountryName(final String countryName) {
    this.countryName = countryName;
  }

  public void setCallCount(final long callCount) {
    this.callCount = callCount;
  }

  public void setDuration(final long duration) {
    this.duration = duration;
  }

  public void setCallLegCount(final long callLegCount) {
    this.callLegCount = callLegCount;
  }

  public void setUnansweredCallsCount(final long unansweredCallsCount) {
    this.unansweredCallsCount = unansweredCallsCount;
  }

  public void setCost(final double cost) {
    this.cost = cost;
  }

  public void setSumCallCount(final long sumCallCount) {
    this.sumCallCount = sumCallCount;
  }

  public void setSumDuration(final long sumDuration) {
    this.sumDuration = sumDuration;
  }

  public void setSumCallLegCount(final long sumCallLegCount) {
    this.sumCallLegCount = sumCallLegCount;
  }

  public void setSumUnansweredCallsCount(final long sumUnansweredCallsCount) {
    this.sumUnansweredCallsCount = sumUnansweredCallsCount;
  }

  public void setSumCost(final double sumCost) {
    this.sumCost = sumCost;
  }

  public void setDistinctCompanyCount(final Integer distinctCompanyCount) {
    this.distinctCompanyCount = distinctCompanyCount;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public void setRecordNo(final String recordNo) {
    this.recordNo = recordNo;
  }

  public int getId() {
    return this.id;
  }

}
