/*
 * Serializable holder pairing an email with access and refresh token strings and an expiry; Lombok
 * generates accessors, constructors and a builder.
 */
package com.evberex.communicationsuite.models.entities.webhooks;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OauthToken implements Serializable {
    private static final long serialVersionUID = 6931076359340742436L;

    private String email;
    private String accessToken;
    private String refreshToken;
    /**
     * Kept as raw text; nothing here parses or checks its format.
     */
    private String expiryTime;

}
