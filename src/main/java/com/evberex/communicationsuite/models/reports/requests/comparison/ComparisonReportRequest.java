/*
 * Describes a comparison report built from several favourite reports, merged by a numeric
 * combination method. Validation requires the method to be present, and @Valid on the list extends
 * the checks to each nested entry's favourite report id.
 */
package com.evberex.communicationsuite.models.reports.requests.comparison;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ComparisonReportRequest implements Serializable {
  
  private static final long serialVersionUID = -8719488364814741082L;
  private Integer reportId;
  private String reportUrl;
  private String reportName;
  private String description;
  @NotNull
  private Integer combinationMethod;
  @Valid
  @Size(min = 2, message = "At least 2 Fav. Reports Needed")
  private List<ComparisonReportContentRequest> selectedReports;
  
}
