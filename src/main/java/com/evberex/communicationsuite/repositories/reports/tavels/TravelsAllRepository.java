/*
 * Stores and reports travel records of mobile lines in SQL Server. Each T-SQL batch is built by
 * concatenating the fixed fragments below with request values and with labels from the "messages"
 * bundle in the current user's locale, then run through NamedParameterJdbcTemplate. Methods given
 * a list of numbers first drop, create and fill the session table #TempTable, then join it to
 * AllGSMLines, Users and the organization tables in the same batch. Access is narrowed by a
 * UserRights CTE whose closing parenthesis comes from a permission switch; a second switch adds
 * the matching outer filter. Row mappers turn -1 sentinels into "-".
 */
package com.evberex.communicationsuite.repositories.reports.tavels;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.filters.reports.TravelsReportFilterSelector;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsAllRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
@AllArgsConstructor
public class TravelsAllRepository implements ITravelsAllRepository, LoggerSupport {
    /**
     * Runs every statement with named parameters. Values bound through MapSqlParameterSource go as
     * parameters, while fragments, ID lists, number lists and localized labels are spliced into
     * the SQL text itself.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Supplies request-driven filter text: getClauseString for the innermost travel select (false
     * in getTravelsAll, true in the travel-info queries) and getClauseTravelDay for the layer
     * around B in getTravelsAll.
     */
    private TravelsReportFilterSelector filterSelector;
    /**
     * Used only by updateTravelRecord, to put the acting user's name into note entries.
     */
    private IUserRepository userRepository;

    /**
     * Dropping #TempTable before CREATE lets a batch run again on a pooled connection where an
     * earlier batch left the table behind. Without it the CREATE would fail because the object
     * already exists.
     */
    private final StringBuilder dropTempTable = new StringBuilder("IF OBJECT_ID(N'tempdb..#TempTable') IS NOT NULL " +
                                                                          " BEGIN DROP TABLE #TempTable; " +
                                                                          " END ");
    /**
     * Declares the T-SQL variables read by repeatedRequest, hasTravelOnTheStartDateOrIsEditable
     * and selectDateConflict, so it has to be the first fragment of the batch whenever those are
     * used; it binds :start, :end and :countryCode.
     */
    private final StringBuilder declareDateRequest = new StringBuilder("DECLARE @StartDate DATE = :start ; " +
                                                                               "DECLARE @EndDate DATE = :end ; " +
                                                                               "DECLARE @countryCode INT = :countryCode; ");
    /**
     * Binds :id and copies the reference travel's dates, country and company into variables that
     * selectTravelInfo3 and travelInfoEnd compare against, so every travel sharing that key is
     * returned. If no Travels row has the ID, the SELECT assigns nothing, the variables stay NULL
     * and the later equality tests match no rows.
     */
    private final StringBuilder declareId = new StringBuilder("DECLARE @id INT " +
                                                                      "SET @id = :id " +
                                                                      "DECLARE @STARTDATE DATE, @ENDDATE DATE, " +
                                                                      "@COUNTRYCODE VARCHAR(10), @COMPANYID INT " +
                                                                      " SELECT @STARTDATE = STARTDATE, @ENDDATE = ENDDATE, @COUNTRYCODE = COUNTRYCODE, @COMPANYID = COMPANYID FROM Travels WHERE ID = @id;");
    /**
     * The IDENTITY column numbers rows in insertion order, so ID 1 is the first number of the
     * request; authoQueryEnd orders by it to return rows in request order.
     */
    private final StringBuilder createTempTable = new StringBuilder("CREATE TABLE #TempTable(ID INT PRIMARY KEY IDENTITY (1,1), TelNumber NVARCHAR(50));");
    /**
     * Completed by clauseTravelsTelNumber; for example, numbers 123 and ab'c give VALUES
     * (123),('ab''c'). SQL Server accepts at most 1000 rows in one INSERT ... VALUES list.
     */
    private final StringBuilder insertTempTable = new StringBuilder("INSERT INTO #TempTable (TelNumber) VALUES ");
    /**
     * Column list for addTravels; selectTravelsData must supply its fifteen values in exactly this
     * order.
     */
    private final StringBuilder insertTravelsTable = new StringBuilder("INSERT INTO Travels (GSMNO, COMPANYID, SITEID, " +
                                                                               "DEPARTMENTID, USERID, " +
                                                                               "STARTDATE, ENDDATE, COUNTRYCODE, " +
                                                                               "CREATUSERID, CREATEDATETIME, " +
                                                                               "APPROVERUSERID, APPROVERDATETIME, " +
                                                                               "STATUS, NOTES, LINETYPE)");
    /**
     * Produces one row per distinct line found for the numbers in #TempTable. Dates, country,
     * creator, status and note come from parameters, site and department from the line user's
     * defaults, and a NULL line type becomes 1. The WHERE keeps lines whose user is active (STATUS
     * 1) and lines with no user (NULL or 0), so lines of inactive users get no travel. DISTINCT
     * collapses a number listed twice in the request.
     */
    private final StringBuilder selectTravelsData = new StringBuilder("SELECT DISTINCT GSMNO AS GSMNO, " +
                                                                              " COMPANYID , SITEID, " +
                                                                              " DEPARTMENTID, " +
                                                                              " USERID, :startDate AS STARTDATE, " +
                                                                              " :endDate AS ENDDATE, :country AS COUNTRYCODE, " +
                                                                              ":createUserId AS CREATUSERID, GETDATE() AS CREATEDATETIME, " +
                                                                              "NULL AS APPROVERUSERID, NULL AS APPROVERDATETIME, :status AS STATUS, " +
                                                                              ":note AS NOTES, CASE WHEN LINETYPE IS NULL THEN 1 ELSE LINETYPE END AS LINETYPE " +
                                                                              "FROM( SELECT GSMNO, AL.COMPANYID AS COMPANYID,u.DEFAULTSITEID AS SITEID, U.DEFAULTDEPARTMENTID AS DEPARTMENTID,LINETYPE, AL.USERID AS USERID,tmp.ID AS ID " +
                                                                              "FROM #TempTable tmp " +
                                                                              " LEFT JOIN AllGSMLines AL ON AL.GSMNO = tmp.TelNumber " +
                                                                              " LEFT JOIN Users U ON U.USERID=AL.USERID " +
                                                                              " LEFT JOIN Company co ON CO.COMPANYID = AL.COMPANYID " +
                                                                              "LEFT JOIN Sites S ON S.SITEID=u.DEFAULTSITEID " +
                                                                              "LEFT JOIN Department D ON D.DEPARTMENTID=u.DEFAULTDEPARTMENTID " +
                                                                              "WHERE (U.STATUS = 1 OR AL.USERID IS NULL OR AL.USERID = 0))A ");

    /**
     * Moves an existing travel to new dates; addTravels runs it once per edit entity, and the
     * statement reads only :startDate, :endDate and :id.
     */
    private final StringBuilder updateTravelTable = new StringBuilder("UPDATE Travels SET STARTDATE = :startDate, " +
                                                                              "ENDDATE = :endDate " +
                                                                              "WHERE ID = :id ");
    /**
     * Adds an OPERATION 1 reminder due on STARTDATE for every travel of the creator with the given
     * country and dates, not only the rows just inserted. NOT EXISTS skips travels that already
     * have such a reminder, so repeating the same request adds none twice.
     */
    private final StringBuilder insertRemindersStart = new StringBuilder("INSERT INTO Reminders (OBJECT_TYPE, " +
                                                                                 "OBJECT_ID, OPERATION, " +
                                                                                 "CREATUSERID, CREATEDATETIME, " +
                                                                                 "DUEDATETIME, REMINDDATETIME, " +
                                                                                 "NOTES, STATUS) " +
                                                                                 "SELECT 1 AS OBJECT_TYPE, " +
                                                                                 "T.ID AS OBJECT_ID, " +
                                                                                 "1 AS OPERATION, " +
                                                                                 ":createUserId AS CREATUSERID, " +
                                                                                 "T.CREATEDATETIME AS CREATEDATETIME, " +
                                                                                 "T.STARTDATE as DUEDATETIME, " +
                                                                                 "NULL AS REMINDDATETIME, " +
                                                                                 "NULL AS NOTES, " +
                                                                                 "NULL AS STATUS FROM Travels T " +
                                                                                 "WHERE T.CREATUSERID = :createUserId AND T.COUNTRYCODE = :country " +
                                                                                 "AND T.STARTDATE = :startDate AND T.ENDDATE = :endDate " +
                                                                                 "AND NOT EXISTS (SELECT 1 FROM Reminders R WHERE R.OBJECT_TYPE = 1 AND R.OBJECT_ID = T.ID AND R.OPERATION = 1) ");
    /**
     * Same as insertRemindersStart but for OPERATION 2, due on ENDDATE. Both run after the insert
     * in the addTravels batch, so both see the new rows.
     */
    private final StringBuilder insertRemindersEnd = new StringBuilder("INSERT INTO Reminders (OBJECT_TYPE, " +
                                                                               "OBJECT_ID, OPERATION, CREATUSERID, " +
                                                                               "CREATEDATETIME, DUEDATETIME, " +
                                                                               "REMINDDATETIME, NOTES, STATUS) " +
                                                                               "SELECT " +
                                                                               "1 AS OBJECT_TYPE, " +
                                                                               "T.ID AS OBJECT_ID, " +
                                                                               "2 AS OPERATION, " +
                                                                               ":createUserId AS CREATUSERID, " +
                                                                               "T.CREATEDATETIME AS CREATEDATETIME, " +
                                                                               "T.ENDDATE as DUEDATETIME, " +
                                                                               "NULL AS REMINDDATETIME, " +
                                                                               "NULL AS NOTES, " +
                                                                               "NULL AS STATUS " +
                                                                               "FROM Travels T " +
                                                                               "WHERE T.CREATUSERID = :createUserId AND T.COUNTRYCODE = :country " +
                                                                               "AND T.STARTDATE = :startDate AND T.ENDDATE = :endDate " +
                                                                               "AND NOT EXISTS (SELECT 1 FROM Reminders R WHERE R.OBJECT_TYPE = 1 AND R.OBJECT_ID = T.ID AND R.OPERATION = 2) ");
    /**
     * Opens the DESCRIPTION CASE of getDescription; the caller appends the localized
     * unknown-number label between the quote here and the quote that starts the next fragment.
     * This first branch fires when the number has no AllGSMLines row, because the LEFT JOIN in
     * controlIfExistNumber then leaves GSMNO NULL.
     */
    private final StringBuilder selectControlIfExistNumber = new StringBuilder("SELECT DISTINCT GSMNO AS TELNUMBER, CASE WHEN GSMNO IS NULL " +
                                                                                       " THEN '");
    /**
     * Closes the unknown-number label and adds the first date branch: when the line already has a
     * travel to the same country spanning the whole requested range, the description is empty.
     * Example: an existing travel to that country from the 1st to the 10th and a request for the
     * 3rd to the 5th give STARTDATE <= 3rd and ENDDATE >= 5th, so ''.
     */
    private final StringBuilder repeatedRequest = new StringBuilder("' " +
                                                                            "WHEN EXISTS(SELECT * FROM Travels t WITH (NOLOCK) " +
                                                                            "WHERE A.GSMNO = GSMNO " +
                                                                            "  AND (COUNTRYCODE=@countryCode " +
                                                                            "AND STARTDATE <= @StartDate " +
                                                                            "AND ENDDATE >= @EndDate)) THEN ''");

    private final StringBuilder hasTravelOnTheStartDateOrIsEditable = new StringBuilder(" WHEN EXISTS(SELECT * FROM Travels t WITH (NOLOCK) " +
                                                                                                "WHERE t.GSMNO = A.GSMNO " +
                                                                                                "    AND ENDDATE = @StartDate AND COUNTRYCODE != @countryCode) " +
                                                                                                "         AND NOT EXISTS (SELECT * FROM Travels t WITH (NOLOCK) " +
                                                                                                "WHERE t.GSMNO = A.GSMNO " +
                                                                                                "        AND (STARTDATE BETWEEN @StartDate AND DATEADD(DD, DATEDIFF(DD, @StartDate, @EndDate), @StartDate) " +
                                                                                                "        OR ENDDATE BETWEEN @StartDate AND DATEADD(DD, DATEDIFF(DD, @StartDate, @EndDate), @StartDate)) " +
                                                                                                "        EXCEPT SELECT * FROM Travels t WITH (NOLOCK) " +
                                                                                                "WHERE t.GSMNO = A.GSMNO AND ENDDATE = @StartDate AND COUNTRYCODE != @countryCode) " +
                                                                                                "THEN '' " +
                                                                                                "WHEN EXISTS(SELECT * FROM Travels t WITH (NOLOCK) " +
                                                                                                "WHERE t.GSMNO = A.GSMNO " +
                                                                                                "    AND ((@StartDate BETWEEN STARTDATE AND ENDDATE AND @EndDate NOT BETWEEN STARTDATE AND ENDDATE) " +
                                                                                                "OR (@EndDate BETWEEN STARTDATE AND ENDDATE AND @StartDate NOT BETWEEN STARTDATE AND ENDDATE)) " +
                                                                                                "    AND COUNTRYCODE = @countryCode) " +
                                                                                                " AND NOT EXISTS(SELECT * FROM Travels t WITH (NOLOCK) " +
                                                                                                "WHERE t.GSMNO = A.GSMNO " +
                                                                                                "  AND ((@StartDate BETWEEN STARTDATE AND ENDDATE AND " +
                                                                                                "        @EndDate NOT BETWEEN STARTDATE AND ENDDATE) OR " +
                                                                                                "       (@EndDate BETWEEN STARTDATE AND ENDDATE AND " +
                                                                                                "        @StartDate NOT BETWEEN STARTDATE AND ENDDATE)) " +
                                                                                                "  AND COUNTRYCODE != @countryCode) " +
                                                                                                "THEN '' ");

