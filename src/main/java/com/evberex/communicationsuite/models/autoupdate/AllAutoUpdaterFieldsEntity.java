/*
 * Carries auto-updater client, credential and job settings together as one serializable bean, with
 * Lombok generating accessors, a builder and both constructors; the shown code only stores values.
 */
package com.evberex.communicationsuite.models.autoupdate;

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
@NoArgsConstructor
@AllArgsConstructor
public class AllAutoUpdaterFieldsEntity implements Serializable {
    private static final long serialVersionUID = -5375107009968180564L;

    private Integer clientId;

    private String clientName;

    private String password;

    private String passwordConfirmation;

    private List<Integer> validCompanies;

    private String validCompaniesString;

    private String decryptedPassword;

    private String jobName;

    private Short jobType;

    private String runTime;

    private Integer period;

    private Short status;

    private Integer jobId;

    private Integer sourceId;

    private Short sourceType;

    private Short mode;

    private String params;

    private String filter;

    private String columnMatchStr;

    private String sourcePassword;

    private List<Integer> sourceList;

    /**
     * Lombok drops the is prefix for this primitive boolean, so its accessors are isEdit() and
     * setEdit(); unlike the wrapper-typed fields it defaults to false rather than null.
     */
    private boolean isEdit;

    private String notes;

    private Integer notificationType;
    
    private Integer runNow;
    
    private Integer top;
}
