/*
 * Builds and runs the paged, sorted detailed call-list report and its single totals row over the
 * SQL Server call tables. getCallDetail asks reportDirectionQueryDelegator for one text batch.
 * That batch first fills the #cxtUserOrg temp table and the @READF and @MinDuration variables,
 * then unions the incoming, outgoing and optionally both internal-call projections under an outer
 * select that flags each row's userPermission. Each row is then mapped, localized and masked in
 * Java. getTotalCallDetail runs a matching aggregate built by reportCountDirectionQueryDelegator.
 * The SQL fragments are fields that are only copied into fresh builders and never changed.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedAllCallNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.CallDirection;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * One instance serves every request, so each method builds its SQL in a local StringBuilder and
 * only reads the fragment fields. Appending one of those fields copies its current text into the
 * target, which is why they must never be modified.
 */
@Repository
public class DetailedAllCallNuxtRepository implements IDetailedAllCallNuxtRepository, LoggerSupport {

    /**
     * Plain template used only for the totals query, which binds no named parameters.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Runs the list query, whose batch refers to :userId several times. Every occurrence binds to
     * the single userId entry of the parameter map.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * Supplies turnQueryIntoArchive, the last rewrite that both query builders pass their text
     * through before it runs.
     */
    private ReportUtility utility;
    /**
     * Gives the maximum telephone length that ReportHelper uses when it builds the displayed
     * number for external calls.
     */
    private IPropertiesService propertiesService;
    /**
     * Queried once per getCallDetail call for the phonebook and call.note pages; only their write
     * levels are used here.
     */
    private IPermissionsService permissionsService;

private final StringBuilder cxtUserOrg = new StringBuilder(
        " IF OBJECT_ID('tempdb..#cxtUserOrg') IS NOT NULL " +
            "    DROP TABLE #cxtUserOrg;" +
            " SELECT DISTINCT" +
            " s.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID" +
            " INTO #cxtUserOrg" +
            " FROM (" +
            " SELECT SITEID, DEPARTMENTID" +
            " FROM userextension WITH (NOLOCK)" +
            " WHERE USERID = :userId AND STATUS = 1" +
            " UNION ALL" +
            " SELECT DEFAULTSITEID, DEFAULTDEPARTMENTID" +
            " FROM USERS WITH (NOLOCK)" +
            " WHERE USERID = :userId AND STATUS = 1" +
            ") tbl" +
            " LEFT JOIN Sites s WITH (NOLOCK) ON tbl.SITEID = s.SITEID;" +
            
            // READF belirleme
            " DECLARE @READF INT;" +
            " SELECT TOP 1 @READF = r.READF" +
            " FROM Rights r WITH (NOLOCK)" +
            " JOIN Profileright pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID" +
            " JOIN Users u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID" +
            " JOIN Pages p WITH (NOLOCK) ON r.URLID = p.URLID" +
            " WHERE u.USERID = :userId AND p.PAGEID = 'phonebook';" +
            
            " DECLARE @MinDuration INT;" +
            " SELECT @MinDuration = PVALUE FROM Properties WHERE PKEY = 'MinimumMissedDuration';" +
            
            "CREATE INDEX IX_cxt_dept ON #cxtUserOrg(DEPARTMENTID);" +
            " CREATE INDEX IX_cxt_site ON #cxtUserOrg(SITEID);" +
            " CREATE INDEX IX_cxt_company ON #cxtUserOrg(COMPANYID); ");    

    /**
     * Shared keyword fragments; they are appended into other builders and never changed.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Closes the union subquery as alias CALL and attaches at most one #cxtUserOrg row per call:
     * READF 2 matches on department, 3 on site, 4 on both, and 5 on company. OUTER APPLY keeps
     * calls with no match and leaves cxt.COMPANYID NULL. TOP 1 stops a user with several matching
     * org rows from duplicating a call. Rows are not filtered out here. The match only feeds the
     * userPermission CASE, which gives 1 for every row when READF is 6, for the user's own rows
     * when it is 1, and for matched rows when it is 2 to 5.
     */
    private final StringBuilder readPermissionControl = new StringBuilder(
        " ) CALL OUTER APPLY (SELECT TOP 1 cxt.COMPANYID FROM #cxtUserOrg cxt WHERE (" +
            "(@READF = 2 AND cxt.DEPARTMENTID = call.departmentid) OR " +
            "(@READF = 3 AND cxt.SITEID = call.siteid) OR " +
            "(@READF = 4 AND cxt.DEPARTMENTID = call.departmentid AND cxt.SITEID = call.siteid) OR " +
            "(@READF = 5 AND cxt.COMPANYID = call.companyid)" +
            ")) cxt ");
    /**
     * Closes the outer SELECT * as alias c and ends with "c.". The expression from
     * orderByClauseForListDetailReport must therefore start with a column name; for example
     * "duration DESC" becomes "ORDER BY c.duration DESC".
     */
    private final StringBuilder close = new StringBuilder(" ) c ORDER BY c. ");

    /**
     * Closes the derived table that countQueryBegin opens, naming it tot so the outer SUMs can
     * refer to its columns.
     */
    private final StringBuilder countQueryEnd = new StringBuilder(") tot");


    // @formatter:off
    private final StringBuilder queryBegin = new StringBuilder(" call.id AS id, " + 
            " call.firstname AS firstname, " + 
            " call.lastname AS lastname, " + 
            " call.departmentname AS departmentname, " + 
            " call.extension AS extension, " + 
            " call.tariff AS tariff, " + 
            " call.startdate AS startdate, " + 
            " call.starttime AS starttime, " + 
            " call.duration AS duration, " + 
            " call.cost AS cost, " + 
            " call.countrycode AS countrycode, " + 
            " call.areacode AS areacode, " + 
            " call.starterdevice AS starterdevice, " + 
            " call.starterdevicemodel AS starterdevicemodel, " + 
            " call.enddevice AS enddevice, " + 
            " call.enddevicemodel AS enddevicemodel, " + 
            " call.telno AS telno, " + 
            " call.description AS description, " + 
            " call.calltype AS calltype, call.calltypeStr as calltypeStr, " + 
            " call.calldirtype AS calldirtype, " + 
            " call.direction AS direction, " + 
            " call.startdatetime AS startdatetime, " + 
            " call.callid AS callid, " + 
            " call.noteid AS noteid, " + 
            " call.port AS port, " + 
            " call.portGroup AS portGroup, " + 
            " call.portCompany AS portCompany, " + 
            " call.dayofweek AS dayofweek, " + 
            " call.companyid AS companyid, " + 
            " call.calledcompanyid AS calledcompanyid, call.siteid AS siteid, " + 
            " call.departmentid AS departmentid, " + 
            " call.userid AS userid, " + 
            " call.voicepath AS voicepath, " + 
            " ISNULL(call.employeerecordnumber, '') AS employeerecordnumber, " + 
            " ISNULL(call.usertitle, '') AS usertitle, " + 
            " call.enddate AS enddate, " + 
            " call.endtime AS endtime, " + 
            " call.enddatetime AS enddatetime, " + 
            " call.useduration AS useduration, " + 
            " call.ringduration AS ringduration, " + 
            " call.transferStatusCode AS transferStatusCode, " + 
            " call.answerStatus AS answerStatus, " + 
            " call.callcost AS callcost, " + 
            " call.fixedcost AS fixedcost, " + 
            " call.countryname AS countryname, " + 
            " call.telnumbercompanyid AS telnumbercompanyid, " + 
            " call.telnumbercompanyname AS telnumbercompanyname, " + 
            " call.labels AS labels, " + 
            " ISNULL(call.billdate, null) AS billdate, " + 
            " call.PREFIX AS PREFIX, " + 
            " call.cf1 AS cf1, " + 
            " call.cf2 AS cf2, " + 
            " call.cf3 AS cf3, " + 
            " call.cf4 AS cf4, " + 
            " call.pbxcid AS pbxcid, " + 
            " call.pbx AS pbx, " + 
            " call.videocodec AS videocodec, " + 
            " call.HUNTGROUP AS HUNTGROUP, " + 
            " call.sitename AS sitename, " + 
            " ISNULL(call.causecode, '') AS causecode, " + 
            " call.causesource AS causesource, " + 
            " call.telnote AS telnote, " + 
            " call.cf5 AS cf5, " + 
            " call.cf6 AS cf6, " + 
            " call.cf7 AS cf7, " + 
            " call.cf8 AS cf8, " + 
            " call.cf9 AS cf9, call.groupid AS groupid, call.id AS recordid, call.directiondesc," + 
            " CASE" + 
            " WHEN @READF = 6 THEN 1" + 
            " WHEN @READF = 1 AND call.userid = :userId THEN 1" + 
            " WHEN @READF IN (2,3,4,5) AND cxt.COMPANYID IS NOT NULL THEN 1" + 
            " ELSE 0 END AS userPermission " + 
            " FROM ( ");

