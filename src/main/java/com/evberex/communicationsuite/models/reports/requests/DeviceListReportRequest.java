/*
 * Carries the parameters of a device list report request as a mutable bean whose fields are all
 * boxed types or lists, so any of them may be left null.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.evberex.communicationsuite.models.reports.DateRange;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * Lombok's all-arguments constructor takes the fields in declaration order, so reordering, adding
 * or removing a field changes its signature for every caller.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DeviceListReportRequest implements ReportRequest, Serializable {
	/**
	 * With this value unchanged, instances serialized earlier still deserialize after compatible
	 * changes such as added fields; changing it makes them fail with InvalidClassException.
	 */
	@Serial
	private static final long serialVersionUID = 4614006404802655490L;

	private List<String> deviceNames;
	private List<Integer> deviceModels;
	private Short deviceCondition;
	private Integer orderColumnIndex;
	private String orderSortKeyword;
	private Integer start;
	private Integer length;
	private Integer viewerUserId;
	private Integer subscribers;
	private Integer top;
	private List<Integer> companies;
	private List<String> companySrc;
	private List<Integer> sites;
	private List<String> siteSrc;
	private List<Integer> departments;
	private List<String> departmentSrc;
	private List<Integer> users;
	private List<String> userSrc;
	private List<String> extensions;
	private Integer t1DateType;
	private String t1DateStart;
	private String t1DateEnd;
	private Integer t1DeltaParameter;
	private Integer t1TimeUnit;
	private List<DateRange> t1DateRanges;
	private Integer t2DateType;
	private String t2DateStart;
	private String t2DateEnd;
	private Integer t2DeltaParameter;
	private Integer t2TimeUnit;
	private List<DateRange> t2DateRanges;
	/**
	 * Jackson accepts either "new_model_id" or "deviceModelId" when reading JSON, but writes only
	 * "deviceModelId".
	 */
	@JsonAlias("new_model_id")
	private Integer deviceModelId;
	/**
	 * Jackson reads "device_id" as well as "deviceId" into this field, but writes only "deviceId".
	 */
	@JsonAlias("device_id")
	private Integer deviceId;
	private Integer favouriteReportId;
	private Integer row;
	private String unitCount;
	private String unitMin;
	private String unitMax;
	private Boolean companyNameTrim;
	private Integer t1StartType;
	private Integer t1EndType;
	private Integer t1StartDelta;
	private Integer t1EndDelta;
	private Integer t1StartUnit;
	private Integer t1EndUnit;
	private Integer t2StartType;
	private Integer t2EndType;
	private Integer t2StartDelta;
	private Integer t2EndDelta;
	private Integer t2StartUnit;
	private Integer t2EndUnit;
	private List<Integer> sendUsers;

	private Integer alignStart;
	private Integer excludeLastPeriod;
}