    /**
     * Last branch: any other overlap with the range yields the localized travelling-on-this-date
     * label appended by the caller. An overlap is an existing start or end inside the range, or an
     * existing travel covering it. CASE takes the first true branch, so the empty-description
     * branches must come before this one; a line with no overlap matches no branch and gets NULL.
     */
    private final StringBuilder selectDateConflict = new StringBuilder(" " +
                                                                               " WHEN EXISTS (SELECT * FROM Travels WHERE GSMNO = A.GSMNO AND " +
                                                                               "(STARTDATE BETWEEN @StartDate AND @EndDate OR ENDDATE BETWEEN @StartDate AND @EndDate OR (STARTDATE <= @StartDate AND ENDDATE >= @EndDate))) THEN '");

    /**
     * Closes the last label, whose literal ends with the space before the quote here, and ends the
     * CASE. Derived table A is #TempTable left-joined to AllGSMLines, so every requested number
     * yields at least one row even when unknown.
     */
    private final StringBuilder controlIfExistNumber = new StringBuilder(" ' END AS DESCRIPTION " +
                                                                                 "FROM (SELECT GSMNO, AL.USERID " +
                                                                                 "  FROM #TempTable tmp " +
                                                                                 "   LEFT JOIN AllGSMLines AL ON AL.GSMNO = tmp.TelNumber " +
                                                                                 ") A ");
    /**
     * Lines assigned to :userId, the current user in getNumberByUser.
     */
    private final StringBuilder onlyUserNumber = new StringBuilder("SELECT GSMNO AS TELNUMBER FROM AllGSMLines AL WHERE AL.USERID = :userId ");

    private final StringBuilder declare = new StringBuilder("DECLARE @reportDate DATE = :reportDate, @n int = :n ; ");
    /**
     * COUNT(*) OVER () is evaluated before OFFSET/FETCH in getTravelsAll, so every returned page
     * row carries the total number of matching rows.
     */
    private final StringBuilder selectRcount = new StringBuilder(" SELECT * , COUNT(*) OVER () AS RCOUNT ");
    /**
     * TRAVELCOUNT counts travels sharing this row's start, end, country and company, the same key
     * that declareId and the travel-info queries use. PENDINGAPPROVAL is 1 only for pending
     * (STATUSVALUE 1) travels whose end is still ahead. The STATUS CASE starts with pending
     * travels whose end has passed, which get the not-approval label. Because that branch comes
     * first, the later plain STATUSVALUE = 1 branch labels only pending travels still open.
     */
    private final StringBuilder selectGetTravels = new StringBuilder(" FROM ( " +
                                                                             "SELECT *, " +
                                                                             "(SELECT COUNT(*) FROM Travels t2 WITH (NOLOCK) " +
                                                                             "WHERE t2.STARTDATE = A.STARTDATE " +
                                                                             "AND t2.ENDDATE = A.ENDDATE " +
                                                                             "AND t2.COUNTRYCODE = A.COUNTRYCODE " +
                                                                             "AND T2.COMPANYID = A.COMPANYID) AS TRAVELCOUNT, " +
                                                                             " CASE WHEN STATUSVALUE = 1 AND ENDDATE > CAST(GETDATE() AS DATE) THEN 1 END AS PENDINGAPPROVAL, " +
                                                                             "CASE WHEN STATUSVALUE = 1 AND ENDDATE <= CAST(GETDATE() AS DATE) THEN '");
    /**
     * Each of these fragments closes the previous label literal and opens the next: pending 1,
     * planned 4, on travel 5, completed 6, denied 2. Any other STATUSVALUE, including NULL, gives
     * a NULL STATUS.
     */
    private final StringBuilder pendingApproval = new StringBuilder("' WHEN STATUSVALUE = 1 THEN '");
    private final StringBuilder plannedTravel = new StringBuilder("'  WHEN STATUSVALUE = 4 THEN  '");
    private final StringBuilder onTravel = new StringBuilder("'  WHEN STATUSVALUE = 5 THEN  '");
    private final StringBuilder completeTravel = new StringBuilder("'  WHEN STATUSVALUE = 6 THEN  '");
    private final StringBuilder deniedTravel = new StringBuilder("' WHEN STATUSVALUE = 2 THEN '");
    /**
     * Detail columns, appended only when showDetail is 1. CHANGETARIFF lists tariff log entries
     * from two days before start to two days after end, newest first. PREVIOUSDAY sums days, from
     * BILLINGDATE on, of this line's earlier travels (status not 1 or 2) still running then.
     * NEXTDAY sums later travels' days up to the next bill date; both are -1 when this travel
     * misses that billing month. DAYSBEFOREBILL counts this travel's days in the month, and
     * DAYSAFTERBILL days from the next bill date on (all of them when it starts on the bill day);
     * both are -1 for statuses 1, 2 and 6. Example: bill date 15th, travel 10th–20th gives
     * DAYSBEFOREBILL 6.
     */
    private final StringBuilder changeTariffsAndPreviousDay = new StringBuilder(" ,CHANGETARIFF = (SELECT STRING_AGG(FORMAT(GL.DATETIME, 'dd.MM') + ' ' + T.NAME + "
                                                                                        + " CASE WHEN GL.OPERATIONCODE = 'setOffline' THEN ' (offline)'  ELSE '' END + "
                                                                                        + " CASE  WHEN GL.COMPLETIONTIME IS NOT NULL THEN N' ✔✔' WHEN GL.PROCESSTIME > 0 THEN N' ✔' WHEN GL.PROCESSTIME = 0 THEN ' [x]' ELSE '' END, N' / ') WITHIN GROUP (ORDER BY GL.DATETIME DESC) " +
                                                                                        " FROM GSMLogs GL WITH(NOLOCK) " +
                                                                                        " INNER JOIN Tariffs T WITH (NOLOCK) ON T.ID = TRY_CAST(GL.OPERATIONDETAIL AS SMALLINT) " +
                                                                                        " WHERE GL.DATETIME BETWEEN DATEADD(DAY, -2, A.STARTDATE) AND DATEADD(DAY, 2, A.ENDDATE) " +
                                                                                        " AND GL.OPERATIONCODE IN ('setOnline', 'setOffline') AND GL.GSMNO = A.GSMNO), " +
                                                                                        " CASE " +
                                                                                        "   WHEN ((STARTDATE >= BILLINGDATE AND STARTDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR (ENDDATE >= BILLINGDATE AND ENDDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR " +
                                                                                        "   (STARTDATE < BILLINGDATE AND ENDDATE >= DATEADD(MONTH, 1, BILLINGDATE))) THEN " +
                                                                                        "   ISNULL((SELECT SUM(DATEDIFF(DAY, CASE WHEN t2.STARTDATE >= BILLINGDATE THEN t2.STARTDATE ELSE BILLINGDATE END, t2.ENDDATE) + 1) " +
                                                                                        "   FROM Travels t2 WITH (NOLOCK) " +
                                                                                        " CROSS APPLY (VALUES (CASE WHEN DAY(GETDATE()) >= A.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), A.TCELLBILLDAY) " +
                                                                                        "   ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(A.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), A.TCELLBILLDAY)) END)) AS Billing(BILLINGDATE) " +
                                                                                        "   WHERE t2.GSMNO = A.GSMNO AND t2.ENDDATE >= BILLINGDATE AND t2.STARTDATE < A.STARTDATE AND STATUS NOT IN (1,2)), 0) ELSE -1 END AS PREVIOUSDAY, " +
                                                                                        "CASE " +
                                                                                        " WHEN ((STARTDATE >= BILLINGDATE AND STARTDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR " +
                                                                                        "  (ENDDATE >= BILLINGDATE AND ENDDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR (STARTDATE < BILLINGDATE AND ENDDATE >= DATEADD(MONTH, 1, BILLINGDATE)) ) THEN " +
                                                                                        "ISNULL((SELECT SUM(CASE WHEN t2.STARTDATE >= BILLINGDATE AND t2.ENDDATE < DATEADD(MONTH, 1, BILLINGDATE) THEN DATEDIFF(DAY, t2.STARTDATE, t2.ENDDATE) + 1 " +
                                                                                        "  WHEN t2.STARTDATE >= BILLINGDATE AND t2.ENDDATE = DATEADD(MONTH, 1, BILLINGDATE) THEN DATEDIFF(DAY, t2.STARTDATE, t2.ENDDATE) " +
                                                                                        " WHEN t2.STARTDATE >= BILLINGDATE AND t2.ENDDATE > DATEADD(MONTH, 1, BILLINGDATE) THEN DATEDIFF(DAY, t2.STARTDATE, DATEADD(MONTH, 1, BILLINGDATE)) + 1 ELSE 0 END) " +
                                                                                        "FROM Travels t2 WITH (NOLOCK) " +
                                                                                        " CROSS APPLY (VALUES (CASE WHEN DAY(GETDATE()) >= A.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), A.TCELLBILLDAY) " +
                                                                                        "  ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(A.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), A.TCELLBILLDAY)) END)) AS Billing(BILLINGDATE) " +
                                                                                        " WHERE t2.GSMNO = A.GSMNO " +
                                                                                        " AND t2.STARTDATE > A.ENDDATE " +
                                                                                        " AND t2.STARTDATE <= DATEADD(MONTH, 1, BILLINGDATE) AND STATUS NOT IN (1,2) ), 0) " +
                                                                                        " ELSE -1 END " +
                                                                                        " AS NEXTDAY, " +
                                                                                        "CASE WHEN STATUSVALUE IN (1, 2, 6) THEN -1 ELSE CASE WHEN DATEDIFF(DAY, CASE WHEN BILLINGDATE > STARTDATE THEN BILLINGDATE ELSE STARTDATE END, " +
                                                                                        " CASE WHEN DATEADD(DAY, -1, DATEADD(MONTH, 1, BILLINGDATE)) < ENDDATE " +
                                                                                        " THEN DATEADD(DAY, -1, DATEADD(MONTH, 1, BILLINGDATE)) ELSE ENDDATE END) + 1 < 0 THEN 0 " +
                                                                                        " ELSE DATEDIFF(DAY, CASE WHEN BILLINGDATE > STARTDATE THEN BILLINGDATE ELSE STARTDATE END, " +
                                                                                        "CASE WHEN DATEADD(DAY, -1, DATEADD(MONTH, 1, BILLINGDATE)) < ENDDATE " +
                                                                                        " THEN DATEADD(DAY, -1, DATEADD(MONTH, 1, BILLINGDATE)) ELSE ENDDATE END " +
                                                                                        ") + 1 END END AS DAYSBEFOREBILL, " +
                                                                                        "CASE WHEN STATUSVALUE IN (1, 2, 6) THEN -1 " +
                                                                                        "WHEN STARTDATE <= DATEADD(MONTH, 1, BILLINGDATE) AND ENDDATE >= BILLINGDATE THEN " +
                                                                                        " CASE WHEN DAY(STARTDATE) = TCELLBILLDAY THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
                                                                                        "WHEN ENDDATE >= DATEADD(MONTH, 1, BILLINGDATE) THEN " +
                                                                                        " CASE WHEN STARTDATE >= DATEADD(MONTH, 1, BILLINGDATE) THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
                                                                                        "ELSE DATEDIFF(DAY, DATEADD(MONTH, 1, BILLINGDATE), ENDDATE) + 1 END ELSE 0 END ELSE 0 END AS DAYSAFTERBILL ");
    /**
     * Closes the last status label and the STATUS CASE.
     */
    private final StringBuilder endStatus = new StringBuilder("' END AS STATUS ");

    private final StringBuilder remainingSelect = new StringBuilder(", CASE WHEN TRY_CAST(ENDDATE AS DATE) >= TRY_CAST(GETDATE() AS DATE) THEN PASTAVGROAMINGINT "
                                                                            + " WHEN TRY_CAST(ENDDATE AS DATE) < TRY_CAST(GETDATE() AS DATE) THEN -1 END DAILYINTERNETUSAGE, "
                                                                            + "(SELECT AVG(CT2.DELTAROAMINGINT) FROM CurrentTariffs CT2 WITH (NOLOCK) WHERE CT2.GSMNO = A.GSMNO) TOTALROAMING, "
                                                                            + "CASE WHEN STATUSVALUE = 5 THEN DELTAROAMINGINT ELSE -1 END DELTAROAMING, "
                                                                            + "CASE WHEN TRY_CAST(ENDDATE AS DATE) >= TRY_CAST(GETDATE() AS DATE) THEN LEFTROAMINGINT "
                                                                            + "     WHEN TRY_CAST(ENDDATE AS DATE) < TRY_CAST(GETDATE() AS DATE) THEN -1 END LEFTROAMING, "
                                                                            + "CASE WHEN STATUSVALUE = 5 OR (STATUSVALUE = 4 AND TRY_CAST(STARTDATE AS DATE) = DATEADD(DD, IIF(@n < 1, @n, 1), @reportDate)) THEN "
                                                                            + " CASE WHEN TRAVECOUNTPERLINE = 1 OR MINOFN + SUM(STARTENDDIFF) OVER (PARTITION BY GSMNO ORDER BY STARTDATE ROWS BETWEEN 1 FOLLOWING AND UNBOUNDED FOLLOWING) "
                                                                            + "                                   - SUM(OVERFLOWNDAYS) OVER (PARTITION BY GSMNO ORDER BY STARTDATE ROWS BETWEEN 1 FOLLOWING AND UNBOUNDED FOLLOWING) < 0 THEN MINOFN "
                                                                            + " ELSE MINOFN + SUM(STARTENDDIFF) OVER (PARTITION BY GSMNO ORDER BY STARTDATE ROWS BETWEEN 1 FOLLOWING AND UNBOUNDED FOLLOWING) "
                                                                            + "     - SUM(OVERFLOWNDAYS) OVER (PARTITION BY GSMNO ORDER BY STARTDATE ROWS BETWEEN 1 FOLLOWING AND UNBOUNDED FOLLOWING) END END DAYSLEFT ");

