/*
 * Builds and runs SQL Server queries over daily line-usage snapshots: a current bill-period usage
 * report, a shorter list, a per-number detail view with usage and job-order graphs, a six-month
 * history, job-order and travel timelines, and a bill-day lookup. The report and list queries are
 * assembled from the StringBuilder fragment fields in a fixed order into nested levels. An inner
 * level joins each line's newest snapshot to user, organisation and usage period. A middle level
 * renames totals and adds window-sum projections. An outer level adds the row count, notes and
 * summary before sorting and OFFSET/FETCH paging. Request fields and boolean flags decide which
 * optional fragments go in, and paired fragments must be added together because outer levels name
 * columns that inner ones produce. Forecast window, digits, user id and number are bound as named
 * parameters, while localized line-type labels, the TOP row count and company ids are written into
 * the text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsage;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsageResponse;
import com.evberex.communicationsuite.models.filters.reports.CurrentUsageReportFilter;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CurrentUsageUtility;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * This repository class is responsible for interacting with the database to retrieve CurrentUsage information.
 * It provides various query methods to fetch data based on specific criteria and filters.
 */
@Repository
public class CurrentUsageReportRepository implements ICurrentUsageReportRepository, LoggerSupport {

    /**
     * Set once by the constructor. Each public method runs its query through it with a fresh
     * MapSqlParameterSource, so the only state shared between calls is the fragment fields.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Marks the start of the current bill period: this month's bill day if today has reached it,
     * otherwise last month's. With bill day 15, today 10 Mar gives 15 Feb and today 20 Mar gives
     * 15 Mar. RowNum 1 is each line's newest snapshot since then.
     */
    private final StringBuilder rankedDates = new StringBuilder("WITH RankedDates AS ( " +
            "SELECT CT.GSMNO," +
            "CT.COMPANYID, CT.[DATE]," +
            "  CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY" +
            " THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)" +
            "  ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
            " MONTH(DATEADD(MONTH, -1, GETDATE())), " +
            " IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY))" +
            " END AS BILLDATE, " +
            " ROW_NUMBER() OVER (PARTITION BY CT.GSMNO ORDER BY CT.[DATE] DESC) AS RowNum " +
            "FROM   CurrentTariffs CT WITH (NOLOCK)" +
            " JOIN Company C WITH (NOLOCK) ON CT.COMPANYID = C.COMPANYID   " +
            "WHERE CT.[DATE] >= CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), " +
            "MONTH(GETDATE()), C.TCELLBILLDAY)" +
            "   ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
            " MONTH(DATEADD(MONTH, -1, GETDATE())), " +
            " IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY)) END) ");

    /**
     * Second CTE of the report query, with one row per line and billing date from RankedDates.
     * ENDDATE is the newest snapshot date. LEFTDAY counts days from ENDDATE to the next bill day:
     * with bill day 15, an ENDDATE on the 10th gives 5 days to the 15th of the same month, and an
     * ENDDATE on the 20th counts to the 15th of the next month. DELTADAY is the gap between the
     * two newest snapshots, so the 18th and the 20th give 2; with a single snapshot, ISNULL makes
     * it 1.
     */
    private final StringBuilder usagePeriod = new StringBuilder(" ,usagePeriod AS (SELECT GSMNO," +
            "MAX(CASE WHEN RowNum = 1 THEN [DATE] END) AS ENDDATE," +
            "BILLDATE,  CASE" +
            " WHEN DAY( MAX(CASE WHEN RowNum = 1 THEN [DATE] END)) >= C.TCELLBILLDAY" +
            " THEN DATEDIFF(DAY, " +
            " MAX(CASE WHEN RowNum = 1 THEN [DATE] END), " +
            "  DATEADD(MONTH, 1, DATEFROMPARTS( YEAR( MAX(CASE WHEN RowNum = 1 THEN [DATE] END)),MONTH( MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), " +
            "  C.TCELLBILLDAY))) ELSE DATEDIFF(DAY,  MAX(CASE WHEN RowNum = 1 THEN [DATE] END), " +
            "DATEFROMPARTS(YEAR( MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), MONTH( MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), " +
            "  C.TCELLBILLDAY)) END AS LEFTDAY," +
            "ISNULL(DATEDIFF(DAY, MAX(CASE WHEN RowNum = 2 THEN [DATE] END),MAX(CASE WHEN RowNum = 1 THEN [DATE] END)),1) AS DELTADAY " +
            "FROM  RankedDates T" +
            " JOIN Company C ON T.COMPANYID = C.COMPANYID  GROUP BY GSMNO, T.COMPANYID, c.TCELLBILLDAY,BILLDATE) ");

    /**
     * Appended right after groupingBy only when notes are shown. It adds the two notes columns,
     * carried up from the inner level by travelNotesContent, to the middle level's GROUP BY;
     * without it those selected columns would be neither grouped nor aggregated.
     */
    private final StringBuilder notesColumn = new StringBuilder(" ,NOTES " +
            ",NotesContent ");

    /**
     * Outermost projection of the report query; the ORDER BY and OFFSET/FETCH appended last apply
     * to this level.
     */
    private final StringBuilder selectAll = new StringBuilder("  SELECT *  ");

    /**
     * Column list of the level that reads the grouped rows as B. COUNT(*) OVER () puts the number
     * of filtered rows on every row before paging cuts them, and the mappers read it as RCOUNT.
     * Any column added here must also be produced by the middle level built from selectQuery.
     */
    private final StringBuilder selectBeginQuery = new StringBuilder("  COUNT(*) OVER ()  AS RCOUNT, GSMNO,JOBORDERS,FIRSTNAME,USERTYPE,B.TITLE, ORGANIZATION," +
            " LINETYPE,TARIFFPACKAGES,ENDDATE,  " +
            " STARTDATE, DAYCOUNT, LEFTDAY, OVERAGECOST, DOMESTICCALL,LEFTDOMESTICCALL,EXPECTDOMESTICCALL,DOMESTICINTERNET,LEFTDOMESTICINTERNET," +
            "EXPECTDOMESTICINTERNET, DELTAINT,DELTAINTL,DELTASMS,DELTAVOICE,DELTADAY, ENDOFVOICE, ENDOFINT, ENDOFSMS, ENDOFINTL, " +
            "BUNDLEINTSIZE,INTSIZE,VOICESIZE,BUNDLESMSSIZE,SMSSIZE,  DOMESTICSMS,LEFTDOMESTICSMS," +
            "EXPECTINTERNATIONALVOICE,INTERNATIONALVOICE,LEFTINTERNATIONALVOICE,EXPECTDOMESTICSMS," +
            "LASTINTERNET,   LASTCALL,LASTSMS,LASTINTERNATIONAL,BILLDATE ");

    /**
     * Optional USAGESUMMARY column, a sentence with tr-TR month names built from the last snapshot
     * gap. The outer CASE picks one wording when the row's USERID equals the bound :userId and
     * another otherwise. DAYCOUNT below 2 gives '-'. DELTADAY 1 leaves the day count out, while
     * larger values include it. The range starts at ENDDATE minus DELTADAY and names the start's
     * month only when it differs from ENDDATE's month. Internet figures are divided by 1024.0 and
     * shown with one decimal, so DELTAINT 3072 gives 3.0. The daily average divides
     * DOMESTICINTERNET by DAYCOUNT, with NULLIF guarding zero.
     */
    private final StringBuilder usageSummary = new StringBuilder(" ,CASE WHEN USERID= :userId  THEN " +
            "CASE WHEN DAYCOUNT < 2 THEN '-' WHEN DELTADAY = 1  THEN CONCAT(GSMNO, ' numaralı hattınızın ', " +
            "FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'dd'), CASE WHEN FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MM') = FORMAT(ENDDATE, 'MM') " +
            "THEN '-' ELSE ' ' + FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MMMM', 'tr-TR') + ' - ' END," +
            "FORMAT(ENDDATE, 'dd'), ' ', FORMAT(ENDDATE, 'MMMM', 'tr-TR'), " +
            "' arasındaki kullanımı ', FORMAT(DELTAINT / 1024.0, 'N1'), ' GB olmuştur. Hattınızın bu fatura dönemi içindeki " +
            "kullanım ortalaması ', FORMAT((DOMESTICINTERNET / 1024.0) / NULLIF(DAYCOUNT, 0), 'N1'), ' GB/gün idi.') " +
            " WHEN DELTADAY > 1 THEN CONCAT(GSMNO, ' numaralı hattınızın ', FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'dd'), " +
            "CASE WHEN FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MM') = FORMAT(ENDDATE, 'MM') THEN '-' " +
            "ELSE ' ' + FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MMMM', 'tr-TR') + ' - ' END," +
            "FORMAT(ENDDATE, 'dd'), ' ', FORMAT(ENDDATE, 'MMMM', 'tr-TR'), '" +
            " arasındaki ', DELTADAY, ' günlük kullanımı ', FORMAT((DELTAINT / 1024.0), 'N1'), " +
            "' GB olmuştur. Hattınızın bu fatura dönemi içindeki kullanım ortalaması ', FORMAT((DOMESTICINTERNET / 1024.0) / NULLIF(DAYCOUNT, 0), 'N1'), " +
            "' GB/gün idi.') " +
            " END ELSE CASE WHEN DAYCOUNT < 2 THEN '-' WHEN DELTADAY = 1 THEN CONCAT(GSMNO, ' numaralı hattın ', " +
            "FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'dd'), CASE WHEN FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MM') = FORMAT(ENDDATE, 'MM') " +
            "THEN '-' ELSE ' ' + FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MMMM', 'tr-TR') + ' - ' END," +
            "FORMAT(ENDDATE, 'dd'), ' ', FORMAT(ENDDATE, 'MMMM', 'tr-TR'), " +
            "' arasındaki kullanımı ', FORMAT(DELTAINT / 1024.0, 'N1'), ' GB olmuştur. Kullanıcının bu fatura dönemi içindeki " +
            "kullanım ortalaması ', FORMAT((DOMESTICINTERNET / 1024.0) / NULLIF(DAYCOUNT, 0), 'N1'), ' GB/gün idi.') " +
            " WHEN DELTADAY > 1 THEN CONCAT(GSMNO, ' numaralı hattın ', " +
            "FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'dd'), CASE WHEN FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MM') = FORMAT(ENDDATE, 'MM') " +
            "THEN '-' ELSE ' ' + FORMAT(DATEADD(DAY, -DELTADAY, ENDDATE), 'MMMM', 'tr-TR') + ' - ' END," +
            "FORMAT(ENDDATE, 'dd'), ' ', FORMAT(ENDDATE, 'MMMM', 'tr-TR'), '" +
            " arasındaki ', DELTADAY, ' günlük kullanımı ', FORMAT((DELTAINT / 1024.0), 'N1'), " +
            "' GB olmuştur. Kullanıcının bu fatura dönemi içindeki kullanım ortalaması ', " +
            " FORMAT((DOMESTICINTERNET / 1024.0) / NULLIF(DAYCOUNT, 0), 'N1'), ' GB/gün idi.') " +
            " END END AS USAGESUMMARY ");

    /**
     * Outer-level names of the four forecast-window columns. Appended only when the request has a
     * forecast window, always together with selectExpectXDayQuery, which computes them; either one
     * alone leaves the outer select naming columns that do not exist.
     */
    private final StringBuilder selectBeginExpectXDay = new StringBuilder(" ,EXPECTXDOMESTICCALL," +
            "EXPECTXDOMESTICINTERNET,EXPECTXDOMESTICSMS,EXPECTXINTERNATIONALVOICE ");

    /**
     * Merges the travel note and the line/user notes into one NOTES value. ISNULL turns a missing
     * NotesContent into '', and the ' + ' separator appears only when both parts are non-empty:
     * 'A' and 'B' give 'A + B', NULL and 'B' give 'B', and 'A' with NULL NOTES gives 'A'.
     */
    private final StringBuilder selectNotesColumn = new StringBuilder( " ,ISNULL(NotesContent, '') + " +
            "CASE WHEN NOTES IS NOT NULL AND NOTES != '' THEN " +
            "CASE WHEN NotesContent != '' THEN ' + ' ELSE '' END + NOTES " +
            " ELSE '' END " +
            " AS NOTES ");

    /**
     * Middle level of the report query. It renames raw totals to report column names and adds
     * projections as window sums per GSMNO, STARTDATE and ENDDATE. ENDOF* spreads daily use over
     * DAYCOUNT - 1 days across the days of STARTDATE's month: 300 with DAYCOUNT 11 in a 30-day
     * month gives 300 / 10 * 30 = 900, and DAYCOUNT 1 gives NULL. EXPECTDOMESTICCALL is daily use
     * times LEFTDAY minus what is left, floored at 0: 200 over 10 days, 15 days left and 100
     * remaining gives 200. NULL history strings get a fixed text.
     */
    private final StringBuilder selectQuery = new StringBuilder(" FROM (SELECT DISTINCT GSMNO,FIRSTNAME," +
            "USERTYPE,USERID,TITLE,JOBORDERS,ORGANIZATION,LINETYPE," +
            "TARIFFPACKAGES,ENDDATE,STARTDATE,DAYCOUNT,LEFTDAY, OVERAGECOST, " +
            "TOTALUSAGEVOICE AS DOMESTICCALL,LEFTVOICE AS LEFTDOMESTICCALL, " +
            "  DELTAINT,DELTAINTL,DELTASMS,DELTAVOICE,DELTADAY,BILLDATE,BUNDLEINTSIZE,INTSIZE,VOICESIZE,BUNDLESMSSIZE,SMSSIZE, " +
            "ISNULL(LASTINTERNET, 'Hat yeni açılmıştır.')       AS LASTINTERNET, " +
            " ISNULL(LASTCALL, 'Hat yeni açılmıştır.')          AS LASTCALL, " +
            "  ISNULL(LASTSMS, 'Hat yeni açılmıştır.')            AS LASTSMS,  " +
            " ISNULL(LASTINTERNATIONAL, 'Hat yeni açılmıştır.')  AS LASTINTERNATIONAL, " +
            " CASE WHEN (DAYCOUNT - 1) = 0  THEN NULL ELSE  SUM((TOTALUSAGEVOICE / " +
            " NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE)" +
            " END AS ENDOFVOICE," +
            " CASE WHEN (DAYCOUNT - 1) = 0  THEN NULL ELSE  SUM((TOTALUSAGEINT / " +
            " NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE)" +
            " END AS ENDOFINT," +
            " CASE WHEN (DAYCOUNT - 1) = 0  THEN NULL ELSE  SUM((TOTALUSAGESMS / " +
            " NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE)" +
            " END AS ENDOFSMS," +
            " CASE WHEN (DAYCOUNT - 1) = 0  THEN NULL ELSE  SUM((TOTALUSAGEINTL / " +
            " NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE)" +
            " END AS ENDOFINTL, " +
            " SUM(CASE WHEN ((TOTALUSAGEVOICE / DAYCOUNT * LEFTDAY) - LEFTVOICE ) > 0 THEN" +
            " ((TOTALUSAGEVOICE / DAYCOUNT * LEFTDAY) - LEFTVOICE ) ELSE 0 END) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) AS EXPECTDOMESTICCALL, " +
            " TOTALUSAGEINT AS DOMESTICINTERNET, " +
            " LEFTINT AS LEFTDOMESTICINTERNET, " +
            " OVERAGEINT AS EXPECTDOMESTICINTERNET, " +
            " TOTALUSAGESMS AS DOMESTICSMS, LEFTSMS AS LEFTDOMESTICSMS, " +
            " OVERAGEVOICE AS EXPECTINTERNATIONALVOICE, " +
            " TOTALUSAGEINTL AS INTERNATIONALVOICE," +
            " LEFTINTL AS LEFTINTERNATIONALVOICE,  OVERAGESMS AS EXPECTDOMESTICSMS ");

    /**
     * Same formula as EXPECTDOMESTICCALL, but over :forestWindow days instead of LEFTDAY, for
     * voice, internet, international and SMS. For example, 200 used over 10 days with a window of
     * 7 and 100 left gives 140 - 100 = 40, and a negative result becomes 0. The fragment is
     * appended only when the window is non-null, so the parameter is never NULL here.
     */
    private final StringBuilder selectExpectXDayQuery = new StringBuilder(" ,SUM(CASE WHEN ((TOTALUSAGEVOICE / DAYCOUNT * :forestWindow) - LEFTVOICE ) > 0 THEN" +
            " ((TOTALUSAGEVOICE / DAYCOUNT * :forestWindow) - LEFTVOICE ) ELSE 0 END) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) " +
            "AS EXPECTXDOMESTICCALL, " +
            " SUM(CASE WHEN ((TOTALUSAGEINT / DAYCOUNT * :forestWindow) - LEFTINT ) > 0 THEN" +
            " ((TOTALUSAGEINT / DAYCOUNT * :forestWindow) - LEFTINT ) ELSE 0 END) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) " +
            "AS EXPECTXDOMESTICINTERNET,  " +
            " SUM(CASE WHEN ((TOTALUSAGEINTL / DAYCOUNT * :forestWindow) - LEFTINTL ) > 0 THEN" +
            " ((TOTALUSAGEINTL / DAYCOUNT * :forestWindow) - LEFTINTL ) ELSE 0 END) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) " +
            "AS EXPECTXINTERNATIONALVOICE, " +
            " SUM(CASE WHEN ((TOTALUSAGESMS / DAYCOUNT * :forestWindow) - LEFTSMS ) > 0 THEN " +
            " ((TOTALUSAGESMS / DAYCOUNT * :forestWindow) - LEFTSMS ) ELSE 0 END) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) " +
            "AS EXPECTXDOMESTICSMS ");

    /**
     * Passes the inner notes columns through the middle level so the outer selectNotesColumn can
     * merge them. Appended only with showNotes, together with innerNotes, the notes joins and
     * notesColumn.
     */
    private final StringBuilder travelNotesContent = new StringBuilder(" , NotesContent, NOTES ");

