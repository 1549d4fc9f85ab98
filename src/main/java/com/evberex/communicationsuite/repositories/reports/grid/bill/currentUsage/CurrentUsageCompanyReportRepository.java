/*
 * Builds one SQL Server statement from fixed text fragments and the request's filters, runs it,
 * and maps each row to a per-company usage summary. currentUsageList puts the pieces together in a
 * fixed order. First come three CTEs: each line's bill-period dates, each line's latest data date,
 * and per-company used, unused and passive counts. Then nested selects A to D compute per-line and
 * per-company figures, apply filters, cap rows with TOP, add grand totals and page with
 * OFFSET/FETCH. getCurrentUsageCompany is the entry point and formats the bill period in the
 * locale of the user held by ContextManager.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsage;
import com.evberex.communicationsuite.models.filters.reports.CurrentUsageReportFilter;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CurrentUsageUtility;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. The fragment fields below are shared by every call and
 * are only read or copied, never appended to, so one request's filters cannot leak into the next.
 */
@Repository
public class CurrentUsageCompanyReportRepository implements ICurrentUsageCompanyReportRepository, LoggerSupport {

    /**
     * Set once by the constructor and used for the single query in getCurrentUsageCompany.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /* =======================================
       QUERY FRAGMENTS
       ======================================= */

    private final StringBuilder rankedDates  = new StringBuilder(
            "WITH RankedDates AS ( SELECT CT.GSMNO,CT.COMPANYID, CT.[DATE],  CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)  " +
                    "ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())),  MONTH(DATEADD(MONTH, -1, GETDATE())),  IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY)) END AS BILLDATE,  " +
                    "ROW_NUMBER() OVER (PARTITION BY CT.GSMNO ORDER BY CT.[DATE] DESC) AS RowNum FROM   CurrentTariffs CT WITH (NOLOCK) JOIN Company C " +
                    "WITH (NOLOCK) ON CT.COMPANYID = C.COMPANYID   WHERE CT.[DATE] >= CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY THEN DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)   " +
                    "ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())),  MONTH(DATEADD(MONTH, -1, GETDATE())),  IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY)) END) "
    );

    /**
     * usagePeriod reads RankedDates. There, BILLDATE is this month's bill day once today has
     * reached it, otherwise last month's bill day clamped to that month's last day, and only rows
     * dated on or after it are kept. For example, on day 10 with bill day 31 after a 28-day month,
     * BILLDATE is day 28 of last month. RowNum 1 marks each line's newest row, so ENDDATE is the
     * latest data date per GSMNO.
     */
    private final StringBuilder currentListBegin  = new StringBuilder(",usagePeriod AS (SELECT GSMNO,MAX(CASE WHEN RowNum = 1 THEN [DATE] END) AS ENDDATE,BILLDATE   FROM RankedDates T" +
            " JOIN Company C ON T.COMPANYID = C.COMPANYID  GROUP BY GSMNO, T.COMPANYID, c.TCELLBILLDAY,BILLDATE) ");

    /**
     * UsageStats sorts a company's lines into counts. A line with status 1 whose six usage totals
     * sum above zero is used, one with status 1 summing to exactly zero is unused, and one with
     * status 0 is passive; any other status is in no count. Its FROM and WHERE text is appended by
     * currentUsageList, and groupByCompany closes it.
     */
    private final StringBuilder usageStatus  = new StringBuilder(" ,UsageStats AS (SELECT CT.COMPANYID,  " +
            "COUNT(CASE WHEN CT.STATUS = 1 AND (TOTALUSAGEINT + TOTALUSAGEVOICE + TOTALUSAGESMS + TOTALUSAGEINTL + AYDVOLUME + TYGVOLUME) > 0 THEN 1 END) AS USEDCOUNT,  " +
            "COUNT(CASE WHEN CT.STATUS = 1 AND (TOTALUSAGEINT + TOTALUSAGEVOICE + TOTALUSAGESMS + TOTALUSAGEINTL + AYDVOLUME + TYGVOLUME) = 0 THEN 1 END) AS UNUSEDCOUNT,  " +
                    "COUNT(CASE WHEN CT.STATUS = 0 THEN 1 END) AS PASSIVECOUNT  "
    );

    private final StringBuilder groupByCompany  = new StringBuilder(" GROUP BY CT.COMPANYID ) ");