    /**
     * Per-call projection for outgoingcalls. UNION ALL matches columns by position and the outer
     * select reads them by name, so this column list must stay aligned, in both order and aliases,
     * with the incoming and internal projections. callcost is COST minus FIXEDCOST, so 12.5 and
     * 2.5 give 10. useduration is wall-clock seconds and ringduration is that figure minus
     * DURATION: a call from 10:00:00 to 10:02:00 with DURATION 90 gives 120 and 30. The fragment
     * ends at its joins; the where clause and minimum-id filter are appended after it.
     */
    private final StringBuilder outgoingBaseQuery  = new StringBuilder(" us.USERID AS id, " + 
            " ISNULL(us.FIRSTNAME, '') AS firstname, " + 
            " ISNULL(us.LASTNAME, '') AS lastname, " + 
            " ISNULL(dp.DEPARTMENTNAME, '') AS departmentname, " + 
            " oc.EXT AS extension, " + 
            " ISNULL(tt.DESCRIPTION + ', ' + tt.DETAIL, '') AS tariff, " + 
            " convert(varchar,oc.STARTDATETIME, 23) AS startdate, " + 
            " convert(varchar,oc.STARTDATETIME, 108) AS starttime, " + 
            " oc.DURATION AS duration, " + 
            " oc.COST AS cost, " + 
            " oc.COUNTRYCODE AS countrycode, " + 
            " oc.AREACODE AS areacode, " + 
            " oc.STARTERDEVICE AS starterdevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = oc.STARTERDEVICE)),'') AS starterdevicemodel, " + 
            " oc.ENDDEVICE AS enddevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = oc.ENDDEVICE)),'') AS enddevicemodel, " + 
            " oc.VIDEOCODEC AS videocodec, " + 
            " CASE WHEN oc.HUNTGROUPID > 0 THEN (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = oc.HUNTGROUPID) ELSE '-' END AS HUNTGROUP, " + 
            " CAST(oc.TELNO AS varchar) AS telno, " + 
            " ISNULL(tn.DESCRIPTION, '') AS description, oc.CALLTYPE AS calltype, case when oc.CALLTYPE = 0 then 'Undefined' when oc.CALLTYPE = 1 then 'Business_Numbers' when oc.CALLTYPE = 2 then 'Site_Number' when oc.CALLTYPE = 3 then 'Personel_Number'when oc.CALLTYPE = 4 then 'Group_Company' when oc.CALLTYPE = 5 then 'Group_Employee'when oc.CALLTYPE = 6 then 'Private_Number' when oc.CALLTYPE = 7 then 'Banned_Number'when oc.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr, oc.CALLDIRTYPE AS calldirtype, " + 
            " 'oc' AS direction, " + 
            " oc.STARTDATETIME AS startdatetime, " + 
            " oc.ID AS callid, " + 
            " CASE WHEN oc.NOTEID != 0 THEN ISNULL(oc.NOTEID, -1) ELSE -1 END " + 
            " as noteid, " + 
            " ISNULL(poi.PORTNO, '') AS port, " + 
            " ISNULL(pg.PORTGROUPNAME, '') AS portGroup, " + 
            " ISNULL(co.COMPANYNAME, '') AS portCompany, " + 
            " dbo.getWeekDay(oc.STARTDATETIME) AS dayofweek, " + 
            " oc.COMPANYID AS companyid, " + 
            " -1 AS calledcompanyid, oc.STARTERSITEID AS siteid, " + 
            " oc.DEPARTMENTID AS departmentid, " + 
            " oc.USERID AS userid, " + 
            " oc.VOICEPATH AS voicepath, " + 
            " us.EMPLOYEERECORDNUMBER AS employeerecordnumber, " + 
            " us.TITLE AS usertitle, " + 
            " convert(varchar,oc.ENDDATETIME, 23) AS enddate, " + 
            " convert(varchar,oc.ENDDATETIME, 108) AS endtime, " + 
            " oc.ENDDATETIME AS enddatetime, " + 
            " DATEDIFF(ss, oc.STARTDATETIME, oc.ENDDATETIME) AS useduration, " + 
            " DATEDIFF(ss, oc.STARTDATETIME, oc.ENDDATETIME)-oc.DURATION AS ringduration, " + 
            " CASE WHEN LEGCOUNT = 1 THEN CASE WHEN DURATION < @MinDuration THEN 0 ELSE 1 END " + 
            " WHEN LEGCOUNT > 1 THEN CASE WHEN LEGORDER = 1 THEN 2 WHEN LEGORDER = LEGCOUNT THEN 4 ELSE 3 END " + 
            " ELSE -1 END AS transferStatusCode, CASE WHEN oc.ANSWERCODE = 10 THEN 'C_Answered_contact' " + 
            " WHEN oc.ISFAULT = 1 THEN 'H_Fault' " + 
            " WHEN oc.CAUSECODE IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'M_Busy' " + 
            " WHEN oc.ANSWERCODE >= 30 THEN 'K_Short_duration' " + 
            " WHEN oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT = 0 AND oc.CAUSECODE NOT IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'A_extension_didnt_answer' " + 
            " ELSE 'T_Total_Unanswered' END AS answerStatus, (oc.COST-oc.FIXEDCOST) AS callcost, " + 
            " oc.FIXEDCOST AS fixedcost, " + 
            " ISNULL(cou.COUNTRYNAME, '') AS countryname, " + 
            " ISNULL(tnco.TELNUMBERSCOMPANIESID, '0') AS telnumbercompanyid, " + 
            " ISNULL(tnco.DESCRIPTION, ' ') AS telnumbercompanyname, " + 
            " ISNULL(tn.LABELS, ' ') AS labels, " + 
            " oc.BILLDATE AS billdate, " + 
            " ISNULL(oc.TELNOPREFIX, '') AS PREFIX, " + 
            " ISNULL(oc.CDRFIELDCHARA, '') AS cf1, " + 
            " oc.CDRFIELDNUMBERA AS cf8, " + 
            " oc.CDRFIELDNUMBERB AS cf9, " + 
            " ISNULL(oc.CDRFIELDCHARB, '') AS cf2, " + 
            " ISNULL(oc.PBXCALLID, '') AS pbxcid, " + 
            " ISNULL(pbxs.NAME, oc.SOURCEID) AS pbx, " + 
            " ISNULL(si.SITENAME, '') AS sitename, " + 
            " ISNULL(caco.CAUSECODEDESCRIPTION + ' (' + caco.CAUSECODE + ')', oc.CAUSECODE) AS causecode, " + 
            " ISNULL(oc.CAUSESOURCE, '') AS causesource, " + 
            " ISNULL(CN.HEADER, '') AS telnote, " + 
            " ISNULL(oc.CDRFIELDCHARC, '') AS cf3, " + 
            " ISNULL(oc.CDRFIELDCHARD, '') AS cf4, " + 
            " ISNULL(oc.CDRFIELDCHARE, '') AS cf5, " + 
            " ISNULL(oc.CDRFIELDCHARF, '') AS cf6, " + 
            " ISNULL(oc.CDRFIELDCHARG, '') AS cf7, " + 
            " CASE WHEN oc.NOTEID != 0 THEN ISNULL(oc.GROUPID, -1) ELSE -1 END AS groupid, " + 
            " oc.ID AS recordid, " + 
            " CASE WHEN (SELECT TOP 1 CITYTYPE FROM city WHERE COUNTRYCODE=oc.COUNTRYCODE and CITYCODE=oc.AREACODE)=1 then CITYNAME " + 
            " + '/'+ COUNTRYNAME ELSE '-' END AS directiondesc " + 
            " FROM outgoingcalls oc WITH (nolock) " + 
            " LEFT JOIN telnumbers tn ON oc.TELNUMBERSID=tn.TELNUMBERSID " + 
            " LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID=tnco.TELNUMBERSCOMPANIESID " + 
            " LEFT JOIN company co ON oc.PORTCOMPANYID = co.COMPANYID " + 
            " LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID " + 
            " LEFT JOIN sites si ON oc.STARTERSITEID = si.SITEID " + 
            " LEFT JOIN users us ON oc.USERID = us.USERID " + 
            " LEFT JOIN tarifftype tt ON oc.TARIFFID = tt.TARIFFID " + 
            " LEFT JOIN portinfo poi ON oc.PORT = poi.PORTID " + 
            " LEFT JOIN portgroups pg ON oc.PORTGROUPNO = pg.PORTGROUPNO " + 
            " LEFT JOIN country cou ON oc.COUNTRYCODE = cou.COUNTRYCODE " + 
            " LEFT JOIN Causecodedescriptions caco ON oc.CAUSECODE = caco.CAUSECODE " + 
            " LEFT JOIN Pbxs pbxs ON pbxs.ID = oc.SOURCEID " + 
            " LEFT JOIN City city ON city.CITYCODE=oc.AREACODE and city.COUNTRYCODE=oc.COUNTRYCODE " + 
            " LEFT JOIN NewNotes N ON oc.NOTEID=N.NOTEID " + 
            " LEFT JOIN CallNoteHeaders CN ON CN.ID=N.TITLE ");

