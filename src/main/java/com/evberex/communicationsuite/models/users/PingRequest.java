/*
 * Carries a single extension as a Long under the JSON key "extension", bound through the annotated
 * setter.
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
public class PingRequest implements Serializable {

	private static final long serialVersionUID = -9194465008605467434L;

	@JsonProperty("extension")
	private Long extension;

	/**
	 * In Extension the same key holds a String, but here the value must fit a Long to bind.
	 */
	@JsonProperty("extension")
	public void setExtension(Long extension) {
		this.extension = extension;
	}

}
