/*
 * Grid row for the user list, extending ReportModel through @SuperBuilder. It matches
 * UserListResponse field for field, except that userName and profile are Object, email replaces
 * eMail, profile replaces profileName and authentication is added, so mapping from that class must
 * handle these by hand.
 */
package com.evberex.communicationsuite.models.settings.responses.users;

import com.evberex.communicationsuite.models.dto.ReportModel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the user list grid. Field names are the column values of the report metadata.
 * userName and profile hold plain text on exports and an action map otherwise.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class UserListNuxtResponse extends ReportModel implements Serializable {

    private static final long serialVersionUID = 5390714838122436507L;

    private String userId;
    private String nameSurname;
    private String recordNumber;
    /**
     * Typed Object, so readers must check the runtime type before casting.
     */
    private Object userName;
    private Boolean doesPasswordExists;
    private String authentication;
    private String title;
    private String email;
    private String site;
    private String department;
    private String profileId;
    private Object profile;
    private String dataSource;
    private String createDateTime;
    private String updateDate;
    private String loginDate;
    private String notes;
}
