/*
 * Holds the data shown in a tariff tooltip as a mutable bean. Lombok generates getters, setters, a
 * builder and both constructors, and every field is a boxed type, so any field is null until it is
 * set.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/*
 * Model class to hold the data related to tariff tool tips.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TariffTooltipData {
	private Integer id;
	private String name;
	private Double fee;
	private String content;
	private Integer validPeriod;
	private Integer validFor;
	private Integer daysAbroad;
	private Integer recurring;
	private Integer companyId;
	private Double fixedCost;
	private Integer ctdDiscountType;
	private Integer discountId;
	private Integer ddType1;
	private Integer ddType2;
}
