/*
 * Serializable data bean that Jackson maps to and from JSON, with Lombok generating getters,
 * setters, a builder and both constructors. Every field is marked NON_NULL, so a field left null
 * is left out of the written JSON instead of being written as null.
 */
package com.evberex.communicationsuite.models.options.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * OrganizationResponseModel
 */

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationResponseModel implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = 3500336984616589363L;

	// PERSISTENT FIELDS
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("code")
	private String code;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("description")
	private String description;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("text")
	private String text;

	/**
	 * Integer rather than int, so an unset value stays null and drops out of the output instead of
	 * being written as 0.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("value")
	private Integer value;

	/**
	 * Character, so the status travels as a single character and can also be null, which omits it.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("status")
	private Character status;

}
