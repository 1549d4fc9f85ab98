/*
 * Serializable text/value pair for a call note header, which Jackson writes with the JSON keys
 * "text" and "value".
 */
package com.evberex.communicationsuite.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class CallNoteHeaderEntity implements Serializable {

	/*
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -7757275216428858681L;

	/**
	 * The JSON key is fixed by the annotation, so renaming this field leaves the wire format
	 * unchanged.
	 */
	private @JsonProperty("text") String noteName;
	private @JsonProperty("value") Integer noteValue;
}
