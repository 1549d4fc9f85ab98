/*
 * Bundles a user's extensions, profile, telephone numbers and password-editable flag for a JSON
 * response. Each field is omitted from output when it is null, so a caller sets only what it has.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class Result implements Serializable {

	private static final long serialVersionUID = -1544833582305553734L;

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("extensions")
	private List<Extension> extensions;

	@JsonInclude(Include.NON_NULL)
	private UserProfile userProfile;

	@JsonInclude(Include.NON_NULL)
	private List<TelNumber> tel_numbers;

	@JsonInclude(Include.NON_NULL)
	private Integer password_editable;

	/**
	 * Leaves password_editable null, which drops it from the JSON. The Lombok all-arguments
	 * constructor takes that flag as a fourth argument instead.
	 */
	public Result(List<Extension> extensionsToSet, UserProfile userProfileToSet, List<TelNumber> telNumbersToSet) {
		this.extensions = extensionsToSet;
		this.userProfile = userProfileToSet;
		this.tel_numbers = telNumbersToSet;
	}

	@JsonProperty("extensions")
	public void setExtensions(List<Extension> extensions) {
		this.extensions = extensions;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public void setTel_numbers(List<TelNumber> tel_numbers) {
		this.tel_numbers = tel_numbers;
	}

	public void setPassword_editable(Integer password_editable) {
		this.password_editable = password_editable;
	}

}
