/*
 * Serializable bundle of four Integer report settings. It can be built with the Lombok builder,
 * the no-args constructor or the all-args constructor.
 */
package com.evberex.communicationsuite.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DecryptedPerformanceReportUtilEntity implements Serializable {

	private static final long serialVersionUID = -2137658980072120671L;
	
	/**
	 * Here column is an Integer, whereas DecryptedPerformanceReportUtilNuxtEntity stores it as a
	 * String.
	 */
	private Integer column;
	private Integer unitId;
	private Integer unitType;
	private Integer departmentAgg;
	
}
