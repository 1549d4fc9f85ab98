package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import org.springframework.stereotype.Repository;

@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport {

/**
 * These fragments are shared by every call and are only read by append, which copies their text.
 * Changing one in place would alter every later query.
 */
private final StringBuilder union = new StringBuilder(" UNION ALL ");
private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
/**
 * Comma-joined fragments continue straight after the trailing "SELECT ". The closing fragments
 * expect the inner rows to expose USERID and COMPANYID.
 */
private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.COMPANYID, C.COMPANYNAME AS COMPANYNAMES FROM ( SELECT ");
private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION,DETAIL FROM ( SELECT ");
/**
 * The inner GROUP BY collapses repeated rows per user before UNION ALL. The outer COUNT(DISTINCT
 * B.USERID) then dedupes across tables. For example, user 7 of company 3 found in both
 * Incomingcalls and Outgoingcalls gives two union rows but a count of 1.
 */
private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY COMPANYID, ANSWERCODE, USERID ");
private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");
private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Company AS C ON B.COMPANYID = C.COMPANYID GROUP BY B.COMPANYID, C.COMPANYNAME ");
private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") AS B GROUP BY DETAIL ");

// Direction 0 is all calls, 1 outgoing and 2 incoming.
private StringBuilder personnelPieChart(CallListReportNuxtRequest request) {

    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    boolean isShowInternalCalls = request.isShowInternalCalls();
    // Direction 0 unions incoming, outgoing and both internal halves. Direction 1 uses outgoing
    // plus the internal starter side. Direction 2 uses incoming plus the internal end side. Any
    // other value yields an empty query.
    switch (request.getDirection()) {
        case 0:
            // Rows whose ANSWERCODE is not 10 give a NULL USERID, which COUNT(DISTINCT) skips, but
            // they still carry COMPANYID. A company with only such rows therefore still appears,
            // with a count of 0.
            query.append(piePersonnelChart).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID"
                            + ", COMPANYID FROM Incomingcalls ic ").append(clauses.getIncoming())
                    .append(piePersonnelChartContinue).append(union)
                    .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID"
                            + ", COMPANYID FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                    .append(piePersonnelChartContinue);
            if (isShowInternalCalls) {
                // UNION ALL takes column names from the first SELECT, so STARTERCOMPANYID and
                // ENDCOMPANYID land in the COMPANYID column. Each added SELECT must keep the same
                // two columns in the same order.
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID"
                                     + ", STARTERCOMPANYID FROM Internalcalls ints ")
                     .append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ")
                     .append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID"
                                     + ", ENDCOMPANYID FROM Internalcalls inte ")
                     .append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
            }
            query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case 1:
            query.append(piePersonnelChart).append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID"
                            + ", COMPANYID FROM  Outgoingcalls oc ").append(clauses.getOutgoing())
                    .append(piePersonnelChartContinue);
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID"
                                     + ", STARTERCOMPANYID FROM Internalcalls ints ")
                     .append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ");
            }
            query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case 2:
            query.append(piePersonnelChart).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID"
                            + ", COMPANYID FROM Incomingcalls ic ").append(clauses.getIncoming())
                    .append(piePersonnelChartContinue);
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID"
                                     + ", ENDCOMPANYID FROM Internalcalls inte ")
                     .append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
            }
            query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");

            break;
        default:
            query = new StringBuilder();
            break;
    }

    getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
    return query;
}

