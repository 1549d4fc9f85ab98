/*
 * Serializable settings record whose fields Jackson maps to and from snake_case JSON keys, with
 * Lombok generating accessors, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PbxInfo implements Serializable {

	/**
	 * Java deserialization accepts stored instances only while this value stays the same.
	 */
	private static final long serialVersionUID = -4756079616249254064L;
	
	@JsonProperty("pbx_id")
	private Long pbxId;
	
	@JsonProperty("pbx_name")
	private String pbxName;
	
	/**
	 * Field names differ from their JSON keys, so renaming these fields leaves the JSON format
	 * unchanged.
	 */
	@JsonProperty("work_hour_start")
	private String controlTimeBegin;
	
	@JsonProperty("work_hour_end")
	private String controlTimeEnd;
	
	@JsonProperty("control_interval")
	private Integer controlInterval;
	
	@JsonProperty("time_offset")
	private Integer timeOffSet;
	
	@JsonProperty("work_days")
	private String workDays;
	
	@JsonProperty("control_weekend")
	private Integer controlWeekends;
	
	/**
	 * Left out of output when null.
	 */
	@JsonInclude(Include.NON_EMPTY)
	@JsonProperty("connection_properties")
	private ConnectionProperties connectionProperties;
	
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("edit")
	private Integer edit;
	
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("notes")
	private String notes;
	
	/**
	 * NON_NULL still writes an empty list as [].
	 */
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("cdr_patterns")
	private List<CDRPatterns> cdrPatterns;
	
	@JsonProperty("cdr_columns")
	private String cdrColumns;
	
	@JsonProperty("uploader_params")
	private CDRUploaderParameters uploaderParams;
	
	/**
	 * Jackson neither reads nor writes this field, so only code can set it.
	 */
	@JsonIgnore
	private String uploaderParamString;
}
