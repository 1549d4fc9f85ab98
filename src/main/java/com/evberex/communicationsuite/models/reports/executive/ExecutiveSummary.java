/*
 * Jackson-mapped, serializable report summary: identity, name, description, view settings, creator
 * details, its rows and schedule information. @JsonProperty maps fields to snake_case keys, for
 * example reportId to id and summaryRows to data. Fields marked NON_NULL are left out of the
 * output when null, and the others are written even as null. Lombok supplies accessors, a builder
 * and no-arg and all-field constructors.
 */
package com.evberex.communicationsuite.models.reports.executive;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.models.entities.reports.ScheduledInfoResponse;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ExecutiveSummary implements Serializable {

    private static final long serialVersionUID = 8228334079020307428L;

    @JsonProperty("id")
    private Long reportId;

    @JsonProperty("favourite_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long favouriteReportId;

    @JsonProperty("name")
    private String reportName;

    @JsonProperty("description")
    private String reportDescription;

    /**
     * The JSON key spells authorisation while the field spells authorization, and clients must use
     * the key.
     */
    @JsonProperty("view_authorisation")
    private String viewAuthorization;

    @JsonProperty("view_parameters")
    private String viewParameters;

    @JsonProperty("show_details")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean showDetails;

    @JsonProperty("hide_empty")
    private Boolean hideEmpty;

    @JsonProperty("header")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String reportHeader;

    @JsonProperty("add_user")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String addUser;

    @JsonProperty("create_user_id")
    private Long createUserId;

    @JsonProperty("create_date_time")
    private String createDateTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer editable;

    @JsonProperty("data")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ExecutiveSummaryRow> summaryRows;

    /**
     * Also not renamed, so it appears under the key scheduled, and it is written as null when
     * unset.
     */
    private ScheduledInfoResponse scheduled;

}
