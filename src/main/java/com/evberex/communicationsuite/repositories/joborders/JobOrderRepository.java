/*
 * Reads and writes job orders for mobile lines, which are rows in the GSMLogs table whose
 * OPERATIONCODE is one of a fixed set of tariff and activation operations. Report methods build
 * SQL from fixed text fragments, a filter clause from JobOrdersReportFilter, localized labels and
 * a whitelisted ORDER BY, then map each row into JobOrdersResponse builders. The create-order
 * method runs a chain of CTEs and folds the flat result into at most two mail-ready responses,
 * split by whether offline operations are pending. Write methods insert logs, snapshot current
 * tariffs into CurrentTariffsHistory, stamp or reset PROCESSTIME, and prepend or append to NOTES.
 * A row with PROCESSTIME NULL is pending, and several queries and updates act only on such rows.
 */
package com.evberex.communicationsuite.repositories.joborders;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.JobOrderInstructionRow;
import com.evberex.communicationsuite.models.entities.reports.grid.JobOrdersResponse;
import com.evberex.communicationsuite.models.filters.reports.JobOrdersReportFilter;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.settings.GsmLogs;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.JobOrdersReportUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository bean. All SQL goes through the injected NamedParameterJdbcTemplate, except the
 * stored-procedure call, which uses the plain JdbcTemplate.
 */
@Repository
public class JobOrderRepository implements LoggerSupport
{

    /**
     * Used only by doesGsmExist, to list the companies a user may act on when their write
     * permission is company-level.
     */
    private ISettingsCompanyRepository settingsCompanyRepository;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;
    /**
     * Builds the OPERATIONS value of each report row from the raw result set, so it reads columns
     * such as OPERATIONCODE and OPERATIONTARIFFNAME selected by jobOrderQuery.
     */
    private JobOrdersReportUtility jobOrdersReportUtility;
    /**
     * Opening SELECT of the paged report. RCOUNT is a window count over the whole filtered set, so
     * every returned page row carries the total match count. ORGANIZATION shows the company name
     * when the line's user ID is 0. When the department name contains a comma, it shows the site
     * plus the text after the comma and its following space; for example, department "A, B" at
     * site S gives "S/B". The text deliberately ends inside an open literal after LINETYPE = 1, so
     * queryBuilder must append a label next.
     */
    private final StringBuilder jobOrderQuery = new StringBuilder(" SELECT COUNT(*) OVER ()  AS RCOUNT,G.ID,G.GSMNO AS GSMNO, CASE WHEN U.USERID = 0 THEN C.COMPANYNAME " +
            "  WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, '/', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) +2, LEN(D.DEPARTMENTNAME)))  " +
            "  ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION, " +
            "A.COMPANYID, " +
            " CASE WHEN OPERATIONCOUNT > 1 THEN OPERATIONCOUNT END AS  OPERATIONCOUNT, " +
            " CASE WHEN U.USERID = 0 OR U.USERID IS NULL THEN '-' ELSE u.FIRSTNAME END AS FIRSTNAME, U.EMPLOYEERECORDNUMBER,U.TITLE,U.EMAIL, " +
            " CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END  " +
            " USERTYPE, " +
            " ISNULL(CT.TARIFFNAMES, '?') AS CURRENTTARIFFS, CT.TARIFFIDS AS CURRENTTARIFFIDS, " +
            " CASE        " +
            " WHEN G.OPERATIONCODE = 'setOffline' THEN CONCAT('Offline olarak ', TA.NAME)          " +
            "  WHEN G.OPERATIONCODE = 'setOnline' THEN CONCAT('Online olarak ', TA.NAME)           " +
            "   WHEN G.OPERATIONCODE = 'cancelOnline' THEN CONCAT(TA.NAME, ' online olarak iptal.')         " +
            "  WHEN G.OPERATIONCODE = 'cancelOffline' THEN CONCAT(TA.NAME, ' offline olarak iptal.')      " +
            " WHEN G.OPERATIONCODE = 'activate' THEN CONCAT('Aktifleştir: ', TA.NAME) " +
            " WHEN G.OPERATIONCODE = 'deactivate' THEN 'Pasife al.'       " +
            " END AS OPERATION, " +
            " G.OPERATIONCODE, TA.NAME AS OPERATIONTARIFFNAME, TA.ID AS OPERATIONTARIFFID, " +
            " CASE WHEN G.USERID = 0 OR G.USERID IS NULL THEN '-' ELSE us.FIRSTNAME END " +
            " AS CREATEDUSER, G.DATETIME, G.NOTES, " +
            " CASE WHEN PROCESSTIME = '1900-01-01 00:00:00' OR PROCESSTIME = 0 " +
            " THEN 'İptal edildi' " +
            " ELSE CONVERT(VARCHAR, PROCESSTIME, 120) END AS PROCESSTIME, " +
            " CASE WHEN COMPLETIONTIME IS NULL THEN '-' " +
            " ELSE CONVERT(VARCHAR, COMPLETIONTIME, 120) END AS COMPLETIONTIME, " +
            "CASE WHEN T1 IS NULL THEN '-' ELSE CONVERT(VARCHAR, T1, 120) END AS T1, " +
            "CASE WHEN T2 IS NULL THEN '-' ELSE CONVERT(VARCHAR, T2, 120) END AS T2, " +
            "G.INFO, A.MINDATA, A.MAXDATA, A.DATALIMIT, A.VOICELIMIT, A.DOMESTICCOSTLIMIT, " +
            "CASE WHEN A.LINETYPE = 1 THEN '");

    /**
     * Each fragment closes the previous label literal and opens the next WHEN branch. queryBuilder
     * interleaves them with bundle labels, so LINETYPE codes 1 to 5 become localized names and any
     * other code yields NULL.
     */
    private final StringBuilder lineType2 = new StringBuilder("' WHEN A.LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN A.LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN A.LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN A.LINETYPE=5 THEN '");
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE ");

    /**
     * FROM and base WHERE of the report. NOLOCK hints read without waiting on locks. The
     * Operations CROSS APPLY counts every log of the same line on the same calendar day, and the
     * SELECT shows that count only when it exceeds 1. Logs earlier than the line's FIRSTSEEN are
     * excluded. The filter clause appended after this must begin with AND, because WHERE is
     * already open here.
     */
    private final StringBuilder jobOrderFrom = new StringBuilder(" FROM GSMLogs G WITH (NOLOCK) INNER JOIN AllGSMLines A WITH (NOLOCK) ON A.GSMNO = G.GSMNO LEFT JOIN Users U WITH (NOLOCK) " +
            "ON A.USERID = U.USERID LEFT JOIN Users Us WITH (NOLOCK) ON g.USERID = Us.USERID LEFT JOIN Company c WITH (NOLOCK) ON A.COMPANYID = c.COMPANYID " +
            "LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = U.DEFAULTSITEID LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID = U.DEFAULTDEPARTMENTID  " +
            "LEFT JOIN UserTypes UT WITH (NOLOCK) on UT.ID = U.USERTYPE  LEFT JOIN CurrentTariffsHistory CT WITH (NOLOCK) ON CT.ID = G.REFID  " +
            "LEFT JOIN Tariffs TA ON TA.ID = TRY_CAST(G.OPERATIONDETAIL AS SMALLINT)  " +
            "CROSS APPLY (SELECT COUNT(*) AS OPERATIONCOUNT FROM GSMLogs G2 WITH (NOLOCK)  " +
            "WHERE G2.GSMNO = G.GSMNO AND CAST(G2.DATETIME AS DATE) = CAST(G.DATETIME AS DATE)) AS Operations  " +
            "WHERE OPERATIONCODE IN ('setOffline', 'setOnline', 'ask', 'cancelOnline', " +
            "'cancelOffline', 'deactivate','activate') AND G.DATETIME >= A.FIRSTSEEN ");
    /**
     * Counts pending job orders (PROCESSTIME IS NULL) per company. The company filter clause is
     * inserted between this text and jobOrderCompanyGroupBy, so it must come before GROUP BY.
     */
    private final StringBuilder jobOrderCompany = new StringBuilder("SELECT C.COMPANYID, C.COMPANYNAME," +
            "COALESCE(COUNT(A.GSMNO), 0) AS COUNT " +
            " FROM GSMLogs G WITH (NOLOCK) " +
            "INNER JOIN AllGSMLines A WITH (NOLOCK) ON A.GSMNO = G.GSMNO " +
            "LEFT JOIN Users U ON A.USERID = U.USERID " +
            "LEFT JOIN Company c ON A.COMPANYID = c.COMPANYID " +
            "LEFT JOIN Sites s ON s.SITEID = U.DEFAULTSITEID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = U.DEFAULTDEPARTMENTID " +
            "LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE  " +
            "WHERE OPERATIONCODE IN ('setOffline', 'setOnline', 'ask', 'cancelOnline', " +
            "'cancelOffline', 'deactivate','activate') AND G.DATETIME >= A.FIRSTSEEN  AND PROCESSTIME IS NULL ");
    private final StringBuilder jobOrderCompanyGroupBy = new StringBuilder(" GROUP BY C.COMPANYID, C.COMPANYNAME ORDER BY C.COMPANYNAME; ");

