/*
 * Groups a list of CauseCode entries with an integer under the JSON key "except". Lombok supplies
 * accessors, a builder and both constructors, and Jackson handles mapping.
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * CauseCodeExpect
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CauseCodeExpect implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = 2790944167979380770L;

	// PERSISTENT FIELDS
	@JsonProperty("except")
	private Integer except;

	/**
	 * The annotation fixes the JSON key as "cause_code", so renaming the Java field leaves the
	 * JSON shape unchanged. When the key is absent, the list stays null.
	 */
	@JsonProperty("cause_code")
	private List<CauseCode> causeCodes;

}
