/*
 * Lombok generates the accessors, the no-argument and all-arguments constructors, and a builder
 * that, through @SuperBuilder, also sets ReportModel's fields. The all-arguments constructor takes
 * every field declared here in declaration order, so adding or moving a field changes its
 * signature.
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
 * One row of the sent (favourite) report grids: the e-mail queue counts of a company, site,
 * department, person, subject, server or schedule. Repositories fill the raw values and the
 * services build a display row from them, so each row carries only the fields of its report and
 * the rest stay null (and are left out of the JSON).
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SentFavouriteReport extends ReportModel implements Serializable {

    /**
     * Changing this value makes previously serialized rows unreadable.
     */
    private static final long serialVersionUID = 7368095214486130221L;

    // Organization
    /**
     * The organization cell as an ActionableData (text plus filter values).
     */
    private Object organization;
    private Long organizationId;
    private String organizationName;
    /**
     * The ids are Long here, except profileId, which is an Integer.
     */
    private Long companyId;
    private String companyName;
    private Long siteId;
    private String siteName;
    private Long departmentId;
    private String departmentName;
    private Long userId;
    private String userName;
    private Integer profileId;
    private String profileName;
    private String title;
    private String recordNo;
    private String email;

    // Report and queue
    private Long emailQueueId;
    private Long scheduledReportId;
    private String reportName;
    /**
     * Raw export type from the database, or the localized label on display rows.
     */
    private String reportType;
    /**
     * The schedule type is numeric, while its days and time are text.
     */
    private Integer scheduleType;
    private String scheduleDays;
    private String scheduleTime;
    /**
     * Queue and sent times are text and are not parsed in this class.
     */
    private String queueTime;
    private String sentTime;
    /**
     * Numeric status, next to the text statusName.
     */
    private Integer status;
    private String statusName;
    private String serverName;
    private String serverIp;
    /**
     * Raw sending duration in seconds; sendDuration holds its formatted text.
     */
    private Long sendingDuration;
    private String sendDuration;

    // Counts of the row
    private Long pending;
    private Long sending;
    private Long tryAgainLater;
    private Long success;
    private Long noData;
    private Long fileTooBig;
    private Long error;
    /**
     * These five counts, and their totals below, have no counterpart in SentFavouriteNuxtReport.
     */
    private Long systemAlarm;
    private Long systemNotification;
    private Long missedCallNotification;
    private Long scheduled;
    private Long export;
    /**
     * rowTotal and totalRowTotal are stored values; nothing in this class adds the counts up.
     */
    private Long rowTotal;

    // Totals of the row's group
    private Long totalPending;
    private Long totalSending;
    private Long totalTryAgainLater;
    private Long totalSuccess;
    private Long totalNoData;
    private Long totalFileTooBig;
    private Long totalError;
    /**
     * Totals of the five extra counts above.
     */
    private Long totalSystemAlarm;
    private Long totalSystemNotification;
    private Long totalMissedCallNotification;
    private Long totalScheduled;
    private Long totalExport;
    private Long totalRowTotal;

    // Grouping
    private Long distinctEntityCount;
    /**
     * Grouping values, Long like the counts, and null on rows without grouping.
     */
    private Long denseRank;
}
