/*
 * Mutable serializable holder of one user's account fields, built through a Lombok builder or
 * either constructor and read or changed through generated getters and setters.
 */
package com.evberex.communicationsuite.models.entities.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AuthorizationUpdateEntity implements Serializable {

    private static final long serialVersionUID = 2881615355472423820L;

    private Integer userId;

    private String username;

    private String password;

    private Integer profileId;

    private String email;

    private String locale;

    private String fName;

    private Integer sendNotification;

    /**
     * These four booleans default to false and nothing here keeps them mutually exclusive, so
     * callers must set whichever apply.
     */
    private boolean onlyProfileUpdated;

    private boolean profileUsernameUpdated;

    private boolean profileUsernamePasswordUpdated;

    private boolean noUpdate;

}
