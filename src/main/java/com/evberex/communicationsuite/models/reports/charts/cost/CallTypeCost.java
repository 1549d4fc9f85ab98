/*
 * Serializable cost summary for one call type, with a Lombok builder, both constructors, and a
 * getter and setter on each field.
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
public class CallTypeCost implements Serializable {

	/**
	 * Changing this value breaks reading instances serialized before.
	 */
	private static final long serialVersionUID = 7184948691465569990L;
	@Getter @Setter private Integer callType;
	@Getter @Setter private Long count;
	@Getter @Setter private Long callCount;
	@Getter @Setter private Long duration;
	@Getter @Setter private Double cost;
}