    /**
     * Innermost select. ORGANIZATION is the company name when the travel has neither site nor
     * department, or company 0. A department name with a comma keeps the text after the comma and
     * its space (CHARINDEX + 2), so site S and department 'X, Sales' give 'S/Sales'; otherwise it
     * is 'site, department'. BILLINGDATE is the latest bill day on or before today. With bill day
     * 31 and today the 10th, last month is used and the day is clamped to its length via EOMONTH.
     * The current-month branch needs no clamp because today's day already reaches the bill day.
     */
    private final StringBuilder selectGetTravelsCont = new StringBuilder(" FROM (SELECT t.GSMNO,t.ID, u.FIRSTNAME,u.TITLE,TCELLBILLDAY,t.COMPANYID, " +
                                                                                 "CASE WHEN ((t.SITEID = 0 OR t.SITEID IS NULL) AND (t.DEPARTMENTID = 0 OR t.DEPARTMENTID IS NULL)) OR t.COMPANYID = 0 " +
                                                                                 "THEN C.COMPANYNAME " +
                                                                                 " WHEN D.DEPARTMENTNAME LIKE '%,%' THEN " +
                                                                                 "CONCAT(S.SITENAME, '/', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                                                                                 "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END " +
                                                                                 " AS ORGANIZATION, " +
                                                                                 " CASE WHEN DAY(GETDATE()) >=TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()),MONTH(GETDATE()), TCELLBILLDAY) ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
                                                                                 "  MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), TCELLBILLDAY)) END as BILLINGDATE," +
                                                                                 " CASE WHEN t.LINETYPE = 1 THEN '");
    /**
     * Each line-type fragment closes the previous localized label and opens the next; types
     * outside 1–5 give NULL.
     */
    private final StringBuilder lineType2 = new StringBuilder("' WHEN t.LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN t.LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN t.LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN t.LINETYPE=5 THEN '");
    /**
     * Shared by getTravelsAll and getTravelInfoList to end the line-type CASE and continue the
     * select list.
     */
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");

    private final StringBuilder selectGetTravels2 = new StringBuilder("CONCAT(COUNTRYNAME, ' (',t.COUNTRYCODE,')') AS DESTINATION,STARTDATE,ENDDATE, DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 AS DAYCOUNT, " +
                                                                              " us.FIRSTNAME AS CREATEUSER, t.CREATEDATETIME, users.FIRSTNAME AS APPROVERUSER, APPROVERDATETIME, t.NOTES, t.COUNTRYCODE, " +
                                                                              " CASE WHEN t.STATUS= 1 THEN 1 WHEN t.STATUS = 2 THEN 2 WHEN t.STATUS = 4 THEN CASE WHEN @reportDate < t.STARTDATE THEN 4 " +
                                                                              " WHEN @reportDate > t.ENDDATE THEN 6 WHEN @reportDate >= t.STARTDATE AND @reportDate <= t.ENDDATE THEN 5 END END AS STATUSVALUE ");
    private final StringBuilder selectDaysLeftOperators1 = new StringBuilder(", COUNT(CASE WHEN STARTDATE <= WE.WINDOWEND AND ENDDATE >= @reportDate THEN 1 END) OVER (PARTITION BY t.GSMNO) TRAVECOUNTPERLINE, " +
                                                                                     "CASE WHEN DATEDIFF(DAY, @reportDate, ENDDATE) + 1 < DATEDIFF(DAY, @reportDate, WE.WINDOWEND) + 1 THEN IIF(@reportDate < STARTDATE, DATEDIFF(DAY, @reportDate, ENDDATE), DATEDIFF(DAY, @reportDate, ENDDATE) + 1) " +
                                                                                     "     WHEN @reportDate < STARTDATE THEN DATEDIFF(DAY, @reportDate, WE.WINDOWEND) ELSE DATEDIFF(DAY, @reportDate, WE.WINDOWEND) + 1 END  AS MINOFN, " +
                                                                                     "CASE WHEN STARTDATE <= WE.WINDOWEND AND ENDDATE >= @reportDate THEN 1 ELSE 0 END AS WITHINDELTA, " +
                                                                                     "CASE WHEN STARTDATE <= WE.WINDOWEND AND ENDDATE >= @reportDate THEN DATEDIFF(DAY, IIF(STARTDATE <= @reportDate, @reportDate, STARTDATE), ENDDATE) + 1 ELSE 0 END AS STARTENDDIFF, " +
                                                                                     "CASE WHEN STARTDATE <= WE.WINDOWEND AND ENDDATE > WE.WINDOWEND THEN DATEDIFF(DAY, WE.WINDOWEND, ENDDATE) ELSE 0 END OVERFLOWNDAYS, " +
                                                                                     "PASTAVGROAMINGINT, TOTALROAMINGINT, DELTAROAMINGINT, LEFTROAMINGINT ");

