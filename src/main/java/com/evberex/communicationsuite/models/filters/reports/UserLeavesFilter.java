/*
 * Builds the filter fragment for a user leave report from the id lists in a
 * UsersLeavesReportRequest. Unlike the other selectors here, it writes no leading AND, only AND
 * between clauses, so the result can follow WHERE directly. Companies, sites, departments and
 * users are handled in that fixed order, and each is skipped when its list is null or empty. The
 * caller's query must define the aliases S, D and U.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.models.reports.requests.UsersLeavesReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class UserLeavesFilter implements LoggerSupport {
    /**
     * Returns an empty builder when no list is set. Companies [1, 2] with users [9] gives
     * "(S.COMPANYID IN (1,2))  AND (U.USERID IN (9)) ".
     */
    public StringBuilder getWhereClause(UsersLeavesReportRequest request){
        StringBuilder condition = new StringBuilder();
        clauseCompanies(request, condition);
        clauseSites(request, condition);
        clauseDepartments(request, condition);
        clauseUsers(request, condition);
        return condition;
    }

    private void clauseCompanies(UsersLeavesReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            // hasLength on the shared builder tells whether an earlier clause was written, so AND
            // is placed only between clauses. Every clause method repeats this check.
            if(StringUtils.hasLength(condition)) {
                condition.append(" AND ");
            }
            // Ids are turned into text with String.valueOf and joined with commas inside one IN
            // list.
            condition.append("(S.COMPANYID IN (").append(request.getCompanies().stream().map(String::valueOf).collect(Collectors.joining(","))).append(")) ");
        }
    }

    private void clauseSites(UsersLeavesReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            if(StringUtils.hasLength(condition)) {
                condition.append(" AND ");
            }
            condition.append("(S.SITEID IN (").append(request.getSites().stream().map(String::valueOf).collect(Collectors.joining(","))).append(")) ");
        }
    }

    private void clauseDepartments(UsersLeavesReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            if(StringUtils.hasLength(condition)) {
                condition.append(" AND ");
            }
            condition.append("(D.DEPARTMENTID IN (").append(request.getDepartments().stream().map(String::valueOf).collect(Collectors.joining(","))).append(")) ");
        }
    }

    private void clauseUsers(UsersLeavesReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            if(StringUtils.hasLength(condition)) {
                condition.append(" AND ");
            }
            // Closes both the IN list and the outer grouping parenthesis, and the trailing space
            // separates this clause from any later text.
            condition.append("(").append("U.USERID IN (").append(request.getUsers().stream().map(String::valueOf).collect(Collectors.joining(","))).append(")) ");
        }
    }
}
