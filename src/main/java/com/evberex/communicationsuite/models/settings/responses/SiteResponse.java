/*
 * Option entry whose Java names differ from its JSON keys: @JsonProperty writes siteName as
 * "text", siteId as "value" and siteCode as "code", so changing a field name leaves the JSON
 * unchanged.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * A site in an organization option list. Uses the same text, value, description, code and status
 * keys as CompanyResponse and DepartmentResponse. Favourite report entries carry a negative id.
 */
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class SiteResponse implements Serializable {

    private static final long serialVersionUID = -6342286170472392017L;

    @JsonProperty(value = "text")
    private String siteName;

    /**
     * Boxed Integer, so an unset id stays null and signed ids fit without change.
     */
    @JsonProperty(value = "value")
    private Integer siteId;

    @JsonProperty(value = "description")
    private String description;

    @JsonProperty(value = "code")
    private String siteCode;

    @JsonProperty(value = "status")
    private Integer status;
}
