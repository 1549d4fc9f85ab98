/*
 * Carries one timestamped value tied to a series id, with ratio, alert and graphic ids and timing
 * fields. Unlike Series, none of its fields carry @JsonIgnore, so Jackson includes each of them.
 */
package com.evberex.communicationsuite.models.dashboards;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Values implements Serializable {
	private static final long serialVersionUID = 2134225277066703232L;

	private Long seriesId;

	private Date time;

	private Double value;

	private Double ratio;

	private Long alertId;

	private Long graphicId;

	/**
	 * Boxed Integer, so it can be null when unset, unlike the int offsets in Series.
	 */
	private Integer execTime;

	private String runTime;
}
