/*
 * Holds the sent report filters as a Lombok bean over BaseReportRequest; its own fields go into
 * the all-arguments constructor in declaration order.
 */
package com.evberex.communicationsuite.models.reports.requests;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The sent (favourite) report request, filled by SentReportRequestMapper on top of the shared
 * fields of BaseReportRequest.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SentFavouriteReportRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = 2917463085190364517L;

    /**
     * Report name patterns; a leading "!" excludes the pattern.
     */
    private List<String> subject;
    /**
     * A single text, unlike the subject list above.
     */
    private String messageBody;
    /**
     * Lombok capitalizes the first letter after the prefix, so the accessors are
     * getFReportCount() and setFReportCount(); the same applies to the min and max.
     */
    private String fReportCount;
    /**
     * The count bounds are texts, not numbers, so they arrive as sent and are not range-checked
     * here.
     */
    private String fMinReportCount;
    private String fMaxReportCount;
    private Integer scheduleType;
    /**
     * Both are lists, so several statuses and e-mail types can be given together.
     */
    private List<Integer> sendStatus;
    private List<Integer> emailType;
    /**
     * The report the sent e-mails belong to, such as "concurrent-report-all".
     */
    private String reportId;
}
