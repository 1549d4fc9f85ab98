/*
 * Carries one flat row of the all-lines bill report. @SuperBuilder lets callers set these fields
 * together with those inherited from ReportModel in one chain. NON_NULL inclusion drops every
 * unset field from the JSON output.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.bill;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One bill item row of the all-lines bill report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillAllDetailReport extends ReportModel implements Serializable {

    private static final long serialVersionUID = -544491040215739431L;

    private String firstName;
    private String lineType;
    private String title;
    private String telNo;
    private String billItem;
    private String type1;
    private String type2;
    private String type3;
    private Double cost;
    private String organization;
    private String discountProfile;
    /**
     * calculatedCost and discountRatio are held as text while cost and the two grand totals stay
     * Double, so only the Double fields serialize as JSON numbers.
     */
    private String calculatedCost;
    private String discountRatio;
    private String billDate;
    private Double grandTotalCost;
    private Double grandTotalDiscountedCost;
    private String discountId;
    /**
     * Lombok names the accessors getRCount and setRCount, and Jackson's default naming turns that
     * into the JSON property rcount, not rCount.
     */
    private Long rCount;
}
