/*
 * Packages department entries for JSON as data, status and row_count, with Lombok builder,
 * accessors and both constructors.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class DepartmentResponseWrapper implements Serializable {

    @Serial
    private static final long serialVersionUID = 1984227926530374395L;

    /**
     * Omitted from serialized output only when null; an empty list is still written as an empty
     * array.
     */
    @JsonProperty(value = "data")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<DepartmentResponse> departmentResponse;

    @JsonProperty(value = "status")
    private Integer status;

    /**
     * Set separately from the list, so nothing here ties it to the number of entries in data.
     */
    @JsonProperty(value = "row_count")
    private Integer rowCount;
}
