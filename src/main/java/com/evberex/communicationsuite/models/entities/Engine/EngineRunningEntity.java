package com.evberex.communicationsuite.models.entities.Engine;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This is an entity class used to represent the attributes of EngineRunning table
 */

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EngineRunningEntity implements Serializable {

	/**
	 * This pins the serialization version, and a new value breaks reading previously stored
	 * instances. Dates stay plain strings, so no format is checked or parsed in this class.
	 */
	private static final long serialVersionUID = 4340850401649480217L;
	/**
	 * EngineID on which Engine is running
	 */
	private Integer engineId;

	/**
	 * startDateTime is the date and time at which Engine has started running
	 */
	private String startDateTime;

	/**
	 * Server details
	 */
	private String server;

	/**
	 * Frequency of the engine
	 */
	private Integer frequency;

	/**
	 * Status of the engine
	 */
	private Integer status;

	/**
	 * Last success date time
	 */
	private String successDateTime;

}
