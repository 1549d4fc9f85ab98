/*
 * Mutable holder for one pie-chart row: a column label and its count, a schedule type, and a total
 * for each send status, filled by Lombok's builder, constructors or setters.
 */
package com.evberex.communicationsuite.models.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Setter
@Getter
public class FavouriteReportPieChartEntity {
    private String columnName;
    private Integer countColumnName;
    private Integer scheduleType;
    /**
     * The totals are Integer wrappers, so an unset total is null rather than zero.
     */
    private Integer sumOfTotalPending;
    private Integer sumOfTotalSending;
    private Integer sumOfTotalTryAgainLater;
    private Integer sumOfTotalSuccessful;
    private Integer sumOfTotalNoData;
    private Integer sumOfTotalFileTooBig;
    private Integer sumOfTotalError;
}
