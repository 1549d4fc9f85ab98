/*
 * Describes one dashboard widget as a serializable Lombok bean: its display settings, the series
 * it plots and its category labels. Jackson exposes most fields under their own names, renames a
 * few, and hides the graphic type and creation audit data.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class DashboardItem implements Serializable {
	
	private static final long serialVersionUID = -4574867642801901352L;
	
	private Long itemId;
	
	@JsonIgnore
	private String graphicType;
	
	private Integer period;
	
	@JsonProperty(value = "Loading")
	private Boolean loading;
	
	@JsonProperty(value = "display_unit")
	private String displayUnit;
	
	private List<DashboardSeries> series;
	
	private String description;
	
	private List<String> categories;
	
	private String title;
	
	/**
	 * valueType goes out under the JSON key value.
	 */
	@JsonProperty(value = "value")
	private Integer valueType;
	
	private Integer order;
	
	@JsonIgnore
	private Long createUserId;
	
	@JsonIgnore
	private Date createDate;
	
	/**
	 * lastRunTime and startDate appear in JSON only when set.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "LastRunTime")
	private String lastRunTime;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	private String startDate;
	
}
