/*
 * Carries the settings of one report attribute as a Lombok-built bean with getters, setters, a
 * builder and both constructors, which Jackson maps to and from JSON. Fields marked NON_NULL are
 * left out of the output when null, while unmarked object fields are written as null.
 */
package com.evberex.communicationsuite.models.entities.reports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.poi.ss.usermodel.DataConsolidateFunction;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Attribute implements Serializable {

    private static final long serialVersionUID = -7607642381531354514L;
    private Integer visible;
    private String tooltip;
    private String text;
    private String value;
    private Integer valueFilter;
    private Boolean sortable;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer pivotable;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean excludeVisibility;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean inheritParentForExport;
    /**
     * Excluded from JSON in both directions, so this Apache POI consolidation function, such as
     * SUM, can only be set from Java code.
     */
    @JsonIgnore
    private DataConsolidateFunction dataConsolidateFunction;
    /**
     * Being a primitive, pivot is never null, so NON_NULL never drops it and it is always written;
     * it is false unless set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean pivot;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String valueWrapper;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String format;
    private ActionAttr action;
    private Integer width;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String filter;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String align;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean refresh;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Integer> headerGroups;
    /**
     * Read and written under the JSON key default, which is a Java keyword and so cannot be the
     * field name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "default")
    private Integer defaultValue;
    private String cellTooltip;

}
