/*
 * Builds and runs one SQL Server batch that lists, for each site and group, the latest incoming,
 * internal or waiting-for-callback contact with its callback outcome, then maps each row into a
 * ContactReportNuxtEntity and counts the rows. getCallList asks queryCreator for the batch, which
 * joins constant fragments held in fields with filter text from CallListFilterSelectorNuxt, runs
 * it, and then runs the count query. The count query reads a temp table that the batch has just
 * filled. A settings property decides whether internal calls are merged into the list and counts,
 * and contactReportUtil decides whether internal calls inside the same site and department are
 * kept. Sorting and paging come from the request and are appended last.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The fragment fields are set once in the constructor and never changed afterwards, because
 * queryCreator and countQueryBuilder only append them into new StringBuilders.
 */
@Repository
public class SiteDetailedContactReportNuxtRepository implements ISiteDetailedContactReportNuxtRepository, LoggerSupport {

    /**
     * Collaborators set by the constructor: jdbcTemplate runs both statements, contactReportUtil
     * decides group-call handling and status labels, and propertiesRepository supplies the setting
     * that switches internal calls on.
     */
    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    private IPropertiesRepository propertiesRepository;

    /**
     * Constant SQL pieces that queryCreator joins in a fixed order. The internal* pieces are used
     * only when internal calls are aggregated, groupCallQuery* only when same-unit calls are
     * excluded, and the query* pieces always. A piece that ends in FROM ... WITH(NOLOCK) is
     * followed by filter text, and the next piece goes on with AND, so the filter text has to open
     * the WHERE condition.
     */
    private final StringBuilder query1;
    private final StringBuilder internalQuery1;
    private final StringBuilder internalQuery2;
    private final StringBuilder internalQuery3;
    private final StringBuilder groupCallQuery1;
    private final StringBuilder internalQuery4;
    private final StringBuilder internalQuery5;
    private final StringBuilder internalQuery6;
    private final StringBuilder groupCallQuery2;
    private final StringBuilder internalQuery7;
    private final StringBuilder internalQuery8;
    private final StringBuilder groupCallQuery3;
    private final StringBuilder internalQuery9;
    private final StringBuilder query2;
    private final StringBuilder query3;
    private final StringBuilder query4;
    private final StringBuilder query5;
    private final StringBuilder internalQuery10;
    private final StringBuilder internalQuery11;
    private final StringBuilder groupCallQuery4;
    private final StringBuilder internalQuery12;
    private final StringBuilder query6;
    private final StringBuilder internalQuery13;
    private final StringBuilder withoutInternal1;
    private final StringBuilder query7;
    private final StringBuilder internalQuery14;
    private final StringBuilder query8;
    private final StringBuilder query9;
    private final StringBuilder query10;
    private final StringBuilder countQuery;

