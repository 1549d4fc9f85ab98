/*
 * Wraps a filter result for JSON output: a list of rows of any element type plus a status, a row
 * count and an import flag, with snake_case JSON names set through JsonProperty.
 */
package com.evberex.communicationsuite.models.options.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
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
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationFilterResponse implements Serializable {

    private static final long serialVersionUID = -3965852843362434054L;

    @JsonProperty("data")
    private List<?> data;

    @JsonProperty("status")
    private Integer status;

    @JsonProperty("row_count")
    private Integer rowCount;

    @JsonProperty("continuing_import")
    private Boolean continuingImport;

}
