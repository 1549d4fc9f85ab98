/*
 * Describes a device model by id, group and name, a Lombok bean whose group and name map to the
 * JSON keys device_model_group and device_model_name.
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
public class DeviceModelEntity implements Serializable{
	private static final long serialVersionUID = 7730590466294522885L;
	
	private Integer id;
	@JsonProperty("device_model_group")
	private String group;
	@JsonProperty("device_model_name")
	private String name;
	
	/**
	 * Lombok skips a setter that already exists, so these hand-written setters stand in for
	 * generated ones and repeat the JSON name so Jackson reads the renamed keys.
	 */
	@JsonProperty("device_model_group")
	public void setGroup(String group) {
		this.group = group;
	}
	
	@JsonProperty("device_model_name")
	public void setName(String name) {
		this.name = name;
	}
	
}
