/*
 * Serializable wrapper that carries a single list under the JSON key "list". It is built through
 * the Lombok builder, either constructor or the setter.
 */
package com.evberex.communicationsuite.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class CallNoteHeaderResponse implements Serializable {

	/*
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -7757275216428858681L;

	/**
	 * The wildcard type accepts any list, and Jackson serializes each element by its own runtime
	 * type.
	 */
	private @JsonProperty("list") List<?> list;

}
