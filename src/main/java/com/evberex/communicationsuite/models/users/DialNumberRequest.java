/*
 * Describes a number to dial: a numeric source, a numeric number type and the number itself. These
 * are bound from snake_case JSON keys through the annotated setters.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class DialNumberRequest implements Serializable {

	private static final long serialVersionUID = 3457033033886342199L;

	@JsonProperty("source")
	private Integer source;

	@JsonProperty("number_type")
	private Integer numberType;

	/**
	 * Kept as a String so that characters such as leading zeros or a plus sign survive as given,
	 * which an integer field would drop.
	 */
	@JsonProperty("number")
	private String number;

	@JsonProperty("source")
	public void setSource(Integer source) {
		this.source = source;
	}

	@JsonProperty("number_type")
	public void setNumberType(Integer numberType) {
		this.numberType = numberType;
	}

	@JsonProperty("number")
	public void setNumber(String number) {
		this.number = number;
	}

}