    private final StringBuilder incomingBaseQuery = new StringBuilder(" us.USERID AS id, " + 
            " ISNULL(us.FIRSTNAME, '') AS firstname, " + 
            " ISNULL(us.LASTNAME, '') AS lastname, " + 
            " ISNULL(dp.DEPARTMENTNAME, '') AS departmentname, " + 
            " RTRIM(ic.EXT) AS extension, " + 
            " ISNULL(tt.DESCRIPTION + ', ' + tt.DETAIL, '') AS tariff, " + 
            " convert(varchar,ic.STARTDATETIME, 23) AS startdate, " + 
            " convert(varchar,ic.STARTDATETIME, 108) AS starttime, " + 
            " ic.DURATION AS duration, " + 
            " ic.COST AS cost, " + 
            " ic.COUNTRYCODE AS countrycode, " + 
            " ic.AREACODE AS areacode, " + 
            " ic.STARTERDEVICE AS starterdevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ic.STARTERDEVICE)),'') AS starterdevicemodel," + 
            " ic.ENDDEVICE AS enddevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ic.ENDDEVICE)),'') AS enddevicemodel, " + 
            " ic.VIDEOCODEC AS videocodec, " + 
            " CASE WHEN ic.HUNTGROUPID > 0 THEN (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) ELSE '-' END AS HUNTGROUP, " + 
            " CAST(ic.TELNO AS varchar) AS telno, " + 
            " ISNULL(tn.DESCRIPTION, '') AS description, " + 
            " ic.CALLTYPE AS calltype, case when ic.CALLTYPE = 0 then 'Undefined' when ic.CALLTYPE = 1 then 'Business_Numbers'when ic.CALLTYPE = 2 then 'Site_Number' when ic.CALLTYPE = 3 then 'Personel_Number'when ic.CALLTYPE = 4 then 'Group_Company' when ic.CALLTYPE = 5 then 'Group_Employee'when ic.CALLTYPE = 6 then 'Private_Number' when ic.CALLTYPE = 7 then 'Banned_Number'when ic.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr," + 
            " ic.CALLDIRTYPE AS calldirtype, " + 
            " 'ic' AS direction, " + 
            " ic.STARTDATETIME AS startdatetime, " + 
            " ic.ID AS callid, " + 
            " CASE WHEN ic.NOTEID != 0 THEN ISNULL(ic.NOTEID, -1) ELSE -1 END " + 
            " as noteid, " + 
            " ISNULL(poi.PORTNO, '') AS port, " + 
            " ISNULL(pg.PORTGROUPNAME, '') AS portGroup, " + 
            " ISNULL(co.COMPANYNAME, '') AS portCompany, " + 
            " dbo.getWeekDay(ic.STARTDATETIME) AS dayofweek, " + 
            " ic.COMPANYID AS companyid, " + 
            " -1 AS calledcompanyid, ic.STARTERSITEID AS siteid, " + 
            " ic.DEPARTMENTID AS departmentid, " + 
            " ic.USERID AS userid, " + 
            " ic.VOICEPATH AS voicepath, " + 
            " us.EMPLOYEERECORDNUMBER AS employeerecordnumber, " + 
            " us.TITLE AS usertitle, " + 
            " convert(varchar,ic.ENDDATETIME, 23) AS enddate, " + 
            " convert(varchar,ic.ENDDATETIME, 108) AS endtime, " + 
            " ic.ENDDATETIME AS enddatetime, " + 
            " DATEDIFF(ss, ic.STARTDATETIME, ic.ENDDATETIME) AS useduration, " + 
            " DATEDIFF(ss, ic.STARTDATETIME, ic.ENDDATETIME)-ic.DURATION AS ringduration, " + 
            " CASE WHEN LEGCOUNT = 1 THEN CASE WHEN DURATION < @MinDuration THEN 0 ELSE 1 END " + 
            " WHEN LEGCOUNT > 1 THEN CASE WHEN LEGORDER = 1 THEN 2 WHEN LEGORDER = LEGCOUNT THEN 4 ELSE 3 END " + 
            " ELSE -1 END AS transferStatusCode, CASE WHEN ic.ANSWERCODE = 10 THEN 'C_Answered_contact' " + 
            " WHEN ic.ISFAULT = 1 THEN 'H_Fault' " + 
            " WHEN ic.CAUSECODE IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'M_Busy' " + 
            " WHEN ic.ANSWERCODE >= 30 THEN 'K_Short_duration' " + 
            " WHEN ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT = 0 AND ic.CAUSECODE NOT IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'A_extension_didnt_answer' " + 
            " ELSE 'T_Total_Unanswered' END AS answerStatus, ic.COST AS callcost, " + 
            " 0 AS fixedcost, " + 
            " ISNULL(cou.COUNTRYNAME, '') AS countryname, " + 
            " ISNULL(tnco.TELNUMBERSCOMPANIESID, '0') AS telnumbercompanyid, " + 
            " ISNULL(tnco.DESCRIPTION, ' ') AS telnumbercompanyname, " + 
            " ISNULL(tn.LABELS, ' ') AS labels, " + 
            " NULL AS billdate, " + 
            " ISNULL(ic.TELNOPREFIX, '') AS PREFIX, " + 
            " ISNULL(ic.CDRFIELDCHARA, '') AS cf1, " + 
            " ic.CDRFIELDNUMBERA AS cf8, " + 
            " ic.CDRFIELDNUMBERB AS cf9, " + 
            " ISNULL(ic.CDRFIELDCHARB, '') AS cf2, " + 
            " ISNULL(ic.PBXCALLID, '') AS pbxcid, " + 
            " ISNULL(pbxs.NAME, ic.SOURCEID) AS pbx, " + 
            " ISNULL(si.SITENAME, '') AS sitename, " + 
            " ISNULL(caco.CAUSECODEDESCRIPTION + ' (' + caco.CAUSECODE + ')', ic.CAUSECODE) AS causecode, " + 
            " ISNULL(ic.CAUSESOURCE, '') AS causesource, " + 
            " ISNULL(CN.HEADER, '') AS telnote, " + 
            " ISNULL(ic.CDRFIELDCHARC, '') AS cf3, " + 
            " ISNULL(ic.CDRFIELDCHARD, '') AS cf4, " + 
            " ISNULL(ic.CDRFIELDCHARE, '') AS cf5, " + 
            " ISNULL(ic.CDRFIELDCHARF, '') AS cf6, " + 
            " ISNULL(ic.CDRFIELDCHARG, '') AS cf7, " + 
            " CASE WHEN ic.NOTEID != 0 THEN ISNULL(ic.GROUPID, -1) ELSE -1 END AS groupid, " + 
            " ic.ID AS recordid, " + 
            " CASE WHEN (SELECT TOP 1 CITYTYPE FROM city WHERE COUNTRYCODE=ic.COUNTRYCODE and CITYCODE=ic.AREACODE)=1 then CITYNAME " + 
            " + '/'+ COUNTRYNAME ELSE '-' END AS directiondesc " + 
            " FROM Incomingcalls ic WITH (nolock) " + 
            " LEFT JOIN telnumbers tn ON ic.TELNUMBERSID=tn.TELNUMBERSID " + 
            " LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID=tnco.TELNUMBERSCOMPANIESID " + 
            " LEFT JOIN company co ON ic.PORTCOMPANYID = co.COMPANYID " + 
            " LEFT JOIN department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID " + 
            " LEFT JOIN sites si ON ic.STARTERSITEID = si.SITEID " + 
            " LEFT JOIN users us ON ic.USERID = us.USERID " + 
            " LEFT JOIN tarifftype tt ON ic.TARIFFID = tt.TARIFFID " + 
            " LEFT JOIN portinfo poi ON ic.PORT = poi.PORTID " + 
            " LEFT JOIN portgroups pg ON ic.PORTGROUPNO = pg.PORTGROUPNO " + 
            " LEFT JOIN country cou ON ic.COUNTRYCODE = cou.COUNTRYCODE " + 
            " LEFT JOIN Causecodedescriptions caco ON ic.CAUSECODE = caco.CAUSECODE " + 
            " LEFT JOIN Pbxs pbxs ON pbxs.ID = ic.SOURCEID " + 
            " LEFT JOIN City city ON city.CITYCODE=ic.AREACODE and city.COUNTRYCODE=ic.COUNTRYCODE " + 
            " LEFT JOIN NewNotes N ON ic.NOTEID=N.NOTEID " + 
            " LEFT JOIN CallNoteHeaders CN ON CN.ID=N.TITLE ");