    /**
     * Opens derived table D; the row cap is appended straight after TOP, so this text must end
     * with a space.
     */
    private final StringBuilder selectOuter  = new StringBuilder(" SELECT * FROM (SELECT DISTINCT TOP  ");

    /**
     * Window functions are evaluated before TOP is applied, so RCOUNT and the grand totals cover
     * every row of derived table C, not only the capped or paged rows.
     */
    private final StringBuilder selectGrandTotal  = new StringBuilder(" *, COUNT(*) OVER () AS RCOUNT,SUM(USEDCOUNT) OVER () AS GRANDTOTALUSEDCOUNT,SUM(GSMCOUNT) OVER () AS GRANDTOTALGSMCOUNT," +
            "SUM(UNUSEDCOUNT) OVER () AS GRANDTOTALUNUSEDCOUNT,SUM(PASSIVECOUNT) OVER () " +
            "AS GRANDTOTALPASSIVECOUNT FROM (SELECT DISTINCT ");

    /**
     * Appended, in both places it is used, only when the request carries tariff values.
     */
    private final StringBuilder linesJoin  = new StringBuilder(
            " LEFT JOIN Lines L  WITH (NOLOCK) ON L.GSMNO = CT.GSMNO ");

    /**
     * GUP is usagePeriod, so only each line's newest row in the current bill period survives; a
     * line without a usagePeriod match has a NULL ENDDATE and is dropped.
     */
    private final StringBuilder whereClause  = new StringBuilder(
            " WHERE CT.DATE = GUP.ENDDATE ");


    /**
     * Default recency filter: only today's rows. It is used unless data recency is 2 or 3 or
     * status is 3.
     */
    private final StringBuilder whereClauseDataRecency  = new StringBuilder(
            " AND CT.DATE =  CAST(GETDATE() AS DATE) ");

    /**
     * First half of the recency-2 filter: it keeps rows dated on a company's newest per-line date
     * that is not today. The subquery is left open so currentUsageList can insert company filters
     * before secondWhereClauseDataRecency2 closes it.
     */
    private final StringBuilder firstWhereClauseDataRecency2  = new StringBuilder(
            " AND CT.DATE IN (SELECT DISTINCT MAX(DATE) OVER (PARTITION BY COMPANYID) FROM RankedDates CT " +
                    "WHERE CT.RowNum = 1 AND DATE <> CAST(GETDATE() AS DATE) ");

    /**
     * Closes that subquery and also requires the company's newest date across all of
     * CurrentTariffs to differ from today.
     */
    private final StringBuilder secondWhereClauseDataRecency2  = new StringBuilder(") AND " +
            "CT.COMPANYID IN (SELECT COMPANYID FROM CurrentTariffs WITH (NOLOCK) " +
            "GROUP BY COMPANYID HAVING MAX(DATE) <> CAST(GETDATE() AS DATE)) ");

    /**
     * Column names of derived table C that the outer selects and sortList refer to.
     */
    private final StringBuilder currentList  = new StringBuilder(
            " COMPANYNAME,GSMCOUNT,BILLDATE,ENDOFBILLDATE,LEFTDAY,LASTDATADATE,USEDCOUNT,UNUSEDCOUNT,PASSIVECOUNT ");

    /**
     * Collapses A's per-line rows to one row per company: GSMCOUNT counts rows per COMPANYID, and
     * DISTINCT removes the copies the window leaves.
     */
    private final StringBuilder currentList2  = new StringBuilder(
            " FROM (SELECT DISTINCT COMPANYNAME,BILLDATE,ENDOFBILLDATE,LEFTDAY,LASTDATADATE, COUNT(GSMNO) OVER (PARTITION BY A.COMPANYID) " +
                    "AS GSMCOUNT, USEDCOUNT,UNUSEDCOUNT,PASSIVECOUNT "
    );

