/*
 * Holds one extension together with its site, department and organization. Only the extension and
 * organization appear in JSON. The site and department fields are ignored by Jackson on both read
 * and write, so they can only be set from Java through their setters or the builder.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class Extension implements Serializable {

	private static final long serialVersionUID = -3801505382903769618L;

	/**
	 * Left out of the JSON output when null, whereas a null organization is still written under
	 * default inclusion.
	 */
	@JsonInclude(Include.NON_NULL)
	private String extension;

	@JsonIgnore private String department_name;

	@JsonIgnore private String site_name;

	@JsonIgnore private Integer site_id;

	@JsonIgnore private Integer department_id;

	private String organization;

	public void setExtension(String extension) {
		this.extension = extension;
	}

	@JsonIgnore
	public void setDepartment_name(String department_name) {
		this.department_name = department_name;
	}

	@JsonIgnore
	public void setSite_name(String site_name) {
		this.site_name = site_name;
	}

	@JsonIgnore
	public void setSite_id(Integer site_id) {
		this.site_id = site_id;
	}

	@JsonIgnore
	public void setDepartment_id(Integer department_id) {
		this.department_id = department_id;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

}
