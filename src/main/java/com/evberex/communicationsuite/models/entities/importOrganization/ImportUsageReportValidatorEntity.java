/*
 * Carries a LinkedList of usage report records, four further lists of the same record type and a
 * list of control results. Lombok generates the accessors, builder and constructors.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlUsageReportEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ImportUsageReportValidatorEntity {

    private static final long serialVersionUID = -1478464881761486813L;

    /**
     * Declared as a LinkedList, so its setter and builder accept only that type.
     */
    private LinkedList<TemporaryControlUsageReportEntity> usageReportEntityList;

    private List<TemporaryControlUsageReportEntity> incorrectGsmNoList;

    private List<TemporaryControlUsageReportEntity> incorrectUsageTypeList;

    private List<TemporaryControlUsageReportEntity> incorrectUpdateDateList;

    private List<TemporaryControlUsageReportEntity> incorrectCostList;

    private List<OrganizationControlResultEntity> resultFromDb;



}
