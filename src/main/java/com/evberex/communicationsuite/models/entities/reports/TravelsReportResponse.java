/*
 * Lombok row extending ReportModel for its optional slots. NON_NULL leaves every unset field out
 * of the JSON, so rows that fill different subsets of fields can share the class.
 */
package com.evberex.communicationsuite.models.entities.reports;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the travels reports, also used to build the travel notification mails.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TravelsReportResponse extends ReportModel implements Serializable {

    /**
     * Changing it makes earlier serialized rows unreadable.
     */
    private static final long serialVersionUID = 4419561496771551739L;

    private String gsmNo;
    private Integer tuserId;
    private String email;
    private String locale;
    private String destination;
    private String telNumber;
    private Integer id;
    private String description;
    private Integer siteId;
    private Integer departmentId;
    private Integer companyId;
    private String companyName;
    private String siteName;
    private String departmentName;
    /**
     * firstName is Object, unlike the other names, so Jackson writes whatever value is stored
     * according to its runtime type.
     */
    private Object firstName;
    private String title;
    private Integer userId;
    private Integer writeF;
    private String startDate;
    private String endDate;
    private Integer travelCount;
    private String type;
    private Integer denseRank;
    private Long companyTotalTravelCount;
    private Integer distinctCount;
    /**
     * Status counts are Integer here, while CountsOfReports holds fields of the same names as
     * Long.
     */
    private Integer pending;
    private Integer refused;
    private Integer planned;
    private Integer ongoing;
    private Integer ended;
    /**
     * Object-typed, beside the plain organizationId and organizationCode.
     */
    private Object organization;
    private Long organizationId;
    private String organizationCode;
    /**
     * Lombok accessors are getRCount and setRCount.
     */
    private Long rCount;
    private Long grandTotalTravelCount;
    private String lineType;
    private Integer dayCount;
    private String createUser;
    private String createDate;
    private String approverUser;
    private String appreverDate;
    private String status;
    private String notes;
    private Integer tcount;
    private Integer pendingApproval;
    private String changeTariff;
    /**
     * These day and usage fields are Object, so one field can hold a number or text and is
     * serialized as stored.
     */
    private Object previousDay;
    private Object nextDay;
    private Object daysAfterBill;
    private Object daysBeforeBill;
    private Integer daysLeft;
    private Object dailyInternetUsage;
    private Object roamingInternetUsage;
    private Object deltaRoamingInternetUsage;
    private Object leftInternetUsage;
}
