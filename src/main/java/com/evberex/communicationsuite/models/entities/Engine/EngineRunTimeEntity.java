package com.evberex.communicationsuite.models.entities.Engine;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This is an entity class used to represent the attributes of EngineRunTime table
 */

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EngineRunTimeEntity implements Serializable {

	/**
	 * Fixing this value lets stored copies deserialize after compatible field changes; altering it
	 * rejects older streams. Every field is boxed or String, so an unset builder field stays null,
	 * not zero.
	 */
	private static final long serialVersionUID = 1276073413255509013L;

	/**
	 * Type1 of engine run time
	 */
	private Integer type1;

	/**
	 * TYpe2 of engine run time
	 */
	private Integer type2;

	/**
	 * Date Time of engine run time
	 */
	private String dateTime;

	/**
	 * Execution Duration of the engine run time
	 */
	private Integer executionDuration;

	/**
	 * Server details 
	 */
	private String server;

	/**
	 * ID details of the entity
	 */
	private Integer id;

	/**
	 * IP Address of the entity
	 */
	private String ip;

}
