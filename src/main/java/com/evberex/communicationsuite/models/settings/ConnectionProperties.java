/*
 * Connection settings (address, username, password, version) carried as JSON, with each null field
 * omitted on write; Lombok generates accessors, a builder and constructors.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
@AllArgsConstructor
@Builder
public class ConnectionProperties implements Serializable{
	private static final long serialVersionUID = -3988711704102275142L;
	
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("address")
	private String address;
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("username")
	private String username;
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("password")
	private String password;
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("version")
	private String version;
	@JsonIgnore
	@JsonProperty("pbxName")
	private String pbxName;
	
}
