/*
 * Holds one company row of the summary company reports as a Lombok value object with accessors,
 * both constructors and a builder. Duration and the counts are Long while cost is a String.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One company row of the summary company reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SummaryCompanyCallEntity implements Serializable {

    private static final long serialVersionUID = -3140343351521431574L;

    private Long duration;
    private String cost;
    private Long callCount;
    private String name;
    private Long legCount;
    private Integer companyId;
}
