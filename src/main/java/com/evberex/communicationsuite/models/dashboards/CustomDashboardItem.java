/*
 * Holds one dashboard item's grid position and size, text and data-source settings as a mutable,
 * serializable bean. Lombok supplies its builder, constructors, getters and setters, and Jackson
 * uses field names as JSON keys except for the four mapped to snake_case keys.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class CustomDashboardItem implements Serializable {

    private static final long serialVersionUID = 918152070541287536L;
    private Integer id;
    private Integer customDashboardId;
    private Integer x;
    private Integer y;
    private Integer w;
    private Integer h;
    private Integer minH;
    private Integer minW;
    private String title;
    private String description;
    @JsonProperty("override_description")
    private String overrideDescription;
    private String component;
    /**
     * Primitive, so it is false when absent from JSON or not set on the builder, and never null.
     */
    private boolean moved;
    private String apiUrl;
    private String url;
    private String parameters;
    private String options;
    private String widget;
    private Integer favouriteReportId;
    private String viewParameters;
    @JsonProperty("create_graph_for")
    private String createGraphFor;
    @JsonProperty("override_parameters")
    private String overrideParameters;
    @JsonProperty("override_filters")
    private Object overrideFilters;
}