    /**
     * First CTE of the create-order query, left open: FilteredLogs takes pending logs and stamps
     * every row with the current time. It also looks up the requesting user's mail and first name
     * through :userId, and carries the company's GSMPARAMS JSON forward. The company and request
     * filters are appended into its WHERE before jobOrderCreate closes the parenthesis.
     */
    private final StringBuilder jobOrderCreateOrder = new StringBuilder(" WITH FilteredLogs AS " +
            "(SELECT G.GSMNO, G.OPERATIONCODE,GETDATE() AS DATETIME, LINETYPE,G.ID,G.OPERATIONDETAIL, " +
            "(SELECT TOP 1 EMAIL FROM Users WHERE USERID= :userId AND STATUS = 1) AS USERMAIL," +
            "(SELECT TOP 1 FIRSTNAME FROM Users WHERE USERID= :userId AND STATUS = 1) AS USERNAME," +
            " C.GSMPARAMS, C.COMPANYNAME " +
            " FROM GSMLogs G WITH (NOLOCK)  INNER JOIN AllGSMLines A WITH (NOLOCK) ON A.GSMNO = G.GSMNO " +
            " LEFT JOIN Company c ON A.COMPANYID = c.COMPANYID LEFT JOIN Users U ON A.USERID = U.USERID " +
            "LEFT JOIN Sites s ON s.SITEID = U.DEFAULTSITEID LEFT JOIN Department d ON d.DEPARTMENTID = U.DEFAULTDEPARTMENTID " +
            "LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE  WHERE G.PROCESSTIME IS NULL AND G.OPERATIONCODE IN ('setOffline', 'setOnline', 'ask', 'cancelOnline', " +
            "'cancelOffline', 'deactivate','activate') ");

    private final StringBuilder jobOrderCreate = new StringBuilder(" ), " +
            "ParsedParams AS (" +
            "SELECT FL.GSMNO, DATETIME, FL.OPERATIONCODE,FL.ID,FL.OPERATIONDETAIL,USERMAIL,USERNAME,  LINETYPE, " +
            "JSON_VALUE(GP.value, '$.am_email') AS AMEMAIL, " +
            "JSON_VALUE(GP.value, '$.on_duty_email') AS ONDUTYEMAIL, " +
            "JSON_VALUE(GP.value, '$.workdays') AS WORKDAYS, " +
            "JSON_VALUE(GP.value, '$.workStartTime') AS WORKSTARTTIME, " +
            "JSON_VALUE(GP.value, '$.workEndTime') AS WORKENDTIME, FL.COMPANYNAME " +
            "FROM  FilteredLogs FL OUTER APPLY OPENJSON(FL.GSMPARAMS) GP), " +
            " EvaluatedParams AS (" +
            "SELECT PP.GSMNO,DATETIME,PP.OPERATIONCODE,PP.COMPANYNAME,PP.ID,PP.OPERATIONDETAIL,USERMAIL,USERNAME,  LINETYPE, " +
            "CASE WHEN CHARINDEX(CAST(((DATEPART(WEEKDAY, GETDATE()) + @@DATEFIRST - 2) % 7 + 1) AS NVARCHAR), PP.WORKDAYS) > 0 " +
            "AND  CONVERT(TIME, GETDATE()) BETWEEN CAST(PP.WORKSTARTTIME AS TIME) AND CAST(PP.WORKENDTIME AS TIME) " +
            "THEN PP.AMEMAIL   ELSE PP.ONDUTYEMAIL END AS TOSENT,  '\nMerhaba,'  NAME FROM ParsedParams PP), " +
            "OfflineAndTravelInfo AS ( " +
            "SELECT EP.GSMNO, EP.COMPANYNAME, EP.USERMAIL,EP.USERNAME, EP.DATETIME, " +
            "EP.OPERATIONCODE, EP.OPERATIONDETAIL, EP.TOSENT,  EP.NAME,EP.LINETYPE, " +
            "CASE WHEN FL2.FL_COUNT > 0 THEN 1 ELSE 0 END " +
            " AS OFFLINEEXISTS, " +
            "CASE WHEN T.TRAVELCOUNT > 0 THEN 1 ELSE 0 END AS HASTRAVEL " +
            "FROM EvaluatedParams EP   LEFT JOIN (SELECT GSMNO, COUNT(1) AS FL_COUNT FROM FilteredLogs " +
            "WHERE OPERATIONCODE IN ('setOffline', 'cancelOffline') GROUP BY GSMNO) " +
            "FL2 ON FL2.GSMNO = EP.GSMNO   " +
            "LEFT JOIN ( SELECT GSMNO, COUNT(1) AS TRAVELCOUNT FROM Travels WITH (NOLOCK) WHERE STARTDATE " +
            "BETWEEN CONVERT(date, GETDATE()) AND CONVERT(date, DATEADD(DAY, 2, GETDATE()))   GROUP BY GSMNO) " +
            "T ON T.GSMNO = EP.GSMNO), " +
            "GroupedParams AS (SELECT *,COUNT(*) OVER (PARTITION BY OFFLINEEXISTS) AS COUNT FROM OfflineAndTravelInfo), " +
            "MergedInstructionsBase AS (" +
            "SELECT GP.GSMNO,GP.OPERATIONCODE, T.NAME AS TARIFF_NAME,  GP.LINETYPE,GP.HASTRAVEL,GP.OPERATIONDETAIL,  " +
            "CASE WHEN GP.OPERATIONCODE IN ('Activate', 'Deactivate') THEN 1 ELSE 0 END ACTIVETEDEACTIVETE,  " +
            "CASE WHEN PACKAGETYPE IN (1,3) AND OPERATIONCODE IN ('setOnline') THEN 1 END AS HASVOICETARIFF,   " +
            "CASE WHEN GP.LINETYPE = 2 AND EXISTS (SELECT 1 FROM TariffDetails TD WHERE TD.TARIFFID = T.ID AND TD.TYPE BETWEEN 10 AND 19)  " +
            "AND NOT EXISTS(SELECT 1 FROM GroupedParams MI WHERE  MI.LINETYPE = 2 AND MI.OPERATIONCODE IN ('setOnline', 'setOffline'))  " +
            "THEN 'Kurumsal Standart Internet Tarifesi tanımlanmasını' ELSE NULL END AS AdditionalInstruction, " +
            "CASE  WHEN GP.OPERATIONCODE = 'Activate' THEN REPLACE(SM.TR, '<tarife>', ISNULL(T.NAME, '')) " +
            "WHEN GP.OPERATIONCODE = 'Deactivate' THEN  SM.TR ELSE NULL END AS ActivateDeactivateInstruction FROM GroupedParams GP    " +
            "LEFT JOIN AllGSMLines ALG ON ALG.GSMNO = GP.GSMNO  LEFT JOIN tariffs T ON TRY_CAST(GP.OPERATIONDETAIL AS SMALLINT) = T.ID  " +
            "LEFT JOIN SystemMessages SM ON ((GP.OPERATIONCODE = 'Deactivate' AND SM.[KEY] = CONCAT('deactivate-', ALG.OPERATORID, '-', ALG.LINETYPE)) OR  " +
            "(GP.OPERATIONCODE = 'Activate' AND SM.[KEY] = CONCAT('activate-', ALG.OPERATORID)))  " +
            "UNION ALL  " +
            "SELECT Q.GSMNO, 'cancelOnline' AS OPERATIONCODE, T_EXISTING.NAME AS TARIFF_NAME, Q.LINETYPE, Q.HASTRAVEL,  " +
            "CAST(T_EXISTING.ID AS NVARCHAR(MAX)) AS OPERATIONDETAIL, 0 AS ACTIVETEDEACTIVETE,  " +
            "CAST(NULL AS INT) AS HASVOICETARIFF, CAST(NULL AS NVARCHAR(MAX)) AS AdditionalInstruction,  " +
            "CAST(NULL AS NVARCHAR(MAX)) AS ActivateDeactivateInstruction  " +
            "FROM (SELECT GP.GSMNO, GP.LINETYPE, GP.HASTRAVEL, T_NEW.ID AS NEW_ID, T_NEW.PACKAGETYPE AS NEW_PT  " +
            "FROM GroupedParams GP  " +
            "JOIN Tariffs T_NEW ON T_NEW.ID = TRY_CAST(GP.OPERATIONDETAIL AS SMALLINT)  " +
            "WHERE GP.OPERATIONCODE = 'setOnline'  " +
            "AND ((T_NEW.PACKAGETYPE = 11 AND GP.LINETYPE = 1) OR T_NEW.PACKAGETYPE = 21)) Q  " +
            "CROSS APPLY (SELECT TOP 1 TARIFFIDS FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = Q.GSMNO ORDER BY DATE DESC) CT  " +
            "CROSS APPLY STRING_SPLIT(CT.TARIFFIDS, ',') S  " +
            "JOIN Tariffs T_EXISTING ON T_EXISTING.ID = TRY_CAST(S.value AS SMALLINT)  " +
            "WHERE S.value <> '' AND T_EXISTING.PACKAGETYPE = Q.NEW_PT AND T_EXISTING.ID <> Q.NEW_ID  " +
            "AND NOT EXISTS (SELECT 1 FROM GroupedParams GP2 WHERE GP2.GSMNO = Q.GSMNO AND GP2.OPERATIONCODE = 'cancelOnline' AND TRY_CAST(GP2.OPERATIONDETAIL AS SMALLINT) = T_EXISTING.ID)), " +
            "GsmHeaders AS (SELECT DISTINCT GSMNO, COUNT, TOSENT, NAME, USERMAIL, USERNAME, COMPANYNAME, OFFLINEEXISTS FROM GroupedParams) " +
            " SELECT GH.COUNT AS COUNT, GH.TOSENT AS TOSENT, GH.NAME AS NAME, GH.USERMAIL AS USERMAIL, GH.USERNAME AS USERNAME, " +
            " (SELECT STUFF((SELECT ',' + EMAIL FROM (" +
            "SELECT DISTINCT U.EMAIL  " +
            "FROM Users U  " +
            "JOIN Profileright PR ON PR.PROFILEID = U.PROFILEID  " +
            "JOIN Rights R ON R.RIGHTID = PR.RIGHTID  " +
            "JOIN Pages P ON P.URLID = R.URLID  " +
            "JOIN (SELECT SITEID, COMPANYID FROM Sites WHERE COMPANYID = :companyId) AS S ON S.SITEID = U.DEFAULTSITEID  " +
            "OR EXISTS (SELECT 1 FROM UserExtension UE WHERE UE.USERID = U.USERID AND UE.SITEID = S.SITEID AND UE.STATUS = 1)  " +
            "WHERE P.PAGEID = 'report.job-orders.list.all' AND R.WRITEF = 5 AND U.STATUS = 1 AND U.EMAIL IS NOT NULL) AS AllEmails  " +
            "FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '')) AS CCMAILS, " +
            " CASE WHEN GH.COUNT = 1 THEN CONCAT(GH.COMPANYNAME, ': ', GH.GSMNO, ' numaralı hat hk. işlem', :code)  " +
            "WHEN GH.COUNT > 1 AND GH.OFFLINEEXISTS = 0 THEN CONCAT(GH.COMPANYNAME, ': ', FORMAT(GETDATE(), 'dd.MM'), ' İşlemleri', :code)  " +
            "ELSE CONCAT(GH.COMPANYNAME, ' OFFLINE Talimatlar', :code) END AS SUBJECT,  " +
            "CAST(NULL AS NVARCHAR(MAX)) AS BODY,  " +
            "CASE WHEN GH.OFFLINEEXISTS = 1 THEN (SELECT STUFF((SELECT ',' + CAST(GL.ID AS NVARCHAR) FROM FilteredLogs GL  " +
            "WHERE GL.OPERATIONCODE IN ('setOffline', 'cancelOffline') AND GL.GSMNO IN (SELECT GSMNO FROM GroupedParams WHERE OFFLINEEXISTS = 1)  " +
            "FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, ''))  " +
            "WHEN GH.OFFLINEEXISTS = 0 THEN (SELECT STUFF((SELECT ',' + CAST(GL.ID AS NVARCHAR) FROM FilteredLogs GL  " +
            "WHERE GL.OPERATIONCODE IN ('cancelOnline', 'setOnline', 'Activate', 'Deactivate') AND GL.GSMNO IN (SELECT GSMNO FROM GroupedParams WHERE OFFLINEEXISTS = 0)  " +
            "FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '')) ELSE NULL END AS JOBLIST,  " +
            "GH.OFFLINEEXISTS AS OFFLINEEXISTS,  " +
            "MIB.GSMNO AS ROW_GSMNO,  " +
            "MIB.OPERATIONCODE AS ROW_OPERATIONCODE,  " +
            "MIB.TARIFF_NAME AS ROW_TARIFF_NAME,  " +
            "TRY_CAST(MIB.OPERATIONDETAIL AS INT) AS ROW_TARIFF_ID,  " +
            "T2.PACKAGETYPE AS ROW_PACKAGETYPE,  " +
            "T2.FEE AS ROW_FEE,  " +
            "MIB.LINETYPE AS ROW_LINETYPE,  " +
            "MIB.HASTRAVEL AS ROW_HASTRAVEL,  " +
            "MIB.HASVOICETARIFF AS ROW_HASVOICETARIFF,  " +
            "MIB.ACTIVETEDEACTIVETE AS ROW_ACTIVATEDEACTIVATE,  " +
            "MIB.ActivateDeactivateInstruction AS ROW_ACTIVATEDEACTIVATE_TEXT,  " +
            "MIB.AdditionalInstruction AS ROW_ADDITIONAL_INSTRUCTION  " +
            "FROM GsmHeaders GH  " +
            "JOIN MergedInstructionsBase MIB ON MIB.GSMNO = GH.GSMNO  " +
            "  AND ((GH.OFFLINEEXISTS = 0 AND MIB.OPERATIONCODE IN ('cancelOnline', 'setOnline', 'Activate', 'Deactivate'))  " +
            "       OR (GH.OFFLINEEXISTS = 1 AND MIB.OPERATIONCODE IN ('cancelOffline', 'setOffline')))  " +
            "LEFT JOIN Tariffs T2 ON T2.ID = TRY_CAST(MIB.OPERATIONDETAIL AS SMALLINT)  " +
            "ORDER BY GH.OFFLINEEXISTS ASC, MIB.GSMNO ASC ");

