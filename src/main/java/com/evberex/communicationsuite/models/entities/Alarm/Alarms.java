/*
 * Holds the settings of one alarm (series, level, recipients, limit, timing windows, message text
 * and channel) as a serializable value object, with Lombok generating accessors, both constructors
 * and a builder.
 */
package com.evberex.communicationsuite.models.entities.Alarm;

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
public class Alarms implements Serializable {
	/**
	 * A fixed serialVersionUID keeps Java-serialized instances readable across recompiles while
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = -8524680193479343010L;

	private Long id;
	private Integer dashboardSeriesId;
	private Integer level;
	private Integer alarmInspectionTime;
	private String toEmail;
	private String toJsonUsers;
	/**
	 * The limit is stored as text, so any numeric use needs a conversion by the caller.
	 */
	private String limitValue;
	private Integer waitPeriod;
	private Integer resetPeriod;
	private String messageBody;
	private String controlStartTime;
	private String controlEndTime;
	private String controlDays;
	private String messageSubject;
	private Integer alertChannel;
}
