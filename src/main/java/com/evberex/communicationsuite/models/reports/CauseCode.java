/*
 * Text and value pair with Lombok accessors, a builder and both constructors. Jackson reads and
 * writes the fields under the keys "text" and "value".
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * CauseCode
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CauseCode implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = 604080076822763339L;

	// PERSISTENT FIELDS
	@JsonProperty("text")
	private String text;

	/**
	 * Kept as a String, so nothing here parses it or checks it as a number.
	 */
	@JsonProperty("value")
	private String value;

}