    /**
     * Narrows a list of GSMLogs IDs to those whose operation is a job order. Unlike the report
     * queries, 'ask' is not in this list.
     */
    private final StringBuilder findIdsGsmLogs = new StringBuilder("SELECT ID FROM GSMLogs " +
            "WHERE OPERATIONCODE IN ('setOnline', 'cancelOnline', 'setOffline' ," +
            "'cancelOffline','activate', 'deactivate') AND ID IN (:jobList) ");

    /**
     * Runs the paged report query and maps each row. When isExport is false, T2 gets a status mark
     * appended. The mapper substitutes "-" for missing T1 and T2, and "OİM" where they hold the
     * zero datetime.
     */
    public List<JobOrdersResponse> getJobOrders(JobOrderReportRequest request, boolean isExport)
    {
        // No named parameters are bound, so the text from queryBuilder must not contain any :name
        // placeholders.
        MapSqlParameterSource map = new MapSqlParameterSource();
        return this.parameterJdbcTemplate.query(queryBuilder(request).toString(), map, (rs, rowNum) ->
                {
                    // getObject is checked before getString so that SQL NULL maps to Java null
                    // explicitly; the same pattern repeats for most columns below.
                    String gsmNo = rs.getObject("GSMNO") == null ? null : rs.getString("GSMNO");
                    // INFO becomes " ✓" when it equals "all" (ignoring case and surrounding
                    // whitespace) and " !" for any other value. It becomes "" when INFO is NULL or
                    // the call is an export, so exported T2 values carry no mark.
                    String info = rs.getObject("INFO") != null && !isExport ? rs.getString("INFO").strip().equalsIgnoreCase("all") ? " ✓" : " !" : "";
                    // The query renders T2 with style 120. A zero datetime, as written by
                    // updateGsmLogsForOIM, therefore appears as "1900-01-01 00:00:00" and is shown
                    // as "OİM" without the status mark. For example, "…10:00:00" with INFO "all"
                    // becomes "…10:00:00 ✓".
                    String t2 = rs.getObject("T2") == null ? "-" : rs.getString("T2").contains("1900-01-01 00:00:00") ? "OİM" : rs.getString("T2").concat(info);
                    return JobOrdersResponse.builder()
                            .firstName(rs.getObject("FIRSTNAME") == null ? null : rs.getString("FIRSTNAME"))
                            .lineType(rs.getObject("LINETYPE") == null ? null : rs.getString("LINETYPE"))
                            .gsmNo(gsmNo)
                            .id(rs.getInt("ID"))
                            .title(rs.getObject("TITLE") == null ? null : rs.getString("TITLE"))
                            .organization(rs.getObject("ORGANIZATION") == null ? null : rs.getString("ORGANIZATION"))
                            .userType(rs.getObject("USERTYPE") == null ? null : rs.getString("USERTYPE"))
                            .notes(rs.getObject("NOTES") != null ? rs.getString("NOTES") : null)
                            .employeeNumber(rs.getObject("EMPLOYEERECORDNUMBER") == null ? null : rs.getString("EMPLOYEERECORDNUMBER"))
                            .email(rs.getObject("EMAIL") == null ? null : rs.getString("EMAIL"))
                            .currentTariff(rs.getObject("CURRENTTARIFFS") == null ? null : rs.getString("CURRENTTARIFFS"))
                            .operations(this.jobOrdersReportUtility.buildActionForOperations(rs))
                            .createdUser(rs.getObject("CREATEDUSER") == null ? null : rs.getString("CREATEDUSER"))
                            .createDateTime(rs.getObject("DATETIME") == null ? null : rs.getString("DATETIME"))
                            .processTime(rs.getObject("PROCESSTIME") == null ? null : rs.getString("PROCESSTIME"))
                            .operationCount(rs.getObject("OPERATIONCOUNT") == null ? null : rs.getInt("OPERATIONCOUNT"))
                            .completedTime(rs.getObject("COMPLETIONTIME") == null ? null : rs.getString("COMPLETIONTIME"))
                            .rCount(rs.getLong("RCOUNT"))
                            .companyId(rs.getObject("COMPANYID") == null ? null : rs.getInt("COMPANYID"))
                            .t1(rs.getObject("T1") == null ? "-" : rs.getString("T1").contains("1900-01-01 00:00:00") ? "OİM" : rs.getString("T1"))
                            .t2(t2)
                            .currentTariffIds(rs.getObject("CURRENTTARIFFIDS") == null ? null : rs.getString("CURRENTTARIFFIDS"))
                            .operationCode(rs.getObject("OPERATIONCODE") == null ? null : rs.getString("OPERATIONCODE"))
                            .operationTariffId(rs.getObject("OPERATIONTARIFFID") == null ? null : rs.getInt("OPERATIONTARIFFID"))
                            .minData(rs.getObject("MINDATA") == null ? null : rs.getInt("MINDATA"))
                            .maxData(rs.getObject("MAXDATA") == null ? null : rs.getInt("MAXDATA"))
                            .dataLimit(rs.getObject("DATALIMIT") == null ? null : rs.getInt("DATALIMIT"))
                            .voiceLimit(rs.getObject("VOICELIMIT") == null ? null : rs.getInt("VOICELIMIT"))
                            .build();
                }
        );
    }

