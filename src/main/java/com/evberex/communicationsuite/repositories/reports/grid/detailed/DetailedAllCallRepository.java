/*
 * Builds and runs SQL Server statements for a paged, sorted call-detail grid and for the grid's
 * totals, drawing rows from outgoing, incoming and internal call tables. getCallDetail and
 * getTotalCallDetail each pass the request to a private delegator. The delegator puts the filter's
 * leading data first and picks which per-table subqueries to join with UNION ALL from the request
 * direction (0 all, 1 outgoing, 2 incoming). It adds each table's where clause and minimum-id
 * bound, then sends the text through the archive rewrite before it runs. The detail statement
 * wraps the union in an outer select with a whitelisted ORDER BY and OFFSET/FETCH paging, while
 * the count statement wraps one aggregate row per table in an outer SUM. The SQL fragment fields
 * are shared by every call but are only read, so the order of appends alone decides each
 * statement's shape.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedAllCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean that serves both the row listing and the totals for the same request.
 * getLogger comes from LoggerSupport and writes every built statement at debug level.
 */
@Repository
public class DetailedAllCallRepository implements IDetailedAllCallRepository, LoggerSupport {

    /**
     * Runs the finished SQL text as it is, with no bind parameters, because every filter value, id
     * bound, sort key and paging number is already written into the string.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Used only for turnQueryIntoArchive, which both delegators call last; the builder it returns
     * is the one that gets executed.
     */
    private ReportUtility utility;

    /**
     * Goes in front of every per-table base query, because those strings begin at their column
     * list and carry no SELECT of their own; the detail delegator also uses it twice to open the
     * outer and middle selects.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");

    /**
     * UNION ALL keeps duplicate rows, which the count statement relies on: if the incoming and
     * outgoing aggregate rows came out identical, for example both all zero, a plain UNION would
     * merge them into one row and the outer SUM would lose a table's totals.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Closes two parentheses, the middle derived table aliased CALL and then the outer one aliased
     * c, and starts ORDER BY with "c." so the first column name returned by
     * orderByClauseForListDetailReport is qualified by the outer alias.
     */
    private final StringBuilder queryAndOrderBy = new StringBuilder(" ) CALL) c ORDER BY c.");

    /**
     * Closes the parenthesis opened at the end of countQueryBegin and names that derived table
     * tot, the alias the outer SUM expressions read from.
     */
    private final StringBuilder countQueryEnd = new StringBuilder(") tot");

