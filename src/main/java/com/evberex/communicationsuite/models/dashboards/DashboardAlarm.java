/*
 * Holds one alarm rule for a dashboard series as a serializable Lombok bean. Jackson renames most
 * fields to snake_case JSON keys and keeps the series id, recipient strings and error map out of
 * JSON.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DashboardAlarm implements Serializable{
	
	private static final long serialVersionUID = -5255706140328722632L;
	
	@JsonProperty(value = "id")
	private Long id;
	
	@JsonIgnore
	private Integer dashboardSeriesId;
	
	@JsonProperty(value = "level")
	private Integer level;
	
	/**
	 * levelText is written to JSON only when it is non-null.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "levelText")
	private String levelText;
	
	@JsonProperty(value = "alarm_inspection")
	private Integer alarmInspectionTime;
	
	@JsonIgnore
	private String email;
	
	@JsonIgnore
	private String toJsonUsers;
	
	@JsonProperty(value = "limit")
	private String limitValue;
	
	/**
	 * The JSON keys create_alarm and exit_alarm map to waitPeriod and resetPeriod, so renaming a
	 * field does not change the wire name.
	 */
	@JsonProperty(value = "create_alarm")
	private Integer waitPeriod;
	
	@JsonProperty(value = "exit_alarm")
	private Integer resetPeriod;
	
	@JsonProperty(value = "title")
	private String messageSubject;
	
	@JsonProperty(value = "message")
	private String messageBody;
	
	@JsonProperty(value = "control_start_time")
	private String controlStartTime;
	
	@JsonProperty(value = "control_end_time")
	private String controlEndTime;
	
	@JsonProperty(value = "control_days")
	private String controlDays;
	
	/**
	 * Each channel is a string-to-string map, serialized as a JSON array of objects.
	 */
	@JsonProperty(value = "channels")
	private ArrayList<Map<String,String>> channelList;
	
	
	@JsonIgnore
	private String notificationToInfo;
	
	@JsonIgnore
	private HashMap<Object, Object> errors = new HashMap<Object, Object>();
	
}
