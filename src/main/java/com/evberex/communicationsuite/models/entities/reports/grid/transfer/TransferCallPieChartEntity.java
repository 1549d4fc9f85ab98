package com.evberex.communicationsuite.models.entities.reports.grid.transfer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Not Serializable; unset counts are null rather than zero.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class TransferCallPieChartEntity {

  private Integer legCount;
  private Integer countLegCount;

}
