package com.evberex.communicationsuite.models.entities.Engine;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This is an entity class used to represent the attributes of EngineScheduler table
 */

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EngineSchedulerEntity implements Serializable {

	/**
	 * Changing this value makes older serialized scheduler records fail to deserialize. The
	 * builder relies on the all-args constructor, since the no-args one suppresses Java's default.
	 */
	private static final long serialVersionUID = 4090175116154799088L;
	/**
	 * Result from engine scheduler
	 */
	private Integer result;

	/**
	 * Engine duration from engine scheduler
	 */
	private Integer duration;

	/**
	 * Date and time of the last running
	 */
	private String lastDateTime;

	/**
	 * Details of the old server of engine scheduler
	 */
	private String oldServer;

}
