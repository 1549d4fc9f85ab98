/*
 * Carries one custom dashboard's metadata and optional item list as a serializable bean built
 * through Lombok. When written as JSON, several fields are left out when null, and
 * view_authorization is also left out when empty.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class CustomDashboardResponse implements Serializable {

    private static final long serialVersionUID = -2787393684112623086L;
    private Integer id;
    private String title;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;
    private Integer status;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String createdBy;
    private Boolean global;
    @JsonProperty("view_parameters")
    private String viewParameters;
    /**
     * NON_EMPTY drops this key for both null and the empty string, unlike the NON_NULL fields.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("view_authorization")
    private String viewAuthorization;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String publishTo;
    /**
     * Primitive, so it serializes as false when never set, while global can be null.
     */
    private boolean editable;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<CustomDashboardItem> items;
}