    /**
     * Users is joined three times: u is the traveller, us the creator and users the approver.
     * Every join is LEFT, so a travel with missing references still appears, with NULL names.
     */
    private final StringBuilder leftJoinTravels = new StringBuilder("FROM Travels t WITH (NOLOCK) " +
                                                                            "LEFT JOIN Users u WITH (NOLOCK) ON u.USERID=t.USERID " +
                                                                            "LEFT JOIN Users us WITH (NOLOCK) ON us.USERID=t.CREATUSERID " +
                                                                            "LEFT JOIN Users users WITH (NOLOCK) ON users.USERID=t.APPROVERUSERID " +
                                                                            "LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID=t.SITEID " +
                                                                            " LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID=t.DEPARTMENTID " +
                                                                            " LEFT JOIN Company c WITH (NOLOCK) ON t.COMPANYID=c.COMPANYID " +
                                                                            " LEFT JOIN Country co WITH (NOLOCK) ON t.COUNTRYCODE = co.COUNTRYCODE " +
                                                                            "LEFT JOIN AllGSMLines AL WITH (NOLOCK) ON AL.GSMNO = t.GSMNO " );
    /**
     * OUTER APPLY picks the newest CurrentTariffs row of the line and keeps travels that have
     * none; their usage columns are then NULL.
     */
    private final StringBuilder leftJoinCurrentTariffs = new StringBuilder( " OUTER APPLY (SELECT TOP 1 CT.PASTAVGROAMINGINT, CT.TOTALROAMINGINT, CT.DELTAROAMINGINT, CT.LEFTROAMINGINT FROM CurrentTariffs CT WITH (NOLOCK) " +
                                                                                    " WHERE CT.GSMNO = t.GSMNO ORDER BY CT.DATE DESC) TMP ");
    private final StringBuilder crossApplyWindowEnd = new StringBuilder(" CROSS APPLY (VALUES (CASE WHEN TCELLBILLDAY IS NULL THEN NULL " +
                                                                                " WHEN DAY(@reportDate) >= TCELLBILLDAY THEN DATEFROMPARTS(YEAR(@reportDate), MONTH(@reportDate), TCELLBILLDAY) " +
                                                                                " ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @reportDate)), MONTH(DATEADD(MONTH, -1, @reportDate)), IIF(TCELLBILLDAY > DAY(EOMONTH(@reportDate, -1)), DAY(EOMONTH(@reportDate, -1)), TCELLBILLDAY)) END)) AS BD(BILLDATE) " +
                                                                                " CROSS APPLY (VALUES (CASE WHEN BD.BILLDATE IS NULL THEN DATEADD(DD, @n, @reportDate) ELSE " +
                                                                                " IIF(DATEADD(DD, @n, @reportDate) < DATEADD(DAY, -1, DATEADD(MONTH, 1, BD.BILLDATE)), DATEADD(DD, @n, @reportDate), " +
                                                                                " DATEADD(DAY, -1, DATEADD(MONTH, 1, BD.BILLDATE))) END)) AS WE(WINDOWEND) ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Outer layer of getNotifyBodyForAddTravel. It removes duplicate rows and puts fixed
     * placeholder text where names are missing, so unassigned or unknown numbers still yield
     * readable rows. queryStart1 supplies the inner select and authoQueryEnd closes it.
     */
    private final StringBuilder selectAuthQuery = new StringBuilder(" SELECT DISTINCT ID, COMPANYID," +
                                                                            "ISNULL(DEPARTMENTID,0) AS DEPARTMENTID," +
                                                                            "ISNULL(SITEID,0) AS SITEID," +
                                                                            "ISNULL(FIRSTNAME,'Tanımsız') AS FIRSTNAME," +
                                                                            "ISNULL(TITLE,'') AS TITLE," +
                                                                            "ISNULL(SITENAME,'Tanımsız') as SITENAME," +
                                                                            "ISNULL(DEPARTMENTNAME,'Tanımsız') as DEPARTMENTNAME, COMPANYNAME , " +
                                                                            "TELNUMBER AS TELNUMBER " +
                                                                            "FROM (SELECT ");

    /**
     * Strips a leading 'company,' from site and department names and trims them; company 'C' and
     * site 'C, North' give 'North'. FORMATNUMBER is 1 only for a 10-character value starting with
     * a digit. The WHERE keeps lines of active users and lines without a user.
     */
    private final StringBuilder queryStart1 = new StringBuilder("tmp.ID AS ID, LTRIM(RTRIM(REPLACE(SITENAME, COMPANYNAME + ',', ''))) AS SITENAME," +
                                                                        "LTRIM(RTRIM(REPLACE(DEPARTMENTNAME, COMPANYNAME + ',', ''))) AS DEPARTMENTNAME, COMPANYNAME, " +
                                                                        " COALESCE(u.FIRSTNAME + CASE WHEN TITLE IS NULL THEN ' / ' ELSE " +
                                                                        " ' (' + TITLE + ') ' END, u.FIRSTNAME) " +
                                                                        " AS USERINFO, " +
                                                                        " u.FIRSTNAME, TITLE, CASE WHEN (LEN(tmp.TelNumber) <> 10 OR tmp.TelNumber NOT LIKE '[0-9]%') " +
                                                                        " THEN 0 ELSE 1 END AS FORMATNUMBER,  " +
                                                                        " GSMNO AS TELNUMBER, " +
                                                                        " u.USERID AS USERID," +
                                                                        "co.COMPANYID as COMPANYID," +
                                                                        "s.SITEID AS SITEID," +
                                                                        "d.DEPARTMENTID AS DEPARTMENTID " +
                                                                        " FROM #TempTable tmp " +
                                                                        " LEFT JOIN AllGSMLines AL ON AL.GSMNO = tmp.TelNumber " +
                                                                        " LEFT JOIN Users u ON AL.USERID = u.USERID  " +
                                                                        "LEFT JOIN Sites s ON u.DEFAULTSITEID = s.SITEID " +
                                                                        " LEFT JOIN Company co ON AL.COMPANYID = co.COMPANYID " +
                                                                        " LEFT JOIN Department d ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID " +
                                                                        "WHERE (U.STATUS = 1 OR AL.USERID IS NULL OR AL.USERID = 0 ) ");

    /**
     * Company filter for selects whose Company alias is co (queryStart1, selectTravelInfo3);
     * authoQueryCompanyBulk does the same for the alias c in bulkEditForTravelRecord.
     */
    private final StringBuilder authoQueryCompany = new StringBuilder("  AND (co.COMPANYID IN (SELECT COMPANYID FROM UserRights)) ");
    private final StringBuilder authoQueryCompanyBulk = new StringBuilder("  AND (c.COMPANYID IN (SELECT COMPANYID FROM UserRights)) ");
    /**
     * Fallback filter in getTravelInfo when no permission case matches: only travels whose
     * traveller is :userId, bound to the current user.
     */
    private final StringBuilder authoQueryUser = new StringBuilder("   AND t.USERID = :userId  ");
    /**
     * Unit level (4): the traveller's default site and default department must both appear among
     * the UserRights sites and departments, default or extension.
     */
    private final StringBuilder authoQueryUnit = new StringBuilder("  AND ((u.DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM UserRights) OR " +
                                                                           "u.DEFAULTSITEID IN (SELECT SITEID FROM UserRights))  AND  " +
                                                                           " (u.DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM UserRights) OR " +
                                                                           "u.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM UserRights))) ");
    /**
     * Site level (3), and below it department level (2): either the default or the extension value
     * of some UserRights row must match the traveller's default.
     */
    private final StringBuilder authoQueryEndSite = new StringBuilder("  AND (u.DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM UserRights) " +
                                                                              "or u.DEFAULTSITEID IN (SELECT SITEID FROM UserRights))  ");
    private final StringBuilder authoQueryEndDepartment = new StringBuilder("  AND (u.DEFAULTDEPARTMENTID IN " +
                                                                                    "(SELECT DEFAULTDEPARTMENTID FROM UserRights) " +
                                                                                    "OR u.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM UserRights)) ");
    /**
     * Closes the derived table opened by selectAuthQuery and returns rows in the order the numbers
     * were inserted into #TempTable.
     */
    private final StringBuilder authoQueryEnd = new StringBuilder(" ) A  ORDER BY ID ");

    /**
     * UserRights lists users with a right on the travel-report page, with their default site and
     * department, that site's company, and any extension site and department. The caller appends
     * level conditions and then the CTE's closing parenthesis, which each permission case and the
     * default branch supply. The outer authorization fragments then test the traveller's unit
     * against these rows.
     */
    private final StringBuilder authorizationControl = new StringBuilder("WITH UserRights AS (SELECT DISTINCT u.USERID," +
                                                                                 "DEFAULTSITEID," +
                                                                                 "DEFAULTDEPARTMENTID," +
                                                                                 "s.COMPANYID," +
                                                                                 "ue.DEPARTMENTID," +
                                                                                 "ue.SITEID " +
                                                                                 "FROM Rights AS r WITH (NOLOCK) " +
                                                                                 "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID " +
                                                                                 " INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID " +
                                                                                 " INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID " +
                                                                                 " INNER JOIN Sites AS s WITH (NOLOCK) ON s.SITEID= u.DEFAULTSITEID " +
                                                                                 " LEFT JOIN Userextension AS ue WITH (NOLOCK) ON ue.USERID = u.USERID " +
                                                                                 " WHERE p.PAGEID = 'report.travels.all'  ");

    /**
     * Same CTE without its WHERE; getTravelBulkEditNotify appends the page filter itself before
     * the level conditions.
     */
    private final StringBuilder authorizationControlIn = new StringBuilder("WITH UserRights AS (SELECT DISTINCT u.USERID," +
                                                                                   "DEFAULTSITEID," +
                                                                                   "DEFAULTDEPARTMENTID," +
                                                                                   "s.COMPANYID," +
                                                                                   "ue.DEPARTMENTID," +
                                                                                   "ue.SITEID " +
                                                                                   "FROM Rights AS r WITH (NOLOCK) " +
                                                                                   "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID " +
                                                                                   " INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID " +
                                                                                   " INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID " +
                                                                                   " LEFT JOIN Userextension AS ue WITH (NOLOCK) ON ue.USERID = u.USERID " +
                                                                                   " INNER JOIN Sites AS s WITH (NOLOCK) ON s.SITEID= u.DEFAULTSITEID ");

    /**
     * Same CTE as authorizationControl, used by getNotifyBodyForAddTravel.
     */
    private final StringBuilder authorizationControls = new StringBuilder("WITH UserRights AS (SELECT DISTINCT u.USERID,DEFAULTSITEID,DEFAULTDEPARTMENTID,s.COMPANYID,ue.DEPARTMENTID,ue.SITEID FROM Rights AS r WITH (NOLOCK)" +
                                                                                  " INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID " +
                                                                                  " INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID " +
                                                                                  " INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID " +
                                                                                  " INNER JOIN Sites AS s WITH (NOLOCK) ON s.SITEID= u.DEFAULTSITEID " +
                                                                                  "  LEFT JOIN Userextension AS ue WITH (NOLOCK) ON ue.USERID = u.USERID " +
                                                                                  " WHERE p.PAGEID = 'report.travels.all'  ");
    /**
     * DESCRIPTION for getTravelInfo: an unassigned line gives '(line types) ' plus the
     * not-allocated label, otherwise '(line types) ' plus user info and organization. LINETYPES is
     * the constant Voice label injected through selectTravelInfo2.
     */
    private final StringBuilder selectTravelInfo = new StringBuilder("SELECT DISTINCT CASE WHEN USERID = 0 OR USERID IS NULL THEN ' (' + LINETYPES + ') ' + '");
    private final StringBuilder selectTravelInfoAdd = new StringBuilder("' ELSE '(' + LINETYPES + ') ' + USERINFO + ORGANIZATION END AS DESCRIPTION, ");
    /**
     * TRAVELCOUNT again counts travels sharing start, end, country and company. The FROM opens the
     * derived table whose first column is the Voice label literal.
     */
    private final StringBuilder selectTravelInfo2 = new StringBuilder(" ID,STATUSVALUE, GSMNO, (SELECT COUNT(*) FROM Travels T2 " +
                                                                              "WITH (NOLOCK) WHERE T2.STARTDATE = A.STARTDATE AND T2.ENDDATE = A.ENDDATE AND T2.COUNTRYCODE = A.COUNTRYCODE " +
                                                                              "AND T2.COMPANYID = A.COMPANYID) " +
                                                                              "AS TRAVELCOUNT FROM (SELECT '");
    /**
     * Selects every travel sharing the reference travel's start, end, country and company, held in
     * the variables set by declareId. STATUSVALUE here is measured against GETDATE() and covers
     * only stored statuses 1 and 4; others are NULL. USERINFO is 'name / ' without a title and
     * 'name (title) ' with one; a missing user leaves it NULL.
     */
    private final StringBuilder selectTravelInfo3 = new StringBuilder("' AS LINETYPES, t.STARTDATE, t.ENDDATE, t.COUNTRYCODE, t.ID, t.GSMNO,t.COMPANYID,  " +
                                                                              " CASE WHEN t.STATUS = 1 THEN 1 WHEN t.STATUS = 4 THEN CASE WHEN GETDATE() < t.STARTDATE THEN 4 " +
                                                                              " WHEN GETDATE() > t.ENDDATE THEN 6 WHEN GETDATE() >= t.STARTDATE AND GETDATE() <= t.ENDDATE THEN 5 END END" +
                                                                              " AS STATUSVALUE, CASE WHEN ((t.SITEID = 0 OR t.SITEID IS NULL) AND (t.DEPARTMENTID = 0 OR t.DEPARTMENTID IS NULL)) OR t.COMPANYID = 0 " +
                                                                              "THEN CO.COMPANYNAME " +
                                                                              " WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, '/', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                                                                              " ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END " +
                                                                              " AS ORGANIZATION, " +
                                                                              " COALESCE(u.FIRSTNAME + CASE WHEN TITLE IS NULL THEN ' / ' ELSE ' (' + TITLE + ') ' END, u.FIRSTNAME) " +
                                                                              "  AS USERINFO,  " +
                                                                              " AL.USERID " +
                                                                              "  FROM Travels t WITH (NOLOCK)  " +
                                                                              "LEFT JOIN AllGSMLines AL WITH (NOLOCK) ON AL.GSMNO = T.GSMNO " +
                                                                              "  LEFT JOIN Users u WITH (NOLOCK) on u.USERID = t.USERID " +
                                                                              "  LEFT JOIN Sites s WITH (NOLOCK) ON t.SITEID = s.SITEID " +
                                                                              "LEFT JOIN Company co WITH (NOLOCK) ON AL.COMPANYID = co.COMPANYID " +
                                                                              " LEFT JOIN Department d WITH (NOLOCK) ON t.DEPARTMENTID = d.DEPARTMENTID " +
                                                                              "WHERE  t.STARTDATE = @STARTDATE AND t.ENDDATE = @ENDDATE " +
                                                                              "AND t.COUNTRYCODE = @COUNTRYCODE AND t.COMPANYID = @COMPANYID ");


    /**
     * DESCRIPTION for getTravelInfoList. A line without a user gives the company name, a comma,
     * the line type in parentheses when known, and the not-allocated label. A missing number gives
     * the unknown-number label. Otherwise it is '(line type) ' plus user info and organization.
     */
    private final StringBuilder selectDescription = new StringBuilder("SELECT DISTINCT ID,  GSMNO,STATUSVALUE, CASE WHEN USERID = 0 OR USERID IS NULL " +
                                                                              " THEN CASE WHEN LINETYPE IS NULL THEN COMPANYNAME + ',");
    private final StringBuilder selectDescription1 = new StringBuilder("' ELSE COMPANYNAME + ',(' + LINETYPE + ') ");
    private final StringBuilder selectDescription4 = new StringBuilder("' END WHEN GSMNO IS NULL THEN '");
    /**
     * A NULL line type falls back to the Voice label appended by the caller.
     */
    private final StringBuilder selectContinueTravelInfo = new StringBuilder("' ELSE '(' + ISNULL(LINETYPE, '");
    /**
     * Inner select for getTravelInfoList; STATUSVALUE follows the same GETDATE() rules as
     * selectTravelInfo3, and the line type comes from the line record (AL), not the travel.
     */
    private final StringBuilder continueTravelInfo = new StringBuilder("') + ') ' + USERINFO + ORGANIZATION END AS DESCRIPTION,  " +
                                                                               "(SELECT COUNT(*) FROM Travels T2 WITH (NOLOCK) WHERE T2.STARTDATE = A.STARTDATE AND T2.ENDDATE = A.ENDDATE AND " +
                                                                               "T2.COUNTRYCODE = A.COUNTRYCODE AND T2.COMPANYID = A.COMPANYID) AS TRAVELCOUNT FROM (SELECT t.STARTDATE, t.ENDDATE,  t.COUNTRYCODE, t.ID,  " +
                                                                               "CASE  WHEN t.STATUS = 1 THEN 1 WHEN t.STATUS = 4 THEN CASE WHEN GETDATE() < t.STARTDATE THEN 4" +
                                                                               "  WHEN GETDATE() > t.ENDDATE THEN 6 WHEN GETDATE() >= t.STARTDATE AND GETDATE() <= t.ENDDATE THEN 5 END END AS STATUSVALUE,AL.GSMNO," +
                                                                               "t.COMPANYID," +
                                                                               " CASE WHEN AL.LINETYPE = 1 THEN '");
    private final StringBuilder lineType2travel = new StringBuilder("' WHEN AL.LINETYPE=2 THEN '");
    private final StringBuilder lineType3travel = new StringBuilder("' WHEN AL.LINETYPE=3 THEN '");
    private final StringBuilder lineType4travel = new StringBuilder("' WHEN AL.LINETYPE=4 THEN '");
    private final StringBuilder lineType5travel = new StringBuilder("' WHEN AL.LINETYPE=5 THEN '");
    /**
     * Follows closeLineTypes and keeps only travels sharing the reference travel's start, end,
     * country and company from declareId; the company is joined through the travel.
     */
    private final StringBuilder travelInfoEnd = new StringBuilder(" CASE WHEN ((t.SITEID = 0 OR t.SITEID IS NULL) AND " +
                                                                          "(t.DEPARTMENTID = 0 OR t.DEPARTMENTID IS NULL)) OR t.COMPANYID = 0 THEN co.COMPANYNAME  WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                                                                          "THEN CONCAT(S.SITENAME, '/', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                                                                          " ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                                                                          "END  AS ORGANIZATION,AL.USERID,CO.COMPANYNAME, COALESCE(u.FIRSTNAME + " +
                                                                          "CASE WHEN TITLE IS NULL THEN ' / ' ELSE ' (' + TITLE + ') ' END, u.FIRSTNAME) AS USERINFO FROM Travels t WITH (NOLOCK) " +
                                                                          "LEFT JOIN AllGSMLines AL WITH (NOLOCK) ON AL.GSMNO = T.GSMNO LEFT JOIN Users u WITH (NOLOCK) " +
                                                                          "on u.USERID = t.USERID LEFT JOIN " +
                                                                          "Sites s WITH (NOLOCK) ON t.SITEID = s.SITEID LEFT JOIN Company co WITH (NOLOCK) ON t.COMPANYID = co.COMPANYID " +
                                                                          "LEFT JOIN Department d WITH (NOLOCK) ON t.DEPARTMENTID = d.DEPARTMENTID " +
                                                                          " WHERE  t.STARTDATE = @STARTDATE " +
                                                                          " AND t.ENDDATE = @ENDDATE AND t.COUNTRYCODE = @COUNTRYCODE " +
                                                                          "AND t.COMPANYID = @COMPANYID ");

    /**
     * Travel details for bulk notifications. The caller appends the ID list and its closing
     * parenthesis from getTravelIds, then optionally an authorization fragment that uses the c
     * alias and the UserRights CTE built before it.
     */
    private final StringBuilder bulkEditForTravelRecord = new StringBuilder("SELECT DISTINCT GSMNO, u.FIRSTNAME,ISNULL(u.TITLE,'')  AS TITLE,LTRIM(RTRIM(REPLACE(SITENAME, COMPANYNAME + ',', ''))) AS SITENAME,LTRIM(RTRIM(REPLACE(DEPARTMENTNAME, COMPANYNAME + ',', ''))) " +
                                                                                    "AS DEPARTMENTNAME, COMPANYNAME, COUNTRYNAME AS DESTINATION,t.COMPANYID,t.SITEID,t.DEPARTMENTID,t.USERID FROM Travels t WITH (NOLOCK) " +
                                                                                    " LEFT JOIN Country co WITH (NOLOCK) ON t.COUNTRYCODE = co.COUNTRYCODE " +
                                                                                    " LEFT JOIN Users u WITH (NOLOCK) ON u.USERID=t.USERID LEFT JOIN Sites s " +
                                                                                    "WITH (NOLOCK) ON s.SITEID=t.SITEID " +
                                                                                    " LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID=t.DEPARTMENTID " +
                                                                                    " LEFT JOIN Company c WITH (NOLOCK) ON c.COMPANYID=t.COMPANYID " +
                                                                                    " WHERE ID IN ( ");
    /**
     * Unit, person and destination data of the listed travels for bulk editing; the caller appends
     * the ID list and its closing parenthesis. DISTINCT merges travels that agree in every
     * selected column into one row.
     */
    private final StringBuilder bulkEditTravelInfo = new StringBuilder("SELECT DISTINCT STARTDATE,ENDDATE, t.COMPANYID,t.DEPARTMENTID,t.SITEID,t.USERID, u.FIRSTNAME,u.TITLE," +
                                                                               " CASE WHEN ((t.SITEID = 0 OR t.SITEID IS NULL) AND (t.DEPARTMENTID = 0 OR t.DEPARTMENTID IS NULL)) OR t.COMPANYID = 0 " +
                                                                               "THEN C.COMPANYNAME " +
                                                                               " WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, '/', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                                                                               " ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END  AS ORGANIZATION, COUNTRYNAME AS DESTINATION " +
                                                                               "FROM Travels t WITH (NOLOCK) " +
                                                                               " LEFT JOIN Country co WITH (NOLOCK) ON t.COUNTRYCODE = co.COUNTRYCODE " +
                                                                               " LEFT JOIN Users u WITH (NOLOCK) ON u.USERID=t.USERID LEFT JOIN Sites s " +
                                                                               "WITH (NOLOCK) ON s.SITEID=t.SITEID " +
                                                                               " LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID=t.DEPARTMENTID " +
                                                                               " LEFT JOIN Company c WITH (NOLOCK) ON s.COMPANYID=t.COMPANYID " +
                                                                               " WHERE ID IN ( ");

    /**
     * Active users other than :userId holding a right on the travel-report page. The fragment ends
     * with AND, so the caller must append a predicate: a CASE naming the matching write level,
     * which excludes 'Right 1'. DISTINCT still returns one row per distinct WRITEF when a user
     * holds several rights.
     */
    private final StringBuilder controlWriteF = new StringBuilder("SELECT DISTINCT U.USERID,LOCALE,WRITEF,FIRSTNAME FROM Rights AS r WITH (NOLOCK) " +
                                                                          "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID " +
                                                                          "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID " +
                                                                          "INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID " +
                                                                          "LEFT JOIN Userextension AS ue WITH (NOLOCK) ON ue.USERID = u.USERID " +
                                                                          "WHERE p.PAGEID = 'report.travels.all' AND u.USERID != :userId AND u.STATUS=1 AND ");


    /**
     * Creates travels for the request's numbers and re-dates edit entities. It returns the IDs of
     * the current user's travels with this country and these dates, plus the edited IDs.
     * Permission above 1 stores status 4 and adds start and end reminders; permission 1 or less
     * stores status 1 (pending) and adds none.
     */
    @Override
    public List<Integer> addTravels(OrganizationGsm request, Integer permission)
    {
        // Requires a user in ContextManager; its ID becomes the creator of the new travels and
        // reminders.
        User user = ContextManager.get().getUser();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();

        // One batch resets and fills #TempTable and then inserts travels selected from it, so the
        // insert reads the temp table of the same session.
        query.append(dropTempTable)
                .append(createTempTable)
                .append(insertTempTable)
                .append(clauseTravelsTelNumber(request))
                .append(insertTravelsTable)
                .append(selectTravelsData);

        // Same threshold as the :status value below, so reminders are only created for travels
        // stored as 4.
        if (permission > 1)
        {
            query.append(insertRemindersStart)
                    .append(insertRemindersEnd);
        }

        // NOTES holds a JSON array of entries. A new travel gets one entry with only a note key:
        // note hi becomes [{"note":"hi"}], the format updateTravelRecord later parses and extends.
        String note = request.getNote();
        if (Objects.nonNull(note) && !note.isEmpty())
        {
            JSONObject noteJson = new JSONObject();
            noteJson.put("note", note);
            List<JSONObject> noteList = new ArrayList<>();
            noteList.add(noteJson);
            mapParams.addValue("note", noteList.toString()); // Convert the JSON array to a string
        }
        else
        {
            // Stores NULL rather than an empty array when no note is given; updateTravelRecord
            // treats NULL or empty NOTES as having no entries.
            mapParams.addValue("note", null);
        }

        mapParams.addValue("startDate", request.getStart());
        mapParams.addValue("endDate", request.getEnd());
        mapParams.addValue("createUserId", user.getUserId());
        mapParams.addValue("country", request.getCountryCode());
        mapParams.addValue("status", permission <= 1 ? 1 : 4);

        // The insert batch runs only when there are numbers; with none, the VALUES list built
        // above would be empty.
        if (!CollectionUtils.isEmpty(request.getNumbers()))
        {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            namedParameterJdbcTemplate.update(String.valueOf(query), mapParams);
        }

        // Each edit entity's existing travel is moved to the request's dates; its country is not
        // changed by this statement.
        request.getEditEntities().forEach(entity -> {
            MapSqlParameterSource param = new MapSqlParameterSource();
            param.addValue("startDate", request.getStart());
            param.addValue("endDate", request.getEnd());
            param.addValue("country", request.getCountryCode());
            param.addValue("id", Objects.nonNull(entity) ? entity.getId() : null);

            namedParameterJdbcTemplate.update(String.valueOf(updateTravelTable), param);
        });

        // Reuses mapParams, whose extra note and status values this query ignores. Because it
        // matches only on creator, country and dates, it also returns earlier travels of this user
        // with the same key.
        String selectIdsQuery = "SELECT ID FROM Travels " +
                "WHERE CREATUSERID = :createUserId " +
                "AND COUNTRYCODE = :country " +
                "AND STARTDATE = :startDate " +
                "AND ENDDATE = :endDate";

        List<Integer> travelIds = namedParameterJdbcTemplate.queryForList(selectIdsQuery, mapParams, Integer.class);

        // CollectionUtils.isEmpty also treats null as empty, so nothing is added then.
        travelIds.addAll(CollectionUtils.isEmpty(request.getEditEntities()) ? Collections.emptyList() : request.getEditEntities().stream().map(TravelsNoTokenEntity::getId).toList());

        // distinct keeps the first occurrence, so queried IDs come first, followed by edited IDs
        // not already listed; the result is a mutable ArrayList.
        return travelIds.stream().distinct().collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Checks each requested number and returns one DESCRIPTION per result row. The value is the
     * unknown-number label, the travelling-on-this-date label, an empty string for the allowed
     * overlaps, or NULL when no branch applies. Date checks run only when both start and end are
     * set.
     */
    @Override
    public List<OrganizationGsm> getDescription(OrganizationGsm request) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        boolean isDate = Objects.nonNull(request.getStart()) && Objects.nonNull(request.getEnd());

        // The DECLAREs must precede the CASE fragments that read the variables.
        if (isDate) {
            query.append(declareDateRequest);
        }

        query.append(dropTempTable)
                .append(createTempTable)
                .append(insertTempTable)
                .append(clauseTravelsTelNumber(request))
                .append(selectControlIfExistNumber)
                .append(bundle.getString("unknown_GSM_number"));

        // Without dates, the CASE has only the unknown-number branch, and known numbers get NULL.
        if (isDate) {
            query.append(repeatedRequest)
                    .append(hasTravelOnTheStartDateOrIsEditable)
                    .append(selectDateConflict)
                    .append(bundle.getString("travelling_this_date"));
        }

        query.append(controlIfExistNumber);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        mapParams.addValue("start", request.getStart());
        mapParams.addValue("end", request.getEnd());
        mapParams.addValue("countryCode", request.getCountryCode());

        // Only DESCRIPTION is mapped. The query has no ORDER BY, so row order is not tied to the
        // order of the numbers.
        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                OrganizationGsm.builder()
                        .description(resultSet.getString("DESCRIPTION"))
                        .build());
    }


    /**
     * Returns the numbers of lines assigned to the current user; the request argument is not read.
     */
    @Override
    public List<OrganizationGsm> getNumberByUser(OrganizationGsm request) {
        User user = ContextManager.get().getUser();
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("userId", user.getUserId());
        query.append(onlyUserNumber);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                OrganizationGsm.builder()
                        .telNumber(resultSet.getString("TELNUMBER"))
                        .build());
    }


    /**
     * Builds the paged travel report. The innermost select A holds per-travel columns and the
     * filterSelector clause. The layer over A applies the status clause and computes TRAVELCOUNT,
     * STATUS, usage, DAYSLEFT and detail columns (B). The travel-day clause follows B, inside the
     * layer that adds custom columns (C). The min-max filter follows C in the outermost select,
     * which adds RCOUNT, orders and pages.
     */
    @Override
    public List<TravelsReportResponse> getTravelsAll(OrganizationGsm request, Integer showDetail) {
        User user = ContextManager.get().getUser();
        LocalDate currentDate = LocalDate.now();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        StringBuilder query = new StringBuilder();
        // A leading '-' requests descending order. tempSort holds the key without it, while
        // setOrderAndSort rereads request.getSort() for the direction.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Only the Integer 1 turns details on; null or any other value hides them.
        boolean showDetails = Objects.nonNull(showDetail) && showDetail.equals(1);
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        // Each custom column becomes ', formula placeholder' in the layer over B, so a formula can
        // use any column of B, such as DAYSLEFT, and ORDER BY can use the placeholder name.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Some columns, such as CHANGETARIFF or PREVIOUSDAY, exist only when details are shown. A
        // sort key listed in TravelsReportUtility.TRAVEL_DETAILS_COLUMNS is therefore replaced by
        // gsmNo, keeping the requested direction.
        if (!showDetails && TravelsReportUtility.TRAVEL_DETAILS_COLUMNS.contains(tempSort)) {
            tempSort = "gsmNo";
        }

        // Fragment order matters: each bundle label sits between the quote that ends one fragment
        // and the quote that starts the next, so a label belongs to the CASE branch just before
        // it.
        query.append(declare)
                .append(selectRcount)
                .append(" FROM ( SELECT * ")
                .append(customColumnFormulasAndNames)
                .append(selectGetTravels)
                .append(bundle.getString("not_approval"))
                .append(pendingApproval)
                .append(bundle.getString("pending_approval"))
                .append(plannedTravel)
                .append(bundle.getString("planned_travel"))
                .append(onTravel)
                .append(bundle.getString("on_travel"))
                .append(completeTravel)
                .append(bundle.getString("complete_travel"))
                .append(deniedTravel)
                .append(bundle.getString("denied_travel"))
                .append(endStatus)
                .append(remainingSelect)
                .append(showDetails ? changeTariffsAndPreviousDay : "")
                .append(selectGetTravelsCont)
                .append(bundle.getString("Voice"))
                .append(lineType2)
                .append(bundle.getString("Data_Line"))
                .append(lineType3)
                .append(bundle.getString("M2M"))
                .append(lineType4)
                .append(bundle.getString("Pos_Line"))
                .append(lineType5)
                .append(bundle.getString("FCT_Line"))
                .append(closeLineTypes)
                .append(selectGetTravels2)
                .append(selectDaysLeftOperators1)
                .append(leftJoinTravels)
                .append(leftJoinCurrentTariffs)
                .append(crossApplyWindowEnd);

        // The filterSelector text is placed after the CROSS APPLYs and before A is closed, so it
        // can refer to the t, u, BD and WE aliases.
        query.append(filterSelector.getClauseString(request, false)).append(" ) A  ");

        // 1st level filter -> add status clause
        query.append(" WHERE 1=1 ").append(statusClause(request));

        // 2nd level filter -> add minmax clause
        query.append(" ) B ")
                .append(filterSelector.getClauseTravelDay(request))
                .append(" ) C ")
                .append(TravelsReportUtility.unitMinMaxValueFilterWhereClauseDetails(request));

        // Sort column and direction come from setOrderAndSort; SQL Server requires ORDER BY for
        // OFFSET/FETCH.
        query.append(orderBy)
                .append(setOrderAndSort(request, tempSort));
        // Pages are 1-based: page 3 with 20 per page gives OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY.
        query.append(" OFFSET ").append((request.getPage() - 1) * request.getPerPage()).append(" ROWS FETCH NEXT ").append(request.getPerPage()).append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);
        // @reportDate is today by the JVM clock, while STATUS labels and billing dates use the
        // database's GETDATE().
        mapParams.addValue("reportDate", currentDate);
        mapParams.addValue("n", request.getComingNDays());
        getLogger().debug(getParameterString(mapParams));

        // Builds one response per row; custom values are read for at most five definitions,
        // matching optional1 to optional5.
        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) -> {
            int numOptionalColumns;
            String[] optionalValues = new String[]{};
            numOptionalColumns = 0;
            if (request.isHasCustomColumnDefinitions()) {
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new String[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // getObject detects SQL NULL first, since getInt would return 0; a value of -1
                    // is shown as '-'.
                    Integer cValue = resultSet.getObject(columnPlaceholderName) == null ? null : resultSet.getInt(columnPlaceholderName);
                    optionalValues[j] = cValue == null ? null : cValue == -1 ? "-" : String.valueOf(cValue);
                }
            }

            // Columns that exist only with details are read only when showDetails is set, and -1
            // sentinels in numeric columns become '-'. daysLeft is read only when the request
            // carries a daysLeft filter.
            return TravelsReportResponse.builder()
                    .gsmNo(resultSet.getString("GSMNO"))
                    .firstName(resultSet.getString("FIRSTNAME"))
                    .title(showDetails ? resultSet.getString("TITLE") : null)
                    .organization(resultSet.getString("ORGANIZATION"))
                    .lineType(showDetails ? resultSet.getString("LINETYPE") : null)
                    .destination(resultSet.getString("DESTINATION"))
                    .startDate(resultSet.getString("STARTDATE"))
                    .endDate(resultSet.getString("ENDDATE"))
                    .dayCount(showDetails ? resultSet.getInt("DAYCOUNT") : null)
                    .createUser(showDetails ? resultSet.getString("CREATEUSER") : null)
                    .createDate(showDetails ? resultSet.getString("CREATEDATETIME") : null)
                    .approverUser(showDetails ? resultSet.getString("APPROVERUSER") : null)
                    .appreverDate(showDetails ? resultSet.getString("APPROVERDATETIME") : null)
                    .status(resultSet.getString("STATUS"))
                    .notes(resultSet.getString("NOTES"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .id(resultSet.getInt("ID"))
                    .companyId(resultSet.getInt("COMPANYID"))
                    .tcount(resultSet.getInt("TRAVELCOUNT"))
                    .pendingApproval(resultSet.getObject("PENDINGAPPROVAL") == null ? null : resultSet.getInt("PENDINGAPPROVAL"))
                    .changeTariff(showDetails ? resultSet.getString("CHANGETARIFF") : null)
                    .previousDay(showDetails ? resultSet.getObject("PREVIOUSDAY").equals(-1) ? "-" : resultSet.getObject("PREVIOUSDAY") : null)
                    .nextDay(showDetails ? resultSet.getObject("NEXTDAY").equals(-1) ? "-" : resultSet.getObject("NEXTDAY") : null)
                    .daysAfterBill(showDetails ? resultSet.getObject("DAYSAFTERBILL").equals(-1) ? "-" : resultSet.getObject("DAYSAFTERBILL") : null)
                    .daysBeforeBill(showDetails ? resultSet.getObject("DAYSBEFOREBILL").equals(-1) ? "-" : resultSet.getObject("DAYSBEFOREBILL") : null)
                    .daysLeft(Objects.nonNull(request.getDaysLeft()) && resultSet.getObject("DAYSLEFT") != null ? resultSet.getInt("DAYSLEFT") : null)
                    .dailyInternetUsage(showDetails && resultSet.getObject("DAILYINTERNETUSAGE") != null ? resultSet.getInt("DAILYINTERNETUSAGE") == -1 ? "-" : resultSet.getInt("DAILYINTERNETUSAGE") : null)
                    .roamingInternetUsage(showDetails && resultSet.getObject("TOTALROAMING") != null ? resultSet.getInt("TOTALROAMING") == -1 ? "-" : resultSet.getInt("TOTALROAMING") : null)
                    .deltaRoamingInternetUsage(showDetails && resultSet.getObject("DELTAROAMING") != null ? resultSet.getInt("DELTAROAMING") == -1 ? "-" : resultSet.getInt("DELTAROAMING") : null)
                    .leftInternetUsage(showDetails && resultSet.getObject("LEFTROAMING") != null ? resultSet.getInt("LEFTROAMING") == -1 ? "-" : resultSet.getInt("LEFTROAMING") : null)
                    .optional1(showDetails && numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(showDetails && numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(showDetails && numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(showDetails && numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(showDetails && numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .build();
        });
    }

    /**
     * Loads one travel with the traveller's email and locale; the list is empty when the ID is
     * unknown. USERID comes from the joined Users row and TRAVELUSERID from the travel itself, and
     * getInt reports a SQL NULL as 0.
     */
    @Override
    public List<TravelsReportResponse> getTravelRecordInfo(Integer id) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        query.append("SELECT GSMNO,ENDDATE,STARTDATE," +
                "t.COMPANYID,t.SITEID,t.DEPARTMENTID,ID,u.USERID," +
                " u.FIRSTNAME,COMPANYNAME," +
                " ISNULL(u.TITLE,'')  AS TITLE, t.USERID AS TRAVELUSERID, " +
                "CASE WHEN ((t.SITEID = 0 OR t.SITEID IS NULL) AND (t.DEPARTMENTID = 0 OR t.DEPARTMENTID IS NULL)) OR t.COMPANYID = 0 " +
                "THEN C.COMPANYNAME  " +
                " WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                "THEN CONCAT(S.SITENAME, '/', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END  AS ORGANIZATION, " +
                "EMAIL,LOCALE, " +
                "COUNTRYNAME AS DESTINATION FROM Travels t  " +
                "LEFT JOIN Country co ON t.COUNTRYCODE = co.COUNTRYCODE  " +
                "LEFT JOIN Users u ON u.USERID=t.USERID " +
                "LEFT JOIN Sites s ON s.SITEID=t.SITEID  " +
                "LEFT JOIN Department d ON d.DEPARTMENTID=t.DEPARTMENTID  " +
                "LEFT JOIN Company c ON c.COMPANYID=t.COMPANYID  " +
                "WHERE " +
                "ID = :id ");

        getLogger().debug("QUERY:: " + query);
        mapParams.addValue("id", id);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                TravelsReportResponse.builder()
                        .id(resultSet.getInt("ID"))
                        .companyId(resultSet.getInt("COMPANYID"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .siteId(resultSet.getInt("SITEID"))
                        .userId(resultSet.getInt("USERID"))
                        .startDate(resultSet.getString("STARTDATE"))
                        .endDate(resultSet.getString("ENDDATE"))
                        .firstName(resultSet.getString("FIRSTNAME"))
                        .destination(resultSet.getString("DESTINATION"))
                        .organization(resultSet.getString("ORGANIZATION"))
                        .telNumber(resultSet.getString("GSMNO"))
                        .title(resultSet.getString("TITLE"))
                        .tuserId(resultSet.getInt("TRAVELUSERID"))
                        .companyName(resultSet.getString("COMPANYNAME"))
                        .email(resultSet.getString("EMAIL"))
                        .locale(resultSet.getString("LOCALE"))
                        .build()
        );
    }

    /**
     * Returns the distinct unit, person and destination values of the given travel IDs. The IDs
     * are written into the SQL as integers by getTravelIds, and no parameters are bound.
     */
    @Override
    public List<TravelsReportResponse> getTravelBulkEditInfo(OrganizationGsm request) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        query.append(bulkEditTravelInfo);
        query.append(getTravelIds(request.getTravelIds()));
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                TravelsReportResponse.builder()
                        .companyId(resultSet.getInt("COMPANYID"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .siteId(resultSet.getInt("SITEID"))
                        .userId(resultSet.getInt("USERID"))
                        .startDate(resultSet.getString("STARTDATE"))
                        .endDate(resultSet.getString("ENDDATE"))
                        .firstName(resultSet.getString("FIRSTNAME"))
                        .destination(resultSet.getString("DESTINATION"))
                        .organization(resultSet.getString("ORGANIZATION"))
                        .title(resultSet.getString("TITLE"))
                        .build()
        );
    }

    /**
     * Finds travels among the given IDs that users with write level writePermission may act on.
     * The first switch narrows UserRights to users of that level who share a department, a site,
     * both, or the company with any listed travel, and closes the CTE. The second switch requires
     * the traveller's default department or site, or for level 5 the travel's company, to appear
     * among those users' rows. Any other level only closes the CTE and adds no outer filter.
     */
    @Override
    public List<TravelsReportResponse> getTravelBulkEditNotify(OrganizationGsm request, Integer writePermission) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        query.append(authorizationControlIn);
        query.append(" WHERE p.PAGEID = 'report.travels.all'  ");
        // Each case appends the ID list several times. Every list ends with ') ' from
        // getTravelIds, and the trailing parentheses here also close the CTE.
        switch (writePermission) {
            case 2 -> {
                query.append(" AND WRITEF = 2 AND ( (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID IN( ");
                query.append(getTravelIds(request.getTravelIds()));
                query.append(")) OR UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID IN(");
                query.append(getTravelIds(request.getTravelIds()))
                        .append(" ))) ");
            }
            case 3 -> {
                query.append(" AND WRITEF = 3 AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID IN ( ");
                query.append(getTravelIds(request.getTravelIds()));
                query.append(") OR (UE.SITEID IN (SELECT SITEID FROM Travels where ID IN (");
                query.append(getTravelIds(request.getTravelIds())).append("))))");
            }
            case 4 -> {
                query.append("AND WRITEF = 4 AND " +
                        " (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID IN(  ");
                query.append(getTravelIds(request.getTravelIds()));
                query.append(") OR UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID IN ( ");
                query.append(getTravelIds(request.getTravelIds()));
                query.append(" )) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID IN ( ");
                query.append(getTravelIds(request.getTravelIds()));
                query.append(") OR UE.SITEID IN (SELECT SITEID FROM Travels where ID IN ( ");
                query.append(getTravelIds(request.getTravelIds()))
                        .append(")))");
            }
            case 5 -> {
                query.append("AND WRITEF = 5 AND (U.DEFAULTSITEID IN " +
                        "(SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID IN( ");
                query.append(getTravelIds(request.getTravelIds()))
                        .append("))")
                        .append(" OR UE.SITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID IN(  ")
                        .append(getTravelIds(request.getTravelIds()))
                        .append(")))) ");
            }
            default -> query.append(" )");
        }
        // The outer select follows the CTE directly; getTravelIds closes its ID list, so the
        // authorization fragments below can follow with AND.
        query.append(bulkEditForTravelRecord);
        query.append(getTravelIds(request.getTravelIds()));

        // Authorization
        switch (writePermission) {
            case 2 -> query.append(authoQueryEndDepartment);
            case 3 -> query.append(authoQueryEndSite);
            case 4 -> query.append(authoQueryUnit);
            case 5 -> query.append(authoQueryCompanyBulk);
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                TravelsReportResponse.builder()
                        .firstName(resultSet.getString("FIRSTNAME"))
                        .destination(resultSet.getString("DESTINATION"))
                        .siteName(resultSet.getString("SITENAME"))
                        .companyName(resultSet.getString("COMPANYNAME"))
                        .departmentName(resultSet.getString("DEPARTMENTNAME"))
                        .telNumber(resultSet.getString("GSMNO"))
                        .title(resultSet.getString("TITLE"))
                        .companyId(resultSet.getInt("COMPANYID"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .siteId(resultSet.getInt("SITEID"))
                        .userId(resultSet.getInt("USERID"))

                        .build()
        );
    }


    /**
     * Builds UPDATE Travels SET from the non-null request fields, each ending in a comma. It
     * merges new note entries into the existing NOTES JSON array, trims the final comma and runs
     * the update; with nothing to set, no statement runs.
     */
    @Override
    public void updateTravelRecord(Integer id, OrganizationGsm request) {
        User user = ContextManager.get().getUser();
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();

        query.append("UPDATE Travels SET ");
        if (Objects.nonNull(request.getCountryCode())) {
            query.append(" COUNTRYCODE= :country,");
            params.addValue("country", request.getCountryCode());
        }
        if (Objects.nonNull(request.getStart())) {
            query.append(" STARTDATE= :start,");
            params.addValue("start", request.getStart());
        }
        if (Objects.nonNull(request.getEnd())) {
            query.append(" ENDDATE= :end,");
            params.addValue("end", request.getEnd());
        }
        // 'approved' sets status 4 and 'denied' status 2, case-insensitively, each with fixed note
        // text; any other value changes no status.
        String statusNote = "";
        if (Objects.nonNull(request.getTravelStatus())) {
            if ("approved".equalsIgnoreCase(request.getTravelStatus())) {
                query.append(" STATUS = 4,");
                statusNote = "onayladı";
            } else if ("denied".equalsIgnoreCase(request.getTravelStatus())) {
                query.append(" STATUS = 2,");
                statusNote = "red etti";
                // A non-empty denial reason is appended after a colon to the denial note.
                if (Objects.nonNull(request.getDenialNote()) && !request.getDenialNote().isEmpty()) {
                    statusNote += ": " + request.getDenialNote();
                }
            }
        }
        String addNote = request.getAddNote();
        String jobNotes = request.getJobNote();
        // NOTES is rewritten only when there is an added note, a status change or a job note.
        if ((Objects.nonNull(addNote) && !addNote.isEmpty()) || !statusNote.isEmpty() || (Objects.nonNull(jobNotes) && !jobNotes.isEmpty())) {
            query.append(" NOTES = :note,");

            LocalDateTime now = LocalDateTime.now();
            // Dates are stored as year-month-day text and compared with stored note dates below,
            // so this pattern must match what earlier entries used.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String formattedDate = now.format(formatter);
            String userFullName = userRepository.getUserNameById(user.getUserId());

            // queryForObject throws EmptyResultDataAccessException when no travel has this ID; a
            // NULL NOTES column returns null.
            String existingNotes = namedParameterJdbcTemplate.queryForObject(
                    "SELECT NOTES FROM Travels WHERE ID = :id",
                    Collections.singletonMap("id", id),
                    String.class
            );

            JSONArray noteList;

            if (Objects.nonNull(existingNotes) && !existingNotes.isEmpty()) {
                // Existing NOTES must parse as a JSON array, as addTravels and this method write
                // it; any other text makes JSONArray throw.
                noteList = new JSONArray(existingNotes);

                // If a note dated today already contains the fixed tariff sentence, skipJobNote is
                // set on the caller's request, so the job note below is not added again the same
                // day. The flag stays set on that object afterwards.
                for (int i = 0; i < noteList.length(); i++) {
                    JSONObject note = noteList.getJSONObject(i);
                    String noteDate = note.optString("date", "");
                    String noteText = note.optString("note", "");

                    if (formattedDate.equals(noteDate) && noteText.contains("Hattın tarifesi bu seyahat için uygundur.")) {
                        request.setSkipJobNote(true);
                        break;
                    }
                }
            } else {
                noteList = new JSONArray();
            }

            // New entries are appended in a fixed order: the user's note with date, user ID and
            // name, then the status note prefixed with the user's name, then the job note.
            if (Objects.nonNull(addNote) && !addNote.isEmpty()) {
                JSONObject addNoteJson = new JSONObject();
                addNoteJson.put("date", formattedDate);
                addNoteJson.put("userId", user.getUserId());
                addNoteJson.put("userName", userFullName);
                addNoteJson.put("note", addNote);
                noteList.put(addNoteJson);
            }

            if (!statusNote.isEmpty()) {
                JSONObject statusNoteJson = new JSONObject();
                statusNoteJson.put("date", formattedDate);
                statusNoteJson.put("note", userFullName + " " + statusNote);
                noteList.put(statusNoteJson);
            }

            if (Objects.nonNull(jobNotes) && !jobNotes.isEmpty() && !request.isSkipJobNote()) {
                JSONObject jobNoteJson = new JSONObject();
                jobNoteJson.put("date", formattedDate);
                jobNoteJson.put("note", jobNotes);
                noteList.put(jobNoteJson);
            }

            params.addValue("note", noteList.toString());
        } else {
            // NOTES is not in the SET list in this branch, so this value is never read.
            params.addValue("note", null);
        }

        // If no field was added, the text is still exactly the prefix and nothing runs. Otherwise
        // the trailing comma of the last assignment is cut before WHERE.
        if (!query.toString().equals("UPDATE Travels SET ")) {
            query.setLength(query.length() - 1);
            query.append(" WHERE ID= :id");
            params.addValue("id", id);
            namedParameterJdbcTemplate.update(query.toString(), params);
        }
    }

    /**
     * Issues a single DELETE on Travels by ID; no other table is named here.
     */
    @Override
    public void deleteTravelRecord(Integer id) {
        MapSqlParameterSource params = new MapSqlParameterSource();

        params.addValue("id", id);

        namedParameterJdbcTemplate.update("DELETE FROM Travels WHERE ID = :id ", params);
    }

    /**
     * Lists active users, other than userId, whose write right on the page reaches travel id.
     * Level 6 always qualifies; 5 when the user's default or extension site belongs to the
     * travel's company; 4 when both department and site match the travel's; 3 on site; 2 on
     * department. Any other level maps to 'Right 1' and is excluded.
     */
    @Override
    public List<TravelsReportResponse> getUserByPageIdAndWriteF(Integer id, Integer userId) {
        StringBuilder query = new StringBuilder();

        query.append(controlWriteF);
        query.append("(CASE WHEN r.WRITEF = 5 AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID = :id)) " +
                " OR UE.SITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID = :id))) THEN 'Right 5' " +
                "  WHEN r.WRITEF = 4 AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID = :id) " +
                " OR UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID = :id)) " +
                " AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID = :id)" +
                " OR UE.SITEID IN (SELECT SITEID FROM Travels where ID = :id)) THEN 'Right 4' " +
                "  WHEN r.WRITEF = 3 AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID = :id)" +
                " OR UE.SITEID IN (SELECT SITEID FROM Travels where ID = :id)) " +
                " THEN 'Right 3' " +
                "  WHEN r.WRITEF = 2 AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID = :id)" +
                " OR UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID = :id)" +
                ") THEN 'Right 2' WHEN r.WRITEF = 6 THEN 'Right 6' ELSE 'Right 1' END) != 'Right 1' ");

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", id);
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) -> TravelsReportResponse.builder()
                .userId(resultSet.getInt("USERID"))
                .locale(resultSet.getString("LOCALE"))
                .writeF(resultSet.getInt("WRITEF"))
                .firstName(resultSet.getString("FIRSTNAME"))
                .build());

    }

    /**
     * Same levels as getUserByPageIdAndWriteF for a list of travels: a user qualifies when the
     * condition holds for any listed ID. Each IN list comes from getTravelIds, which also writes
     * the closing parenthesis, so the text around it opens IN( and continues after it.
     */
    @Override
    public List<TravelsReportResponse> getUserByPageIdAndWriteForBulk(OrganizationGsm request, Integer userId) {
        StringBuilder query = new StringBuilder();

        query.append(controlWriteF);
        query.append("(CASE WHEN r.WRITEF = 5 AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID IN(");
        query.append(getTravelIds(request.getTravelIds()));
        query.append(" )) OR UE.SITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID IN(");
        query.append(getTravelIds(request.getTravelIds()));
        query.append("))) THEN 'Right 5' " +
                " WHEN r.WRITEF = 4 AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID IN( ");
        query.append(getTravelIds(request.getTravelIds()));
        query.append(" ) OR UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID IN(");
        query.append(getTravelIds(request.getTravelIds()));
        query.append(" )) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID IN (");
        query.append(getTravelIds(request.getTravelIds()));
        query.append(") OR UE.SITEID IN (SELECT SITEID FROM Travels where ID IN ( ");
        query.append(getTravelIds(request.getTravelIds()));
        query.append(")) THEN 'Right 4'  WHEN r.WRITEF = 3 AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID IN ( ");
        query.append(getTravelIds(request.getTravelIds()));
        query.append(" ) OR UE.SITEID IN (SELECT SITEID FROM Travels where ID IN ( ");
        query.append(getTravelIds(request.getTravelIds()));
        query.append(" )) THEN 'Right 3' WHEN r.WRITEF = 2 AND (U.DEFAULTDEPARTMENTID IN " +
                "(SELECT DEPARTMENTID FROM Travels where ID IN ( ");
        query.append(getTravelIds(request.getTravelIds())).append(" ) ");
        query.append("OR UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID IN ( ");
        query.append(getTravelIds(request.getTravelIds())).append(" )) THEN 'Right 2' " +
                "WHEN r.WRITEF = 6 THEN 'Right 6' ELSE 'Right 1' END) != 'Right 1' ");

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) -> TravelsReportResponse.builder()
                .userId(resultSet.getInt("USERID"))
                .locale(resultSet.getString("LOCALE"))
                .writeF(resultSet.getInt("WRITEF"))
                .firstName(resultSet.getString("FIRSTNAME"))
                .build());

    }

    /**
     * Users with a non-empty email, active, holding write level 5 or 6 on the travel-report page,
     * whose default site belongs to the current user's company.
     */
    @Override
    public List<TravelsReportResponse> getUsersWithTravelReportRights() {
        // Requires a user in ContextManager; its company bounds the search.
        Integer companyId = ContextManager.get().getUser().getCompanyId();

        String query = "SELECT u.USERID, LOCALE, EMAIL" +
                " FROM Rights AS r WITH (NOLOCK)" +
                " INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID" +
                " INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID" +
                "     AND (EMAIL IS NOT NULL AND EMAIL != '')" +
                " INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID" +
                " WHERE p.PAGEID = 'report.travels.all'" +
                "     AND (r.WRITEF = 6 OR r.WRITEF = 5)" +
                "     AND u.[STATUS] = 1" +
                "     AND u.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID = :companyId)";

        getLogger().debug("QUERY:: " + query);
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("companyId", companyId);

        return namedParameterJdbcTemplate.query(query, mapParams, (resultSet, rowNum) ->
                TravelsReportResponse.builder()
                        .userId(resultSet.getInt("USERID"))
                        .locale(resultSet.getString("LOCALE"))
                        .email(resultSet.getString("EMAIL"))
                        .build()
        );
    }


    /**
     * Finds active users, other than userId, whose write right covers the organization of any
     * requested number. That organization is taken from the most recently created travel of each
     * number: ROW_NUMBER by CREATEDATETIME descending, rn 1.
     */
    @Override
    public List<TravelsReportResponse> getUserByPageIdAndWriteForPost(OrganizationGsm request, Integer userId) {
        StringBuilder query = new StringBuilder();

        // Fills #TempTable with the requested numbers in the same batch as the query that reads
        // it.
        query.append(dropTempTable)
                .append(createTempTable)
                .append(insertTempTable)
                .append(clauseTravelsTelNumber(request));

        // The leading semicolon ends the INSERT, since T-SQL needs the statement before a WITH to
        // be terminated. TRY_CAST turns a number that is not an integer into NULL, which matches
        // no travel.
        query.append(" ;WITH LatestTravels AS (" +
                "     SELECT t.GSMNO, t.COMPANYID, t.SITEID, t.DEPARTMENTID, " +
                "ROW_NUMBER() OVER (PARTITION BY t.GSMNO ORDER BY t.CREATEDATETIME DESC) AS rn " +
                "    FROM Travels t WITH (NOLOCK) " +
                "INNER JOIN #TempTable tt " +
                "ON t.GSMNO = TRY_CAST(tt.TelNumber AS BIGINT)" +
                ")," +
                "  ResolvedGSMOrgs AS (" +
                "SELECT GSMNO, COMPANYID, SITEID, DEPARTMENTID " +
                "          FROM LatestTravels WHERE rn = 1 ) ");
        // Users join only with STATUS 1, and extension rows only when their own STATUS is 1, so an
        // inactive extension adds no site or department.
        query.append("SELECT DISTINCT u.USERID,u.FIRSTNAME, ISNULL(LOCALE, '') AS LOCALE ,WRITEF FROM Rights AS r WITH (NOLOCK) " +
                "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID " +
                "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID  and u.STATUS=1 " +
                "INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID " +
                "LEFT JOIN Userextension AS ue WITH (NOLOCK) ON ue.USERID = u.USERID and ue.STATUS=1 " +
                "WHERE p.PAGEID = 'report.travels.all' AND u.USERID != :userId AND ");
        // Level 6 qualifies a user whenever ResolvedGSMOrgs has any row. If none of the numbers
        // has a travel, EXISTS is false and nobody is returned, even at level 6.
        query.append(
                "EXISTS ( SELECT 1 " +
                        "FROM ResolvedGSMOrgs org " +
                        "    WHERE " +
                        "(r.WRITEF = 6) OR " +
                        "(r.WRITEF = 5 AND (u.DEFAULTSITEID = org.SITEID " +
                        "OR ue.SITEID = org.SITEID)) " +
                        "       OR (r.WRITEF = 4 AND (u.DEFAULTDEPARTMENTID " +
                        "= org.DEPARTMENTID OR ue.DEPARTMENTID = org.DEPARTMENTID) " +
                        "        AND (u.DEFAULTSITEID = org.SITEID OR ue.SITEID = org.SITEID)) " +
                        "       OR (r.WRITEF = 3 AND (u.DEFAULTSITEID = org.SITEID OR ue.SITEID = org.SITEID)) " +
                        "       OR (r.WRITEF = 2 AND (u.DEFAULTDEPARTMENTID = org.DEPARTMENTID " +
                        "OR ue.DEPARTMENTID = org.DEPARTMENTID))) ");

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) -> TravelsReportResponse.builder()
                .userId(resultSet.getInt("USERID"))
                .writeF(resultSet.getInt("WRITEF"))
                .firstName(resultSet.getString("FIRSTNAME"))
                .locale(resultSet.getString("LOCALE"))
                .build());

    }


    /**
     * Returns unit and person data for each requested number, in request order, filtered by write
     * level writePermission. The first switch limits UserRights to users of that level whose
     * department, site, both, or company matches any travel recorded for one of the numbers, and
     * closes the CTE. The second switch keeps only numbers whose line's user unit, or line company
     * for level 5, appears among those users.
     */
    @Override
    public List<TravelsReportResponse> getNotifyBodyForAddTravel(OrganizationGsm request, Integer writePermission) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        boolean isDate = Objects.nonNull(request.getStart()) && Objects.nonNull(request.getEnd());

        if (isDate) {
            query.append(declareDateRequest);
        }

        // The ';' after the VALUES list ends the INSERT so that the WITH which follows starts a
        // new statement.
        query.append(dropTempTable)
                .append(createTempTable)
                .append(insertTempTable)
                .append(clauseTravelsTelNumber(request)).append(";");

        query.append(authorizationControls);

        switch (writePermission) {
            case 2 -> {
                query.append(" AND WRITEF = 2 AND (" +
                        "(U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable)))  OR " +
                        "UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable)))) ");
            }
            case 3 -> {
                query.append(" AND WRITEF = 3 AND (UE.SITEID IN (SELECT SITEID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable))  OR " +
                        "(U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable))))) ");
            }
            case 4 -> {
                query.append("AND WRITEF = 4 AND  (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable))  " +
                        "OR  UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable))) " +
                        " AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable)) " +
                        " OR UE.SITEID IN (SELECT SITEID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable)))) ");
            }
            case 5 -> {
                query.append("AND WRITEF = 5 AND (U.DEFAULTSITEID IN " +
                        "(SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable))) " +
                        " OR UE.SITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where GSMNO IN (SELECT TelNumber FROM #TempTable))))) ");
            }
            default -> query.append(" )");
        }
        // With levels 2 to 4 the outer filter tests the user's default site or department, so
        // numbers without a user drop out. Level 5 tests the line's company, and other levels add
        // no filter.
        query.append(selectAuthQuery)
                .append(queryStart1);
        // Authorization
        switch (writePermission) {
            case 2 -> query.append(authoQueryEndDepartment);
            case 3 -> query.append(authoQueryEndSite);
            case 4 -> query.append(authoQueryUnit);
            case 5 -> query.append(authoQueryCompany);
        }
        query.append(authoQueryEnd);

        getLogger().debug("QUERY:: " + query);
        mapParams.addValue("start", request.getStart());
        mapParams.addValue("end", request.getEnd());
        mapParams.addValue("countryCode", request.getCountryCode());
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                TravelsReportResponse.builder()
                        .companyId(resultSet.getInt("COMPANYID"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .siteId(resultSet.getInt("SITEID"))
                        .firstName(resultSet.getString("FIRSTNAME"))
                        .title(resultSet.getString("TITLE"))
                        .companyName(resultSet.getString("COMPANYNAME"))
                        .siteName(resultSet.getString("SITENAME"))
                        .departmentName(resultSet.getString("DEPARTMENTNAME"))
                        .telNumber(resultSet.getString("TELNUMBER"))
                        .build());
    }

    /**
     * Describes every travel in the same batch as request.getTravelId() (same start, end, country
     * and company) that the permission level allows. DEPARTMENT, SITE, UNIT and COMPANY map to
     * levels 2, 3, 4 and 5, tested on WRITEF when isWrite and on READF otherwise. The first switch
     * limits UserRights to users of that level sharing the reference travel's unit and closes the
     * CTE; the second filters the travels against it. Any other level closes the CTE unfiltered
     * and keeps only the current user's own travels.
     */
    @Override
    public List<TravelsReportResponse> getTravelInfo(OrganizationGsm request, Integer permission, boolean isWrite) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();

        // declareId comes first so that @id and the reference variables exist before the CTE and
        // the selects use them.
        query.append(declareId)
                .append(authorizationControl);

        // The same PermissionTypeEnums.valueOf(permission) mapping is used in both switches, so
        // the CTE condition and the outer filter always belong to the same level.
        switch (PermissionTypeEnums.valueOf(permission)) {
            case DEPARTMENT -> {
                query.append(isWrite ? " AND WRITEF = 2 " : " AND READF = 2 ");
                query.append("AND ((U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID = @id))  " +
                        "OR UE.DEPARTMENTID IN (SELECT DEPARTMENTID FROM Travels where ID = @id))) ");
            }
            case SITE -> {
                query.append(isWrite ? " AND WRITEF = 3 " : " AND READF = 3 ");
                query.append("AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID = @id)  " +
                        "OR  UE.SITEID IN (SELECT SITEID FROM Travels where ID = @id))) ");
            }
            case UNIT -> {
                query.append(isWrite ? "AND WRITEF = 4 " : "AND READF = 4 ").append("AND  (U.DEFAULTDEPARTMENTID IN " +
                                "(SELECT DEPARTMENTID FROM Travels where ID = @id)" +
                                "  OR UE.DEPARTMENTID IN " +
                                "(SELECT DEPARTMENTID FROM Travels where ID = @id)) " +
                                " AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Travels where ID = @id)" +
                                "  OR UE.SITEID IN (SELECT SITEID FROM Travels where ID = @id))) ");

            }
            case COMPANY -> {
                query.append(isWrite ? "AND WRITEF = 5 " : "AND READF = 5 ").append("AND (U.DEFAULTSITEID IN " +
                        "(SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID = @id)) OR UE.SITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Travels where ID = @id)))) ");
            }
            default -> query.append(" ) ");
        }

        // The not-allocated label lands inside the unassigned branch of DESCRIPTION; the Voice
        // label below becomes the LINETYPES literal for every row.
        query.append(selectTravelInfo)
                .append(bundle.getString("not_allocated_to_a_user"))
                .append(selectTravelInfoAdd);

        query.append(selectTravelInfo2)
                .append(bundle.getString("Voice"))
                .append(selectTravelInfo3);

        // Add authorization
        switch (PermissionTypeEnums.valueOf(permission)) {
            case DEPARTMENT -> query.append(authoQueryEndDepartment);
            case SITE -> query.append(authoQueryEndSite);
            case UNIT -> query.append(authoQueryUnit);
            case COMPANY -> query.append(authoQueryCompany);
            default -> query.append(authoQueryUser);
        }
        // The filterSelector clause follows the authorization condition, still inside A, so both
        // restrict the batch's travels before the status clause applies.
        query.append(filterSelector.getClauseString(request, true));
        query.append(" )A ");

        // 1st level filter -> add status clause
        query.append(" WHERE 1=1 ")
                .append(statusClause(request));

        getLogger().debug("QUERY:: " + query);
        // Binds the reference travel for declareId; :userId is read only by authoQueryUser in the
        // fallback case.
        mapParams.addValue("id", request.getTravelId());
        mapParams.addValue("userId", user.getUserId());
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                TravelsReportResponse.builder()
                        .description(resultSet.getString("DESCRIPTION"))
                        .travelCount(resultSet.getInt("TRAVELCOUNT"))
                        .telNumber(resultSet.getString("GSMNO"))
                        .id(resultSet.getInt("ID"))
                        .build());
    }

    /**
     * Same batch lookup as getTravelInfo without any authorization: every travel sharing the
     * reference travel's start, end, country and company, described with company, line type, user
     * and organization.
     */
    @Override
    public List<TravelsReportResponse> getTravelInfoList(OrganizationGsm request) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();

        query.append(declareId);

        // The not-allocated label is used twice, for unassigned lines with and without a line
        // type. The Voice label is also used twice: as the ISNULL fallback and as the label of
        // line type 1.
        query.append(selectDescription)
                .append(bundle.getString("not_allocated_to_a_user"))
                .append(selectDescription1)
                .append(bundle.getString("not_allocated_to_a_user"))
                .append(selectDescription4)
                .append(bundle.getString("unknown_GSM_number"))
                .append(selectContinueTravelInfo)
                .append(bundle.getString("Voice"))
                .append(continueTravelInfo)
                .append(bundle.getString("Voice"))
                .append(lineType2travel)
                .append(bundle.getString("Data_Line"))
                .append(lineType3travel)
                .append(bundle.getString("M2M"))
                .append(lineType4travel)
                .append(bundle.getString("Pos_Line"))
                .append(lineType5travel)
                .append(bundle.getString("FCT_Line"))
                .append(closeLineTypes)
                .append(travelInfoEnd)
                .append(filterSelector.getClauseString(request, true))
                .append(" ) A ");

        // 1st level filter -> add status clause
        query.append(" WHERE 1=1 ")
                .append(statusClause(request));

        getLogger().debug("QUERY:: " + query);
        mapParams.addValue("id", request.getTravelId());
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) ->
                TravelsReportResponse.builder()
                        .description(resultSet.getString("DESCRIPTION"))
                        .travelCount(resultSet.getInt("TRAVELCOUNT"))
                        .telNumber(resultSet.getString("GSMNO"))
                        .id(resultSet.getInt("ID"))
                        .build());
    }

    /**
     * Returns the first matching country name, or null when the code is unknown.
     */
    @Override
    public String getCountryName(Integer country) {
        String query = "SELECT COUNTRYNAME FROM Country WHERE COUNTRYCODE = :country";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("country", country);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        List<String> countryNames = namedParameterJdbcTemplate.query(query, mapParams, (rs, rowNum) ->
                rs.getString("COUNTRYNAME")
        );

        return countryNames.isEmpty() ? null : countryNames.get(0);
    }

    /**
     * Looks up a country by any of its comma-separated ALIASES after folding Turkish letters and
     * case on both sides. It returns the country's name and code, or null when nothing matches.
     */
    @Override
    public Map<String, String> validateCountryName(String countryName) {
        String query = "SELECT TOP 1 COUNTRYNAME, COUNTRYCODE FROM Country "
                + "WHERE ',' + LOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE"
                + "(REPLACE(REPLACE(ALIASES, 'Ç','c'),'ç','c'),'Ğ','g'),'ğ','g'),'İ','i'),'I','i'),'Ö','o'),'ö','o'),'Ü','u'),'ü','u')) "
                + "+ ','  LIKE :aliasMatch ";

        String normalized = Normalizer.normalize(countryName, java.text.Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{M}", "");

        normalized = normalized
                .toLowerCase()
                .replace("ç", "c")
                .replace("ğ", "g")
                .replace("ı", "i")
                .replace("ö", "o")
                .replace("ü", "u")
                .replace("ş", "s");

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        // Both ends are wildcards, and the SQL side wraps ALIASES in commas. ALIASES
        // 'Almanya,Germany' becomes ',almanya,germany,' and matches input 'Germany' through
        // %germany%; a fragment of an alias also matches.
        mapParams.addValue("aliasMatch", "%" + normalized + "%");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        // TOP 1 limits the result to one row, and the empty-result exception is turned into null.
        try {
            return namedParameterJdbcTemplate.queryForObject(
                    query,
                    mapParams,
                    (rs, rowNum) -> {
                        Map<String, String  > result = new HashMap<>();
                        result.put("countryName", rs.getString("COUNTRYNAME"));
                        result.put("countryCode", rs.getString("COUNTRYCODE"));
                        return result;
                    }
            );
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Returns at most four numbers of active lines belonging to the active user with this employee
     * record number, most recently seen first.
     */
    @Override
    public List<String> getNumberFromEmployeeRecordNumber(String employeeRecordNumber) {
        String query = "SELECT TOP 4 ag.GSMNO " +
                "FROM Users u " +
                "JOIN AllGSMLines ag ON u.USERID = ag.USERID " +
                "WHERE u.STATUS = 1 AND ag.STATUS = 1 AND u.EMPLOYEERECORDNUMBER = :employeeRecordNumber " +
                "ORDER BY ag.LASTSEEN DESC ";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("employeeRecordNumber", employeeRecordNumber);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query, mapParams, (rs, rowNum) -> rs.getString("GSMNO"));
    }

    /**
     * Checks that number is an active line of the active user with this employee record number. It
     * returns the number as a one-element list, or an empty list when there is no match.
     */
    @Override
    public List<String> getNumberFromEmployeeRecordNumberWithNumber(String employeeRecordNumber, String number) {
        String query = "SELECT TOP 4 ag.GSMNO " +
                "FROM Users u " +
                "JOIN AllGSMLines ag ON u.USERID = ag.USERID " +
                "WHERE u.STATUS = 1 AND ag.STATUS = 1 " +
                "AND u.EMPLOYEERECORDNUMBER = :employeeRecordNumber " +
                "AND ag.GSMNO = :number " +
                "ORDER BY ag.LASTSEEN DESC ";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("employeeRecordNumber", employeeRecordNumber);
        mapParams.addValue("number", number);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            // queryForObject expects exactly one row; no row is turned into an empty list below.
            String phoneNumber = namedParameterJdbcTemplate.queryForObject(query, mapParams, String.class);
            return Collections.singletonList(phoneNumber);
        } catch (EmptyResultDataAccessException e) {
            return Collections.emptyList();
        }
    }



    /**
     * Turns request numbers into comma-separated rows for insertTempTable. A null entry appends
     * the text null, giving a NULL row, and an empty list gives empty text. Example: 123, ' 45 '
     * and x'y become (123),( 45 ),('x''y'), since the digit test trims but the unquoted value is
     * written as given.
     */
    private StringBuilder clauseTravelsTelNumber(OrganizationGsm request) {
        List<String> numbers = request.getNumbers();
        StringBuilder condition = new StringBuilder();
        for (int i = 0; i < numbers.size(); i++) {
            if (i > 0) {
                condition.append(",");
            }
            String number = numbers.get(i);
            // plain numbers go in unquoted, anything else as an escaped string literal
            if (number == null || number.trim().matches("[+-]?\\d+")) {
                condition.append("(").append(number).append(")");
            } else {
                condition.append("('").append(number.replace("'", "''")).append("')");
            }
        }
        return condition;
    }

    /**
     * Maps a report sort key to an ORDER BY column, DESC when request.getSort() starts with '-'
     * and ASC otherwise. Unknown keys, daysLeft without a daysLeft filter, and optionalN keys with
     * no custom column of that placeholder all sort by STARTDATE ASC.
     */
    private StringBuilder setOrderAndSort(OrganizationGsm request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        switch (sort == null ? "" : sort) {
            // Every named case reads request.getSort() again for the direction, so it must be
            // non-null whenever sort names a column.
            case "gsmNo" -> orderKey.append(" GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "firstName" -> orderKey.append(" FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "title" -> orderKey.append(" TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "organization" ->
                    orderKey.append(" ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "lineType" ->
                    orderKey.append(" LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "destination" ->
                    orderKey.append(" DESTINATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "startDate" -> orderKey.append(" STARTDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "endDate" -> orderKey.append(" ENDDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "dayCount" ->
                    orderKey.append(" DAYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "createUser" ->
                    orderKey.append(" CREATEUSER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "createDate" ->
                    orderKey.append(" CREATEDATETIME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "approverUser" ->
                    orderKey.append(" APPROVERUSER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "appreverDate" ->
                    orderKey.append(" APPROVERDATETIME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "status" -> orderKey.append(" STATUS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "notes" -> orderKey.append(" NOTES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "changeTariff" ->
                    orderKey.append(" CHANGETARIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "previousDay" ->
                    orderKey.append(" PREVIOUSDAY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "nextDay" -> orderKey.append(" NEXTDAY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "daysAfterBill" ->
                    orderKey.append(" DAYSAFTERBILL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "daysBeforeBill" ->
                    orderKey.append(" DAYSBEFOREBILL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "dailyInternetUsage" ->
                    orderKey.append(" DAILYINTERNETUSAGE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "roamingInternetUsage" ->
                    orderKey.append(" TOTALROAMING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "deltaRoamingInternetUsage" ->
                    orderKey.append(" DELTAROAMING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "leftInternetUsage" ->
                    orderKey.append(" LEFTROAMING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

            case "daysLeft" -> {
                if (Objects.nonNull(request.getDaysLeft())) {
                    orderKey.append(" DAYSLEFT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else {
                    orderKey.append(" STARTDATE ASC ");
                }
            }
            default -> {
                if (!request.isHasCustomColumnDefinitions()) {
                    orderKey.append(" STARTDATE ASC ");
                } else {
                    // An optionalN key is accepted only when a custom column uses that
                    // placeholder, since only then does the report select define a column of that
                    // name.
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey.append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                        return orderKey;
                    }

                    if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                        return orderKey;
                    }

                    if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                        return orderKey;
                    }

                    if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                        return orderKey;
                    }

                    if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                        return orderKey;
                    }

                    orderKey.append(" STARTDATE ASC ");
                }
            }
        }
        return orderKey;
    }

    /**
     * Joins the integer IDs with commas and adds ' ) ', so the caller writes only the opening
     * parenthesis; [4, 7, 9] gives '4,7,9 ) '. The values are integers, so no quoting is needed.
     */
    private String getTravelIds(List<Integer> list) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append(list.get(i));
        }
        result.append(" ) ");
        return result.toString();
    }


    /**
     * Builds an OR of status tests over STATUSVALUE, or empty text when no status is requested.
     * Filter 2 also matches pending travels whose end has passed, and filter 1 only pending
     * travels still open, matching the STATUS labels; other values compare directly. Example: [1,
     * 5] gives ' AND ( (STATUSVALUE = 1 AND ENDDATE > CAST(GETDATE() AS DATE)) OR STATUSVALUE =
     * 5)'.
     */
    private StringBuilder statusClause(OrganizationGsm request) {
        StringBuilder condition = new StringBuilder();

        if (Objects.nonNull(request.getStatus()) && !request.getStatus().isEmpty()) {
            condition.append(" AND (");

            for (int i = 0; i < request.getStatus().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }

                Short status = request.getStatus().get(i);
                if (status == 2) {
                    condition.append(" (STATUSVALUE = 2 OR (STATUSVALUE = 1 AND ENDDATE <= CAST(GETDATE() AS DATE))) ");
                } else if (status == 1) {
                    condition.append(" (STATUSVALUE = 1 AND ENDDATE > CAST(GETDATE() AS DATE)) ");
                } else {
                    condition.append(" STATUSVALUE = ").append(status);
                }
            }

            condition.append(")");
        }

        return condition;
    }

    /**
     * Loads one travel with its country name, or null when the ID does not exist; STATUS is the
     * stored code, not a label.
     */
    @Override
    public TravelsReportResponse findByIds(Integer id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("travelId", id);
        try {
            return namedParameterJdbcTemplate.queryForObject(
                    "SELECT * " +
                            "FROM Travels t " +
                            "LEFT JOIN Country co ON t.COUNTRYCODE = co.COUNTRYCODE  " +
                            "WHERE t.ID = :travelId ",
                    map,
                    (rs, rowNum) -> TravelsReportResponse.builder()
                            .gsmNo(rs.getString("GSMNO"))
                            .startDate(rs.getString("STARTDATE"))
                            .endDate(rs.getString("ENDDATE"))
                            .destination(rs.getString("COUNTRYNAME"))
                            .status(rs.getString("STATUS"))
                            .id(rs.getInt("ID"))
                            .build()
            );
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
