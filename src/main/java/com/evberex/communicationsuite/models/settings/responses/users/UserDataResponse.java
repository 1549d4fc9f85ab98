/*
 * Bundles a user's profile, extensions and TelNumberResponse entries with import state and
 * authorization lists for JSON. The class-level NON_NULL rule drops every null field from the
 * output.
 */
package com.evberex.communicationsuite.models.settings.responses.users;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class UserDataResponse implements Serializable{

	private static final long serialVersionUID = -279181546014945718L;

	@JsonProperty("result")
	private String result;
	
	@JsonProperty("profile")
	private UserProfileResponse profile;
	
	@JsonProperty("extensions")
	private List<ExtensionResponse> extensions;
	
	@JsonProperty("tel_numbers")
	private List<TelNumberResponse> telNumbers;
	
	@JsonProperty("affected_fields")
	private List<String> affectedFields;
	
	@JsonProperty("continuing_import")
	private Boolean continuingImport;
	
	/**
	 * Fields without a JsonProperty take their camelCase accessor names as keys, such as editable
	 * and authorizedCompanies, unlike the snake_case keys above.
	 */
	private Integer editable;
	
	@JsonProperty("show_report")
	private Integer showReport;
	
	/**
	 * Each entry is an untyped key-value map, so nothing here checks its keys or value types.
	 */
	private List<Map<String, Object>> authorizedCompanies;
	
	private List<Map<String, Object>> authorizedSites;
	
	private List<Map<String, Object>> authorizedDepartments;
	
}
