/*
 * Serializable set of date-range parameters. It is created only through the Lombok all-arguments
 * constructor, since no builder or no-args constructor is generated.
 */
package com.evberex.communicationsuite.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@AllArgsConstructor
@Getter
@Setter
public class DateRangeParams implements Serializable {

	private static final long serialVersionUID = 6693160879232131328L;

	/**
	 * The type, quarterDetail and travelReport fields are primitives and cannot hold null, unlike
	 * the Integer fields, which may be passed as null.
	 */
	private int type;
	private String dateStart;
	private String dateEnd;
	private Integer timeRange;
	private Integer timeUnit;
	private Integer startType;
	private Integer endType;
	private Integer startDelta;
	private Integer endDelta;
	private Integer startUnit;
	private Integer endUnit;
	private Integer alignStart;
	private Integer excludeLastPeriod;
	private boolean quarterDetail;
	private boolean travelReport;
}
