/*
 * Holds one row of a time-interval call report: per-period figures (call, leg, answered,
 * unanswered, fault and busy counts, duration, cost and ratios) next to matching total figures,
 * plus labels for the period, parent period, entity and week day. An instance is filled in one of
 * three ways: setters after the no-argument constructor, the all-argument constructor, or the
 * nested builder, whose build() passes every collected value to that constructor in declaration
 * order. No method computes, checks or relates any value, so totals and ratios are stored exactly
 * as the caller supplies them. Counts are Strings, while duration is Long, cost is Double and
 * ratios are Float.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.date;

import java.io.Serializable;

public class TimeIntervalCallEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps the serialized form readable across recompiles. Changing it
	 * makes data serialized earlier fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -8567563504451365437L;
	
	/**
	 * Period labels are plain Strings. No format or ordering is enforced here, so sorting them
	 * compares text, not time.
	 */
	private String parentPeriod;
	private String period;
	/**
	 * A nullable Integer whose meaning this class does not define. Unboxing it to int while it is
	 * unset throws NullPointerException.
	 */
	private Integer flag;
	/**
	 * Counts are kept as text, so any arithmetic needs parsing by the caller. Sorting them as
	 * Strings is lexical: "10" comes before "9".
	 */
	private String callCount;
	private String legCount;
	/**
	 * Units for duration are not fixed by this class. Being a boxed Long, it stays null until set.
	 */
	private Long duration;
	private Double cost;
	private String unansweredCall;
	private String answeredCall;
	
	/**
	 * The total fields mirror the per-period fields with the same types. Nothing here checks that
	 * a total is at least its per-period value or that the two groups agree.
	 */
	private String totalCallCount;
	private String totalLegCount;
	private Long totalDuration;
	private Double totalCost;
	private String totalUnansweredCall;
	private String totalAnsweredCall;
	
	/**
	 * The entity name and its distinct count are independent values. Nothing here checks that the
	 * count matches anything in the other fields.
	 */
	private String entityName;
	private Integer distinctEntityCount;
	
	/**
	 * Held and copied like every other String field, with no special handling anywhere in this
	 * class.
	 */
	private String tmpMonthHolder;
	private String weekDay;
	
	/**
	 * Ratios are stored as Float, about seven significant digits, with no range check. A value
	 * computed elsewhere is kept exactly as passed, so the scale used is set by the caller.
	 */
	private Float unansweredCallRatio;
	private Float totalUnansweredCallRatio;
	private Float answeredCallRatio;
	private Float totalAnsweredCallRatio;
	
	/**
	 * The per-period field is named faultCounts while its total is totalFaultCount. Renaming
	 * either means changing the field, getter, setter, constructor parameter, builder field,
	 * builder method and builder toString together.
	 */
	private String faultCounts;
	private String totalFaultCount;
	
	private Float faultRatio;
	private Float totalFaultRatio;
	
	/**
	 * Busy counts follow the same String-count pattern as the other count fields.
	 */
	private String busyCount;
	private String totalBusyCount;
	
	private Float busyRatio;
	private Float totalBusyRatio;
	
	/**
	 * Each call returns a new builder with all fields null, so separate callers never share
	 * builder state.
	 */
	public static TimeIntervalCallEntityBuilder builder() {
        return new TimeIntervalCallEntityBuilder();
    }

	/**
	 * Getters return the stored value directly, which may be null for any field. Calling code that
	 * unboxes, for example long d = getDuration(), fails while the field is unset.
	 */
	public String getParentPeriod() {
		return parentPeriod;
	}

	public String getPeriod() {
		return period;
	}

	public Integer getFlag() {
		return flag;
	}

	public String getCallCount() {
		return callCount;
	}

	public String getLegCount() {
		return legCount;
	}

	public Long getDuration() {
		return duration;
	}

	public Double getCost() {
		return cost;
	}

	public String getUnansweredCall() {
		return unansweredCall;
	}

	public String getAnsweredCall() {
		return answeredCall;
	}

	public String getTotalCallCount() {
		return totalCallCount;
	}

	public String getTotalLegCount() {
		return totalLegCount;
	}

	public Long getTotalDuration() {
		return totalDuration;
	}

	public Double getTotalCost() {
		return totalCost;
	}

	public String getTotalUnansweredCall() {
		return totalUnansweredCall;
	}

	public String getTotalAnsweredCall() {
		return totalAnsweredCall;
	}

	public String getEntityName() {
		return entityName;
	}

	public Integer getDistinctEntityCount() {
		return distinctEntityCount;
	}

	public String getTmpMonthHolder() {
		return tmpMonthHolder;
	}

	public String getWeekDay() {
		return weekDay;
	}

	public Float getUnansweredCallRatio() {
		return unansweredCallRatio;
	}

	public Float getTotalUnansweredCallRatio() {
		return totalUnansweredCallRatio;
	}

	public Float getAnsweredCallRatio() {
		return answeredCallRatio;
	}

	public Float getTotalAnsweredCallRatio() {
		return totalAnsweredCallRatio;
	}

	public String getFaultCounts() {
		return faultCounts;
	}

	public String getTotalFaultCount() {
		return totalFaultCount;
	}

	public Float getFaultRatio() {
		return faultRatio;
	}

	public Float getTotalFaultRatio() {
		return totalFaultRatio;
	}

	public String getBusyCount() {
		return busyCount;
	}

	public String getTotalBusyCount() {
		return totalBusyCount;
	}

	public Float getBusyRatio() {
		return busyRatio;
	}

	public Float getTotalBusyRatio() {
		return totalBusyRatio;
	}

	/**
	 * Setters overwrite without validation. Instances stay mutable after build(), so a row can be
	 * changed after it is handed on.
	 */
	public void setParentPeriod(String parentPeriod) {
		this.parentPeriod = parentPeriod;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setFlag(Integer flag) {
		this.flag = flag;
	}

	public void setCallCount(String callCount) {
		this.callCount = callCount;
	}

	public void setLegCount(String legCount) {
		this.legCount = legCount;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setCost(Double cost) {
		this.cost = cost;
	}

	public void setUnansweredCall(String unansweredCall) {
		this.unansweredCall = unansweredCall;
	}

	public void setAnsweredCall(String answeredCall) {
		this.answeredCall = answeredCall;
	}

	public void setTotalCallCount(String totalCallCount) {
		this.totalCallCount = totalCallCount;
	}

	public void setTotalLegCount(String totalLegCount) {
		this.totalLegCount = totalLegCount;
	}

	public void setTotalDuration(Long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public void setTotalCost(Double totalCost) {
		this.totalCost = totalCost;
	}

	public void setTotalUnansweredCall(String totalUnansweredCall) {
		this.totalUnansweredCall = totalUnansweredCall;
	}

	public void setTotalAnsweredCall(String totalAnsweredCall) {
		this.totalAnsweredCall = totalAnsweredCall;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setDistinctEntityCount(Integer distinctEntityCount) {
		this.distinctEntityCount = distinctEntityCount;
	}

	public void setTmpMonthHolder(String tmpMonthHolder) {
		this.tmpMonthHolder = tmpMonthHolder;
	}

	public void setWeekDay(String weekDay) {
		this.weekDay = weekDay;
	}

	public void setUnansweredCallRatio(Float unansweredCallRatio) {
		this.unansweredCallRatio = unansweredCallRatio;
	}

	public void setTotalUnansweredCallRatio(Float totalUnansweredCallRatio) {
		this.totalUnansweredCallRatio = totalUnansweredCallRatio;
	}

	public void setAnsweredCallRatio(Float answeredCallRatio) {
		this.answeredCallRatio = answeredCallRatio;
	}

	public void setTotalAnsweredCallRatio(Float totalAnsweredCallRatio) {
		this.totalAnsweredCallRatio = totalAnsweredCallRatio;
	}

	public void setFaultCounts(String faultCounts) {
		this.faultCounts = faultCounts;
	}

	public void setTotalFaultCount(String totalFaultCount) {
		this.totalFaultCount = totalFaultCount;
	}

	public void setFaultRatio(Float faultRatio) {
		this.faultRatio = faultRatio;
	}

	public void setTotalFaultRatio(Float totalFaultRatio) {
		this.totalFaultRatio = totalFaultRatio;
	}

	public void setBusyCount(String busyCount) {
		this.busyCount = busyCount;
	}

	public void setTotalBusyCount(String totalBusyCount) {
		this.totalBusyCount = totalBusyCount;
	}

	public void setBusyRatio(Float busyRatio) {
		this.busyRatio = busyRatio;
	}

	public void setTotalBusyRatio(Float totalBusyRatio) {
		this.totalBusyRatio = totalBusyRatio;
	}

	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public TimeIntervalCallEntity() { }

	/**
	 * Parameters follow field declaration order. Many adjacent parameters share a type, such as
	 * callCount and legCount, both String, so swapping two of them still compiles and silently
	 * stores values in the wrong fields. Calls through the builder avoid this because each value
	 * is set by name.
	 */
	public TimeIntervalCallEntity(String parentPeriod, String period, Integer flag, String callCount, String legCount,
			Long duration, Double cost, String unansweredCall, String answeredCall, String totalCallCount,
			String totalLegCount, Long totalDuration, Double totalCost, String totalUnansweredCall,
			String totalAnsweredCall, String entityName, Integer distinctEntityCount, String tmpMonthHolder,
			String weekDay, Float unansweredCallRatio, Float totalUnansweredCallRatio, Float answeredCallRatio,
			Float totalAnsweredCallRatio, String faultCounts, String totalFaultCount, Float faultRatio,
			Float totalFaultRatio, String busyCount, String totalBusyCount, Float busyRatio, Float totalBusyRatio) {
		// Calls Object's constructor explicitly; Java would insert this call anyway.
		super();
		this.parentPeriod = parentPeriod;
		this.period = period;
		this.flag = flag;
		this.callCount = callCount;
		this.legCount = legCount;
		this.duration = duration;
		this.cost = cost;
		this.unansweredCall = unansweredCall;
		this.answeredCall = answeredCall;
		this.totalCallCount = totalCallCount;
		this.totalLegCount = totalLegCount;
		this.totalDuration = totalDuration;
		this.totalCost = totalCost;
		this.totalUnansweredCall = totalUnansweredCall;
		this.totalAnsweredCall = totalAnsweredCall;
		this.entityName = entityName;
		this.distinctEntityCount = distinctEntityCount;
		this.tmpMonthHolder = tmpMonthHolder;
		this.weekDay = weekDay;
		this.unansweredCallRatio = unansweredCallRatio;
		this.totalUnansweredCallRatio = totalUnansweredCallRatio;
		this.answeredCallRatio = answeredCallRatio;
		this.totalAnsweredCallRatio = totalAnsweredCallRatio;
		this.faultCounts = faultCounts;
		this.totalFaultCount = totalFaultCount;
		this.faultRatio = faultRatio;
		this.totalFaultRatio = totalFaultRatio;
		this.busyCount = busyCount;
		this.totalBusyCount = totalBusyCount;
		this.busyRatio = busyRatio;
		this.totalBusyRatio = totalBusyRatio;
	}
	
	/**
	 * A static nested builder that collects values one at a time before constructing the entity.
	 * It is not Serializable itself. build() may be called repeatedly, and each call yields a new
	 * entity from the builder's current values, so later builder changes do not reach entities
	 * already built.
	 */
	public static class TimeIntervalCallEntityBuilder{
		
		/**
		 * These fields mirror the entity's fields one for one and start as null. Any value never
		 * set reaches the entity as null.
		 */
		private String parentPeriod;
		private String period;
		private Integer flag;
		private String callCount;
		private String legCount;
		private Long duration;
		private Double cost;
		private String unansweredCall;
		private String answeredCall;
		private String totalCallCount;
		private String totalLegCount;
		private Long totalDuration;
		private Double totalCost;
		private String totalUnansweredCall;
		private String totalAnsweredCall;
		private String entityName;
		private Integer distinctEntityCount;
		private String tmpMonthHolder;
		private String weekDay;
		private Float unansweredCallRatio;
		private Float totalUnansweredCallRatio;
		private Float answeredCallRatio;
		private Float totalAnsweredCallRatio;
		private String faultCounts;
		private String totalFaultCount;
		private Float faultRatio;
		private Float totalFaultRatio;
		private String busyCount;
		private String totalBusyCount;
		private Float busyRatio;
		private Float totalBusyRatio;
		
		/**
		 * Package-private, so code outside this package obtains a builder only through
		 * TimeIntervalCallEntity.builder().
		 */
		TimeIntervalCallEntityBuilder() { }
		
		
		/**
		 * Each builder method sets one field and returns the same builder for chaining. Calling
		 * one method twice keeps the last value, for example period("a").period("b") builds with
		 * period "b".
		 */
		public TimeIntervalCallEntityBuilder parentPeriod(String parentPeriod) {
			this.parentPeriod = parentPeriod;
			return this;
		}
		public TimeIntervalCallEntityBuilder period(String period) {
			this.period = period;
			return this;
		}
		/**
		 * Accepts null, which simply leaves or resets the value to unset.
		 */
		public TimeIntervalCallEntityBuilder flag(Integer flag) {
			this.flag = flag;
			return this;
		}
		public TimeIntervalCallEntityBuilder callCount(String callCount) {
			this.callCount = callCount;
			return this;
		}
		public TimeIntervalCallEntityBuilder legCount(String legCount) {
			this.legCount = legCount;
			return this;
		}
		/**
		 * Boxed numeric arguments are stored as given; passing a primitive autoboxes it.
		 */
		public TimeIntervalCallEntityBuilder duration(Long duration) {
			this.duration = duration;
			return this;
		}
		public TimeIntervalCallEntityBuilder cost(Double cost) {
			this.cost = cost;
			return this;
		}
		public TimeIntervalCallEntityBuilder unansweredCall(String unansweredCall) {
			this.unansweredCall = unansweredCall;
			return this;
		}
		public TimeIntervalCallEntityBuilder answeredCall(String answeredCall) {
			this.answeredCall = answeredCall;
			return this;
		}
		/**
		 * The total setters are independent of the per-period setters. Setting callCount does not
		 * fill totalCallCount.
		 */
		public TimeIntervalCallEntityBuilder totalCallCount(String totalCallCount) {
			this.totalCallCount = totalCallCount;
			return this;
		}
		public TimeIntervalCallEntityBuilder totalLegCount(String totalLegCount) {
			this.totalLegCount = totalLegCount;
			return this;
		}
		public TimeIntervalCallEntityBuilder totalDuration(Long totalDuration) {
			this.totalDuration = totalDuration;
			return this;
		}
		public TimeIntervalCallEntityBuilder totalCost(Double totalCost) {
			this.totalCost = totalCost;
			return this;
		}
		public TimeIntervalCallEntityBuilder totalUnansweredCall(String totalUnansweredCall) {
			this.totalUnansweredCall = totalUnansweredCall;
			return this;
		}
		public TimeIntervalCallEntityBuilder totalAnsweredCall(String totalAnsweredCall) {
			this.totalAnsweredCall = totalAnsweredCall;
			return this;
		}
		public TimeIntervalCallEntityBuilder entityName(String entityName) {
			this.entityName = entityName;
			return this;
		}
		public TimeIntervalCallEntityBuilder distinctEntityCount(Integer distinctEntityCount) {
			this.distinctEntityCount = distinctEntityCount;
			return this;
		}
		public TimeIntervalCallEntityBuilder tmpMonthHolder(String tmpMonthHolder) {
			this.tmpMonthHolder = tmpMonthHolder;
			return this;
		}
		public TimeIntervalCallEntityBuilder weekDay(String weekDay) {
			this.weekDay = weekDay;
			return this;
		}
		
		/**
		 * Ratios are taken as Float and are not derived from the counts set on this builder. A
		 * caller that changes counts must supply matching ratios itself.
		 */
		public TimeIntervalCallEntityBuilder unansweredCallRatio(Float unansweredCallRatio) {
			this.unansweredCallRatio = unansweredCallRatio;
			return this;
		}
		public TimeIntervalCallEntityBuilder totalUnansweredCallRatio(Float totalUnansweredCallRatio) {
			this.totalUnansweredCallRatio = totalUnansweredCallRatio;
			return this;
		}
		public TimeIntervalCallEntityBuilder answeredCallRatio(Float answeredCallRatio) {
			this.answeredCallRatio = answeredCallRatio;
			return this;
		}
		public TimeIntervalCallEntityBuilder totalAnsweredCallRatio(Float totalAnsweredCallRatio) {
			this.totalAnsweredCallRatio = totalAnsweredCallRatio;
			return this;
		}
		
		
		/**
		 * Fault and busy values follow the same one-field-per-method pattern as the earlier
		 * setters.
		 */
		public TimeIntervalCallEntityBuilder faultCounts(String faultCounts) {
			this.faultCounts = faultCounts;
			return this;
		}

		public TimeIntervalCallEntityBuilder totalFaultCount(String totalFaultCount) {
			this.totalFaultCount = totalFaultCount;
			return this;
		}

		public TimeIntervalCallEntityBuilder faultRatio(Float faultRatio) {
			this.faultRatio = faultRatio;
			return this;
		}

		public TimeIntervalCallEntityBuilder totalFaultRatio(Float totalFaultRatio) {
			this.totalFaultRatio = totalFaultRatio;
			return this;
		}

		public TimeIntervalCallEntityBuilder busyCount(String busyCount) {
			this.busyCount = busyCount;
			return this;
		}
		
		public TimeIntervalCallEntityBuilder totalBusyCount(String totalBusyCount) {
			this.totalBusyCount = totalBusyCount;
			return this;
		}
		
		public TimeIntervalCallEntityBuilder busyRatio(Float busyRatio) {
			this.busyRatio = busyRatio;
			return this;
		}

		public TimeIntervalCallEntityBuilder totalBusyRatio(Float totalBusyRatio) {
			this.totalBusyRatio = totalBusyRatio;
			return this;
		}
		
		/**
		 * Arguments are positional and must match the constructor's parameter order exactly.
		 * Swapping callCount and legCount here would still compile, because both are String, and
		 * every built row would carry the two counts in each other's fields. A new field must be
		 * added in the same position here and in the constructor.
		 */
		public TimeIntervalCallEntity build() {
			return new TimeIntervalCallEntity( parentPeriod,  period,  flag,  callCount,
					 legCount,  duration,  cost,  unansweredCall,  answeredCall,
					 totalCallCount,  totalLegCount,  totalDuration,  totalCost,
					 totalUnansweredCall,  totalAnsweredCall,  entityName,  distinctEntityCount,
					 tmpMonthHolder,  weekDay,  unansweredCallRatio,  totalUnansweredCallRatio, 
					 answeredCallRatio,  totalAnsweredCallRatio,
					 faultCounts,  totalFaultCount,  faultRatio,  totalFaultRatio,
					 busyCount,  totalBusyCount,  busyRatio,  totalBusyRatio);
		}
		
		/**
		 * Describes the builder's pending values, not a built entity, which helps when logging a
		 * row before build().
		 */
		@Override
		public String toString() {
			// Fields are written in declaration order, and unset ones print as "null". Any field
			// added to the builder must also be added to this string, or it will be missing from
			// log output.
			return "TimeIntervalCallEntity.TimeIntervalCallEntityBuilder(parentPeriod=" + this.parentPeriod
					+ ", period=" + this.period + ", flag=" + this.flag + ", callCount=" + this.callCount
					+ ", legCount=" + this.legCount + ", duration=" + this.duration + ", cost=" + this.cost
					+ ", unansweredCall=" + this.unansweredCall + ", answeredCall=" + this.answeredCall
					+ ", totalCallCount=" + this.totalCallCount + ", totalLegCount=" + this.totalLegCount
					+ ", totalDuration=" + this.totalDuration + ", totalCost=" + this.totalCost
					+ ", totalUnansweredCall=" + this.totalUnansweredCall + ", totalAnsweredCall="
					+ this.totalAnsweredCall + ", entityName=" + this.entityName
					+ ", distinctEntityCount=" + this.distinctEntityCount + ", tmpMonthHolder="
					+ this.tmpMonthHolder + ", weekDay=" + this.weekDay + ", unansweredCallRatio="
					+ this.unansweredCallRatio + ", totalUnansweredCallRatio=" + this.totalUnansweredCallRatio
					+ ", answeredCallRatio=" + this.answeredCallRatio + ", totalAnsweredCallRatio="
					+ this.totalAnsweredCallRatio + ", faultCounts=" + this.faultCounts
					+ ", totalFaultCount=" + this.totalFaultCount + ", faultRatio=" + this.faultRatio 
					+ ", totalFaultRatio=" + this.totalFaultRatio + ", busyCount=" + this.busyCount
					+ ", totalBusyCount=" + this.totalBusyCount + ", busyRatio=" + this.busyRatio
					+ ", totalBusyRatio=" + this.totalBusyRatio 
					+ ")";
		}
		
	}
}
