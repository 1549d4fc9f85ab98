/*
 * Carries one company's call count, cost and duration for cost charts; all figures are boxed, so
 * unset values stay null rather than zero.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CompanyCost implements Serializable {

    private static final long serialVersionUID = 8574764139973365609L;

    private Integer companyId;
    private String companyName;
    private Long count;
    private Double cost;
    private Long duration;

}
