/*
 * Describes one company as a text/value option for JSON, with description, code and status; Lombok
 * supplies accessors, builder and both constructors.
 */
package com.evberex.communicationsuite.models.settings.responses;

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
public class CompanyResponse implements Serializable {

    private static final long serialVersionUID = -2326451415664272449L;

    @JsonProperty(value = "text")
    private String companyName;

    @JsonProperty(value = "value")
    private Integer companyId;

    @JsonProperty(value = "description")
    private String description;

    @JsonProperty(value = "code")
    private String companyCode;

    /**
     * A primitive boolean, so it is false when the JSON omits status or when the builder never
     * sets it.
     */
    @JsonProperty(value = "status")
    private boolean status;
}