    /**
     * ENDOFBILLDATE is the day before the next bill date, and LEFTDAY is the days from now until
     * the next bill date; a BILLDATE on day 15 ends on day 14 of the next month. The ENDOF columns
     * project usage to a month: usage divided by the days from STARTDATE to ENDDATE, times the
     * days in STARTDATE's month. For example, 300 over 10 days in a 30-day month gives 900, and
     * zero elapsed days gives NULL.
     */
    private final StringBuilder currentListInner  = new StringBuilder(
            " FROM (SELECT DISTINCT CT.GSMNO,CT.COMPANYID,COMPANYNAME,BILLDATE, DATEADD(DAY,-1,DATEADD(MONTH, 1, BILLDATE))  ENDOFBILLDATE," +
                    "DATEDIFF(DAY, GETDATE(), DATEADD(MONTH, 1, BILLDATE) ) LEFTDAY,MAX(CT.DATE) OVER (PARTITION BY CT.COMPANYID) AS LASTDATADATE," +
                    "USEDCOUNT,UNUSEDCOUNT,PASSIVECOUNT, " +
                    " CASE WHEN ( DATEDIFF(DAY, STARTDATE, GUP.ENDDATE)) = 0 THEN NULL ELSE SUM((TOTALUSAGEVOICE / NULLIF( " +
                    "DATEDIFF(DAY, STARTDATE, GUP.ENDDATE), 0)) * DAY(EOMONTH(STARTDATE))) OVER " +
                    "(PARTITION BY CT.GSMNO,STARTDATE,ENDDATE) END AS ENDOFVOICE, " +
                    "CASE WHEN ( DATEDIFF(DAY, STARTDATE, GUP.ENDDATE)) = 0 THEN NULL ELSE SUM((TOTALUSAGEINT / NULLIF( " +
                    "DATEDIFF(DAY, STARTDATE, GUP.ENDDATE), 0)) * DAY(EOMONTH(STARTDATE))) OVER " +
                    "(PARTITION BY CT.GSMNO,STARTDATE,ENDDATE) END AS ENDOFINT, " +
                    "CASE WHEN ( DATEDIFF(DAY, STARTDATE, GUP.ENDDATE)) = 0 THEN NULL ELSE SUM((TOTALUSAGESMS / NULLIF( " +
                    "DATEDIFF(DAY, STARTDATE, GUP.ENDDATE), 0)) * DAY(EOMONTH(STARTDATE))) OVER " +
                    "(PARTITION BY CT.GSMNO,STARTDATE,ENDDATE) END AS ENDOFSMS,  " +
                    "CASE WHEN ( DATEDIFF(DAY, STARTDATE, GUP.ENDDATE)) = 0 THEN NULL ELSE SUM((TOTALUSAGEINTL / NULLIF( " +
                    "DATEDIFF(DAY, STARTDATE, GUP.ENDDATE) , 0)) * DAY(EOMONTH(STARTDATE))) OVER " +
                    "(PARTITION BY CT.GSMNO,STARTDATE,ENDDATE) END AS ENDOFINTL "
    );

    /**
     * Shared FROM for UsageStats and list A; the LEFT JOINs keep tariff rows that have no matching
     * user, department, site or company.
     */
    private final StringBuilder currentListFrom  = new StringBuilder(
            "  FROM CurrentTariffs CT WITH (NOLOCK)   " +
                    "LEFT JOIN usagePeriod GUP WITH (NOLOCK) ON GUP.GSMNO = CT.GSMNO AND CT.DATE = GUP.ENDDATE   " +
                    "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = CT.USERID   " +
                    "LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = U.DEFAULTDEPARTMENTID   " +
                    "LEFT JOIN Sites S WITH (NOLOCK) ON S.SITEID = U.DEFAULTSITEID   " +
                    "LEFT JOIN Company C WITH (NOLOCK) ON C.COMPANYID = CT.COMPANYID "
    );

    /**
     * Brings each company's UsageStats counts onto its line rows; it is used only in the inner
     * list.
     */
    private final StringBuilder joinUsageStatus = new StringBuilder("  LEFT JOIN UsageStats US ON US.COMPANYID = CT.COMPANYID ");
    /**
     * Closes derived table A; WHERE 1=1 gives the end-of-usage filter text a WHERE to follow.
     */
    private final StringBuilder closeGroupingByList  = new StringBuilder(" ) A WHERE 1=1  ");

    /* =======================================
       PUBLIC API
       ======================================= */

