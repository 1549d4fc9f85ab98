/*
 * Builds and runs a paged SQL Server report that lists, for each company and group pair, the
 * latest answered call or callback entry with its call counts and callback outcome. getCallList
 * gets one long batch from queryCreator. The batch fills #detailedContactCompanyList from a UNION
 * of incoming, internal and WaitingForCallBack branches, stores per-pair counts in
 * #InCountForCompDetCon (and in #IntCountForCompDetCon when internal calls are aggregated), joins
 * everything into #detailedContactCompanyCommunicationList2 and selects one page from it. The
 * count query then reads that last temp table, and deleteTempTables drops the tables afterwards.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompanyDetailedContactReportRepository implements ICompanyDetailedContactReportRepository, LoggerSupport {

    /**
     * These three collaborators are set once by the constructor and only read afterwards.
     */
    private IPropertiesRepository propertiesRepository;
    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;


    /**
     * Opens the batch by dropping any leftover #detailedContactCompanyList and then filling it
     * with SELECT DISTINCT from a derived table. The closing parenthesis and alias of that derived
     * table come only in query4, so every path through queryCreator must reach query4.
     */
    private final StringBuilder query1 = new StringBuilder("IF OBJECT_ID('tempdb.dbo.#detailedContactCompanyList', 'U') IS NOT NULL " +
            "DROP TABLE #detailedContactCompanyList " +
            " SELECT DISTINCT COMPANYID, GROUPID, tmp, flag, USERID, CallType INTO #detailedContactCompanyList FROM (");

    //workForPerson = 1 durumu
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM ( " +
            "SELECT COMPANYID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag FROM Incomingcalls WITH(NOLOCK)");
    /**
     * Each branch groups by a pair and takes MAX of its date as tmp, then joins back to the call
     * table on that date to recover the USERID and CALLTYPE of the latest call. The literal flag
     * (1 to 5) records which branch produced a row.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND COMPANYID != 0 " +
            "AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 GROUP BY COMPANYID, GROUPID) tb INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp " +
            "AND Incomingcalls.GROUPID = tb.GROUPID UNION SELECT tb.ENDCOMPANYID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, " +
            "CALLTYPE FROM (SELECT ENDCOMPANYID, STARTERUSERID, MAX(STARTDATETIME) AS tmp, 3 AS flag " +
            "FROM Internalcalls WITH(NOLOCK)");
    /**
     * In the internal branch the pair is ENDCOMPANYID and STARTERUSERID, so the starter user id
     * fills the GROUPID column. Calls where the starter and end user are the same are left out.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDCOMPANYID != 0 AND STARTERUSERID != ENDUSERID " +
            "AND STARTERCOMPANYID != 0 AND ANSWERCODE = 10 GROUP BY ENDCOMPANYID, STARTERUSERID) tb " +
            "INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp AND Internalcalls.STARTERUSERID = tb.STARTERUSERID " +
            "AND Internalcalls.ENDCOMPANYID = tb.ENDCOMPANYID WHERE ENDDEPTID != 0");

    /**
     * Appended only when group calls are excluded; it keeps only internal calls whose starter and
     * end differ in site or department.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

    /**
     * Flag 4 rows come from WaitingForCallBack entries with UnitType 4. The LEFT JOIN to
     * Incomingcalls keeps an entry even when no incoming call has its group and date, leaving
     * USERID and CALLTYPE null.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag " +
            "FROM WaitingForCallBack WITH(NOLOCK)");
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) " +
            "AND UnitType = 4 GROUP BY UnitID, GroupID) tb LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME " +
            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag " +
            "FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Here WHERE Internalcalls.ENDDEPTID != 0 follows the LEFT JOIN, so entries with no matching
     * internal call are dropped, because a comparison with NULL is never true.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) " +
            "AND UnitType = 4 GROUP BY UnitID, GroupID) tb LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME " +
            "WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Same site-or-department restriction as groupCallQuery1, written with unqualified columns for
     * the callback branch.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Flag 5 internal rows take callback entries whose CALLTYPE is outside 3, 5, 6 and 7.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(" UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE " +
            "FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    private final StringBuilder internalQuery8 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 GROUP BY UnitID, GroupID) tb " +
            "LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME " +
            "WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Same restriction again, this time for the flag 5 internal callback branch.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Links the internal branches to the query2 branches, which are included in every case.
     */
    private final StringBuilder internalQuery9 = new StringBuilder(" UNION ");
    /**
     * Flag 2 rows are incoming calls with ANSWERCODE 10 whose CALLTYPE is outside 3, 5, 6 and 7.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE  FROM ( " +
            "SELECT COMPANYID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag FROM Incomingcalls WITH(NOLOCK)");
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND GROUPID != 0 AND COMPANYID != 0 " +
            " AND ANSWERCODE = 10 GROUP BY COMPANYID, GROUPID) tb INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp " +
            "AND Incomingcalls.GROUPID = tb.GROUPID UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE " +
            "FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Closes the derived table as tablo and creates #InCountForCompDetCon, which holds for each
     * company and group pair the number of incoming calls and how many had an ANSWERCODE other
     * than 10. The company id is written into the USERID column, so later joins match COMPANYID
     * against USERID. For example, a pair with 5 calls, 2 of them not 10, gets total 5 and
     * unsuccess 2.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 GROUP BY UnitID, GroupID) tb LEFT JOIN Incomingcalls " +
            "ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo " +
            "IF OBJECT_ID('tempdb.dbo.#InCountForCompDetCon', 'U') IS NOT NULL " +
            "DROP TABLE #InCountForCompDetCon  " +
            "CREATE TABLE #InCountForCompDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) " +
            "INSERT INTO #InCountForCompDetCon (unsuccess, total, USERID, GROUPID) SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, " +
            "COUNT(*) AS total, tablo.COMPANYID, tablo.GROUPID " +
            "FROM Incomingcalls WITH(NOLOCK) INNER JOIN (SELECT COMPANYID, GROUPID, MAX(tmp) AS lastdate FROM #detailedContactCompanyList " +
            "GROUP BY COMPANYID, GROUPID) tablo ON tablo.COMPANYID = Incomingcalls.COMPANYID AND tablo.GROUPID = Incomingcalls.GROUPID");
    /**
     * Ends the incoming count statement; the incoming filter clause is inserted just before it.
     */
    private final StringBuilder query5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) GROUP BY tablo.COMPANYID, tablo.GROUPID");

    /**
     * Counts internal calls the same way, pairing the company with ENDCOMPANYID and the group with
     * STARTERUSERID to match the internal list branch.
     */
    private final StringBuilder internalQuery10 = new StringBuilder(" IF OBJECT_ID('tempdb.dbo.#IntCountForCompDetCon', 'U') IS NOT NULL " +
            "DROP TABLE #IntCountForCompDetCon  " +
            "CREATE TABLE #IntCountForCompDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) " +
            "INSERT INTO #IntCountForCompDetCon (unsuccess, total, USERID, GROUPID) " +
            "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.COMPANYID, tablo.GROUPID " +
            "FROM Internalcalls WITH(NOLOCK) INNER JOIN (SELECT COMPANYID, GROUPID, MAX(tmp) AS lastdate FROM #detailedContactCompanyList " +
            "GROUP BY COMPANYID, GROUPID) tablo ON tablo.COMPANYID = Internalcalls.ENDCOMPANYID " +
            "AND tablo.GROUPID = Internalcalls.STARTERUSERID");
    private final StringBuilder internalQuery11 = new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID");
    /**
     * Keeps the internal counts in line with the list when group calls are excluded.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * The clustered index on (USERID, GROUPID) serves the LEFT JOIN in internalQuery14.
     */
    private final StringBuilder internalQuery12 = new StringBuilder(" GROUP BY tablo.COMPANYID, tablo.GROUPID " +
            "CREATE clustered INDEX ix_userid_groupid ON #IntCountForCompDetCon (USERID, GROUPID)");

    /**
     * Builds #detailedContactCompanyCommunicationList2. For CallStatus 3, 4 or 5, CallBackTime is
     * the first non-null of SuccessfulCallBackTime, OutUnsuccess and FraudTime; for other statuses
     * it is null. YenidenTemasKuran is '-' unless a CallBackID exists and the status is 2 to 5.
     * The select list ends with a comma, so the total and unsuccess fragment must come next.
     */
    private final StringBuilder query6 = new StringBuilder(" CREATE clustered INDEX ix_userid_groupid ON #InCountForCompDetCon (USERID, GROUPID) " +
                                                            "IF OBJECT_ID(\'tempdb.dbo.#detailedContactCompanyCommunicationList2\', \'U\') IS NOT NULL " +
            "DROP TABLE #detailedContactCompanyCommunicationList2 " +
            " SELECT * INTO #detailedContactCompanyCommunicationList2 FROM (SELECT flag, Arayan, Aranan, COMPANYNAME, CallBackDuration, " +
            "tempUSERID, LastDateTime, tablo6.COMPANYID, CALLTYPE, " +
            "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime " +
            "ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END ELSE NULL END AS CallBackTime, " +
            "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) " +
            "ELSE \'-\' END AS YenidenTemasKuran, CallStatus, CASE WHEN CallStatus = 1 THEN 'Cevaplandı' " +
            "WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' WHEN CallStatus = 6 THEN 'Başarısız' " +
            "WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' END AS CallStatusString,");
    /**
     * Adds the two counts, falling back to whichever side is present. An incoming total of 4 with
     * no internal row gives 4, 4 and 3 give 7, and a pair found in neither table gives NULL.
     */
    private final StringBuilder internalQuery13 = new StringBuilder(" CASE WHEN #InCountForCompDetCon.total IS NULL THEN #IntCountForCompDetCon.total " +
            "WHEN #IntCountForCompDetCon.total IS NULL THEN #InCountForCompDetCon.total " +
            "ELSE #InCountForCompDetCon.total + #IntCountForCompDetCon.total END AS total, " +
            "CASE WHEN #InCountForCompDetCon.unsuccess IS NULL THEN #IntCountForCompDetCon.unsuccess " +
            "WHEN #IntCountForCompDetCon.unsuccess IS NULL THEN #InCountForCompDetCon.unsuccess " +
            "ELSE #InCountForCompDetCon.unsuccess + #IntCountForCompDetCon.unsuccess END AS unsuccess from ( ");
    /**
     * Used when internal aggregation is off; #IntCountForCompDetCon is never created then, so this
     * fragment must not reference it.
     */
    private final StringBuilder withoutInternal1 = new StringBuilder(" #InCountForCompDetCon.total AS total, #InCountForCompDetCon.unsuccess AS unsuccess from ( ");
    /**
     * The nested derived tables keep, for each company and group pair, the rows whose tmp equals
     * the latest tmp, add Users, Company and the WaitingForCallBack entry with the same
     * LastDateTime, then derive CallStatus. A null FirstDateTime gives 1. No callback times with
     * SYSDATETIME before Timeout gives 2, and after Timeout gives 6. A success without
     * ISDIFFERENTCOMMUNICATION gives 3. An OutUnsuccess later than LastDateTime gives 5, and a
     * FraudTime later than LastDateTime gives 4.
     */
    private final StringBuilder query7 = new StringBuilder(" SELECT tablo5.*, FraudTime, CallBackID, dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, COMPANYID, 4) " +
            "AS CallBackDuration, " +
            "SuccessfulCallBackTime, OutUnsuccess, CASE WHEN FirstDateTime IS NULL THEN 1 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL " +
            "AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess " +
            "AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess " +
            "AND SYSDATETIME() > Timeout THEN 6 WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime " +
            "AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime " +
            "AND SYSDATETIME() > Timeout THEN 6 END AS CallStatus " +
            "FROM (SELECT tablo4.COMPANYID, GROUPID, tempUSERID, tmp AS LastDateTime, flag, Arayan, Aranan, COMPANYNAME, USERID, CALLTYPE " +
            "FROM (SELECT tablo3.*, tablo3.USERID AS tempUSERID, tablo3.USERID AS Aranan " +
            "FROM (SELECT #detailedContactCompanyList.COMPANYID, #detailedContactCompanyList.GROUPID, " +
            "tmp, flag, #detailedContactCompanyList.USERID, #detailedContactCompanyList.GROUPID AS Arayan, CALLTYPE FROM #detailedContactCompanyList " +
            "INNER JOIN (SELECT tbl.*, #detailedContactCompanyList.USERID FROM (SELECT COMPANYID, GROUPID, MAX(tmp) AS MAXVALUE " +
            "FROM #detailedContactCompanyList GROUP BY COMPANYID, GROUPID) tbl " +
            "INNER JOIN #detailedContactCompanyList ON tbl.COMPANYID = #detailedContactCompanyList.COMPANYID AND " +
            "tbl.maxValue = #detailedContactCompanyList.tmp) tablo ON #detailedContactCompanyList.COMPANYID = tablo.COMPANYID " +
            "AND #detailedContactCompanyList.GROUPID = tablo.GROUPID AND #detailedContactCompanyList.tmp = tablo.maxValue AND tablo.USERID = #detailedContactCompanyList.USERID) tablo3 " +
            "LEFT JOIN Users ON Users.USERID = tablo3.USERID) tablo4 LEFT JOIN Company ON tablo4.COMPANYID = Company.COMPANYID) tablo5 " +
            "LEFT JOIN WaitingForCallBack ON tablo5.COMPANYID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID " +
            "AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6 LEFT JOIN #InCountForCompDetCon " +
            "ON tablo6.COMPANYID = #InCountForCompDetCon.USERID and tablo6.GROUPID = #InCountForCompDetCon.GROUPID ");
    /**
     * Appended only with internal aggregation, because #IntCountForCompDetCon exists only in that
     * case.
     */
    private final StringBuilder internalQuery14 = new StringBuilder(" LEFT JOIN #IntCountForCompDetCon ON tablo6.COMPANYID = #IntCountForCompDetCon.USERID " +
            "AND tablo6.GROUPID = #IntCountForCompDetCon.GROUPID");
    /**
     * Closes the temp-table fill and numbers the rows with ROW_NUMBER in the requested order, so
     * the outer query can cut out one page.
     */
    private final StringBuilder query8 = new StringBuilder(" ) tablo SELECT * FROM (SELECT *, ROW_NUMBER() OVER ( ORDER BY ");
    /**
     * grid keeps the raw Arayan value, and isClickable is 1 when that raw value starts with '-'.
     * The displayed Arayan comes from dbo.getUserDefinitionString, and Aranan is the company name.
     * The status filter is appended after this FROM, so it narrows the final list before
     * numbering.
     */
    private final StringBuilder query9 = new StringBuilder(" ) AS ROW FROM " +
                                                            "(SELECT Arayan AS grid, CASE WHEN LEFT(Arayan, 1) = \'-\' THEN 1 ELSE 0 END AS isClickable, CallStatus, dbo.getUserDefinitionString(Arayan, CALLTYPE) AS Arayan, " +
            "LastDateTime, CallStatusString, unsuccess, total, CallBackTime, CallBackDuration, YenidenTemasKuran, " +
            "COMPANYNAME AS Aranan FROM #detailedContactCompanyCommunicationList2 " +
            "LEFT JOIN Users ON Users.USERID = #detailedContactCompanyCommunicationList2.tempUSERID");
    /**
     * ROW starts at 1; with start 20 and length 10 the page covers ROW 21 to 30.
     */
    private final StringBuilder query10 = new StringBuilder(" ) tb)tb2 WHERE ROW >= ");
    /**
     * Reads the temp table that the list batch creates, so it only works after getCallList's first
     * query on the same session.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS COUNT FROM #detailedContactCompanyCommunicationList2");

    @Override
    public Map<String, Object> getCallList(final CallListReportRequest request) {
        // The caller receives the page under "list" and the unpaged row count under "count".
        final Map<String, Object> result = new HashMap<>();
        StringBuilder query = this.queryCreator(request);

        // ResultSet.getInt returns 0 for SQL NULL, so a pair with no counts shows total and
        // unsuccess as 0.
        final List<DepartmentContactReportEntity> list = this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> DepartmentContactReportEntity.builder()
                .caller(resultSet.getString("arayan"))
                .callee(resultSet.getString("aranan"))
                .lastDatetime(resultSet.getString("LastDateTime"))
                .callbackTime(resultSet.getString("CallBackTime"))
                .callStatus(resultSet.getInt("CallStatus"))
                .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                .isClickable(resultSet.getInt("isClickable"))
                .total(resultSet.getInt("total"))
                .unsuccess(resultSet.getInt("unsuccess"))
                .callbackDuration(resultSet.getString("CallBackDuration"))
                .build());

        // Applies the same status filter but no paging, so count is the full number of matching
        // rows.
        final Integer count = this.jdbcTemplate.queryForObject(this.countQueryBuilder(request).toString(), Integer.class);
        result.put("list", list);
        result.put("count", count);
        return result;
    }

    @Override
    public void deleteTempTables() {
        // Only #IntCountForCompDetCon is guarded, because it exists only when internal aggregation
        // ran. The other drops are unguarded and fail unless getCallList has created those tables
        // in the same session.
        this.jdbcTemplate.update("DROP TABLE #detailedContactCompanyList; DROP TABLE #InCountForCompDetCon; " +
                "IF OBJECT_ID('tempdb.dbo.#IntCountForCompDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForCompDetCon; " +
                "DROP TABLE #detailedContactCompanyCommunicationList2;");
    }

    //Sistemdeki ana query i oluşturan metod. (Iç içe tablolar ile verilen parçaşar oluşturuluyor.)
    private StringBuilder queryCreator(final CallListReportRequest request) {
        // The property must exist, and only the value "1" turns on the internal-call branches and
        // counts.
        final boolean includeInternal = this.propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // When false, the groupCallQuery fragments limit internal calls to those crossing site or
        // department.
        final boolean includeGroupCalls = this.contactReportUtil.doesIncludeSameUnit(request);
        // Supplies the incoming, internal and WaitingForCallBack fragments. The replace calls
        // strip the "ic.", "inte." and "WaitingForCallback." qualifiers because the inner queries
        // name their tables directly.
        final ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);
        // Supplies the waiting-for-callback status filter used on the final list and by the count
        // query.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();

        // Appends follow SQL statement order, and the conditional pieces must stay in step:
        // internalQuery13 and internalQuery14 need the table that internalQuery10 creates.
        query.append(this.query1);

        if (includeInternal) {
            query.append(this.internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(this.internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(this.internalQuery3);

            // The group-call restriction goes right after the internal list branch's WHERE, before
            // the next UNION.
            if (!includeGroupCalls) {
                query.append(this.groupCallQuery1);
            }

            query.append(this.internalQuery4)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(this.internalQuery5)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(this.internalQuery6);

            if (!includeGroupCalls) {
                query.append(this.groupCallQuery2);
            }

            query.append(this.internalQuery7)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(this.internalQuery8);

            if (!includeGroupCalls) {
                query.append(this.groupCallQuery3);
            }

            query.append(this.internalQuery9);
        }

        // The incoming clause goes in twice: once for the flag 2 list branch and once for the
        // incoming count statement.
        query.append(this.query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(this.query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(this.query4)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(this.query5);

        // Internal counts are built only when internal calls also feed the list.
        if (includeInternal) {
            query.append(this.internalQuery10)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(this.internalQuery11);
            if (!includeGroupCalls) {
                query.append(this.groupCallQuery4);
            }
            query.append(this.internalQuery12);
        }

        // query6 first indexes #InCountForCompDetCon, then starts the final temp table.
        query.append(this.query6);

        // Chooses how total and unsuccess are computed, depending on which count tables exist.
        if (includeInternal) {
            query.append(this.internalQuery13);
        } else {
            query.append(this.withoutInternal1);
        }

        query.append(this.query7);

        if (includeInternal) {
            query.append(this.internalQuery14);
        }

        // The ORDER BY text comes only from orderByClauseForListReport. The page bounds come from
        // start and length: start 0 with length 25 selects ROW 1 to 25.
        query.append(this.query8)
                .append(CompanyDetailedContactReportRepository.orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(this.query9)
                .append(clauses.getWaitingForCallbackStatus())
                .append(this.query10)
                .append(request.getStart() + 1)
                .append(" AND ROW <= ")
                .append(request.getStart() + request.getLength());

        // Logs the whole SQL batch at debug level.
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the count statement over the temp table already filled by the list batch.
     */
    private StringBuilder countQueryBuilder(final CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();
        query.append(this.countQuery);

        // The filter is appended unless its text is a single space.
        if (!clauses.getWaitingForCallbackStatus().toString().equals(" ")) {
            query.append(" ")
                    .append(clauses.getWaitingForCallbackStatus());
        }

        return query;
    }

    /**
     * Maps a grid column index and direction to an ORDER BY fragment built from fixed column
     * names. A null index, an invalid keyword or an unknown index falls back to LastDateTime desc.
     */
    public static StringBuilder orderByClauseForListReport(final Integer orderColumnIndex, final String orderSortKeyword) {
        final StringBuilder orderByBuild = new StringBuilder();

        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" LastDateTime  desc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" arayan ")
                            .append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" aranan ")
                            .append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" LastDateTime ")
                            .append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" CallStatus ")
                            .append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" total ")
                            .append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append(" unsuccess ")
                            .append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append(" CallBackTime ")
                            .append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append(" CallBackDuration ")
                            .append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append(" YenidenTemasKuran ")
                            .append(orderSortKeyword);
                    break;
                default:
                    orderByBuild.append(" LastDateTime desc");
                    break;
            }
        } else {
            orderByBuild.append(" LastDateTime desc");
        }
        return orderByBuild;
    }

    /**
     * All three dependencies are supplied through this constructor.
     */
    public CompanyDetailedContactReportRepository(final IPropertiesRepository propertiesRepository,
                                      final JdbcTemplate jdbcTemplate,
                                      final ContactReportUtil contactReportUtil){
        this.propertiesRepository = propertiesRepository;
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
    }

}
