/*
 * Lombok row with a builder that stands alone without the ReportModel base, so it has no optional
 * columns.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One company row of the GOSB package report; every value arrives already formatted as text.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GosbCompanyPackageReportEntity implements Serializable {

    /**
     * Changing it breaks reading earlier serialized rows.
     */
    private static final long serialVersionUID = -3726250223283736667L;

    private String companyName;
    private String defaultPackage;
    private String packageDuration;
    private String packageCost;
    private String internationalDuration;
    private String internationalCost;
    private String otherDuration;
    private String otherCost;
    /**
     * Totals are text like the other values, so any arithmetic on them needs parsing first.
     */
    private String totalDuration;
    private String totalCost;
    private String abysisCost;
}
