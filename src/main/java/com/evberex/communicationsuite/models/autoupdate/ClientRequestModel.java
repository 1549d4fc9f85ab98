/*
 * Carries a client setup request read from JSON. Aliases accept the snake_case keys alongside the
 * camelCase field names.
 */
package com.evberex.communicationsuite.models.autoupdate;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ClientRequestModel implements Serializable {

    private static final long serialVersionUID = 3675796601137117156L;

    @JsonAlias(value = "client_name")
    private String clientName;

    @JsonAlias(value = "password")
    private String password;

    /**
     * The confirmation is stored beside the password. Any check that the two match happens
     * elsewhere.
     */
    @JsonAlias(value = "password_confirmation")
    private String passwordConfirmation;

    @JsonAlias(value = "valid_companies")
    private List<Integer> validCompanies;

    /**
     * validCompaniesString and decryptedPassword have no alias, so JSON input can fill them only
     * under their own field names.
     */
    private String validCompaniesString;

    private String decryptedPassword;

}
