/*
 * Holds bill report entries as one serializable value: a full entry list, six same-typed lists
 * kept apart by name, and control results. Lombok generates accessors, a builder and both
 * constructors.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneBillReportEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields left unset by the builder or no-argument constructor stay null.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportVodafoneBillReportValidatorEntity implements Serializable {

    private static final long serialVersionUID = -1478364881761486813L;

    /**
     * Typed LinkedList, so the builder and setter accept only that type.
     */
    private LinkedList<TemporaryControlVodafoneBillReportEntity> billReportEntityList;
    private List<TemporaryControlVodafoneBillReportEntity> incorrectGsmNoList;
    private List<TemporaryControlVodafoneBillReportEntity> incorrectLineTypeList;
    private List<TemporaryControlVodafoneBillReportEntity> incorrectUpdateDateList;
    private List<TemporaryControlVodafoneBillReportEntity> incorrectCostList;
    private List<TemporaryControlVodafoneBillReportEntity> incorrectDiscountList;
    private List<TemporaryControlVodafoneBillReportEntity> incorrectVATList;

    /**
     * Element type differs from the entry lists above.
     */
    private List<OrganizationControlResultEntity> resultFromDb;

}
