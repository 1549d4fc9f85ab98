/*
 * Serializable search result entry made of six optional string fields. Each field is left out of
 * Jackson JSON output when it is null, so a given result carries only the fields that were set on
 * it.
 */
package com.evberex.communicationsuite.models.frequent;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SearchResponse implements Serializable{

	private static final long serialVersionUID = -2145254667366844346L;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String text;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String url;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String type;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String text1;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String value;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String src;
}