    /**
     * Returns a map with "list" holding the page of rows and "count" holding the unpaged total.
     * The list batch has to run first, because the count reads
     * #detailedContactSiteCommunicationList2, which only that batch creates.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request) {

        // Status labels come from the messages bundle in the current user's locale, so the SQL
        // CallStatusString column is used here only for sorting.
        ResourceBundle rb = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        Map<String, Object> result = new HashMap<>();
        StringBuilder query =  queryCreator(request);

        // Rows are mapped by column name. When getCompanyNameTrim is true, callee keeps the text
        // after the first comma, so "A, B" becomes "B"; a value with no comma is only trimmed,
        // because indexOf returns -1 and the substring starts at 0. A NULL CallBackTime shows as
        // "-". A "-" CallBackDuration, which the SQL gives when there is neither a successful nor
        // an unsuccessful callback time, becomes "0". Other durations are formatted with the
        // request's duration type.
        List<ContactReportNuxtEntity> list = jdbcTemplate.query(query.toString(), (rs, rowNum) -> ContactReportNuxtEntity
                .builder()
                .caller(rs.getString("arayan"))
                .callee(request.getCompanyNameTrim() && rs.getString("aranan") != null
                        ? rs.getString("aranan").substring(rs.getString("aranan").indexOf(",") + 1).trim()
                        : rs.getString("aranan"))
                .lastDateTime(rs.getString("LastDateTime"))
                .callbackTime(Objects.isNull(rs.getString("CallBackTime")) ? "-" : rs.getString("CallBackTime")).callStatus(
                        contactReportUtil.getStatusString(rb, rs.getInt("CallStatus")))
                .callbackPerson(rs.getString("YenidenTemasKuran"))
                .isClickable(rs.getInt("isClickable"))
                .contactTotalIncoming(rs.getInt("total"))
                .contactUnsuccessIncoming(rs.getInt("unsuccess"))
                .callbackDuration(rs.getString("CallBackDuration").equals("-") ? "0"
                        : DateTimeUtility.setDurationOfReports(rs.getString("CallBackDuration"), request.getDurationType()))
                .build());


        // Counts the rows of the temp table, narrowed by the same status clause but not paged, so
        // the client gets the total across all pages.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);
        result.put("list",list);
        result.put("count",count);

        return result;
    }

    /**
     * Joins the batch in order: the #detailedContactSiteList of latest contacts, the incoming
     * counts and optional internal counts, the enriched #detailedContactSiteCommunicationList2,
     * then a paged select from it. The fragments must stay in this order, because each one opens
     * or closes parentheses and temp tables that later ones rely on.
     */
    private StringBuilder queryCreator(CallListReportNuxtRequest request) {

        // Internal calls are merged only when the property value is exactly "1"; other values
        // leave out every internal fragment and the #IntCountForSiteDetCon table.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // When this is false, the groupCallQuery fragments keep only internal calls whose starter
        // and end differ in site or department.
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // One filter object supplies all WHERE text. The ic., inte. and WaitingForCallback.
        // prefixes are stripped below, because the fragments read the tables without those
        // aliases.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt
                .createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();
        query.append(query1);
        // The internal branch unions four kinds of rows. Flag 1 rows come from incoming calls of
        // type 3 or 5, and flag 3 rows from internal calls. Flag 4 rows come from
        // WaitingForCallBack entries joined to incoming or internal calls, and flag 5 rows from
        // other waiting types joined to internal calls. Each takes the MAX time per unit and
        // group. internalQuery9 ends the branch with UNION so the always-present query2 branch can
        // follow.
        if (includeInternal) {
            query.append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3);
            // This lands after the WHERE ENDDEPTID != 0 of the internal-call select, so it narrows
            // only that branch.
            if (!includeGroupCalls) {
                query.append(groupCallQuery1);
            }
            // The W4CB filter is inserted twice: once for waiting rows joined to incoming calls
            // and once for those joined to internal calls.
            query.append(internalQuery4)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(internalQuery5)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(internalQuery6);
            if (!includeGroupCalls) {
                query.append(groupCallQuery2);
            }
            query.append(internalQuery7)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(internalQuery8);
            if (!includeGroupCalls) {
                query.append(groupCallQuery3);
            }
            query.append(internalQuery9);
        }

