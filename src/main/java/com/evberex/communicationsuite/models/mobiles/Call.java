/*
 * Serializable call model that Jackson maps to and from compact JSON keys such as cid, p and num,
 * with extra type and id fields that are omitted from output when null. Two hand-written
 * constructors cover the two duration forms: one sets the long duration and the type, the other
 * sets the Integer mDuration. Both start the organisation lists empty rather than null.
 */
package com.evberex.communicationsuite.models.mobiles;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class Call implements Serializable {
	

	private static final long serialVersionUID = -2436088045852231132L;
	
	/**
	 * The alias repeats the property name, so reading accepts the same single key that writing
	 * uses; the same holds for each short key below.
	 */
	@JsonProperty("UUID")
	@JsonAlias({"UUID"})
	private String uuId; 
	
	@JsonProperty("cid")
	@JsonAlias({"cid"})
	private String callId;
	
	@JsonProperty("p")
	@JsonAlias({"p"})
	private String callerNumber;
	
	@JsonProperty("num")
	@JsonAlias({"num"})
	private String dialedNumber;
	
	@JsonProperty("dr")
	@JsonAlias({"dr"})
	private String direction;
	
	@JsonProperty("da")
	@JsonAlias({"da"})
	private String startDate;
	
	@JsonProperty("de")
	@JsonAlias({"de"})
	private String endDate;
	
	/**
	 * Never read from or written to JSON; only the first constructor, the builder or the setter
	 * fills it, and otherwise it stays 0.
	 */
	@JsonIgnore
	private long duration;
	
	/**
	 * The duration that travels in JSON under du; being an Integer, it stays null when absent,
	 * unlike duration.
	 */
	@JsonProperty("du")
	@JsonAlias({"du"})
	private Integer mDuration;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String type;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer userId;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer companyId;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer siteId;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer departmentId;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<CallOrganisation> callerOrganisations;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<CallOrganisation> dialedOrganisations;
	
	
	
	public Call(String uUIDToSet, 
			String callIdToSet, 
			String callerNumberToSet, 
			String dialedNumberToSet,
			String directionToSet, 
			String startDateToSet, 
			String endDateToSet,
			final long durationToSet, 
			final String typeToSet){
		
		this.uuId = uUIDToSet;
		this.callId = callIdToSet;
		this.callerNumber =callerNumberToSet;
		this.dialedNumber = dialedNumberToSet;
		this.direction = directionToSet;
		this.startDate = startDateToSet;
		this.endDate = endDateToSet;
		this.duration = durationToSet;
		this.type = typeToSet;
		// Empty lists let callers add organisations straight away, and because they are not null
		// they are still written as empty arrays.
		this.callerOrganisations = new ArrayList<>();
		this.dialedOrganisations = new ArrayList<>();
	}
	
	
	public Call(String uUIDToSet, 
			String callIdToSet, 
			String callerNumberToSet, 
			String dialedNumberToSet,
			String directionToSet, 
			String startDateToSet, 
			String endDateToSet,
			final Integer durationToSet){
		
		this.uuId = uUIDToSet;
		this.callId = callIdToSet;
		this.callerNumber =callerNumberToSet;
		this.dialedNumber = dialedNumberToSet;
		this.direction = directionToSet;
		this.startDate = startDateToSet;
		this.endDate = endDateToSet;
		this.mDuration = durationToSet;
		this.callerOrganisations = new ArrayList<>();
		this.dialedOrganisations = new ArrayList<>();
	}

}
