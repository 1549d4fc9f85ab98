/*
 * User option entry using the shared text, value, description, code and status keys plus email and
 * gsm; @JsonProperty writes firstName as "text", userId as "value", recordNumber as "code" and
 * gsmNo as "gsm".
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
 * A user in an organization option list; the id uses the same "value" key as the company, site
 * and department entries.
 */
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class UserResponse implements Serializable {

    private static final long serialVersionUID = 2918513457262046641L;

    /**
     * Only the first name fills "text"; no surname is joined in here.
     */
    @JsonProperty(value = "text")
    private String firstName;

    @JsonProperty(value = "value")
    private Integer userId;

    @JsonProperty(value = "description")
    private String description;

    @JsonProperty(value = "code")
    private String recordNumber;

    @JsonProperty(value = "email")
    private String email;

    @JsonProperty(value = "gsm")
    private String gsmNo;

    @JsonProperty(value = "status")
    private Integer status;
}
