package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

@Repository
public class DetailedDepartmentCallNuxtRepository implements
        IDetailedDepartmentCallNuxtRepository,
        LoggerSupport {

    /**
     * Ends with "FROM ( SELECT ", so every direction must append bare column expressions next, not
     * another SELECT keyword. These shared builders are only ever read through append; changing
     * them would alter every later query this repository builds.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder(
            "SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, "
                    + "B.DEPARTMENTID, D.DEPARTMENTNAME AS DEPARTMENTNAMES "
                    + "FROM ( SELECT ");
    /**
     * Grouping by USERID inside each branch collapses repeated calls by one user, so the outer
     * COUNT(DISTINCT) sees at most a few rows per user and department.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder(
            "GROUP BY DEPARTMENTID, ANSWERCODE, USERID ");
    /**
     * Closes the derived table opened in piePersonnelChart. The LEFT JOIN keeps a department id
     * row even when no Department row matches, with a null name.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(
            ") AS B LEFT JOIN Department AS D ON B.DEPARTMENTID = D.DEPARTMENTID "
                    + "GROUP BY B.DEPARTMENTID, D.DEPARTMENTNAME ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Builds the query counting unique personnel per department for the pie chart,
     * according to the requested call direction.
     *
     * @param callListReportRequest request body
     * @return the built query, empty for an unknown direction
     */
    private StringBuilder personnelPieChart(CallListReportNuxtRequest callListReportRequest) {
        CallReportWhereClauses fwhere = CallListFilterSelectorNuxt.createWhereClause(callListReportRequest);

        StringBuilder gitverQuery = new StringBuilder();

        boolean isShowInternalCalls = callListReportRequest.isShowInternalCalls();

        switch (callListReportRequest.getDirection()) {
            case 0:
                // A UNION takes its column names from its first SELECT. The outer query can
                // therefore refer to B.USERID and B.DEPARTMENTID even though later branches select
                // STARTERDEPTID or ENDDEPTID.
                gitverQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Incomingcalls ic ")
                        .append(fwhere.getIncoming())
                        .append(piePersonnelChartContinue)
                        .append(union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(fwhere.getOutgoing())
                        .append(piePersonnelChartContinue);

                // An internal call is counted on both sides when both directions are shown: once
                // for the starting user's department and once for the ending user's. One user can
                // appear under two departments.
                if (isShowInternalCalls) {
                    gitverQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END ")
                            .append("AS USERID, STARTERDEPTID ")
                            .append("FROM Internalcalls ints ")
                            .append(fwhere.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERDEPTID")
                            .append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END ")
                            .append("AS USERID, ENDDEPTID ")
                            .append("FROM Internalcalls inte ")
                            .append(fwhere.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDDEPTID");
                }

                gitverQuery.append(piePersonnelChartFinal)
                        .append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case 1:
                // Direction 1 reads only outgoing calls. Its internal counterpart is the starting
                // side of an internal call.
                gitverQuery.append(piePersonnelChart)
                        .append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(fwhere.getOutgoing())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    gitverQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END ")
                            .append("AS USERID, STARTERDEPTID ")
                            .append("FROM Internalcalls ints ")
                            .append(fwhere.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERDEPTID");
                }

                gitverQuery.append(piePersonnelChartFinal)
                        .append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case 2:
                // Direction 2 reads only incoming calls. Its internal counterpart is the ending
                // side of an internal call.
                gitverQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Incomingcalls ic ")
                        .append(fwhere.getIncoming())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    gitverQuery.append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END ")
                            .append("AS USERID, ENDDEPTID ")
                            .append("FROM Internalcalls inte ")
                            .append(fwhere.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDDEPTID");
                }

                gitverQuery.append(piePersonnelChartFinal)
                        .append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            default:
                new StringBuilder();
                break;
        }

        // Logs the whole SQL text at debug level. For an unknown direction this is an empty query.
        getLogger().debug("QUERY:: " + gitverQuery);

        return gitverQuery;
    }

    /**
     * Builds only the column and direction part of an ORDER BY clause; the caller supplies the
     * keyword. realSort is the column key without its direction and must not be null, because a
     * String switch on null throws. The direction comes from the raw sort: "-callCount" with
     * realSort "callCount" gives "CALLCOUNT DESC", and "callCount" gives "CALLCOUNT ASC".
     * getSort() must be non-null for every branch except the default without custom columns.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest callListReportRequest, String realSort, boolean reverseCalculation) {
        StringBuilder orderByQuery = new StringBuilder();

        switch (realSort) {
            case "organization":
                orderByQuery.append("departmentname ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organizationCode":
                orderByQuery.append("DEPARTMENTCODE ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callCount":
                orderByQuery.append("CALLCOUNT ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderByQuery.append("LEGCOUNT ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallCount":
                orderByQuery.append("answeredcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallRatioStr":
                orderByQuery.append("answeredcallratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgResponseTime":
                orderByQuery.append("ANSWER10CALLSUM ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallCount":
                orderByQuery.append("missedcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallRatioStr":
                orderByQuery.append("missedcallratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallCount":
                orderByQuery.append("usermissedcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallRatioStr":
                orderByQuery.append("usermissedcallratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgUnansweredTime":
                orderByQuery.append("NOTANSWER10CALLSUM ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallCount":
                orderByQuery.append("shortAnsweredCount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallRatioStr":
                orderByQuery.append("shortAnsweredRatio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyCount":
                orderByQuery.append("busycount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyRatioStr":
                orderByQuery.append("busyratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultCount":
                orderByQuery.append("faultcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultRatioStr":
                orderByQuery.append("faultratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderByQuery.append("duration ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDuration":
                orderByQuery.append("avgduration ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderByQuery.append("cost ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgCost":
                orderByQuery.append("avgcost ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "uniquePersonnelCount":
                // With reverseCalculation the per-person columns are not sorted on their own
                // values; departmentname is used instead, still in the requested direction.
                orderByQuery.append((reverseCalculation ? "departmentname " : "uniquePersonnelCount ")).append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDurationPerPerson":
                orderByQuery.append((reverseCalculation ? "departmentname " : "avgDurationPersonnel ")).append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                // The optional1 to optional5 keys are honoured only when the request has custom
                // column definitions. Without them the same keys fall through to the
                // department-name default.
                if (callListReportRequest.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(realSort)) {
                        orderByQuery.append("optional1").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(realSort)) {
                        orderByQuery.append("optional2").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(realSort)) {
                        orderByQuery.append("optional3").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(realSort)) {
                        orderByQuery.append("optional4").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(realSort)) {
                        orderByQuery.append("optional5").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    }

                    // An unrecognised key yields an empty builder here, so department name
                    // ascending is used. The default never produces an empty clause.
                    if (orderByQuery.isEmpty()) {
                        orderByQuery.append(" departmentname ASC");
                    }
                } else {
                    // An unknown key ignores any "-" prefix and always sorts ascending.
                    orderByQuery.append("departmentname ").append("asc");
                }
                break;
        }

        return orderByQuery;
    }
}
