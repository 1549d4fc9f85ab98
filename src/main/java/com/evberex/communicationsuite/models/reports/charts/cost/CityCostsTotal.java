/*
 * Serializable record of total counts, duration and cost plus a row count, using a Lombok builder,
 * constructors, getters and setters.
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
public class CityCostsTotal implements Serializable{

	private static final long serialVersionUID = 1711774372573653469L;
	/**
	 * rowCount and cost are boxed and may be null, while the long counters default to 0 when
	 * unset.
	 */
	@Getter @Setter private Integer rowCount;
	@Getter @Setter private long count;
	@Getter @Setter private long callLegCount;
	@Getter @Setter private long callCount;
	@Getter @Setter private long unansweredCallsCount;
	@Getter @Setter private long duration;
	@Getter @Setter private Double cost;
}
