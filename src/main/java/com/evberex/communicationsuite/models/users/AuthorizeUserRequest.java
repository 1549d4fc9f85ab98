/*
 * Names a user by id and name and carries the profile and notification flag to apply to that user,
 * as a JSON body. Jackson fills it through the no-argument constructor and the setters, whose
 * @JsonProperty names bind the snake_case keys. Java callers use the builder and getters. None of
 * the fields has a NON_NULL rule, so unset values are written as null under default inclusion.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class AuthorizeUserRequest implements Serializable {

	private static final long serialVersionUID = 6770745565491224591L;

	@JsonProperty("user_id")
	private Integer userId;

	@JsonProperty("user_name")
	private String userName;

	@JsonProperty("profile_id")
	private Integer profileId;

	@JsonProperty("send_notification")
	private Short sendNotification;

	@JsonProperty("user_id")
	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	@JsonProperty("user_name")
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@JsonProperty("profile_id")
	public void setProfileId(Integer profileId) {
		this.profileId = profileId;
	}

	@JsonProperty("send_notification")
	public void setSendNotification(Short sendNotification) {
		this.sendNotification = sendNotification;
	}

}
