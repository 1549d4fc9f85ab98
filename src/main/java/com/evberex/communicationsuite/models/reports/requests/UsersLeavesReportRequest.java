/*
 * Holds the paging and ordering of the users' leaves list as a Lombok bean over BaseReportRequest.
 * Its all-arguments constructor takes just four fields, in this order: start, length,
 * orderColumnIndex and orderSortKeyword.
 */
package com.evberex.communicationsuite.models.reports.requests;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * The users' leaves list request, filled by UsersLeavesRequestMapper. The organization filters and
 * formatting come from BaseReportRequest; the list pages by start and length.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UsersLeavesReportRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = 2250871466347716105L;

    private Integer start;
    private Integer length;
    private Integer orderColumnIndex;
    private String orderSortKeyword;
}
