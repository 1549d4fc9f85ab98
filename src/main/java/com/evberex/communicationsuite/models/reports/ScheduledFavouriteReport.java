/*
 * Links a scheduled report to a favourite report, keeping each one's id alongside the report
 * object itself.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
public class ScheduledFavouriteReport implements Serializable {

    private static final long serialVersionUID = 1714950125039748034L;

    private Long id;
    private Long scheduledReportId;
    private Long favouriteReportId;

    /**
     * These objects are set independently of the id fields above, so nothing here keeps the two in
     * step.
     */
    private ScheduledReport scheduledReport;
    private FavouriteReport favouriteReport;

    public ScheduledFavouriteReport() {
    }


    /**
     * Lombok's builder calls this constructor, so its parameters must stay in field declaration
     * order.
     */
    public ScheduledFavouriteReport(Long id, Long scheduledReportId, Long favouriteReportId, ScheduledReport scheduledReport, FavouriteReport favouriteReport) {
        this.id = id;
        this.scheduledReportId = scheduledReportId;
        this.favouriteReportId = favouriteReportId;
        this.scheduledReport = scheduledReport;
        this.favouriteReport = favouriteReport;
    }


}
