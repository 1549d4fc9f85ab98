/*
 * Holds one dashboard series as a Lombok bean with getters, setters, a builder and constructors,
 * and can be Java-serialized. Every field carries @JsonIgnore, so Jackson writes none of these
 * properties out.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Series implements Serializable {
	private static final long serialVersionUID = 2795828352158362217L;
	
	/**
	 * Sets only id and name. Every other field stays null, or zero for the int offsets, unlike
	 * with the all-args constructor that Lombok generates.
	 */
	public Series(Long idToSet, String nameToSet){
		id = idToSet;
		name = nameToSet;
	}

	@JsonIgnore
	private Long id;
	
	@JsonIgnore
	private Long dashboardId;
	
	@JsonIgnore
	private String sqlQuery;
	
	@JsonIgnore
	private String sqlQuery2;
	
	@JsonIgnore
	private String sqlQuerySummary;
	
	@JsonIgnore
	private String sqlQuery2Summary;
	
	@JsonIgnore
	private int offset;
	
	@JsonIgnore
	private int offset2;
	
	@JsonIgnore
	private Date lastRunTime;
	
	@JsonIgnore
	private String name;
	
	@JsonIgnore
	private Double color;
	
	@JsonIgnore
	private Long createUserId;
	
	@JsonIgnore
	private Date createdTime;
	
	/**
	 * Data points of this series, each kept as a Values record.
	 */
	@JsonIgnore
	private List<Values> valuesList;

	@JsonIgnore
	private String series_filter;

}
