/*
 * Serves both as the request of the travel reports and forms and as the row read back by the GSM
 * option and info queries, so one Lombok class holds line, organization, travel, report filter and
 * date range fields. @Builder covers only the fields declared here and builds through the
 * all-arguments constructor, so the BaseReportRequest fields of a built object must be set
 * afterwards with setters.
 */
package com.evberex.communicationsuite.models.settings;

import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * GSM lines and travels: the request of the travel reports and travel forms, and a line's
 * organization, description or number as read back by the GSM option and GSM info queries.
 * The t1, t2 and t3 date filters are the travel start, registration and return dates.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationGsm extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = 3148526609517904522L;

    // The line and its owner
    private String gsmNo;
    private String telNumber;
    private String description;
    private Integer lineType;
    private String lineTypeValue;
    private Integer companyId;
    private Integer siteId;
    private Integer departmentId;
    private String employeeRecordNumber;
    private String operator;

    // Organization filters, narrowed to what the user may see
    private List<Integer> companyIds;
    private List<Integer> siteIds;
    private List<Integer> departmentIds;
    private List<Integer> userIds;

    // A travel and its form
    private Integer travelId;
    private List<Integer> travelIds;
    private String requestPageId;
    private List<String> numbers;
    private List<PhoneNumber> phoneNumbers;
    private String start;
    private String end;
    private Integer countryCode;
    private String countryName;
    private String note;
    private String addNote;
    private String jobNote;
    /**
     * Primitive, so it is false unless sent and its getter is isSkipJobNote(); every other flag in
     * the class is a wrapper and may be null.
     */
    private boolean skipJobNote;
    private String denialNote;
    private String travelNotes;
    private String travelStatus;
    /**
     * Carries TravelsNoTokenEntity values for edits, either one entity or a list of them.
     */
    private TravelsNoTokenEntity editEntity;
    private List<TravelsNoTokenEntity> editEntities;

    // Report filters
    private Integer showDetail;
    private String search;
    private List<String> gsmNumber;
    private List<Integer> lineTypes;
    private List<String> destination;
    private List<Short> status;
    private List<TariffeValue> currentTariffValues;
    private List<TariffeValue> orderedTariffs;
    private List<Integer> jobDate;
    private List<Integer> processType;
    private List<Integer> jobType;

    // Count ranges ("min-max" texts) of the company, site and department reports
    private String totalCount;
    private String pending;
    private String refused;
    private String planned;
    private String ongoing;
    private String ended;

    // Days left until the travel: "x-y" or "next n days"
    private String daysLeft;
    private Integer minXDays;
    private Integer maxXDays;
    private Integer comingNDays;

    // Travel duration and trip days, in the whole period and after or before the bill day
    private Boolean sumBased;
    private String durationOp;
    private Integer durationNum;
    private Integer minDuration;
    private Integer maxDuration;
    private String minTravelDay;
    private String maxTravelDay;
    private String tripDayOp;
    private Integer tripDayNum;
    private Integer minTripDay;
    private Integer maxTripDay;
    private String durationOpAfterBill;
    private Integer durationNumAfterBill;
    private String minTravelDayAfterBill;
    private String maxTravelDayAfterBill;
    private String tripDayOpAfterBill;
    private Integer tripDayNumAfterBill;
    private Integer minTripDayAfterBill;
    private Integer maxTripDayAfterBill;
    private Boolean sumBasedBeforeBill;
    private String durationOpBeforeBill;
    private Integer durationNumBeforeBill;
    private String minTravelDayBeforeBill;
    private String maxTravelDayBeforeBill;
    private String tripDayOpBeforeBill;
    private Integer tripDayNumBeforeBill;
    private Integer minTripDayBeforeBill;
    private Integer maxTripDayBeforeBill;

    // Travel start (t1), registration (t2) and return (t3) dates
    private Integer t1DateType;
    private String t1DateStart;
    private String t1DateEnd;
    private List<DateRange> t1DateRanges;
    private Integer t1DeltaParameter;
    private Integer t1TimeUnit;
    private Integer t1StartType;
    private Integer t1EndType;
    private Integer t1StartDelta;
    private Integer t1EndDelta;
    private Integer t1StartUnit;
    private Integer t1EndUnit;
    private Integer t2DateType;
    private String t2DateStart;
    private String t2DateEnd;
    private List<DateRange> t2DateRanges;
    private Integer t2DeltaParameter;
    private Integer t2TimeUnit;
    private Integer t2StartType;
    private Integer t2EndType;
    private Integer t2StartDelta;
    private Integer t2EndDelta;
    private Integer t2StartUnit;
    private Integer t2EndUnit;
    /**
     * The return date range closes the class; being last, it also forms the tail of the
     * all-arguments constructor's parameter list.
     */
    private Integer t3DateType;
    private String t3DateStart;
    private String t3DateEnd;
    private List<DateRange> t3DateRanges;
    private Integer t3DeltaParameter;
    private Integer t3TimeUnit;
    private Integer t3StartType;
    private Integer t3EndType;
    private Integer t3StartDelta;
    private Integer t3EndDelta;
    private Integer t3StartUnit;
    private Integer t3EndUnit;
}
