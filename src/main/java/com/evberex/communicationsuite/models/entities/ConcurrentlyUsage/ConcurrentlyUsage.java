/*
 * Lombok row class that inherits the optional slots and builder support of ReportModel; with
 * NON_NULL, each report sends only the fields it fills.
 */
package com.evberex.communicationsuite.models.entities.ConcurrentlyUsage;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the concurrent-usage reports (all, company, site, trunk, hunt callee): per line
 * count the seconds and traffic carried or overflowed, and the formatted cells the grid shows.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConcurrentlyUsage extends ReportModel implements Serializable {

    /**
     * Changing this value makes instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = 3689719275129242274L;

    private Integer lineCount;
    private Integer secondTotal;
    private Long carriedTotalUsage;
    private Float carriedTotalUsageRate;
    private Long totalUsage;
    private Float totalUsageRate;
    private String organizationName;
    private Integer totalTraffic;
    private ActionableData trunkGroup;
    private Integer maxChannelCount;
    private String usageTime;
    private Integer coverageChannelCount;
    /**
     * Text form of overflow traffic; the numeric values are held in overflowTraffices and
     * overflowTrafficRates.
     */
    private String overflowTraffic;
    private String overflowTrafficRate;
    private Long usages;
    private Long overflowTraffices;
    private Float overflowTrafficRates;
    /**
     * ActionableData cell, while organizationName and organizationId hold the plain values.
     */
    private ActionableData organization;
    private String concurrency;
    private String concurrentUsage;
    /**
     * Text forms; trafficCarried and trafficCarriedRate hold the numbers.
     */
    private String carriedTraffic;
    private String carriedTrafficRate;
    private Long trafficCarried;
    private Float trafficCarriedRate;
    private Long trafficOverFlow;
    private Float trafficOverflowRate;
    private Long id;
    private Integer huntSubcribers;
    /**
     * Lombok names the accessors getRCount and setRCount, and the builder method rCount.
     */
    private Long rCount;
    private Long total;
    private Integer dateDifference;
    private Long organizationId;
}
