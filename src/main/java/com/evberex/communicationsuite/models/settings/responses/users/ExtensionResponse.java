/*
 * Describes one phone extension with its site and department names and ids, an optional PBX name,
 * and three PBX ids used only in memory.
 */
package com.evberex.communicationsuite.models.settings.responses.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExtensionResponse implements Serializable {

	@Serial
	private static final long serialVersionUID = -2502759426381670294L;

	@JsonProperty("extension")
	private String extension;

	@JsonProperty("site")
	private String site;

	@JsonProperty("siteID")
	private Integer siteId;

	@JsonProperty("department")
	private String department;

	@JsonProperty("departmentID")
	private Integer departmentId;

	/**
	 * pbxname is omitted from the output when null, while the other mapped fields are written even
	 * when empty.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "pbxname")
	private String pbxName;

	/**
	 * JsonIgnore keeps all three PBX ids out of JSON in both directions, so they can only be set
	 * in code through the builder, constructor or setters.
	 */
	@JsonIgnore
	private Long pbxId;

	@JsonIgnore
	private Long uePbxId;

	@JsonIgnore
	private Long psPbxId;
}
