/*
 * A Lombok data holder for one person's call totals, with accessors, a no-argument constructor, an
 * all-arguments constructor and a builder generated, and a fixed serialVersionUID that keeps
 * serialized rows readable. Every field is a wrapper type, so an unset value is null and never 0.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One person row of the summary person reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SummaryPersonCallEntity implements Serializable {

    private static final long serialVersionUID = 1655145660543797859L;

    private Long duration;
    private String cost;
    private Long callCount;
    private String name;
    private String employeeRecordNo;
    private String title;
    private Integer userId;
    private Long legCount;
    private Integer departmentId;
    private Integer siteId;
}