        // This branch always runs. It adds flag 2 rows from incoming calls of other types and flag
        // 5 waiting rows joined to incoming calls. query4 then closes the union into
        // #detailedContactSiteList and fills #InCountForSiteDetCon, with the incoming filter
        // applied again to the counted calls.
        query.append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query5);

        // #IntCountForSiteDetCon holds the same total and unsuccessful counts for internal calls,
        // keyed by end site and starting user.
        if (includeInternal) {
            query.append(internalQuery10)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery11);
            if (!includeGroupCalls) {
                query.append(groupCallQuery4);
            }
            query.append(internalQuery12);
        }

        query.append(query6);

        // The total and unsuccess columns must match the temp tables that exist. Without internal
        // calls, #IntCountForSiteDetCon is not created by this batch, so only the incoming counts
        // are selected and internalQuery14 is not joined.
        if(includeInternal){
            query.append(internalQuery13);
        }else {
            query.append(withoutInternal1);
        }

        query.append(query7);

        if (includeInternal){
            query.append(internalQuery14);
        }

        // The same sort clause goes inside ROW_NUMBER and into the final ORDER BY, so row numbers
        // and page order agree. The status clause lands after the Users join in query9 and filters
        // the listed rows.
        query.append(query8)
                .append(orderByClauseForListReport(request.getSort())).append(query9)
                .append(clause.getW4cbStatus()).append(query10);

        long top = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                (request.getPerPage() * request.getPage()) > request.getTop();

        // OFFSET and FETCH come from ReportHelper; SQL Server needs the ORDER BY right before
        // OFFSET.
        query.append(" ORDER BY ").append(orderByClauseForListReport(request.getSort()))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Rebuilds the filter object only to reuse its status clause. A status clause that is exactly
     * one space means no filter, and it is then not appended.
     */
    private StringBuilder countQueryBuilder(CallListReportNuxtRequest request) {

        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt
                .createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();

        query.append(countQuery);

        if (!clause.getW4cbStatus().toString().equals(" ")) {
            query.append(" ").append(clause.getW4cbStatus());
        }
        return query;
    }

    /**
     * Maps a client sort keyword to a fixed column name, with a leading '-' selecting DESC.
     * "-callee" gives " aranan DESC" and "lastDateTime" gives " LastDateTime ASC". An unknown
     * keyword such as "foo" falls back to " LastDateTime desc". Only these fixed names are
     * emitted, never the keyword text. A null keyword throws NullPointerException at startsWith.
     */
    public static StringBuilder orderByClauseForListReport(String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        boolean isDescendingOrder = orderSortKeyword.startsWith("-");
        // With a leading '-', indexOf returns 0, so the substring starts at 1. "--caller" leaves
        // "-caller", which falls to the default.
        String sortColumn = orderSortKeyword.startsWith("-") ? orderSortKeyword.substring(orderSortKeyword.indexOf("-") + 1)
                : orderSortKeyword;
        switch (sortColumn) {
            case "caller":
                orderByBuild.append(" arayan ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callee":
                orderByBuild.append(" aranan ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "lastDateTime":
                orderByBuild.append(" LastDateTime ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callStatus":
                // callStatus sorts by the SQL label text in CallStatusString, not by the numeric
                // status.
                orderByBuild.append(" CallStatusString ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callbackTime":
                orderByBuild.append(" CallBackTime ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callbackPerson":
                orderByBuild.append(" YenidenTemasKuran ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            default:
                orderByBuild.append(" LastDateTime desc");
                break;
        }
        return orderByBuild;
    }

    /**
     * Builds every fragment once and stores the injected collaborators. Fragment boundaries sit
     * exactly where queryCreator inserts filter or optional text, so moving a boundary moves where
     * that text lands.
     */
    public SiteDetailedContactReportNuxtRepository(JdbcTemplate jdbcTemplate, ContactReportUtil contactReportUtil, IPropertiesRepository propertiesRepository) {

        // Drops any leftover #detailedContactSiteList, then opens the SELECT DISTINCT ... INTO.
        // Its FROM( is closed as tablo at the start of query4.
        this.query1 = new StringBuilder(
                "IF OBJECT_ID('tempdb.dbo.#detailedContactSiteList', 'U') IS NOT NULL " +
                        "DROP TABLE #detailedContactSiteList " +
                        "SELECT DISTINCT STARTERSITEID, GROUPID, tmp, flag, USERID, Calltype INTO #detailedContactSiteList FROM( ");

        this.internalQuery1 = new StringBuilder(
                " SELECT tb.STARTERSITEID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM ( " +
                "SELECT STARTERSITEID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag " +
                "FROM Incomingcalls WITH(NOLOCK) ");

        // The count tables treat ANSWERCODE other than 10 as unsuccessful, so these list rows are
        // the answered calls. Joining back to Incomingcalls on time and group recovers the USERID
        // and CALLTYPE of the latest row.
        this.internalQuery2 = new StringBuilder(
                " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND STARTERSITEID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 GROUP BY STARTERSITEID, GROUPID) tb" +
                " INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
                "UNION SELECT tb.ENDSITEID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE FROM (SELECT ENDSITEID, STARTERUSERID, MAX(STARTDATETIME) AS tmp, 3 AS flag FROM Internalcalls WITH(NOLOCK) ");

        // For internal calls, ENDSITEID fills the site column and STARTERUSERID fills both the
        // group and USERID columns. Calls where starter and end user are the same are dropped.
        this.internalQuery3 = new StringBuilder(
                " AND ENDSITEID != 0 AND STARTERUSERID != ENDUSERID AND STARTERSITEID != 0 AND ANSWERCODE = 10 GROUP BY ENDSITEID, STARTERUSERID) tb INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp AND Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDSITEID = tb.ENDSITEID WHERE ENDDEPTID != 0 ");

        this.groupCallQuery1 = new StringBuilder(
                " AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID) ");

        this.internalQuery4 = new StringBuilder(
                " UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK) ");

        // The LEFT JOIN keeps a waiting row even when no incoming call starts exactly at its last
        // time; its USERID and CALLTYPE are then NULL.
        this.internalQuery5 = new StringBuilder(
                " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 3 GROUP BY UnitID, GroupID) tb" +
                " LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME " +
                "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK) ");

        // The WHERE on Internalcalls.ENDDEPTID drops the unmatched waiting rows of this branch,
        // since NULL != 0 is not true.
        this.internalQuery6 = new StringBuilder(
                " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 3 GROUP BY UnitID, GroupID) tb" +
                " LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME" +
                " WHERE Internalcalls.ENDDEPTID != 0 ");

        this.groupCallQuery2 = new StringBuilder(
                " AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID) ");

        this.internalQuery7 = new StringBuilder(
                " UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK) ");

        this.internalQuery8 = new StringBuilder(
                " AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 3 GROUP BY UnitID, GroupID)" +
                " tb LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME WHERE Internalcalls.ENDDEPTID != 0 ");

        this.groupCallQuery3 = new StringBuilder(
                " AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID) ");

        this.internalQuery9 = new StringBuilder(
                " UNION ");

        this.query2 = new StringBuilder(
                " SELECT tb.STARTERSITEID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM ( " +
                "SELECT STARTERSITEID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag FROM Incomingcalls WITH(NOLOCK) ");

        this.query3 = new StringBuilder(
                " AND CALLTYPE NOT IN (3,5,6,7) AND GROUPID != 0 AND STARTERSITEID != 0 AND ANSWERCODE = 10 GROUP BY STARTERSITEID, GROUPID) tb" +
                " INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID =tb.GROUPID " +
                "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID,GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH (NOLOCK) ");

        // #InCountForSiteDetCon stores the site id in its USERID column. total counts all matching
        // incoming calls per site and group, and unsuccess counts those with ANSWERCODE other than
        // 10. For example, 5 calls with 2 unanswered give total 5 and unsuccess 2.
        this.query4 = new StringBuilder(
                " AND CALLTYPE NOT IN (3,5,6,7) AND UnitType=3 GROUP BY UnitID, GroupID) tb" +
                " LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo " +
                "IF OBJECT_ID('tempdb.dbo.#InCountForSiteDetCon', 'U') IS NOT NULL DROP TABLE #InCountForSiteDetCon  " +
                "CREATE TABLE #InCountForSiteDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) " +
                "INSERT INTO #InCountForSiteDetCon (unsuccess, total, USERID, GROUPID) " +
                "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total," +
                " tablo.STARTERSITEID, tablo.GROUPID FROM Incomingcalls WITH(NOLOCK) INNER JOIN " +
                "(SELECT STARTERSITEID,GROUPID,MAX(tmp) AS lastdate FROM #detailedContactSiteList GROUP BY STARTERSITEID, GROUPID) tablo" +
                " ON tablo.STARTERSITEID = Incomingcalls.STARTERSITEID AND tablo.GROUPID = Incomingcalls.GROUPID ");

        this.query5 = new StringBuilder(
                " AND CALLTYPE NOT IN (6,7) GROUP BY tablo.STARTERSITEID, tablo.GROUPID ");

        this.internalQuery10 = new StringBuilder(
                " IF OBJECT_ID('tempdb.dbo.#IntCountForSiteDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForSiteDetCon " +
                " CREATE TABLE #IntCountForSiteDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) " +
                "INSERT INTO #IntCountForSiteDetCon (unsuccess, total, USERID, GROUPID) " +
                "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total," +
                " tablo.STARTERSITEID, tablo.GROUPID FROM Internalcalls WITH(NOLOCK) INNER JOIN (SELECT STARTERSITEID, GROUPID, MAX(tmp) AS lastdate FROM #detailedContactSiteList GROUP BY STARTERSITEID, GROUPID) tablo" +
                " ON tablo.STARTERSITEID = Internalcalls.ENDSITEID AND tablo.GROUPID = Internalcalls.STARTERUSERID ");

        this.internalQuery11 = new StringBuilder(
                " AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID ");

        this.groupCallQuery4 = new StringBuilder(
                " AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

        this.internalQuery12 = new StringBuilder(
                " GROUP BY tablo.STARTERSITEID, tablo.GROUPID ");

        // The index is built only when the internal count table exists, that is, only when
        // internalQuery10 was added. CallBackTime is set only for statuses 3, 4 and 5. It takes
        // the successful callback time, else the unsuccessful outgoing time, else FraudTime.
        // YenidenTemasKuran is resolved from CallBackID for statuses 2 to 5 and is '-' otherwise.
        this.query6 = new StringBuilder(
                " IF OBJECT_ID('tempdb..#IntCountForSiteDetCon') IS NOT NULL BEGIN CREATE clustered INDEX ix_siteid_groupid ON #IntCountForSiteDetCon (USERID, GROUPID) END " +
                "IF OBJECT_ID('tempdb.dbo.#detailedContactSiteCommunicationList2', 'U') IS NOT NULL DROP TABLE #detailedContactSiteCommunicationList2 " +
                " SELECT * INTO #detailedContactSiteCommunicationList2 " +
                "FROM (" +
                "SELECT flag, tempUSERID, tablo6.STARTERSITEID, LastDateTime, Arayan, Aranan, SITENAME, CallBackDuration, CALLTYPE," +
                " CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4" +
                " THEN CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END " +
                "ELSE NULL END AS CallBackTime, CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 2 OR CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' " +
                "END AS YenidenTemasKuran, CallStatus, " +
                "CASE WHEN CallStatus = 1 THEN 'Cevaplandı' " +
                "WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' " +
                "WHEN CallStatus = 6 THEN 'Başarısız' " +
                "WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' " +
                "WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' " +
                "WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' " +
                "END AS CallStatusString, ");

        // Combines incoming and internal counts. When one side is NULL the other side is used;
        // otherwise the two are added. Incoming 4 with internal NULL gives 4, 4 and 2 give 6, and
        // both NULL give NULL.
        this.internalQuery13 = new StringBuilder(
                " CASE WHEN #InCountForSiteDetCon.total IS NULL THEN #IntCountForSiteDetCon.total " +
                "WHEN #IntCountForSiteDetCon.total IS NULL THEN #InCountForSiteDetCon.total " +
                "ELSE #InCountForSiteDetCon.total + #IntCountForSiteDetCon.total END AS total, CASE WHEN #InCountForSiteDetCon.unsuccess IS NULL" +
                " THEN #IntCountForSiteDetCon.unsuccess WHEN #IntCountForSiteDetCon.unsuccess IS NULL THEN #InCountForSiteDetCon.unsuccess " +
                "ELSE #InCountForSiteDetCon.unsuccess + #IntCountForSiteDetCon.unsuccess END AS unsuccess FROM ( ");

        // Without internal aggregation, only the incoming counts are read, so this fragment never
        // refers to #IntCountForSiteDetCon.
        this.withoutInternal1 = new StringBuilder(
                " #InCountForSiteDetCon.total AS total, #InCountForSiteDetCon.unsuccess AS unsuccess FROM ( ");

        // The inner selects keep, for each site and group, the list row at its latest time, with
        // Arayan taken from GROUPID and Aranan from USERID. Users, Sites and the matching
        // WaitingForCallBack row are then left-joined. CallStatus is the first matching WHEN. It
        // is 1 if FirstDateTime is NULL. With no successful, unsuccessful or fraud time it is 2
        // before Timeout and 6 after. An unsuccessful time after LastDateTime gives 5, and one
        // before it gives 2 or 6 by Timeout. A successful time with ISDIFFERENTCOMMUNICATION 0 or
        // NULL gives 3. A fraud time after LastDateTime gives 4, and one before it gives 2 or 6.
        // Anything else gives NULL.
        this.query7 = new StringBuilder(
                " SELECT tablo5.*, FraudTime, CallBackID, CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL " +
                "THEN dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, " +
                "OutUnsuccess, STARTERSITEID, 3) ELSE '-' END " +
                "AS CallBackDuration, SuccessfulCallBackTime, OutUnsuccess, " +
                "CASE WHEN FirstDateTime IS NULL THEN 1 " +
                "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 " +
                "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +
                "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 " +
                "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess " +
                "AND SYSDATETIME() < Timeout THEN 2 " +
                "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess " +
                "AND SYSDATETIME() > Timeout THEN 6 " +
                "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 " +
                "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 " +
                "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime " +
                "AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL " +
                "AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 END AS CallStatus FROM " +
                "(SELECT tablo4.STARTERSITEID, GROUPID, tmp AS LastDateTime, flag, Arayan, Aranan, SITENAME, USERID, tempUSERID, CALLTYPE FROM (" +
                "SELECT tablo3.*, tablo3.USERID AS tempUSERID, tablo3.USERID AS Aranan FROM (" +
                "SELECT #detailedContactSiteList.STARTERSITEID, #detailedContactSiteList.GROUPID, tmp, flag, #detailedContactSiteList.USERID," +
                " #detailedContactSiteList.GROUPID AS Arayan, CALLTYPE FROM #detailedContactSiteList INNER JOIN " +
                "(SELECT tbl.*, #detailedContactSiteList.USERID FROM (SELECT STARTERSITEID, GROUPID, MAX(tmp) AS MAXVALUE FROM #detailedContactSiteList GROUP BY STARTERSITEID, GROUPID) tbl INNER JOIN " +
                "#detailedContactSiteList ON tbl.STARTERSITEID = #detailedContactSiteList.STARTERSITEID " +
                "AND tbl.maxValue = #detailedContactSiteList.tmp) " +
                "tablo ON #detailedContactSiteList.STARTERSITEID = tablo.STARTERSITEID AND #detailedContactSiteList.GROUPID = tablo.GROUPID AND " +
                "#detailedContactSiteList.tmp = tablo.maxValue AND tablo.USERID = #detailedContactSiteList.USERID) tablo3" +
                " LEFT JOIN Users ON Users.USERID = tablo3.USERID) tablo4 LEFT JOIN Sites ON tablo4.STARTERSITEID = Sites.SITEID) tablo5 " +
                "LEFT JOIN WaitingForCallBack ON tablo5.STARTERSITEID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID AND " +
                "tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6" +
                " LEFT JOIN #InCountForSiteDetCon ON tablo6.STARTERSITEID = #InCountForSiteDetCon.USERID and tablo6.GROUPID = #InCountForSiteDetCon.GROUPID ");

        // Joined only with internalQuery13, whose CASE reads these columns.
        this.internalQuery14 = new StringBuilder(
                " LEFT JOIN #IntCountForSiteDetCon ON tablo6.STARTERSITEID = #IntCountForSiteDetCon.USERID" +
                        " AND tablo6.GROUPID = #IntCountForSiteDetCon.GROUPID ");

        // Closes the SELECT * INTO opened in query6, then starts the numbered outer select.
        // queryCreator inserts the ORDER BY text for ROW_NUMBER right after this.
        this.query8 = new StringBuilder(
                " ) tablo SELECT * FROM (SELECT *, ROW_NUMBER() OVER ( ORDER BY ");

        // isClickable tests the raw Arayan for a leading '-' before dbo.getUserDefinitionString
        // turns it into display text. Aranan is replaced by SITENAME, which is the value the
        // callee mapping and comma trim work on.
        this.query9 = new StringBuilder("  ) AS ROW FROM (SELECT Arayan AS grid, CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, " +
                "CallStatus, dbo.getUserDefinitionString(Arayan, CALLTYPE)" +
                " AS Arayan, LastDateTime, CallStatusString, unsuccess, total, CallBackTime, CallBackDuration, YenidenTemasKuran, SITENAME AS Aranan" +
                " FROM #detailedContactSiteCommunicationList2" +
                " LEFT JOIN Users ON Users.USERID = #detailedContactSiteCommunicationList2.tempUSERID ");

        this.query10 = new StringBuilder(" ) tb)tb2 ");

        // Reads the table that the list batch fills, so it has to run after that batch.
        this.countQuery = new StringBuilder("SELECT COUNT(*) AS COUNT FROM #detailedContactSiteCommunicationList2");

        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
    }

}
