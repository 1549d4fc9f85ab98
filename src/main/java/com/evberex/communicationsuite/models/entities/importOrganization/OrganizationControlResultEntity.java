/*
 * Serializable record of per-category counters for one organization import, built through Lombok,
 * which generates getters, setters, a no-argument constructor, a constructor taking every field
 * and a builder. Every field is a boxed Integer with no initializer, so each starts as null until
 * a builder call, setter or constructor argument supplies it.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * The all-arguments constructor takes its parameters in field declaration order, so inserting,
 * removing or reordering fields shifts the meaning of positional arguments at any caller that uses
 * it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OrganizationControlResultEntity implements Serializable {
    /**
     * Unlike the counters below, this value is not a total; a builder that never sets it produces
     * an object whose getter returns null.
     */
    private Integer importId;
    /**
     * Any counter left unset stays null rather than zero, so summing or comparing through
     * auto-unboxing, as in getInsertedTotal() + getUpdatedTotal(), throws NullPointerException.
     */
    private Integer insertedTotal;
    private Integer updatedTotal;
    private Integer deletedTotal;
    private Integer errorTotal;
    private Integer redundantTotal;
    private Integer redundantInTheFileTotal;
    private Integer duplicateNameTotal;
    private Integer duplicateCodeTotal;
    private Integer notUpdatedTotal;
    private Integer unknownPbxTotal;
    private Integer conflictExtensionsTotal;
    private Integer existsInDb;
    private Integer alreadyExistsTotal;
    private Integer notFindCode;
    private Integer existsTelNumbersTotal;
    private Integer existsHomePhoneTotal;
    private Integer existsPrivatePhoneTotal;
    private Integer existsBusinessPhoneTotal;
    private Integer invalidGsmCompany;
    private Integer existsDirectPhoneTotal;
    private Integer existsOtherPhoneTotal;
    private Integer duplicateTelNumbersTotal;
    private Integer duplicateExtensionInFileTotal;
    private Integer unregisteredSite;
    private Integer unregisteredDepartment;
    private Integer duplicateTelNumberInTheFile;
    private Integer unknownProfileName;
    private Integer differentOrganizations;
    private Integer duplicateEmployeeRecordNumberSameCompanyInTheFile;
    private Integer duplicateFirstNameSameCompanyInTheFile;
    private Integer duplicateUsrNameInTheFile;
    private Integer duplicateEmployeeRecordNumberInDb;
    private Integer duplicateFirstNameInDb;
    private Integer duplicateUserNameInDb;
    private Integer emptyFirstName;
    private Integer emptyUserName;
    private Integer emptySiteName;
    private Integer emptyDepartmentName;
    private Integer deletedDepartment;
    private Integer deletedSite;
    private Integer duplicateEmailInTheFile;
    private Integer duplicateEmailInDb;
    private Integer tooMuchExistFirstNameInDb;
    private Integer incorrectLocale;
    private Integer unknownBossUserName;
    private Integer haveActiveUsers;
    private Integer notFindAnyUpdateRecord;
    private Integer mustUpdateDueToManuelImport;
    private Integer mustUpdateDueToDifferentJobId;
    private Integer emptyUserNameAndProfileName;
    private Integer emptyAreaCode;
    private Integer emptyCountryCode;
    private Integer concatCountNew;
    private Integer concatCount;
    private Integer userCreatedSystemMustMoveToTheUser;
    private Integer invalidUserType;
    private Integer invalidHuntGroup;
    private Integer extensionsAreMandatoryWhileUploadingHuntGroup;
    private Integer alreadyExistsInLine;
    private Integer companyMismatch;
    /**
     * As the last declared field, this is also the last parameter of the all-arguments
     * constructor.
     */
    private Integer lineMismatch;
}
