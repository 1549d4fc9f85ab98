package com.evberex.communicationsuite.models.entities.Engine;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This is a entity class used to represent Engine status & general information listing
 */


@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EngineInfoEntity implements Serializable {

	private static final long serialVersionUID = -75002474325135397L;

	/**
	 * Name of the engine
	 */
	@JsonProperty("name")
	private String engineName;

	/**
	 * Frequency of the engine
	 */
	private Integer frequency;

	/**
	 * Last execution duration of the engine
	 */
	@JsonProperty("last_exec_duration")
	private Integer lastExecDuration;

	/**
	 * TimeStamp (Last Date) of the engine
	 */
	@JsonProperty("last_run")
	private String lastDate;
	
}
