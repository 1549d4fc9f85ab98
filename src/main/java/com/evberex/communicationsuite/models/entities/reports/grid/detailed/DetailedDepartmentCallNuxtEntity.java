/*
 * Holds one row of a department call report as a flat, mutable set of boxed values that Jackson
 * turns into JSON, with many metrics kept side by side as counts, Float or Double values,
 * preformatted strings, per-detail values and grand totals. Instances come from the no-argument
 * constructor plus setters, from the positional all-arguments constructor, or from builder(),
 * whose generic builder extends ReportModel's builder so inherited and local fields are set in one
 * chain. No value is computed, converted or checked here: every field is stored and returned
 * exactly as given, so the code that fills a row decides whether its counts, ratios and strings
 * agree. dynamicValues can be filled only through its setter, and grandTotalDatePivot lives only
 * in memory because Jackson skips it in both directions.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.evberex.communicationsuite.models.dto.ReportModel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This rule covers every property declared in this class, so a row on which only name and
 * callCount were set serializes to just those two keys from here. A reader of the JSON has to
 * treat a missing key as unset rather than as zero or an empty string. An empty string or an empty
 * map is still written, because only nulls are dropped; datePivot below is the one field with a
 * stricter rule.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DetailedDepartmentCallNuxtEntity extends ReportModel implements Serializable{
	/**
	 * With this value held fixed, Java serialization accepts streams written before or after a
	 * change to the field list. A field absent from an older stream comes back null, and a field
	 * in the stream that the class no longer has is dropped. Changing the number makes every
	 * earlier stream fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = -1671919439596847320L;
	
	/**
	 * Free text with no format rule here; an empty string is kept as is and written to JSON, since
	 * the class-level rule drops only null values.
	 */
	private String name;
	/**
	 * Counts are boxed so that an unset value stays null and is left out of the JSON rather than
	 * showing as 0. Unboxing one that was never set, for example long c = row.getCallCount(),
	 * throws NullPointerException.
	 */
	private Long callCount;
	private Long legCount;
	/**
	 * duration is a String and durationL a Long under nearly the same name; the class links them
	 * in no way, so setting one leaves the other as it was and the two can disagree.
	 */
	private String duration;
	private Long durationL;
	/**
	 * cost is text while costDetail further down is a Double; nothing here converts between them,
	 * so summing or sorting by cost needs either the numeric field or parsing done by the caller.
	 */
	private String cost;
	/**
	 * departmentId is an Integer while organizationId below is a Long, so only the latter can hold
	 * a value above 2,147,483,647; any narrowing into the Integer field happens before the value
	 * reaches this class.
	 */
	private Integer departmentId;
	private String organizationCode;
	/**
	 * missedCount and missedCallCount are separate Integer fields, each with its own accessor pair
	 * and builder method; setting one never touches the other, so callers have to agree on which
	 * one a report fills.
	 */
	private Integer missedCount;
	/**
	 * avgDurationDb keeps a numeric Float next to the String in avgDuration; as a Float, 7f/3 is
	 * stored as 2.3333333 and Jackson writes it with that precision.
	 */
	private Float avgDurationDb;
	private String avgDuration;
	private String avgCost;
	/**
	 * Ratios are Float, which keeps about seven significant digits: 1f/3 is stored and written to
	 * JSON as 0.33333334. The class applies no range or scale, so a value such as 0.25 and one
	 * such as 25.0 are both stored as given.
	 */
	private Float missedCallRatio;
	private Integer unansweredCallCount;
	private Float unansweredCallRatio;
	/**
	 * None of the count and ratio fields is checked against another; as far as this class goes,
	 * answeredCallCount plus unansweredCallCount need not equal callCount, and a ratio need not
	 * match its counts.
	 */
	private Integer answeredCallCount;
	private Float answeredCallRatio;
	private Integer faultCount;
	private Float faultRatio;
	private Integer busyCount;
	private Float busyRatio;
	/**
	 * These two are Double totals kept beside the Integer and Long counts; no average or ratio is
	 * derived from them inside the class.
	 */
	private Double answer10CallSum;
	private Double averageUnansweredTimeSum;
	/**
	 * shortDurationCount is a Long while shortDurationCallCount further down is an Integer; they
	 * are independent fields, as are shortDurationRatio, shortDurationDetail and
	 * shortDurationCallRatioStr.
	 */
	private Long shortDurationCount;
	private Float shortDurationRatio;
	/**
	 * Typed as Object, so Jackson writes whatever value is stored using that value's runtime type.
	 * On reading JSON, an object arrives as a LinkedHashMap, an array as an ArrayList, and a whole
	 * number as Integer, Long or BigInteger by size. For Java serialization the stored value must
	 * itself be Serializable, or writing the row fails with NotSerializableException.
	 */
	private Object organization;
	private String avgResponseTime;
	private Integer missedCallCount;
	private Integer shortDurationCallCount;
	/**
	 * The ...Str fields hold text forms beside the Float ratios; nothing regenerates them when a
	 * ratio setter runs, so calling setMissedCallRatio leaves missedCallRatioStr at its old value
	 * until it is set too.
	 */
	private String shortDurationCallRatioStr;
	private String avgUnansweredTime;
	private String unansweredCallRatioStr;
	private String missedCallRatioStr;
	private String answeredCallRatioStr;
	private String faultRatioStr;
	private String busyRatioStr;
	private Long organizationId;
	/**
	 * uniquePersonnelCount is an Integer, avgDurationPerPersonnel a Float and avgDurationPerPerson
	 * a String; the last two differ by one word in name but share no storage.
	 */
	private Integer uniquePersonnelCount;
	private Float avgDurationPerPersonnel;
	private String avgDurationPerPerson;
	/**
	 * Typed Object despite its name, so after JSON reading it may be an Integer, a Long or some
	 * other JSON-shaped value; callers have to check the runtime type before casting, and Java
	 * serialization needs it to be Serializable.
	 */
	private Object userIdCount;
	/**
	 * A Long and a Double form sit side by side; narrowing a Double such as 12.7 with longValue()
	 * gives 12, so whoever fills both can leave them differing by the dropped fraction.
	 */
	private Long avgDurationPersonnelDetail;
	private Double avgDurationPersonnelDetailD;
	private String detail;
	/**
	 * The ...Detail fields form a second set with its own types, for example legCountDetail as
	 * Long, answeredCountDetail as Integer and costDetail as Double; they share nothing with the
	 * plain fields of similar name, and each defaults to null.
	 */
	private Long legCountDetail;
	private Long callCountDetail;
	private Integer answeredCountDetail;
	private Double avgAnswerCallDetail;
	private Integer missedCountDetail;
	private Integer unansweredCallCountDetail;
	private Double averageUnansweredTimeDetail;
	private Integer shortDurationCountDetail;
	private Integer busyCountDetail;
	private Integer faultCountDetail;
	private Long durationDetail;
	private Double costDetail;
	/**
	 * averageDuration and averageCost are Doubles, unlike the String fields avgDuration and
	 * avgCost; a row can carry both forms at once, and the class keeps them separately.
	 */
	private Double averageDuration;
	private Float shortDurationDetail;
	private Double averageCost;
	private Float answeredCallRatioDetail;
	private Float missedCallRatioDetail;
	private Float unansweredCallRatioDetail;
	private Float busyRatioDetail;
	private Float faultRatioDetail;
	/**
	 * denseRank, rCount and distinctCount are stored exactly as supplied; the class neither sorts
	 * nor groups rows by them.
	 */
	private Integer denseRank;
	/**
	 * Because its accessors are named getRCount and setRCount, Jackson's default bean naming
	 * lowercases the leading capitals together and exposes this property under the key rcount, not
	 * rCount; renaming the field or the accessors changes the JSON key clients see.
	 */
	private Long rCount;
	private Integer distinctCount;
	/**
	 * Grand-total fields sit on the same object as the per-row values and are handled like any
	 * other field; nothing here marks a row as a totals row, other than which fields are non-null.
	 */
	private Long grandTotalCallCount;
	private Long grandTotalLegCount;
	private Integer grandTotalAnsweredCount;
	private Double grandTotalAvgAnsweredCall;
	private Integer grandTotalMissedCount;
	private Integer grandTotalUnansweredCount;
	private Double grandTotalAvgUnansweredTime;
	private Integer grandTotalShortDuration;
	private Integer grandTotalBusyCount;
	private Integer grandTotalFaultCount;
	private Long grandTotalDuration;
	/**
	 * Grand-total averages such as this one and grandTotalAvgPersonnelDuration are Long, while the
	 * per-row averages are Double or Float, so any fraction has to be dropped or rounded before it
	 * is stored here.
	 */
	private Long grandTotalAvgDuration;
	/**
	 * Both grand-total cost values are text, unlike the Double costDetail, so no arithmetic on
	 * them happens in this class.
	 */
	private String grandTotalAvgCost;
	private String grandTotalCost;
	private Integer grandTotalPersonnelCount;
	private Long grandTotalAvgPersonnelDuration;
	/**
	 * Boxed like the rest, so a row without a year omits the key instead of writing 0.
	 */
	private Integer year;
	
	/**
	 * Stricter than the class-level rule: an empty map is dropped as well as null. A datePivot set
	 * to new HashMap<>() produces no datePivot key, whereas an empty dynamicValues map below is
	 * still written as {}.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	private Map<String, Object> datePivot;
	/**
	 * Not a parameter of either constructor and not a builder method, so a row made by builder()
	 * or by the all-arguments constructor has this field null until setDynamicValues is called.
	 */
	private Map<String, Object> dynamicValues;
	
	/**
	 * Ignored by Jackson in both directions: it is never written, and a matching key in incoming
	 * JSON is skipped without error. After a JSON round trip it is therefore null, although the
	 * builder, the all-arguments constructor and the setter all fill it in memory.
	 */
	@JsonIgnore
	private List<Object> grandTotalDatePivot;
	

	/**
	 * Every call returns a fresh builder with all fields null, so values set on one builder never
	 * leak into another.
	 */
	public static DetailedDepartmentCallNuxtEntityBuilder<?, ?> builder() {
		return new DetailedDepartmentCallNuxtEntityBuilderImpl();
	}

	/**
	 * Accessors here return the stored value or reference as it is, with no copy or default, so an
	 * unset field reads as null.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the boxed Long; comparing two rows with == compares references, so two separate Long
	 * values of 500 each are not ==, and equals or longValue() is needed.
	 */
	public Long getCallCount() {
		return this.callCount;
	}

	public Long getLegCount() {
		return this.legCount;
	}

	public String getDuration() {
		return this.duration;
	}

	public Long getDurationL() {
		return this.durationL;
	}

	public String getCost() {
		return this.cost;
	}

	public Integer getDepartmentId() {
		return this.departmentId;
	}

	public String getOrganizationCode() {
		return this.organizationCode;
	}

	public Integer getMissedCount() {
		return this.missedCount;
	}

	/**
	 * Jackson writes this Float in its shortest exact decimal form, so 7f/3 appears as 2.3333333
	 * in the JSON.
	 */
	public Float getAvgDurationDb() {
		return this.avgDurationDb;
	}

	public String getAvgDuration() {
		return this.avgDuration;
	}

	public String getAvgCost() {
		return this.avgCost;
	}

	public Float getMissedCallRatio() {
		return this.missedCallRatio;
	}

	public Integer getUnansweredCallCount() {
		return this.unansweredCallCount;
	}

	public Float getUnansweredCallRatio() {
		return this.unansweredCallRatio;
	}

	public Integer getAnsweredCallCount() {
		return this.answeredCallCount;
	}

	public Float getAnsweredCallRatio() {
		return this.answeredCallRatio;
	}

	public Integer getFaultCount() {
		return this.faultCount;
	}

	public Float getFaultRatio() {
		return this.faultRatio;
	}

	public Integer getBusyCount() {
		return this.busyCount;
	}

	public Float getBusyRatio() {
		return this.busyRatio;
	}

	public Double getAnswer10CallSum() {
		return this.answer10CallSum;
	}

	public Double getAverageUnansweredTimeSum() {
		return this.averageUnansweredTimeSum;
	}

	public Long getShortDurationCount() {
		return this.shortDurationCount;
	}

	public Float getShortDurationRatio() {
		return this.shortDurationRatio;
	}

	/**
	 * The static type is Object, so callers have to test the runtime type, which after JSON
	 * reading is usually a Map or a List for structured input.
	 */
	public Object getOrganization() {
		return this.organization;
	}

	public String getAvgResponseTime() {
		return this.avgResponseTime;
	}

	public Integer getMissedCallCount() {
		return this.missedCallCount;
	}

	public Integer getShortDurationCallCount() {
		return this.shortDurationCallCount;
	}

	public String getShortDurationCallRatioStr() {
		return this.shortDurationCallRatioStr;
	}

	public String getAvgUnansweredTime() {
		return this.avgUnansweredTime;
	}

	public String getUnansweredCallRatioStr() {
		return this.unansweredCallRatioStr;
	}

	public String getMissedCallRatioStr() {
		return this.missedCallRatioStr;
	}

	public String getAnsweredCallRatioStr() {
		return this.answeredCallRatioStr;
	}

	public String getFaultRatioStr() {
		return this.faultRatioStr;
	}

	public String getBusyRatioStr() {
		return this.busyRatioStr;
	}

	public Long getOrganizationId() {
		return this.organizationId;
	}

	public Integer getUniquePersonnelCount() {
		return this.uniquePersonnelCount;
	}

	public Float getAvgDurationPerPersonnel() {
		return this.avgDurationPerPersonnel;
	}

	public String getAvgDurationPerPerson() {
		return this.avgDurationPerPerson;
	}

	/**
	 * Like getOrganization, the result has no fixed type; an instanceof check on Number is needed
	 * before reading it as a number.
	 */
	public Object getUserIdCount() {
		return this.userIdCount;
	}

	public Long getAvgDurationPersonnelDetail() {
		return this.avgDurationPersonnelDetail;
	}

	public Double getAvgDurationPersonnelDetailD() {
		return this.avgDurationPersonnelDetailD;
	}

	public String getDetail() {
		return this.detail;
	}

	public Long getLegCountDetail() {
		return this.legCountDetail;
	}

	public Long getCallCountDetail() {
		return this.callCountDetail;
	}

	public Integer getAnsweredCountDetail() {
		return this.answeredCountDetail;
	}

	public Double getAvgAnswerCallDetail() {
		return this.avgAnswerCallDetail;
	}

	public Integer getMissedCountDetail() {
		return this.missedCountDetail;
	}

	public Integer getUnansweredCallCountDetail() {
		return this.unansweredCallCountDetail;
	}

	public Double getAverageUnansweredTimeDetail() {
		return this.averageUnansweredTimeDetail;
	}

	public Integer getShortDurationCountDetail() {
		return this.shortDurationCountDetail;
	}

	public Integer getBusyCountDetail() {
		return this.busyCountDetail;
	}

	public Integer getFaultCountDetail() {
		return this.faultCountDetail;
	}

	public Long getDurationDetail() {
		return this.durationDetail;
	}

	public Double getCostDetail() {
		return this.costDetail;
	}

	public Double getAverageDuration() {
		return this.averageDuration;
	}

	public Float getShortDurationDetail() {
		return this.shortDurationDetail;
	}

	public Double getAverageCost() {
		return this.averageCost;
	}

	public Float getAnsweredCallRatioDetail() {
		return this.answeredCallRatioDetail;
	}

	public Float getMissedCallRatioDetail() {
		return this.missedCallRatioDetail;
	}

	public Float getUnansweredCallRatioDetail() {
		return this.unansweredCallRatioDetail;
	}

	public Float getBusyRatioDetail() {
		return this.busyRatioDetail;
	}

	public Float getFaultRatioDetail() {
		return this.faultRatioDetail;
	}

	public Integer getDenseRank() {
		return this.denseRank;
	}

	/**
	 * Jackson derives the JSON name rcount from this getter, and setRCount matches the same name,
	 * so reading and writing stay paired under that key.
	 */
	public Long getRCount() {
		return this.rCount;
	}

	public Integer getDistinctCount() {
		return this.distinctCount;
	}

	public Long getGrandTotalCallCount() {
		return this.grandTotalCallCount;
	}

	public Long getGrandTotalLegCount() {
		return this.grandTotalLegCount;
	}

	public Integer getGrandTotalAnsweredCount() {
		return this.grandTotalAnsweredCount;
	}

	public Double getGrandTotalAvgAnsweredCall() {
		return this.grandTotalAvgAnsweredCall;
	}

	public Integer getGrandTotalMissedCount() {
		return this.grandTotalMissedCount;
	}

	public Integer getGrandTotalUnansweredCount() {
		return this.grandTotalUnansweredCount;
	}

	public Double getGrandTotalAvgUnansweredTime() {
		return this.grandTotalAvgUnansweredTime;
	}

	public Integer getGrandTotalShortDuration() {
		return this.grandTotalShortDuration;
	}

	public Integer getGrandTotalBusyCount() {
		return this.grandTotalBusyCount;
	}

	public Integer getGrandTotalFaultCount() {
		return this.grandTotalFaultCount;
	}

	public Long getGrandTotalDuration() {
		return this.grandTotalDuration;
	}

	public Long getGrandTotalAvgDuration() {
		return this.grandTotalAvgDuration;
	}

	public String getGrandTotalAvgCost() {
		return this.grandTotalAvgCost;
	}

	public String getGrandTotalCost() {
		return this.grandTotalCost;
	}

	public Integer getGrandTotalPersonnelCount() {
		return this.grandTotalPersonnelCount;
	}

	public Long getGrandTotalAvgPersonnelDuration() {
		return this.grandTotalAvgPersonnelDuration;
	}

	public Integer getYear() {
		return this.year;
	}

	/**
	 * Returns the stored map itself, so a caller that adds entries changes this row, and an entry
	 * added to a previously empty map makes the key appear in the next serialization.
	 */
	public Map<String, Object> getDatePivot() {
		return this.datePivot;
	}

	/**
	 * Returns the live map, so changes made by the caller show up in this row and in any other
	 * object holding the same map.
	 */
	public Map<String, Object> getDynamicValues() {
		return this.dynamicValues;
	}

	/**
	 * The only way to fill dynamicValues; the reference is stored without copying, so the row and
	 * the caller share the same map from then on.
	 */
	public void setDynamicValues(Map<String, Object> dynamicValues) {
		this.dynamicValues = dynamicValues;
	}

	public List<Object> getGrandTotalDatePivot() {
		return this.grandTotalDatePivot;
	}

	/**
	 * Setters accept any value, null included, and return void; unlike the builder methods they
	 * cannot be chained, and none of them updates a related field.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setCallCount(Long callCount) {
		this.callCount = callCount;
	}

	public void setLegCount(Long legCount) {
		this.legCount = legCount;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Changes only durationL; duration keeps whatever text it held before.
	 */
	public void setDurationL(Long durationL) {
		this.durationL = durationL;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public void setDepartmentId(Integer departmentId) {
		this.departmentId = departmentId;
	}

	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}

	public void setMissedCount(Integer missedCount) {
		this.missedCount = missedCount;
	}

	public void setAvgDurationDb(Float avgDurationDb) {
		this.avgDurationDb = avgDurationDb;
	}

	public void setAvgDuration(String avgDuration) {
		this.avgDuration = avgDuration;
	}

	public void setAvgCost(String avgCost) {
		this.avgCost = avgCost;
	}

	/**
	 * Leaves missedCallRatioStr and missedCallRatioDetail unchanged, so callers that show the text
	 * form must set it separately.
	 */
	public void setMissedCallRatio(Float missedCallRatio) {
		this.missedCallRatio = missedCallRatio;
	}

	public void setUnansweredCallCount(Integer unansweredCallCount) {
		this.unansweredCallCount = unansweredCallCount;
	}

	public void setUnansweredCallRatio(Float unansweredCallRatio) {
		this.unansweredCallRatio = unansweredCallRatio;
	}

	public void setAnsweredCallCount(Integer answeredCallCount) {
		this.answeredCallCount = answeredCallCount;
	}

	public void setAnsweredCallRatio(Float answeredCallRatio) {
		this.answeredCallRatio = answeredCallRatio;
	}

	public void setFaultCount(Integer faultCount) {
		this.faultCount = faultCount;
	}

	public void setFaultRatio(Float faultRatio) {
		this.faultRatio = faultRatio;
	}

	public void setBusyCount(Integer busyCount) {
		this.busyCount = busyCount;
	}

	public void setBusyRatio(Float busyRatio) {
		this.busyRatio = busyRatio;
	}

	public void setAnswer10CallSum(Double answer10CallSum) {
		this.answer10CallSum = answer10CallSum;
	}

	public void setAverageUnansweredTimeSum(Double averageUnansweredTimeSum) {
		this.averageUnansweredTimeSum = averageUnansweredTimeSum;
	}

	public void setShortDurationCount(Long shortDurationCount) {
		this.shortDurationCount = shortDurationCount;
	}

	public void setShortDurationRatio(Float shortDurationRatio) {
		this.shortDurationRatio = shortDurationRatio;
	}

	/**
	 * Accepts any object; Java serialization of the row later succeeds only if this value, and
	 * everything it references, is Serializable.
	 */
	public void setOrganization(Object organization) {
		this.organization = organization;
	}

	public void setAvgResponseTime(String avgResponseTime) {
		this.avgResponseTime = avgResponseTime;
	}

	public void setMissedCallCount(Integer missedCallCount) {
		this.missedCallCount = missedCallCount;
	}

	public void setShortDurationCallCount(Integer shortDurationCallCount) {
		this.shortDurationCallCount = shortDurationCallCount;
	}

	public void setShortDurationCallRatioStr(String shortDurationCallRatioStr) {
		this.shortDurationCallRatioStr = shortDurationCallRatioStr;
	}

	public void setAvgUnansweredTime(String avgUnansweredTime) {
		this.avgUnansweredTime = avgUnansweredTime;
	}

	public void setUnansweredCallRatioStr(String unansweredCallRatioStr) {
		this.unansweredCallRatioStr = unansweredCallRatioStr;
	}

	public void setMissedCallRatioStr(String missedCallRatioStr) {
		this.missedCallRatioStr = missedCallRatioStr;
	}

	public void setAnsweredCallRatioStr(String answeredCallRatioStr) {
		this.answeredCallRatioStr = answeredCallRatioStr;
	}

	public void setFaultRatioStr(String faultRatioStr) {
		this.faultRatioStr = faultRatioStr;
	}

	public void setBusyRatioStr(String busyRatioStr) {
		this.busyRatioStr = busyRatioStr;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	public void setUniquePersonnelCount(Integer uniquePersonnelCount) {
		this.uniquePersonnelCount = uniquePersonnelCount;
	}

	public void setAvgDurationPerPersonnel(Float avgDurationPerPersonnel) {
		this.avgDurationPerPersonnel = avgDurationPerPersonnel;
	}

	public void setAvgDurationPerPerson(String avgDurationPerPerson) {
		this.avgDurationPerPerson = avgDurationPerPerson;
	}

	/**
	 * Stores whatever object is given, such as an Integer or a collection; nothing restricts it to
	 * a number.
	 */
	public void setUserIdCount(Object userIdCount) {
		this.userIdCount = userIdCount;
	}

	public void setAvgDurationPersonnelDetail(Long avgDurationPersonnelDetail) {
		this.avgDurationPersonnelDetail = avgDurationPersonnelDetail;
	}

	public void setAvgDurationPersonnelDetailD(Double avgDurationPersonnelDetailD) {
		this.avgDurationPersonnelDetailD = avgDurationPersonnelDetailD;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setLegCountDetail(Long legCountDetail) {
		this.legCountDetail = legCountDetail;
	}

	public void setCallCountDetail(Long callCountDetail) {
		this.callCountDetail = callCountDetail;
	}

	public void setAnsweredCountDetail(Integer answeredCountDetail) {
		this.answeredCountDetail = answeredCountDetail;
	}

	public void setAvgAnswerCallDetail(Double avgAnswerCallDetail) {
		this.avgAnswerCallDetail = avgAnswerCallDetail;
	}

	public void setMissedCountDetail(Integer missedCountDetail) {
		this.missedCountDetail = missedCountDetail;
	}

	public void setUnansweredCallCountDetail(Integer unansweredCallCountDetail) {
		this.unansweredCallCountDetail = unansweredCallCountDetail;
	}

	public void setAverageUnansweredTimeDetail(Double averageUnansweredTimeDetail) {
		this.averageUnansweredTimeDetail = averageUnansweredTimeDetail;
	}

	public void setShortDurationCountDetail(Integer shortDurationCountDetail) {
		this.shortDurationCountDetail = shortDurationCountDetail;
	}

	public void setBusyCountDetail(Integer busyCountDetail) {
		this.busyCountDetail = busyCountDetail;
	}

	public void setFaultCountDetail(Integer faultCountDetail) {
		this.faultCountDetail = faultCountDetail;
	}

	public void setDurationDetail(Long durationDetail) {
		this.durationDetail = durationDetail;
	}

	public void setCostDetail(Double costDetail) {
		this.costDetail = costDetail;
	}

	public void setAverageDuration(Double averageDuration) {
		this.averageDuration = averageDuration;
	}

	public void setShortDurationDetail(Float shortDurationDetail) {
		this.shortDurationDetail = shortDurationDetail;
	}

	public void setAverageCost(Double averageCost) {
		this.averageCost = averageCost;
	}

	public void setAnsweredCallRatioDetail(Float answeredCallRatioDetail) {
		this.answeredCallRatioDetail = answeredCallRatioDetail;
	}

	public void setMissedCallRatioDetail(Float missedCallRatioDetail) {
		this.missedCallRatioDetail = missedCallRatioDetail;
	}

	public void setUnansweredCallRatioDetail(Float unansweredCallRatioDetail) {
		this.unansweredCallRatioDetail = unansweredCallRatioDetail;
	}

	public void setBusyRatioDetail(Float busyRatioDetail) {
		this.busyRatioDetail = busyRatioDetail;
	}

	public void setFaultRatioDetail(Float faultRatioDetail) {
		this.faultRatioDetail = faultRatioDetail;
	}

	public void setDenseRank(Integer denseRank) {
		this.denseRank = denseRank;
	}

	/**
	 * Pairs with getRCount, so Jackson reads the key rcount into this setter; an incoming key
	 * spelled rCount is treated as a different, unknown property.
	 */
	public void setRCount(Long rCount) {
		this.rCount = rCount;
	}

	public void setDistinctCount(Integer distinctCount) {
		this.distinctCount = distinctCount;
	}

	public void setGrandTotalCallCount(Long grandTotalCallCount) {
		this.grandTotalCallCount = grandTotalCallCount;
	}

	public void setGrandTotalLegCount(Long grandTotalLegCount) {
		this.grandTotalLegCount = grandTotalLegCount;
	}

	public void setGrandTotalAnsweredCount(Integer grandTotalAnsweredCount) {
		this.grandTotalAnsweredCount = grandTotalAnsweredCount;
	}

	public void setGrandTotalAvgAnsweredCall(Double grandTotalAvgAnsweredCall) {
		this.grandTotalAvgAnsweredCall = grandTotalAvgAnsweredCall;
	}

	public void setGrandTotalMissedCount(Integer grandTotalMissedCount) {
		this.grandTotalMissedCount = grandTotalMissedCount;
	}

	public void setGrandTotalUnansweredCount(Integer grandTotalUnansweredCount) {
		this.grandTotalUnansweredCount = grandTotalUnansweredCount;
	}

	public void setGrandTotalAvgUnansweredTime(Double grandTotalAvgUnansweredTime) {
		this.grandTotalAvgUnansweredTime = grandTotalAvgUnansweredTime;
	}

	public void setGrandTotalShortDuration(Integer grandTotalShortDuration) {
		this.grandTotalShortDuration = grandTotalShortDuration;
	}

	public void setGrandTotalBusyCount(Integer grandTotalBusyCount) {
		this.grandTotalBusyCount = grandTotalBusyCount;
	}

	public void setGrandTotalFaultCount(Integer grandTotalFaultCount) {
		this.grandTotalFaultCount = grandTotalFaultCount;
	}

	public void setGrandTotalDuration(Long grandTotalDuration) {
		this.grandTotalDuration = grandTotalDuration;
	}

	public void setGrandTotalAvgDuration(Long grandTotalAvgDuration) {
		this.grandTotalAvgDuration = grandTotalAvgDuration;
	}

	public void setGrandTotalAvgCost(String grandTotalAvgCost) {
		this.grandTotalAvgCost = grandTotalAvgCost;
	}

	public void setGrandTotalCost(String grandTotalCost) {
		this.grandTotalCost = grandTotalCost;
	}

	public void setGrandTotalPersonnelCount(Integer grandTotalPersonnelCount) {
		this.grandTotalPersonnelCount = grandTotalPersonnelCount;
	}

	public void setGrandTotalAvgPersonnelDuration(Long grandTotalAvgPersonnelDuration) {
		this.grandTotalAvgPersonnelDuration = grandTotalAvgPersonnelDuration;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	/**
	 * Stores the caller's map by reference; entries the caller adds later are visible here, and
	 * whether the key is written depends on the map being non-empty at serialization time.
	 */
	public void setDatePivot(Map<String, Object> datePivot) {
		this.datePivot = datePivot;
	}

	/**
	 * Marked ignored, so Jackson never calls this setter while reading JSON; the property can be
	 * filled only by Java code.
	 */
	@JsonIgnore
	public void setGrandTotalDatePivot(List<Object> grandTotalDatePivot) {
		this.grandTotalDatePivot = grandTotalDatePivot;
	}

	/**
	 * Jackson needs this constructor to create the row before calling setters when reading JSON.
	 * It runs ReportModel's no-argument constructor implicitly and leaves every field here null.
	 */
	public DetailedDepartmentCallNuxtEntity() {}

	/**
	 * Arguments are matched by position only, in field order without dynamicValues, so two
	 * neighbors of the same type, such as callCount and legCount (both Long), can be swapped with
	 * no compile error. It calls ReportModel's no-argument constructor implicitly, so inherited
	 * fields stay at that constructor's defaults instead of being set from arguments.
	 */
	public DetailedDepartmentCallNuxtEntity(String name, Long callCount, Long legCount, String duration, Long durationL,
			String cost, Integer departmentId, String organizationCode, Integer missedCount, Float avgDurationDb,
			String avgDuration, String avgCost, Float missedCallRatio, Integer unansweredCallCount,
			Float unansweredCallRatio, Integer answeredCallCount, Float answeredCallRatio, Integer faultCount,
			Float faultRatio, Integer busyCount, Float busyRatio, Double answer10CallSum,
			Double averageUnansweredTimeSum, Long shortDurationCount, Float shortDurationRatio, Object organization,
			String avgResponseTime, Integer missedCallCount, Integer shortDurationCallCount,
			String shortDurationCallRatioStr, String avgUnansweredTime, String unansweredCallRatioStr,
			String missedCallRatioStr, String answeredCallRatioStr, String faultRatioStr, String busyRatioStr,
			Long organizationId, Integer uniquePersonnelCount, Float avgDurationPerPersonnel,
			String avgDurationPerPerson, Object userIdCount, Long avgDurationPersonnelDetail,
			Double avgDurationPersonnelDetailD, String detail, Long legCountDetail, Long callCountDetail,
			Integer answeredCountDetail, Double avgAnswerCallDetail, Integer missedCountDetail,
			Integer unansweredCallCountDetail, Double averageUnansweredTimeDetail, Integer shortDurationCountDetail,
			Integer busyCountDetail, Integer faultCountDetail, Long durationDetail, Double costDetail,
			Double averageDuration, Float shortDurationDetail, Double averageCost, Float answeredCallRatioDetail,
			Float missedCallRatioDetail, Float unansweredCallRatioDetail, Float busyRatioDetail,
			Float faultRatioDetail, Integer denseRank, Long rCount, Integer distinctCount, Long grandTotalCallCount,
			Long grandTotalLegCount, Integer grandTotalAnsweredCount, Double grandTotalAvgAnsweredCall,
			Integer grandTotalMissedCount, Integer grandTotalUnansweredCount, Double grandTotalAvgUnansweredTime,
			Integer grandTotalShortDuration, Integer grandTotalBusyCount, Integer grandTotalFaultCount,
			Long grandTotalDuration, Long grandTotalAvgDuration, String grandTotalAvgCost, String grandTotalCost,
			Integer grandTotalPersonnelCount, Long grandTotalAvgPersonnelDuration, Integer year,
			Map<String, Object> datePivot, List<Object> grandTotalDatePivot) {
		this.name = name;
		this.callCount = callCount;
		this.legCount = legCount;
		this.duration = duration;
		this.durationL = durationL;
		this.cost = cost;
		this.departmentId = departmentId;
		this.organizationCode = organizationCode;
		this.missedCount = missedCount;
		this.avgDurationDb = avgDurationDb;
		this.avgDuration = avgDuration;
		this.avgCost = avgCost;
		this.missedCallRatio = missedCallRatio;
		this.unansweredCallCount = unansweredCallCount;
		this.unansweredCallRatio = unansweredCallRatio;
		this.answeredCallCount = answeredCallCount;
		this.answeredCallRatio = answeredCallRatio;
		this.faultCount = faultCount;
		this.faultRatio = faultRatio;
		this.busyCount = busyCount;
		this.busyRatio = busyRatio;
		this.answer10CallSum = answer10CallSum;
		this.averageUnansweredTimeSum = averageUnansweredTimeSum;
		this.shortDurationCount = shortDurationCount;
		this.shortDurationRatio = shortDurationRatio;
		this.organization = organization;
		this.avgResponseTime = avgResponseTime;
		this.missedCallCount = missedCallCount;
		this.shortDurationCallCount = shortDurationCallCount;
		this.shortDurationCallRatioStr = shortDurationCallRatioStr;
		this.avgUnansweredTime = avgUnansweredTime;
		this.unansweredCallRatioStr = unansweredCallRatioStr;
		this.missedCallRatioStr = missedCallRatioStr;
		this.answeredCallRatioStr = answeredCallRatioStr;
		this.faultRatioStr = faultRatioStr;
		this.busyRatioStr = busyRatioStr;
		this.organizationId = organizationId;
		this.uniquePersonnelCount = uniquePersonnelCount;
		this.avgDurationPerPersonnel = avgDurationPerPersonnel;
		this.avgDurationPerPerson = avgDurationPerPerson;
		this.userIdCount = userIdCount;
		this.avgDurationPersonnelDetail = avgDurationPersonnelDetail;
		this.avgDurationPersonnelDetailD = avgDurationPersonnelDetailD;
		this.detail = detail;
		this.legCountDetail = legCountDetail;
		this.callCountDetail = callCountDetail;
		this.answeredCountDetail = answeredCountDetail;
		this.avgAnswerCallDetail = avgAnswerCallDetail;
		this.missedCountDetail = missedCountDetail;
		this.unansweredCallCountDetail = unansweredCallCountDetail;
		this.averageUnansweredTimeDetail = averageUnansweredTimeDetail;
		this.shortDurationCountDetail = shortDurationCountDetail;
		this.busyCountDetail = busyCountDetail;
		this.faultCountDetail = faultCountDetail;
		this.durationDetail = durationDetail;
		this.costDetail = costDetail;
		this.averageDuration = averageDuration;
		this.shortDurationDetail = shortDurationDetail;
		this.averageCost = averageCost;
		this.answeredCallRatioDetail = answeredCallRatioDetail;
		this.missedCallRatioDetail = missedCallRatioDetail;
		this.unansweredCallRatioDetail = unansweredCallRatioDetail;
		this.busyRatioDetail = busyRatioDetail;
		this.faultRatioDetail = faultRatioDetail;
		this.denseRank = denseRank;
		this.rCount = rCount;
		this.distinctCount = distinctCount;
		this.grandTotalCallCount = grandTotalCallCount;
		this.grandTotalLegCount = grandTotalLegCount;
		this.grandTotalAnsweredCount = grandTotalAnsweredCount;
		this.grandTotalAvgAnsweredCall = grandTotalAvgAnsweredCall;
		this.grandTotalMissedCount = grandTotalMissedCount;
		this.grandTotalUnansweredCount = grandTotalUnansweredCount;
		this.grandTotalAvgUnansweredTime = grandTotalAvgUnansweredTime;
		this.grandTotalShortDuration = grandTotalShortDuration;
		this.grandTotalBusyCount = grandTotalBusyCount;
		this.grandTotalFaultCount = grandTotalFaultCount;
		this.grandTotalDuration = grandTotalDuration;
		this.grandTotalAvgDuration = grandTotalAvgDuration;
		this.grandTotalAvgCost = grandTotalAvgCost;
		this.grandTotalCost = grandTotalCost;
		this.grandTotalPersonnelCount = grandTotalPersonnelCount;
		this.grandTotalAvgPersonnelDuration = grandTotalAvgPersonnelDuration;
		this.year = year;
		// The map and the list are stored by reference, so the caller and the row share them; a
		// change made through either one is seen by both.
		this.datePivot = datePivot;
		this.grandTotalDatePivot = grandTotalDatePivot;
	}

	/**
	 * super(b) runs first so ReportModel reads its own fields from the same builder; the fields
	 * below are then copied from b. Because b is typed with wildcards, a subclass builder can also
	 * pass through here.
	 */
	protected DetailedDepartmentCallNuxtEntity(DetailedDepartmentCallNuxtEntityBuilder<?, ?> b) {
		super(b);
		this.name = b.name;
		this.callCount = b.callCount;
		this.legCount = b.legCount;
		this.duration = b.duration;
		this.durationL = b.durationL;
		this.cost = b.cost;
		this.departmentId = b.departmentId;
		this.organizationCode = b.organizationCode;
		this.missedCount = b.missedCount;
		this.avgDurationDb = b.avgDurationDb;
		this.avgDuration = b.avgDuration;
		this.avgCost = b.avgCost;
		this.missedCallRatio = b.missedCallRatio;
		this.unansweredCallCount = b.unansweredCallCount;
		this.unansweredCallRatio = b.unansweredCallRatio;
		this.answeredCallCount = b.answeredCallCount;
		this.answeredCallRatio = b.answeredCallRatio;
		this.faultCount = b.faultCount;
		this.faultRatio = b.faultRatio;
		this.busyCount = b.busyCount;
		this.busyRatio = b.busyRatio;
		this.answer10CallSum = b.answer10CallSum;
		this.averageUnansweredTimeSum = b.averageUnansweredTimeSum;
		this.shortDurationCount = b.shortDurationCount;
		this.shortDurationRatio = b.shortDurationRatio;
		this.organization = b.organization;
		this.avgResponseTime = b.avgResponseTime;
		this.missedCallCount = b.missedCallCount;
		this.shortDurationCallCount = b.shortDurationCallCount;
		this.shortDurationCallRatioStr = b.shortDurationCallRatioStr;
		this.avgUnansweredTime = b.avgUnansweredTime;
		this.unansweredCallRatioStr = b.unansweredCallRatioStr;
		this.missedCallRatioStr = b.missedCallRatioStr;
		this.answeredCallRatioStr = b.answeredCallRatioStr;
		this.faultRatioStr = b.faultRatioStr;
		this.busyRatioStr = b.busyRatioStr;
		this.organizationId = b.organizationId;
		this.uniquePersonnelCount = b.uniquePersonnelCount;
		this.avgDurationPerPersonnel = b.avgDurationPerPersonnel;
		this.avgDurationPerPerson = b.avgDurationPerPerson;
		this.userIdCount = b.userIdCount;
		this.avgDurationPersonnelDetail = b.avgDurationPersonnelDetail;
		this.avgDurationPersonnelDetailD = b.avgDurationPersonnelDetailD;
		this.detail = b.detail;
		this.legCountDetail = b.legCountDetail;
		this.callCountDetail = b.callCountDetail;
		this.answeredCountDetail = b.answeredCountDetail;
		this.avgAnswerCallDetail = b.avgAnswerCallDetail;
		this.missedCountDetail = b.missedCountDetail;
		this.unansweredCallCountDetail = b.unansweredCallCountDetail;
		this.averageUnansweredTimeDetail = b.averageUnansweredTimeDetail;
		this.shortDurationCountDetail = b.shortDurationCountDetail;
		this.busyCountDetail = b.busyCountDetail;
		this.faultCountDetail = b.faultCountDetail;
		this.durationDetail = b.durationDetail;
		this.costDetail = b.costDetail;
		this.averageDuration = b.averageDuration;
		this.shortDurationDetail = b.shortDurationDetail;
		this.averageCost = b.averageCost;
		this.answeredCallRatioDetail = b.answeredCallRatioDetail;
		this.missedCallRatioDetail = b.missedCallRatioDetail;
		this.unansweredCallRatioDetail = b.unansweredCallRatioDetail;
		this.busyRatioDetail = b.busyRatioDetail;
		this.faultRatioDetail = b.faultRatioDetail;
		this.denseRank = b.denseRank;
		this.rCount = b.rCount;
		this.distinctCount = b.distinctCount;
		this.grandTotalCallCount = b.grandTotalCallCount;
		this.grandTotalLegCount = b.grandTotalLegCount;
		this.grandTotalAnsweredCount = b.grandTotalAnsweredCount;
		this.grandTotalAvgAnsweredCall = b.grandTotalAvgAnsweredCall;
		this.grandTotalMissedCount = b.grandTotalMissedCount;
		this.grandTotalUnansweredCount = b.grandTotalUnansweredCount;
		this.grandTotalAvgUnansweredTime = b.grandTotalAvgUnansweredTime;
		this.grandTotalShortDuration = b.grandTotalShortDuration;
		this.grandTotalBusyCount = b.grandTotalBusyCount;
		this.grandTotalFaultCount = b.grandTotalFaultCount;
		this.grandTotalDuration = b.grandTotalDuration;
		this.grandTotalAvgDuration = b.grandTotalAvgDuration;
		this.grandTotalAvgCost = b.grandTotalAvgCost;
		this.grandTotalCost = b.grandTotalCost;
		this.grandTotalPersonnelCount = b.grandTotalPersonnelCount;
		this.grandTotalAvgPersonnelDuration = b.grandTotalAvgPersonnelDuration;
		this.year = b.year;
		// Reference copy: building twice from one builder gives two rows sharing the same
		// datePivot map, and changing that map through one row changes the other.
		this.datePivot = b.datePivot;
		// Copied like any other field, so the in-memory row has the list even though JSON output
		// will never include it.
		this.grandTotalDatePivot = b.grandTotalDatePivot;
	}
	
	/**
	 * Fixes the builder's two type parameters to this class, so builder() returns a builder whose
	 * build() yields a DetailedDepartmentCallNuxtEntity and whose chained methods return this
	 * concrete builder.
	 */
	private static final class DetailedDepartmentCallNuxtEntityBuilderImpl
            extends DetailedDepartmentCallNuxtEntityBuilder<DetailedDepartmentCallNuxtEntity, DetailedDepartmentCallNuxtEntityBuilderImpl>{

        /**
         * Private, so code outside this class reaches the concrete builder only through builder().
         */
        private DetailedDepartmentCallNuxtEntityBuilderImpl() {
        }

        /**
         * Returning this lets every setter in the parent builders hand back the concrete builder
         * type, so a chain such as builder().name("x").year(2) type-checks without casts.
         */
        protected DetailedDepartmentCallNuxtEntityBuilderImpl self() {
            return this;
        }

        /**
         * Each call creates a new row from the builder's current values; the builder is not reset,
         * so it can be reused and later calls also see earlier settings.
         */
        public DetailedDepartmentCallNuxtEntity build() {
            return new DetailedDepartmentCallNuxtEntity(this);
        }
    }

    /**
     * C is the type being built and B the builder's own type; binding B to itself lets methods
     * declared here and in ReportModel.ReportModelBuilder return the most specific builder, and
     * lets a subclass of the row extend this builder with extra fields.
     */
    public static abstract class DetailedDepartmentCallNuxtEntityBuilder<C extends DetailedDepartmentCallNuxtEntity, B extends DetailedDepartmentCallNuxtEntityBuilder<C, B>>
            extends ReportModel.ReportModelBuilder<C, B> {
        /**
         * Mirrors the row's fields except serialVersionUID and dynamicValues; each starts null,
         * and a value left unset reaches the row as null and is then left out of the JSON.
         */
        private String name;
        private Long callCount;
        private Long legCount;
        private String duration;
        private Long durationL;
        private String cost;
        private Integer departmentId;
        private String organizationCode;
        private Integer missedCount;
        private Float avgDurationDb;
        private String avgDuration;
        private String avgCost;
        private Float missedCallRatio;
        private Integer unansweredCallCount;
        private Float unansweredCallRatio;
        private Integer answeredCallCount;
        private Float answeredCallRatio;
        private Integer faultCount;
        private Float faultRatio;
        private Integer busyCount;
        private Float busyRatio;
        private Double answer10CallSum;
        private Double averageUnansweredTimeSum;
        private Long shortDurationCount;
        private Float shortDurationRatio;
        private Object organization;
        private String avgResponseTime;
        private Integer missedCallCount;
        private Integer shortDurationCallCount;
        private String shortDurationCallRatioStr;
        private String avgUnansweredTime;
        private String unansweredCallRatioStr;
        private String missedCallRatioStr;
        private String answeredCallRatioStr;
        private String faultRatioStr;
        private String busyRatioStr;
        private Long organizationId;
        private Integer uniquePersonnelCount;
        private Float avgDurationPerPersonnel;
        private String avgDurationPerPerson;
        private Object userIdCount;
        private Long avgDurationPersonnelDetail;
        private Double avgDurationPersonnelDetailD;
        private String detail;
        private Long legCountDetail;
        private Long callCountDetail;
        private Integer answeredCountDetail;
        private Double avgAnswerCallDetail;
        private Integer missedCountDetail;
        private Integer unansweredCallCountDetail;
        private Double averageUnansweredTimeDetail;
        private Integer shortDurationCountDetail;
        private Integer busyCountDetail;
        private Integer faultCountDetail;
        private Long durationDetail;
        private Double costDetail;
        private Double averageDuration;
        private Float shortDurationDetail;
        private Double averageCost;
        private Float answeredCallRatioDetail;
        private Float missedCallRatioDetail;
        private Float unansweredCallRatioDetail;
        private Float busyRatioDetail;
        private Float faultRatioDetail;
        private Integer denseRank;
        private Long rCount;
        private Integer distinctCount;
        private Long grandTotalCallCount;
        private Long grandTotalLegCount;
        private Integer grandTotalAnsweredCount;
        private Double grandTotalAvgAnsweredCall;
        private Integer grandTotalMissedCount;
        private Integer grandTotalUnansweredCount;
        private Double grandTotalAvgUnansweredTime;
        private Integer grandTotalShortDuration;
        private Integer grandTotalBusyCount;
        private Integer grandTotalFaultCount;
        private Long grandTotalDuration;
        private Long grandTotalAvgDuration;
        private String grandTotalAvgCost;
        private String grandTotalCost;
        private Integer grandTotalPersonnelCount;
        private Long grandTotalAvgPersonnelDuration;
        private Integer year;
        /**
         * The map and list given to the builder are kept by reference and passed on unchanged to
         * every row it builds.
         */
        private Map<String, Object> datePivot;
        private List<Object> grandTotalDatePivot;

        /**
         * Implemented by the concrete builder to return itself; the chaining methods use it in
         * place of a cast to B.
         */
        protected abstract B self();

        /**
         * Left abstract so each concrete builder decides which row type to create; here the only
         * implementation calls the protected constructor.
         */
        public abstract C build();

        /**
         * Builder methods store the value, null included, and return self(), so calls can be
         * chained in any order, and a later call for the same field overwrites the earlier value.
         */
        public B name(String name) {
            this.name = name;
            return this.self();
        }

        public B callCount(Long callCount) {
            this.callCount = callCount;
            return this.self();
        }

        public B legCount(Long legCount) {
            this.legCount = legCount;
            return this.self();
        }

        public B duration(String duration) {
            this.duration = duration;
            return this.self();
        }

        /**
         * Sets only durationL; the duration text has to be supplied separately if the row should
         * carry both forms.
         */
        public B durationL(Long durationL) {
            this.durationL = durationL;
            return this.self();
        }

        public B cost(String cost) {
            this.cost = cost;
            return this.self();
        }

        public B departmentId(Integer departmentId) {
            this.departmentId = departmentId;
            return this.self();
        }

        public B organizationCode(String organizationCode) {
            this.organizationCode = organizationCode;
            return this.self();
        }

        public B missedCount(Integer missedCount) {
            this.missedCount = missedCount;
            return this.self();
        }

        public B avgDurationDb(Float avgDurationDb) {
            this.avgDurationDb = avgDurationDb;
            return this.self();
        }

        public B avgDuration(String avgDuration) {
            this.avgDuration = avgDuration;
            return this.self();
        }

        public B avgCost(String avgCost) {
            this.avgCost = avgCost;
            return this.self();
        }

        public B missedCallRatio(Float missedCallRatio) {
            this.missedCallRatio = missedCallRatio;
            return this.self();
        }

        public B unansweredCallCount(Integer unansweredCallCount) {
            this.unansweredCallCount = unansweredCallCount;
            return this.self();
        }

        public B unansweredCallRatio(Float unansweredCallRatio) {
            this.unansweredCallRatio = unansweredCallRatio;
            return this.self();
        }

        public B answeredCallCount(Integer answeredCallCount) {
            this.answeredCallCount = answeredCallCount;
            return this.self();
        }

        public B answeredCallRatio(Float answeredCallRatio) {
            this.answeredCallRatio = answeredCallRatio;
            return this.self();
        }

        public B faultCount(Integer faultCount) {
            this.faultCount = faultCount;
            return this.self();
        }

        public B faultRatio(Float faultRatio) {
            this.faultRatio = faultRatio;
            return this.self();
        }

        public B busyCount(Integer busyCount) {
            this.busyCount = busyCount;
            return this.self();
        }

        public B busyRatio(Float busyRatio) {
            this.busyRatio = busyRatio;
            return this.self();
        }

        public B answer10CallSum(Double answer10CallSum) {
            this.answer10CallSum = answer10CallSum;
            return this.self();
        }

        public B averageUnansweredTimeSum(Double averageUnansweredTimeSum) {
            this.averageUnansweredTimeSum = averageUnansweredTimeSum;
            return this.self();
        }

        public B shortDurationCount(Long shortDurationCount) {
            this.shortDurationCount = shortDurationCount;
            return this.self();
        }

        public B shortDurationRatio(Float shortDurationRatio) {
            this.shortDurationRatio = shortDurationRatio;
            return this.self();
        }

        /**
         * Takes any object; the same Serializable and runtime-type rules that apply to the row's
         * organization field apply to the value passed here.
         */
        public B organization(Object organization) {
            this.organization = organization;
            return this.self();
        }

        public B avgResponseTime(String avgResponseTime) {
            this.avgResponseTime = avgResponseTime;
            return this.self();
        }

        public B missedCallCount(Integer missedCallCount) {
            this.missedCallCount = missedCallCount;
            return this.self();
        }

        public B shortDurationCallCount(Integer shortDurationCallCount) {
            this.shortDurationCallCount = shortDurationCallCount;
            return this.self();
        }

        public B shortDurationCallRatioStr(String shortDurationCallRatioStr) {
            this.shortDurationCallRatioStr = shortDurationCallRatioStr;
            return this.self();
        }

        public B avgUnansweredTime(String avgUnansweredTime) {
            this.avgUnansweredTime = avgUnansweredTime;
            return this.self();
        }

        public B unansweredCallRatioStr(String unansweredCallRatioStr) {
            this.unansweredCallRatioStr = unansweredCallRatioStr;
            return this.self();
        }

        public B missedCallRatioStr(String missedCallRatioStr) {
            this.missedCallRatioStr = missedCallRatioStr;
            return this.self();
        }

        public B answeredCallRatioStr(String answeredCallRatioStr) {
            this.answeredCallRatioStr = answeredCallRatioStr;
            return this.self();
        }

        public B faultRatioStr(String faultRatioStr) {
            this.faultRatioStr = faultRatioStr;
            return this.self();
        }

        public B busyRatioStr(String busyRatioStr) {
            this.busyRatioStr = busyRatioStr;
            return this.self();
        }

        public B organizationId(Long organizationId) {
            this.organizationId = organizationId;
            return this.self();
        }

        public B uniquePersonnelCount(Integer uniquePersonnelCount) {
            this.uniquePersonnelCount = uniquePersonnelCount;
            return this.self();
        }

        public B avgDurationPerPersonnel(Float avgDurationPerPersonnel) {
            this.avgDurationPerPersonnel = avgDurationPerPersonnel;
            return this.self();
        }

        public B avgDurationPerPerson(String avgDurationPerPerson) {
            this.avgDurationPerPerson = avgDurationPerPerson;
            return this.self();
        }

        public B userIdCount(Object userIdCount) {
            this.userIdCount = userIdCount;
            return this.self();
        }

        public B avgDurationPersonnelDetail(Long avgDurationPersonnelDetail) {
            this.avgDurationPersonnelDetail = avgDurationPersonnelDetail;
            return this.self();
        }

        public B avgDurationPersonnelDetailD(Double avgDurationPersonnelDetailD) {
            this.avgDurationPersonnelDetailD = avgDurationPersonnelDetailD;
            return this.self();
        }

        public B detail(String detail) {
            this.detail = detail;
            return this.self();
        }

        public B legCountDetail(Long legCountDetail) {
            this.legCountDetail = legCountDetail;
            return this.self();
        }

        public B callCountDetail(Long callCountDetail) {
            this.callCountDetail = callCountDetail;
            return this.self();
        }

        public B answeredCountDetail(Integer answeredCountDetail) {
            this.answeredCountDetail = answeredCountDetail;
            return this.self();
        }

        public B avgAnswerCallDetail(Double avgAnswerCallDetail) {
            this.avgAnswerCallDetail = avgAnswerCallDetail;
            return this.self();
        }

        public B missedCountDetail(Integer missedCountDetail) {
            this.missedCountDetail = missedCountDetail;
            return this.self();
        }

        public B unansweredCallCountDetail(Integer unansweredCallCountDetail) {
            this.unansweredCallCountDetail = unansweredCallCountDetail;
            return this.self();
        }

        public B averageUnansweredTimeDetail(Double averageUnansweredTimeDetail) {
            this.averageUnansweredTimeDetail = averageUnansweredTimeDetail;
            return this.self();
        }

        public B shortDurationCountDetail(Integer shortDurationCountDetail) {
            this.shortDurationCountDetail = shortDurationCountDetail;
            return this.self();
        }

        public B busyCountDetail(Integer busyCountDetail) {
            this.busyCountDetail = busyCountDetail;
            return this.self();
        }

        public B faultCountDetail(Integer faultCountDetail) {
            this.faultCountDetail = faultCountDetail;
            return this.self();
        }

        public B durationDetail(Long durationDetail) {
            this.durationDetail = durationDetail;
            return this.self();
        }

        public B costDetail(Double costDetail) {
            this.costDetail = costDetail;
            return this.self();
        }

        public B averageDuration(Double averageDuration) {
            this.averageDuration = averageDuration;
            return this.self();
        }

        public B shortDurationDetail(Float shortDurationDetail) {
            this.shortDurationDetail = shortDurationDetail;
            return this.self();
        }

        public B averageCost(Double averageCost) {
            this.averageCost = averageCost;
            return this.self();
        }

        public B answeredCallRatioDetail(Float answeredCallRatioDetail) {
            this.answeredCallRatioDetail = answeredCallRatioDetail;
            return this.self();
        }

        public B missedCallRatioDetail(Float missedCallRatioDetail) {
            this.missedCallRatioDetail = missedCallRatioDetail;
            return this.self();
        }

        public B unansweredCallRatioDetail(Float unansweredCallRatioDetail) {
            this.unansweredCallRatioDetail = unansweredCallRatioDetail;
            return this.self();
        }

        public B busyRatioDetail(Float busyRatioDetail) {
            this.busyRatioDetail = busyRatioDetail;
            return this.self();
        }

        public B faultRatioDetail(Float faultRatioDetail) {
            this.faultRatioDetail = faultRatioDetail;
            return this.self();
        }

        public B denseRank(Integer denseRank) {
            this.denseRank = denseRank;
            return this.self();
        }

        /**
         * Named after the field, unlike the getter, so builder code writes rCount(...) while the
         * JSON key from the row's accessors is rcount.
         */
        public B rCount(Long rCount) {
            this.rCount = rCount;
            return this.self();
        }

        public B distinctCount(Integer distinctCount) {
            this.distinctCount = distinctCount;
            return this.self();
        }

        public B grandTotalCallCount(Long grandTotalCallCount) {
            this.grandTotalCallCount = grandTotalCallCount;
            return this.self();
        }

        public B grandTotalLegCount(Long grandTotalLegCount) {
            this.grandTotalLegCount = grandTotalLegCount;
            return this.self();
        }

        public B grandTotalAnsweredCount(Integer grandTotalAnsweredCount) {
            this.grandTotalAnsweredCount = grandTotalAnsweredCount;
            return this.self();
        }

        public B grandTotalAvgAnsweredCall(Double grandTotalAvgAnsweredCall) {
            this.grandTotalAvgAnsweredCall = grandTotalAvgAnsweredCall;
            return this.self();
        }

        public B grandTotalMissedCount(Integer grandTotalMissedCount) {
            this.grandTotalMissedCount = grandTotalMissedCount;
            return this.self();
        }

        public B grandTotalUnansweredCount(Integer grandTotalUnansweredCount) {
            this.grandTotalUnansweredCount = grandTotalUnansweredCount;
            return this.self();
        }

        public B grandTotalAvgUnansweredTime(Double grandTotalAvgUnansweredTime) {
            this.grandTotalAvgUnansweredTime = grandTotalAvgUnansweredTime;
            return this.self();
        }

        public B grandTotalShortDuration(Integer grandTotalShortDuration) {
            this.grandTotalShortDuration = grandTotalShortDuration;
            return this.self();
        }

        public B grandTotalBusyCount(Integer grandTotalBusyCount) {
            this.grandTotalBusyCount = grandTotalBusyCount;
            return this.self();
        }

        public B grandTotalFaultCount(Integer grandTotalFaultCount) {
            this.grandTotalFaultCount = grandTotalFaultCount;
            return this.self();
        }

        public B grandTotalDuration(Long grandTotalDuration) {
            this.grandTotalDuration = grandTotalDuration;
            return this.self();
        }

        public B grandTotalAvgDuration(Long grandTotalAvgDuration) {
            this.grandTotalAvgDuration = grandTotalAvgDuration;
            return this.self();
        }

        public B grandTotalAvgCost(String grandTotalAvgCost) {
            this.grandTotalAvgCost = grandTotalAvgCost;
            return this.self();
        }

        public B grandTotalCost(String grandTotalCost) {
            this.grandTotalCost = grandTotalCost;
            return this.self();
        }

        public B grandTotalPersonnelCount(Integer grandTotalPersonnelCount) {
            this.grandTotalPersonnelCount = grandTotalPersonnelCount;
            return this.self();
        }

        public B grandTotalAvgPersonnelDuration(Long grandTotalAvgPersonnelDuration) {
            this.grandTotalAvgPersonnelDuration = grandTotalAvgPersonnelDuration;
            return this.self();
        }

        public B year(Integer year) {
            this.year = year;
            return this.self();
        }

        /**
         * Stores the caller's map by reference; rows built afterwards share it, and an empty map
         * here makes those rows omit the datePivot key.
         */
        public B datePivot(Map<String, Object> datePivot) {
            this.datePivot = datePivot;
            return this.self();
        }

        /**
         * Only matters if Jackson is told to deserialize through this builder; on the row itself
         * the annotations on the field and setter already exclude the property.
         */
        @JsonIgnore
        public B grandTotalDatePivot(List<Object> grandTotalDatePivot) {
            this.grandTotalDatePivot = grandTotalDatePivot;
            return this.self();
        }

        /**
         * Lists the builder's current values, starting with whatever the parent builder's toString
         * returns, and then every local field, including grandTotalDatePivot, which JSON output
         * leaves out. Maps and lists are printed through their own toString, so a large datePivot
         * makes this string long.
         */
        public String toString() {
            return "DetailedDepartmentCallNuxtEntity.DetailedDepartmentCallNuxtEntityBuilder(super=" + super.toString()
                    + ", name=" + this.name + ", callCount=" + this.callCount + ", legCount=" + this.legCount
                    + ", duration=" + this.duration + ", durationL=" + this.durationL + ", cost=" + this.cost
                    + ", departmentId=" + this.departmentId + ", organizationCode=" + this.organizationCode
                    + ", missedCount=" + this.missedCount + ", avgDurationDb=" + this.avgDurationDb + ", avgDuration="
                    + this.avgDuration + ", avgCost=" + this.avgCost + ", missedCallRatio=" + this.missedCallRatio
                    + ", unansweredCallCount=" + this.unansweredCallCount + ", unansweredCallRatio="
                    + this.unansweredCallRatio + ", answeredCallCount=" + this.answeredCallCount
                    + ", answeredCallRatio=" + this.answeredCallRatio + ", faultCount=" + this.faultCount
                    + ", faultRatio=" + this.faultRatio + ", busyCount=" + this.busyCount + ", busyRatio="
                    + this.busyRatio + ", answer10CallSum=" + this.answer10CallSum + ", averageUnansweredTimeSum="
                    + this.averageUnansweredTimeSum + ", shortDurationCount=" + this.shortDurationCount
                    + ", shortDurationRatio=" + this.shortDurationRatio + ", organization=" + this.organization
                    + ", avgResponseTime=" + this.avgResponseTime + ", missedCallCount=" + this.missedCallCount
                    + ", shortDurationCallCount=" + this.shortDurationCallCount + ", shortDurationCallRatioStr="
                    + this.shortDurationCallRatioStr + ", avgUnansweredTime=" + this.avgUnansweredTime
                    + ", unansweredCallRatioStr=" + this.unansweredCallRatioStr + ", missedCallRatioStr="
                    + this.missedCallRatioStr + ", answeredCallRatioStr=" + this.answeredCallRatioStr
                    + ", faultRatioStr=" + this.faultRatioStr + ", busyRatioStr=" + this.busyRatioStr
                    + ", organizationId=" + this.organizationId + ", uniquePersonnelCount=" + this.uniquePersonnelCount
                    + ", avgDurationPerPersonnel=" + this.avgDurationPerPersonnel + ", avgDurationPerPerson="
                    + this.avgDurationPerPerson + ", userIdCount=" + this.userIdCount
                    + ", avgDurationPersonnelDetail=" + this.avgDurationPersonnelDetail
                    + ", avgDurationPersonnelDetailD=" + this.avgDurationPersonnelDetailD + ", detail=" + this.detail
                    + ", legCountDetail=" + this.legCountDetail + ", callCountDetail=" + this.callCountDetail
                    + ", answeredCountDetail=" + this.answeredCountDetail + ", avgAnswerCallDetail="
                    + this.avgAnswerCallDetail + ", missedCountDetail=" + this.missedCountDetail
                    + ", unansweredCallCountDetail=" + this.unansweredCallCountDetail
                    + ", averageUnansweredTimeDetail=" + this.averageUnansweredTimeDetail
                    + ", shortDurationCountDetail=" + this.shortDurationCountDetail + ", busyCountDetail="
                    + this.busyCountDetail + ", faultCountDetail=" + this.faultCountDetail + ", durationDetail="
                    + this.durationDetail + ", costDetail=" + this.costDetail + ", averageDuration="
                    + this.averageDuration + ", shortDurationDetail=" + this.shortDurationDetail + ", averageCost="
                    + this.averageCost + ", answeredCallRatioDetail=" + this.answeredCallRatioDetail
                    + ", missedCallRatioDetail=" + this.missedCallRatioDetail + ", unansweredCallRatioDetail="
                    + this.unansweredCallRatioDetail + ", busyRatioDetail=" + this.busyRatioDetail
                    + ", faultRatioDetail=" + this.faultRatioDetail + ", denseRank=" + this.denseRank + ", rCount="
                    + this.rCount + ", distinctCount=" + this.distinctCount + ", grandTotalCallCount="
                    + this.grandTotalCallCount + ", grandTotalLegCount=" + this.grandTotalLegCount
                    + ", grandTotalAnsweredCount=" + this.grandTotalAnsweredCount + ", grandTotalAvgAnsweredCall="
                    + this.grandTotalAvgAnsweredCall + ", grandTotalMissedCount=" + this.grandTotalMissedCount
                    + ", grandTotalUnansweredCount=" + this.grandTotalUnansweredCount + ", grandTotalAvgUnansweredTime="
                    + this.grandTotalAvgUnansweredTime + ", grandTotalShortDuration=" + this.grandTotalShortDuration
                    + ", grandTotalBusyCount=" + this.grandTotalBusyCount + ", grandTotalFaultCount="
                    + this.grandTotalFaultCount + ", grandTotalDuration=" + this.grandTotalDuration
                    + ", grandTotalAvgDuration=" + this.grandTotalAvgDuration + ", grandTotalAvgCost="
                    + this.grandTotalAvgCost + ", grandTotalCost=" + this.grandTotalCost + ", grandTotalPersonnelCount="
                    + this.grandTotalPersonnelCount + ", grandTotalAvgPersonnelDuration="
                    + this.grandTotalAvgPersonnelDuration + ", year=" + this.year + ", datePivot=" + this.datePivot
                    + ", grandTotalDatePivot=" + this.grandTotalDatePivot + ")";
        }
    }


}
