/*
 * Holds the outcome of a login check: profile, password-check value, user id, locale, application
 * and session count. Jackson binds each field from an upper-case JSON key through the annotated
 * setters and writes it back under the same key. Lombok supplies the getters and the builder.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonAlias;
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
public class LoginCheckModel implements Serializable {
	private static final long serialVersionUID = -7954885555957755284L;

	/**
	 * The alias repeats the property name, so under Jackson's default case-sensitive matching only
	 * the exact key "PROFILEID" binds, not "profileId" or "profile_id". The same holds for every
	 * field below.
	 */
	@JsonProperty("PROFILEID")
	@JsonAlias("PROFILEID")
	private Integer profileId;

	@JsonProperty("PASSWORDCHECK")
	@JsonAlias("PASSWORDCHECK")
	private Integer passwordCheck;

	/**
	 * A Long, unlike the Integer user id in AuthorizeUserRequest, so values above
	 * Integer.MAX_VALUE still bind here.
	 */
	@JsonProperty("USERID")
	@JsonAlias("USERID")
	private Long userId;

	@JsonProperty("LOCALE")
	@JsonAlias("LOCALE")
	private String locale;

	@JsonProperty("APPLICATION")
	@JsonAlias("APPLICATION")
	private String application;

	@JsonProperty("SESSIONCOUNT")
	@JsonAlias("SESSIONCOUNT")
	private Integer sessionCount;

	@JsonProperty("PROFILEID")
	@JsonAlias("PROFILEID")
	public void setProfileId(Integer profileId) {
		this.profileId = profileId;
	}

	@JsonProperty("PASSWORDCHECK")
	@JsonAlias("PASSWORDCHECK")
	public void setPasswordCheck(Integer passwordCheck) {
		this.passwordCheck = passwordCheck;
	}

	@JsonProperty("USERID")
	@JsonAlias("USERID")
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@JsonProperty("LOCALE")
	@JsonAlias("LOCALE")
	public void setLocale(String locale) {
		this.locale = locale;
	}

	@JsonProperty("APPLICATION")
	@JsonAlias("APPLICATION")
	public void setApplication(String application) {
		this.application = application;
	}

	@JsonProperty("SESSIONCOUNT")
	@JsonAlias("SESSIONCOUNT")
	public void setSessionCount(Integer sessionCount) {
		this.sessionCount = sessionCount;
	}

}
