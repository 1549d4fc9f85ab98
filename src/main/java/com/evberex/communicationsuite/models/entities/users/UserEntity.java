/*
 * Holds one user's profile and account data as a Serializable bean that Jackson maps to and from
 * JSON, with Lombok generating the getters, setters, builder and both constructors. Most profile
 * fields bind to upper-case JSON keys and account fields to lower-case ones, and several optional
 * fields are left out of output when null.
 */
package com.evberex.communicationsuite.models.entities.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class UserEntity implements Serializable {

	/**
	 * Pinned version id that Java serialization checks when reading a stored instance back.
	 */
	private static final long serialVersionUID = 8850870682255305099L;

	private Integer userId;

	@JsonProperty("FIRSTNAME")
	private String firstName;

	@JsonProperty("EMAIL")
	private String email;

	@JsonProperty("TITLE")
	private String title;

	@JsonProperty("PROFILENAME")
	private String profileName;

	@JsonProperty("DEPARTMENTNAME")
	private String departmentName;

	@JsonProperty("LOCALE")
	private String locale;

	@JsonProperty("SITENAME")
	private String siteName;

	@JsonProperty("DEFAULTSITEID")
	private String defaultSiteId;

	@JsonProperty("DEFAULTDEPARTMENTID")
	private String defaultDepartmentId;

	@JsonProperty("DEFAULTCOMPANYID")
	private String defaultCompanyId;

	@JsonProperty("DIALCHANNEL")
	private String dialChannel;

	@JsonProperty("PROFILEID")
	private String profileId;

	@JsonProperty("RECORDNUMBER")
	private String recordNumber;

	@JsonProperty("username")
	private String userName;

	/**
	 * Jackson writes a byte array as a Base64 string and reads it back from one.
	 */
	@JsonProperty("password")
	private byte[] password;

	@JsonProperty("default_boss_id")
	private Long defaultBossId;

	@JsonProperty("update_type")
	private Integer updateType;

	/**
	 * NON_NULL drops the key from output when the value is null and does not affect reading.
	 */
	@JsonProperty("boss_name")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String bossName;

	@JsonProperty("job_name")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String jobName;

	@JsonProperty("user_type")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Short userType;

	@JsonProperty("user_type_text")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String userTypeName;

	@JsonProperty("notes")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String notes;

	@JsonProperty("profile_note")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String profileNote;

	private Short status;

	/**
	 * Kept out of JSON in both directions, but still part of Java serialization and the builder.
	 */
	@JsonIgnore
	private String affectedFields;
}
