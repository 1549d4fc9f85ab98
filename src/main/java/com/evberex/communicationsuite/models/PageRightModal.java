/*
 * Holds read and write flags for one page together with that page's identifier.
 */
package com.evberex.communicationsuite.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PageRightModal implements Serializable {

	private static final long serialVersionUID = -1524781927247781879L;
	private Short read;
	private Short write;
	/**
	 * Jackson maps this field to the snake_case JSON key page_id, while read and write keep their
	 * own names.
	 */
	@JsonProperty("page_id")
	private String pageId;

}
