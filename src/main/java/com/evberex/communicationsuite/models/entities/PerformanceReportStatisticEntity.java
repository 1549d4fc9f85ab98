/*
 * Holds one performance-report statistic, with group, timestamp, optional callback and duration
 * all kept as strings, in a serializable Lombok bean.
 */
package com.evberex.communicationsuite.models.entities;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PerformanceReportStatisticEntity implements Serializable {
	private static final long serialVersionUID = 7747879106319794870L;

	private String groupId;
	private String datetime;
	/**
	 * Jackson leaves callback out of the output when it is null, while the other fields follow the
	 * mapper's default inclusion.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String callback;
	private String duration;
}