private StringBuilder personnelPieChartForBreakdown(CallListReportNuxtRequest request) {

    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    boolean isShowInternalCalls = request.isShowInternalCalls();
    switch (request.getDirection()) {
        case 0:
            // The :detail placeholder in the literal is replaced with the row detail column before
            // appending. The table join must come after FROM and before the where clause, so this
            // order cannot change.
            query.append(piePersonnelChartBreakdown).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID , :detail AS DETAIL FROM Incomingcalls ic "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(union)
                    .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM Outgoingcalls oc "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
            if (isShowInternalCalls) {
                // Both internal halves read Internalcalls, once by starter user and once by end
                // user. A user on either end is therefore counted for the detail value of that
                // side.
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                     .append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
            }
            // Unlike the company variant, this groups only by DETAIL with no Company join. The
            // result has one row per detail value.
            query.append(piePersonnelChartFinalBreakdown).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case 1:
            query.append(piePersonnelChartBreakdown).append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM  Outgoingcalls oc "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
            }
            query.append(piePersonnelChartFinalBreakdown).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case 2:
            query.append(piePersonnelChartBreakdown).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, :detail AS DETAIL FROM Incomingcalls ic "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
            }
            query.append(piePersonnelChartFinalBreakdown).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");

            break;
        default:
            query = new StringBuilder();
            break;
    }

    getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
    query = new StringBuilder(query.toString());
    return query;
}

/**
 * Maps a front-end sort field to an ORDER BY key. Only fixed column names from this switch enter
 * the SQL, never the raw sort text. The result has no "ORDER BY" keyword, so the caller must
 * supply it. A null tempSort makes the string switch throw NullPointerException.
 */
private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort, boolean isUniquePersonnelHidden) {
    StringBuilder orderKey = new StringBuilder();
    switch (tempSort) {
        case "organization":
            // The direction comes from request.getSort(), not tempSort. A leading "-" means DESC.
            // For example, sort "-callCount" with tempSort "callCount" gives "CALLCOUNT DESC".
            orderKey.append("companyname ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "organizationCode":
            orderKey.append("COMPANYCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "callCount":
            orderKey.append("CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "legCount":
            orderKey.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "answeredCallCount":
            orderKey.append("answeredcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "answeredCallRatioStr":
            orderKey.append("answeredcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgResponseTime":
            orderKey.append("ANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "missedCallCount":
            orderKey.append("missedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "missedCallRatioStr":
            orderKey.append("missedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "unansweredCallCount":
            orderKey.append("usermissedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "unansweredCallRatioStr":
            orderKey.append("usermissedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgUnansweredTime":
            orderKey.append("NOTANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "shortDurationCallCount":
            orderKey.append("shortAnsweredCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "shortDurationCallRatioStr":
            orderKey.append("shortAnsweredRatio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "busyCount":
            orderKey.append("busycount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "busyRatioStr":
            orderKey.append("busyratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "faultCount":
            orderKey.append("faultcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "faultRatioStr":
            orderKey.append("faultratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "duration":
            orderKey.append("duration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgDuration":
            orderKey.append("avgduration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "cost":
            orderKey.append("cost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgCost":
            orderKey.append("avgcost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "uniquePersonnelCount":
            // When unique personnel is hidden, this key and avgDurationPerPerson sort by
            // companyname instead, keeping the requested direction.
            orderKey.append(isUniquePersonnelHidden ? " companyname " : "uniquePersonnelCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgDurationPerPerson":
            orderKey.append(isUniquePersonnelHidden ? " companyname " : "avgDurationPersonnel ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        default:
            // optional1 to optional5 are accepted only when the request has custom column
            // definitions. Any other unknown key falls back to companyname ascending.
            if (request.isHasCustomColumnDefinitions()) {
                if ("optional1".equals(tempSort)) {
                    orderKey.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional2".equals(tempSort)) {
                    orderKey.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional3".equals(tempSort)) {
                    orderKey.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional4".equals(tempSort)) {
                    orderKey.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional5".equals(tempSort)) {
                    orderKey.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                }
                // This covers a custom-column request whose key matched none of optional1 to
                // optional5, so the result is never empty.
                if (orderKey.isEmpty()) {
                    orderKey.append(" companyname ASC");
                }
            } else {
                orderKey.append(" companyname ").append("asc");
            }
            break;

    }
    return orderKey;

}
}
