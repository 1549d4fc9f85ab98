/*
 * One JSON entry holding a string value and an include flag. Lombok supplies accessors and the
 * no-argument and all-argument constructors.
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * CdrFieldCharData
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CdrFieldCharData implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = 4879266577710738041L;

	// PERSISTENT FIELDS
	@JsonProperty("value")
	private String value;

	/**
	 * Primitive boolean, so it can never be null, and an entry without an "include" key reads as
	 * false.
	 */
	@JsonProperty("include")
	private boolean include;

}
