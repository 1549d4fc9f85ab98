/*
 * Serializable export record tying a report id and URL to the exporting user, its parameters and
 * options, an add time kept as text, and report and application types.
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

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
public class ReportExport implements Serializable {
    private static final long serialVersionUID = 1460393686629286444L;
    private Long reportId;
    private String url;
    private Long exportUserId;
    private String parameters;
    @JsonProperty("export_options")
    private String exportOptions;
    @JsonProperty("add_datetime")
    private String addDateTime;
    @JsonProperty("report_type")
    private Integer reportType;
    /**
     * The JSON key app_type binds to the field named application, so its Java and JSON names
     * differ.
     */
    @JsonProperty("app_type")
    private String application;

}
