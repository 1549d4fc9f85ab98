/*
 * Lombok chart-point class extending ReportModel; unlike most report rows it carries no
 * @JsonInclude of its own, and it is serializable with a fixed serialVersionUID. Grouping keys
 * (period parts, organization ids, names) and measured values sit side by side in one flat class.
 */
package com.evberex.communicationsuite.models.entities.reports.bar;

import com.evberex.communicationsuite.models.dto.ReportModel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;
import java.util.Map;

/**
 * One point of a bar or line chart report: the period or organization it belongs to and the
 * measured values.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class BarChartReportEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 1492191771897407615L;

    private Integer year;
    /**
     * Period parts are Short while the order fields beside them are Integer, so the two kinds are
     * set separately.
     */
    private Short month;
    private Integer monthOrder;
    private Short day;
    private Integer orderDays;
    private Integer hourOrder;
    private Short hour;
    private String userName;
    private String type;
    private Integer companyId;
    private String callDirection;
    private Integer scheduleType;
    private Integer siteId;
    private Integer count;
    private Integer userId;
    private Integer departmentId;
    private String causeCodeWithFormat;
    private Integer travelCount;
    private Integer pending;
    private Integer refused;
    private Integer planned;
    private Integer ongoing;
    private Integer ended;
    /**
     * Ratios are Float, counts Integer, durations Long.
     */
    private Float answeredCallRatio;
    private Float missedCallRatio;
    private Float usermissedCallRatio;
    private Float shortAnsweredRatio;
    private Float busyRatio;
    private Float faultRatio;
    private Short dayOfWeek;
    private String siteName;
    private Integer callCount;
    private Long duration;
    /**
     * cost is text here, while billCost, calculatedCost and itemCost are Double.
     */
    private String cost;
    private Integer answeredCount;
    private Integer unansweredCount;
    private Integer notAnsweredCount;
    private Integer shortAnsweredCount;
    private Integer faultCount;
    private Integer busyCount;
    private Integer missedCount;
    private Long answeredDuration;
    private Long unansweredDuration;
    private Long uniquePersonnalCount;
    private String departmentName;
    private String companyName;
    /**
     * billCount is text although its cost is Double.
     */
    private String billCount;
    private Double billCost;
    private Double calculatedDiff;
    private Double calculatedCost;
    private String interCompany;
    private Double itemCost;
    private Double itemDiscountedCost;
    private String domesticCall;
    private String domesticSms;
    private String domesticInternet;
    private String roamingCall;
    private String roamingSms;
    private String roamingInternet;
    private String abroadCall;
    private String abroadSms;
    /**
     * Free-keyed values; the keys are not fixed by this class, and Jackson writes the map as a
     * nested object.
     */
    private Map<String, Object> dynamicValues;
    /**
     * Grand-total map kept apart from dynamicValues.
     */
    private Map<String, Object> grandTotalDynamicValues;
    private String daysAbroad;
    private String dataLimit;
    private String voiceLimit;
    /**
     * Lombok accessors are getRCount and setRCount.
     */
    private Long rCount;
    private Integer yearOrder;
}
