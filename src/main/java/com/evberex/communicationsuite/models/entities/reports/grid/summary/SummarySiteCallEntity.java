/*
 * A Lombok data holder for one site's call totals, shaped like SummaryPersonCallEntity without its
 * personnel and department columns. Cost is text while duration and counts are numbers, and every
 * field may be null.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One site row of the summary site reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SummarySiteCallEntity implements Serializable {

    private static final long serialVersionUID = 3626955844164175814L;

    private Long duration;
    private String cost;
    private Long callCount;
    private String name;
    private Long legCount;
    private Integer siteId;
}
