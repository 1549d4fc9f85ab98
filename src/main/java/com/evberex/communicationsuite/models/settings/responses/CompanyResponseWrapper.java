/*
 * Wraps a list of company entries under the JSON key data, along with an integer status. Only
 * getters, setters and the implicit no-argument constructor exist.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

@Getter
@Setter
public class CompanyResponseWrapper implements Serializable {

    @Serial
    private static final long serialVersionUID = -5781041116167598299L;

    @JsonProperty(value = "data")
    private List<CompanyResponse> companyResponses;

    @JsonProperty(value = "status")
    private Integer status;

}