    private final StringBuilder starterInternalBaseQuery = new StringBuilder(" us.USERID AS id, " + 
            " ISNULL(us.FIRSTNAME, '') AS firstname, " + 
            " ISNULL(us.LASTNAME, '') AS lastname, " + 
            " ISNULL(dp.DEPARTMENTNAME, '') AS departmentname, " + 
            " RTRIM(ints.STARTEREXT) AS extension, " + 
            " ISNULL(tt.DESCRIPTION + ', ' + tt.DETAIL, '') AS tariff, " + 
            " convert(varchar,ints.STARTDATETIME, 23) AS startdate, " + 
            " convert(varchar,ints.STARTDATETIME, 108) AS starttime, " + 
            " ints.DURATION AS duration, " + 
            " ints.COST AS cost, " + 
            " 0 AS countrycode, " + 
            " 0 AS areacode, " + 
            " ints.STARTERDEVICE AS starterdevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ints.STARTERDEVICE)),'') AS starterdevicemodel," + 
            " ints.ENDDEVICE AS enddevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ints.ENDDEVICE)),'') AS enddevicemodel, " + 
            " ints.VIDEOCODEC AS videocodec, " + 
            " CASE WHEN ints.HUNTGROUPID > 0 THEN (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) ELSE '-' END AS HUNTGROUP, " + 
            " RTRIM(ints.ENDEXT) AS telno, " + 
            " RTRIM(us2.FIRSTNAME + ' ' + ISNULL(us2.LASTNAME, '')) AS description," + 
            " ints.CALLTYPE AS calltype, case when ints.CALLTYPE = 0 then 'Undefined' when ints.CALLTYPE = 1 then 'Business_Numbers'when ints.CALLTYPE = 2 then 'Site_Number' when ints.CALLTYPE = 3 then 'Personel_Number'when ints.CALLTYPE = 4 then 'Group_Company' when ints.CALLTYPE = 5 then 'Group_Employee'when ints.CALLTYPE = 6 then 'Private_Number' when ints.CALLTYPE = 7 then 'Banned_Number'when ints.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr," + 
            " ints.CALLDIRTYPE AS calldirtype, " + 
            " 'Outgoing_Internal_Call' AS direction, " + 
            " ints.STARTDATETIME AS startdatetime, " + 
            " ints.ID AS callid, " + 
            " CASE WHEN ints.NOTEID != 0 THEN ISNULL(ints.NOTEID, -1) ELSE -1 END " + 
            " as noteid, " + 
            " '' AS port, " + 
            " '' AS portGroup, " + 
            " ISNULL(co.COMPANYNAME, '') AS portCompany, " + 
            " dbo.getWeekDay(ints.STARTDATETIME) AS dayofweek, " +
            " ints.STARTERCOMPANYID AS companyid, " + 
            " ints.ENDCOMPANYID AS calledcompanyid, ints.STARTERSITEID AS siteid, " + 
            " ints.STARTERDEPTID AS departmentid, " + 
            " ints.STARTERUSERID AS userid, " + 
            " NULL AS voicepath, " + 
            " us.EMPLOYEERECORDNUMBER AS employeerecordnumber, " + 
            " us.TITLE AS usertitle, " + 
            " convert(varchar,ints.ENDDATETIME, 23) AS enddate, " + 
            " convert(varchar,ints.ENDDATETIME, 108) AS endtime, " + 
            " ints.ENDDATETIME AS enddatetime, " + 
            " DATEDIFF(ss, ints.STARTDATETIME, ints.ENDDATETIME) AS useduration, " + 
            " DATEDIFF(ss, ints.STARTDATETIME, ints.ENDDATETIME)-ints.DURATION AS ringduration, " + 
            " CASE WHEN DURATION < @MinDuration THEN 0 ELSE 1 END AS transferStatusCode, CASE WHEN ints.ANSWERCODE = 10 THEN 'C_Answered_contact' " + 
            " WHEN ints.ISFAULT = 1 THEN 'H_Fault' " + 
            " WHEN ints.CAUSECODE IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'M_Busy' " + 
            " WHEN ints.ANSWERCODE >= 30 THEN 'K_Short_duration' " + 
            " WHEN ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT = 0 AND ints.CAUSECODE NOT IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'A_extension_didnt_answer' " + 
            " ELSE 'T_Total_Unanswered' END AS answerStatus, (ints.COST) AS callcost, " + 
            " 0 AS fixedcost, " + 
            " country.COUNTRYNAME AS countryname, " + 
            " '0' AS telnumbercompanyid, " + 
            " ' ' AS telnumbercompanyname, " + 
            " ' ' AS labels, " + 
            " NULL AS billdate, " + 
            " '' AS PREFIX, " + 
            " ISNULL(ints.CDRFIELDCHARA, '') AS cf1, " + 
            " ints.CDRFIELDNUMBERA AS cf8, " + 
            " ints.CDRFIELDNUMBERB AS cf9, " + 
            " ISNULL(ints.CDRFIELDCHARB, '') AS cf2, " + 
            " ISNULL(ints.PBXCALLID, '') AS pbxcid, " + 
            " ISNULL(pbxs.NAME, ints.SOURCEID) AS pbx, " + 
            " ISNULL(si.SITENAME, '') AS sitename, " + 
            " ISNULL(caco.CAUSECODEDESCRIPTION + ' (' + caco.CAUSECODE + ')', ints.CAUSECODE) AS causecode, " + 
            " ISNULL(ints.CAUSESOURCE, '') AS causesource, " + 
            " ISNULL(CN.HEADER, '') AS telnote, " + 
            " ISNULL(ints.CDRFIELDCHARC, '') AS cf3, " + 
            " ISNULL(ints.CDRFIELDCHARD, '') AS cf4, " + 
            " ISNULL(ints.CDRFIELDCHARE, '') AS cf5, " + 
            " ISNULL(ints.CDRFIELDCHARF, '') AS cf6, " + 
            " ISNULL(ints.CDRFIELDCHARG, '') AS cf7, " + 
            " CASE WHEN ints.NOTEID != 0 THEN ISNULL(ints.GROUPID, -1) ELSE -1 END AS groupid, " + 
            " ints.ID AS recordid, " + 
            " CITYNAME " + 
            " + '/'+ COUNTRYNAME as directiondesc " + 
            " FROM Internalcalls ints WITH (nolock) " + 
            " LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID " + 
            " LEFT JOIN department dp ON ints.STARTERDEPTID=dp.DEPARTMENTID " + 
            " LEFT JOIN sites si ON ints.STARTERSITEID=si.SITEID " + 
            " LEFT JOIN users us ON ints.STARTERUSERID=us.USERID " + 
            " LEFT JOIN users us2 ON ints.ENDUSERID=us2.USERID " + 
            " LEFT JOIN tarifftype tt ON ints.TARIFFID=tt.TARIFFID " + 
            " LEFT JOIN Causecodedescriptions caco ON ints.CAUSECODE = caco.CAUSECODE " + 
            " LEFT JOIN Pbxs pbxs ON pbxs.ID = ints.SOURCEID " + 
            " LEFT JOIN sites si2 ON ints.ENDSITEID=si2.SITEID " + 
            " LEFT JOIN City city ON city.CITYCODE=si2.SITEAREACODE and city.COUNTRYCODE=si2.SITECOUNTRYCODE " + 
            " LEFT JOIN Country country ON city.COUNTRYCODE = country.COUNTRYCODE " + 
            " LEFT JOIN NewNotes N ON ints.NOTEID=N.NOTEID " + 
            " LEFT JOIN CallNoteHeaders CN ON CN.ID=N.TITLE ");

    /**
     * Mirror of the starter projection for the receiving side. Extension, site, department, user
     * and company come from the END columns, telno is the starter's extension, description is the
     * starter's name, and directiondesc is the starter site's city and country. It is unioned only
     * for directions 0 and 2, while the starter side joins directions 0 and 1. In the combined
     * view, each internal call therefore appears once per side.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(" us.USERID AS id, " + 
            " ISNULL(us.FIRSTNAME, '') AS firstname, " + 
            " ISNULL(us.LASTNAME, '') AS lastname, " + 
            " ISNULL(dp.DEPARTMENTNAME, '') AS departmentname, " + 
            " RTRIM(inte.ENDEXT) AS extension, " + 
            " ISNULL(tt.DESCRIPTION + ', ' + tt.DETAIL, '') AS tariff, " + 
            " convert(varchar,inte.STARTDATETIME, 23) AS startdate, " + 
            " convert(varchar,inte.STARTDATETIME, 108) AS starttime, " + 
            " inte.DURATION AS duration, " + 
            " inte.COST AS cost, " + 
            " 0 AS countrycode, " + 
            " 0 AS areacode, " + 
            " inte.STARTERDEVICE AS starterdevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = inte.STARTERDEVICE)),'') AS starterdevicemodel," + 
            " inte.ENDDEVICE AS enddevice, " + 
            " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = inte.ENDDEVICE)),'') AS enddevicemodel, " + 
            " inte.VIDEOCODEC AS videocodec, " + 
            " CASE WHEN inte.HUNTGROUPID > 0 THEN (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) ELSE '-' END AS HUNTGROUP, " + 
            " inte.STARTEREXT AS telno, " + 
            " RTRIM(us2.FIRSTNAME + ' ' + ISNULL(us2.LASTNAME, '')) AS description, " + 
            " inte.CALLTYPE AS calltype, case when inte.CALLTYPE = 0 then 'Undefined' when inte.CALLTYPE = 1 then 'Business_Numbers'when inte.CALLTYPE = 2 then 'Site_Number' when inte.CALLTYPE = 3 then 'Personel_Number'when inte.CALLTYPE = 4 then 'Group_Company' when inte.CALLTYPE = 5 then 'Group_Employee'when inte.CALLTYPE = 6 then 'Private_Number' when inte.CALLTYPE = 7 then 'Banned_Number'when inte.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr," + 
            " inte.CALLDIRTYPE AS calldirtype, " + 
            " 'Incoming_Internal_Call' AS direction, " + 
            " inte.STARTDATETIME AS startdatetime, " + 
            " inte.ID AS callid, " + 
            " CASE WHEN inte.NOTEID != 0 THEN ISNULL(inte.NOTEID, -1) ELSE -1 END " + 
            " as noteid, " + 
            " '' AS port, " + 
            " '' AS portGroup, " + 
            " ISNULL(co.COMPANYNAME, '') AS portCompany, " + 
            " dbo.getWeekDay(inte.STARTDATETIME) AS dayofweek, " +
            " inte.ENDCOMPANYID AS companyid, " + 
            " inte.STARTERCOMPANYID AS calledcompanyid, inte.ENDSITEID AS siteid, " + 
            " inte.ENDDEPTID AS departmentid, " + 
            " inte.ENDUSERID AS userid, " + 
            " NULL AS voicepath, " + 
            " us.EMPLOYEERECORDNUMBER AS employeerecordnumber, " + 
            " us.TITLE AS usertitle, " + 
            " convert(varchar,inte.ENDDATETIME, 23) AS enddate, " + 
            " convert(varchar,inte.ENDDATETIME, 108) AS endtime, " + 
            " inte.ENDDATETIME AS enddatetime, " + 
            " DATEDIFF(ss, inte.STARTDATETIME, inte.ENDDATETIME) AS useduration, " + 
            " DATEDIFF(ss, inte.STARTDATETIME, inte.ENDDATETIME)-inte.DURATION AS ringduration, " + 
            " CASE WHEN DURATION < @MinDuration THEN 0 ELSE 1 END AS transferStatusCode, CASE WHEN inte.ANSWERCODE = 10 THEN 'C_Answered_contact' " + 
            " WHEN inte.ISFAULT = 1 THEN 'H_Fault' " + 
            " WHEN inte.CAUSECODE IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'M_Busy' " + 
            " WHEN inte.ANSWERCODE >= 30 THEN 'K_Short_duration' " + 
            " WHEN inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT = 0 AND inte.CAUSECODE NOT IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 'A_extension_didnt_answer' " + 
            " ELSE 'T_Total_Unanswered' END AS answerStatus, inte.COST AS callcost, " + 
            " 0 AS fixedcost, " + 
            " country.COUNTRYNAME AS countryname, " + 
            " '0' AS telnumbercompanyid, " + 
            " ' ' AS telnumbercompanyname, " + 
            " ' ' AS labels, " + 
            " NULL AS billdate, " + 
            " '' AS PREFIX, " + 
            " ISNULL(inte.CDRFIELDCHARA, '') AS cf1, " + 
            " inte.CDRFIELDNUMBERA AS cf8, " + 
            " inte.CDRFIELDNUMBERB AS cf9, " + 
            " ISNULL(inte.CDRFIELDCHARB, '') AS cf2, " + 
            " ISNULL(inte.PBXCALLID, '') AS pbxcid, " + 
            " ISNULL(pbxs.NAME, inte.SOURCEID) AS pbx, " + 
            " ISNULL(si.SITENAME, '') AS sitename, " + 
            " ISNULL(caco.CAUSECODEDESCRIPTION + ' (' + caco.CAUSECODE + ')', inte.CAUSECODE) AS causecode, " + 
            " ISNULL(inte.CAUSESOURCE, '') AS causesource, " + 
            " ISNULL(CN.HEADER, '') AS telnote, " + 
            " ISNULL(inte.CDRFIELDCHARC, '') AS cf3, " + 
            " ISNULL(inte.CDRFIELDCHARD, '') AS cf4, " + 
            " ISNULL(inte.CDRFIELDCHARE, '') AS cf5, " + 
            " ISNULL(inte.CDRFIELDCHARF, '') AS cf6, " + 
            " ISNULL(inte.CDRFIELDCHARG, '') AS cf7, " + 
            " CASE WHEN inte.NOTEID != 0 THEN ISNULL(inte.GROUPID, -1) ELSE -1 END AS groupid, " + 
            " inte.ID AS recordid, CITYNAME " + 
            " + '/'+ COUNTRYNAME as directiondesc " + 
            " FROM Internalcalls inte WITH (nolock) " + 
            " LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID " + 
            " LEFT JOIN department dp ON inte.ENDDEPTID=dp.DEPARTMENTID " + 
            " LEFT JOIN sites si ON inte.ENDSITEID=si.SITEID " + 
            " LEFT JOIN users us ON inte.ENDUSERID=us.USERID " + 
            " LEFT JOIN users us2 ON inte.STARTERUSERID=us2.USERID " + 
            " LEFT JOIN tarifftype tt ON inte.TARIFFID=tt.TARIFFID " + 
            " LEFT JOIN Causecodedescriptions caco ON inte.CAUSECODE = caco.CAUSECODE " + 
            " LEFT JOIN Pbxs pbxs ON pbxs.ID = inte.SOURCEID " + 
            " LEFT JOIN sites si2 ON inte.STARTERSITEID=si2.SITEID " + 
            " LEFT JOIN City city ON city.CITYCODE=si2.SITEAREACODE and city.COUNTRYCODE=si2.SITECOUNTRYCODE " + 
            " LEFT JOIN Country country ON city.COUNTRYCODE = country.COUNTRYCODE " + 
            " LEFT JOIN NewNotes N ON inte.NOTEID=N.NOTEID " + 
            " LEFT JOIN CallNoteHeaders CN ON CN.ID=N.TITLE ");

    /**
     * Outer totals over the per-table aggregates. Casting each partial sum to BIGINT before adding
     * keeps the combined totals out of INT range limits. Because it aggregates without GROUP BY,
     * it always returns exactly one row, as queryForObject requires. When no calls match, the SUMs
     * are NULL, and JDBC getLong and getDouble read them as 0.
     */
    private final StringBuilder countQueryBegin = new StringBuilder(" SELECT SUM(cast(tot.count AS BIGINT)) AS COUNT, " + 
            " SUM(cast(tot.duration AS BIGINT)) AS duration, " + 
            " SUM(cast(tot.useduration AS BIGINT)) AS useduration, " + 
            " SUM(cast(tot.ringduration AS BIGINT)) AS ringduration, " + 
            " SUM(tot.cost) AS cost, " + 
            " SUM(tot.callcost) AS callcost, " + 
            " SUM(tot.fixedcost) AS fixedcost, " + 
            " SUM(cast(tot.missedcount AS BIGINT)) AS missedcount " + 
            " FROM ( ");

