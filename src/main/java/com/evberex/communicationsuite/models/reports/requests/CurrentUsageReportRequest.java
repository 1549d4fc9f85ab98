/*
 * Collects the current usage report filters as a Lombok bean over BaseReportRequest: line and
 * tariff filters first, then the job order filters, then 112 usage fields (4 kinds × 7 groups × 4
 * fields). The usage fields are all plain Strings, so a bound can hold either a number text or a
 * column label. Nothing in the class validates the fields or links them to one another.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.TariffeValue;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The current usage report request, filled by CurrentUsageReportRequestMapper on top of the shared
 * fields of BaseReportRequest.
 *
 * The usage filters come in seven numbered groups per kind (internet, voice, SMS and
 * international): the raw text, its parsed bounds (a bound written "[n]" becomes a column label
 * such as "[INT1]") and the X field, set instead of the bounds when the text is "x".
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CurrentUsageReportRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = 8126540394476813289L;

    // Lines
    private List<String> gsmNo;
    private List<Integer> lineType;
    private List<String> gsmNotes;
    /**
     * Both are plain Integers, so a request may carry permanent and excludePermanent together;
     * this class does not reject that.
     */
    private Integer permanent;
    private Integer excludePermanent;
    /**
     * -1 to 4.
     */
    private Integer status;
    /**
     * 1 to 3.
     */
    private Integer dataRecency;
    private Integer forecastWindow;
    private Integer stopLimit;
    private List<Integer> travelStatus;
    private List<Integer> roamingType;
    /**
     * Primitive, so it is false when the JSON leaves it out, and its getter is
     * isSingleLeftDayFilter().
     */
    private boolean singleLeftDayFilter;

    // Tariffs and packages
    private List<TariffeValue> tariffValues;
    private List<TariffeValue> currentTariffValues;
    private List<TariffeValue> currentPackageValues;

    // Job orders of the lines
    private List<Integer> jobDate;
    private List<Integer> processType;
    private List<Integer> jobType;

    // Internet usage
    private String int0;
    private String int0Min;
    private String int0Max;
    private String int0X;
    private String int1;
    private String int1Min;
    private String int1Max;
    private String int1X;
    private String int2;
    private String int2Min;
    private String int2Max;
    private String int2X;
    private String int3;
    private String int3Min;
    private String int3Max;
    private String int3X;
    private String int4;
    private String int4Min;
    private String int4Max;
    private String int4X;
    private String int5;
    private String int5Min;
    private String int5Max;
    private String int5X;
    /**
     * Group 6 is the last. Adding a group means four new fields and shifts every later parameter
     * of the all-arguments constructor.
     */
    private String int6;
    private String int6Min;
    private String int6Max;
    private String int6X;

    // Voice usage
    private String voice0;
    private String voice0Min;
    private String voice0Max;
    private String voice0X;
    private String voice1;
    private String voice1Min;
    private String voice1Max;
    private String voice1X;
    private String voice2;
    private String voice2Min;
    private String voice2Max;
    private String voice2X;
    private String voice3;
    private String voice3Min;
    private String voice3Max;
    private String voice3X;
    private String voice4;
    private String voice4Min;
    private String voice4Max;
    private String voice4X;
    private String voice5;
    private String voice5Min;
    private String voice5Max;
    private String voice5X;
    private String voice6;
    private String voice6Min;
    private String voice6Max;
    private String voice6X;

    // SMS usage
    private String sms0;
    private String sms0Min;
    private String sms0Max;
    private String sms0X;
    private String sms1;
    private String sms1Min;
    private String sms1Max;
    private String sms1X;
    private String sms2;
    private String sms2Min;
    private String sms2Max;
    private String sms2X;
    private String sms3;
    private String sms3Min;
    private String sms3Max;
    private String sms3X;
    private String sms4;
    private String sms4Min;
    private String sms4Max;
    private String sms4X;
    private String sms5;
    private String sms5Min;
    private String sms5Max;
    private String sms5X;
    private String sms6;
    private String sms6Min;
    private String sms6Max;
    private String sms6X;

    // International usage
    private String intl0;
    private String intl0Min;
    private String intl0Max;
    private String intl0X;
    private String intl1;
    private String intl1Min;
    private String intl1Max;
    private String intl1X;
    private String intl2;
    private String intl2Min;
    private String intl2Max;
    private String intl2X;
    private String intl3;
    private String intl3Min;
    private String intl3Max;
    private String intl3X;
    private String intl4;
    private String intl4Min;
    private String intl4Max;
    private String intl4X;
    private String intl5;
    private String intl5Min;
    private String intl5Max;
    private String intl5X;
    /**
     * With these last four, the all-arguments constructor takes 130 parameters in declaration
     * order: 18 line, tariff and job fields plus 112 usage fields.
     */
    private String intl6;
    private String intl6Min;
    private String intl6Max;
    private String intl6X;
}
