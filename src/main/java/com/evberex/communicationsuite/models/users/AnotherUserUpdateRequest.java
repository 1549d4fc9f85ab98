/*
 * Carries an update to another user's account as a JSON body: user name, profile, notification
 * flag, a reset flag and the password in two forms. Jackson builds it through the no-argument
 * constructor and the annotated setters, which map the snake_case keys onto the fields. Java
 * callers use the Lombok builder and getters instead. The plain password never crosses JSON; only
 * the byte array does, under the key "password".
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.aspect.interfaces.ValidPassword;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class AnotherUserUpdateRequest implements Serializable {

	/**
	 * Fixed so that Java serialization of stored instances stays compatible when the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = -6492273820938743444L;

	@JsonProperty("user_name")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String userName;

	/**
	 * Jackson writes a byte array as a Base64 string and reads one back the same way.
	 */
	@JsonProperty("password")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private byte[] encryptedPassword;

	@JsonIgnore
	@ValidPassword
	private String password;

	@JsonProperty("profile_id")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer profileId;

	@JsonProperty("send_notification")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Short sendNotification;

	/**
	 * Unlike the fields above it has no NON_NULL rule, so a null value is still written unless the
	 * mapper's default inclusion omits it.
	 */
	@JsonProperty("reset")
	private Boolean resetToLdapPassword;

	@JsonProperty("user_name")
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@JsonProperty("password")
	public void setEncryptedPassword(byte[] encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	@JsonIgnore
	public void setPassword(String password) {
		this.password = password;
	}

	@JsonProperty("profile_id")
	public void setProfileId(Integer profileId) {
		this.profileId = profileId;
	}

	@JsonProperty("send_notification")
	public void setSendNotification(Short sendNotification) {
		this.sendNotification = sendNotification;
	}

	@JsonProperty("reset")
	public void setResetToLdapPassword(Boolean resetToLdapPassword) {
		this.resetToLdapPassword = resetToLdapPassword;
	}

}
