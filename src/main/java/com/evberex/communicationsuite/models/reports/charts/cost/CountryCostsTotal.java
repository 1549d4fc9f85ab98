/*
 * Holds call, leg, unanswered, duration, cost and row totals as primitives; lacking a no-arg
 * constructor, it is made through the builder or all-args constructor.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class CountryCostsTotal implements Serializable {

    private static final long serialVersionUID = 4518051212205937078L;


    private long callCount;
    private long callLegCount;
    private long unansweredCallsCount;
    private long duration;
    private double cost;
    private long rowCount;

}
