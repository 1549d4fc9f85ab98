package com.evberex.communicationsuite.models.entities.reports.grid.transfer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Counts are Integer, so an unset count is null, not zero; check before summing.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class TransferOrganizationPieChartEntity {

  private Integer singleCallCount;
  private Integer inDepartmentCallCount;
  private Integer interSiteCallCount;

}
