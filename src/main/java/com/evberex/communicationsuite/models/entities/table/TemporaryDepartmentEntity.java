/*
 * Serializable mutable holder for a department record with its import outcome fields; Lombok
 * generates accessors, a builder and both constructors, leaving out the static serial id.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TemporaryDepartmentEntity implements Serializable {

  private static final long serialVersionUID = -6053803442119262953L;

  private String departmentName;
  private Long companyId;
  private Long status;
  private String departmentCode;
  private String companyName;
  private String description;

  /**
   * Fields from here on carry import bookkeeping; being boxed types, any value the builder never
   * sets stays null.
   */
  private Integer importStatus;
  private String result;
  private Integer importId;
  private Long userId;
  private String fullCheckSum;
  private String workDays;
  private String startWorkHour;
  private String endWorkHour;
  private Integer timeOut;
  private Integer total;
  private Integer resultType;

};
