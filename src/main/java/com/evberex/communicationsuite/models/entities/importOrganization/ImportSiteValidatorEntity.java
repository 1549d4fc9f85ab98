/*
 * Carries a LinkedList of site records, sixteen further lists of the same record type and one list
 * of control results, with no logic of its own. Lombok generates the getters, setters, builder and
 * both constructors that other code uses to fill and read these lists.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlSiteEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedList;
import java.util.List;

/**
 * The IDE inspection flags collections that are only read or only written inside the class; here
 * every field is reached only through the generated accessors.
 */
@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ImportSiteValidatorEntity {

    private static final long serialVersionUID = -1478464881761486813L;

    /**
     * Typed as LinkedList rather than List, so the setter and builder accept only a LinkedList.
     */
    private LinkedList<TemporaryControlSiteEntity> siteEntityList;

    private List<TemporaryControlSiteEntity> incorrectExtensionFormat;

    private List<TemporaryControlSiteEntity> incorrectPhoneNumberFormat;

    private List<TemporaryControlSiteEntity> incorrectUndefinedUserGroupFormat;

    private List<TemporaryControlSiteEntity> unauthorizedCompanyList;

    private List<TemporaryControlSiteEntity> incorrectEditColumnList;

    private List<TemporaryControlSiteEntity> incorrectTriableWorkList;

    private List<TemporaryControlSiteEntity> incorrectWorkHourList;

    private List<TemporaryControlSiteEntity> incorrectWorkDaysList;

    private List<TemporaryControlSiteEntity> notFindCompanyList;

    private List<TemporaryControlSiteEntity> ambiguousCompanyNameList;

    private List<TemporaryControlSiteEntity> incorrectCountryFormat;

    private List<TemporaryControlSiteEntity> incorrectAreaNumberFormat;

    private List<TemporaryControlSiteEntity> missingPbx;

    private List<TemporaryControlSiteEntity> incorrectTimeout;

    private List<TemporaryControlSiteEntity> incorrectTimeoutOverflow;

    private List<TemporaryControlSiteEntity> incorrectExtensionSortFormat;

    /**
     * Holds control result entities rather than site records.
     */
    private List<OrganizationControlResultEntity> resultFromDb;



}
