/*
 * Serializable per-city cost row with Lombok builder, constructors and accessors; its fields are
 * primitives, so unset values read as 0, not null.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CityCost implements Serializable{

	private static final long serialVersionUID = -8450370141395377294L;
	/**
	 * The all-args constructor takes fields in declaration order, so reordering these adjacent
	 * longs silently swaps values.
	 */
	@Getter @Setter private String id;
	@Getter @Setter private String name;
	@Getter @Setter private long count;
	@Getter @Setter private long callLegCount;
	@Getter @Setter private long callCount;
	@Getter @Setter private long unansweredCallCount;
	@Getter @Setter private long duration;
	@Getter @Setter private double cost;
	@Getter @Setter private int cityCode;
	@Getter @Setter private int countryCode;

}
