/*
 * Carries one leave record, each field bound by Jackson to a JSON key equal to its own name.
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
public class UserLeave implements Serializable {

	private static final long serialVersionUID = 2287958778450372409L;

	@JsonProperty("userId")
	private String userId;

	@JsonProperty("employeeRecordNumber")
	private String employeeRecordNumber;

	/**
	 * Start and end stay raw strings, with no parsing or format check in this class.
	 */
	@JsonProperty("leaveStartDateTime")
	private String leaveStartDateTime;

	@JsonProperty("leaveEndDateTime")
	private String leaveEndDateTime;

	@JsonProperty("leaveType")
	private Integer leaveType;

	@JsonProperty("leaveReason")
	private String leaveReason;

	/**
	 * Unlike userId, which is a String, this is an Integer, so a non-numeric JSON value fails to
	 * bind.
	 */
	@JsonProperty("approverUserId")
	private Integer approverUserId;

	@JsonProperty("notes")
	private String notes;

}
