package com.evberex.communicationsuite.models.entities.reports.bar;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Entity class representing a series of data for a bar chart.
 * This class holds the information needed to represent data in a bar chart,
 * including the data for each bar, labels, and rendering properties such as tooltips, offsets, and percentages.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class BarChartSeriesEntity implements Serializable {

    @Serial
    private static final long serialVersionUID = -7133012489993544946L;

    private String name;

    private String stack;

    /**
     * Values can be of mixed types. Java serialization of the entity works only if every element
     * is Serializable.
     */
    private ArrayList<Object> data;

    /**
     * Lombok names this getter isTotal(), which Jackson would expose as "total". This keeps the
     * JSON key "isTotal".
     */
    @JsonProperty("isTotal")
    private boolean isTotal;

    private boolean hasTooltip;

    private Integer offset;

    private Integer rollover;

    private Integer status;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private boolean isPercentage;

    /**
     * This field is left out of the JSON when null.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Integer reversed;

}
