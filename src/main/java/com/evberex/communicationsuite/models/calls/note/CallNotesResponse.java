/*
 * Carries one call note as a Serializable value whose fields Jackson maps to snake_case JSON keys;
 * instances come from the Lombok builder, the all-arguments constructor, or the no-argument
 * constructor followed by the public setters.
 */
package com.evberex.communicationsuite.models.calls.note;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
public class CallNotesResponse implements Serializable{
	

	/**
	 * Changing this value makes previously serialized instances fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 124815925052193344L;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("note_taker")
	private String noteTaker;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("note_id")
	private String noteId;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("note_title")
	private String noteTitle;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("note")
	private String note;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("note_leave_time")
	private String noteLeaveTime;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("unit_id")
	private String unitId;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("group_id")
	private String groupId;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("contact_time")
	private String contactTime;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("notes_interview")
	private String notesInterview;
	/**
	 * Boxed Boolean, so an absent value stays null rather than defaulting to false.
	 */
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("call_back_request")
	private Boolean callBackRequest;
	@Setter(value = AccessLevel.PUBLIC)
	private Integer count;
	@Setter(value = AccessLevel.PUBLIC)
	private String comments;

}
