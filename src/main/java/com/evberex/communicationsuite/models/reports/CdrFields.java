/*
 * Aggregates nine JSON sections under fixed uppercase keys: seven CdrFieldChar sections lettered A
 * to G and two CdrFieldNumber sections lettered A and B. Only the two Lombok constructors exist,
 * no builder. A section missing from the JSON stays null, so callers must check each one before
 * reading its type or data.
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * CdrFields
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CdrFields implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = -6177585422629129426L;

	// PERSISTENT FIELDS
	@JsonProperty("CDRFIELDCHARA")
	private CdrFieldChar cdrFieldCharA;

	/**
	 * Each character section below follows the same pattern, and the key's final letter names the
	 * field's suffix.
	 */
	@JsonProperty("CDRFIELDCHARB")
	private CdrFieldChar cdrFieldCharB;

	@JsonProperty("CDRFIELDCHARC")
	private CdrFieldChar cdrFieldCharC;

	@JsonProperty("CDRFIELDCHARD")
	private CdrFieldChar cdrFieldCharD;

	@JsonProperty("CDRFIELDCHARE")
	private CdrFieldChar cdrFieldCharE;

	@JsonProperty("CDRFIELDCHARF")
	private CdrFieldChar cdrFieldCharF;

	@JsonProperty("CDRFIELDCHARG")
	private CdrFieldChar cdrFieldCharG;

	/**
	 * From here on the sections switch to CdrFieldNumber, whose "data" entries carry min and max
	 * bounds instead of value and include pairs.
	 */
	@JsonProperty("CDRFIELDNUMBERA")
	private CdrFieldNumber cdrFieldNumberA;

	@JsonProperty("CDRFIELDNUMBERB")
	private CdrFieldNumber cdrFieldNumberB;

}
