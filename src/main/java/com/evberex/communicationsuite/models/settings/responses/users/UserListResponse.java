/*
 * Flat user row in which everything is text except the Boolean password flag; the builder and both
 * constructors allow filling it field by field or all at once.
 */
package com.evberex.communicationsuite.models.settings.responses.users;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One row of the user list, as read by the user settings repository.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserListResponse implements Serializable {

    private static final long serialVersionUID = -1436502571963390877L;

    private String userId;
    private String nameSurname;
    private String recordNumber;
    private String userName;
    private Boolean doesPasswordExists;
    private String title;
    /**
     * Lombok names these accessors getEMail and setEMail, unlike getEmail in UserListNuxtResponse,
     * so copying between the two classes must pair them by hand.
     */
    private String eMail;
    private String site;
    private String department;
    private String profileId;
    private String profileName;
    private String dataSource;
    private String createDateTime;
    private String updateDate;
    private String loginDate;
    private String notes;
}
