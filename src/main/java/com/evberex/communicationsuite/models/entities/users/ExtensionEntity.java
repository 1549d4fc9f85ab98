/*
 * Holds one extension record, read from and written to JSON through Jackson, with upper-case keys
 * for most fields and a lower-case key for the PBX name. Lombok generates the accessors, the
 * builder and both constructors.
 */
package com.evberex.communicationsuite.models.entities.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Builder
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ExtensionEntity implements Serializable {

	private static final long serialVersionUID = 4592862852773610026L;
	@JsonProperty("EXTENSION")
	private String extension;

	@JsonProperty("DEPARTMENTNAME")
	private String departmentName;

	@JsonProperty("SITENAME")
	private String siteName;

	/**
	 * siteId and departmentId are primitive ints, so they hold 0 when the JSON key is absent.
	 */
	@JsonProperty("SITEID")
	private int siteId;

	@JsonProperty("DEPARTMENTID")
	private int departmentId;

	@JsonProperty("pbxname")
	private String pbxName;

	private Long pbxId;

	private Long uePbxId;

	private Long psPbxId;

	/**
	 * userId is never read from or written to JSON and is set only in code.
	 */
	@JsonIgnore
	private Integer userId;

}
