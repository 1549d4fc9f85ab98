/*
 * Holds one url row of the report logs grid as a plain Lombok value object with accessors, a
 * no-args constructor, an all-args constructor and a builder. The builder goes through the
 * all-args constructor, so its parameter order follows the field order below. The class extends
 * nothing, so it carries only the fields declared here.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One url row of the report logs grid.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UrlReportLogsReport implements Serializable {

    private static final long serialVersionUID = -1282319314141333484L;

    private Integer userCount;
    private Integer operationCount;
    private Integer maxDuration;
    private Integer minDuration;
    private Integer avgDuration;
    private Integer rCount;
    private String detail;
    private Integer denseRank;
    private Integer distinctCount;
    private Integer userCountDetail;
    private Integer operationCountDetail;
    private Integer maxDurationDetail;
    private Integer minDurationDetail;
    private Integer avgDurationDetail;
    /**
     * Serializing the row also serializes url, so ActionableData has to be serializable or Java
     * serialization fails at runtime.
     */
    private ActionableData url;
    private Integer operationCountGrand;
    private Integer maxDurationGrand;
    private Integer minDurationGrand;
    private Integer avgDurationGrand;
}
