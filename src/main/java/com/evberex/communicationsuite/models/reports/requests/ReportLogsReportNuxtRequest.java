/*
 * Holds the access log report filters as a Lombok bean over BaseReportRequest. The text filters
 * are lists, and the duration and response length filters are ValueFilters ranges.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.ValueFilters;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The access log report request of the Nuxt pages, filled by ReportLogsRequestNuxtMapper on top
 * of the shared fields of BaseReportRequest. Text filters starting with "!" exclude the value.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ReportLogsReportNuxtRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = -8402267915730468813L;

    private List<String> url;
    private List<String> urlParameters;
    private List<String> httpStatus;
    private List<String> response;
    private List<String> ipAddress;
    /**
     * Declared as ArrayList, not List, so the setter and the all-arguments constructor accept only
     * an ArrayList.
     */
    private ArrayList<Integer> logType;
    /**
     * Range filter of the request duration.
     */
    private ValueFilters duration;
    /**
     * Range filter of the response length.
     */
    private ValueFilters length;
    /**
     * 0 for page access logs, 1 for API access logs.
     */
    private Short api;
    /**
     * An Integer, so null is possible besides the values sent.
     */
    private Integer showAllPersonnel;
}