    /**
     * Opens the derived table that the outer SELECT * reads as C. Its column list starts with
     * selectBeginQuery and continues with the optional fragments.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM (SELECT DISTINCT ");

    /**
     * Innermost level, read back as A. A USERID of 0 or NULL gets a fixed label instead of
     * FIRSTNAME, and an empty user type shows '-'. ORGANIZATION falls back to the company name
     * when the user has neither site nor department or the company id is 0. A department name with
     * a comma keeps only the text after the comma and its following space (CHARINDEX + 2), so site
     * 'S' with department 'X, Y' gives 'S, Y'. The text ends inside an open SQL string literal for
     * the first LINETYPE label.
     */
    private final StringBuilder selectUpperQuery = new StringBuilder(" FROM (SELECT DISTINCT  CT.GSMNO,JOBORDERS,CT.USERID," +
            " CASE WHEN CT.USERID = 0 OR CT.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, " +
            " CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END USERTYPE, " +
            " CT.[DATE], TITLE," +
            "CASE WHEN ((S.SITEID = 0 OR S.SITEID IS NULL) AND (D.DEPARTMENTID = 0 OR D.DEPARTMENTID IS NULL)) OR C.COMPANYID = 0 THEN" +
            " C.COMPANYNAME WHEN D.DEPARTMENTNAME LIKE '%,%' THEN " +
            "CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME)))  " +
            " ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION, CASE WHEN CT.LINETYPE = 1 THEN '");

    /**
     * Each lineType fragment closes the preceding label literal, adds the next WHEN test and opens
     * the next literal. The caller writes a localized bundle label between each pair, so that text
     * lands unchanged inside a SQL string literal, and the fragment order must match the label
     * order for types 1 to 5.
     */
    private final StringBuilder lineType2 = new StringBuilder("' WHEN CT.LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN CT.LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN CT.LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN CT.LINETYPE=5 THEN '");

    /**
     * Closes the fifth label literal and names the CASE result LINETYPE; a line type outside 1 to
     * 5 yields NULL.
     */
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");

    /**
     * Inner notes, added only when notes are shown because they read AGL from allGSMLinesJoin and
     * T1 to T4 from outerApplyNotes. NOTES joins the line and user notes with ' + ' only when both
     * are non-empty. NotesContent takes the first non-NULL travel note in the order T1, T4, T2,
     * T3. If all four are NULL, it falls back to a fixed text when DELTAAYD is positive and is
     * NULL otherwise.
     */
    private final StringBuilder innerNotes = new StringBuilder(" ISNULL(AGL.NOTES, '') + IIF(AGL.NOTES IS NOT NULL AND AGL.NOTES != '' AND U.NOTES " +
            "IS NOT NULL AND U.NOTES != '', ' + ', '') + ISNULL(U.NOTES, '') AS NOTES, " +
            " COALESCE(T1.NotesContent,T4.NotesContent, T2.NotesContent, T3.NotesContent,  CASE WHEN DELTAAYD > 0 THEN " +
            "'Akıllı Yurtdışı Kullanılıyor' END) AS NotesContent, ");

    /**
     * BILLDATE is the start of the current period. DATEADD(DAY, bill day - today's day, today)
     * gives this month's bill day, and when now is earlier than that the expression steps back one
     * month. With bill day 15, today the 10th gives the 15th of last month and today the 20th
     * gives the 15th of this month. ISNULL falls back to STARTDATE when the expression is NULL.
     * DAYCOUNT counts STARTDATE to ENDDATE inclusive, so the 15th to the 20th is 6.
     */
    private final StringBuilder selectQuery2 = new StringBuilder(" CT.TARIFFNAMES AS TARIFFPACKAGES,BUNDLEINTSIZE,INTSIZE,VOICESIZE,BUNDLESMSSIZE," +
            "SMSSIZE,  CT.STARTDATE,GUP.ENDDATE,TOTALUSAGEINT,TOTALUSAGEINTL,TOTALUSAGESMS,TOTALUSAGEVOICE," +
            "LEFTINTL,LEFTINT,LEFTSMS,LEFTVOICE, DELTAINT,DELTAVOICE,DELTASMS,DELTAINTL," +
            "DELTADAY,CASE WHEN GETDATE() < DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()),CAST(GETDATE() AS DATE)) " +
            "THEN DATEADD(MONTH, -1,  DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()),CAST(GETDATE() AS DATE)))  " +
            " ELSE ISNULL( DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()),CAST(GETDATE() AS DATE)), STARTDATE) " +
            "END AS BILLDATE,  " +
            "DATEDIFF(DAY, STARTDATE, GUP.ENDDATE) + 1 AS DAYCOUNT, LEFTDAY, OVERAGECOST, " +
            "OVERAGEINT, OVERAGESMS, OVERAGEVOICE  ");

    /**
     * Default six-value history strings, used when the data unit is neither GB nor KB. Each CONCAT
     * lists the values from 6 down to 1, joined by ' - ', printing '?' for -1 and 'x' for NULL.
     * For example, INT6..INT1 of 10, -1, NULL, 4, 5, 6 give '10 - ? - x - 4 - 5 - 6'. Internet
     * values are printed as stored.
     */
    private final StringBuilder linesUsageColumnsMB = new StringBuilder(",CONCAT(CASE WHEN INT6 = -1 THEN '?' ELSE ISNULL(CAST(INT6 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN INT5 = -1 THEN '?' ELSE ISNULL(CAST(INT5 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT4 = -1 THEN '?' ELSE ISNULL(CAST(INT4 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT3 = -1 THEN '?' ELSE ISNULL(CAST(INT3 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT2 = -1 THEN '?' ELSE ISNULL(CAST(INT2 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT1 = -1 THEN '?' ELSE ISNULL(CAST(INT1 AS VARCHAR),'x') END) AS LASTINTERNET,  CONCAT(CASE WHEN SMS6 = -1 THEN '?' ELSE ISNULL(CAST(SMS6 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS5 = -1 THEN '?' ELSE ISNULL(CAST(SMS5 AS VARCHAR), 'x') END, ' - ',   " +
            "CASE WHEN SMS4 = -1 THEN '?' ELSE ISNULL(CAST(SMS4 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS3 = -1 THEN '?' ELSE ISNULL(CAST(SMS3 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS2 = -1 THEN '?' ELSE ISNULL(CAST(SMS2 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS1 = -1 THEN '?' ELSE ISNULL(CAST(SMS1 AS VARCHAR), 'x') END)   AS LASTSMS, " +
            " CONCAT(CASE WHEN VOICE6 = -1 THEN '?' ELSE ISNULL(CAST(VOICE6 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN VOICE5 = -1 THEN '?' ELSE ISNULL(CAST(VOICE5 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN VOICE4 = -1 THEN '?' ELSE ISNULL(CAST(VOICE4 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE3 = -1 THEN '?' ELSE ISNULL(CAST(VOICE3 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE2 = -1 THEN '?' ELSE ISNULL(CAST(VOICE2 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE1 = -1 THEN '?' ELSE ISNULL(CAST(VOICE1 AS VARCHAR),'x') END ) AS LASTCALL,  " +
            "CONCAT(CASE WHEN INTL6 = -1 THEN '?' ELSE ISNULL(CAST(INTL6 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL5 = -1 THEN '?' ELSE ISNULL(CAST(INTL5 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL4 = -1 THEN '?' ELSE ISNULL(CAST(INTL4 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL3 = -1 THEN '?' ELSE ISNULL(CAST(INTL3 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL2 = -1 THEN '?' ELSE ISNULL(CAST(INTL2 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL1 = -1 THEN '?' ELSE ISNULL(CAST(INTL1 AS VARCHAR),'x') END ) AS LASTINTERNATIONAL ");

    /**
     * GB variant. Only the internet values change: they are cast to FLOAT, divided by 1024 and
     * printed with STR at width 10 with :digit decimals, so 1536 with digit 1 gives 1.5
     * right-aligned with leading spaces. SMS, voice and international strings stay unscaled.
     * getCurrentUsage binds :digit from the request, defaulting to 0.
     */
    private final StringBuilder linesUsageColumnsGB = new StringBuilder(",CONCAT(CASE WHEN INT6 = -1 THEN '?' ELSE ISNULL(STR(CAST(INT6 AS FLOAT) / 1024, 10, :digit), 'x') END, ' - ',  " +
            "CASE WHEN INT5 = -1 THEN '?' ELSE ISNULL(STR(CAST(INT5 AS FLOAT) / 1024, 10, :digit), 'x') END, ' - ',  " +
            "CASE WHEN INT4 = -1 THEN '?' ELSE ISNULL(STR(CAST(INT4 AS FLOAT) / 1024, 10, :digit), 'x') END, ' - ',  " +
            "CASE WHEN INT3 = -1 THEN '?' ELSE ISNULL(STR(CAST(INT3 AS FLOAT) / 1024, 10, :digit), 'x') END, ' - ',  " +
            "CASE WHEN INT2 = -1 THEN '?' ELSE ISNULL(STR(CAST(INT2 AS FLOAT) / 1024, 10, :digit), 'x') END, ' - ',  " +
            "CASE WHEN INT1 = -1 THEN '?' ELSE ISNULL(STR(CAST(INT1 AS FLOAT) / 1024, 10, :digit), 'x') END) AS LASTINTERNET,  " +
            "CONCAT(CASE WHEN SMS6 = -1 THEN '?' ELSE ISNULL(CAST(SMS6 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS5 = -1 THEN '?' ELSE ISNULL(CAST(SMS5 AS VARCHAR), 'x') END, ' - ',   " +
            "CASE WHEN SMS4 = -1 THEN '?' ELSE ISNULL(CAST(SMS4 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS3 = -1 THEN '?' ELSE ISNULL(CAST(SMS3 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS2 = -1 THEN '?' ELSE ISNULL(CAST(SMS2 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS1 = -1 THEN '?' ELSE ISNULL(CAST(SMS1 AS VARCHAR), 'x') END)   AS LASTSMS, " +
            " CONCAT(CASE WHEN VOICE6 = -1 THEN '?' ELSE ISNULL(CAST(VOICE6 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN VOICE5 = -1 THEN '?' ELSE ISNULL(CAST(VOICE5 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN VOICE4 = -1 THEN '?' ELSE ISNULL(CAST(VOICE4 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE3 = -1 THEN '?' ELSE ISNULL(CAST(VOICE3 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE2 = -1 THEN '?' ELSE ISNULL(CAST(VOICE2 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE1 = -1 THEN '?' ELSE ISNULL(CAST(VOICE1 AS VARCHAR),'x') END ) AS LASTCALL,  " +
            "CONCAT(CASE WHEN INTL6 = -1 THEN '?' ELSE ISNULL(CAST(INTL6 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL5 = -1 THEN '?' ELSE ISNULL(CAST(INTL5 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL4 = -1 THEN '?' ELSE ISNULL(CAST(INTL4 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL3 = -1 THEN '?' ELSE ISNULL(CAST(INTL3 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL2 = -1 THEN '?' ELSE ISNULL(CAST(INTL2 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL1 = -1 THEN '?' ELSE ISNULL(CAST(INTL1 AS VARCHAR),'x') END ) " +
            "AS LASTINTERNATIONAL ");

    /**
     * KB variant. Internet values are multiplied by 1024 before the cast, so 2 becomes '2048'; the
     * SMS, voice and international strings match the MB variant.
     */
    private final StringBuilder linesUsageColumnsKB = new StringBuilder(",CONCAT(CASE WHEN INT6 = -1 THEN '?' ELSE ISNULL(CAST((INT6 * 1024) AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT5 = -1 THEN '?' ELSE ISNULL(CAST((INT5 * 1024) AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT4 = -1 THEN '?' ELSE ISNULL(CAST((INT4 * 1024) AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT3 = -1 THEN '?' ELSE ISNULL(CAST((INT3 * 1024) AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT2 = -1 THEN '?' ELSE ISNULL(CAST((INT2 * 1024) AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INT1 = -1 THEN '?' ELSE ISNULL(CAST((INT1 * 1024) AS VARCHAR),'x') END) AS LASTINTERNET,  " +
            "CONCAT(CASE WHEN SMS6 = -1 THEN '?' ELSE ISNULL(CAST(SMS6 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS5 = -1 THEN '?' ELSE ISNULL(CAST(SMS5 AS VARCHAR), 'x') END, ' - ',   " +
            "CASE WHEN SMS4 = -1 THEN '?' ELSE ISNULL(CAST(SMS4 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS3 = -1 THEN '?' ELSE ISNULL(CAST(SMS3 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS2 = -1 THEN '?' ELSE ISNULL(CAST(SMS2 AS VARCHAR), 'x') END, ' - ',  " +
            "CASE WHEN SMS1 = -1 THEN '?' ELSE ISNULL(CAST(SMS1 AS VARCHAR), 'x') END)   AS LASTSMS, " +
            " CONCAT(CASE WHEN VOICE6 = -1 THEN '?' ELSE ISNULL(CAST(VOICE6 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN VOICE5 = -1 THEN '?' ELSE ISNULL(CAST(VOICE5 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN VOICE4 = -1 THEN '?' ELSE ISNULL(CAST(VOICE4 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE3 = -1 THEN '?' ELSE ISNULL(CAST(VOICE3 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE2 = -1 THEN '?' ELSE ISNULL(CAST(VOICE2 AS VARCHAR),'x')  END, ' - ',  " +
            "CASE WHEN VOICE1 = -1 THEN '?' ELSE ISNULL(CAST(VOICE1 AS VARCHAR),'x') END ) AS LASTCALL,  " +
            "CONCAT(CASE WHEN INTL6 = -1 THEN '?' ELSE ISNULL(CAST(INTL6 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL5 = -1 THEN '?' ELSE ISNULL(CAST(INTL5 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL4 = -1 THEN '?' ELSE ISNULL(CAST(INTL4 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL3 = -1 THEN '?' ELSE ISNULL(CAST(INTL3 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL2 = -1 THEN '?' ELSE ISNULL(CAST(INTL2 AS VARCHAR),'x') END, ' - ',  " +
            "CASE WHEN INTL1 = -1 THEN '?' ELSE ISNULL(CAST(INTL1 AS VARCHAR),'x') END ) " +
            "AS LASTINTERNATIONAL ");

    /**
     * Joins every snapshot row to its usage period, user, department, site, company and user type.
     * The period join matches only when CT.DATE equals the line's newest snapshot date, and
     * whereClause then drops rows without that match, so each line contributes only its latest
     * snapshot.
     */
    private final StringBuilder queryFrom = new StringBuilder( "FROM CurrentTariffs CT WITH (NOLOCK)  " +
            "LEFT JOIN usagePeriod GUP WITH (NOLOCK) ON GUP.GSMNO = CT.GSMNO AND CT.DATE = GUP.ENDDATE " +
            "LEFT JOIN Users U  WITH (NOLOCK) ON U.USERID = CT.USERID " +
            "LEFT JOIN Department D  WITH (NOLOCK) ON D.DEPARTMENTID = U.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites S  WITH (NOLOCK) ON S.SITEID = U.DEFAULTSITEID " +
            "LEFT JOIN Company C  WITH (NOLOCK)ON C.COMPANYID = CT.COMPANYID " +
            "LEFT JOIN UserTypes UT  WITH (NOLOCK) on UT.ID = U.USERTYPE ");

    /**
     * Joined only when the request carries tariff values; it matches the Lines row whose bill date
     * equals the usage period's bill date.
     */
    private final StringBuilder linesJoin = new StringBuilder( " LEFT JOIN Lines L  WITH (NOLOCK) ON L.GSMNO = CT.GSMNO AND L.BILLDATE = GUP.BILLDATE ");

    /**
     * Joined only when notes are shown, since innerNotes reads AGL.NOTES from it.
     */
    private final StringBuilder allGSMLinesJoin = new StringBuilder( " LEFT JOIN AllGSMLines AGL WITH (NOLOCK) ON AGL.GSMNO = CT.GSMNO ");

    /**
     * Keeps only rows dated at the usage period's end date. The recency condition and request
     * filters appended after it begin with AND.
     */
    private final StringBuilder whereClause = new StringBuilder( " WHERE CT.DATE = GUP.ENDDATE ");

    /**
     * Default recency condition, which keeps only lines with a snapshot dated today. The builders
     * replace it with the dataRecency2 text when data recency is 2, and leave it out when data
     * recency is 3 or status is 3.
     */
    private final StringBuilder whereClauseDataRecency = new StringBuilder( " AND CT.DATE =  CAST(GETDATE() AS DATE) ");

    private final StringBuilder whereStatus = new StringBuilder(" AND CT.STATUS = 1 ");

    /**
     * Opening of the recency-2 condition, which keeps rows dated at their company's newest
     * snapshot that is not today's. The subquery is left open so the company filters can be
     * appended inside it before secondWhereClauseDataRecency2 closes it. Callers copy this builder
     * first, so the field's text stays the same.
     */
    private final StringBuilder firstWhereClauseDataRecency2 = new StringBuilder(" AND CT.DATE IN (SELECT DISTINCT " +
            "MAX(DATE) OVER (PARTITION BY COMPANYID) FROM RankedDates CT WHERE CT.RowNum = 1 " +
            "AND DATE <> CAST(GETDATE() AS DATE) ");

    /**
     * Closes the subquery opened by firstWhereClauseDataRecency2 and keeps only companies whose
     * latest CurrentTariffs date is not today.
     */
    private final StringBuilder secondWhereClauseDataRecency2 = new StringBuilder(") AND CT.COMPANYID" +
            " IN (SELECT COMPANYID FROM CurrentTariffs WITH (NOLOCK) GROUP BY COMPANYID " +
            "HAVING MAX(DATE) <> CAST(GETDATE() AS DATE)) ");

