/*
 * Carries one organization entry as code, description, text, value and status, alongside paging
 * and filter fields such as page id, row count, id lists and search text. Lombok supplies
 * accessors, a builder and the no-argument and all-argument constructors.
 */
package com.evberex.communicationsuite.models.options.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationModel implements Serializable {

    private static final long serialVersionUID = 1611640925572135671L;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String code;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String text;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String value;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Character status;

    /**
     * pageId is the only field without NON_NULL, so Jackson writes it even when it is null, while
     * every other field is left out when null.
     */
    private String pageId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean hideDeleted;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer rowCount;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Integer> company;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Integer> department;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Integer> site;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Integer> userId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String searchText;

    /**
     * This five-argument constructor takes text and value first, which differs from the field
     * order, so callers must pass the arguments in exactly this order. All paging and filter
     * fields stay null.
     */
    public OrganizationModel(String text, String value, String code, String description, Character status)
    {
        this.code = code;
        this.description = description;
        this.text = text;
        this.value = value;
        this.status = status;
    }
}
