package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Builds the SQL text for the per-site unique personnel pie chart and the ORDER BY expression for
 * the site call grid. The query is assembled from fixed fragments plus the where-clause text from
 * CallListFilterSelectorNuxt.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {

    /**
     * These fragments are shared by every call on this repository bean. They are only ever
     * appended into new builders and must never be modified, or every later query would change.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * COUNT(DISTINCT B.USERID) ignores NULLs, and each branch's CASE yields NULL unless ANSWERCODE
     * = 10. So a site counts only users with answered calls. The same user seen in several UNION
     * ALL branches at one site is counted once.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.STARTERSITEID AS SITEID, S.SITENAME AS SITENAMES FROM ( SELECT ");
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY STARTERSITEID, ANSWERCODE, USERID ");
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Sites AS S ON B.STARTERSITEID = S.SITEID GROUP BY B.STARTERSITEID, S.SITENAME ");

    /**
     * Returns the complete pie chart query for the requested direction. Internal calls are added
     * only when isShowInternalCalls is set.
     */
    private StringBuilder personnelPieChart(final CallListReportNuxtRequest callListReportNuxtRequest) {
        final CallReportWhereClauses callReportWhereClauses = CallListFilterSelectorNuxt.createWhereClause(callListReportNuxtRequest);
        final StringBuilder selectQuery = new StringBuilder();
        final boolean isShowInternalCalls = callListReportNuxtRequest.isShowInternalCalls();

        // direction: 0 = incoming and outgoing, 1 = outgoing only, 2 = incoming only
        switch (callListReportNuxtRequest.getDirection()) {
            case 0: {
                // piePersonnelChartContinue starts with "GROUP BY" and no leading space, so each
                // where-clause string must end in whitespace or the SQL runs together.
                selectQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Incomingcalls ic ")
                        .append(callReportWhereClauses.getIncoming())
                        .append(piePersonnelChartContinue)
                        .append(union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(callReportWhereClauses.getOutgoing())
                        .append(piePersonnelChartContinue);

                // A UNION takes its column names from the first SELECT. ENDSITEID in the
                // internal-end branch therefore appears as B.STARTERSITEID, so called-side
                // internal calls are grouped under the end site.
                if (isShowInternalCalls) {
                    selectQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERSITEID ")
                            .append("FROM Internalcalls ints ")
                            .append(callReportWhereClauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERSITEID")
                            .append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDSITEID ")
                            .append("FROM Internalcalls inte ")
                            .append(callReportWhereClauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDSITEID");
                }
                // The internal GROUP BY strings end without a space. This works only because the
                // next fragment is either union (leading space) or piePersonnelChartFinal (leading
                // ")").
                selectQuery.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            }
            case 1: {
                selectQuery.append(piePersonnelChart)
                        .append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(callReportWhereClauses.getOutgoing())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    selectQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERSITEID ")
                            .append("FROM Internalcalls ints ")
                            .append(callReportWhereClauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERSITEID");
                }
                selectQuery.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            }
            case 2: {
                selectQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Incomingcalls ic ")
                        .append(callReportWhereClauses.getIncoming())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    selectQuery.append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDSITEID ")
                            .append("FROM Internalcalls inte ")
                            .append(callReportWhereClauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDSITEID");
                }
                selectQuery.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            }
            // Any direction other than 0, 1 or 2 produces an empty query string.
            default: {
                selectQuery.append(new StringBuilder());
                break;
            }
        }
        // Logs the full query text at debug level.
        getLogger().debug("QUERY:: " + selectQuery);
        return selectQuery;
    }

    /**
     * Maps a grid sort key to a fixed column name plus direction. tempSort picks the column, and a
     * leading "-" on request.getSort() selects DESC; anything else gives ASC. The result has no
     * "ORDER BY" keyword, so the caller must add it. Only the literal column names in this method
     * are ever emitted; tempSort itself is never appended.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, final String tempSort, final boolean isUniquePersonnelChartHidden) {
        final StringBuilder stringBuilder = new StringBuilder();
        // A switch on a null String throws NullPointerException, so tempSort must be non-null.
        // request.getSort() must also be non-null for the startsWith checks.
        switch (tempSort) {
            case "organization":
                stringBuilder.append("sitename ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organizationCode":
                stringBuilder.append("SITECODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callCount":
                stringBuilder.append("CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                stringBuilder.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallCount":
                stringBuilder.append("answeredcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallRatioStr":
                stringBuilder.append("answeredcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgResponseTime":
                stringBuilder.append("ANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallCount":
                stringBuilder.append("missedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallRatioStr":
                stringBuilder.append("missedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallCount":
                stringBuilder.append("usermissedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallRatioStr":
                stringBuilder.append("usermissedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgUnansweredTime":
                stringBuilder.append("NOTANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallCount":
                stringBuilder.append("shortAnsweredCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallRatioStr":
                stringBuilder.append("shortAnsweredRatio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyCount":
                stringBuilder.append("busycount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyRatioStr":
                stringBuilder.append("busyratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultCount":
                stringBuilder.append("faultcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultRatioStr":
                stringBuilder.append("faultratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                stringBuilder.append("duration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDuration":
                stringBuilder.append("avgduration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                stringBuilder.append("cost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgCost":
                stringBuilder.append("avgcost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // When the unique personnel chart is hidden, both personnel columns sort by sitename
            // instead.
            case "uniquePersonnelCount":
                stringBuilder.append(isUniquePersonnelChartHidden ? "sitename " : "uniquePersonnelCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDurationPerPerson":
                stringBuilder.append(isUniquePersonnelChartHidden ? "sitename " : "avgDurationPersonnel ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // optional1 to optional5 are honoured only when the request has custom column
            // definitions. Without them, every unknown key, optional ones included, sorts by
            // sitename ascending.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort)) {
                        stringBuilder.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(tempSort)) {
                        stringBuilder.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(tempSort)) {
                        stringBuilder.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(tempSort)) {
                        stringBuilder.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(tempSort)) {
                        stringBuilder.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    // An unrecognised key with custom definitions falls back to ascending
                    // sitename. The leading space is harmless after " ORDER BY ".
                    if (stringBuilder.isEmpty()) {
                        stringBuilder.append(" sitename ASC");
                    }
                } else {
                    // Lower-case "asc" is fine because SQL keywords are case-insensitive.
                    stringBuilder.append("sitename ").append("asc");
                }
        }
        return stringBuilder;
    }
}
