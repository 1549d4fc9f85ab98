/*
 * Holds alert filter values as a mutable, Serializable bean that Jackson reads and writes through
 * the Lombok getters and setters.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class AlertRequest implements Serializable {

	private static final long serialVersionUID = -2703463691419343150L;

	/**
	 * The JSON key includes the literal brackets, yet it binds to a single String.
	 */
	@JsonProperty("series[]")
	private String series;

	@JsonProperty("level")
	private Integer level;

	@JsonProperty("series_filter")
	private String seriesFilter;

}
