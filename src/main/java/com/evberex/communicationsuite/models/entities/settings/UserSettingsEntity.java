/*
 * Carries a user profile that Jackson reads and writes as JSON with upper-case keys such as
 * "USERID" and "GSMNO", while the two organization fields keep their default names. Each mapped
 * name appears on both the field and its setter so that reading and writing use one key. Every
 * value, including ids and status, is kept as a String, and Lombok adds getters, a builder and
 * constructors.
 */
package com.evberex.communicationsuite.models.entities.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserSettingsEntity implements Serializable {
    /**
     * Fixed so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -6459429732507199679L;

    // Getters
    @Getter
    @JsonProperty("USERID")
    private String userId;
    @Getter
    @JsonProperty("FIRSTNAME")
    private String firstName;
    @Getter
    @JsonProperty("LASTNAME")
    private String lastName;
    @Getter
    @JsonProperty("STATUS")
    private String status;
    @Getter
    @JsonProperty("EMPLOYEERECORDNUMBER")
    private String employeeRecordNumber;
    @Getter
    @JsonProperty("EMAIL")
    private String email;
    @Getter
    @JsonProperty("GSMNO")
    private String gsmNo;
    @Getter
    private String organization;
    @Getter
    private String organizationWithoutCompany;

    // Setters
    @JsonProperty("USERID")
    public void setUserId(final String userId) {
        this.userId = userId;
    }

    @JsonProperty("FIRSTNAME")
    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    @JsonProperty("LASTNAME")
    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    @JsonProperty("STATUS")
    public void setStatus(final String status) {
        this.status = status;
    }

    @JsonProperty("EMPLOYEERECORDNUMBER")
    public void setEmployeeRecordNumber(final String employeeRecordNumber) {
        this.employeeRecordNumber = employeeRecordNumber;
    }

    @JsonProperty("EMAIL")
    public void setEmail(final String email) {
        this.email = email;
    }

    @JsonProperty("GSMNO")
    public void setGsmNo(final String gsmNo) {
        this.gsmNo = gsmNo;
    }

    public void setOrganization(final String organization) {
        this.organization = organization;
    }

    public void setOrganizationWithoutCompany(final String organizationWithoutCompany) {
        this.organizationWithoutCompany = organizationWithoutCompany;
    }
}