    /**
     * Assembles the full report SQL in a fixed order: SELECT with labels, FROM, filter, ORDER BY,
     * then OFFSET/FETCH. The pieces must stay in this order, because OFFSET requires a preceding
     * ORDER BY.
     */
    private StringBuilder queryBuilder(JobOrderReportRequest request)
    {

        // Line-type labels come from the current user's locale, so a user's locale string must
        // match an available messages bundle or fall back per ResourceBundle rules.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JobOrdersReportFilter filter = new JobOrdersReportFilter();
        String filterJobOrders = filter.getWhereClause(request).toString();
        StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        // A leading "-" marks descending order; stripping it gives the bare key for sort, so
        // "-email" becomes "email".
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Each bundle label lands between two quote characters from the surrounding fragments, and
        // becomes the THEN literal for its LINETYPE code.
        result.append(this.jobOrderQuery).append(bundle.getString("Voice")).append(this.lineType2)
                .append(bundle.getString("Data_Line")).append(this.lineType3).append(bundle.getString("M2M"))
                .append(this.lineType4).append(bundle.getString("Pos_Line")).append(this.lineType5).append(bundle
                        .getString("FCT_Line")).append(closeLineTypes).append(this.jobOrderFrom).append(filterJobOrders);
        // sort always appends an ORDER BY, including its default branch, so the OFFSET appended
        // next is always preceded by one.
        sort(request, result, tempSort);
        ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop()).longValue();
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
                && request.getPerPage() * request.getPage() > request.getTop();
        // Offset and fetch sizes come from ReportHelper using the request's page, perPage and top
        // values; they are inlined as numbers.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + result);