    /**
     * Outgoing aggregate that mirrors the list columns. missedcount counts rows with STATUS 0, and
     * callcost subtracts FIXEDCOST just as the list projection does. The fragment ends at FROM, so
     * the outgoing where clause and minimum-id filter follow it.
     */
    private final StringBuilder countOutgoingBaseQuery = new StringBuilder(" SELECT COUNT(*) AS COUNT, " + 
            " SUM(oc.DURATION) AS duration, " + 
            " SUM(DATEDIFF(ss, oc.STARTDATETIME, oc.ENDDATETIME)) AS useduration, " + 
            " SUM(DATEDIFF(ss, oc.STARTDATETIME, oc.ENDDATETIME)-oc.DURATION) AS ringduration, " + 
            " SUM(oc.COST) AS cost, " + 
            " SUM(oc.COST-oc.FIXEDCOST) AS callcost, SUM(oc.FIXEDCOST) AS fixedcost, " + 
            " SUM(CASE " + 
            " WHEN oc.STATUS = 0 THEN 1 " + 
            " ELSE 0 " + 
            " END) AS missedcount " + 
            " FROM Outgoingcalls oc WITH (NOLOCK)");

    /**
     * Incoming aggregate in which fixedcost is the constant 0 and callcost repeats cost, matching
     * incomingBaseQuery so that the totals agree with the listed rows.
     */
    private final StringBuilder countIncomingBaseQuery = new StringBuilder(" SELECT COUNT(*) AS COUNT, " 
            + " SUM(ic.DURATION) AS duration, " + 
            " SUM(DATEDIFF(ss, ic.STARTDATETIME, ic.ENDDATETIME)) AS useduration, " + 
            " SUM(DATEDIFF(ss, ic.STARTDATETIME, ic.ENDDATETIME)-ic.DURATION )AS ringduration, " + 
            " SUM(ic.COST) AS cost, " + 
            " SUM(ic.COST) AS callcost, " + 
            " 0 AS fixedcost, " + 
            " SUM(CASE " + 
            " WHEN ic.STATUS = 0 THEN 1 " +
            " ELSE 0 " + 
            " END) AS missedcount " + 
            " FROM Incomingcalls ic WITH (NOLOCK) ");

    /**
     * Aggregate over Internalcalls under alias ints, so the starter-side where fragment from
     * CallReportWhereClauses applies to it.
     */
    private final StringBuilder countInternalStarterBaseQuery = new StringBuilder(" SELECT COUNT(*) AS COUNT, " + 
            " SUM(ints.DURATION) AS duration, " + 
            " SUM(DATEDIFF(ss, ints.STARTDATETIME, ints.ENDDATETIME)) AS useduration, " + 
            " SUM(DATEDIFF(ss, ints.STARTDATETIME, ints.ENDDATETIME)-ints.DURATION) AS ringduration, " + 
            " SUM(ints.COST) AS cost, " + 
            " SUM(ints.COST) AS callcost, " + 
            " 0 AS fixedcost, " + 
            " SUM(CASE " + 
            " WHEN ints.STATUS = 0 THEN 1 " + 
            " ELSE 0 " + 
            " END) AS missedcount " + 
            " FROM Internalcalls ints WITH (NOLOCK) ");

    /**
     * The same aggregate under alias inte for the receiving side. In direction 0 both internal
     * aggregates are summed, so each internal call counts once per side, matching the two list
     * rows it produces.
     */
    private final StringBuilder countInternalEndBaseQuery = new StringBuilder(" SELECT COUNT(*) AS COUNT, " + 
            " SUM(inte.DURATION) AS duration, " + 
            " SUM(DATEDIFF(ss, inte.STARTDATETIME, inte.ENDDATETIME)) AS useduration, " + 
            " SUM(DATEDIFF(ss, inte.STARTDATETIME, inte.ENDDATETIME)-inte.DURATION) AS ringduration, " + 
            " SUM(inte.COST) AS cost, " + 
            " SUM(inte.COST) AS callcost, " + 
            " 0 AS fixedcost, " + 
            " SUM(CASE " + 
            " WHEN inte.STATUS = 0 THEN 1 " + 
            " ELSE 0 " + 
            " END) AS missedcount " + 
            " FROM Internalcalls inte WITH (NOLOCK) ");

    // @formatter:on

