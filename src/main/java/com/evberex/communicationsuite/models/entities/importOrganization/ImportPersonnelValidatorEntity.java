/*
 * Collects the result of validating imported personnel rows: all rows, one list per failed check
 * (company lookup, each phone kind's format, email, extension, update date), and the database
 * results. Lombok generates getters, setters, a no-argument constructor, an all-arguments
 * constructor taking fields in declaration order, and a builder. Lists left unset by the builder
 * or constructor stay null.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPersonnelEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedList;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ImportPersonnelValidatorEntity {
    private static final long serialVersionUID = -1478464881761486813L;
    
    /**
     * The concrete LinkedList type means the setter, builder and all-args constructor accept only
     * a LinkedList.
     */
    private LinkedList<TemporaryControlPersonnelEntity> personnelEntityList;
    private List<TemporaryControlPersonnelEntity> unauthorizedCompanyList;
    private List<TemporaryControlPersonnelEntity> notFindCompanyList;
    private List<TemporaryControlPersonnelEntity> ambiguousCompanyNameList;
    private List<TemporaryControlPersonnelEntity> incorrectHomePhoneNumberFormat;
    private List<TemporaryControlPersonnelEntity> incorrectMobilePhoneNumberFormat;
    private List<TemporaryControlPersonnelEntity> incorrectOfficePhoneNumberFormat;
    private List<TemporaryControlPersonnelEntity> incorrectOthersPhoneNumberFormat;
    private List<TemporaryControlPersonnelEntity> incorrectDirectPhoneNumberFormat;
    private List<TemporaryControlPersonnelEntity> incorrectEmail;
    private List<TemporaryControlPersonnelEntity> incorrectExtension;
    private List<TemporaryControlPersonnelEntity> incorrectUpdateDateList;
    /**
     * The only list that holds OrganizationControlResultEntity instead of personnel rows, so it is
     * filled from a separate source.
     */
    private List<OrganizationControlResultEntity> resultFromDb;
}
