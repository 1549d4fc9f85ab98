/*
 * Plain serializable Lombok row; city and country reports share it, each filling its own name and
 * code fields.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * Call count, duration and cost of one city or country, for the city and country reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LocationReportEntity implements Serializable {

    private static final long serialVersionUID = 700912946773949814L;

    /**
     * Cost is Double while duration and counts are Long, all null until set.
     */
    private Double cost;
    private Long duration;
    private Long count;
    private String cityName;
    private String cityCode;
    private String countryCode;
    private Long callCount;
    private String countryName;
}
