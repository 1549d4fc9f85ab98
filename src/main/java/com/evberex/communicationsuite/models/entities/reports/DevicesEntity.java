/*
 * Holds descriptive and summary fields for one device row as a mutable serializable bean, with
 * Lombok generating accessors, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DevicesEntity implements Serializable {
	
	private static final long serialVersionUID = -4745418106844025214L;
	
	private String name;
	private String description;
	private String extension;
	private String type;
	private String organization;
	private String modal;
	/**
	 * Both dates are kept as plain strings and are not parsed or validated here.
	 */
	private String lastDate;
	private String firstDate;
	private String location;
	private Long lastId;
	private Short condition;
	private String conditionStr;
	private Long count;
	private Long id;
	private Integer modalId;
	private Integer rowNumber;
	private Integer userId;
	
	private String lastSeenGroup;
	private Short lastSeenGroupId;
}
