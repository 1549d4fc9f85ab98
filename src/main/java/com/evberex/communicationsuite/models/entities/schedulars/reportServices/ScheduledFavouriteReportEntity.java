/*
 * Serializable data holder that pairs a scheduled report with a favourite report and carries the
 * schedule settings; Lombok supplies accessors, both constructors and a builder, and nothing here
 * checks or converts values.
 */
package com.evberex.communicationsuite.models.entities.schedulars.reportServices;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ScheduledFavouriteReportEntity implements Serializable {
    /**
     * Pinned version id, so recompiling does not break deserialization of stored instances.
     */
    private static final long serialVersionUID = -2063498168837246303L;

    private Long id;
    private Long scheduledReportId;
    private String scheduledReportName;
    private String scheduledReportDescription;
    private Long favouriteReportId;
    private String favouriteReportName;
    private String favouriteReportDescription;
    private String favouriteReportParameters;

    // scheduler info
    private String scheduleDays;
    private Integer scheduleType;
    private Integer reportType;
    private Long userId;
    private String url;
    private String apiUrl;

    /**
     * Times and run dates are kept as raw strings, so callers set and parse their format.
     */
    private String time;
    private String parameters;
    private String lastRuntime;
    private String lastTime;
    private Integer frequency;
    private Integer dontSendBefore;
    private String application;
    private String version;
}
