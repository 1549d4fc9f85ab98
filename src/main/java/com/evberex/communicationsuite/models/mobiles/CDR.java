/*
 * Serializable call record with a description, caller, time and group id; Jackson uses snake_case
 * JSON names for the last two.
 */
package com.evberex.communicationsuite.models.mobiles;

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
public class CDR implements Serializable{
	
	private static final long serialVersionUID = 9185072370011050597L;
	private String description;
	private String caller;
	/**
	 * Kept as a raw string, so no date parsing or validation happens here.
	 */
	@JsonProperty("date_time")
	private String dateTime;
	@JsonProperty("group_id")
	private String groupId;

}
