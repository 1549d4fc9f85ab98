/*
 * Serializable holder of call-note mail details, built through Lombok's builder or all-arguments
 * constructor. Several fields take uppercase JSON keys, while callBackTime, noteLeaveTime, header
 * and notes keep their Java names.
 */
package com.evberex.communicationsuite.models.calls.note;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@AllArgsConstructor
@Builder
@Getter
@Setter
public class CallNotesMail implements Serializable{

	private static final long serialVersionUID = 6763316183227331184L;
	
	@JsonProperty("MAIL")
	private String userMail;
	@JsonProperty("NOTEHOLDERNAME")
	private String noteHolder;
	private String callBackTime;
	@JsonProperty("USERPHONENUMBER")
	private String phoneNumber;
	@JsonProperty("USERNAME")
	private String userName;
	/**
	 * The alias only widens input: "VIEWERNAME" is accepted when reading, but output still uses
	 * "viewerName".
	 */
	@JsonAlias("VIEWERNAME")
	private String viewerName;
	private String noteLeaveTime;
	private String header;
	private String notes;

}
