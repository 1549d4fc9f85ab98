/*
 * Holds one port's settings, such as its phone, voice-recording channel and path, alarm
 * thresholds, last CDR time and bound port. It is Jackson-mapped and Java-serializable, and Lombok
 * supplies its accessors, builder and constructors.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PortInfo implements Serializable{

	private static final long serialVersionUID = -8769986905213628071L;

	private Long portId;

	/**
	 * This is the only field renamed in JSON, to "trunk", and the only one with a per-field
	 * NON_NULL rule; every other field keeps its Java name.
	 */
	@JsonProperty("trunk")
	@JsonInclude(Include.NON_NULL)
	private String portNo;

	private Integer portAreaCode;

	private String description;

	private String countryCode;

	private Integer companyId;

	private Integer siteId;

	private Integer priceGroupId;

	private String portPhone;

    private String status;

    private Integer boundGsmShortCutGroup;

	private Integer vrId;

	private String vrChannel;
	
	private String vrPath;

	private Integer durationDelay;

	private Integer usageAlarmPeriod;

	private Integer usageAlarmAverage;
	
	private String lastCdrTime;

	private Short errorType;
	
	private Integer pbxId;
	
	private Short callDirTypeSource;
	
	/**
	 * The all-args constructor ends with this field because it follows declaration order.
	 */
	private Long boundPortId;
}