    /**
     * Middle select list that reads each union column back by name from alias call, ending with
     * "FROM ( " to open the union. UNION ALL matches columns by position, so all four base queries
     * must return the same number of columns in the same order with compatible types. Their
     * aliases must also match the names used here, or this list fails to resolve. ISNULL here
     * turns null employee record number, title and cause code into empty strings.
     */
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
        " call.calltype AS calltype, " +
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
        " call.calledcompanyid AS calledcompanyid, " +
        "call.siteid AS siteid, " +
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
        " call.status AS status, " +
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
        " call.cf9 AS cf9, call.groupid AS groupid, call.id AS recordid, call.directiondesc " +
        " FROM ( ");

    /**
     * Outgoing-call branch: one row per outgoingcalls record. Every lookup is a LEFT JOIN, so a
     * call with no matching user, department or site still appears, with '' in those columns.
     * callcost is COST minus FIXEDCOST. useduration is the start-to-end gap in seconds, and
     * ringduration is that gap minus DURATION: a start at 10:00:00, an end at 10:02:00 and a
     * DURATION of 100 give 120 and 20. A NOTEID of 0 or null becomes -1, and groupid keeps GROUPID
     * only when NOTEID is non-zero. The string has no WHERE, so the outgoing filter clause is
     * appended straight after the last join.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" us.USERID AS id, " +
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
        " ISNULL(tn.DESCRIPTION, '') AS description, " +
        " oc.CALLTYPE AS calltype, " +
        " oc.CALLDIRTYPE AS calldirtype, " +
        " 'oc' AS direction, " +
        " oc.STARTDATETIME AS startdatetime, " +
        " oc.ID AS callid, " +
        " CASE WHEN oc.NOTEID != 0 THEN ISNULL(oc.NOTEID, -1) ELSE -1 END  as noteid, " +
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
        " oc.STATUS AS status, " +
        " (oc.COST-oc.FIXEDCOST) AS callcost, " +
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
        " ISNULL(tn.NOTES, '') AS telnote, " +
        " ISNULL(oc.CDRFIELDCHARC, '') AS cf3, " +
        " ISNULL(oc.CDRFIELDCHARD, '') AS cf4, " +
        " ISNULL(oc.CDRFIELDCHARE, '') AS cf5, " +
        " ISNULL(oc.CDRFIELDCHARF, '') AS cf6, " +
        " ISNULL(oc.CDRFIELDCHARG, '') AS cf7, " +
        " CASE WHEN oc.NOTEID != 0 THEN ISNULL(oc.GROUPID, -1) ELSE -1 END AS groupid, " +
        " oc.ID AS recordid, " +
        " CASE WHEN (SELECT TOP 1 CITYTYPE FROM city WHERE COUNTRYCODE=oc.COUNTRYCODE and CITYCODE=oc.AREACODE)=1 then CITYNAME  + '/'+ COUNTRYNAME ELSE '-' END AS directiondesc " +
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
        " LEFT JOIN City city ON city.CITYCODE=oc.AREACODE and city.COUNTRYCODE=oc.COUNTRYCODE ");

    /**
     * Incoming-call branch, built like the outgoing one but tagged 'ic' and read from
     * Incomingcalls. The extension is right-trimmed. This branch has no fixed-cost or bill-date
     * source, so it fills callcost with COST, fixedcost with 0 and billdate with NULL; the column
     * list therefore still lines up with the other union members. The device-model and hunt-group
     * columns are scalar subqueries run per row, and each must return at most one value or the
     * statement fails.
     */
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
        " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ic.STARTERDEVICE)),'') AS starterdevicemodel, " +
        "ic.ENDDEVICE AS enddevice, " +
        " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ic.ENDDEVICE)),'') AS enddevicemodel, " +
        " ic.VIDEOCODEC AS videocodec, " +
        " CASE WHEN ic.HUNTGROUPID > 0 THEN (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) ELSE '-' END AS HUNTGROUP, " +
        " CAST(ic.TELNO AS varchar) AS telno, " +
        " ISNULL(tn.DESCRIPTION, '') AS description, " +
        " ic.CALLTYPE AS calltype, " +
        " ic.CALLDIRTYPE AS calldirtype, " +
        " 'ic' AS direction, " +
        " ic.STARTDATETIME AS startdatetime, " +
        " ic.ID AS callid, " +
        " CASE WHEN ic.NOTEID != 0 THEN ISNULL(ic.NOTEID, -1) ELSE -1 END  as noteid, " +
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
        " ic.STATUS AS status, " +
        " ic.COST AS callcost, " +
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
        " ISNULL(tn.NOTES, '') AS telnote, " +
        " ISNULL(ic.CDRFIELDCHARC, '') AS cf3, " +
        " ISNULL(ic.CDRFIELDCHARD, '') AS cf4, " +
        " ISNULL(ic.CDRFIELDCHARE, '') AS cf5, " +
        " ISNULL(ic.CDRFIELDCHARF, '') AS cf6, " +
        " ISNULL(ic.CDRFIELDCHARG, '') AS cf7, " +
        " CASE WHEN ic.NOTEID != 0 THEN ISNULL(ic.GROUPID, -1) ELSE -1 END AS groupid, " +
        " ic.ID AS recordid, " +
        " CASE WHEN (SELECT TOP 1 CITYTYPE FROM city WHERE COUNTRYCODE=ic.COUNTRYCODE and CITYCODE=ic.AREACODE)=1 then CITYNAME  + '/'+ COUNTRYNAME ELSE '-' END AS directiondesc " +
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
        " LEFT JOIN City city ON city.CITYCODE=ic.AREACODE and city.COUNTRYCODE=ic.COUNTRYCODE ");

    /**
     * Internalcalls seen from the calling side. The extension, user, department, site and company
     * come from the STARTER columns, and telno is the called extension. The description is the
     * called user's name from us2, joined on ENDUSERID, and calledcompanyid is ENDCOMPANYID.
     * Country code, area code, port and telephone-number fields are fixed constants because
     * internal calls have no external number to join on. countryname and directiondesc come from
     * the called side's site (si2) through City and Country, so a site without a matching city
     * leaves both without a name.
     */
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
        " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ints.STARTERDEVICE)),'') AS starterdevicemodel, " +
        "ints.ENDDEVICE AS enddevice, " +
        " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = ints.ENDDEVICE)),'') AS enddevicemodel, " +
        " ints.VIDEOCODEC AS videocodec, " +
        " CASE WHEN ints.HUNTGROUPID > 0 THEN (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) ELSE '-' END AS HUNTGROUP, " +
        " RTRIM(ints.ENDEXT) AS telno, " +
        " RTRIM(us2.FIRSTNAME + ' ' + ISNULL(us2.LASTNAME, '')) AS description, " +
        " ints.CALLTYPE AS calltype, " +
        " ints.CALLDIRTYPE AS calldirtype, " +
        " 'Outgoing_Internal_Call' AS direction, " +
        " ints.STARTDATETIME AS startdatetime, " +
        " ints.ID AS callid, " +
        " CASE WHEN ints.NOTEID != 0 THEN ISNULL(ints.NOTEID, -1) ELSE -1 END  as noteid, " +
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
        " ints.STATUS AS status, " +
        " (ints.COST) AS callcost, " +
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
        " '' AS telnote, " +
        " ISNULL(ints.CDRFIELDCHARC, '') AS cf3, " +
        " ISNULL(ints.CDRFIELDCHARD, '') AS cf4, " +
        " ISNULL(ints.CDRFIELDCHARE, '') AS cf5, " +
        " ISNULL(ints.CDRFIELDCHARF, '') AS " +
        "cf6, " +
        " ISNULL(ints.CDRFIELDCHARG, '') AS cf7, " +
        " CASE WHEN ints.NOTEID != 0 THEN ISNULL(ints.GROUPID, -1) ELSE -1 END AS groupid, " +
        " ints.ID AS recordid, " +
        " CITYNAME  + '/'+ COUNTRYNAME as directiondesc " +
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
        " LEFT JOIN Country country ON city.COUNTRYCODE = country.COUNTRYCODE ");

    /**
     * Mirror of the starter branch for the receiving side of the same Internalcalls rows. The
     * extension, user, department, site and company come from the END columns, and telno is the
     * caller's extension. The description is the caller's name, and calledcompanyid is
     * STARTERCOMPANYID. When both branches are unioned, one internal call yields two rows, one for
     * each participant, each tagged with its own direction literal. directiondesc here uses the
     * caller's site city.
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
        " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = inte.STARTERDEVICE)),'') AS starterdevicemodel, " +
        "inte.ENDDEVICE AS enddevice, " +
        " ISNULL((SELECT DEVICEMODELNAME FROM DeviceModels WHERE ID = (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = inte.ENDDEVICE)),'') AS enddevicemodel, " +
        " inte.VIDEOCODEC AS videocodec, " +
        " CASE WHEN inte.HUNTGROUPID > 0 THEN (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) ELSE '-' END AS HUNTGROUP, " +
        " inte.STARTEREXT AS telno, " +
        " RTRIM(us2.FIRSTNAME + ' ' + ISNULL(us2.LASTNAME, '')) AS description, " +
        " inte.CALLTYPE AS calltype, " +
        " inte.CALLDIRTYPE AS calldirtype, " +
        " 'Incoming_Internal_Call' AS direction, " +
        " inte.STARTDATETIME AS startdatetime, " +
        " inte.ID AS callid, " +
        " CASE WHEN inte.NOTEID != 0 THEN ISNULL(inte.NOTEID, -1) ELSE -1 END  as noteid, " +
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
        " inte.STATUS AS status, " +
        " inte.COST AS callcost, " +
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
        " '' AS telnote, " +
        " ISNULL(inte.CDRFIELDCHARC, '') AS cf3, " +
        " ISNULL(inte.CDRFIELDCHARD, '') AS cf4, " +
        " ISNULL(inte.CDRFIELDCHARE, '') AS cf5, " +
        " ISNULL(inte.CDRFIELDCHARF, '') AS cf6, " +
        " ISNULL(inte.CDRFIELDCHARG, '') AS cf7, " +
        " CASE WHEN inte.NOTEID != 0 THEN ISNULL(inte.GROUPID, -1) ELSE -1 END AS groupid, " +
        " inte.ID AS recordid, CITYNAME  + '/'+ COUNTRYNAME as directiondesc " +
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
        " LEFT JOIN Country country ON city.COUNTRYCODE = country.COUNTRYCODE ");

    /**
     * Outer aggregate over the one-row-per-table results in tot. Counts and seconds are cast to
     * BIGINT before summing, so totals over long date ranges do not overflow int. An aggregate
     * with no GROUP BY always returns one row, so tot holds between two and four rows, and this
     * select returns exactly one. When nothing matches, the per-table SUMs are NULL and the outer
     * SUMs stay NULL.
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
     * Outgoing aggregate row. Its formulas match the detail branch: callcost subtracts FIXEDCOST
     * per row, and missedcount counts rows whose STATUS is 0. It reads only Outgoingcalls with no
     * joins. The same outgoing filter clause used by the detail query is appended here, so it can
     * only refer to oc columns or to what the leading filter data supplies; a reference to a
     * joined alias such as us would fail in this statement.
     */
    private final StringBuilder countOutgoingBaseQuery = new StringBuilder(" SELECT COUNT(*) AS COUNT, "
        + " SUM(oc.DURATION) AS duration, "
        + " SUM(DATEDIFF(ss, oc.STARTDATETIME, oc.ENDDATETIME)) AS useduration, "
        + " SUM(DATEDIFF(ss, oc.STARTDATETIME, oc.ENDDATETIME)-oc.DURATION) AS ringduration, "
        + " SUM(oc.COST) AS cost, "
        + " SUM(oc.COST-oc.FIXEDCOST) AS callcost, "
        + "SUM(oc.FIXEDCOST) AS fixedcost, "
        + " SUM(CASE "
        + " WHEN oc.STATUS = 0 THEN 1 "
        + " ELSE 0 "
        + " END) AS missedcount "
        + " FROM Outgoingcalls oc WITH (NOLOCK)");

    /**
     * Incoming aggregate row. callcost repeats COST and fixedcost is the constant 0, as in the
     * incoming detail branch, so the grid totals agree with the listed rows.
     */
    private final StringBuilder countIncomingBaseQuery = new StringBuilder(" SELECT COUNT(*) AS COUNT, " +
        " SUM(ic.DURATION) AS duration, " +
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
     * Aggregate row for internal calls counted on the caller side, using alias ints so the same
     * internal-starter filter clause and id bound as the detail branch apply.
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
     * Aggregate row for internal calls counted on the receiver side, using alias inte. In
     * direction 0 every internal call is therefore counted twice, matching the two rows the detail
     * query lists for it.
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


    /**
     * Runs the paged detail statement and maps each row into a DetailedAllCallEntity. The row
     * count is at most the request length because of the FETCH clause. For a direction other than
     * 0, 1 or 2 the delegator builds no union and returns an empty builder before the archive
     * step.
     */
    @Override
    public List<DetailedAllCallEntity> getCallDetail(CallListReportRequest request) {
        DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm:ss");
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        // Built fresh on every call from the shared fragments, so concurrent requests do not share
        // a builder.
        StringBuilder query = reportDirectionQueryDelegator(request);

        // When getCompanyNameTrim is true, department and site names keep only the text after the
        // first comma, trimmed: "Head, Sales" becomes "Sales". A name with no comma gives indexOf
        // -1, so substring(0) keeps the whole name. Every base query wraps both columns in ISNULL,
        // so substring is never called on null. getInt and getLong return 0 for SQL NULL. billdate
        // is tested with getObject, so a NULL becomes "-" rather than null, and groupid is read as
        // an int and turned into its decimal string.
        return jdbcTemplate.query(query.toString(),
            (resultSet, rowNum) -> DetailedAllCallEntity.builder()
                .id(resultSet.getInt("id"))
                .firstName(resultSet.getString("firstname"))
                .lastName(resultSet.getString("lastname"))
                .departmentName(request.getCompanyNameTrim() ? resultSet.getString("departmentname").substring(resultSet.getString("departmentname").indexOf(",") + 1).trim() : resultSet.getString("departmentname"))
                .extension(resultSet.getString("extension"))
                .tariff(resultSet.getString("tariff"))
                .startDate(resultSet.getString("startdate"))
                .startTime(resultSet.getString("starttime"))
                .duration(resultSet.getString("duration"))
                .cost(resultSet.getString("cost"))
                .countryCode(resultSet.getString("countrycode"))
                .areaCode(resultSet.getString("areacode"))
                .telNo(resultSet.getString("telno"))
                .description(resultSet.getString("description"))
                .callType(resultSet.getInt("calltype"))
                .callDirType(resultSet.getInt("calldirtype"))
                .direction(resultSet.getString("direction"))
                .startDatetime(resultSet.getString("startdatetime"))
                .callId(resultSet.getLong("callid"))
                .noteId(resultSet.getInt("noteid"))
                .port(resultSet.getString("port"))
                .portGroup(resultSet.getString("portGroup"))
                .portCompany(resultSet.getString("portCompany"))
                .dayOfWeek(resultSet.getInt("dayofweek"))
                .companyId(resultSet.getInt("companyid"))
                .siteId(resultSet.getInt("siteid"))
                .departmentId(resultSet.getInt("departmentid"))
                .userId(resultSet.getLong("userid"))
                .voicePath(resultSet.getString("voicepath"))
                .employeeRecordNumber(resultSet.getString("employeerecordnumber"))
                .userTitle(resultSet.getString("usertitle"))
                .endDate(resultSet.getString("enddate"))
                .endTime(resultSet.getString("endtime"))
                .endDatetime(resultSet.getString("enddatetime"))
                .useDuration(resultSet.getString("useduration"))
                .ringDuration(resultSet.getString("ringduration"))
                .status(resultSet.getInt("status"))
                .callCost(resultSet.getFloat("callcost"))
                .fixedCost(resultSet.getFloat("fixedcost"))
                .countryName(resultSet.getString("countryname"))
                .telNumberCompanyId(resultSet.getInt("telnumbercompanyid"))
                .telNumberCompanyName(resultSet.getString("telnumbercompanyname"))
                .labels(resultSet.getString("labels"))
                .billDate(resultSet.getObject("billdate") == null ? "-" : resultSet.getString("billdate"))
                .prefix(resultSet.getString("PREFIX"))
                .pbxCallId(resultSet.getString("pbxcid"))
                .pbx(resultSet.getString("pbx"))
                .siteName(request.getCompanyNameTrim() ? resultSet.getString("sitename").substring(resultSet.getString("sitename").indexOf(",") + 1).trim() : resultSet.getString("sitename"))
                .causeCode(resultSet.getString("causecode"))
                .causeSource(resultSet.getString("causesource"))
                .telNote(resultSet.getString("telnote"))
                .videoCodec(resultSet.getString("videocodec"))
                .huntGroup(resultSet.getString("HUNTGROUP"))
                .starterDevice(resultSet.getString("starterdevice"))
                .starterDeviceModel(resultSet.getString("starterdevicemodel"))
                .endDevice(resultSet.getString("enddevice"))
                .endDeviceModel(resultSet.getString("enddevicemodel"))
                .cf1(resultSet.getString("cf1"))
                .cf2(resultSet.getString("cf2"))
                .cf3(resultSet.getString("cf3"))
                .cf4(resultSet.getString("cf4"))
                .cf5(resultSet.getString("cf5"))
                .cf6(resultSet.getString("cf6"))
                .cf7(resultSet.getString("cf7"))
                .cf8(resultSet.getString("cf8"))
                .cf9(resultSet.getString("cf9"))
                .groupId(String.valueOf(resultSet.getInt("groupid")))
                .recordId(resultSet.getInt("recordid"))
                .directionDesc(resultSet.getString("directiondesc"))
                .calledCompanyId(resultSet.getInt("calledcompanyid"))
                .build());
    }

    /**
     * Runs the totals statement for the same request filters, with no paging and no ordering, so
     * the totals cover every matching row and not just the visible page.
     */
    @Override
    public CountOfDetailReports getTotalCallDetail(CallListReportRequest request) {

        StringBuilder query = reportCountDirectionQueryDelegator(request);

        // queryForObject requires exactly one row, which the outer aggregate without GROUP BY
        // provides. Because getLong and getDouble read SQL NULL as 0, a request that matches
        // nothing gives zeros in every total.
        return jdbcTemplate.queryForObject(query.toString(),
            (resultSet, rowNum) -> CountOfDetailReports.builder()
                .count(resultSet.getLong("COUNT"))
                .duration(resultSet.getLong("duration"))
                .useDuration(resultSet.getLong("useduration"))
                .ringDuration(resultSet.getLong("ringduration"))
                .cost(resultSet.getDouble("cost"))
                .callCost(resultSet.getDouble("callcost"))
                .fixedCost(resultSet.getDouble("fixedcost"))
                .missedCount(resultSet.getLong("missedcount"))
                .build()
        );
    }

    //For get call report
    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {

        // Internal-call branches are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also agrees; otherwise only the external call
        // tables are queried.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // One set of clauses is built per request and shared by every branch: getWithData heads
        // the statement, and each table gets its own getter, whose text is appended directly after
        // that table's last join.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Writes the fixed head of the statement, giving: filter data, " SELECT * FROM ( SELECT
        // call.id AS id, ... FROM ( ". Both parentheses opened here stay open until
        // queryAndOrderBy closes them after the last union member.
        query.append(clauses.getWithData())
            .append(select).append("* FROM (")
            .append(select).append(queryBegin);


        // direction: 0 = all, 1 = outgoing, 2 = incoming
        switch (request.getDirection()) {
            // All directions: the incoming and outgoing branches are always joined. Each branch is
            // SELECT plus its base query, then its filter clause, then its minimum-id bound, in
            // that order, because the bound starts with AND and needs the clause's condition in
            // front of it.
            case 0:
                query.append(select).append(incomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", request));
                query.append(union);
                query.append(select).append(outgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", request));
                // Both internal views are added together, so every internal call gives one row for
                // the caller and one for the receiver, in step with the count query for direction
                // 0.
                if (includeInternal) {
                    query.append(union).append(select).append(starterInternalBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", request));
                    query.append(union).append(select).append(endInternalBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", request));
                }
                // OFFSET/FETCH needs an ORDER BY, and orderByClauseForListDetailReport always
                // returns one, falling back to startdatetime descending. With start 50 and length
                // 25 the outer select returns rows 51 to 75 of the sorted union.
                query.append(queryAndOrderBy)
                    .append(orderByClauseForListDetailReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;

            // Outgoing only: external outgoing calls plus internal calls seen from the caller
            // side.
            case 1:
                query.append(select).append(outgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", request));
                if (includeInternal) {
                    query.append(union).append(select).append(starterInternalBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", request));
                }
                query.append(queryAndOrderBy)
                    .append(orderByClauseForListDetailReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;

            // Incoming only: external incoming calls plus internal calls seen from the receiver
            // side.
            case 2:
                query.append(select).append(incomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", request));
                if (includeInternal) {
                    query.append(union).append(select).append(endInternalBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", request));
                }
                query.append(queryAndOrderBy)
                    .append(orderByClauseForListDetailReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;

            // An unknown direction throws away the head already written and leaves an empty
            // builder, which still goes through the archive step and the debug log.
            default:
                query = new StringBuilder();
                break;

        }

        // The archive rewrite works on the complete text and its return value replaces the
        // builder, so anything appended after this point would be skipped.
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    //For get call report counts
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {

        // Uses the same internal-call rule as the detail delegator, so the totals are taken over
        // exactly the tables that the listing uses.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();


        switch (request.getDirection()) {
            case 0:
                // The count head adds no extra SELECT because every count base query starts with
                // its own. There is no ORDER BY or paging, and each branch adds its filter clause
                // and minimum-id bound in the same order as the detail query.
                countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countIncomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", request));
                countQuery.append(union);
                countQuery.append(countOutgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", request));
                if (includeInternal) {
                    countQuery.append(union).append(countInternalStarterBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", request));
                    countQuery.append(union).append(countInternalEndBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", request));
                }
                // Closing tot only after the last branch keeps every per-table aggregate row
                // inside the single outer SUM.
                countQuery.append(countQueryEnd);
                break;

            case 1:
                countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countOutgoingBaseQuery).append(clauses.getOutgoing()).append(getTableMinIdValue("oc", request));
                if (includeInternal) {
                    countQuery.append(union).append(countInternalStarterBaseQuery).append(clauses.getInternalStarter()).append(getTableMinIdValue("ints", request));
                }
                countQuery.append(countQueryEnd);
                break;

            case 2:
                countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countIncomingBaseQuery).append(clauses.getIncoming()).append(getTableMinIdValue("ic", request));
                if (includeInternal) {
                    countQuery.append(union).append(countInternalEndBaseQuery).append(clauses.getInternalEnd()).append(getTableMinIdValue("inte", request));
                }
                countQuery.append(countQueryEnd);
                break;

            default:
                // As in the detail delegator, an unknown direction yields an empty builder with no
                // head written.
                countQuery = new StringBuilder();
                break;
        }

        // The same archive rewrite as the detail query, so both statements read from the same data
        // source for a given request.
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Turns a grid column index and sort keyword into the text that follows "ORDER BY c." in the
     * detail statement. Only fixed column names and the words asc or desc can come out of it, and
     * every path returns a non-empty clause, which the OFFSET/FETCH paging requires.
     */
    public static StringBuilder orderByClauseForListDetailReport(Integer orderColumnIndex, String orderSortKeyword) {

        StringBuilder orderByBuild = new StringBuilder();

        // No column chosen means the default newest-first order by start time.
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" startdatetime desc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            // Indexes 8 and 9 both sort by startdatetime and 10 and 11 both sort by enddatetime,
            // so a change to one pair member should be mirrored in the other.
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append("direction ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append("telnote ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append("extension ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append("firstname ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append("employeerecordnumber ").append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append("usertitle ").append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append("departmentname ").append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append("sitename ").append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append("startdatetime ").append(orderSortKeyword);
                    break;
                case 9:
                    orderByBuild.append("startdatetime ").append(orderSortKeyword);
                    break;
                case 10:
                    orderByBuild.append("enddatetime ").append(orderSortKeyword);
                    break;
                case 11:
                    orderByBuild.append("enddatetime ").append(orderSortKeyword);
                    break;
                case 12:
                    orderByBuild.append("billdate ").append(orderSortKeyword);
                    break;
                case 13:
                    orderByBuild.append("description ").append(orderSortKeyword);
                    break;
                case 14:
                    // Sorts by three columns, but the keyword applies only to telno; countrycode
                    // and areacode keep SQL's default ascending order. Only countrycode gets the
                    // c. prefix, and the other two resolve because c is the only table in scope.
                    orderByBuild.append("countrycode, areacode, telno ").append(orderSortKeyword);
                    break;
                case 15:
                    orderByBuild.append("calltype ").append(orderSortKeyword);
                    break;
                case 16:
                    orderByBuild.append("calldirtype ").append(orderSortKeyword);
                    break;
                case 17:
                    orderByBuild.append("directiondesc ").append(orderSortKeyword);
                    break;
                case 18:
                    orderByBuild.append("duration ").append(orderSortKeyword);
                    break;
                case 19:
                    orderByBuild.append("useduration ").append(orderSortKeyword);
                    break;
                case 20:
                    orderByBuild.append("ringduration ").append(orderSortKeyword);
                    break;
                case 21:
                    orderByBuild.append("tariff ").append(orderSortKeyword);
                    break;
                case 22:
                    orderByBuild.append("cost ").append(orderSortKeyword);
                    break;
                case 23:
                    orderByBuild.append("callcost ").append(orderSortKeyword);
                    break;
                case 24:
                    orderByBuild.append("fixedcost ").append(orderSortKeyword);
                    break;
                case 25:
                    orderByBuild.append("port ").append(orderSortKeyword);
                    break;
                case 26:
                    orderByBuild.append("portGroup ").append(orderSortKeyword);
                    break;
                case 27:
                    orderByBuild.append("portCompany ").append(orderSortKeyword);
                    break;
                case 28:
                    orderByBuild.append("starterdevice ").append(orderSortKeyword);
                    break;
                case 29:
                    orderByBuild.append("starterdevicemodel ").append(orderSortKeyword);
                    break;
                case 30:
                    orderByBuild.append("enddevice ").append(orderSortKeyword);
                    break;
                case 31:
                    orderByBuild.append("enddevicemodel ").append(orderSortKeyword);
                    break;
                case 32:
                    orderByBuild.append("callid ").append(orderSortKeyword);
                    break;
                case 33:
                    orderByBuild.append("status ").append(orderSortKeyword);
                    break;
                case 34:
                    orderByBuild.append("PREFIX ").append(orderSortKeyword);
                    break;
                case 35:
                    orderByBuild.append("pbxcid ").append(orderSortKeyword);
                    break;
                case 36:
                    orderByBuild.append("pbx ").append(orderSortKeyword);
                    break;
                case 37:
                    orderByBuild.append("causecode ").append(orderSortKeyword);
                    break;
                case 38:
                    orderByBuild.append("causesource ").append(orderSortKeyword);
                    break;
                case 39:
                    orderByBuild.append("videocodec ").append(orderSortKeyword);
                    break;
                case 40:
                    orderByBuild.append("HUNTGROUP ").append(orderSortKeyword);
                    break;
                case 41:
                    orderByBuild.append("cf1 ").append(orderSortKeyword);
                    break;
                case 42:
                    orderByBuild.append("cf2 ").append(orderSortKeyword);
                    break;
                case 43:
                    orderByBuild.append("cf3 ").append(orderSortKeyword);
                    break;
                case 44:
                    orderByBuild.append("cf4 ").append(orderSortKeyword);
                    break;
                case 45:
                    orderByBuild.append("cf5 ").append(orderSortKeyword);
                    break;
                case 46:
                    orderByBuild.append("cf6 ").append(orderSortKeyword);
                    break;
                case 47:
                    orderByBuild.append("cf7 ").append(orderSortKeyword);
                    break;
                case 48:
                    orderByBuild.append("cf8 ").append(orderSortKeyword);
                    break;
                case 49:
                    orderByBuild.append("cf9 ").append(orderSortKeyword);
                    break;
                // An index outside 0 to 49 falls back to startdatetime descending instead of
                // failing.
                default:
                    orderByBuild.append("startdatetime desc");
                    break;
            }
        } else {
            // Reached when an index is given but the keyword is missing or not asc or desc.
            orderByBuild.append("startdatetime desc");
        }

        return orderByBuild;
    }

    /**
     * Returns " AND <alias>.ID> n" when the request carries a lower id bound for that table,
     * keeping only rows with larger ids: a minIncomingId of 1000 gives " AND ic.ID> 1000". Both
     * internal aliases read the same getMinInternalId, because they query the same Internalcalls
     * table.
     */
    private StringBuilder getTableMinIdValue(String table, CallListReportRequest request) {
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
            // An alias not listed here gets no bound at all, so a mistyped alias silently removes
            // the filter.
            default:
                return new StringBuilder();
        }
        // Reached when the matching bound is null, which leaves that table unbounded by id.
        return new StringBuilder();
    }

    /**
     * Constructor injection of the two dependencies that both delegators and both public methods
     * rely on; the fields are set only here.
     */
    public DetailedAllCallRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility) {
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
    }
}
