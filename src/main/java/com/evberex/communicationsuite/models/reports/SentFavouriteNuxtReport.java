/*
 * Row of the sent report server grid, holding the queue status counts of the row, the same counts
 * totalled for the row's group, and the two grouping values. Nulls are omitted from the JSON, and
 * @SuperBuilder chains the builder to ReportModel's.
 */
package com.evberex.communicationsuite.models.reports;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * One row of the sent report server grid. Unlike SentFavouriteReport, the sending duration is
 * read as text and later replaced by its formatted value on the display row.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SentFavouriteNuxtReport extends ReportModel implements Serializable {

    private static final long serialVersionUID = -5902731486120397742L;

    private Long scheduledReportId;
    private String reportName;
    private String organizationName;
    /**
     * Null when the queue time column is hidden.
     */
    private String queueTime;
    private String sendingDuration;
    private String reportType;
    private Integer scheduleType;
    private String serverName;
    private String serverIp;

    /**
     * Queue counts of this row, one per status, and null rather than 0 when a query does not
     * return them.
     */
    private Long pending;
    private Long sending;
    private Long tryAgainLater;
    private Long success;
    private Long noData;
    private Long fileTooBig;
    private Long error;

    /**
     * Totals of the row's group, in the same status order as the row counts.
     */
    private Long totalPending;
    private Long totalSending;
    private Long totalTryAgainLater;
    private Long totalSuccess;
    private Long totalNoData;
    private Long totalFileTooBig;
    private Long totalError;

    private Long distinctEntityCount;
    private Long denseRank;
}
