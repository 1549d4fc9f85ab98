/*
 * Holds one call-leg record for a transfer report: direction, number, leg count and position,
 * start and end text, durations and organisation fields. Lombok generates its builder,
 * constructors and accessors.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.transfer;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class CallTransferEntity implements Serializable {

  /**
   * Changing this value stops instances serialized under the old value from deserializing.
   */
  private static final long serialVersionUID = 2090263429355883608L;

  private Integer direction;

  /**
   * Typed as Object, so any value fits here and readers must check or cast it.
   */
  private Object telNo;

  private Long legCount;

  private Long legOrder;

  private String startDate;

  private String endDate;

  private Long duration;

  private String userDiagram;

  private String pbxCallId;

  private Integer rowCount;

  private String extension;

  private String siteName;

  private String departmentName;

  private Long totalLegDuration;

  private Long totalDuration;

}
