/*
 * Serializable value holder whose getters, setters, builder and both constructors are generated by
 * Lombok; its fields hold per-entry details alongside count, sum and duration totals, all as
 * nullable wrappers or strings.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReportLogs implements Serializable {

	/**
	 * Changing this identifier makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -6303054345219055655L;

	private String fullName;

	private String userName;

	private String recordNumber;

	private String url;

	private String urlParameters;

	private String description;

	private String rights;

	private String apiType;

	private Long duration;

	private String logDate;

	private Long userId;

	private Long id;

	private Boolean hasParameters;

	private String parameter;

	private Integer companyId;

	private Integer siteId;

	private Integer departmentId;

	private String method;
	private String response;

	private String httpStatus;

	private Integer responseSize;

	private String ipAddress;
	private Short api;

	private Long timestamp;

	private String entityName;

	private Long userCount;

	private Long loginCount;

	private Long reportCount;

	private Long exportCount;

	private Long settingsCount;

	private Long updateCount;

	private Long insertCount;

	private Long deleteCount;

	private Long otherCount;

	private Long totalInrowCount;

	private Long rCount;

	private Long userSum;

	private Long loginSum;

	private Long reportSum;

	private Long exportSum;

	private Long settingsSum;
	
	private Long updateSum;

	private Long insertSum;

	private Long deleteSum;

	private Long otherSum;

	private Long totalInrowSum;
	
	private Long operationCount;
	
	private Long maxDuration;
	
	private Long minDuration;

	private Long avgDuration;

	private Long operationSum;
	
	private Long maxDurationSum;
	
	private Long minDurationSum;
	
	private Long avgDurationSum;
	
	private String title;
	
	private String recordNo;
	
	/**
	 * Since a method named setParameter exists, Lombok skips its String setter, so callers pass
	 * raw bytes; the builder and all-args constructor still take a String.
	 */
	public void setParameter(byte[] parameter) throws UnsupportedEncodingException {
		// Malformed byte sequences become replacement characters rather than errors, and a null
		// array throws NullPointerException; UTF-8 is always supported, so the declared exception
		// never arises.
		this.parameter = new String(parameter, "UTF-8");
	}
}
