/*
 * Holds one department row of the summary department reports as a Lombok value object with
 * accessors, both constructors and a builder. It matches the company row field for field, with
 * departmentId in place of companyId.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One department row of the summary department reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SummaryDepartmentCallEntity implements Serializable {

    private static final long serialVersionUID = -3628818035061844875L;

    private Long duration;
    private String cost;
    private Long callCount;
    private String name;
    private Long legCount;
    private Integer departmentId;
}