	@Override
	public List<DetailedAllCallNuxtEntity> getCallDetail(CallListReportNuxtRequest reportNuxtRequest,User user) {
		// The whole SQL text, setup batch included, is built before anything runs; the request
		// decides direction, filters, sort and page.
		StringBuilder query = reportDirectionQueryDelegator(reportNuxtRequest);
		// Every :userId in the setup batch and in the userPermission CASE binds to this one value.
		MapSqlParameterSource map = new MapSqlParameterSource("userId", user.getUserId());
		// Read once per request rather than once per row, then handed to ReportHelper for each
		// external number.
		Integer maxTelLength = propertiesService.getMaxTelLength();
		// Every localized string below comes from this bundle. ResourceBundle.getString throws on
		// a missing key, so keys derived from SQL literals, such as the stripped answerStatus
		// values, must exist in it.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		String loginType = ContextManager.get().getLoginType();
		// An export definition switches the number and note cells from action maps to plain
		// strings and leaves out the note action for calls without a note.
		boolean isExport = Objects.nonNull(reportNuxtRequest.getExportDefinition());
		// Write levels for the phonebook and call.note pages, read once. The first gates the
		// add-to-phonebook flag and the second gates the new-note action.
		int writePermissionForTelNumber = permissionsService
				.userPermissionByUserIdAndPageId(user.getUserId(), "phonebook").getWrite();
		int writePermissionForCallNote = permissionsService
				.userPermissionByUserIdAndPageId(user.getUserId(), "call.note").getWrite();
		// Each row is mapped, localized and post-processed inside this RowMapper. The lambda only
		// reads the values captured above, so rows share no mutable state.
		return parameterJdbcTemplate.query(query.toString(), map, (rs, rowNum) -> {

			// Raw column values go in first, and several are overwritten below with formatted or
			// localized text. With companyNameTrim, department and site names drop everything up
			// to and including the first comma, so "X, Sales" becomes "Sales"; a name without a
			// comma stays whole because indexOf returns -1 and substring(0) keeps it all.
			// answerStatus drops its two-character sort prefix, so C_Answered_contact looks up
			// Answered_contact.
			DetailedAllCallNuxtEntity call = DetailedAllCallNuxtEntity.builder().id(rs.getInt("id"))
				.firstName(rs.getString("firstname"))
				.lastName(rs.getString("lastname"))
				.departmentName(reportNuxtRequest.getCompanyNameTrim() ? rs.getString("departmentname").substring(rs.getString("departmentname").indexOf(",")+1).trim() : rs.getString("departmentname"))
				.extension(rs.getString("extension"))
				.tariff(rs.getString("tariff"))
				.startDate(rs.getString("startdate"))
				.startTime(rs.getString("starttime"))
				.duration(rs.getString("duration"))
				.cost(rs.getString("cost"))
				.countryCode(rs.getString("countrycode"))
				.areaCode(rs.getString("areacode"))
				.telNo(rs.getString("telno"))
				.description(rs.getString("description"))
				.callType(rs.getInt("calltype"))
				.callDirType(rs.getInt("calldirtype"))
				.direction(rs.getString("direction"))
				.startDatetime(rs.getString("startdatetime"))
				.callId(rs.getLong("callid"))
				.noteId(rs.getInt("noteid"))
				.port(rs.getString("port"))
				.portGroup(rs.getString("portGroup"))
				.portOwner(rs.getString("portCompany"))
				.dayOfWeek(rs.getInt("dayofweek"))
				.companyId(rs.getInt("companyid"))
				.siteId(rs.getInt("siteid"))
				.departmentId(rs.getInt("departmentid"))
				.userId(rs.getLong("userid"))
				.voicePath(rs.getString("voicepath"))
				.employeeRecordNumber(rs.getString("employeerecordnumber"))
				.userTitle(rs.getString("usertitle"))
				.endDate(rs.getString("enddate"))
				.endTime(rs.getString("endtime"))
				.endDatetime(rs.getString("enddatetime"))
				.usageDuration(rs.getString("useduration"))
				.ringDuration(rs.getString("ringduration"))
				.transferStatusCode(rs.getInt("transferStatusCode"))
		        .answerStatus(bundle.getString(rs.getString("answerStatus").substring(2)))
				.callCosts(rs.getFloat("callcost"))
				.fixedCost(rs.getFloat("fixedcost"))
				.countryName(rs.getString("countryname"))
				.telNumberCompanyId(rs.getInt("telnumbercompanyid"))
				.telNumberCompanyName(rs.getString("telnumbercompanyname"))
				.labels(rs.getString("labels"))
				.billDate(rs.getObject("billdate") == null ? "-" : rs.getString("billdate"))
				.prefix(rs.getString("PREFIX"))
				.callIdObj(ActionableData.builder()
		        		.text("callID")
		        		.values(ReportUtility.buildActionableDataValue("pbx-call-id", rs.getString("pbxcid"), true, "callID"))
		        	.build())
				.pbx(rs.getString("pbx"))
				.siteName(reportNuxtRequest.getCompanyNameTrim() ? rs.getString("sitename").substring(rs.getString("sitename").indexOf(",")+1).trim() : rs.getString("sitename"))
				.causeCode(rs.getString("causecode"))
				.causeSource(rs.getString("causesource"))
				.telNote(rs.getString("telnote"))
				.videoCodec(rs.getString("videocodec"))
				.huntGroup(rs.getString("HUNTGROUP"))
				.starterDevice(rs.getString("starterdevice"))
				.starterDeviceModel(rs.getString("starterdevicemodel"))
				.endDevice(rs.getString("enddevice"))
				.endDeviceModel(rs.getString("enddevicemodel"))
				.a(rs.getString("cf1"))
				.b(rs.getString("cf2"))
				.c(rs.getString("cf3"))
				.d(rs.getString("cf4"))
				.e(rs.getString("cf5"))
				.f(rs.getString("cf6"))
				.g(rs.getString("cf7"))
				.originalCalledNumber(rs.getString("cf8"))
				.lastRedirectDn(rs.getString("cf9"))
				.groupId(String.valueOf(rs.getInt("groupid")))
				.recordId(rs.getInt("recordid"))
				.cityCountry(rs.getString("directiondesc"))
				.calledCompanyId(rs.getInt("calledcompanyid"))
				.userPermission(rs.getString("userPermission"))
				.build();

			String phoneNumber;
			// Rows whose direction is "ints" or "inte" show the extension as is. Every other row
			// has its number assembled by ReportHelper from the country code, area code, telno,
			// direction type and owning user, limited by the maximum telephone length.
			if ("ints".equalsIgnoreCase(call.getDirection()) || "inte".equalsIgnoreCase(call.getDirection())) {
				phoneNumber = call.getExtension();
			} else {
				phoneNumber = ReportHelper.generateMobilePhoneNumber(user, rs.getString("countrycode"), rs.getString("areacode"), rs.getString("telno"),
						rs.getInt("calldirtype"), rs.getLong("userid"), maxTelLength, bundle);
			}

			// Maps the SQL direction literal to a bundle key and localizes it. The internal-call
			// tests below compare against this localized text, not against the raw direction.
			String directionString = bundle.getString(CallDirection.callDirectionKey(String.valueOf(call.getDirection())));
			
			call.setCallDirection(directionString);
			// The bill date is localized to the user's locale. Incoming and internal projections
			// always return NULL here, so those rows end up showing "-".
			String billDate = ReportHelper.getLocalizedDateTime(rs.getObject("billdate") == null ? null : rs.getString("billdate"), new Locale(user.getLocale()));
			call.setBillDate(billDate == null ? "-" : billDate);

			
			if (call.getUserId().equals((long) user.getUserId().intValue()) && call.getCallType().intValue() != 6
					&& (loginType.equals("cc") || loginType.equals("cs"))) {
				call.setGroupId(call.getGroupId());
			}

			// The full number is kept when the row is internal, when it has at most four
			// characters so masking would leave nothing visible, or when userPermission is not
			// "0". Otherwise the else branch masks it.
			Map<String, Object> phoneNumberAction = new HashMap<>();
			if (directionString.equals(bundle.getString("Outgoing_Internal_Call")) || directionString.equals(bundle.getString("Incoming_Internal_Call")) || phoneNumber.length() <= 4
					|| !"0".equals(call.getUserPermission())) {
				phoneNumberAction.put("text", phoneNumber);
				phoneNumberAction.put("values", phoneNumberActionSetting(phoneNumber));
				// Call type 6, which the SQL labels Private_Number, leaves the number cell empty
				// when the call belongs to another user, even on a permitted row.
				if (call.getCallType().intValue() == 6 && (!call.getUserId().equals((long) user.getUserId().intValue()))) {
					call.setNumber("");
				} else {
					call.setNumber(isExport ? phoneNumber : phoneNumberAction);
				}
				// Add-to-phonebook is offered only for external numbers whose type resolves to
				// Undefined or Unknown, and only when the user's phonebook write level reaches the
				// COMPANY value.
				call.setAdd2Phonebook(
						(ReportHelper.getCallType(call.getCallType()).equals("Undefined") || ReportHelper.getCallType(call.getCallType()).equals("Unknown"))
								&& !directionString.equals(bundle.getString("Outgoing_Internal_Call"))
								&& !directionString.equals(bundle.getString("Incoming_Internal_Call"))
								&& writePermissionForTelNumber >= PermissionTypeEnums.COMPANY.getValue());
			} else {
				// Replaces the last four characters, so "5551234567" becomes "555123****". The
				// branch is reached only when the length exceeds four, so at least one character
				// stays visible.
				String shortString = phoneNumber.substring(0, phoneNumber.length() - 4);
				shortString = shortString + "****";
				phoneNumberAction.put("text", shortString);
				phoneNumberAction.put("values", phoneNumberActionSetting(shortString));
				call.setNumber(isExport ? shortString : phoneNumberAction);
			}

			// The call-type text is chosen in priority order. An unknown number comes first. Next,
			// rows whose localized direction text equals the literal Incoming_Call or
			// Outgoing_Call get Personnel. Internal rows are then decided by a company comparison.
			// All remaining rows use ReportHelper's call-type key.
			boolean unknownTelNo = phoneNumber.equals(bundle.getString("Unknown_Telno"));
			if (unknownTelNo) {
				call.setCallTypeString(bundle.getString("Unknown"));
			} else if (bundle.getString(CallDirection.callDirectionKey(String.valueOf(call.getDirection()))).equals("Incoming_Call")
					|| bundle.getString(CallDirection.callDirectionKey(String.valueOf(call.getDirection()))).equals("Outgoing_Call")) {
				call.setCallTypeString(bundle.getString("Personnel"));
			} else {
				if (directionString.equals(bundle.getString("Outgoing_Internal_Call"))
						|| directionString.equals(bundle.getString("Incoming_Internal_Call"))) {
					// Same company on both ends reads as Personnel, different companies as
					// Group_Employee. For internal rows, calledcompanyid comes from the other end
					// of the call.
					if (call.getCompanyId().equals(call.getCalledCompanyId())) {
						call.setCallTypeString(bundle.getString("Personnel"));
					} else {
						call.setCallTypeString(bundle.getString("Group_Employee"));
					}

				} else {
					call.setCallTypeString(bundle.getString(ReportHelper.getCallType(call.getCallType())));
				}
			}

			// Internal rows get the fixed Internal direction type; all other rows map calldirtype
			// through ReportHelper.
			if (directionString.equals(bundle.getString("Outgoing_Internal_Call")) || directionString.equals(bundle.getString("Incoming_Internal_Call"))) {
				call.setCallDirectionType(bundle.getString("Internal"));
			} else {
				call.setCallDirectionType(bundle.getString(ReportHelper.getDirectionType(call.getCallDirType())));
			}

			// With no note (noteid -1), the owner of a non-private call gets an action carrying
			// the callId, a flag, and the description or the number as text. The flag is 2 for
			// incoming, 1 for outgoing and 3 otherwise. The action is set only outside export and
			// only with call.note write permission. An existing note on a non-private call shows
			// its header instead.
			Map<String, Object> callNoteAction = new HashMap<>();
			if (rs.getInt("noteid") == -1) {
				if ((call.getUserId().equals((long) user.getUserId().intValue()) && call.getCallType().intValue() != 6)) {
					callNoteAction.put("callId", call.getCallId());
					callNoteAction.put("flag",
							directionString.equals(bundle.getString("Incoming_Call")) ? 2 : (directionString.equals(bundle.getString("Outgoing_Call")) ? 1 : 3));
					callNoteAction.put("text", call.getDescription() == null || call.getDescription().equals("") ? phoneNumber : call.getDescription());
					if (!isExport && writePermissionForCallNote > 0) {
						call.setNote(callNoteAction);
					}
				}
			} else if (call.getCallType().intValue() != 6) {
				// telnote holds CN.HEADER, which the projection turns into an empty string when
				// the note join finds no header.
				String header = rs.getString("telnote");
				if (isExport) {
					// Exports get only the header text, with no note id or action map.
					call.setNote(header);
				} else {
					callNoteAction.put("text", header);
					if (Objects.nonNull(header)) {
						callNoteAction.put("noteId", call.getNoteId());
					} else {
						callNoteAction.put("noteId", null);
					}
					call.setNote(callNoteAction);
				}
			}

			// Derived grid columns. First and last names arrive through ISNULL as empty strings,
			// so a missing part leaves a stray leading or trailing space.
			call.setNameSurname(call.getFirstName() + ' ' + call.getLastName());
			call.setTitle(call.getUserTitle());
			call.setDepartment(call.getDepartmentName());

			// Hides the description of another user's type-6 call, matching the blanked number
			// cell above.
			call.setDescription(
					call.getCallType().equals(Integer.valueOf(6)) && Integer.parseInt(call.getUserId().toString()) != user.getUserId().intValue() ? "" : call.getDescription());

			// Durations arrive as whole-second strings and are converted to the requested unit and
			// precision. Costs are then reformatted to the same number of digits after the point.
			call.setDuration(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDuration()), reportNuxtRequest.getDurationType(), reportNuxtRequest.getDigitsAfterFloatPoint()));
			call.setUsageDuration(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getUsageDuration()), reportNuxtRequest.getDurationType(), reportNuxtRequest.getDigitsAfterFloatPoint()));
			call.setRingDuration(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getRingDuration()), reportNuxtRequest.getDurationType(), reportNuxtRequest.getDigitsAfterFloatPoint()));
			call.setCost(Formatter.formatFloatingPoint(call.getCost(), reportNuxtRequest.getDigitsAfterFloatPoint()));
			call.setCallCost(Formatter.formatFloatingPoint(call.getCallCosts().toString(), reportNuxtRequest.getDigitsAfterFloatPoint()));
			call.setFlatRateCalculation(Formatter.formatFloatingPoint(call.getFixedCost().toString(), reportNuxtRequest.getDigitsAfterFloatPoint()));

			// Device names of "0" or blank collapse to an empty string, and blank model names do
			// too, so the grid shows empty cells for them.
			call.setStarterDevice(call.getStarterDevice() == null || call.getStarterDevice().equals("0") || call.getStarterDevice().trim().isEmpty() ? "" : call.getStarterDevice());
			call.setStarterDeviceModel(
					call.getStarterDeviceModel() == null || call.getStarterDeviceModel().trim().isEmpty() ? "" : call.getStarterDeviceModel());
			call.setEndDevice(call.getEndDevice() == null || call.getEndDevice().equals("0") || call.getEndDevice().trim().isEmpty() ? "" : call.getEndDevice());
			call.setEndDeviceModel(
					call.getEndDeviceModel() == null || call.getEndDeviceModel().trim().isEmpty() ? "" : call.getEndDeviceModel());

			// The transferStatusCode computed in SQL, from -1 to 4, becomes its localized label.
			call.setStatusStr(bundle.getString(ReportHelper.getTransferStatus(call.getTransferStatusCode())));
			// callIdObj still holds the ActionableData built in the builder. Converting it to JSON
			// and walking values, then value, then callID keeps only its text. Any exception along
			// that path, such as a missing level, leaves an empty string instead of failing the
			// whole row.
			try {
				JSONObject jsCallID = new JSONObject(call.getCallIdObj()).getJSONObject("values").getJSONObject("value").getJSONObject("callID");
	            call.setCallIdObj(jsCallID.get("text"));
	        } catch (Exception e) {
	            call.setCallIdObj("");
	        }
			// Cause source and video codec receive their display forms last, after every other
			// field is final.
			call.setCauseSource(ReportHelper.convertCauseCodeSourceToString(call.getCauseSource()));
			call.setVideoCodec(getVideoCodecDescription(call.getVideoCodec()));
			return call;
		});
	}

	/**
	 * Returns the single totals row for the same filters and direction as the list. It does not
	 * prepend the #cxtUserOrg setup or the read-permission apply, and it needs no named
	 * parameters, so it runs on the plain JdbcTemplate.
	 */
	@Override
	public CountOfDetailReports getTotalCallDetail(CallListReportNuxtRequest request) {

		StringBuilder query = reportCountDirectionQueryDelegator(request);

		// queryForObject requires exactly one row, which the outer aggregate always yields.
		// "COUNT" is read by the alias that countQueryBegin gives it.
		return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> CountOfDetailReports.builder()
				.count(resultSet.getLong("COUNT"))
				.duration(resultSet.getLong("duration"))
				.useDuration(resultSet.getLong("useduration"))
				.ringDuration(resultSet.getLong("ringduration"))
				.cost(resultSet.getDouble("cost"))
				.callCost(resultSet.getDouble("callcost"))
				.fixedCost(resultSet.getDouble("fixedcost"))
				.missedCount(resultSet.getLong("missedcount"))
				.build());

	}


