/*
 * Grid row extending ReportModel through @SuperBuilder. Every date, time and duration arrives as
 * formatted text, so nothing here computes or checks them, and sorting by these fields compares
 * strings.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.evberex.communicationsuite.models.dto.ReportModel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the user logins (usage time) grid: a user's login day with its working hours and
 * online/offline times. Field names are the column values of the report metadata.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class UserLoginsListResponse extends ReportModel implements Serializable {

    private static final long serialVersionUID = -2703967106624158370L;

    /**
     * The only numeric field; the rest are display strings with no JSON annotations, so their keys
     * follow the Lombok accessors.
     */
    private Integer userId;
    private String name;
    private String title;
    private String site;
    private String department;
    private String loginDate;
    private String workingHours;
    private String firstLoginTime;
    private String lastLogoutTime;
    private String totalTime;
    private String workingOnlineTime;
    private String offHoursOnlineTime;
    private String workingInOffline;
}
