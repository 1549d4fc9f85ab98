/*
 * Holds one comparison report as a Lombok data object with getters, setters, a builder and both
 * constructors, and Jackson leaves every null field out of its JSON. An instance filled only in
 * part therefore serializes just the values that were set. It nests scheduling details and the
 * list of compared entries.
 */
package com.evberex.communicationsuite.models.entities.reports.comparison;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evberex.communicationsuite.models.entities.reports.ScheduledInfoResponse;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Builder
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ComparisonReport implements Serializable {
    private static final long serialVersionUID = 6418812176795255302L;

    private Integer id;
    private String reportUrl;
    private String createdBy;
    private String reportName;
    private Boolean isEditable;
    private String description;
    private String lastEditedBy;
    private Integer createUserId;
    /**
     * Creation and edit timestamps are plain strings, so this class checks no date format.
     */
    private String createDateTime;
    private Integer lastEditUserId;
    private String lastEditDateTime;
    private Integer combinationMethod;

    private ScheduledInfoResponse scheduled;
    /**
     * A null list is dropped from the JSON, but an empty list is still written as [], because
     * NON_NULL does not exclude empty collections.
     */
    private List<ComparisonReportContent> selectedReports;
}
