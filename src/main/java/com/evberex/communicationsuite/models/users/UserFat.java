/*
 * Serializable bean carrying a full user record: identity, login name and password, contact and
 * locale data, update audit fields, default site, department and boss, and a shared index. Lombok
 * supplies accessors, a builder, a no-argument constructor and a constructor taking every field.
 * The hand-written constructor fills only the identity and placement fields.
 */
package com.evberex.communicationsuite.models.users;

import java.io.Serializable;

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
public class UserFat implements Serializable
{
    private static final long serialVersionUID = 1465439765927033536L;

    private Long userID;
    private String firstName;
    private String userName;
    private String password;
    private String status;
    private String email;
    private String title;
    private Integer profileId;
    private String locale;
    private Long dialCode;
    private String employeeRecordNumber;
    private Short missedCallWarning;
    private Long updatedBy;
    /**
     * Kept as text like givenUpdateDate; this class neither parses nor checks its format.
     */
    private String updatedOn;
    private Short updateType;
    private Integer defaultSiteId;
    private Integer defaultDepartmentId;
    private Integer companyId;
    private String userDefinedValue;
    private String givenUpdateDate;
    private Long defaultBossId;
    private Integer sharedIndex;

    /**
     * Copies the eleven arguments into their fields in order; the other eleven fields, including
     * password, dialCode and the update fields, stay null until set.
     */
    public UserFat(Long userIDToSet, String firstNameToSet, String userNameToSet, String statusToSet,
        String emailToSet, Integer profileIdToSet, String localeToSet, String employeeRecordNumberToSet,
        Integer defaultSiteIdToSet, Integer defaultDepartmentIdToSet, Integer companyIdToSet)
    {
        this.userID = userIDToSet;
        this.firstName = firstNameToSet;
        this.userName = userNameToSet;
        this.status = statusToSet;
        this.email = emailToSet;
        this.profileId = profileIdToSet;
        this.locale = localeToSet;
        this.employeeRecordNumber = employeeRecordNumberToSet;
        this.defaultSiteId = defaultSiteIdToSet;
        this.defaultDepartmentId = defaultDepartmentIdToSet;
        this.companyId = companyIdToSet;
    }
}
