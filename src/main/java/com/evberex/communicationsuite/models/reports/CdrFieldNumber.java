/*
 * Same shape as CdrFieldChar, but its "data" list holds CdrFieldNumberData ranges instead of
 * character values. There is no builder, only the two constructors.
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
 * CdrFieldNumber
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CdrFieldNumber implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = -3267516732559490835L;

	// PERSISTENT FIELDS
	@JsonProperty("type")
	private Integer type;

	/**
	 * Field name differs from the JSON key "data". The annotation keeps the two in step, and a
	 * missing key leaves this null.
	 */
	@JsonProperty("data")
	private List<CdrFieldNumberData> cdrFieldNumbers;

}
