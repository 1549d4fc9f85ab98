/*
 * Serializable four-field report settings holder that matches DecryptedPerformanceReportUtilEntity
 * except for the type of column.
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
public class DecryptedPerformanceReportUtilNuxtEntity implements Serializable {

	private static final long serialVersionUID = -2137658980072120672L;
	
	/**
	 * Held as a String, so it can carry non-numeric text and cannot be copied directly into the
	 * other variant's Integer column.
	 */
	private String column;
	private Integer unitId;
	private Integer unitType;
	private Integer departmentAgg;
	
}
