/*
 * Pairs an integer type with a list of CdrFieldCharData entries under the JSON keys "type" and
 * "data". There is no builder, only no-argument and all-argument constructors.
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * CdrFieldChar
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CdrFieldChar implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = -854522417175451972L;

	// PERSISTENT FIELDS
	@JsonProperty("type")
	private Integer type;

	/**
	 * Read from "data". When the key is missing, Jackson leaves this null rather than an empty
	 * list.
	 */
	@JsonProperty("data")
	private List<CdrFieldCharData> cdrFieldCharsData;

}
