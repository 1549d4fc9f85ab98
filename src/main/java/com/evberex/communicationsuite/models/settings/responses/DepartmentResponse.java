/*
 * Describes one department as a text/value option for JSON, with description, code, status and the
 * owning company's id; Lombok supplies accessors, builder and both constructors.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class DepartmentResponse implements Serializable {

    private static final long serialVersionUID = 118020824640481973L;

    @JsonProperty(value = "text")
    private String departmentName;

    @JsonProperty(value = "value")
    private Integer departmentId;

    @JsonProperty(value = "description")
    private String description;

    @JsonProperty(value = "code")
    private String departmentCode;

    /**
     * Unlike the company entry's boolean, this is a nullable Integer, so a missing status stays
     * null.
     */
    @JsonProperty(value = "status")
    private Integer status;

    /**
     * Left out of serialized JSON when null, so a department built without a company id has no
     * company_id key.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "company_id")
    private Integer companyId;

}
