/*
 * Holds an executive summary for export, made of a title, optional headers and description, rows
 * of string cells, optional favourite actions and a details flag. The title, actions and flag use
 * snake-case JSON keys.
 */
package com.evberex.communicationsuite.models.reports.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ExecutiveSummaryResponse implements ExportResponse, Serializable {
  private static final long serialVersionUID = -7264452122032702342L;
  
  @JsonProperty("report_title")
  private String reportTitle;
  
  /**
   * NON_EMPTY omits headers when the list is null or empty, and favouriteActions follows the same
   * rule. Description is dropped only when null.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private List<String> headers;
  
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String description;
  
  /**
   * Each inner ArrayList is one row of cell strings. This field has no inclusion annotation, so
   * the mapper's default applies to it.
   */
  private List<ArrayList<String>> data;
  
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("favourite_actions")
  private List<String> favouriteActions;
  /**
   * Being a boxed Boolean, an unset flag stays null rather than false.
   */
  @JsonProperty("show_details")
  private Boolean showDetails;
  
}
