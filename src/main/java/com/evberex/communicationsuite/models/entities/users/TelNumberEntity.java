/*
 * Holds one telephone number with its description, label, usage limits and tariff details, mapped
 * to and from JSON through Jackson. Lombok generates the accessors, the builder and both
 * constructors. Fields without @JsonProperty use their Java names as JSON keys.
 */
package com.evberex.communicationsuite.models.entities.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Builder
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TelNumberEntity implements Serializable {

	private static final long serialVersionUID = -4627112262481474407L;
	@JsonProperty("COUNTRYCODE")
	private Integer countryCode;

	@JsonProperty("AREACODE")
	private Integer areaCode;

	@JsonProperty("TELNO")
	private Long telNo;

	@JsonProperty("TYPE")
	private Integer type;

	@JsonProperty("TMPTYPE")
	private Integer tmpType;

	@JsonProperty("DESCRIPTION")
	private String description;

	private String label;

	private Integer labelCount;

	/**
	 * userId is never read from or written to JSON and is set only in code.
	 */
	@JsonIgnore
	private Integer userId;

	private String lineType;

	private String billDate;

	@JsonProperty("min_data")
	private Integer minData;

	@JsonProperty("max_data")
	private Integer maxData;

	@JsonProperty("data_limit")
	private Integer dataLimit;

	@JsonProperty("voice_limit")
	private Integer voiceLimit;

	@JsonProperty("domestic_cost_limit")
	private Integer domesticCostLimit;

	/**
	 * The JSON key must stay spelled exactly as written, or the tariff id list will not bind to
	 * this field.
	 */
	@JsonProperty("perminant_tariff_id")
	private List<Integer> permanentTariffIds;

	private String tariffId;

	private String tariffName;

	private String notes;

	/**
	 * The five force flags are primitive booleans, so each is false when the JSON key is absent.
	 */
	private boolean minDataForce;

	private boolean maxDataForce;

	private boolean domesticCostForce;

	private boolean voiceLimitForce;

	private boolean dataLimitForce;

}
