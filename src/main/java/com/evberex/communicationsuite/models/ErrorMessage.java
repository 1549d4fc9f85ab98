/*
 * Serializable error payload holding a subject and an error text, exposed in JSON under the keys
 * "subject" and "errormessage".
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
public class ErrorMessage implements Serializable {
	
	/*
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -7673027059487724953L;

	private @JsonProperty("subject") String subject;
	/**
	 * The key is entirely lowercase and the same as the field name, so Jackson reads and writes
	 * "errormessage" with no case change.
	 */
	private @JsonProperty("errormessage") String errormessage;
	

}
