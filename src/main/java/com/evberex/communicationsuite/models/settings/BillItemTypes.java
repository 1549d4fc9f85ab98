/*
 * Serializable bean of integer and string fields, with page and perPage sitting beside the item
 * values. Lombok generates the no-arg and all-args constructors, the builder and all accessors,
 * and Jackson maps it to and from JSON.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * With NON_NULL, Jackson leaves every null field out of the written JSON, so an object built with
 * only a few fields set serializes to a short object.
 */
@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillItemTypes implements Serializable {
    private static final long serialVersionUID = -8411282383577052731L;
    private Integer top;
    private Integer last;
    private Integer companyId;
    private String description;
    private String level1;
    private String level3;
    private Integer type1;
    private Integer type2;
    private Integer type3;
    private Integer itemCount;
    private Integer count;
    private Integer id;
    private Integer order;
    private Integer processType;
    private Integer newItem;
    private String billItem;
    private String matchedItemType;
    private Integer page;
    private Integer perPage;

    /**
     * JsonIgnore keeps rCount out of JSON in both directions, so it can only be set from Java
     * through the setter, builder or constructor.
     */
    @JsonIgnore
    private Integer rCount;

    private String operator;

}
