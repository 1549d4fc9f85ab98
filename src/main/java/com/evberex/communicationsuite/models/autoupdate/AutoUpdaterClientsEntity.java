/*
 * Holds an auto-updater client record whose JSON form is shaped by Jackson annotations, with
 * Lombok supplying accessors, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.autoupdate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter

@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AutoUpdaterClientsEntity implements Serializable{
	private static final long serialVersionUID = 3054501440067836289L;
	
	private Integer id ;
	@JsonProperty("client_name")
	private String clientName;
	/**
	 * Jackson writes this byte array, as base64 text by default, only when it is non-null;
	 * alarmEmailJson follows the same rule.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private byte[] password;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String alarmEmailJson;
	@JsonProperty("last_seen")
	private String lastSeenDateTime;
	/**
	 * Left out of JSON entirely; the list exposed as valid_companies is a separate field.
	 */
	@JsonIgnore
	private String validCompanies;
	@JsonProperty("valid_companies")
	private ArrayList<Map> companyList;
	
}
