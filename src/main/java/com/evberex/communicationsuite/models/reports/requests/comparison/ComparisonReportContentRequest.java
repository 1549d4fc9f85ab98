/*
 * Carries one favourite report chosen for a comparison. Only the favourite report id is required,
 * and that is checked when Bean Validation runs on the enclosing request.
 */
package com.evberex.communicationsuite.models.reports.requests.comparison;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ComparisonReportContentRequest implements Serializable {
  private static final long serialVersionUID = 8173246212380282088L;
  private String description;
  /**
   * A missing id fails validation, while the description and URL may be left null.
   */
  @NotNull
  private Integer favouriteReportId;
  private String favouriteReportUrl;
}
