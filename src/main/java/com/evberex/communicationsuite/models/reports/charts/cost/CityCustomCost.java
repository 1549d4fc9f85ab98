/*
 * Holds one city row of cost chart data: per-row call, leg, unanswered, duration and cost figures
 * beside matching sum fields, with Lombok supplying a builder, accessors and both constructors.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CityCustomCost implements Serializable {

    private static final long serialVersionUID = 217443924187535879L;


    private String name;
    private String cityName;
    /**
     * The boxed codes and company count stay null when unset, while every primitive counter
     * defaults to zero.
     */
    private Integer cityCode;
    private Integer countryCode;
    private long callCount ;
    private long callLegCount;
    private long unansweredCallsCount;
    private long duration;
    private double cost;
    private long sumCallCount ;
    private long sumDuration;
    private long sumCallLegCount;
    private long sumUnansweredCallsCount;
    private double sumCost;
    private Integer distinctCompanyCount;

    private String title;
    private String recordNo;



}
