/*
 * Mutable serializable cost row tied to a telephone number, created through the Lombok builder,
 * the all-args constructor or the no-args constructor with setters, and read through Lombok
 * getters.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CallNumberCost implements Serializable{

	private static final long serialVersionUID = 6724445441177510495L;
	@Getter
	@Setter
	private String countryCode;
	@Getter @Setter private String areaCode;
	@Getter @Setter private String telNo;
	@Getter @Setter private String description;
	/**
	 * Numeric fields are boxed wrappers, so any value left unset stays null rather than zero.
	 */
	@Getter @Setter private Long count;
	@Getter @Setter private Long callCount;
	@Getter @Setter private Long duration;
	@Getter @Setter private Double cost;
	@Getter @Setter private Integer owner;
	@Getter @Setter private Integer type;
	@Getter @Setter private Integer callDirectionType;
	@Getter @Setter private Integer telNumberCompanyID;
	@Getter @Setter private String telNumberCompanyName;
	@Getter @Setter private String labels;
	@Getter @Setter private String groupId;
}