    @Override
    public List<CurrentUsage> getCurrentUsageCompany(ResourceBundle bundle, CurrentUsageReportRequest request) {
        // A user must be present in the current context; its locale string becomes the Locale used
        // for month names in the bill period.
        User user = ContextManager.get().getUser();
        var userLocale = new Locale(user.getLocale());

        // The parameter map stays empty because every value, including the row cap and paging, is
        // written into the SQL text.
        final MapSqlParameterSource map = new MapSqlParameterSource();

        return jdbcTemplate.query(currentUsageList(request).toString(), map,
                (rs, i) -> {
                    // BILLDATE and ENDOFBILLDATE are parsed from their string form, so
                    // LocalDate.parse needs ISO yyyy-MM-dd text; a NULL column leaves the date
                    // null.
                    String startDateS = (rs.getObject("BILLDATE") == null) ? null : rs.getString("BILLDATE");
                    LocalDate startDate = null;
                    if (startDateS != null) {
                        startDate = LocalDate.parse(startDateS);
                    }

                    String endDateS = (rs.getObject("ENDOFBILLDATE") == null) ? null : rs.getString("ENDOFBILLDATE");
                    LocalDate endDate = null;
                    if (endDateS != null) {
                        endDate = LocalDate.parse(endDateS);
                    }

                    // Both branches use the same pattern; the month abbreviation still follows
                    // userLocale.
                    String datePattern;
                    if (userLocale.getLanguage().equals("tr")) {
                        datePattern = "dd MMM";
                    } else {
                        datePattern = "dd MMM";
                    }

                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(datePattern, userLocale);
                    String formattedStart = (startDate != null) ? startDate.format(formatter) : null;
                    String formattedEnd = (endDate != null) ? endDate.format(formatter) : null;

                    // The period is built only when both ends are known, giving for example "15
                    // Mar-14 Apr" in an English locale; otherwise it is null.
                    String period = (formattedStart != null && formattedEnd != null)
                            ? formattedStart + "-" + formattedEnd
                            : null;

                    // Nullable columns are checked with getObject first because getInt returns 0
                    // for SQL NULL. RCOUNT comes from COUNT(*) and is read directly.
                    return CurrentUsage.builder()
                            .companyName(rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME"))
                            .billPeriod(period)
                            .lastBillDate(rs.getObject("BILLDATE") == null ? null : rs.getString("BILLDATE"))
                            .leftDay(rs.getObject("LEFTDAY") == null ? null : rs.getInt("LEFTDAY"))
                            .lastDataDate(rs.getObject("LASTDATADATE") == null ? null : rs.getString("LASTDATADATE"))
                            .gsmCount(rs.getObject("GSMCOUNT") == null ? null : rs.getInt("GSMCOUNT"))
                            .usedCount(rs.getObject("USEDCOUNT") == null ? null : rs.getInt("USEDCOUNT"))
                            .unusedCount(rs.getObject("UNUSEDCOUNT") == null ? null : rs.getInt("UNUSEDCOUNT"))
                            .passiveCount(rs.getObject("PASSIVECOUNT") == null ? null : rs.getInt("PASSIVECOUNT"))
                            .grandTotalPassiveCount(rs.getObject("GRANDTOTALPASSIVECOUNT") == null ? null : rs.getInt("GRANDTOTALPASSIVECOUNT"))
                            .grandTotalUnusedCount(rs.getObject("GRANDTOTALUNUSEDCOUNT") == null ? null : rs.getInt("GRANDTOTALUNUSEDCOUNT"))
                            .grandTotalUsedCount(rs.getObject("GRANDTOTALUSEDCOUNT") == null ? null : rs.getInt("GRANDTOTALUSEDCOUNT"))
                            .grandTotalGsmCount(rs.getObject("GRANDTOTALGSMCOUNT") == null ? null : rs.getInt("GRANDTOTALGSMCOUNT"))
                            .rCount(rs.getLong("RCOUNT"))
                            .build();
                }
        );
    }

    /**
     * The UsageStats CTE and inner list A receive the same FROM, optional Lines join, WHERE,
     * recency choice and filterCurrent, so the counts and the listed lines come from the same
     * rows.
     */
    private StringBuilder currentUsageList(CurrentUsageReportRequest request) {
        var current = new CurrentUsageReportFilter();
        String filterCurrent = current.getWhereClause(request, false).toString();

        // A copy of the field, so the company filters added next stay local to this call.
        StringBuilder dataRecency2 = new StringBuilder(firstWhereClauseDataRecency2);

        // Both helpers receive dataRecency2 while its subquery is still open, so anything they
        // append lands inside that subquery.
        var companyIdFilter =
                CurrentUsageReportFilter.clauseCompanies(request, dataRecency2, true);

        CurrentUsageReportFilter.clauseCompanySrc(request, dataRecency2, companyIdFilter);

        dataRecency2.append(secondWhereClauseDataRecency2);

        StringBuilder result = new StringBuilder();
        // tempSort holds the sort key without its direction marker; sortList reads the direction
        // from request.getSort() itself.
        String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1); // strip the leading "-" that marks descending order
        }
        // TOP cap: the explicit top if given, otherwise every row up to the end of the requested
        // page. For example, 20 per page on page 3 gives TOP 60; in that case perPage and page
        // must be non-null.
        int rowCount = Objects.nonNull(request.getTop()) ? request.getTop() :request.getPerPage() * request.getPage();

