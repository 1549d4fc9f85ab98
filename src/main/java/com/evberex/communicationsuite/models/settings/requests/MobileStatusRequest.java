/*
 * Holds the paging, filter, sort and two time-window parameters of a mobile status report as a
 * mutable Serializable bean that can be used wherever a ReportRequest is expected. Lombok supplies
 * every setter, a getter for each instance field, and both constructors.
 */
package com.evberex.communicationsuite.models.settings.requests;

import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.ReportRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The all-arguments constructor takes the instance fields in declaration order. Reordering the
 * lines below therefore silently shifts which argument fills which of the many Integer fields.
 */
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MobileStatusRequest implements ReportRequest, Serializable {

	private static final long serialVersionUID = 8913774199978395244L;

	@Getter
	private Integer start, length;
	@Getter
	private List<String> gsmNo;
	@Getter
	private List<Integer> companies, sites, departments, users;
	@Getter
	private Integer batteryMin, batteryMax;
	@Getter
	private Integer t1DateType, t1Delta, t1TimeUnit;
	@Getter
	private String t1DateStart, t1DateEnd;
	@Getter
	private Integer t1StartType, t1EndType, t1StartDelta, t1EndDelta, t1StartUnit, t1EndUnit;
	/**
	 * The second time window mirrors the t1 fields one for one, and each group is set and read on
	 * its own.
	 */
	@Getter
	private Integer t2DateType, t2Delta, t2TimeUnit;
	@Getter
	private String t2DateStart, t2DateEnd;
	@Getter
	private Integer t2StartType, t2EndType, t2StartDelta, t2EndDelta, t2StartUnit, t2EndUnit;
	@Getter
	private Integer orderColumnIndex;
	@Getter
	private String orderSortKeyword;
	@Getter
	private Integer viewerId, permissionType;
	@Getter
	private Integer subscribers, ringMin, ringMax, background;
	@Getter
	private Integer cdr;
	@Getter
	private String version;
	@Getter
	private List<DateRange> t1DateRanges, t2DateRanges;
	@Getter
	private Boolean sendWakeUp;
	@Getter
	private Integer alignStart;
	@Getter
	private Integer excludeLastPeriod;

}
