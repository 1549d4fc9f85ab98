/*
 * Holds one port group's settings as a Jackson-mapped, Java-serializable bean whose getters,
 * setters, builder and both constructors come from Lombok. Several fields are renamed to
 * snake_case JSON keys, and most are left out of the output when null. Details of a single port
 * nest in the portInfo field. The all-args constructor takes its parameters in field declaration
 * order, so reordering fields changes its signature.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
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
public class PortGroups implements Serializable {

	/**
	 * Keep this value fixed across compatible field changes so that serialized instances stay
	 * readable.
	 */
	private static final long serialVersionUID = -1095655841558524538L;

	@JsonProperty("id")
	@JsonInclude(Include.NON_NULL)//if portGroupNo field is null it will not be inserted in serialization result . 
	private Long portGroupNo;

	@JsonProperty("name")
	@JsonInclude(Include.NON_NULL)
	private String portGroupName;

	@JsonProperty("area_code")
	@JsonInclude(Include.NON_NULL)
	private Integer areaCode;

	@JsonProperty("description")
	@JsonInclude(Include.NON_NULL)
	private String description;

	@JsonProperty("country_code")
	@JsonInclude(Include.NON_NULL)
	private String countryCode;

	@JsonProperty("site_id")
	@JsonInclude(Include.NON_NULL)
	private Integer siteId;

	@JsonProperty("price_group_id")
	@JsonInclude(Include.NON_NULL)
	private Integer priceGroupId;

	@JsonProperty("duration_delay")
	@JsonInclude(Include.NON_NULL)
	private Integer durationDelay;

	@JsonInclude(Include.NON_NULL)
	private Integer usageAlarmPeriod;

	@JsonInclude(Include.NON_NULL)
	private Integer usageAlarmAverage;

	@JsonInclude(Include.NON_NULL)
	private Boolean portsAreUnified;
	
	@JsonInclude(Include.NON_NULL)
	private Short callDirTypeSource;

    @JsonInclude(Include.NON_NULL)
    private String status;

    @JsonInclude(Include.NON_NULL)
	private Integer vrId;

    @JsonInclude(Include.NON_NULL)
	private String area;

    @JsonInclude(Include.NON_NULL)
    private Integer companyId;

	@JsonProperty("site_name")
	@JsonInclude(Include.NON_NULL)
	private String site;

	/**
	 * pbxName, pbxId and priceGroupName have no per-field NON_NULL rule, so the mapper's default
	 * inclusion decides whether their null values are written.
	 */
	@JsonProperty("pbx_name")
	private String pbxName;

	@JsonProperty("pbx_id")
	private Integer pbxId;

	@JsonProperty("price_group_name")
	private String priceGroupName;

	/**
	 * Written as a nested object under "portInfo" and omitted when null.
	 */
	@JsonInclude(Include.NON_NULL)
	private PortInfo portInfo;

}
