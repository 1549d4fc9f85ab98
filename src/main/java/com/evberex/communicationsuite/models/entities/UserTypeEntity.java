/*
 * Maps a user type to JSON as value, text and company_id, with the Lombok bean fields id, typeName
 * and companyId renamed through @JsonProperty.
 */
package com.evberex.communicationsuite.models.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UserTypeEntity implements Serializable {
	private static final long serialVersionUID = 3690010610735579232L;

	@JsonProperty("value")
	private Short id;
	@JsonProperty("text")
	private String typeName;
	@JsonProperty("company_id")
	private Integer companyId;
	/**
	 * Without an annotation this field keeps its Java name viewType in JSON.
	 */
	private Short viewType;

	/**
	 * These explicit setters replace the Lombok ones and carry the JSON names so incoming keys
	 * bind to the renamed fields.
	 */
	@JsonProperty("value")
	public void setId(Short id) {
		this.id = id;
	}

	@JsonProperty("text")
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	@JsonProperty("company_id")
	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}
}