    /**
     * Closes the inner level as A and groups the middle level by every inner column, so the window
     * sums in selectQuery run over grouped rows. A column added to the inner select and read by
     * the middle level must also be added here.
     */
    private final StringBuilder groupingBy = new StringBuilder( ") A " +
            "GROUP BY GSMNO,USERID,JOBORDERS,FIRSTNAME,USERTYPE,TITLE," +
            "ORGANIZATION,LINETYPE,TOTALUSAGEINT,TOTALUSAGEINTL,TOTALUSAGESMS,TOTALUSAGEVOICE," +
            "LEFTINTL,LEFTINT,LEFTSMS,LEFTVOICE,TARIFFPACKAGES," +
            "STARTDATE,ENDDATE,DAYCOUNT,LEFTDAY,[DATE]," +
            " DELTAINT,DELTAINTL,DELTASMS,DELTAVOICE,DELTADAY,BILLDATE,LASTINTERNET," +
            "LASTCALL,LASTSMS,LASTINTERNATIONAL,BUNDLEINTSIZE,INTSIZE,VOICESIZE,BUNDLESMSSIZE,SMSSIZE," +
            " OVERAGECOST, OVERAGEINT, OVERAGESMS, OVERAGEVOICE ");

    /**
     * Closes the middle level as B. WHERE 1= 1 is always true, so the end-of-usage and min/max
     * conditions appended after it extend a clause that already exists.
     */
    private final StringBuilder closeGroupingBy = new StringBuilder(" ) B WHERE 1= 1 " );

    /**
     * List variant of usagePeriod without LEFTDAY, followed by the opening of the outer select.
     * The text ends at TOP so the caller can write the row count directly after it.
     */
    private final StringBuilder currentListBegin = new StringBuilder(",usagePeriod AS (SELECT GSMNO," +
            "MAX(CASE WHEN RowNum = 1 THEN [DATE] END) AS ENDDATE," +
            "BILLDATE, ISNULL(DATEDIFF(DAY, MAX(CASE WHEN RowNum = 2 THEN [DATE] END), " +
            "MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), 1) AS DELTADAY " +
            "  FROM RankedDates T JOIN Company C ON T.COMPANYID = C.COMPANYID" +
            "  GROUP BY GSMNO, T.COMPANYID, c.TCELLBILLDAY,BILLDATE) " +
            " SELECT * FROM (SELECT DISTINCT TOP ");

    /**
     * Column list of the list query's TOP level. COUNT(*) OVER () is evaluated before TOP trims
     * rows, so RCOUNT is the number of rows that pass the filters, not the number kept.
     */
    private final StringBuilder currentListCont = new StringBuilder(" COUNT(*) OVER ()  AS RCOUNT," +
            "JOBORDERS, DELTAINT,GSMNO, FIRSTNAME," +
            "BILLDATE, B.TITLE, ORGANIZATION, LINETYPE," +
            "TARIFFPACKAGES,DOMESTICCALL, LEFTDOMESTICCALL, " +
            " DOMESTICINTERNET, LEFTDOMESTICINTERNET, DOMESTICSMS, LEFTDOMESTICSMS ");

    /**
     * Middle level of the list query. Besides the renamed totals, it computes the four ENDOF*
     * projections the same way as the report query: usage over DAYCOUNT - 1 days spread across the
     * days of STARTDATE's month, and NULL when DAYCOUNT is 1.
     */
    private final StringBuilder currentList = new StringBuilder(" FROM (SELECT DISTINCT GSMNO,DELTADAY,DELTAINT,DAYCOUNT," +
            "USERID,JOBORDERS,BILLDATE,FIRSTNAME,TITLE,ORGANIZATION,LINETYPE, TARIFFPACKAGES, ENDDATE, " +
            " DOMESTICCALL,LEFTDOMESTICCALL,DOMESTICINTERNET,LEFTDOMESTICINTERNET,DOMESTICSMS, LEFTDOMESTICSMS, " +
            " CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL " +
            " ELSE SUM((DOMESTICCALL / NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) END" +
            "    AS ENDOFVOICE,  " +
            " CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL ELSE SUM((DOMESTICINTERNET / NULLIF(DAYCOUNT - 1, 0)) * " +
            "DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) END" +
            "    AS ENDOFINT,  CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL ELSE SUM((DOMESTICSMS / " +
            "NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) END" +
            "    AS ENDOFSMS,  CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL ELSE SUM(( TOTALUSAGEINTL/ NULLIF(DAYCOUNT - 1," +
            " 0)) * DAY(EOMONTH(STARTDATE))) OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) END" +
            "    AS ENDOFINTL ");

    /**
     * Inner level of the list query, with the same user-label and ORGANIZATION rules as
     * selectUpperQuery. It also selects DELTAAYD, which innerNotes reads, and ends inside an open
     * literal for the LINETYPE labels.
     */
    private final StringBuilder currentListInner = new StringBuilder(" FROM (SELECT DISTINCT " +
            "CT.GSMNO,JOBORDERS,DELTAINT,CT.USERID,DELTADAY,DELTAAYD, DATEDIFF(DAY, STARTDATE, GUP.ENDDATE) + 1" +
            " AS  DAYCOUNT, CASE WHEN CT.USERID = 0 OR CT.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END " +
            "AS FIRSTNAME,GUP.ENDDATE,  CT.[DATE], TITLE,CASE WHEN ((S.SITEID = 0 OR S.SITEID IS NULL) " +
            "AND (D.DEPARTMENTID = 0 OR D.DEPARTMENTID IS NULL)) OR C.COMPANYID = 0 THEN" +
            " C.COMPANYNAME WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME," +
            " ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) " +
            "+ 2, LEN(D.DEPARTMENTNAME)))   ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION," +
            " CT.STARTDATE,  TOTALUSAGEINTL, CASE WHEN CT.LINETYPE = 1 THEN '");

    /**
     * Rest of the list query's inner select, with the same BILLDATE rule as selectQuery2, followed
     * by its FROM and joins. As in the report query, the usagePeriod join on the newest snapshot
     * date works together with whereClause.
     */
    private final StringBuilder currentListInnerInner = new StringBuilder(" CT.TARIFFNAMES" +
            "  AS TARIFFPACKAGES,   TOTALUSAGEINT AS DOMESTICINTERNET,  TOTALUSAGESMS AS " +
            "DOMESTICSMS, TOTALUSAGEVOICE AS DOMESTICCALL,   LEFTINT AS LEFTDOMESTICINTERNET,LEFTSMS AS LEFTDOMESTICSMS," +
            "LEFTVOICE AS LEFTDOMESTICCALL,   CASE WHEN GETDATE() <DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()), CAST(GETDATE() AS DATE))" +
            "   THEN DATEADD(MONTH, -1, DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()),CAST(GETDATE() AS DATE))) " +
            " ELSE ISNULL(DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()), CAST(GETDATE() AS DATE)), STARTDATE) END  AS BILLDATE  " +
            " FROM CurrentTariffs CT WITH (NOLOCK)" +
            "   LEFT JOIN usagePeriod GUP WITH (NOLOCK) ON GUP.GSMNO = CT.GSMNO AND CT.DATE = GUP.ENDDATE " +
            "  LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = CT.USERID  " +
            " LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  " +
            " LEFT JOIN Sites S WITH (NOLOCK) ON S.SITEID = U.DEFAULTSITEID  " +
            " LEFT JOIN Company C WITH (NOLOCK) ON C.COMPANYID = CT.COMPANYID ");

    /**
     * Travel notes for innerNotes; each OUTER APPLY takes at most one Travels row for the line. T1
     * is a trip that covers now, earliest start first. T2 is a trip starting between yesterday and
     * :forestWindowNotes days ahead, or, when that parameter is 0, up to one month after BILLDATE.
     * T3 is the latest trip that ended between the bill date and now, worded differently when it
     * ends today. T4 is a trip starting within three days and not before one month after BILLDATE.
     * Callers bind :forestWindowNotes as 0 when there is no forecast window.
     */
    private final StringBuilder outerApplyNotes = new StringBuilder(" OUTER APPLY (SELECT TOP 1 FORMAT(T.STARTDATE, 'dd.MM') + ' - ' + FORMAT(T.ENDDATE, 'dd.MM') + ' arasında yurtdışında' AS NotesContent " +
            " FROM Travels T WITH (NOLOCK) WHERE T.GSMNO = GUP.GSMNO AND T.STARTDATE <= GETDATE() AND T.ENDDATE >= GETDATE() " +
            "ORDER BY T.STARTDATE ASC) T1 " +
            " OUTER APPLY (SELECT TOP 1  " +
            "CASE " +
            "  WHEN CAST(T.STARTDATE AS DATE) = CAST(DATEADD(DAY, 1, GETDATE()) AS DATE) THEN 'Yarın yeni seyahati başlıyor' " +
            "  ELSE FORMAT(T.STARTDATE, 'dd.MM') + '’da seyahate çıkacak' " +
            " END AS NotesContent " +
            " FROM Travels T WITH (NOLOCK) " +
            " WHERE T.GSMNO = GUP.GSMNO " +
            " AND T.STARTDATE BETWEEN DATEADD(DAY, -1, GETDATE()) " +
            " AND DATEADD(DAY, CASE WHEN :forestWindowNotes = 0 THEN DATEDIFF(DAY, GETDATE(), (DATEADD(MONTH, 1, BILLDATE))) ELSE :forestWindowNotes END, GETDATE()) " +
            " ORDER BY T.STARTDATE ASC) T2 " +
            " OUTER APPLY (SELECT TOP 1  " +
            "CASE " +
            "  WHEN CAST(T.ENDDATE AS DATE) = CAST(GETDATE() AS DATE) THEN 'Seyahatten bugün dönüyor' " +
            "  ELSE FORMAT(T.ENDDATE, 'dd.MM') + '’da seyahatten döndü' " +
            " END AS NotesContent " +
            " FROM Travels T WITH (NOLOCK) " +
            " WHERE T.GSMNO = GUP.GSMNO AND T.ENDDATE BETWEEN GUP.BILLDATE AND GETDATE() " +
            " ORDER BY T.ENDDATE DESC) T3 " +
            " OUTER APPLY (SELECT TOP 1  " +
            "CASE " +
            "  WHEN CAST(T.STARTDATE AS DATE) = CAST(DATEADD(DAY, -1, GETDATE()) AS DATE) THEN 'Dün (!) seyahate çıktı' " +
            "  WHEN CAST(T.STARTDATE AS DATE) = CAST(GETDATE() AS DATE) THEN 'Bugün (!) seyahate çıkacak' " +
            "  WHEN CAST(T.STARTDATE AS DATE) = CAST(DATEADD(DAY, 1, GETDATE()) AS DATE) THEN 'Yarın (!) seyahate çıkacak' " +
            "  ELSE FORMAT(T.STARTDATE, 'dd.MM') + ' (!) seyahate çıkacak' " +
            " END AS NotesContent " +
            " FROM Travels T WITH (NOLOCK) " +
            " WHERE T.GSMNO = GUP.GSMNO " +
            " AND T.STARTDATE BETWEEN GETDATE() AND DATEADD(DAY, 3, GETDATE()) " +
            " AND T.STARTDATE >= (DATEADD(MONTH, 1, BILLDATE)) " +
            " ORDER BY T.STARTDATE ASC) T4 ");


    /**
     * Closes the list query's inner level as A and middle level as B in one step, because that
     * middle level has no GROUP BY. The always-true WHERE 1=1 gives the end-of-usage conditions a
     * clause to extend.
     */
    private final StringBuilder closeGroupingByList = new StringBuilder( " ) A ) B WHERE 1=1 ");

    /**
     * Start of the single-number query. Its RankedDates has no BILLDATE column, and its
     * usagePeriod groups only by line and company, giving ENDDATE and LEFTDAY. BaseData adds
     * NEXTBILLDATE, this month's bill day with no step back, next to BILLDATE, which steps back a
     * month when today is before that day. With bill day 15 and today the 10th, NEXTBILLDATE is
     * the 15th of this month and BILLDATE is the 15th of last month.
     */
    private final StringBuilder currentUsagesByGsmno = new StringBuilder("WITH RankedDates AS (SELECT CT.GSMNO," +
            " CT.COMPANYID, CT.[DATE],   ROW_NUMBER() OVER (PARTITION BY CT.GSMNO ORDER BY CT.[DATE] DESC) " +
            "AS RowNum FROM CurrentTariffs CT WITH (NOLOCK) " +
            "  JOIN Company C WITH (NOLOCK) ON CT.COMPANYID = C.COMPANYID  " +
            "WHERE CT.[DATE] >= CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY " +
            "THEN DATEFROMPARTS(YEAR(GETDATE()), " +
            "   MONTH(GETDATE()),C.TCELLBILLDAY)" +
            " ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
            "MONTH(DATEADD(MONTH, -1, GETDATE())), " +
            "IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY)) END), " +
            "usagePeriod AS (SELECT GSMNO, MAX(CASE WHEN RowNum = 1 THEN [DATE] END) " +
            " AS ENDDATE,   CASE" +
            " WHEN DAY(MAX(CASE WHEN RowNum = 1 THEN [DATE] END)) >= C.TCELLBILLDAY " +
            "THEN  DATEDIFF(DAY," +
            "MAX(CASE WHEN RowNum = 1 THEN [DATE] END), DATEADD(MONTH,1, " +
            " DATEFROMPARTS(YEAR(MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), " +
            "MONTH(MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), C.TCELLBILLDAY)))  " +
            " ELSE DATEDIFF(DAY, " +
            "MAX(CASE WHEN RowNum = 1 THEN [DATE] END), DATEFROMPARTS(YEAR(MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), " +
            "MONTH(MAX(CASE WHEN RowNum = 1 THEN [DATE] END)), C.TCELLBILLDAY)) " +
            "END  AS LEFTDAY   " +
            "FROM RankedDates T JOIN Company C ON T.COMPANYID = C.COMPANYID" +
            " GROUP BY GSMNO, T.COMPANYID, c.TCELLBILLDAY) " +
            ", BaseData AS (SELECT DISTINCT " +
            "CASE WHEN CT.USERID = 0 OR CT.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME,  LEFTDAY AS LEFTDAY,  " +
            "T.TARIFFNAMES AS  PERMANENTTARIFF,  CT.GSMNO,GUP.ENDDATE, " +
            "DATEDIFF(DAY, STARTDATE, GUP.ENDDATE) + 1 AS DAYCOUNT,TITLE,  " +
            "TOTALUSAGEINT,TOTALUSAGEINTL,TOTALUSAGESMS,TOTALUSAGEVOICE, " +
            "LEFTINT,LEFTSMS,LEFTVOICE,LEFTINTL,  CASE WHEN ((S.SITEID = 0 " +
            "OR S.SITEID IS NULL) AND (D.DEPARTMENTID = 0 OR D.DEPARTMENTID IS NULL)) " +
            "OR C.COMPANYID = 0 THEN C.COMPANYNAME " +
            " WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', " +
            "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
            " ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION, " +
            "DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()), CAST(GETDATE() AS DATE))" +
            " AS NEXTBILLDATE, U.NOTES,  " +
            " CASE WHEN GETDATE() < DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()), " +
            "CAST(GETDATE() AS DATE)) THEN DATEADD(MONTH, -1, DATEADD(DAY," +
            " C.TCELLBILLDAY - DAY(GETDATE()),   CAST(GETDATE() AS DATE)))" +
            " ELSE ISNULL(DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()),"+
            " CAST(GETDATE() AS DATE)),STARTDATE) END  AS BILLDATE," +
            "  CT.STARTDATE,CT.LINETYPE, " +
            "CT.OVERAGECOST, CT.OVERAGEINT, CT.OVERAGESMS, CT.OVERAGEVOICE ");

    /**
     * FROM and joins of BaseData. The T subquery trims leading and trailing commas from
     * PERMINENTTARIFFS, splits the rest on commas, trims each id, looks up its Tariffs NAME by
     * comparing the id as text, and joins the names with ' + '. So ',3,7,' yields the names of
     * tariffs 3 and 7. The text ends at CT.GSMNO = so the caller can append the :gsmNo
     * placeholder.
     */
    private final StringBuilder currentUsagesByGsmNoFrom = new StringBuilder(" FROM CurrentTariffs CT " +
            " WITH (NOLOCK)  LEFT JOIN Lines L  WITH (NOLOCK) ON L.GSMNO = CT.GSMNO " +
            "LEFT JOIN Users U  WITH (NOLOCK) ON U.USERID = CT.USERID " +
            "LEFT JOIN Department D  WITH (NOLOCK) ON D.DEPARTMENTID = U.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites S  WITH (NOLOCK) ON S.SITEID = U.DEFAULTSITEID " +
            "LEFT JOIN Company C  WITH (NOLOCK) ON C.COMPANYID = CT.COMPANYID " +
            "LEFT JOIN usagePeriod GUP WITH (NOLOCK) ON GUP.GSMNO = CT.GSMNO AND CT.DATE = GUP.ENDDATE  " +
            " LEFT JOIN (SELECT GSMNO, STRING_AGG(TARIFFNAME, ' + ') AS TARIFFNAMES" +
            " FROM (SELECT GSMNO, (SELECT NAME FROM Tariffs WHERE CAST(ID AS NVARCHAR) = TARIFFID) AS TARIFFNAME " +
            "  FROM (SELECT GSMNO, LTRIM(RTRIM(tariffId.value)) AS TARIFFID FROM AllGSMLines agl CROSS APPLY STRING_SPLIT(TRIM(',' FROM agl.PERMINENTTARIFFS), ',') " +
            "AS tariffId) AS SubTariffs) AS TariffDetails   GROUP BY GSMNO) AS T ON CT.GSMNO = T.GSMNO " +
            " WHERE CT.DATE = GUP.ENDDATE AND CT.GSMNO = ");

