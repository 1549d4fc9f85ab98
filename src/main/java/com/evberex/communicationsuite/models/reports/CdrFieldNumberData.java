/*
 * One JSON entry holding "min" and "max" bounds. Lombok supplies accessors and the no-argument and
 * all-argument constructors.
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * CdrFieldNumberData
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CdrFieldNumberData implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = -301937756864628881L;

	// PERSISTENT FIELDS
	@JsonProperty("min")
	private String min;

	/**
	 * Both bounds are Strings, and nothing here parses them as numbers or compares min with max.
	 */
	@JsonProperty("max")
	private String max;

}