        // Recency choice, made the same way twice: data recency 2 uses this call's dataRecency2,
        // data recency 3 or status 3 adds nothing, and anything else keeps today's rows only. Data
        // recency is tested before status.
        result
                .append(rankedDates)
                .append(currentListBegin)
                .append(usageStatus)
                .append(currentListFrom)
                .append( Objects.nonNull(request.getTariffValues())? linesJoin: "")
                .append(whereClause)
                .append(Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(2)? dataRecency2 :
                        (Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(3))? "" :
                                (Objects.nonNull(request.getStatus()) && request.getStatus() == 3) ? "" : whereClauseDataRecency)
                .append(filterCurrent)
                .append(groupByCompany)
                .append(selectOuter)
                .append(rowCount)
                .append(selectGrandTotal)
                .append(currentList)
                .append(currentList2)
                .append(currentListInner)
                .append(currentListFrom)
                .append(joinUsageStatus)
                .append(Objects.nonNull(request.getTariffValues())? linesJoin: "")
                .append(whereClause)
                .append(Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(2)? dataRecency2 :
                        (Objects.nonNull(request.getDataRecency()) && request.getDataRecency().equals(3))?"" :
                                (Objects.nonNull(request.getStatus()) && request.getStatus() == 3) ? "" : whereClauseDataRecency)
                .append(filterCurrent)
        ;

        // Closes A, B and C in turn, applying the end-of-usage filter to A's rows and the company
        // min/max filter to B's rows.
        result.append(closeGroupingByList)
                .append(current.getWhereClauseEndOfUsage(request).toString())
                .append(" ) B ")
                .append(CurrentUsageUtility.companyUnitMinMaxValueFilterWhereClause(request))
                .append(" ) C ")
        ;

        // The first ORDER BY decides which rows TOP keeps inside D; the second orders D's output,
        // which OFFSET/FETCH requires.
        sortList(request, result, tempSort);
        result.append(" ) D ");
        sortList(request, result, tempSort);

        long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());

        var existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        // Offset and fetch sizes come from ReportHelper and page D's ordered rows.
        result
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY")
        ;

        // Logs the complete SQL text at debug level.
        getLogger().debug("QUERY:: " + result);

        return result;
    }

    /**
     * Appends ORDER BY on a known sort key, using DESC when the raw sort starts with "-". A null
     * or unknown key falls back to COMPANYNAME ascending and ignores any direction.
     */
    private void sortList(CurrentUsageReportRequest request, StringBuilder result, String tempSort) {
        StringBuilder sorting = new StringBuilder(
                Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? " DESC " : " ASC ");

        switch (Objects.toString(tempSort, "")) {
            case "companyName": {
                result.append(" ORDER BY COMPANYNAME ").append(sorting);
                break;
            }
            case "billPeriod": {
                result.append(" ORDER BY BILLDATE ").append(sorting);
                break;
            }
            case "leftDay": {
                result.append(" ORDER BY LEFTDAY ").append(sorting);
                break;
            }
            case "lastDataDate": {
                result.append(" ORDER BY LASTDATADATE ").append(sorting);
                break;
            }
            case "gsmCount": {
                result.append(" ORDER BY GSMCOUNT ").append(sorting);
                break;
            }
            case "usedCount": {
                result.append(" ORDER BY USEDCOUNT ").append(sorting);
                break;
            }
            case "unusedCount": {
                result.append(" ORDER BY UNUSEDCOUNT ").append(sorting);
                break;
            }
            case "passiveCount": {
                result.append(" ORDER BY PASSIVECOUNT ").append(sorting);
                break;
            }
            default:
                result.append(" ORDER BY COMPANYNAME ASC");
        }
    }

    /**
     * Constructor injection: Spring supplies the JDBC template.
     */
    public CurrentUsageCompanyReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