    /**
     * Starts with the parenthesis that closes BaseData. Voice, internet and international
     * expectations use ISNULL(:forestWindow, LEFTDAY), so a NULL window falls back to the days
     * left. The SMS expectation and ENDOFINTERNATIONALVOICE always use LEFTDAY. The call, internet
     * and SMS ENDOF values are the stored overage columns. TRAVELNOTES is a FOR JSON PATH array of
     * trips that ended since BILLDATE, cover now, or start within the window; when
     * :forestWindowNotes is 0, the window reaches two days past one month after BILLDATE.
     */
    private final StringBuilder currentUsagesByGsmNoGet = new StringBuilder(") SELECT DISTINCT GSMNO," +
            " OVERAGECOST, FIRSTNAME, TITLE,ORGANIZATION, LINETYPE, NEXTBILLDATE,LEFTDAY,PERMANENTTARIFF, " +
            " TRAVELNOTES, USERNOTES,  TOTALUSAGEVOICE  AS DOMESTICCALL,LEFTVOICE  AS LEFTDOMESTICCALL, " +
            " SUM(CASE WHEN ((TOTALUSAGEVOICE / DAYCOUNT * ISNULL(:forestWindow, LEFTDAY)) - LEFTVOICE) > 0 THEN " +
            "((TOTALUSAGEVOICE / DAYCOUNT * ISNULL(:forestWindow, LEFTDAY)) - LEFTVOICE) ELSE 0 END) OVER " +
            "(PARTITION BY GSMNO,STARTDATE,ENDDATE) AS EXPECTDOMESTICCALL, " +
            " TOTALUSAGEINT  AS DOMESTICINTERNET, LEFTINT   AS LEFTDOMESTICINTERNET,  " +
            "SUM(CASE WHEN ((TOTALUSAGEINT / DAYCOUNT * ISNULL(:forestWindow, LEFTDAY)) - LEFTINT) > 0 THEN " +
            "((TOTALUSAGEINT / DAYCOUNT * ISNULL(:forestWindow, LEFTDAY)) - LEFTINT) ELSE 0 END) " +
            " OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE)  AS EXPECTDOMESTICINTERNET,  " +
            "TOTALUSAGESMS   AS DOMESTICSMS, LEFTSMS  AS LEFTDOMESTICSMS,  " +
            "SUM(CASE WHEN ((TOTALUSAGEINTL / DAYCOUNT * ISNULL(:forestWindow, LEFTDAY)) - LEFTINTL) >  " +
            "0 THEN ((TOTALUSAGEINTL / DAYCOUNT * ISNULL(:forestWindow, LEFTDAY)) - LEFTINTL) ELSE 0 END) " +
            "OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE)  AS EXPECTINTERNATIONALVOICE, " +
            " TOTALUSAGEINTL  AS INTERNATIONALVOICE,LEFTINTL   AS LEFTINTERNATIONALVOICE,  " +
            "SUM(CASE WHEN ((TOTALUSAGESMS / DAYCOUNT * LEFTDAY) - LEFTSMS) > 0 THEN " +
            "((TOTALUSAGESMS / DAYCOUNT * LEFTDAY) - LEFTSMS) ELSE 0 END) " +
            "OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE) AS EXPECTDOMESTICSMS,  " +
            "OVERAGEVOICE AS ENDOFDOMESTICCALL,  OVERAGEINT AS ENDOFDOMESTICINTERNET,  " +
            "SUM(CASE WHEN ((TOTALUSAGEINTL / DAYCOUNT * LEFTDAY) - LEFTINTL) >  0 THEN " +
            "((TOTALUSAGEINTL / DAYCOUNT * LEFTDAY) - LEFTINTL) ELSE 0 END) " +
            "OVER (PARTITION BY GSMNO,STARTDATE,ENDDATE)  AS ENDOFINTERNATIONALVOICE,  " +
            "OVERAGESMS AS ENDOFDOMESTICSMS  FROM (SELECT DISTINCT  GSMNO, DAYCOUNT," +
            "STARTDATE,ENDDATE,FIRSTNAME, TITLE,ORGANIZATION, LINETYPE, NEXTBILLDATE, " +
            "LEFTDAY,PERMANENTTARIFF, OVERAGECOST, OVERAGEINT, OVERAGESMS, OVERAGEVOICE, " +
            " TOTALUSAGEINT, TOTALUSAGEINTL,TOTALUSAGESMS, TOTALUSAGEVOICE,LEFTINT, LEFTSMS," +
            "LEFTVOICE,LEFTINTL,  (SELECT FORMAT(T.STARTDATE, 'yyyy-MM-dd') AS startDate," +
            "FORMAT(T.ENDDATE, 'yyyy-MM-dd') AS endDate,C.COUNTRYNAME AS country FROM Travels T " +
            " LEFT JOIN Country C ON T.COUNTRYCODE = C.COUNTRYCODE " +
            "WHERE T.GSMNO = A.GSMNO  AND (T.ENDDATE BETWEEN BILLDATE AND GETDATE()  " +
            "OR (T.STARTDATE <= GETDATE() AND T.ENDDATE >= GETDATE())  " +
            "OR T.STARTDATE BETWEEN GETDATE() AND DATEADD(DAY, CASE WHEN 0 = :forestWindowNotes THEN " +
            "DATEDIFF(DAY, GETDATE(), DATEADD(DAY, 2, DATEADD(MONTH, 1, BILLDATE))) ELSE :forestWindowNotes END, GETDATE())) FOR JSON PATH) " +
            "AS TRAVELNOTES,NOTES AS USERNOTES FROM BaseData A) B ");

    private final StringBuilder billingStartDate = new StringBuilder("DECLARE @CurrentCompanyId INT = (SELECT TOP 1 COMPANYID FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = :gsmNo AND [DATE] <= GETDATE() ORDER BY [DATE] DESC); DECLARE @LastChangeDate DATETIME = ISNULL((SELECT TOP 1 [DATE] FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = :gsmNo AND COMPANYID <> @CurrentCompanyId ORDER BY [DATE] DESC), '2020-01-01'); WITH BillingStartDate AS (SELECT CU.GSMNO, MIN(CU.[DATE]) AS FirstRecordAfterBilling,MAX(CU.[DATE])       AS LastRecordDate  FROM CurrentUsage CU JOIN Company C ON C.COMPANYID = CU.COMPANYID  WHERE CU.[DATE] >= CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)   ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY)) END AND GSMNO = :gsmNo AND CU.COMPANYID = @CurrentCompanyId AND DATE >= @LastChangeDate GROUP BY CU.GSMNO) ");

    /**
     * Six-month history for one line, limited to the current company and to dates since the last
     * company change. Last6MonthsRoaming takes Lines rows from five months before the current
     * period start, ranks bill dates newest first, divides roaming internet by 1024, and adds
     * incoming and outgoing roaming voice. AdjustedRoamingUsage moves a rank one slot older when
     * its bill date precedes the period that rank should cover, so a missing current month puts
     * rank 1 into slot 2. CROSS APPLY over N = 1, 0 to -5 gives one row per month offset: N 1 is
     * the projection, shown only when DAYCOUNT exceeds 7, and N 0 to -5 map to slots 1 to 6.
     */
    private final StringBuilder linesUsageGraphs = new StringBuilder("DECLARE @CurrentCompanyId INT = (SELECT TOP 1 COMPANYID FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = :gsmNo AND [DATE] <= GETDATE() ORDER BY [DATE] DESC ); DECLARE @LastChangeDate DATETIME = ISNULL((SELECT TOP 1 [DATE] FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = :gsmNo AND COMPANYID <> @CurrentCompanyId ORDER BY [DATE] DESC), '2020-01-01'); WITH RankedDates AS (SELECT  CT.GSMNO, CT.COMPANYID,CT.[DATE],  ROW_NUMBER() OVER (PARTITION BY CT.GSMNO ORDER BY CT.[DATE] DESC) AS RowNum FROM CurrentTariffs CT WITH (NOLOCK)  JOIN Company C WITH (NOLOCK) ON CT.COMPANYID = C.COMPANYID WHERE CT.COMPANYID = @CurrentCompanyId AND C.TCELLBILLDAY >= CASE WHEN @LastChangeDate = '2020-01-01' THEN DATEADD(DAY, -1, C.TCELLBILLDAY) ELSE @LastChangeDate END AND CT.GSMNO = :gsmNo AND CT.[DATE] >= CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()),C.TCELLBILLDAY)   ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())),MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY)) END), usagePeriod AS (SELECT GSMNO,MAX(CASE WHEN RowNum = 1 THEN [DATE] END) AS ENDDATE FROM  RankedDates T JOIN Company C ON T.COMPANYID = C.COMPANYID GROUP BY GSMNO, T.COMPANYID, c.TCELLBILLDAY ), Last6MonthsRoaming as (SELECT DISTINCT L.GSMNO,              BILLDATE,              ENDDATE,              TCELLBILLDAY,              DENSE_RANK() OVER (PARTITION BY L.GSMNO ORDER BY L.BILLDATE DESC) AS MonthIndex,              ROUND(L.ROAMINGINTERNET / 1024, 0) AS ROAMINGINTERNET, (ROAMINGINCOMING + ROAMINGOUTGOING) AS ROAMINGVOICE       FROM Lines L WITH (NOLOCK)                       LEFT JOIN RankedDates T ON T.GSMNO = L.GSMNO                       LEFT JOIN usagePeriod up ON up.GSMNO = L.GSMNO                       JOIN Company C ON T.COMPANYID = C.COMPANYID       WHERE L.GSMNO=:gsmNo AND L.COMPANYID = @CurrentCompanyId AND L.BILLDATE >= @LastChangeDate AND L.BILLDATE >= DATEADD(MONTH, -5, CASE  WHEN DAY(up.ENDDATE) >= C.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(up.ENDDATE), MONTH(up.ENDDATE), C.TCELLBILLDAY)                                                    ELSE DATEADD(MONTH, -1, DATEFROMPARTS(YEAR(up.ENDDATE), MONTH(up.ENDDATE), C.TCELLBILLDAY))END)), AdjustedRoamingUsage AS (SELECT GSMNO, ENDDATE,         CASE WHEN MonthIndex = 1 AND BILLDATE < CASE  WHEN DAY(ENDDATE) >= TCELLBILLDAY THEN DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)                                                       ELSE DATEADD(MONTH, -1, DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)) END THEN 2              WHEN MonthIndex = 2 AND BILLDATE < DATEADD(MONTH, -1, CASE WHEN DAY(ENDDATE) >= TCELLBILLDAY THEN DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)                                                                         ELSE DATEADD(MONTH, -1, DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)) END) THEN 3              WHEN MonthIndex = 3 AND BILLDATE < DATEADD(MONTH, -2, CASE WHEN DAY(ENDDATE) >= TCELLBILLDAY THEN DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)                                                                         ELSE DATEADD(MONTH, -1, DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)) END) THEN 4              WHEN MonthIndex = 4 AND BILLDATE < DATEADD(MONTH, -3, CASE  WHEN DAY(ENDDATE) >= TCELLBILLDAY THEN DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)                                                                          ELSE DATEADD(MONTH, -1, DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)) END) THEN 5              WHEN MonthIndex = 5 AND BILLDATE < DATEADD(MONTH, -4, CASE WHEN DAY(ENDDATE) >= TCELLBILLDAY THEN DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)                                                                         ELSE DATEADD(MONTH, -1, DATEFROMPARTS(YEAR(ENDDATE), MONTH(ENDDATE), TCELLBILLDAY)) END) THEN 6              ELSE MonthIndex END AS AdjustedMonthIndex,         ROAMINGINTERNET,         ROAMINGVOICE  FROM Last6MonthsRoaming), PivotedRoamingUsage AS (SELECT GSMNO, ENDDATE,        MAX(CASE WHEN AdjustedMonthIndex = 1 THEN ROAMINGINTERNET END)         AS ROAMINGINT1,        MAX(CASE WHEN AdjustedMonthIndex = 2 THEN ROAMINGINTERNET END)         AS ROAMINGINT2,        MAX(CASE WHEN AdjustedMonthIndex = 3 THEN ROAMINGINTERNET END)         AS ROAMINGINT3,        MAX(CASE WHEN AdjustedMonthIndex = 4 THEN ROAMINGINTERNET END)         AS ROAMINGINT4,        MAX(CASE WHEN AdjustedMonthIndex = 5 THEN ROAMINGINTERNET END)         AS ROAMINGINT5,        MAX(CASE WHEN AdjustedMonthIndex = 6 THEN ROAMINGINTERNET END)         AS ROAMINGINT6,        MAX(CASE WHEN AdjustedMonthIndex = 1 THEN ROAMINGVOICE END)         AS ROAMINGVOICE1,        MAX(CASE WHEN AdjustedMonthIndex = 2 THEN ROAMINGVOICE END)         AS ROAMINGVOICE2,        MAX(CASE WHEN AdjustedMonthIndex = 3 THEN ROAMINGVOICE END)         AS ROAMINGVOICE3,        MAX(CASE WHEN AdjustedMonthIndex = 4 THEN ROAMINGVOICE END)         AS ROAMINGVOICE4,        MAX(CASE WHEN AdjustedMonthIndex = 5 THEN ROAMINGVOICE END)         AS ROAMINGVOICE5,        MAX(CASE WHEN AdjustedMonthIndex = 6 THEN ROAMINGVOICE END)         AS ROAMINGVOICE6 FROM AdjustedRoamingUsage GROUP BY GSMNO, ENDDATE),Last6MonthsUsage AS (SELECT DISTINCT BILLDATE,GSMNO,   CAST(CASE WHEN N = 1 THEN CASE WHEN DAYCOUNT > 7 THEN CAST(ENDOFINT AS INTEGER) END WHEN N = 0 THEN INT1 WHEN N = -1 THEN INT2 WHEN N = -2 THEN INT3 WHEN N = -3 THEN INT4 WHEN N = -4 THEN INT5 WHEN N = -5 THEN INT6 END AS VARCHAR) AS LAST6INTERNET,   CAST(CASE WHEN N = 1 THEN CASE WHEN DAYCOUNT > 7 THEN CAST(ENDOFVOICE AS INTEGER) END WHEN N = 0 THEN VOICE1 WHEN N = -1 THEN VOICE2 WHEN N = -2 THEN VOICE3 WHEN N = -3 THEN VOICE4 WHEN N = -4 THEN VOICE5 WHEN N = -5 THEN VOICE6 END AS VARCHAR) AS LAST6VOICE,   CAST(CASE WHEN N = 1 THEN CASE WHEN DAYCOUNT > 7 THEN CAST(ENDOFSMS AS INTEGER) END WHEN N = 0 THEN SMS1 WHEN N = -1 THEN SMS2 WHEN N = -2 THEN SMS3 WHEN N = -3 THEN SMS4 WHEN N = -4 THEN SMS5 WHEN N = -5 THEN SMS6 END AS VARCHAR) AS LAST6SMS,   CAST(CASE WHEN N = 1 THEN CASE WHEN DAYCOUNT > 7 THEN CAST(ENDOFINTL AS INTEGER) END WHEN N = 0 THEN INTL1 WHEN N = -1 THEN INTL2 WHEN N = -2 THEN INTL3  WHEN N = -3 THEN INTL4 WHEN N = -4 THEN INTL5 WHEN N = -5 THEN INTL6 END AS VARCHAR) AS LAST6INTERNATIONAL,   CAST(CASE WHEN N = 1 THEN CASE WHEN DAYCOUNT > 7 THEN CAST(ENDOFINT AS INTEGER) END WHEN N = 0 THEN ROAMINGINT1 WHEN N = -1 THEN ROAMINGINT2 WHEN N = -2 THEN ROAMINGINT3 WHEN N = -3 THEN ROAMINGINT4 WHEN N = -4 THEN ROAMINGINT5 WHEN N = -5 THEN ROAMINGINT6 END AS VARCHAR) AS LAST6ROAMINGINTERNET,   CAST(CASE WHEN N = 1 THEN CASE WHEN DAYCOUNT > 7 THEN CAST(ENDOFVOICE AS INTEGER) END WHEN N = 0 THEN ROAMINGVOICE1 WHEN N = -1 THEN ROAMINGVOICE2 WHEN N = -2 THEN ROAMINGVOICE3 WHEN N = -3 THEN ROAMINGVOICE4 WHEN N = -4 THEN ROAMINGVOICE5 WHEN N = -5 THEN ROAMINGVOICE6 END AS VARCHAR) AS LAST6ROAMINGVOICE  FROM (SELECT DISTINCT BILLDATE,GSMNO, INT1,INT2, INT3, INT4, INT5, INT6 , VOICE1, VOICE2, VOICE3, VOICE4, VOICE5, VOICE6, SMS1, SMS2, SMS3, SMS4 , SMS5, SMS6, INTL1, INTL2, INTL3 , INTL4 , INTL5, INTL6, ROAMINGINT1,ROAMINGINT2, ROAMINGINT3, ROAMINGINT4, ROAMINGINT5, ROAMINGINT6 , ROAMINGVOICE1, ROAMINGVOICE2, ROAMINGVOICE3, ROAMINGVOICE4, ROAMINGVOICE5, ROAMINGVOICE6, N,DAYCOUNT,  CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL ELSE (TOTALUSAGEVOICE / NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE)) END AS ENDOFVOICE,  CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL ELSE (TOTALUSAGEINT / NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE)) END AS ENDOFINT,  CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL ELSE (TOTALUSAGESMS / NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE)) END AS ENDOFSMS,  CASE WHEN (DAYCOUNT - 1) = 0 THEN NULL ELSE (TOTALUSAGEINTL / NULLIF(DAYCOUNT - 1, 0)) * DAY(EOMONTH(STARTDATE)) END AS ENDOFINTL  FROM (SELECT DISTINCT CT.GSMNO, DATEDIFF(DAY, STARTDATE, GUP.ENDDATE) + 1  AS DAYCOUNT, CT.STARTDATE, TOTALUSAGEINT , TOTALUSAGEINTL, TOTALUSAGESMS, TOTALUSAGEVOICE, GUP.ENDDATE,  DATEADD(MONTH, N, CASE WHEN GETDATE() < DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()), CAST(GETDATE() AS DATE))  THEN DATEADD(MONTH, -1, DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()),CAST(GETDATE() AS DATE))) ELSE ISNULL(DATEADD(DAY, C.TCELLBILLDAY - DAY(GETDATE()), CAST(GETDATE() AS DATE)),STARTDATE) END ) AS BILLDATE, INT1,INT2, INT3, INT4, INT5, INT6 , VOICE1, VOICE2, VOICE3, VOICE4, VOICE5, VOICE6, SMS1, SMS2, SMS3, SMS4 , SMS5, SMS6, INTL1, INTL2, INTL3 , INTL4 , INTL5, INTL6, ROAMINGINT1,ROAMINGINT2, ROAMINGINT3, ROAMINGINT4, ROAMINGINT5, ROAMINGINT6 , ROAMINGVOICE1, ROAMINGVOICE2, ROAMINGVOICE3, ROAMINGVOICE4, ROAMINGVOICE5, ROAMINGVOICE6, N   FROM  CurrentTariffs CT WITH (NOLOCK)   LEFT JOIN usagePeriod GUP WITH (NOLOCK) ON GUP.GSMNO = CT.GSMNO AND CT.DATE = GUP.ENDDATE   LEFT JOIN PivotedRoamingUsage PRU WITH (NOLOCK) ON PRU.GSMNO = CT.GSMNO AND CT.DATE = PRU.ENDDATE   JOIN Company C ON C.COMPANYID = CT.COMPANYID  CROSS APPLY (VALUES (1), (0), (-1), (-2), (-3), (-4), (-5)) AS T(N) WHERE CT.GSMNO = :gsmNo AND CT.COMPANYID = @CurrentCompanyId AND CT.DATE >= @LastChangeDate AND CT.DATE = GUP.ENDDATE) A) B) SELECT DISTINCT LU.BILLDATE,   LAST6INTERNET,   LAST6VOICE,   LAST6SMS,   LAST6INTERNATIONAL,  LAST6ROAMINGINTERNET, LAST6ROAMINGVOICE,   TARIFFNAMES FROM Last6MonthsUsage LU LEFT JOIN Lines L ON LU.GSMNO = L.GSMNO AND LU.BILLDATE=L.BILLDATE WHERE LU.BILLDATE >= DATEADD(MONTH, -6, GETDATE()) ORDER BY BILLDATE ASC; ");

