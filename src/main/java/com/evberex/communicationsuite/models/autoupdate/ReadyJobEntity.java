/*
 * Serializable job record with Lombok accessors and builder, mapped to and from JSON under
 * snake_case keys. The no-argument constructor plus per-field setters let Jackson fill an instance
 * on reading, while the builder goes through the all-arguments constructor. Fields marked NON_NULL
 * are left out of the output when null; the other mapped fields are written even when null.
 */
package com.evberex.communicationsuite.models.autoupdate;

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

@Builder
@AllArgsConstructor
@Getter
@NoArgsConstructor
public class ReadyJobEntity implements Serializable {
	/**
	 * Keep this value fixed: changing it makes Java deserialization reject instances serialized
	 * under the old value.
	 */
	private static final long serialVersionUID = 8713493105032821119L;
	
	/**
	 * Omitted from output JSON while null, so a record not yet given an id serializes without a
	 * job_id key.
	 */
	@Setter 
	@JsonInclude(Include.NON_NULL)
	@JsonProperty(value = "job_id")
	private Integer jobId;
	
	@Setter
	@JsonProperty(value = "job_name")
	private String jobName;
	
	@Setter
	@JsonProperty(value = "source_id")
	private Integer sourceId;
	
	@Setter
	@JsonProperty(value = "mode")
	private Short mode;
	
	@Setter 
	@JsonProperty(value = "source_type")
	private Short sourceType;
	
	@Setter
	@JsonProperty(value = "params")	
	private String params;
	
	@Setter
	@JsonProperty(value = "match_json")	
	private String matchJson;
	
	@Setter
	@JsonProperty(value = "match_id")	
	private Integer matchId;
	
	@Setter
	@JsonProperty(value = "source_password")	
	private String sourcePassword;
	
	@Setter
	@JsonProperty(value = "filter")	
	private String filter;
	
	@Setter
	@JsonProperty(value = "status")
	@JsonInclude(Include.NON_NULL)
	private Short status;
	
	@Setter
	@JsonProperty(value = "client")
	@JsonInclude(Include.NON_NULL)
	private String client;
	
	@Setter
	@JsonProperty(value = "type")
	@JsonInclude(Include.NON_NULL)
	private Short type;
	
	@Setter
	@JsonProperty(value = "last_run")
	@JsonInclude(Include.NON_NULL)
	private String lastRun;
	
	@Setter
	@JsonProperty(value = "period")
	@JsonInclude(Include.NON_NULL)
	private Integer period;
	
	@Setter
	@JsonProperty(value = "run_time")
	@JsonInclude(Include.NON_NULL)
	private String runTime;
	
	@Setter
	@JsonProperty(value = "client_id")
	@JsonInclude(Include.NON_NULL)
	private Integer clientId;
	
	/**
	 * The Java name differs from the JSON key: it reads and writes "error", not "errorMessage".
	 */
	@Setter
	@JsonProperty(value = "error")	
	private String errorMessage;
	
	@Setter
	@JsonProperty(value = "duration")	
	private Long duration;
	
	@Setter
	@JsonProperty(value = "last_row_count")	
	private Long lastRowCount;
	
	@Setter
	@JsonProperty(value = "notes")	
	private String notes;
	
	/**
	 * Jackson skips this field both ways, so it is set only through the setter, builder or
	 * constructor.
	 */
	@Setter
	@JsonIgnore
	private String validCompanies;
}
