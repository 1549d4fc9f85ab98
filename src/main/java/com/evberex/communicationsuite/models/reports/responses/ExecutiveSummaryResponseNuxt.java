/*
 * Holds an executive summary report for JSON output: a title, optional headers and description,
 * rows of mixed-type cells and favourite actions. Lombok supplies the accessors, a builder and the
 * constructors, and the Jackson annotations set snake_case keys and drop optional parts that hold
 * nothing.
 */
package com.evberex.communicationsuite.models.reports.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExecutiveSummaryResponseNuxt implements ExportResponse, Serializable {
    @Serial
    private static final long serialVersionUID = 5253286354853737208L;

    @JsonProperty("report_title")
    private String reportTitle;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> headers;

    /**
     * NON_NULL drops only a null description; an empty string is still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;

    private List<List<Object>> data;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("favourite_actions")
    private List<String> favouriteActions;

    @JsonProperty("show_details")
    private Boolean showDetails;

    /**
     * Jackson skips this flag, but Java serialization still carries it.
     */
    @JsonIgnore
    private Boolean isDataEmpty;


}