    /**
     * Lists the line's job orders since its first record in the current billing period and not
     * before its FIRSTSEEN. Each operation code maps to a text built with the tariff name. 'ask'
     * passes the IN filter but has no CASE branch, so its OPERATION is NULL. A sentinel
     * PROCESSTIME becomes '0', which getJobOrdersInfo maps to the integer 0; other times are
     * formatted with CONVERT style 120.
     */
    private final StringBuilder jobOrders = new StringBuilder("SELECT DISTINCT  CASE WHEN G.OPERATIONCODE = 'setOffline' THEN CONCAT('Offline olarak ', TA.NAME)  WHEN G.OPERATIONCODE = 'setOnline' THEN CONCAT('Online olarak ', TA.NAME)  WHEN G.OPERATIONCODE = 'cancelOnline' THEN CONCAT(TA.NAME, ' online olarak iptal.')  WHEN G.OPERATIONCODE = 'cancelOffline' THEN CONCAT(TA.NAME, ' offline olarak iptal.')  WHEN G.OPERATIONCODE = 'pass' THEN  'Talimat Yok' +  CASE  WHEN G.NOTES <> '' THEN ': ' + G.NOTES ELSE '' END END AS OPERATION,   G.DATETIME  AS DATETIME, CASE WHEN PROCESSTIME = '1900-01-01 00:00:00' THEN '0'  ELSE CONVERT(VARCHAR, PROCESSTIME, 120) END AS PROCESSTIME FROM AllGSMLines A WITH (NOLOCK)  LEFT JOIN BillingStartDate BSD ON BSD.GSMNO = A.GSMNO  LEFT JOIN GSMLogs G ON G.GSMNO = A.GSMNO  LEFT JOIN Tariffs TA ON TA.ID = G.OPERATIONDETAIL  WHERE OPERATIONCODE IN ('setOffline', 'setOnline', 'ask', 'cancelOnline', 'cancelOffline','pass')  AND G.DATETIME >= A.FIRSTSEEN  AND CONVERT(DATE, G.DATETIME) >= BSD.FirstRecordAfterBilling  AND G.GSMNO= :gsmNo ORDER BY DATETIME; ");
    /**
     * Per-date job-order rows for the graphs: one row per CurrentTariffs date since the billing
     * start. OPERATION and DATETIME are filled only on the date the order took effect, which is
     * PROCESSTIME when it is set and non-zero and DATETIME otherwise. The text ends after the
     * :gsmNo test, so each type fragment below adds its conditions with AND.
     */
    private final StringBuilder jobOrdersGraph = new StringBuilder("SELECT DISTINCT  CASE WHEN CU.DATE = FORMAT(CASE WHEN G.PROCESSTIME = 0 OR G.PROCESSTIME IS NULL THEN G.DATETIME ELSE G.PROCESSTIME END , 'yyyy-MM-dd')  THEN (CASE WHEN G.OPERATIONCODE = 'setOffline' THEN CONCAT('Offline olarak ', TA.NAME)  WHEN G.OPERATIONCODE = 'setOnline' THEN CONCAT('Online olarak ', TA.NAME)  WHEN G.OPERATIONCODE = 'cancelOnline' THEN CONCAT(TA.NAME, ' online olarak iptal.')  WHEN G.OPERATIONCODE = 'cancelOffline' THEN CONCAT(TA.NAME, ' offline olarak iptal.') END) END AS OPERATION,   CASE WHEN CU.DATE = FORMAT(CASE WHEN G.PROCESSTIME = 0 OR G.PROCESSTIME IS NULL THEN G.DATETIME ELSE G.PROCESSTIME END , 'yyyy-MM-dd') THEN CASE WHEN G.PROCESSTIME = 0 OR G.PROCESSTIME IS NULL THEN G.DATETIME ELSE G.PROCESSTIME END END AS DATETIME, CU.DATE FROM CurrentTariffs CU WITH (NOLOCK)  INNER JOIN AllGSMLines A WITH (NOLOCK) ON A.GSMNO = CU.GSMNO LEFT JOIN BillingStartDate BSD ON BSD.GSMNO = CU.GSMNO  LEFT JOIN GSMLogs G ON CU.GSMNO = A.GSMNO  LEFT JOIN Tariffs TA ON TA.ID = G.OPERATIONDETAIL   LEFT JOIN TariffDetails TD ON TA.ID = TD.TARIFFID  WHERE OPERATIONCODE IN ('setOffline', 'setOnline', 'ask', 'cancelOnline', 'cancelOffline')  AND G.DATETIME >= A.FIRSTSEEN  AND CU.[DATE] >= BSD.FirstRecordAfterBilling  AND G.GSMNO= :gsmNo ");
    /**
     * Type fragments appended inside each graph union part. TD.TYPE ranges 1-9, 10-19 and 20-29
     * pick call, internet and SMS details, and TYPE 110 picks the international ones. SCOPE 1 or 3
     * goes with the plain map keys and SCOPE 2 or 3 with the roaming keys, the same pairs that
     * getUnifiedQuery passes to buildCte.
     */
    private final StringBuilder jobOrdersCall = new StringBuilder(" AND TD.TYPE BETWEEN 1 AND 9 AND TD.SCOPE in (1,3)  ");
    private final StringBuilder jobOrdersInternet = new StringBuilder(" AND TD.TYPE BETWEEN 10 AND 19 AND TD.SCOPE in (1,3) ");
    private final StringBuilder jobOrdersSms = new StringBuilder(" AND TD.TYPE BETWEEN 20 AND 29 AND TD.SCOPE in (1,3) ");
    private final StringBuilder jobOrdersIntl = new StringBuilder(" AND TD.TYPE= 110 ");
    private final StringBuilder jobOrdersRoamingInternet = new StringBuilder(" AND TD.TYPE BETWEEN 10 AND 19 AND TD.SCOPE in (2,3) ");
    private final StringBuilder jobOrdersRoamingCall = new StringBuilder(" AND TD.TYPE BETWEEN 1 AND 9 AND TD.SCOPE in (2,3)  ");

    /**
     * Lists every snapshot date since the line's billing start. The travel label and DATETIME are
     * set only when the date falls inside a trip. BillingStartDate has a row only for :gsmNo, so
     * the WHERE comparison against its date drops rows of other lines, whose joined date is NULL.
     */
    private final StringBuilder travelsData = new StringBuilder(" SELECT DISTINCT CASE  WHEN CT.[DATE] BETWEEN T.STARTDATE AND T.ENDDATE " +
            " THEN CONCAT('Seyahatte: ', C.COUNTRYNAME) END  AS TRAVELS,   " +
            " CASE WHEN CT.[DATE] BETWEEN T.STARTDATE AND T.ENDDATE THEN CT.[DATE]  END AS DATETIME, CT.[DATE] " +
            "FROM CurrentTariffs CT WITH (NOLOCK)  LEFT JOIN BillingStartDate BSD ON BSD.GSMNO = ct.GSMNO " +
            " LEFT JOIN Travels T ON T.GSMNO = CT.GSMNO  LEFT JOIN Country C ON T.COUNTRYCODE = C.COUNTRYCODE " +
            " WHERE Ct.[DATE] >= BSD.FirstRecordAfterBilling ORDER BY CT.[DATE]; ");

    /**
     * Same DECLAREs and BillingStartDate CTE as billingStartDate. getUnifiedQuery starts with it
     * and appends the DU_ CTEs after it, separated by commas.
     */
    private final StringBuilder billingStartDateCTE = new StringBuilder("DECLARE @CurrentCompanyId INT = (SELECT TOP 1 COMPANYID FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = :gsmNo AND [DATE] <= GETDATE() ORDER BY [DATE] DESC); DECLARE @LastChangeDate DATETIME = ISNULL((SELECT TOP 1 [DATE] FROM CurrentTariffs WITH (NOLOCK) WHERE GSMNO = :gsmNo AND COMPANYID <> @CurrentCompanyId ORDER BY [DATE] DESC), '2020-01-01'); WITH BillingStartDate AS (SELECT CU.GSMNO, MIN(CU.[DATE]) AS FirstRecordAfterBilling, MAX(CU.[DATE]) AS LastRecordDate  FROM CurrentUsage CU JOIN Company C ON C.COMPANYID = CU.COMPANYID  WHERE CU.[DATE] >= CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)   ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY)) END AND GSMNO = :gsmNo AND CU.COMPANYID = @CurrentCompanyId AND DATE >= @LastChangeDate GROUP BY CU.GSMNO) ");

