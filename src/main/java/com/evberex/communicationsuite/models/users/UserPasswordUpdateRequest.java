/*
 * Carries a password change request: the plaintext password and confirmation are left out of JSON,
 * and byte-array encrypted copies are written under the "password" and "password_confirmation"
 * keys instead. Any field marked non-null is dropped from output while null, including status,
 * data, message, errors and state.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.aspect.interfaces.ValidPassword;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class UserPasswordUpdateRequest implements Serializable {
    private static final long serialVersionUID = -3047749731977293L;
    /**
     * Jackson ignores this in both directions, so it can only be set in code, never read from a
     * request body.
     */
    @JsonIgnore
    private Integer userId;
    @JsonIgnore
    @ValidPassword
    private String password;
    @JsonIgnore
    private String passwordConfirmation;
    /**
     * Jackson writes a byte array as a Base64 string; while this is null the "password" key is
     * omitted entirely.
     */
    @JsonProperty("password")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private byte[] encryptedPassword;
    @JsonProperty("password_confirmation")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private byte[] encryptedPasswordConfirmation;
    /**
     * The message is a lookup key, not display text; a null or empty locale fails validation.
     */
    @NotEmpty(message = "locale:required")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String locale;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer status;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private UserDataResponse data;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String message;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, List<String>> errors;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String state;

    /**
     * Sets only the plaintext pair and locale, so the encrypted arrays stay null and are not
     * serialized until assigned separately.
     */
    public UserPasswordUpdateRequest(String passwordToSet, String passwordConfirmationToSet, String localeToSet) {
        this.password = passwordToSet;
        this.passwordConfirmation = passwordConfirmationToSet;
        this.locale = localeToSet;

    }
}