        return result;
    }

    /**
     * Builds the mail payloads for pending job orders from the last three days. When isExport is
     * false, the payloads are limited to companyId. Rows are grouped by OFFLINEEXISTS into one
     * response per group, each holding header fields plus one instruction row per operation line.
     * The result list is empty when nothing is pending.
     */
    public List<JobOrdersResponse> getJobOrdersCreateOrders(
         JobOrderReportRequest request, Integer companyId, String code, boolean isExport)
    {
        User user = ContextManager.get().getUser();
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("companyId", companyId);
        param.addValue("userId", user.getUserId());
        // The tracking code is wrapped once here and appended by the SQL to every subject variant;
        // the raw code also goes into trackingID.
        param.addValue("code", " (Takip Kodu: "+code+")");
        StringBuilder query = new StringBuilder();
        JobOrdersReportFilter filter = new JobOrdersReportFilter();
        String filterJobOrders = filter.getWhereClause(request).toString();
        LocalDateTime requestTime = LocalDateTime.now();
        // The window starts at midnight three days before today and ends at the request instant. A
        // call on day D at 14:05 covers D-3 00:00:00 through D 14:05:00.
        LocalDateTime startDateTime = requestTime.toLocalDate().minusDays(3).atStartOfDay();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String start = startDateTime.format(formatter);
        String end = requestTime.format(formatter);
        filterJobOrders += " AND (G.DATETIME BETWEEN '"+ start +"' AND '"+ end +"') ";
        // The company condition and filter go inside FilteredLogs's WHERE. jobOrderCreate then
        // opens with the closing parenthesis, so nothing may be appended after it.
        query.append(jobOrderCreateOrder).append(!isExport ? " AND C.COMPANYID = :companyId" : "")
                .append(filterJobOrders)
                .append(jobOrderCreate);

        getLogger().debug("QUERY:: " + query);

        // A ResultSetExtractor is used rather than a RowMapper because many SQL rows collapse into
        // at most two responses.
        return this.parameterJdbcTemplate.query(query.toString(), param, (rs) -> {
            Map<Integer, JobOrdersResponse> byPartition = new LinkedHashMap<>();
            while (rs.next()) {
                // OFFLINEEXISTS is 0 or 1 from a CASE, so the map holds at most two entries. The
                // LinkedHashMap keeps the SQL order, OFFLINEEXISTS ascending, so an online group
                // comes before an offline group.
                int offlineFlag = rs.getInt("OFFLINEEXISTS");
                JobOrdersResponse response = byPartition.get(offlineFlag);
                // Header columns repeat on every row of a group. Only the first row of each group
                // fills them; later rows contribute only instruction rows.
                if (Objects.isNull(response)) {
                    response = JobOrdersResponse.builder()
                            .count(rs.getInt("COUNT"))
                            .to(rs.getString("TOSENT"))
                            .cc(rs.getString("CCMAILS"))
                            .name(rs.getString("NAME"))
                            .subject(rs.getString("SUBJECT"))
                            .body(rs.getString("BODY"))
                            .jobLists(rs.getString("JOBLIST"))
                            .userMail(rs.getString("USERMAIL"))
                            .userFirstName(rs.getString("USERNAME"))
                            .offlineExists(offlineFlag == 1)
                            .trackingID(code)
                            .instructionRows(new ArrayList<>())
                            .build();
                    byPartition.put(offlineFlag, response);
                }

                // getInt returns 0 for SQL NULL, so a missing tariff ID, package type or line type
                // arrives as 0, not null. A NULL HASVOICETARIFF likewise becomes 0 and maps to
                // false.
                Integer tariffId     = rs.getInt("ROW_TARIFF_ID");
                Integer packageType  = rs.getInt("ROW_PACKAGETYPE");
                // Fee is read through readNullableDouble so that a missing tariff fee stays null
                // instead of becoming 0.0.
                Double  fee          = readNullableDouble(rs, "ROW_FEE");
                Integer lineType     = rs.getInt("ROW_LINETYPE");
                Integer hasVoiceTariff = rs.getInt("ROW_HASVOICETARIFF");

                JobOrderInstructionRow row = JobOrderInstructionRow.builder()
                        .gsmNo(rs.getString("ROW_GSMNO"))
                        .operationCode(rs.getString("ROW_OPERATIONCODE"))
                        .tariffName(rs.getString("ROW_TARIFF_NAME"))
                        .tariffId(tariffId)
                        .packageType(packageType)
                        .fee(fee)
                        .lineType(lineType)
                        .hasTravel(rs.getInt("ROW_HASTRAVEL") == 1)
                        .hasVoiceTariff(hasVoiceTariff != null && hasVoiceTariff == 1)
                        .activateDeactivate(rs.getInt("ROW_ACTIVATEDEACTIVATE") == 1)
                        .activateDeactivateText(rs.getString("ROW_ACTIVATEDEACTIVATE_TEXT"))
                        .additionalInstruction(rs.getString("ROW_ADDITIONAL_INSTRUCTION"))
                        .build();

                // The builder seeded instructionRows with a mutable ArrayList, which is what makes
                // this in-place add possible.
                response.getInstructionRows().add(row);
            }
            // Copying the map values gives the caller a list in SQL order, with the online group
            // first and the offline group second when both exist.
            return new ArrayList<>(byPartition.values());
        });
    }

    /**
     * getDouble yields 0.0 for SQL NULL. wasNull must be called right after reading the same
     * column to tell NULL apart from a real zero.
     */
    private static Double readNullableDouble(ResultSet rs, String column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Returns the company owning the given line number. queryForObject throws
     * EmptyResultDataAccessException when the line has no logs, and an incorrect-size exception
     * when the logs join to more than one distinct company.
     */
    public Integer getFindCompanyIdForSendNow(String sendNow)
    {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        query.append(" SELECT DISTINCT COMPANYID FROM GSMLogs G " +
                "INNER JOIN AllGSMLines A ON A.GSMNO= G.GSMNO " +
                "WHERE G.GSMNO = :sendNow ");
        mapParams.addValue("sendNow", sendNow);
        getLogger().debug("QUERY:: " + query);
        return this.parameterJdbcTemplate.queryForObject(
                query.toString(),
                mapParams,
                Integer.class);
    }

    /**
     * Lists companies with their count of pending job orders, ordered by company name, for the
     * request's company filter.
     */
    public List<JobOrdersResponse> getJobOrdersCompany(JobOrderReportRequest request)
    {
        MapSqlParameterSource param = new MapSqlParameterSource();
        JobOrdersReportFilter filter = new JobOrdersReportFilter();
        String filterJobOrders = filter.getWhereClauseCompany(request).toString();
        StringBuilder query = new StringBuilder();
        query.append(jobOrderCompany).append(filterJobOrders).append(jobOrderCompanyGroupBy);

        getLogger().debug("QUERY:: " + query);

        // COMPANYID and COUNT are tested through getString so that NULL stays null instead of
        // becoming 0 via getInt.
        return this.parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) -> JobOrdersResponse.builder()
                .companyId(rs.getString("COMPANYID") == null ? null : rs.getInt("COMPANYID"))
                .companyName(rs.getString("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME"))
                .count(rs.getString("COUNT") == null ? null : rs.getInt("COUNT"))
                .build());
    }

    /**
     * Inserts one GSMLogs row for a line on behalf of user. tariffId must not be null. A leading
     * "?" turns the row into a "pass" entry with an empty detail and a note built from the user
     * name. refId is stored as REFID, which the report joins to CurrentTariffsHistory.ID (as
     * returned by ensureSnapshot).
     */
    public void storeGsmLogs(String gsm, User user, String operation, String tariffId, String travelNote, String notes, Integer refId)
    {

        // The timestamp is formatted in Java with millisecond precision, so DATETIME follows the
        // application clock rather than the database clock.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String dateTime = dtf.format(LocalDateTime.now());

        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        map.addValue("userId", user.getUserId());
        map.addValue("dateTime", dateTime);
        map.addValue("refId", refId);
        String finalNote;
        // Text after the "?" is free text. For example, user name N with tariffId "?abc" gives
        // userNote "N: abc", and a bare "?" gives just "N".
        if (tariffId.startsWith("?"))
        {
            map.addValue("operation", "pass");
            map.addValue("tariffId", "");
            String userNote = user.getName() + (StringUtils.hasLength(tariffId.substring(1)) ? ": " + tariffId.substring(1) : "");
            // For setOnline, the travel note leads and the user note follows after " | ". Travel
            // note T gives "T | N: abc".
            finalNote = "setOnline".equalsIgnoreCase(operation) ? travelNote + (StringUtils.hasLength(userNote) ? " | " + userNote : "") : userNote;
        }
        else
        {
            map.addValue("operation", operation);
            map.addValue("tariffId", tariffId);
            // Outside the "?" case, only setOnline keeps the travel note; every other operation
            // starts from an empty note.
            finalNote = "setOnline".equalsIgnoreCase(operation) ? travelNote : "";
        }
        // Caller notes are appended last after " | ", or stand alone when nothing came before; "T"
        // plus notes "x" gives "T | x".
        if (StringUtils.hasLength(notes))
        {
            finalNote = StringUtils.hasLength(finalNote) ? finalNote + " | " + notes : notes;
        }
        map.addValue("notes", finalNote);
        this.parameterJdbcTemplate.update("INSERT INTO GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL, NOTES, REFID) " +
                "VALUES(:gsm, :dateTime, :userId, :operation, :tariffId, :notes, :refId)", map);
    }

    /**
     * Returns the ID of a CurrentTariffsHistory row that mirrors the line's current tariff row,
     * reusing a matching snapshot when one exists and inserting a copy otherwise. Returns null
     * when the line has no CurrentTariffs row.
     */
    public Integer ensureSnapshot(String gsm)
    {
        MapSqlParameterSource sourceParams = new MapSqlParameterSource("gsm", gsm);
        // Today's row is preferred; otherwise the row with the latest DATE is taken. The insert
        // below uses the same ordering, so both pick the same source row.
        List<Map<String, Object>> sourceRows = parameterJdbcTemplate.queryForList(
                "SELECT TOP 1 DATE, CREATETIME FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = :gsm " +
                        "ORDER BY IIF(DATE = CAST(GETDATE() AS DATE), 0, 1), DATE DESC",
                sourceParams);
        // Without a source row there is nothing to snapshot, so null is returned and callers store
        // a log with no REFID.
        if (CollectionUtils.isEmpty(sourceRows))
        {
            return null;
        }
        Map<String, Object> source = sourceRows.get(0);
        Object sourceDate = source.get("DATE");
        Object sourceCreateTime = source.get("CREATETIME");

        MapSqlParameterSource reuseParams = new MapSqlParameterSource("gsm", gsm);
        reuseParams.addValue("sourceDate", sourceDate);
        reuseParams.addValue("sourceCreateTime", sourceCreateTime);
        // A snapshot is reused when DATE matches and CREATETIME equals the source's CREATETIME. If
        // the source has no CREATETIME, any snapshot of that DATE created within the last 60
        // minutes is reused. Either way, repeated job orders for one line share a history row.
        List<Integer> existing = parameterJdbcTemplate.queryForList(
                "SELECT TOP 1 ID FROM CurrentTariffsHistory WITH (NOLOCK) WHERE GSMNO = :gsm AND DATE = :sourceDate " +
                        "  AND CREATETIME IS NOT NULL " +
                        "  AND ( (:sourceCreateTime IS NOT NULL AND CREATETIME = :sourceCreateTime) " +
                        "        OR (:sourceCreateTime IS NULL AND CREATETIME >= DATEADD(MINUTE, -60, GETDATE())) ) " +
                        "ORDER BY CREATETIME DESC",
                reuseParams,
                Integer.class);
        if (!existing.isEmpty())
        {
            return existing.get(0);
        }

        // INSERT … OUTPUT INSERTED.ID returns the new key as a one-row result, which
        // queryForObject reads as an Integer. ISNULL(CREATETIME, GETDATE()) gives the snapshot a
        // non-null CREATETIME, which the 60-minute reuse branch above relies on.
        MapSqlParameterSource insertParams = new MapSqlParameterSource("gsm", gsm);
        try
        {
            return parameterJdbcTemplate.queryForObject(
                    "INSERT INTO CurrentTariffsHistory (GSMNO, DATE, " +
                            "TARIFFNAMES, TARIFFIDS, PACKAGEIDS, USERID, COMPANYID, STARTDATE, " +
                            "TOTALUSAGEINT, DELTAINT, LEFTINT, TOTALUSAGEVOICE, DELTAVOICE, LEFTVOICE, " +
                            "TOTALUSAGESMS, DELTASMS, LEFTSMS, TOTALUSAGEINTL, DELTAINTL, LEFTINTL, LINETYPE, " +
                            "INT1, INT2, INT3, INT4, INT5, INT6, " +
                            "VOICE1, VOICE2, VOICE3, VOICE4, VOICE5, VOICE6, " +
                            "SMS1, SMS2, SMS3, SMS4, SMS5, SMS6, " +
                            "INTL1, INTL2, INTL3, INTL4, INTL5, INTL6, " +
                            "AYDVOLUME, DELTAAYD, TYGVOLUME, DELTATYG, JOBORDERS, " +
                            "INTSIZE, BUNDLEINTSIZE, VOICESIZE, BUNDLESMSSIZE, SMSSIZE, " +
                            "PERMANENTTYPES, STATUS, CREATETIME) " +
                            "OUTPUT INSERTED.ID " +
                            "SELECT TOP 1 GSMNO, DATE, TARIFFNAMES, TARIFFIDS, PACKAGEIDS, USERID, COMPANYID, STARTDATE, " +
                            "TOTALUSAGEINT, DELTAINT, LEFTINT, TOTALUSAGEVOICE, DELTAVOICE, LEFTVOICE, " +
                            "TOTALUSAGESMS, DELTASMS, LEFTSMS, TOTALUSAGEINTL, DELTAINTL, LEFTINTL, LINETYPE, " +
                            "INT1, INT2, INT3, INT4, INT5, INT6, " +
                            "VOICE1, VOICE2, VOICE3, VOICE4, VOICE5, VOICE6, " +
                            "SMS1, SMS2, SMS3, SMS4, SMS5, SMS6, " +
                            "INTL1, INTL2, INTL3, INTL4, INTL5, INTL6, " +
                            "AYDVOLUME, DELTAAYD, TYGVOLUME, DELTATYG, JOBORDERS, " +
                            "INTSIZE, BUNDLEINTSIZE, VOICESIZE, BUNDLESMSSIZE, SMSSIZE, " +
                            "PERMANENTTYPES, STATUS, ISNULL(CREATETIME, GETDATE()) " +
                            "FROM CurrentTariffs WHERE GSMNO = :gsm " +
                            "ORDER BY IIF(DATE = CAST(GETDATE() AS DATE), 0, 1), DATE DESC",
                    insertParams,
                    Integer.class);
        }
        catch (EmptyResultDataAccessException e)
        {
            // If the source row is gone by now, the INSERT … SELECT inserts nothing and OUTPUT
            // returns no row. queryForObject then throws EmptyResultDataAccessException, which is
            // turned into a null result here.
            getLogger().warn("CurrentTariffs row disappeared between lookup and snapshot insert for gsm {}", gsm);
            return null;
        }
    }

    /**
     * Returns the highest GSMLogs ID for this line and user, which is the row just written by
     * storeGsmLogs when called right after it. It throws EmptyResultDataAccessException when there
     * is none.
     */
    public Integer fetchStoredGsmLogId(String gsm, Integer userId)
    {
        String sql = "SELECT TOP 1 ID FROM GSMLogs WHERE GSMNO = :gsm AND USERID = :userId ORDER BY ID DESC ";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("gsm", gsm);
        map.addValue("userId", userId);
        return this.parameterJdbcTemplate.queryForObject(sql, map, Integer.class);
    }

    /**
     * Checks that the line exists within the caller's write scope. Administrator scope counts the
     * line in any company. Company scope counts it only among companies authorized for the user.
     * Any other write level returns false without querying.
     */
    public boolean doesGsmExist(String gsm, User user, Permission permission)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        String query = "SELECT COUNT(*) FROM AllGSMLines WHERE GSMNO = :gsm";
        try
        {
            if (permission.getWrite() == PermissionTypeEnums.ADMINISTRATOR.getValue())
            {
                return this.parameterJdbcTemplate.queryForObject(query, map, Integer.class) > 0;
            }
            if (permission.getWrite() == PermissionTypeEnums.COMPANY.getValue())
            {
                // The authorized company IDs are expanded into the IN list by
                // NamedParameterJdbcTemplate, one placeholder per element.
                List<Integer> companyIds = this.settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
                map.addValue("companyIds", companyIds);
                query = query + " AND COMPANYID in (:companyIds) ";
                return this.parameterJdbcTemplate.queryForObject(query, map, Integer.class) > 0;
            }
            return false;
        }
        catch (EmptyResultDataAccessException e)
        {
            return false;
        }
    }


    /**
     * Finds an earlier log with the same line, operation and tariff detail inside a look-back
     * window. Returns the first match, or null when none is found or on any error.
     */
    public GsmLogs fetchExistingJobOrder(String gsm, String operation, String tariffId)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        map.addValue("operation", operation);
        map.addValue("tariffId", tariffId);
        try
        {
            String query;
            // For setOffline, the window starts at the company's last bill date. The bill day is
            // clamped to the month's last day, and last month's date is used when this month's is
            // still ahead. Bill day 15: on the 10th the start is last month's 15th; on the 20th it
            // is this month's 15th. Bill day 31 in a 30-day month becomes the 30th.
            if (operation.equalsIgnoreCase("setOffline"))
            {
                query = "DECLARE @companyBillDay INT, "
                        + " @previousBillDate DATE, "
                        + "@thisBillDate DATE, @minBillDate DATE, @now DATE "
                        +"SET @now = CAST(GETDATE() AS DATE) "
                        +"SET @companyBillDay = (SELECT TCELLBILLDAY FROM Company WHERE COMPANYID=(select TOP 1 COMPANYID FROM AllGSMLines WHERE GSMNO=:gsm)) "
                        + "SET @previousBillDate = "
                        + "(DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @now)), "
                        + "                     MONTH(DATEADD(MONTH, -1, @now)), "
                        + "                     CASE WHEN @companyBillDay <= DAY(EOMONTH(DATEADD(MONTH, -1, @now))) "
                        + "                          THEN @companyBillDay "
                        + "                         ELSE DAY(EOMONTH(DATEADD(MONTH, -1, @now))) "
                        + "                     END)) "
                        + "SET @thisBillDate = "
                        + "(DATEFROMPARTS(YEAR(DATEADD(MONTH, 0, @now)), "
                        + "                                   MONTH(DATEADD(MONTH, 0, @now)), "
                        + "                                   CASE WHEN @companyBillDay <= DAY(EOMONTH(DATEADD(MONTH, 0, @now))) "
                        + "                                        THEN @companyBillDay "
                        + "                                        ELSE DAY(EOMONTH(DATEADD(MONTH, 0, @now))) "
                        + "                                   END)) "
                        + "SET @minBillDate =  "
                        + "CASE WHEN @thisBillDate > @now THEN @previousBillDate ELSE @thisBillDate END "
                        + "SELECT TOP 1 * FROM GSMLogs WHERE GSMNO IN (:gsm) AND DATETIME BETWEEN @minBillDate AND GETDATE() AND OPERATIONCODE=:operation AND OPERATIONDETAIL=:tariffId";
            }
            else
            {
                // Every other operation only checks logs written since midnight today.
                query = "SELECT TOP 1 * FROM GSMLogs WHERE GSMNO IN (:gsm) AND DATETIME BETWEEN CAST(GETDATE() AS DATE) AND GETDATE() AND OPERATIONCODE=:operation AND OPERATIONDETAIL=:tariffId";
            }
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(map));
            return this.parameterJdbcTemplate.queryForObject(query, map, (rs, rowNum) -> GsmLogs.builder()
                    .id(rs.getInt("ID"))
                    .gsm(rs.getObject("GSMNO") == null ? null : rs.getString("GSMNO"))
                    .dateTime(rs.getObject("DATETIME") == null ? null : rs.getString("DATETIME"))
                    .userId(rs.getInt("USERID"))
                    .operationCode(rs.getObject("OPERATIONCODE") == null ? null : rs.getString("OPERATIONCODE"))
                    .operationDetail(rs.getObject("OPERATIONDETAIL") == null ? null : rs.getString("OPERATIONDETAIL"))
                    .notes(rs.getString("NOTES") == null ? null : rs.getString("NOTES"))
                    .processTime(rs.getObject("PROCESSTIME") == null ? null : rs.getString("PROCESSTIME"))
                    .completionTime(rs.getObject("COMPLETIONTIME") == null ? null : rs.getString("COMPLETIONTIME"))
                    .build());
        }
        catch (Exception e)
        {
            // Catching every exception also covers the no-row case, so null means either no
            // duplicate or a failed query.
            return null;
        }
    }

    /**
     * Setting PROCESSTIME back to NULL makes the log pending again. It then reappears in the
     * pending counts and create-order mails, and can be stamped again by updateGsmLogs.
     */
    public void nullifyJobOrderProcessTime(Integer id)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("id", id);
        this.parameterJdbcTemplate.update("UPDATE GSMLogs SET PROCESSTIME=NULL WHERE ID=:id", map);
    }

    /**
     * Returns one localized or looked-up text for a line, chosen by descriptor: "lineType",
     * "organization", "userType", "fullName" or "title". Any other descriptor, a missing line or
     * an unknown code gives "".
     */
    public String gsmDescriptors(String gsm, String descriptor, ResourceBundle bundle)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        StringBuilder descBuilder = new StringBuilder();

        // The codes map to the same bundle keys as the report's LINETYPE CASE, so labels match
        // between the report and this lookup.
        if (descriptor.equals("lineType")) // line type
        {

            try
            {
                String lineType = this.parameterJdbcTemplate.queryForObject(
                        "select top 1 LINETYPE from AllGSMLines where GSMNO = :gsm order by LASTSEEN desc ", map, String.class);

                // An empty or null LINETYPE skips the switch; since "lineType" matches no later
                // branch, the method then returns "".
                if (StringUtils.hasLength(lineType))
                {
                    switch (lineType)
                    {
                        case "1":
                            return descBuilder.append(bundle.getString("Voice")).toString();
                        case "2":
                            return descBuilder.append(bundle.getString("Data_Line")).toString();
                        case "3":
                            return descBuilder.append(bundle.getString("M2M")).toString();
                        case "4":
                            return descBuilder.append(bundle.getString("Pos_Line")).toString();
                        case "5":
                            return descBuilder.append(bundle.getString("FCT_Line")).toString();
                        default:
                            return "";
                    }
                }
            }

            catch (EmptyResultDataAccessException e)
            {
                return "";
            }
        }

        // All four fields come from one query of the most recently seen row for the line; the
        // descriptor only picks which value is returned.
        if (descriptor.equals("organization") || descriptor.equals("userType") || descriptor.equals("fullName") || descriptor.equals("title"))
        {
            try
            {
                // Each NULL is replaced with "" before collecting, because Collectors.toMap throws
                // NullPointerException on a null value. That replacement also guarantees the get
                // below returns a non-null String.
                List<Map<String, Object>> result = this.parameterJdbcTemplate.query(
                        "SELECT TOP 1 U.FIRSTNAME, U.TITLE, CASE WHEN ((S.SITEID = 0 OR S.SITEID IS NULL) AND (D.DEPARTMENTID = 0 OR D.DEPARTMENTID IS NULL)) " +
                                "OR C.COMPANYID = 0                     THEN C.COMPANYNAME                   WHEN D.DEPARTMENTNAME LIKE '%,%'  " +
                                "                  THEN CONCAT(S.SITENAME, ' / ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                                "ELSE CONCAT(S.SITENAME, ' / ', D.DEPARTMENTNAME) END                    AS ORGANIZATION, ut.TYPENAME FROM AllGSMLines a " +
                                "left join Company C on a.COMPANYID = C.COMPANYID left join Users U on a.USERID = U.USERID left join Department D on U.DEFAULTDEPARTMENTID = " +
                                "D.DEPARTMENTID left join Sites S on U.DEFAULTSITEID = S.SITEID left join UserTypes ut on U.USERTYPE = ut.ID WHERE a.GSMNO=:gsm ORDER BY LASTSEEN DESC",
                        map, (rs, rowNum) -> Stream.of(
                                        new AbstractMap.SimpleEntry<String, Object>("fullName", rs.getString("FIRSTNAME") != null ? rs.getString("FIRSTNAME") : ""),
                                        new AbstractMap.SimpleEntry<String, Object>("title", rs.getString("TITLE") != null ? rs.getString("TITLE") : ""),
                                        new AbstractMap.SimpleEntry<String, Object>("organization", rs.getString("ORGANIZATION") != null ? rs.getString("ORGANIZATION") : ""),
                                        new AbstractMap.SimpleEntry<String, Object>("userType", rs.getString("TYPENAME") != null ? rs.getString("TYPENAME") : ""))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

                // The query returns at most one row (TOP 1); an empty list means the line is
                // unknown and falls through to "".
                if (!CollectionUtils.isEmpty(result) && !Objects.isNull(result.get(0)) && StringUtils.hasLength(result.get(0).toString()))
                {
                    return descBuilder.append(result.get(0).get(descriptor).toString()).toString();
                }
            }

            catch (EmptyResultDataAccessException e)
            {
                return "";
            }
        }

        return "";
    }

    /**
     * Returns the JOBORDERS text of the line's latest CurrentTariffs row, or null when there is
     * none or the query fails.
     */
    public String getLastJobOrder(String gsm)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        try
        {
            return this.parameterJdbcTemplate.queryForObject(
                    "SELECT TOP 1 JOBORDERS FROM CurrentTariffs WHERE GSMNO = :gsm ORDER BY DATE DESC",
                    map, String.class);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Lists setOnline logs for the line written after its latest CurrentTariffs DATE that are
     * still pending or processed, oldest first. Cancelled logs, whose PROCESSTIME is 0, are left
     * out, as are logs whose detail is not a known tariff. The tariff name goes into
     * operationDetail.
     */
    public List<GsmLogs> getLastOnlineOrders(String gsm)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        try
        {
            return this.parameterJdbcTemplate.query("SELECT gl.GSMNO,T.NAME,gl.DATETIME FROM GSMLogs gl " +
                            "  LEFT JOIN Tariffs T WITH (NOLOCK) ON T.ID = TRY_CAST(gl.OPERATIONDETAIL AS SMALLINT) " +
                            "WHERE gl.GSMNO=:gsm AND OPERATIONCODE='setOnline'  AND (gl.PROCESSTIME !=0 OR gl.PROCESSTIME IS NULL) AND gl.DATETIME > (SELECT TOP 1 DATE " +
                            "FROM CurrentTariffs c WHERE " +
                            "c.GSMNO=:gsm ORDER BY DATE DESC) AND T.NAME IS NOT NULL ORDER BY gl.DATETIME", map, (rs, rowNum) ->
                            GsmLogs.builder()
                                    .gsm(rs.getObject("GSMNO") == null ? null : rs.getString("GSMNO"))
                                    .dateTime(rs.getObject("DATETIME") == null ? null : rs.getString("DATETIME"))
                                    .operationDetail(rs.getObject("NAME") == null ? null : rs.getString("NAME"))
                                    .build());
        }
        catch (Exception e)
        {
            // Any failure, including a line with no CurrentTariffs row, yields an empty list
            // rather than an exception.
            return Collections.emptyList();
        }
    }

    /**
     * Returns TARIFFNAMES from the line's latest CurrentTariffs row, or null when there is none or
     * the query fails.
     */
    public String getCurrentTariffByGsm(String gsm)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        try
        {
            return this.parameterJdbcTemplate.queryForObject("SELECT TOP 1 TARIFFNAMES FROM CurrentTariffs WHERE GSMNO = :gsm ORDER BY DATE DESC", map, String.class);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Describes the first travel found for the line that starts between tomorrow 00:00 and three
     * days from now, as start day and month, country and length in days. Returns "" when there is
     * none and null on any error, including an unparsable date.
     */
    public String upcomingTravelPlans(String gsm, User user)
    {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);
        try
        {
            // Dates are read as strings and later parsed with the "yyyy-MM-dd HH:mm:ss.SSS"
            // pattern, so the driver's string form must match that pattern. Otherwise the parse
            // throws and the method returns null.
            List<Map<String, Object>> result = this.parameterJdbcTemplate.query("SELECT STARTDATE, ENDDATE, c.COUNTRYNAME from Travels t join Country c on c.COUNTRYCODE=t.COUNTRYCODE WHERE GSMNO IN (:gsm) AND STARTDATE BETWEEN CAST(DATEADD(DD, 1, CAST(GETDATE() AS DATE)) AS DATETIME) AND (DATEADD(DD, 3, GETDATE()))",
                    map, (rs, rowNum) -> Stream.of(
                                    new AbstractMap.SimpleEntry<String, String>("startDate", rs.getString("STARTDATE") != null ? rs.getString("STARTDATE") : ""),
                                    new AbstractMap.SimpleEntry<String, String>("endDate", rs.getString("ENDDATE") != null ? rs.getString("ENDDATE") : ""),
                                    new AbstractMap.SimpleEntry<String, String>("countryName", rs.getString("COUNTRYNAME") != null ? rs.getString("COUNTRYNAME") : ""))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

            if (!CollectionUtils.isEmpty(result) && !Objects.isNull(result.get(0)) && !CollectionUtils.isEmpty(result.get(0)) &&
                    !Objects.isNull(result.get(0).get("startDate")) && !Objects.isNull(result.get(0).get("endDate")) && !Objects.isNull(result.get(0).get("countryName")))
            {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date startDate = inputFormat.parse(result.get(0).get("startDate").toString());
                Date endDate = inputFormat.parse(result.get(0).get("endDate").toString());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM", new Locale(user.getLocale()));
                String formattedStartDate = outputFormat.format(startDate);
                long diffInMillies = endDate.getTime() - startDate.getTime();
                // The length counts both end days. A start at the 10th 00:00 and an end at the
                // 14th 00:00 is 4 whole days, plus 1, giving 5.
                long days = TimeUnit.MILLISECONDS.toDays(diffInMillies) + 1L;
                return formattedStartDate + " " + result.get(0).get("countryName").toString() + ", " + days + " " + bundle.getString("days");

            }
            return "";
        }
        catch (Exception e)
        {
            // Returning null here differs from "" above: null means the lookup failed, "" means no
            // upcoming travel.
            return null;
        }
    }

    /**
     * Describes the first travel found for the line that covers today, as a "returning" message
     * with start day, country and whole days until the end. Returns "" when there is none and null
     * on any error.
     */
    public String ongoingTravels(String gsm, User user)
    {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource map = new MapSqlParameterSource("gsm", gsm);

        try
        {
            List<Map<String, Object>> result = this.parameterJdbcTemplate.query("SELECT STARTDATE, ENDDATE, c.COUNTRYNAME from Travels t join Country c on c.COUNTRYCODE=t.COUNTRYCODE WHERE GSMNO IN (:gsm) AND CAST(STARTDATE AS DATE) <= CAST(GETDATE() AS DATE) AND CAST(ENDDATE AS DATE) >= CAST(GETDATE() AS DATE)",
                    map, (rs, rowNum) -> Stream.of(
                                    new AbstractMap.SimpleEntry<String, String>("startDate", rs.getString("STARTDATE") != null ? rs.getString("STARTDATE") : ""),
                                    new AbstractMap.SimpleEntry<String, String>("endDate", rs.getString("ENDDATE") != null ? rs.getString("ENDDATE") : ""),
                                    new AbstractMap.SimpleEntry<String, String>("countryName", rs.getString("COUNTRYNAME") != null ? rs.getString("COUNTRYNAME") : ""))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

            if (!CollectionUtils.isEmpty(result) && !Objects.isNull(result.get(0)) && !CollectionUtils.isEmpty(result.get(0)) && !Objects.isNull(result.get(0).get("startDate")) && !Objects.isNull(result.get(0).get("endDate")) && !Objects.isNull(result.get(0).get("countryName")))
            {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date startDate = inputFormat.parse(result.get(0).get("startDate").toString());
                Date endDate = inputFormat.parse(result.get(0).get("endDate").toString());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM", new Locale(user.getLocale()));
                String formattedStartDate = outputFormat.format(startDate);
                long currentTime = (new Date()).getTime();
                long timeUntilEndDate = endDate.getTime() - currentTime;
                // toDays truncates toward zero. An end 30 hours away gives 1; an end 5 hours away,
                // or one already passed earlier today, gives 0.
                long daysRemaining = TimeUnit.MILLISECONDS.toDays(timeUntilEndDate);
                // Zero remaining days selects the returningToday message with two arguments.
                // Otherwise the returning message also receives the day count as its third
                // argument.
                return daysRemaining == 0L ?
                        MessageFormat.format(bundle.getString("returningToday"), formattedStartDate, result.get(0).get("countryName").toString()) :
                        MessageFormat.format(bundle.getString("returning"), formattedStartDate, result.get(0).get("countryName").toString(), daysRemaining);
            }
            return "";
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Calls the UpdateJobOrders stored procedure with the line number as GsmNoList. Errors are
     * logged and swallowed, so callers cannot tell whether it ran.
     */
    public void runJobOrderUpdate(String gsm)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("GsmNoList", gsm);
        getLogger().debug("DB PROCEDURE:: UpdateJobOrders");
        getLogger().debug(getParameterString(map));
        try
        {
            new SimpleJdbcCall(this.jdbcTemplate).withProcedureName("UpdateJobOrders").execute(map);
        }
        catch (Exception e)
        {
            getLogger().error("Error running DB PROCEDURE:: UpdateJobOrders : for gsm " + gsm, e);
        }
    }

    /**
     * Returns the given IDs that exist as job-order logs, in database order. IDs of other
     * operations, including 'ask', are dropped.
     */
    public List<Integer> findJobIds(List<Integer> jobList)
    {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("jobList", jobList);
        query.append(this.findIdsGsmLogs);
        getLogger().debug("QUERY:: " + query);
        return this.parameterJdbcTemplate.queryForList(
                query.toString(),
                mapParams,
                Integer.class);
    }

    /**
     * Returns the line number of a log, or null when the ID is unknown or the query fails.
     */
    public String getGsmNoById(Integer id)
    {
        MapSqlParameterSource map = new MapSqlParameterSource("id", id);
        try
        {
            return this.parameterJdbcTemplate.queryForObject(" SELECT GSMNO FROM GSMLogs WHERE ID = :id ", map, String.class);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the ID back when it names a job-order log, otherwise null.
     */
    public Integer findJobId(Integer id)
    {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", id);
        query.append("SELECT ID FROM GSMLogs ")
                .append("WHERE ID = :id ")
                .append("AND OPERATIONCODE IN ('setOnline', 'cancelOnline', 'setOffline', 'cancelOffline', 'deactivate','activate') ");

        getLogger().debug("QUERY:: " + query);
        // query plus an isEmpty check is used instead of queryForObject, so a missing row gives
        // null rather than an exception.
        List<Integer> result = this.parameterJdbcTemplate.query(query.toString(), mapParams,
                (rs, rowNum) -> rs.getInt("ID"));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * True once the log is no longer pending, whether it was processed or cancelled, since a
     * cancelled log holds 0 rather than NULL.
     */
    public boolean isProcessTimeNotNull(Integer jobId)
    {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("jobId", jobId);
        query.append(" SELECT COUNT(1) FROM GSMLogs WHERE ID = :jobId AND PROCESSTIME IS NOT NULL ");
        getLogger().debug("QUERY:: " + query);
        Integer count = this.parameterJdbcTemplate.queryForObject(
                query.toString(),
                mapParams,
                Integer.class);
        return count != null && count > 0;
    }

    /**
     * Cancels a log. PROCESSTIME is set to 0, which the report renders as the cancelled text.
     * NOTES gains a prefix with the user's first name, then the incoming note after " - ", then
     * any earlier notes after " / ". queryForObject throws when the user ID is unknown.
     */
    public void updateProcessTimeAndNotes(Integer jobId, Integer userId, String incomingNote)
    {
        String firstNameQuery = "SELECT FIRSTNAME FROM Users WHERE USERID = :userId";
        MapSqlParameterSource userParams = new MapSqlParameterSource();
        userParams.addValue("userId", userId);

        String firstName = this.parameterJdbcTemplate.queryForObject(
                firstNameQuery, userParams, String.class);

        // For first name N, incoming note "x" and existing notes "y", the stored note becomes the
        // fixed prefix, then "N - x / y". With no incoming note it is the prefix, then "N / y".
        String newNote = "İptal eden: " + firstName;
        if (incomingNote != null && !incomingNote.isEmpty())
        {
            newNote += " - " + incomingNote;
        }

        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        query.append("UPDATE GSMLogs SET PROCESSTIME = 0, ")
                .append(" NOTES = CONCAT(:newNote, CASE WHEN NOTES IS NOT NULL AND NOTES != '' THEN CONCAT(' / ', NOTES) ELSE '' END) ")
                .append(" WHERE ID = :jobId");

        mapParams.addValue("jobId", jobId);
        mapParams.addValue("newNote", newNote);
        getLogger().debug("QUERY:: " + query);

        this.parameterJdbcTemplate.update(query.toString(), mapParams);
    }

    /**
     * Deletes the log only when it was created by the given user; any other pair affects no rows,
     * and no error is raised.
     */
    public void deleteJobOrdersForModal(Integer id, Integer userId)
    {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", id);
        param.addValue("userId", userId);
        String query = " DELETE FROM GSMLogs WHERE USERID = :userId AND ID = :id ";
        getLogger().debug("QUERY:: {}", query);
        getLogger().debug("Parameters: {}", getParameterString(param));
        this.parameterJdbcTemplate.update(query, param);
    }

    /**
     * Returns the tariff name and notes of a GSMLogs row, bound as travelId, or null when the ID
     * is unknown.
     */
    public GsmLogs findJobInfoByIds(Integer id)
    {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("travelId", id);

        try
        {
            return this.parameterJdbcTemplate.queryForObject(
                    "SELECT T.NAME,G.NOTES FROM GsmLogs G LEFT JOIN Tariffs T ON T.ID = TRY_CAST(G.OPERATIONDETAIL AS SMALLINT)  WHERE G.ID = :travelId ",
                    map,
                    (rs, rowNum) -> GsmLogs.builder()
                            .tariffName(rs.getString("NAME"))
                            .notes(rs.getString("NOTES"))
                            .build());
        }
        catch (EmptyResultDataAccessException e)
        {
            return null;
        }
    }

    /**
     * Appends a dated, signed fragment to a log's notes. A null or blank note is a no-op, so no
     * user lookup or update is done.
     */
    public void appendToNotes(Integer jobId, Integer userId, String addNote)
    {

        if (addNote == null || addNote.trim().isEmpty())
        {
            return;
        }

        String firstNameQuery = "SELECT FIRSTNAME FROM Users WHERE USERID = :userId";
        MapSqlParameterSource userParams = new MapSqlParameterSource();
        userParams.addValue("userId", userId);

        String userFullName = this.parameterJdbcTemplate.queryForObject(firstNameQuery, userParams, String.class);

        String formattedDate = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM"));
        // Day and month come from the application clock. Note "ok" by user N gives "(dd.MM) ok -
        // N", which goes after existing notes as "old / (dd.MM) ok - N".
        String newNoteFragment = "(" + formattedDate + ") " + addNote + " - " + userFullName;

        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        query.append("UPDATE GSMLogs SET NOTES = ")
                .append("CASE WHEN NOTES IS NOT NULL AND NOTES != '' THEN CONCAT(NOTES, ' / ', :newNoteFragment) ELSE :newNoteFragment END ")
                .append("WHERE ID = :jobId");

        mapParams.addValue("jobId", jobId);
        mapParams.addValue("newNoteFragment", newNoteFragment);
        getLogger().debug("QUERY:: " + query);

        this.parameterJdbcTemplate.update(query.toString(), mapParams);
    }

    /**
     * Returns distinct line-and-company pairs for the given log IDs, limited to job-order
     * operations. A line with no matching company gets companyId 0, because getInt maps NULL to 0.
     */
    public List<JobOrdersResponse> getCompanyJobList(List<Integer> jobList)
    {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("jobList", jobList);
        query.append("SELECT DISTINCT G.GSMNO, C.COMPANYID FROM GSMLogs G " +
                " INNER JOIN AllGSMLines A WITH (NOLOCK) ON A.GSMNO = G.GSMNO " +
                "LEFT JOIN Company c ON A.COMPANYID = C.COMPANYID WHERE OPERATIONCODE IN ('setOnline', 'cancelOnline', 'setOffline' ," +
                "'cancelOffline', 'deactivate','activate') " +
                "AND ID IN (:jobList)");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return this.parameterJdbcTemplate.query(query.toString(), mapParams,
                (rs, rowNum) -> JobOrdersResponse.builder()
                        .companyId(rs.getInt("COMPANYID"))
                        .gsmNo(rs.getString("GSMNO"))
                        .build());
    }

    /**
     * Marks pending logs in jobList as sent. It stamps PROCESSTIME with the database time and
     * prepends a sender prefix, the user's first name and the tracking ID. Logs already processed
     * or cancelled are left untouched, so repeating the call stamps nothing twice.
     */
    public void updateGsmLogs(List<Integer> jobList, String trackingId, Integer userId)
    {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // CONCAT treats NULL as an empty string, so a missing NOTES or user name does not null out
        // the whole note.
        String query = "UPDATE GSMLogs " +
                "SET PROCESSTIME = GETDATE()," +
                "NOTES = CONCAT('Gönderen:', (SELECT FIRSTNAME FROM Users WHERE USERID = :userId), :trackingId, ' ', NOTES) " +
                " WHERE PROCESSTIME IS NULL AND ID IN (:jobList) ";
        params.addValue("userId", userId);
        params.addValue("jobList", jobList);
        // Tracking ID K1 becomes " (K1)", so a user named N yields the prefix, then "N (K1) "
        // followed by the old notes. A null tracking ID adds nothing.
        params.addValue("trackingId", Objects.nonNull(trackingId) ? " (" + trackingId + ")" : "");
        this.parameterJdbcTemplate.update(query, params);
    }

    /**
     * Marks pending logs as completed by OİM. T1 and T2 become the zero datetime, which the report
     * mapper shows as "OİM". The sender name is prepended to the notes as in updateGsmLogs.
     */
    public void updateGsmLogsForOIM(List<Integer> jobList, Integer userId)
    {
        MapSqlParameterSource params = new MapSqlParameterSource();
        String query = "UPDATE GSMLogs SET PROCESSTIME = GETDATE(), T1 = 0, T2 = 0, " +
                "NOTES = CONCAT('OİM''de Tamamlayan: ', (SELECT FIRSTNAME FROM Users WHERE USERID = :userId), ' ', NOTES) " +
                "WHERE PROCESSTIME IS NULL  AND ID IN (:jobList)";
        params.addValue("userId", userId);
        params.addValue("jobList", jobList);
        this.parameterJdbcTemplate.update(query, params);
    }

    /**
     * Appends an ORDER BY for a whitelisted sort key. The request's text never reaches the SQL;
     * only fixed column names do. Direction is DESC when the raw sort starts with "-", otherwise
     * ASC.
     */
    private void sort(JobOrderReportRequest request, StringBuilder result, String tempSort)
    {
        // sorting holds the same direction as the inline ternaries below, with padding spaces,
        // because the firstName branch appends more text after it.
        StringBuilder sorting = new StringBuilder((Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) ? " DESC " : " ASC ");
        switch (Objects.requireNonNullElse(tempSort, ""))
        {
            case "gsmNo" ->
                    result.append(" ORDER BY GSMNO ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            // GSMNO is added as a tie-breaker for equal first names, and it always sorts
            // ascending.
            case "firstName" -> result.append(" ORDER BY FIRSTNAME ").append(sorting).append(", GSMNO ");
            case "title" -> result.append(" ORDER BY TITLE ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "organization" ->
                    result.append(" ORDER BY ORGANIZATION ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "lineType" ->
                    result.append(" ORDER BY LINETYPE ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "employeeNumber" ->
                    result.append(" ORDER BY EMPLOYEERECORDNUMBER ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "email" ->
                    result.append(" ORDER BY EMAIL ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "userType" ->
                    result.append(" ORDER BY USERTYPE ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            // Two request keys map to the same column, because the tariff tooltip shows the
            // current tariff names.
            case "currentTariff", "tariffTooltip" ->
                    result.append(" ORDER BY CURRENTTARIFFS ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "minData" ->
                    result.append(" ORDER BY MINDATA ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "maxData" ->
                    result.append(" ORDER BY MAXDATA ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "dataLimit" ->
                    result.append(" ORDER BY DATALIMIT ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "voiceLimit" ->
                    result.append(" ORDER BY VOICELIMIT ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "createdUser" ->
                    result.append(" ORDER BY CREATEDUSER ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "createDateTime" ->
                    result.append(" ORDER BY DATETIME ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "processTime" ->
                    result.append(" ORDER BY PROCESSTIME ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "t1" -> result.append(" ORDER BY T1 ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "t2" -> result.append(" ORDER BY T2 ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "completedTime" ->
                    result.append(" ORDER BY COMPLETIONTIME ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            case "notes" ->
                    result.append(" ORDER BY NOTES ").append((request.getSort().startsWith("-")) ? "DESC" : "ASC");
            // A null, empty or unknown key falls back to first name ascending, so OFFSET/FETCH
            // always has an ORDER BY to follow.
            default -> result.append(" ORDER BY FIRSTNAME ASC");
        }
    }

    /**
     * Constructor injection of the four collaborators. Every public method needs the templates;
     * settingsCompanyRepository and jobOrdersReportUtility are each used by a single method.
     */
    public JobOrderRepository(final ISettingsCompanyRepository settingsCompanyRepository,
                              final NamedParameterJdbcTemplate parameterJdbcTemplate,
                              final JdbcTemplate jdbcTemplate,
                              final JobOrdersReportUtility jobOrdersReportUtility)
    {

        this.settingsCompanyRepository = settingsCompanyRepository;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.jobOrdersReportUtility = jobOrdersReportUtility;
    }
}