    /**
     * Runs the report query built by queryBuilder and maps each row to CurrentUsage. The user from
     * ContextManager supplies the locale for the period label and the id for the summary wording.
     * Columns that exist only under a flag are read behind that flag: NOTES with showNotes,
     * USAGESUMMARY with showUsageSummary, and EXPECTX* with a forecast window. The guard matters
     * because JDBC getObject on a column missing from the result throws SQLException.
     */
    @Override
    public List<CurrentUsage> getCurrentUsage(ResourceBundle bundle, CurrentUsageReportRequest request, final boolean showNotes, final boolean showUsageSummary) {
        final User user = ContextManager.get().getUser();
        // Built from the user's locale string and used only for the month abbreviations in the
        // period label.
        final Locale userLocale = new Locale(user.getLocale());

        final MapSqlParameterSource map = new MapSqlParameterSource();
        // Digits after the decimal point for the GB history strings; a missing value means 0.
        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        // Bound even when NULL, because the fragments that read :forestWindow are appended only
        // when it is non-null.
        map.addValue("forestWindow", request.getForecastWindow());
        // The notes subqueries test :forestWindowNotes = 0 for the no-window case, so a NULL
        // window is bound as 0.
        map.addValue("forestWindowNotes", Objects.isNull(request.getForecastWindow()) ? 0 : request.getForecastWindow());
        map.addValue("digit", digit);
        // Compared with USERID in usageSummary to pick the wording used for the caller's own line.
        map.addValue("userId", user.getUserId());

        // The SQL is rebuilt from the fragment fields and the request on every call.
        return jdbcTemplate.query(queryBuilder(request, bundle, showNotes, showUsageSummary).toString(), map, (resultSet, rowNum) -> {
            // STARTDATE and ENDDATE are read as text and parsed with LocalDate.parse, which
            // expects ISO yyyy-MM-dd text; a NULL column leaves the date null.
            final String startDateS = resultSet.getObject("STARTDATE") == null ? null : resultSet.getString("STARTDATE");
            LocalDate startDate = null;
            if (startDateS != null) {
                startDate = LocalDate.parse(startDateS);
            }

            final String endDateS = resultSet.getObject("ENDDATE") == null ? null : resultSet.getString("ENDDATE");

            LocalDate endDate = null;
            if (endDateS != null) {
                endDate = LocalDate.parse(endDateS);
            }

            // Both branches choose the same pattern, so only the locale changes the output,
            // through the month abbreviation.
            String datePattern;
            if (userLocale.getLanguage().equals("tr")) {
                datePattern = "dd MMM";
            } else {
                datePattern = "dd MMM";
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(datePattern, userLocale);

            String formattedStart = startDate != null ? startDate.format(formatter) : null;
            String formattedEnd = endDate != null ? endDate.format(formatter) : null;

            // The period needs both dates: a start on the 15th and an end on the 20th give '15
            // <month>-20 <month>' in the user's language. If either date is missing, the period is
            // null.
            String period = (formattedStart != null && formattedEnd != null) ? formattedStart + "-" + formattedEnd : null;

            final String gsmNo = resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO");

            // Used and left call, SMS and internet values are null when both used and left are
            // zero; getDouble returns 0 for SQL NULL, so a NULL left value counts as zero.
            // End-of-period projections show '-' when NULL, which happens when DAYCOUNT was 1.
            // Integer columns are checked with getObject before getInt, because getInt also
            // returns 0 for NULL.
            return CurrentUsage.builder()
                    .firstName(resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME"))
                    .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                    .gsmNo(gsmNo)
                    .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                    .userType(resultSet.getObject("USERTYPE") == null ? null : resultSet.getString("USERTYPE"))
                    .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                    .billDate(resultSet.getObject("BILLDATE") == null ? null : resultSet.getString("BILLDATE"))
                    .tariffPackages(resultSet.getObject("TARIFFPACKAGES") == null ? null : resultSet.getString("TARIFFPACKAGES"))
                    .period(period)
                    .notes(showNotes && resultSet.getObject("NOTES") != null ? resultSet.getString("NOTES") : null)
                    .domesticCall(resultSet.getObject("DOMESTICCALL") !=null && ( resultSet.getDouble("DOMESTICCALL") != 0 || resultSet.getDouble("LEFTDOMESTICCALL") != 0) ?
                            String.valueOf(resultSet.getInt("DOMESTICCALL")) : null)
                    .domesticSms(resultSet.getObject("DOMESTICSMS") !=null && ( resultSet.getDouble("DOMESTICSMS") != 0 || resultSet.getDouble("LEFTDOMESTICSMS") != 0) ?
                            String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") !=null && ( resultSet.getDouble("DOMESTICINTERNET") != 0 || resultSet.getDouble("LEFTDOMESTICINTERNET") != 0) ?
                            resultSet.getInt("DOMESTICINTERNET") : null)
                    .internationalVoice(resultSet.getObject("INTERNATIONALVOICE") == null ? null : String.valueOf(resultSet.getInt("INTERNATIONALVOICE")))
                    .leftDomesticCall(resultSet.getObject("LEFTDOMESTICCALL") != null && (resultSet.getDouble("DOMESTICCALL") != 0 || resultSet.getDouble("LEFTDOMESTICCALL") != 0) ?
                            String.valueOf(resultSet.getInt("LEFTDOMESTICCALL")) : null)
                    .leftDomesticInternet(resultSet.getObject("LEFTDOMESTICINTERNET") != null && (resultSet.getDouble("DOMESTICINTERNET") != 0 || resultSet.getDouble("LEFTDOMESTICINTERNET") != 0) ?
                            resultSet.getInt("LEFTDOMESTICINTERNET") : null)
                    .leftDomesticSms(resultSet.getObject("LEFTDOMESTICSMS") != null && (resultSet.getDouble("DOMESTICSMS") != 0 || resultSet.getDouble("LEFTDOMESTICSMS") != 0) ?
                            String.valueOf(resultSet.getInt("LEFTDOMESTICSMS")) : null)
                    .leftInternationalVoice(resultSet.getObject("LEFTINTERNATIONALVOICE") == null ? null : String.valueOf(resultSet.getInt("LEFTINTERNATIONALVOICE")))
                    .expectDomesticCall(resultSet.getObject("EXPECTDOMESTICCALL") == null ? null : String.valueOf(resultSet.getInt("EXPECTDOMESTICCALL")))
                    .expectDomesticSms(resultSet.getObject("EXPECTDOMESTICSMS") == null ? null : String.valueOf(resultSet.getInt("EXPECTDOMESTICSMS")))
                    .expectDomesticInternet(resultSet.getObject("EXPECTDOMESTICINTERNET") == null ? null : resultSet.getInt("EXPECTDOMESTICINTERNET"))
                    .expectInternationalVoice(resultSet.getObject("EXPECTINTERNATIONALVOICE") == null ? null : String.valueOf(resultSet.getInt("EXPECTINTERNATIONALVOICE")))
                    .expectXDomesticCall(!Objects.isNull(request.getForecastWindow()) && resultSet.getObject("EXPECTXDOMESTICCALL") != null ?
                            String.valueOf(resultSet.getInt("EXPECTXDOMESTICCALL")) : null)
                    .expectXDomesticSms(!Objects.isNull(request.getForecastWindow()) && resultSet.getObject("EXPECTXDOMESTICSMS") != null ?
                            String.valueOf(resultSet.getInt("EXPECTXDOMESTICSMS")) : null)
                    .expectXDomesticInternet(!Objects.isNull(request.getForecastWindow()) && resultSet.getObject("EXPECTXDOMESTICINTERNET") != null ?
                            resultSet.getInt("EXPECTXDOMESTICINTERNET") : null)
                    .expectXInternationalVoice(!Objects.isNull(request.getForecastWindow()) && resultSet.getObject("EXPECTXINTERNATIONALVOICE") != null ?
                            String.valueOf(resultSet.getInt("EXPECTXINTERNATIONALVOICE")) : null)
                    .dayCount(resultSet.getObject("DAYCOUNT") == null ? null : resultSet.getInt("DAYCOUNT"))
                    .leftDay(resultSet.getObject("LEFTDAY") == null ? null : resultSet.getInt("LEFTDAY"))
                    .overageCost(resultSet.getBigDecimal("OVERAGECOST") == null ? null : resultSet.getBigDecimal("OVERAGECOST"))
                    .lastDomesticCall(resultSet.getObject("LASTCALL") == null ? null : resultSet.getString("LASTCALL"))
                    .lastDomesticSms(resultSet.getObject("LASTSMS") == null ? null : resultSet.getString("LASTSMS"))
                    .lastDomesticInternet(resultSet.getObject("LASTINTERNET") == null ? null : resultSet.getString("LASTINTERNET"))
                    .lastInternationalVoice(resultSet.getObject("LASTINTERNATIONAL") == null ? null : resultSet.getString("LASTINTERNATIONAL"))
                    .endOfPeriodVoice(resultSet.getObject("ENDOFVOICE") == null ? "-" : String.valueOf(resultSet.getInt("ENDOFVOICE")))
                    .endOfPeriodInt(resultSet.getObject("ENDOFINT") == null ? "-" : resultSet.getInt("ENDOFINT"))
                    .endOfPeriodSms(resultSet.getObject("ENDOFSMS") == null ? "-" : String.valueOf(resultSet.getInt("ENDOFSMS")))
                    .endOfPeriodInternational(resultSet.getObject("ENDOFINTL") == null ? "-" : String.valueOf(resultSet.getInt("ENDOFINTL")))
                    .deltaDay(resultSet.getObject("DELTADAY") == null ? null : resultSet.getInt("DELTADAY"))
                    .deltaInt(resultSet.getObject("DELTAINT") == null ? null : resultSet.getInt("DELTAINT"))
                    .deltaSms(resultSet.getObject("DELTASMS") == null ? null : resultSet.getInt("DELTASMS"))
                    .deltaInternational(resultSet.getObject("DELTAINTL") == null ? null : resultSet.getInt("DELTAINTL"))
                    .deltaVoice(resultSet.getObject("DELTAVOICE") == null ? null : String.valueOf(resultSet.getInt("DELTAVOICE")))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .lastBillDate(resultSet.getString("BILLDATE") == null ? null : resultSet.getString("BILLDATE"))
                    .jobOrders(resultSet.getString("JOBORDERS") == null ? null : resultSet.getString("JOBORDERS"))
                    .usageSummary(showUsageSummary && resultSet.getObject("USAGESUMMARY") != null ? resultSet.getString("USAGESUMMARY") : null)
                    .bundleInternetSize(resultSet.getObject("BUNDLEINTSIZE") == null ? null : resultSet.getInt("BUNDLEINTSIZE"))
                    .tariffInternetSize(resultSet.getObject("INTSIZE") == null ? null : resultSet.getInt("INTSIZE"))
                    .tariffVoiceSize(resultSet.getObject("VOICESIZE") == null ? null : resultSet.getInt("VOICESIZE"))
                    .bundleSmsSize(resultSet.getObject("BUNDLESMSSIZE") == null ? null : resultSet.getInt("BUNDLESMSSIZE"))
                    .tariffSmsSize(resultSet.getObject("SMSSIZE") == null ? null : resultSet.getInt("SMSSIZE"))
                    .build();
        });
    }

    /**
     * Runs the list query from currentUsageList and maps the smaller column set it returns. Only
     * :forestWindowNotes and :userId are bound, because that query has no :forestWindow or :digit
     * placeholders. Notes and summary are read behind their flags for the same missing-column
     * reason as in getCurrentUsage.
     */
    @Override
    public List<CurrentUsage> getCurrentUsageList(ResourceBundle bundle, CurrentUsageReportRequest request, final boolean showNotes, final boolean showUsageSummary) {
        final User user = ContextManager.get().getUser();

        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("forestWindowNotes", Objects.isNull(request.getForecastWindow()) ? 0 : request.getForecastWindow());
        map.addValue("userId", user.getUserId());


        return jdbcTemplate.query(currentUsageList(request, bundle, showNotes, showUsageSummary).toString(), map, (resultSet, rowNum) -> {

            final String gsmNo = resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO");

            // Only columns that the list query's outer level selects are read here; reading any
            // other would fail on the result set.
            return CurrentUsage.builder()
                    .firstName(resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME"))
                    .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                    .gsmNo(gsmNo)
                    .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                    .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                    .tariffPackages(resultSet.getObject("TARIFFPACKAGES") == null ? null : resultSet.getString("TARIFFPACKAGES"))
                    .notes(showNotes && resultSet.getObject("NOTES") != null ? resultSet.getString("NOTES") : null)
                    .domesticCall(resultSet.getObject("DOMESTICCALL") !=null && ( resultSet.getDouble("DOMESTICCALL") != 0 || resultSet.getDouble("LEFTDOMESTICCALL") != 0) ?
                            String.valueOf(resultSet.getInt("DOMESTICCALL")) : null)
                    .domesticSms(resultSet.getObject("DOMESTICSMS") !=null && ( resultSet.getDouble("DOMESTICSMS") != 0 || resultSet.getDouble("LEFTDOMESTICSMS") != 0) ?
                            String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") !=null && ( resultSet.getDouble("DOMESTICINTERNET") != 0 || resultSet.getDouble("LEFTDOMESTICINTERNET") != 0) ?
                            resultSet.getInt("DOMESTICINTERNET") : null)
                    .leftDomesticCall(resultSet.getObject("LEFTDOMESTICCALL") != null && (resultSet.getDouble("DOMESTICCALL") != 0 || resultSet.getDouble("LEFTDOMESTICCALL") != 0) ?
                            String.valueOf(resultSet.getInt("LEFTDOMESTICCALL")) : null)
                    .leftDomesticInternet(resultSet.getObject("LEFTDOMESTICINTERNET") != null && (resultSet.getDouble("DOMESTICINTERNET") != 0 || resultSet.getDouble("LEFTDOMESTICINTERNET") != 0) ?
                            resultSet.getInt("LEFTDOMESTICINTERNET") : null)
                    .leftDomesticSms(resultSet.getObject("LEFTDOMESTICSMS") != null && (resultSet.getDouble("DOMESTICSMS") != 0 || resultSet.getDouble("LEFTDOMESTICSMS") != 0) ?
                            String.valueOf(resultSet.getInt("LEFTDOMESTICSMS")) : null)
                    .rCount(resultSet.getLong("RCOUNT"))
                    .lastBillDate(resultSet.getString("BILLDATE") == null ? null : resultSet.getString("BILLDATE"))
                    .jobOrders(resultSet.getString("JOBORDERS") == null ? null : resultSet.getString("JOBORDERS"))
                    .usageSummary(showUsageSummary && resultSet.getObject("USAGESUMMARY") != null ? resultSet.getString("USAGESUMMARY") : null)
                    .build();
        });

    }

    /**
     * Runs the single-number query and maps its rows into CurrentUsageResponse. Internet values go
     * through ReportUtility with the request's data unit and 0 decimals, and calls go through
     * Formatter with 0 digits; both are then parsed with Integer.valueOf, so those helpers must
     * return plain integer text here. Expectations show '-' when non-zero without a forecast
     * window, and null when zero or NULL. A zero overage cost maps to null.
     */
    @Override
    public List<CurrentUsageResponse> getCurrentUsageByNumber(ResourceBundle bundle, CurrentUsageReportRequest request,
                                                              String gsmNo) {

        final MapSqlParameterSource map = new MapSqlParameterSource();
        // Bound even when NULL, because the SQL then falls back through ISNULL(:forestWindow,
        // LEFTDAY).
        map.addValue("forestWindow", request.getForecastWindow());
        map.addValue("forestWindowNotes", Objects.isNull(request.getForecastWindow()) ? 0 : request.getForecastWindow());
        // The query text holds the :gsmNo placeholder, and the number itself is supplied only
        // through this binding.
        map.addValue("gsmNo", gsmNo);

        return jdbcTemplate.query(currentUsageQueryByGsmNo(bundle, gsmNo).toString(), map, (resultSet, rowNum) -> {
            // Fixed 0 decimals for the Formatter calls below.
            Integer digit = 0;
            // lineNotes is always null in this mapping; user and travel notes come from USERNOTES
            // and the TRAVELNOTES JSON text.
            return CurrentUsageResponse.builder().firstName(resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME"))
                    .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getInt("LINETYPE"))
                    .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                    .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                    .userNotes(resultSet.getObject("USERNOTES") != null ? resultSet.getString("USERNOTES") : null)
                    .travelNotes(resultSet.getObject("TRAVELNOTES") != null ? resultSet.getString("TRAVELNOTES") : null)
                    .nextBillDate(resultSet.getObject("NEXTBILLDATE") != null ? resultSet.getString("NEXTBILLDATE") : null)
                    .daysLeft(resultSet.getObject("LEFTDAY") != null ? resultSet.getString("LEFTDAY") : null)
                    .permanentTariff(resultSet.getObject("PERMANENTTARIFF") != null ? resultSet.getString("PERMANENTTARIFF") : null)
                    .lineNotes(null)
                    .domesticCall(resultSet.getObject("DOMESTICCALL") !=null && ( resultSet.getDouble("DOMESTICCALL") != 0 || resultSet.getDouble("LEFTDOMESTICCALL") != 0) ?
                            Integer.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DOMESTICCALL")), digit)) : null)
                    .domesticSms(resultSet.getObject("DOMESTICSMS") !=null && ( resultSet.getDouble("DOMESTICSMS") != 0 || resultSet.getDouble("LEFTDOMESTICSMS") != 0) ?
                            resultSet.getInt("DOMESTICSMS") : null)
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") !=null && ( resultSet.getDouble("DOMESTICINTERNET") != 0 || resultSet.getDouble("LEFTDOMESTICINTERNET") != 0) ?
                            Integer.valueOf(ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(), 0)) : null)
                    .internationalVoice(resultSet.getObject("INTERNATIONALVOICE") == null ? null :
                            Integer.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("INTERNATIONALVOICE")), digit)))
                    .leftDomesticCall(resultSet.getObject("LEFTDOMESTICCALL") != null && (resultSet.getDouble("DOMESTICCALL") != 0 || resultSet.getDouble("LEFTDOMESTICCALL") != 0) ?
                            String.valueOf(resultSet.getInt("LEFTDOMESTICCALL")) : null)
                    .leftDomesticInternet(resultSet.getObject("LEFTDOMESTICINTERNET") != null && (resultSet.getDouble("DOMESTICINTERNET") != 0 || resultSet.getDouble("LEFTDOMESTICINTERNET") != 0) ?
                            ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("LEFTDOMESTICINTERNET"), request.getDataUnit(), 0) : null)
                    .leftDomesticSms(resultSet.getObject("LEFTDOMESTICSMS") != null && (resultSet.getDouble("DOMESTICSMS") != 0 || resultSet.getDouble("LEFTDOMESTICSMS") != 0) ?
                            String.valueOf(resultSet.getInt("LEFTDOMESTICSMS")) : null)
                    .leftInternationalVoice(resultSet.getObject("LEFTINTERNATIONALVOICE") != null && resultSet.getDouble("LEFTINTERNATIONALVOICE") != 0 ?
                            String.valueOf(resultSet.getInt("LEFTINTERNATIONALVOICE")) : null)
                    .expectDomesticCall(resultSet.getObject("EXPECTDOMESTICCALL") != null && resultSet.getDouble("EXPECTDOMESTICCALL") != 0 ?
                            Objects.nonNull(request.getForecastWindow()) ? String.valueOf(resultSet.getInt("EXPECTDOMESTICCALL")) : "-" : null)
                    .expectDomesticSms(resultSet.getObject("EXPECTDOMESTICSMS") != null && resultSet.getDouble("EXPECTDOMESTICSMS") != 0 ?
                            Objects.nonNull(request.getForecastWindow()) ? String.valueOf(resultSet.getInt("EXPECTDOMESTICSMS")) : "-" : null)
                    .expectDomesticInternet(resultSet.getObject("EXPECTDOMESTICINTERNET") != null && resultSet.getDouble("EXPECTDOMESTICINTERNET") != 0 ?
                            Objects.nonNull(request.getForecastWindow()) ? ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("EXPECTDOMESTICINTERNET"), request.getDataUnit(), 0) : "-" : null)
                    .expectInternationalVoice(resultSet.getObject("EXPECTINTERNATIONALVOICE") != null && resultSet.getDouble("EXPECTINTERNATIONALVOICE") != 0 ?
                            Objects.nonNull(request.getForecastWindow()) ? String.valueOf(resultSet.getInt("EXPECTINTERNATIONALVOICE")) : "-" : null)
                    .endOfDomesticCall(resultSet.getObject("ENDOFDOMESTICCALL") != null && resultSet.getDouble("ENDOFDOMESTICCALL") != 0 ?
                            String.valueOf(resultSet.getInt("ENDOFDOMESTICCALL")) : null)
                    .endOfDomesticSms(resultSet.getObject("ENDOFDOMESTICSMS") != null && resultSet.getDouble("ENDOFDOMESTICSMS") != 0 ?
                            String.valueOf(resultSet.getInt("ENDOFDOMESTICSMS")) : null)
                    .endOfDomesticInternet(resultSet.getObject("ENDOFDOMESTICINTERNET") != null && resultSet.getDouble("ENDOFDOMESTICINTERNET") != 0 ?
                            ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("ENDOFDOMESTICINTERNET"), request.getDataUnit(), 0) : null)
                    .endOfInternationalVoice(resultSet.getObject("ENDOFINTERNATIONALVOICE") != null && resultSet.getDouble("ENDOFINTERNATIONALVOICE") != 0 ?
                            String.valueOf(resultSet.getInt("ENDOFINTERNATIONALVOICE")) : null)
                    .overageCost(resultSet.getBigDecimal("OVERAGECOST") != null && resultSet.getBigDecimal("OVERAGECOST").compareTo(BigDecimal.ZERO) != 0 ?
                            resultSet.getBigDecimal("OVERAGECOST") : null)
                    .build();
        });

    }

    /**
     * Runs the unified graph query for one line and groups the rows into six lists, keyed by the
     * USAGETYPE literal that each UNION part writes. A row carries amounts only in its own type's
     * columns; the other columns come back NULL from CAST(NULL AS FLOAT) and stay null.
     */
    @Override
    public Map<String, List<CurrentUsageResponse>> getAllCurrentUsageGraphs(CurrentUsageReportRequest request,
                                                                            String gsmNo) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("gsmNo", gsmNo);

        // The extractor walks the whole result set itself, so each call builds and returns its own
        // map.
        return jdbcTemplate.query(getUnifiedQuery(), map, rs -> {
            // These keys must match the mapKey arguments in getUnifiedQuery, because the loop
            // calls get(usageType).add without a check; a UNION part whose key is missing here
            // would throw NullPointerException. Pre-filling also gives empty lists for types with
            // no rows.
            Map<String, List<CurrentUsageResponse>> resultMap = new HashMap<>();
            resultMap.put("currentGraphsCall", new ArrayList<>());
            resultMap.put("currentGraphsInternet", new ArrayList<>());
            resultMap.put("currentGraphsSms", new ArrayList<>());
            resultMap.put("currentGraphsInternational", new ArrayList<>());
            resultMap.put("currentGraphsRoamingInternet", new ArrayList<>());
            resultMap.put("currentGraphsRoamingCall", new ArrayList<>());
            // Amounts are rounded to whole units through the helpers below.
            Integer digit = 0;

            while (rs.next()) {
                String usageType = rs.getString("USAGETYPE");

                // getObject is checked first because getDouble would turn NULL into 0.0, while the
                // builder needs null for the other types' columns.
                Double domesticCall    = rs.getObject("DOMESTICCALL") != null ? rs.getDouble("DOMESTICCALL") : null;
                Double domesticInternet = rs.getObject("DOMESTICINTERNET") != null ? rs.getDouble("DOMESTICINTERNET") : null;
                Double domesticSms     = rs.getObject("DOMESTICSMS") != null ? rs.getDouble("DOMESTICSMS") : null;
                Double intlVoice       = rs.getObject("INTERNATIONALVOICE") != null ? rs.getDouble("INTERNATIONALVOICE") : null;
                Double leftRoamInternet = rs.getObject("LEFTAMOUNTINTERNET") != null ? rs.getDouble("LEFTAMOUNTINTERNET") : null;
                Double leftRoamCall    = rs.getObject("LEFTAMOUNTCALL") != null ? rs.getDouble("LEFTAMOUNTCALL") : null;
                CurrentUsageResponse response = CurrentUsageResponse.builder()
                        .date(rs.getString("DATE"))
                        .tariffName(rs.getString("TARIFFNAME"))
                        .totalUsage(rs.getObject("TOTALUSAGE") == null ? null : rs.getInt("TOTALUSAGE"))
                        .offset(rs.getObject("OFFSETAMOUNT") == null ? null : rs.getInt("OFFSETAMOUNT"))
                        .rollover(rs.getObject("ROLLOVER") == null ? null : rs.getInt("ROLLOVER"))
                        .status(rs.getObject("STATUS") == null ? null : rs.getInt("STATUS"))
                        .domesticCall(domesticCall == null ? null :
                                Integer.valueOf(Formatter.formatFloatingPoint(String.valueOf(domesticCall), digit)))
                        .domesticInternet(domesticInternet == null  ? null :
                                Integer.valueOf((ReportUtility.readableInternetSizeForMbDefault(domesticInternet, request.getDataUnit(), digit))))
                        .domesticSms(domesticSms == null ? null : domesticSms.intValue())
                        .internationalVoice(intlVoice == null ? null :
                                Integer.valueOf(Formatter.formatFloatingPoint(String.valueOf(intlVoice), digit)))
                        .leftRoamingInternet(leftRoamInternet == null ? null :  ReportUtility.readableInternetSizeForMbDefault(leftRoamInternet, request.getDataUnit(), digit))
                        .leftRoamingCall(leftRoamCall == null ? null : Formatter.formatFloatingPoint(String.valueOf(leftRoamCall), digit))
                        .build();

                // Rows arrive ordered by USAGETYPE, date and tariff name, so each list keeps that
                // order.
                resultMap.get(usageType).add(response);
            }
            return resultMap;
        });
    }

    /**
     * Runs the unified job-order graph query and splits the rows by USAGETYPE into six lists. The
     * map is created per call, before the query runs, and the extractor returns it.
     */
    @Override
    public Map<String, List<CurrentUsageResponse>> getAllJobOrdersInfoGraphs(CurrentUsageReportRequest request, String gsmNo) {


        Map<String, List<CurrentUsageResponse>> resultMap = new HashMap<>();
        resultMap.put("jobOrdersCall", new ArrayList<>());
        resultMap.put("jobOrdersInternet", new ArrayList<>());
        resultMap.put("jobOrdersSms", new ArrayList<>());
        resultMap.put("jobOrdersInternational", new ArrayList<>());
        resultMap.put("jobOrdersRoamingInternet", new ArrayList<>());
        resultMap.put("jobOrdersRoamingCall", new ArrayList<>());

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("gsmNo", gsmNo);

        return jdbcTemplate.query(getUnifiedJobOrdersQuery(), map, rs -> {
            while (rs.next()) {
                String usageType = rs.getString("USAGETYPE");
                CurrentUsageResponse response = CurrentUsageResponse.builder()
                        .date(rs.getObject("DATE") == null ? null : rs.getString("DATE"))
                        .dateTime(rs.getObject("DATETIME") == null ? null : rs.getString("DATETIME"))
                        .tooltip(rs.getObject("OPERATION") == null ? null : rs.getString("OPERATION"))
                        .build();

                // Rows with a USAGETYPE that has no pre-filled list are skipped.
                if (resultMap.containsKey(usageType)) {
                    resultMap.get(usageType).add(response);
                }
            }
            return resultMap;
        });
    }

    /**
     * Maps the six-month history rows, one per month offset, ordered by ascending bill date. The
     * projected month has NULL values unless its period already covers more than 7 days. Voice and
     * international are rounded with 0 digits, internet values are converted to the request's data
     * unit, and all are parsed back with Integer.valueOf.
     */
    @Override
    public List<CurrentUsageResponse> getLinesUsageGraphs(CurrentUsageReportRequest request, String gsmNo) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("gsmNo", gsmNo);

        return jdbcTemplate.query(linesUsageGraphQuery().toString(), map, (resultSet, rowNum) ->
                CurrentUsageResponse.builder()
                        .date(resultSet.getObject("BILLDATE") == null ? null : resultSet.getString("BILLDATE"))
                        .domesticCall(resultSet.getObject("LAST6VOICE") == null ? null :
                                Integer.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("LAST6VOICE")), 0)))
                        .domesticSms(resultSet.getObject("LAST6SMS") == null ? null : resultSet.getInt("LAST6SMS"))
                        .domesticInternet(resultSet.getObject("LAST6INTERNET") == null ? null :
                                Integer.valueOf(ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("LAST6INTERNET"), request.getDataUnit(), 0)))
                        .internationalVoice(resultSet.getObject("LAST6INTERNATIONAL") == null ? null :
                                Integer.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("LAST6INTERNATIONAL")), 0)))
                        .roamingCall(resultSet.getObject("LAST6ROAMINGVOICE") == null ? null :
                                Integer.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("LAST6ROAMINGVOICE")), 0)))
                        .roamingInternet(resultSet.getObject("LAST6ROAMINGINTERNET") == null ? null :
                                Integer.valueOf(ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("LAST6ROAMINGINTERNET"), request.getDataUnit(), 0)))
                        .tariffs(resultSet.getObject("TARIFFNAMES") == null ? null : resultSet.getString("TARIFFNAMES"))
                        .build());
    }

    /**
     * Returns the line's job orders since its billing start, ordered by log time. PROCESSTIME text
     * '0' becomes the integer 0, and any other value is passed on as the raw column object.
     */
    @Override
    public List<CurrentUsageResponse> getJobOrdersInfo(String gsmNo) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("gsmNo", gsmNo);

        return jdbcTemplate.query(jobOrdersQuery().toString(), map, (resultSet, rowNum) ->
                CurrentUsageResponse.builder()
                        .dateTime(resultSet.getObject("DATETIME") == null ? null : resultSet.getString("DATETIME"))
                        .operation(resultSet.getObject("OPERATION") == null ? null : resultSet.getString("OPERATION"))
                        .processTime(resultSet.getObject("PROCESSTIME") == null ? null : resultSet.getString("PROCESSTIME").equals("0") ?
                                0 : resultSet.getObject("PROCESSTIME"))
                        .build());
    }

    /**
     * Returns timeline rows for one line: every snapshot date since the billing start, with
     * TRAVELS and DATETIME set only on dates inside a trip.
     */
    @Override
    public List<CurrentUsageResponse> getTravelsInfo(String gsmNo) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("gsmNo", gsmNo);

        return jdbcTemplate.query(travelsDataQuery().toString(), map, (resultSet, rowNum) ->
                CurrentUsageResponse.builder()
                        .date(resultSet.getObject("DATE") == null ? null : resultSet.getString("DATE"))
                        .dateTime(resultSet.getObject("DATETIME") == null ? null : resultSet.getString("DATETIME"))
                        .tooltip(resultSet.getObject("TRAVELS") == null ? null : resultSet.getString("TRAVELS"))
                        .build());
    }


    /**
     * Returns the bill day of each company found among the ids, one value per matching company.
     * Duplicate ids do not repeat rows, an id with no company adds nothing, and the row order is
     * whatever the database returns.
     */
    @Override
    public List<Integer> findTcellBillDaysByCompanyIds(List<Integer> companyIds) {
        // The Integer ids are written into the IN list as decimal text, so 3 and 8 give IN (3,8).
        // No named parameters are used, which is why the parameter source is empty.
        String sql = "SELECT TCELLBILLDAY FROM Company WHERE COMPANYID IN (" +
                companyIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";

        // queryForList with Integer.class maps the single column of each row to an Integer.
        return jdbcTemplate.queryForList(sql, new MapSqlParameterSource(), Integer.class);
    }

    /**
     * This method constructs the SQL query for fetching current usage information based on the provided request parameters.
     *
     * @param request         The request containing filters and sorting options.
     * @param bundle          The ResourceBundle for localization.
     * @param showNotes       Whether to include notes in the query.
     * @param showUsageSummary Whether to include usage summary in the query.
     * @return                A StringBuilder containing the constructed SQL query.
     */
    private StringBuilder queryBuilder(CurrentUsageReportRequest request, ResourceBundle bundle, final boolean showNotes, final boolean showUsageSummary) {
        // The filter object supplies the request's WHERE conditions for the inner level and the
        // end-of-usage conditions applied after the middle level.
        CurrentUsageReportFilter filter = new CurrentUsageReportFilter();

        String filterCurrent = filter.getWhereClause(request, true).toString();

        // Copy of the shared field, so the company filters are appended to this copy and the
        // field's text stays the same for later calls.
        final StringBuilder dataRecency2 = new StringBuilder(firstWhereClauseDataRecency2);

        // Appends company conditions inside the still-open recency subquery; the result tells
        // clauseCompanySrc whether a company condition was already written.
        boolean companyIdFilter = CurrentUsageReportFilter.clauseCompanies(request, dataRecency2, true);

        // Adds the company-source condition to the same open subquery.
        CurrentUsageReportFilter.clauseCompanySrc(request, dataRecency2, companyIdFilter);

        // Closes the recency subquery only after the company filters, which must sit inside it.
        dataRecency2.append(secondWhereClauseDataRecency2);

        final StringBuilder result = new StringBuilder();
        // A leading '-' marks descending order, and tempSort holds the bare key, so '-gsmNo' gives
        // 'gsmNo'. sort() later calls startsWith on the original value, so the request needs a
        // non-null sort by then.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Appends the levels from outer to inner in a fixed order, because each fragment opens a
        // derived table or continues a column list that the next one completes. Conditional
        // fragments come in pairs across levels: forecast-window columns in the outer and middle
        // levels, and notes columns in all three levels plus their joins. The data unit picks the
        // GB, KB or default MB history strings. Data recency 2 swaps in the dataRecency2 text, and
        // recency 3 or status 3 drop the today-only default.
        result.append(rankedDates).append(usagePeriod)
                .append(selectAll)
                .append(selectDistinct)
                .append(selectBeginQuery)
                .append(Objects.nonNull(request.getForecastWindow()) ? selectBeginExpectXDay : "")
                .append(showNotes ? selectNotesColumn : "")
                .append(showUsageSummary ? usageSummary : "")
                .append(selectQuery)
                .append(Objects.nonNull(request.getForecastWindow()) ? selectExpectXDayQuery : "")
                .append(showNotes ? travelNotesContent : "")
                .append(selectUpperQuery)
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
                .append(showNotes ? innerNotes : "")
                .append(selectQuery2)
                .append(Objects.nonNull(request.getDataUnit()) && request.getDataUnit().equals("GB") ? linesUsageColumnsGB :
                        Objects.nonNull(request.getDataUnit()) && request.getDataUnit().equals("KB") ? linesUsageColumnsKB : linesUsageColumnsMB)
                .append(queryFrom)
                .append(showNotes ? allGSMLinesJoin : "")
                .append(showNotes ? outerApplyNotes : "")
                .append(Objects.nonNull(request.getTariffValues()) ? linesJoin : "")
                .append(whereClause)
                .append(Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(2) ? dataRecency2 :
                        Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(3) ? "" :
                                Objects.nonNull(request.getStatus()) && request.getStatus() == 3 ? "" : whereClauseDataRecency)
                .append(filterCurrent)
                .append(CurrentUsageUtility.innerUnitMinMaxValueFilterWhereClause(request));

        // notesColumn must follow groupingBy directly because it extends that GROUP BY list.
        result.append(groupingBy)
                .append(showNotes ? notesColumn : "");

        // The end-of-usage and outer min/max conditions apply after grouping, so they can test the
        // projected and renamed columns.
        result.append(closeGroupingBy)
                .append(filter.getWhereClauseEndOfUsage(request).toString())
                .append(CurrentUsageUtility.outerUnitMinMaxValueFilterWhereClause(request))
                .append(" ) C ");

        // ORDER BY goes on the outermost level, just before OFFSET/FETCH, which SQL Server accepts
        // only after an ORDER BY.
        sort(request, result, tempSort);

        long maxPage = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
                && request.getPerPage() * request.getPage() > request.getTop();

        // The offset and fetch counts are computed by ReportHelper from the request.
        result.append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        // Logs the full SQL at debug level.
        this.getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * This method constructs the SQL query for fetching a list of current usage information based on the provided request parameters.
     * It includes filters, sorting options, and pagination settings.
     *
     * @param request         The request containing filters, sorting options, and pagination settings.
     * @param bundle          The ResourceBundle for localization.
     * @param showNotes       Whether to include notes in the query.
     * @param showUsageSummary Whether to include usage summary in the query.
     * @return                A StringBuilder containing the constructed SQL query.
     */
    private StringBuilder currentUsageList(CurrentUsageReportRequest request, ResourceBundle bundle, final boolean showNotes, final boolean showUsageSummary) {
        CurrentUsageReportFilter filter = new CurrentUsageReportFilter();

        String filterCurrent = filter.getWhereClause(request, true).toString();

        final StringBuilder dataRecency2 = new StringBuilder(firstWhereClauseDataRecency2);

        boolean companyIdFilter = CurrentUsageReportFilter.clauseCompanies(request, dataRecency2, true);

        CurrentUsageReportFilter.clauseCompanySrc(request, dataRecency2, companyIdFilter);

        dataRecency2.append(secondWhereClauseDataRecency2);

        final StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Row count for TOP: the request's top when it is set, otherwise every row up to the end
        // of the requested page. For example, 20 per page on page 3 gives TOP 60, and OFFSET/FETCH
        // then cuts the page out of those rows.
        int rowCount = Objects.nonNull(request.getTop()) ? request.getTop() : request.getPerPage() * request.getPage();
        // Follows the same fragment-pairing rules as queryBuilder, but with the list levels, no
        // forecast-window columns and the list min/max filter. The row count is written into the
        // text right after TOP.
        result.append(rankedDates).append(currentListBegin).append(rowCount)
                .append(currentListCont)
                .append(showNotes ? selectNotesColumn : "")
                .append(showUsageSummary ? usageSummary : "")
                .append(currentList)
                .append(showNotes ? travelNotesContent : "")
                .append(currentListInner)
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
                .append(showNotes ? innerNotes : "")
                .append(currentListInnerInner)
                .append(showNotes ? allGSMLinesJoin : "")
                .append(showNotes ? outerApplyNotes : "")
                .append(Objects.nonNull(request.getTariffValues()) ? linesJoin : "")
                .append(whereClause)
                .append(Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(2) ? dataRecency2 :
                        Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(3) ? "" :
                                Objects.nonNull(request.getStatus()) && request.getStatus() == 3 ? "" : whereClauseDataRecency)
                .append(filterCurrent)
                .append(CurrentUsageUtility.listUnitMinMaxValueFilterWhereClause(request));

        // Closes both the inner and middle levels, then adds the end-of-usage conditions to the
        // TOP level.
        result.append(closeGroupingByList)
                .append(filter.getWhereClauseEndOfUsage(request).toString());

        // This first ORDER BY belongs to the TOP level and decides which rows TOP keeps; SQL
        // Server allows it inside the derived table because TOP is present.
        sortList(request, result, tempSort);
        // Closes the TOP level as C before the second ORDER BY.
        result.append(" ) C ");
        // This second ORDER BY orders the outer level for OFFSET/FETCH, which needs its own ORDER
        // BY.
        sortList(request, result, tempSort);

        long maxPage = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
                && request.getPerPage() * request.getPage() > request.getTop();

        result.append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        this.getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * This method constructs the SQL query for fetching current usage information based on the provided GSM number.
     * The GSM number is bound as the :gsmNo parameter.
     *
     * @param bundle  The ResourceBundle for localization.
     * @param gsmNo   The GSM number for which the current usage is to be fetched.
     * @return        A StringBuilder containing the constructed SQL query.
     */
    private StringBuilder currentUsageQueryByGsmNo(ResourceBundle bundle, String gsmNo) {
        final StringBuilder result = new StringBuilder();

        // The order matters: BaseData's FROM ends at CT.GSMNO =, the placeholder goes there, and
        // currentUsagesByGsmNoGet starts with the parenthesis that closes BaseData. The gsmNo
        // argument is bound by the caller rather than written into the text.
        result.append(currentUsagesByGsmno).append(currentUsagesByGsmNoFrom).append(":gsmNo").append(currentUsagesByGsmNoGet);
        this.getLogger().debug("QUERYUSAGE:: " + result);
        return result;
    }

    /**
     * This method constructs a unified SQL query for fetching current usage information based on the provided GSM number.
     * It includes multiple Common Table Expressions (CTEs) and a final SELECT statement to retrieve the data.
     *
     * @return The constructed SQL query as a String.
     */
    private String getUnifiedQuery() {
        StringBuilder result = new StringBuilder();

        // Begins with the DECLAREs and the BillingStartDate CTE; each DU_ CTE then follows after a
        // comma in the same WITH.
        result.append(billingStartDateCTE);
        // Each call names a DU_ CTE with its scope and type conditions. The name must match the
        // typeName given to buildSelect below, which reads DU_ plus that name.
        result.append(", ").append(buildCte("call", "TD.SCOPE in (1,3)", "TD.TYPE BETWEEN 1 AND 9"));
        result.append(", ").append(buildCte("internet", "TD.SCOPE in (1,3)","TD.TYPE BETWEEN 10 AND 19"));
        result.append(", ").append(buildCte("sms", "TD.SCOPE in (1,3)", "TD.TYPE BETWEEN 20 AND 29"));
        // International has no scope filter, and buildCte drops the scope condition when it
        // receives null.
        result.append(", ").append(buildCte("international", null, "TD.TYPE = 110"));
        result.append(", ").append(buildCte("roamingInternet", "TD.SCOPE in (2,3)",  "TD.TYPE BETWEEN 10 AND 19"));
        result.append(", ").append(buildCte("roamingCall", "TD.SCOPE in (2,3)", "TD.TYPE BETWEEN 1 AND 9"));

        // Six UNION ALL parts, each writing its mapKey as USAGETYPE. buildSelect gives every part
        // the same columns in the same order, which UNION ALL requires.
        result.append(" SELECT * FROM (");
            result.append(buildSelect("call", "currentGraphsCall", "TOTALUSAGEVOICE", "DOMESTICCALL", null)).append(" UNION ALL ");
            result.append(buildSelect("internet", "currentGraphsInternet", "TOTALUSAGEINT", "DOMESTICINTERNET", null)).append(" UNION ALL ");
            result.append(buildSelect("sms", "currentGraphsSms", "TOTALUSAGESMS", "DOMESTICSMS", null)).append(" UNION ALL ");
            result.append(buildSelect("international", "currentGraphsInternational", "TOTALUSAGEINTL", "INTERNATIONALVOICE", null)).append(" UNION ALL ");
            // The roaming parts also fill a left-amount column: roaming internet puts LEFTAMOUNT
            // into LEFTAMOUNTINTERNET, and roaming call puts it into LEFTAMOUNTCALL.
            result.append(buildSelect("roamingInternet", "currentGraphsRoamingInternet", "TOTALUSAGEINT", "DOMESTICINTERNET", "LEFTAMOUNTINTERNET")).append(" UNION ALL ");
            result.append(buildSelect("roamingCall", "currentGraphsRoamingCall", "TOTALUSAGEVOICE", "DOMESTICCALL", "LEFTAMOUNTCALL"));
        result.append(") AS FinalResult ");
        // Orders by type, then date, then tariff name; the row callback keeps this order within
        // each list.
        result.append("ORDER BY USAGETYPE, CAST([DATE] AS DATE) ASC, TARIFFNAME ASC;");

    return result.toString();
}

    /**
     * This method constructs a Common Table Expression (CTE) for a specific usage type.
     *
     * @param typeName      The name of the usage type.
     * @param scopeFilter   The scope filter condition.
     * @param typeFilter    The type filter condition.
     * @return              The constructed CTE as a String.
     */
    private String buildCte(String typeName, String scopeFilter, String typeFilter) {
        // A null or empty scope filter adds nothing; otherwise it is joined to the WHERE clause
        // with AND.
        String scopeCondition = (scopeFilter != null && !scopeFilter.isEmpty()) ? " AND " + scopeFilter + " " : "";
        // Groups rows by date and display tariff name; the name is the Tariffs name when TARIFFID
        // is positive, else DISPLAYNAME or DAILYUSAGEITEM. OFFSETAMOUNT, USEDAMOUNT and LEFTAMOUNT
        // are in the GROUP BY, so two packages of one tariff with different amounts stay as two
        // rows and PACKAGE_COUNT is 2. USAGE_AMOUNT is used minus offset, and TOTALS is used plus
        // left minus offset. OFFSETAMOUNT and ROLLOVER are kept only on the billing-start date and
        // are NULL on other dates.
        return "DU_" + typeName + " AS (" +
                "SELECT Cu.[DATE], CU.GSMNO, SUM(USEDAMOUNT - OFFSETAMOUNT) AS USAGE_AMOUNT, " +
                " CASE WHEN TD.TARIFFID > 0 THEN T.NAME ELSE ISNULL(TD.DISPLAYNAME,TD.DAILYUSAGEITEM) END AS TARIFFNAME, (USEDAMOUNT + LEFTAMOUNT -OFFSETAMOUNT) AS TOTALS, " +
                " COUNT(*) OVER (PARTITION BY CU.[DATE], CASE WHEN TD.TARIFFID > 0 THEN T.NAME ELSE ISNULL(TD.DISPLAYNAME, TD.DAILYUSAGEITEM) END) AS PACKAGE_COUNT, " +
                " CASE WHEN Cu.[DATE] = BSD.FirstRecordAfterBilling THEN FIRST_VALUE(OFFSETAMOUNT) OVER (PARTITION BY DATE, " +
                "CASE WHEN TD.TARIFFID > 0 THEN T.NAME ELSE ISNULL(TD.DISPLAYNAME, TD.DAILYUSAGEITEM) END ORDER BY Cu.[DATE] ASC) END AS OFFSETAMOUNT, " +
                " CASE WHEN Cu.[DATE] = BSD.FirstRecordAfterBilling THEN FIRST_VALUE(USEDAMOUNT + LEFTAMOUNT - OFFSETAMOUNT) OVER (PARTITION BY DATE, " +
                "CASE WHEN TD.TARIFFID > 0 THEN T.NAME ELSE ISNULL(TD.DISPLAYNAME, TD.DAILYUSAGEITEM) END ORDER BY Cu.[DATE] ASC) END AS ROLLOVER, LastRecordDate, LEFTAMOUNT " +
                " FROM CurrentUsage CU WITH (NOLOCK) " +
                " LEFT JOIN TariffDetails TD WITH (NOLOCK) ON TD.ID = CU.TARIFFDETAILID " +
                " LEFT JOIN Company C WITH (NOLOCK) ON C.COMPANYID = Cu.COMPANYID " +
                " LEFT JOIN Tariffs T WITH (NOLOCK) ON T.ID = TD.TARIFFID " +
                " LEFT JOIN BillingStartDate BSD ON BSD.GSMNO = CU.GSMNO " +
                " WHERE CU.[DATE] >= BSD.FirstRecordAfterBilling AND CU.GSMNO = :gsmNo " + scopeCondition +
                " AND " + typeFilter +
                " GROUP BY Cu.[DATE], CASE WHEN TD.TARIFFID > 0 THEN T.NAME ELSE ISNULL(TD.DISPLAYNAME,TD.DAILYUSAGEITEM) END, CU.GSMNO, FirstRecordAfterBilling, OFFSETAMOUNT, USEDAMOUNT, LEFTAMOUNT, LastRecordDate" +
                ")";
    }

    /**
     * This method constructs a SELECT statement for a specific usage type.
     *
     * @param typeName      The name of the usage type.
     * @param mapKey        The key of the result map, returned as USAGETYPE.
     * @param totalUsageCol The column name for total usage.
     * @param amountTargetCol The column name for the amount target.
     * @param leftTargetCol The column name for the left target.
     * @return              The constructed SELECT statement as a String.
     */
    private String buildSelect(String typeName, String mapKey, String totalUsageCol, String amountTargetCol, String leftTargetCol) {
        // Must match the CTE name that buildCte produced for the same typeName.
        String cteName = "DU_" + typeName;
        // Every UNION part lists these six columns in this fixed order so the parts line up.
        String[] allSpecificCols = {"DOMESTICCALL", "DOMESTICINTERNET", "DOMESTICSMS", "INTERNATIONALVOICE", "LEFTAMOUNTINTERNET", "LEFTAMOUNTCALL"};

        StringBuilder dynamicCols = new StringBuilder();
        // Fills each column: amountTargetCol gets USAGE_AMOUNT, leftTargetCol gets LEFTAMOUNT, and
        // the rest get a typed NULL. For roamingCall this gives DOMESTICCALL = USAGE_AMOUNT and
        // LEFTAMOUNTCALL = LEFTAMOUNT, with four NULLs. Each entry ends with ', ' so the text that
        // follows continues the list.
        for (String col : allSpecificCols) {
            if (col.equals(amountTargetCol)) {
                dynamicCols.append("DU.USAGE_AMOUNT AS ").append(col).append(", ");
            } else if (col.equals(leftTargetCol)) {
                dynamicCols.append("DU.LEFTAMOUNT AS ").append(col).append(", ");
            } else {
                dynamicCols.append("CAST(NULL AS FLOAT) AS ").append(col).append(", ");
            }
        }

        // A tariff with more than one package on the line's last record date gets the count
        // appended, as in 'Name (2)'. TOTALUSAGE is the CurrentTariffs total for the same date.
        // STATUS is 0 for an earlier row whose tariff has no row on the last date, and 2 when the
        // tariff has rows on the last date but none with LEFTAMOUNT above 0; otherwise it is NULL.
        // Rows with zero TOTALS, or zero ROLLOVER on the billing-start date, are left out.
        return "SELECT '" + mapKey + "' AS USAGETYPE, DU.[DATE], " +
                " CASE WHEN MAX(CASE WHEN DU.[DATE] = DU.LastRecordDate THEN DU.PACKAGE_COUNT END) OVER(PARTITION BY TARIFFNAME) > 1 " +
                "THEN DU.TARIFFNAME + ' (' + CAST(MAX(CASE WHEN DU.[DATE] = DU.LastRecordDate THEN DU.PACKAGE_COUNT END) OVER(PARTITION BY TARIFFNAME) AS VARCHAR) + ')' " +
                "ELSE DU.TARIFFNAME END AS TARIFFNAME, " + dynamicCols +
                " (CT." + totalUsageCol + ") AS TOTALUSAGE, DU.OFFSETAMOUNT, DU.ROLLOVER, " +
                " CASE WHEN DU.[DATE] < DU.LastRecordDate AND NOT EXISTS (SELECT 1 FROM " + cteName + " DU2 WHERE DU2.TARIFFNAME = DU.TARIFFNAME AND DU2.[DATE] = DU.LastRecordDate) THEN 0 " +
                " WHEN NOT EXISTS (SELECT 1 FROM " + cteName + " DU3 WHERE DU3.TARIFFNAME = DU.TARIFFNAME AND DU3.[DATE] = DU.LastRecordDate AND DU3.LEFTAMOUNT > 0) AND EXISTS (SELECT 1 FROM " + cteName + " DU4 WHERE DU4.TARIFFNAME = DU.TARIFFNAME AND DU4.[DATE] = DU.LastRecordDate) THEN 2 END AS STATUS" +
                "  FROM " + cteName + " DU " +
                " LEFT JOIN CurrentTariffs CT ON DU.[DATE] = CT.[DATE] AND CT.GSMNO = DU.GSMNO " +
                " WHERE (ROLLOVER !=0 OR ROLLOVER IS NULL) AND TOTALS !=0 ";
    }

    /**
     * This method constructs the SQL query for fetching job orders information based on the provided GSM number.
     *
     * @return The constructed SQL query as a StringBuilder.
     */
    private StringBuilder jobOrdersQuery() {
        final StringBuilder result = new StringBuilder();
        // billingStartDate supplies the DECLAREs and the BillingStartDate CTE that jobOrders
        // joins.
        result.append(billingStartDate).append(jobOrders);
        this.getLogger().debug("QUERYJOBORDERS:: " + result);
        return result;
    }

    /**
     * This method constructs the SQL query for fetching travels information based on the provided GSM number.
     *
     * @return The constructed SQL query as a StringBuilder.
     */
    private StringBuilder travelsDataQuery() {
        final StringBuilder result = new StringBuilder();
        // travelsData reads BillingStartDate from the prefix, and the prefix also holds the only
        // :gsmNo tests.
        result.append(billingStartDate).append(travelsData);
        this.getLogger().debug("QUERY_TRAVELS:: " + result);
        return result;
    }

    /**
     * This method constructs the SQL query for fetching job orders information for the graphs, one union part per usage type.
     *
     * @return        The constructed SQL query as a String.
     */
    private String getUnifiedJobOrdersQuery() {
        // Starts from the shared prefix so each union part can join BillingStartDate; the outer
        // SELECT follows the CTE directly.
        StringBuilder sql = new StringBuilder(billingStartDate);

        sql.append("SELECT * FROM (");
        // Each part adds its type condition to the graph query and tags its rows with a key that
        // getAllJobOrdersInfoGraphs pre-fills.
        sql.append(buildJobOrdersUnion("jobOrdersCall", jobOrdersCall.toString())).append(" UNION ALL ");
        sql.append(buildJobOrdersUnion("jobOrdersInternet", jobOrdersInternet.toString())).append(" UNION ALL ");
        sql.append(buildJobOrdersUnion("jobOrdersSms", jobOrdersSms.toString())).append(" UNION ALL ");
        sql.append(buildJobOrdersUnion("jobOrdersInternational", jobOrdersIntl.toString())).append(" UNION ALL ");
        sql.append(buildJobOrdersUnion("jobOrdersRoamingInternet", jobOrdersRoamingInternet.toString())).append(" UNION ALL ");
        sql.append(buildJobOrdersUnion("jobOrdersRoamingCall", jobOrdersRoamingCall.toString()));
        sql.append(") AS FinalResult ");
        // Orders by type, then date, then event time.
        sql.append("ORDER BY USAGETYPE, CAST([DATE] AS DATE) ASC, DATETIME ASC; ");

        getLogger().debug("QUERY_ALL_JOBORDERS:: " + sql);
        return sql.toString();
    }

    /**
     * This method constructs a SELECT statement for a specific usage type.
     *
     * @param mapKey    The key of the result map, returned as USAGETYPE.
     * @param condition  The condition to filter the results.
     * @return          The constructed SELECT statement as a String.
     */
    private String buildJobOrdersUnion(String mapKey, String condition) {
        // The condition is appended right after jobOrdersGraph's :gsmNo test and before the
        // closing parenthesis, so it must start with AND. The derived table is read as Tbl.
        return "SELECT '" + mapKey + "' AS USAGETYPE, Tbl.OPERATION, Tbl.DATETIME, Tbl.[DATE] " +
                "FROM (" + jobOrdersGraph + condition + ") Tbl";
    }

    /**
     * This method returns the SQL query for fetching the last six months' line usage graphs.
     *
     * @return        The SQL query as a StringBuilder.
     */
    private StringBuilder linesUsageGraphQuery() {
        // Returns the field builder itself, not a copy, so callers must only read it; appending to
        // it would change the text for every later call.
        final StringBuilder result = linesUsageGraphs;
        this.getLogger().debug("QUERYHISTORY:: " + result);
        return result;
    }

    /**
     * This method appends the ORDER BY clause of the current usage report query.
     *
     * @param request  The request containing filters and sorting options.
     * @param result   The StringBuilder containing the initial SQL query.
     * @param tempSort The sorting option without the descending prefix.
     */
    private void sort(CurrentUsageReportRequest request, StringBuilder result, String tempSort) {
        // Direction text used by the firstName case; the other cases test the prefix inline.
        StringBuilder sorting = new StringBuilder(request.getSort().startsWith("-") ? " DESC " : " ASC ");
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Rows with equal names are ordered by GSMNO, ascending by default.
            case "firstName":
                result.append(" ORDER BY FIRSTNAME ").append(sorting).append(", GSMNO ");
                break;
            case "title":
                result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "userType":
                result.append(" ORDER BY USERTYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organization":
                result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "lineType":
                result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "tariffPackages":
                result.append(" ORDER BY TARIFFPACKAGES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // The period column sorts by its start date.
            case "period":
                result.append(" ORDER BY STARTDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "dayCount":
                result.append(" ORDER BY DAYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftDay":
                result.append(" ORDER BY LEFTDAY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "overageCost":
                result.append(" ORDER BY OVERAGECOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                result.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticSms":
                result.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "internationalVoice":
                result.append(" ORDER BY INTERNATIONALVOICE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftDomesticCall":
                result.append(" ORDER BY LEFTDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftDomesticSms":
                result.append(" ORDER BY LEFTDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftDomesticInternet":
                result.append(" ORDER BY LEFTDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftInternationalVoice":
                result.append(" ORDER BY LEFTINTERNATIONALVOICE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "expectDomesticCall":
                result.append(" ORDER BY EXPECTDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "expectDomesticSms":
                result.append(" ORDER BY EXPECTDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "expectDomesticInternet":
                result.append(" ORDER BY EXPECTDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "expectInternationalVoice":
                result.append(" ORDER BY EXPECTINTERNATIONALVOICE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Each of the four forecast-window cases orders by its column only when a window is
            // set, since only then does the query contain that column. Without a window, each case
            // falls through to the next, ending at the DELTADAY ordering.
            case "expectXDomesticCall":
                if (Objects.nonNull(request.getForecastWindow())) {
                    result.append(" ORDER BY EXPECTXDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;
                }
            case "expectXDomesticSms":
                if (Objects.nonNull(request.getForecastWindow())) {
                    result.append(" ORDER BY EXPECTXDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;
                }
            case "expectXDomesticInternet":
                if (Objects.nonNull(request.getForecastWindow())) {
                    result.append(" ORDER BY EXPECTXDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;
                }
            case "expectXInternationalVoice":
                if (Objects.nonNull(request.getForecastWindow())) {
                    result.append(" ORDER BY EXPECTXINTERNATIONALVOICE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;
                }
            case "deltaDay":
                result.append(" ORDER BY DELTADAY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deltaInt":
                result.append(" ORDER BY DELTAINT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deltaInternational":
                result.append(" ORDER BY DELTAINTL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deltaSms":
                result.append(" ORDER BY DELTASMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deltaVoice":
                result.append(" ORDER BY DELTAVOICE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "endOfPeriodSms":
                result.append(" ORDER BY ENDOFSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "endOfPeriodInt":
                result.append(" ORDER BY ENDOFINT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "endOfPeriodVoice":
                result.append(" ORDER BY ENDOFVOICE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "endOfPeriodInternational":
                result.append(" ORDER BY ENDOFINTL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "jobOrders":
                result.append(" ORDER BY JOBORDERS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "usageSummary":
                result.append(" ORDER BY USAGESUMMARY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "bundleInternetSize":
                result.append(" ORDER BY BUNDLEINTSIZE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "tariffInternetSize":
                result.append(" ORDER BY INTSIZE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "tariffVoiceSize":
                result.append(" ORDER BY VOICESIZE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "bundleSmsSize":
                result.append(" ORDER BY BUNDLESMSSIZE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "tariffSmsSize":
                result.append(" ORDER BY SMSSIZE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Unknown keys order by FIRSTNAME ascending, ignoring any '-' prefix.
            default:
                result.append(" ORDER BY FIRSTNAME ASC");
        }
    }

    /**
     * This method appends the ORDER BY clause of the current usage list query.
     *
     * @param request  The request containing filters and sorting options.
     * @param result   The StringBuilder containing the initial SQL query.
     * @param tempSort The sorting option without the descending prefix.
     */
    private void sortList(CurrentUsageReportRequest request, StringBuilder result, String tempSort) {
        StringBuilder sorting = new StringBuilder(request.getSort().startsWith("-") ? " DESC " : " ASC ");
        // Handles a subset of the report's sort keys; any other key falls to the FIRSTNAME
        // default.
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "firstName":
                result.append(" ORDER BY FIRSTNAME ").append(sorting).append(", GSMNO ");
                break;
            case "title":
                result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organization":
                result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "lineType":
                result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "tariffPackages":
                result.append(" ORDER BY TARIFFPACKAGES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                result.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticSms":
                result.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftDomesticCall":
                result.append(" ORDER BY LEFTDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftDomesticSms":
                result.append(" ORDER BY LEFTDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "leftDomesticInternet":
                result.append(" ORDER BY LEFTDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "jobOrders":
                result.append(" ORDER BY JOBORDERS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "usageSummary":
                result.append(" ORDER BY USAGESUMMARY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                result.append(" ORDER BY FIRSTNAME ASC");
        }
    }

    /**
     * Constructor for CurrentUsageReportRepository.
     *
     * @param jdbcTemplate NamedParameterJdbcTemplate instance for database operations.
     */
    public CurrentUsageReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        // Spring passes the template through this constructor, and it is the only field the
        // constructor sets.
        this.jdbcTemplate = jdbcTemplate;
    }
}