private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest reportNuxtRequest) {

    // Internal branches join only when the request asks for internal calls and ReportHelper also
    // allows them for this entry.
    boolean includeInternal = reportNuxtRequest.isShowInternalCalls() && ReportHelper.includeInternalForEntry(reportNuxtRequest);

    // One clause object supplies a where fragment per table alias plus the with-data prefix. The
    // count builder creates its own from the same request, so both queries filter alike.
    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(reportNuxtRequest);
    StringBuilder query = new StringBuilder();
    
    // A leading "-" marks descending order. The stripped name picks the column, so "-duration"
    // gives "duration", while the original sort string still decides DESC.
    String tempSort = reportNuxtRequest.getSort();
    if (Objects.nonNull(reportNuxtRequest.getSort()) && reportNuxtRequest.getSort().startsWith("-")) {
        tempSort = reportNuxtRequest.getSort().substring(1);
    }
    
    String rowNumber = String.valueOf((reportNuxtRequest.getPage() - 1) * reportNuxtRequest.getPerPage());

    // Setup comes first so the temp table and variables are declared earlier in the same batch
    // than the select that uses them.
    query.append(cxtUserOrg)
         .append(clauses.getWithData())
         .append(select).append("* FROM (").append(select).append(queryBegin);

    // Direction 0 unions incoming and outgoing and, when allowed, both internal sides; 1 unions
    // outgoing with the starter side; 2 unions incoming with the receiving side. Each branch is
    // SELECT, its projection, its where fragment and the optional minimum-id filter, in that
    // order.
    switch (reportNuxtRequest.getDirection()) {
        case 0: // INCOMING + OUTGOING + INTERNAL
            query.append(select).append(incomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", reportNuxtRequest))
                 .append(union)
                 .append(select).append(outgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", reportNuxtRequest));
            if (includeInternal) {
                query.append(union)
                     .append(select).append(starterInternalBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", reportNuxtRequest))
                     .append(union)
                     .append(select).append(endInternalBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", reportNuxtRequest));
            }
            break;

        // Outgoing rows pair with starter-side internal rows, the side on which the user placed
        // the call.
        case 1: // OUTGOING + INTERNAL
            query.append(select).append(outgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", reportNuxtRequest));
            if (includeInternal) {
                query.append(union)
                     .append(select).append(starterInternalBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", reportNuxtRequest));
            }
            break;

        // Incoming rows pair with receiving-side internal rows, the side on which the user took
        // the call.
        case 2: // INCOMING + INTERNAL
            query.append(select).append(incomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", reportNuxtRequest));
            if (includeInternal) {
                query.append(union)
                     .append(select).append(endInternalBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", reportNuxtRequest));
            }
            break;

        // Any other direction value discards the prefix built so far.
        default:
            query = new StringBuilder();
            break;
    }

    // Read permission control before ORDER BY
    query.append(readPermissionControl)
         .append(close)
         .append(orderByClauseForListDetailReport(reportNuxtRequest, tempSort))
         .append(" OFFSET ").append(ReportHelper.resolveOffset(reportNuxtRequest))
         .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(reportNuxtRequest))
         .append(" ROWS ONLY");

    // The archive rewrite receives the complete text, paging included, and its returned builder is
    // what actually runs.
    query = utility.turnQueryIntoArchive(query, reportNuxtRequest);
    getLogger().debug("QUERY:: " + query.toString());
    return query;
}

	/**
	 * Builds the totals batch: the with-data prefix, countQueryBegin, the direction's aggregates
	 * joined by UNION ALL, then countQueryEnd. It uses the same where fragments and minimum-id
	 * filters as the list, so both describe the same rows. No sort, paging or setup statements are
	 * added.
	 */
	private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest reportNuxtRequest) {
		boolean includeInternal = reportNuxtRequest.isShowInternalCalls() && ReportHelper.includeInternalForEntry(reportNuxtRequest);

		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(reportNuxtRequest);
		StringBuilder countQuery = new StringBuilder();

		switch (reportNuxtRequest.getDirection()) {
		case 0: // INCOMING + OUTGOING + INTERNAL
			// Each aggregate is followed by its own alias's where fragment and minimum-id filter,
			// because the fragments name the table alias that the aggregate declares.
			countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countIncomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", reportNuxtRequest)) // ic  transform for id
					.append(union).append(countOutgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", reportNuxtRequest)); // oc transform for id

			if (includeInternal) {
				countQuery.append(union).append(countInternalStarterBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", reportNuxtRequest)) // ints transform for id
						.append(union).append(countInternalEndBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", reportNuxtRequest)); // inte transform for id
			}

			// Every direction branch closes the derived table, matching the "FROM (" that
			// countQueryBegin leaves open.
			countQuery.append(countQueryEnd);
			break;
		case 1: // OUTGOING + INTERNAL
			countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countOutgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", reportNuxtRequest)); // oc transform for id

			if (includeInternal) {
				countQuery.append(union).append(countInternalStarterBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", reportNuxtRequest)); // ints transform for id
			}

			countQuery.append(countQueryEnd);
			break;
		case 2: // INCOMING + INTERNAL
			countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countIncomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", reportNuxtRequest)); // ic transform for id

			if (includeInternal) {
				countQuery.append(union).append(countInternalEndBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", reportNuxtRequest)); // inte transform for id
			}

			countQuery.append(countQueryEnd);
			break;
		default:
			countQuery = new StringBuilder();
			break;
		}

		// The same archive rewrite as the list query, applied last, so both read from the same
		// tables.
		countQuery = utility.turnQueryIntoArchive(countQuery, reportNuxtRequest);
		getLogger().debug("QUERY:: " + countQuery.toString());
		return countQuery;
	}

	/**
	 * Maps a grid column key, already stripped of its "-" prefix, to the projected column name. It
	 * appends DESC when the original sort starts with "-" and ASC otherwise. Only the listed keys
	 * reach the SQL; null or unknown keys fall back to newest first. The result follows the "c."
	 * that close ends with. Direction is read from getSort() again, so a non-null tempsort needs a
	 * non-null sort.
	 */
	public static StringBuilder orderByClauseForListDetailReport(CallListReportNuxtRequest reportNuxtRequest, String tempsort) {
	    StringBuilder orderByBuild = new StringBuilder();
	   
	    switch (tempsort == null ? "" : tempsort) {
	    case "callDirection":
	        orderByBuild.append("direction ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "note":
	        orderByBuild.append("telnote ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "extension":
	        orderByBuild.append("extension ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "nameSurname":
	        orderByBuild.append("firstname ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "employeeRecordNumber":
	        orderByBuild.append("employeerecordnumber ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "title":
	        orderByBuild.append("usertitle ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "department":
	        orderByBuild.append("departmentname ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "siteName":
	        orderByBuild.append("sitename ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "startDate":
	        orderByBuild.append("startdate ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "endDate":
	        orderByBuild.append("enddate ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "startTime":
	        orderByBuild.append("starttime ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "endTime":
	        orderByBuild.append("endtime ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "billDate":
	        orderByBuild.append("billdate ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "description":
	        orderByBuild.append("description ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "number":
	        // The number key orders by the three columns the displayed number is built from.
	        orderByBuild.append("countrycode, areacode, telno ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "callTypeString":
	        orderByBuild.append(" calltypeStr ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "callDirectionType":
	        orderByBuild.append("calldirtype ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "directionDesc":
	        orderByBuild.append("directiondesc ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "duration":
	        orderByBuild.append("duration ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "usageDuration":
	        orderByBuild.append("useduration ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "ringDuration":
	        orderByBuild.append("ringduration ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "tariff":
	        orderByBuild.append("tariff ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "cost":
	        orderByBuild.append("cost ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "callCost":
	        orderByBuild.append("callcost ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "flatRateCalculation":
	        orderByBuild.append("fixedcost ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "port":
	        orderByBuild.append("port ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "portGroup":
	        orderByBuild.append("portGroup ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "portOwner":
	        orderByBuild.append("portCompany ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "starterDevice":
	        orderByBuild.append("starterdevice ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "starterDeviceModel":
	        orderByBuild.append("starterdevicemodel ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "endDevice":
	        orderByBuild.append("enddevice ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "endDeviceModel":
	        orderByBuild.append("enddevicemodel ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "callId":
	        orderByBuild.append("callid ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    // statusStr sorts by the numeric transferStatusCode rather than the localized label.
	    // answerStatus sorts by the prefixed SQL string, so the letter prefixes set its order.
	    case "statusStr":
	        orderByBuild.append("transferStatusCode ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "answerStatus":
	        orderByBuild.append("answerStatus ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "prefix":
	        orderByBuild.append("PREFIX ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "pbxCid":
	        orderByBuild.append("pbxcid ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "pbx":
	        orderByBuild.append("pbx ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "causeCode":
	        orderByBuild.append("causecode ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "causeSource":
	        orderByBuild.append("causesource ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "videoCodec":
	        orderByBuild.append("videocodec ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "huntGroup":
	        orderByBuild.append("HUNTGROUP ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "a":
	        orderByBuild.append("cf1 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "b":
	        orderByBuild.append("cf2 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "c":
	        orderByBuild.append("cf3 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "d":
	        orderByBuild.append("cf4 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "e":
	        orderByBuild.append("cf5 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "f":
	        orderByBuild.append("cf6 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "g":
	        orderByBuild.append("cf7 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "originalCalledNumber":
	        orderByBuild.append("cf8 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    case "lastRedirectDn":
	        orderByBuild.append("cf9 ").append(reportNuxtRequest.getSort().startsWith("-") ? "DESC" : "ASC");
	        break;
	    // Unknown or missing keys sort by startdatetime, newest first.
	    default:
	        orderByBuild.append("startdatetime desc");
	    }
	    return orderByBuild;
	}
	
	/**
	 * Returns an " AND <alias>.ID> n" filter when the request sets the matching minimum id, and an
	 * empty builder otherwise; for example, minOutgoingId 1500 gives " AND oc.ID> 1500". The
	 * filter starts with AND, so it relies on the preceding where fragment having opened a WHERE.
	 * ints and inte both read minInternalId, and unknown aliases add nothing.
	 */
	private StringBuilder getTableMinIdValue(String table, CallListReportNuxtRequest request) {
		switch (table) {
		case "ic":
			if (request.getMinIncomingId() != null) {
				return new StringBuilder(" AND ic.ID> " + request.getMinIncomingId());
			}
			break;

		case "oc":
			if (request.getMinOutgoingId() != null) {
				return new StringBuilder(" AND oc.ID> " + request.getMinOutgoingId());
			}
			break;

		case "ints":
			if (request.getMinInternalId() != null) {
				return new StringBuilder(" AND ints.ID> " + request.getMinInternalId());
			}
			break;

		case "inte":
			if (request.getMinInternalId() != null) {
				return new StringBuilder(" AND inte.ID> " + request.getMinInternalId());
			}
			break;

		default:
			return new StringBuilder();
		}
		return new StringBuilder();
	}
	
	/**
	 * Builds the action payload the grid receives for a number: id "phone-number" with
	 * value.number.text holding the shown text. Masked rows pass their masked text here too, so
	 * their payload carries the masked number only.
	 */
	private Map<String, Object> phoneNumberActionSetting(String phoneNumberStr) {
		Map<String, Object> values = new HashMap<>();
		Map<String, Object> value = new HashMap<>();
		Map<String, String> number = new HashMap<>();
		number.put("text", phoneNumberStr);
		value.put("number", number);
		
		values.put("id", "phone-number");
		values.put("value", value);
		return values;
    }
	
	/**
	 * null, empty, "0" and the literal "NULL" all show "-". Codes 100, 101 and 103 map to H.261,
	 * H.263 and H.264, and any other value passes through unchanged.
	 */
	private String getVideoCodecDescription(String videoCodec) {
		if (videoCodec == null)
			return "-";
		switch (videoCodec) {
		case "":
		case "0":
		case "NULL":
			return "-";
		case "100":
			return "H.261";
		case "101":
			return "H.263";
		case "103":
			return "H.264";
		default:
			return videoCodec;
		}
	}
	
	/**
	 * Spring injects all five collaborators through this single constructor. The fields are set
	 * once here and only read afterwards.
	 */
	public DetailedAllCallNuxtRepository(final JdbcTemplate jdbcTemplate,
			final NamedParameterJdbcTemplate parameterJdbcTemplate,
			final ReportUtility utility,
			final IPropertiesService propertiesService,
			final IPermissionsService permissionsService) {
		this.jdbcTemplate = jdbcTemplate;
		this.parameterJdbcTemplate = parameterJdbcTemplate;
		this.utility = utility;
		this.propertiesService = propertiesService;
		this.permissionsService = permissionsService;
	}

}
