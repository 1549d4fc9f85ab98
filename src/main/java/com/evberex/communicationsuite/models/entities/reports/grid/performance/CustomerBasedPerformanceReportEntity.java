/*
 * Holds one customer's call and contact counts with their ratios as a serializable report row.
 * Lombok generates the accessors, both constructors and a builder. The all-args constructor
 * follows field declaration order.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.performance;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CustomerBasedPerformanceReportEntity implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances serialized earlier.
	 */
	private static final long serialVersionUID = 7786927412603486419L;

	private String customer;
	private Integer callCount;
	private Integer answeredCount;
	private Integer callBackCount;
	private String groupId;
	private Integer contactCount;
	private Integer unsuccessfulContactCount;
	private Double unsuccessfulContactRatio;
	private Integer row;
	private Double answerRatio;
	private Double callBackRatio;
	private Double successRatio;

}
