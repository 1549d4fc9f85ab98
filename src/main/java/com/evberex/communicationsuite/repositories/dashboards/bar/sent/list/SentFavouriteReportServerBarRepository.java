/*
 * Builds SQL Server queries that count rows of the EmailQueue table per time bucket for bar
 * charts, runs them, and maps each result row to a BarChartReportEntity. getBarChart picks a
 * builder by typeOfOrder: the per-status UNION query for 2, and otherwise a grouped query keyed by
 * server (0) or by report and schedule type (1). It then picks a row mapper for the date
 * granularity. getBarChart and both builders repeat the same dateType and minDiff tests, so all
 * three must pick the same hour, day-of-week, day, month or year branch, or the mapper asks for
 * columns the query never returns. Every query joins the shared fragment fields in a fixed order,
 * then adds the where clause from SentFavouriteReportFilterSelector and the range filters from one
 * of the two addFilter helpers. All request values are written into the SQL text itself, so the
 * parameter source handed to the template stays empty.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentFavouriteReportServerBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository bean, so one instance and its fragment fields serve every
 * request.
 */
@Repository
public class SentFavouriteReportServerBarRepository implements ISentFavouriteReportServerBarRepository, LoggerSupport {


    /**
     * Runs the finished SQL text and maps rows through the lambdas in getBarChart; no named
     * parameters are ever bound to it.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Supplies minDfiff, whose result plus one decides the date granularity for relative date
     * types in all three branching methods.
     */
    private DateTimeUtility dateTimeUtility;

    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    /**
     * Correlated on eq.USERID, so it only works inside the CROSS APPLY that select leaves open. It
     * yields the user's default site, department and profile, and only when that user's [Status]
     * is 1.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID AND [Status] = 1 ");
    /**
     * Must come straight after select, whose text ends with an open CROSS APPLY. It wraps
     * selectUsers in a derived table tbl. If the user row is missing or inactive, the applied set
     * is empty, and CROSS APPLY then drops that queue row from every chart.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID FROM ( ");
    /**
     * Closes tbl and joins Sites to add COMPANYID. Being a LEFT JOIN, it keeps a user whose site
     * has no Sites row, with COMPANYID null.
     */
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
    /**
     * The inner query sets exactly one of seven 0/1 flags per EmailQueue row: null STATUS is
     * PENDING, 1 to 5 are SENDING through FILETOOBIG in order, and below 1 or above 5 is ERROR.
     * Rows with no scheduled report use BINARY_CHECKSUM(SUBJECT) as their id, so equal subjects
     * share a group. The outer SELECT DISTINCT sums each flag over rows sharing QUEUTIME and that
     * id. For example, three rows queued together for report 7, two with STATUS 3 and one null,
     * give TOTALSUCCESSFUL 2 and TOTALPENDING 1. SENDINGDURATION is MAX minus MIN SENTTIME, or 0
     * when the difference is null.
     */
    private final StringBuilder select = new StringBuilder(" SELECT DISTINCT SCHEDULEDREPORTID, REPORTTYPE, SCHEDULETYPE, QUEUTIME, SERVER, NAME, SUM(PENDING) OVER " +
            "( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALPENDING, SUM(SENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALSENDING, " +
            "SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALTRYAGAINLATER, SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, " +
            "SCHEDULEDREPORTID) AS TOTALSUCCESSFUL, SUM(NODATA) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALNODATA, SUM(FILETOOBIG) " +
            "OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALFILETOOBIG, SUM(ERROR) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALERROR, CASE WHEN CAST(MAX(SENTTIME) OVER " +
            "(PARTITION BY QUEUTIME, SCHEDULEDREPORTID) - MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID ) AS bigint) IS NULL THEN 0 " +
            "ELSE CAST(MAX(SENTTIME) OVER (PARTITION BY QUEUTIME, SCHEDULEDREPORTID) - MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID ) AS bigint) END AS SENDINGDURATION " +
            "FROM (SELECT eq.USERID, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, " +
            "CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END DESCRIPTION, " +
            " sr.TIME, " +
            " sr.SCHEDULEDAYS, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 WHEN eq.SCHEDULEDREPORTID = 1 OR eq.SCHEDULEDREPORTID = 2 OR " +
            "eq.SCHEDULEDREPORTID = 24 OR eq.SCHEDULEDREPORTID = 3 OR eq.SCHEDULEDREPORTID = 4 OR eq.SCHEDULEDREPORTID = 5 OR " +
            "eq.SCHEDULEDREPORTID = 6 THEN 1 WHEN eq.SCHEDULEDREPORTID = 10 OR eq.SCHEDULEDREPORTID = 11 OR eq.SCHEDULEDREPORTID = 12 THEN 10 " +
            "WHEN eq.SCHEDULEDREPORTID = 20 OR eq.SCHEDULEDREPORTID = 21 THEN 20 ELSE sr.SCHEDULETYPE END SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM " +
            "ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN " +
            "CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE " +
            "eq.TYPE END  REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, " +
            "CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, " +
            "CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, " +
            "CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG, CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, " +
            "CASE WHEN ert.SERVER IS NULL THEN '-1' ELSE ert.SERVER END AS SERVER, DEPARTMENTID, SITEID, COMPANYID, USERTYPE, USERNAME, A.TITLE, EMPLOYEERECORDNUMBER, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID " +
            "LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY ( ");

    /**
     * Closes the CROSS APPLY as A and the inner query as sentReports, then left-joins Users,
     * Department, Sites and Company by the applied ids. The request's where clause is appended
     * right after this text, so SQL filters rows before the window sums in select run, and rows it
     * removes are never counted.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID "+
            " LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
            " LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID " +
            " LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

    /**
     * typeOfOrder 0 labels bars by server, 1 by report type, and 2 by status name, all through the
     * USERNAME column. scheduleType is read only for 1, because only that query selects
     * SCHEDULETYPE.
     */
    @Override
    public List<BarChartReportEntity> getBarChart(final CallListReportRequest request, final User user, final int typeOfOrder) {
        // Nothing is ever added to this source, because every request value is already
        // concatenated into the query text.
        final MapSqlParameterSource params = new MapSqlParameterSource();
        // Relative date types get their granularity from the length of the range; other types get
        // it from dateType alone.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for non-relative types, where each minDiff test is short-circuited by
        // !isRelativeType.
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // The added 1 is built into the thresholds below. A difference of exactly 1440 becomes
            // 1441, which is not above 1441, so the range still maps to hours.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }
        // Type 2 needs the seven-arm status query. Types 0 and 1 share one builder that changes
        // only the grouping column and the overflow label.
        final StringBuilder query = typeOfOrder == 2 ? reportBuilderBarChartStatusGroup(request) : reportBuilderBarChart(request, typeOfOrder);
        // The row mapping follows the same date granularity as the query: hour, day of week, month, year or day
        if (request.getDateType() != 1 && request.getDateType() != 2 && (!isRelativeType || minDiff > 1441)) {
            // Runs only after the hour test has passed, so when both the hour rule and dateType 3
            // or 4 apply, hours win.
            if(request.getDateType() != 3 && request.getDateType() != 4) {
                // The month test is negated. A relative minDiff between 44642 and 525601 makes
                // this false and returns the month mapper, so 525600 and 525601 both count as
                // months.
                if(request.getDateType() != 7 && (!isRelativeType || minDiff > 525601 || minDiff <= 44641)) {
                    // The year test is negated too. When it holds, the range is mapped by day; a
                    // relative minDiff such as 600000 fails it and gets the year mapper.
                    if (request.getDateType() != 8 && (!isRelativeType || minDiff < 525600)) {

                        // Day buckets read YEAR, MONTH and DAY, the columns the day branch selects
                        // in both builders.
                        return jdbcTemplateNamed.query(query.toString(), params,
                                (resultSet, rowNum) -> BarChartReportEntity
                                        .builder()
                                        .userName(resultSet.getString("USERNAME"))
                                        .scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null)
                                        .count(resultSet.getInt("COUNT"))
                                        .year(resultSet.getInt("YEAR"))
                                        .month(resultSet.getShort("MONTH"))
                                        .day(resultSet.getShort("DAY"))
                                        .build());
                    }
                    // Year buckets select only YEAR, so month, day and hour are not set on these
                    // entities.
                    return jdbcTemplateNamed.query(query.toString(), params,
                            (resultSet, rowNum) -> BarChartReportEntity
                                    .builder()
                                    .userName(resultSet.getString("USERNAME"))
                                    .scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null)
                                    .count(resultSet.getInt("COUNT"))
                                    .year(resultSet.getInt("YEAR"))
                                    .build());
                }
                // Month buckets read YEAR and MONTH, matching the month branch of both builders.
                return jdbcTemplateNamed.query(query.toString(), params,
                        (resultSet, rowNum) -> BarChartReportEntity
                                .builder()
                                .userName(resultSet.getString("USERNAME"))
                                .scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null)
                                .count(resultSet.getInt("COUNT"))
                                .year(resultSet.getInt("YEAR"))
                                .month(resultSet.getShort("MONTH"))
                                .build());
            }
            // The day-of-week queries also return MONTH and DAY, but this mapper reads only YEAR
            // and DAYOFWEEK. For example, a DAYOFWEEK of 4 is stored as 3.
            return jdbcTemplateNamed.query(query.toString(), params,
                    (resultSet, rowNum) -> BarChartReportEntity
                            .builder()
                            .userName(resultSet.getString("USERNAME"))
                            .scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null)
                            .count(resultSet.getInt("COUNT"))
                            .year(resultSet.getInt("YEAR"))
                            // SQL Server weekday 1 (Sunday) becomes 7, the others shift down by one
                            .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1))
                            .build());
        }

        // The hour mapper is the fall-through for the first test and reads YEAR, MONTH, DAY and
        // HOUR.
        return jdbcTemplateNamed.query(query.toString(), params,
                (resultSet, rowNum) -> BarChartReportEntity
                        .builder()
                        .userName(resultSet.getString("USERNAME"))
                        .scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null)
                        .count(resultSet.getInt("COUNT"))
                        .year(resultSet.getInt("YEAR"))
                        .month(resultSet.getShort("MONTH"))
                        .day(resultSet.getShort("DAY"))
                        .hour(resultSet.getShort("HOUR"))
                        .build());
    }

    private StringBuilder reportBuilderBarChart(final CallListReportRequest request, final int typeOfOrder) {
        // Built fresh for each call. Its sent-email clause goes right after firstCloseSelect,
        // below all the layers that rename and group.
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();

        // Used as the label only for typeOfOrder 1. There, group also lists SCHEDULETYPE, which
        // the outer select returns as its own column.
        final String reportType = " REPORTTYPE ";
        String group;
        String other;
        // group is spliced into the P select, the X select and the GROUP BY, and for 0 it is also
        // the label, so it must be a valid column list in all of them.
        if (typeOfOrder == 0) {
            group = " SERVER ";
            // Quoted because it stands in for SERVER, which the base query returns as text: '-1'
            // when no EngineRunTime row matches.
            other = " 'other' ";
        } else if (typeOfOrder == 1) {
            group = " REPORTTYPE , SCHEDULETYPE ";
            // A bare number, not a quoted label, because USERNAME carries REPORTTYPE values for
            // this order.
            other = "-1";
        } else {
            // Any other typeOfOrder leaves both strings empty; getBarChart sends 2 to the status
            // builder instead of here.
            group = "";
            other = "";
        }
        // This is the same relative-range test as in getBarChart, and the branch picked below must
        // match the mapper picked there.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }

        // The nesting mirrors getBarChart test for test, and the hour query sits in the final
        // else.
        if (request.getDateType() != 1 && request.getDateType() != 2 && (!isRelativeType || minDiff > 1441)) {
            if(request.getDateType() != 3 && request.getDateType() != 4) {
                if(request.getDateType() != 7 && (!isRelativeType || minDiff > 525601 || minDiff <= 44641)) {
                    if (request.getDateType() != 8 && (!isRelativeType || minDiff < 525600)) {

                        // Day query: groups by year, month, day and the group column, and
                        // row_number is partitioned by the day-of-month value. With @limit 5 and a
                        // range covering one day with seven servers, five rows keep their server
                        // name and two are labelled 'other'. Those two stay separate rows because
                        // their rank1 and COUNT differ. Results come ordered by date, then by
                        // COUNT descending within each bucket.
                        query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                                : 5).append(" SELECT DISTINCT CASE WHEN rank1 > @limit THEN ").append(other).append(" ELSE ").append(typeOfOrder == 1 ? reportType : group).append(" END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").append(" rank1, COUNT, YEAR, MONTH, DAY  FROM ( SELECT ").append(group).append(" , SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT,  row_number() over (partition by DATEPART(dd, QUEUTIME) order by DATEPART(dd, QUEUTIME) ASC) as rank1, DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  FROM ( ").append(" SELECT * FROM ( SELECT  TOTALPENDING SUMOFTOTALPENDING, TOTALSENDING SUMOFTOTALSENDING, TOTALTRYAGAINLATER SUMOFTOTALTRYAGAINLATER, TOTALSUCCESSFUL SUMOFTOTALSUCCESSFUL,  TOTALNODATA SUMOFTOTALNODATA, TOTALFILETOOBIG SUMOFTOTALFILETOOBIG, TOTALERROR SUMOFTOTALERROR, CASE WHEN SENDINGDURATION IS NULL THEN 0 ELSE SENDINGDURATION end AS SENDINGDURATION, ").append(group).append(" , QUEUTIME FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                                .append(" ) Z )P ").append(addFilterValuesAndUnitCount(request)).append(")L GROUP BY DATEPART(yy, QUEUTIME), DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME), ").append(group).append(" )X ORDER BY YEAR ASC, MONTH ASC, DAY ASC , COUNT DESC , USERNAME ");
                    } else {

                        // Year query: same layers with only DATEPART(yy). rank1 restarts for each
                        // year, so the @limit cut counts groups within a year.
                        query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                                : 5).append(" SELECT DISTINCT CASE WHEN rank1 > @limit THEN ").append(other).append(" ELSE ").append(typeOfOrder == 1 ? reportType : group).append(" END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").append(" rank1, COUNT, YEAR  FROM ( SELECT ").append(group).append(" , SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT,  row_number() over (partition by DATEPART(yy, QUEUTIME) order by DATEPART(yy, QUEUTIME) ASC) as rank1, DATEPART(yy, QUEUTIME) AS YEAR  FROM ( ").append(" SELECT * FROM ( SELECT  TOTALPENDING SUMOFTOTALPENDING, TOTALSENDING SUMOFTOTALSENDING, TOTALTRYAGAINLATER SUMOFTOTALTRYAGAINLATER, TOTALSUCCESSFUL SUMOFTOTALSUCCESSFUL,  TOTALNODATA SUMOFTOTALNODATA, TOTALFILETOOBIG SUMOFTOTALFILETOOBIG, TOTALERROR SUMOFTOTALERROR, CASE WHEN SENDINGDURATION IS NULL THEN 0 ELSE SENDINGDURATION end AS SENDINGDURATION,  ").append(group).append(" , QUEUTIME FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                                .append(" ) Z )P ").append(addFilterValuesAndUnitCount(request)).append(")L GROUP BY DATEPART(yy, QUEUTIME), ").append(group).append(" )X ORDER BY YEAR ASC , COUNT DESC , USERNAME  ");
                    }
                } else {
                    // Month query: groups by year and month, with rank1 partitioned by the month
                    // number.
                    query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                            : 5).append(" SELECT DISTINCT CASE WHEN rank1 > @limit THEN ").append(other).append(" ELSE ").append(typeOfOrder == 1 ? reportType : group).append(" END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").append(" rank1, COUNT, YEAR, MONTH  FROM ( SELECT ").append(group).append(" , SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT,  row_number() over (partition by DATEPART(mm, QUEUTIME) order by DATEPART(mm, QUEUTIME) ASC) as rank1, DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  FROM ( ").append(" SELECT * FROM ( SELECT  TOTALPENDING SUMOFTOTALPENDING, TOTALSENDING SUMOFTOTALSENDING, TOTALTRYAGAINLATER SUMOFTOTALTRYAGAINLATER, TOTALSUCCESSFUL SUMOFTOTALSUCCESSFUL,  TOTALNODATA SUMOFTOTALNODATA, TOTALFILETOOBIG SUMOFTOTALFILETOOBIG, TOTALERROR SUMOFTOTALERROR, CASE WHEN SENDINGDURATION IS NULL THEN 0 ELSE SENDINGDURATION end AS SENDINGDURATION, ").append(group).append(" , QUEUTIME FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                            .append(" ) Z )P ").append(addFilterValuesAndUnitCount(request)).append(")L GROUP BY DATEPART(yy, QUEUTIME), DATEPART(mm, QUEUTIME), ").append(group).append(" )X ORDER BY YEAR ASC, MONTH ASC, COUNT DESC , USERNAME ");
                }
            } else {
                // Day-of-week query: groups by year, month, day and weekday, so each calendar date
                // stays its own row carrying its DAYOFWEEK. rank1 is partitioned by the weekday
                // value.
                query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                        : 5).append(" SELECT DISTINCT CASE WHEN rank1 > @limit THEN ").append(other).append(" ELSE ").append(typeOfOrder == 1 ? reportType : group).append(" END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").append(" rank1, COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT ").append(group).append(" , SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT,  row_number() over (partition by DATEPART(dw, QUEUTIME) order by DATEPART(dw, QUEUTIME) ASC) as rank1, DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  FROM ( ").append(" SELECT * FROM ( SELECT  TOTALPENDING SUMOFTOTALPENDING, TOTALSENDING SUMOFTOTALSENDING, TOTALTRYAGAINLATER SUMOFTOTALTRYAGAINLATER, TOTALSUCCESSFUL SUMOFTOTALSUCCESSFUL,  TOTALNODATA SUMOFTOTALNODATA, TOTALFILETOOBIG SUMOFTOTALFILETOOBIG, TOTALERROR SUMOFTOTALERROR, CASE WHEN SENDINGDURATION IS NULL THEN 0 ELSE SENDINGDURATION end AS SENDINGDURATION,  ").append(group).append(" , QUEUTIME FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                        .append(" ) Z )P ").append(addFilterValuesAndUnitCount(request)).append(")L GROUP BY DATEPART(yy, QUEUTIME), DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME), DATEPART(dw, QUEUTIME), ").append(group).append(" )X ").append(" ORDER BY YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC , COUNT DESC , USERNAME ");
            }
        } else {

            // Hour query: groups down to year, month, day and hour, with rank1 partitioned by the
            // hour value.
            query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                    : 5).append(" SELECT DISTINCT CASE WHEN rank1 > @limit THEN ").append(other).append(" ELSE ").append(typeOfOrder == 1 ? reportType : group).append(" END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").append(" rank1, COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT ").append(group).append(" , SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT,  row_number() over (partition by DATEPART(hh, QUEUTIME) order by DATEPART(hh, QUEUTIME) ASC) as rank1, DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  FROM ( ").append(" SELECT * FROM ( SELECT TOTALPENDING SUMOFTOTALPENDING, TOTALSENDING SUMOFTOTALSENDING, TOTALTRYAGAINLATER SUMOFTOTALTRYAGAINLATER, TOTALSUCCESSFUL SUMOFTOTALSUCCESSFUL,  TOTALNODATA SUMOFTOTALNODATA, TOTALFILETOOBIG SUMOFTOTALFILETOOBIG, TOTALERROR SUMOFTOTALERROR, CASE WHEN SENDINGDURATION IS NULL THEN 0 ELSE SENDINGDURATION end AS SENDINGDURATION, ").append(group).append(" , QUEUTIME FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                    .append(" ) Z )P ").append(addFilterValuesAndUnitCount(request)).append(")L GROUP BY DATEPART(yy, QUEUTIME), DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME), DATEPART(hh, QUEUTIME), ").append(group).append(" )X ").append(" ORDER BY YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC , COUNT DESC , USERNAME ");
        }
        // Every request value is inlined, so this debug line shows the complete statement that is
        // about to run.
        getLogger().debug("QUERYOFBAR:: " + query);
        // Returned without being run; getBarChart executes it with the matching mapper.
        return query;
    }

    /**
     * The CTE R holds the base rows after addFilterValuesStatus. Seven UNION ALL arms each sum one
     * status total over a date bucket and label it, from 'Pending' to 'Error'. SELECT DISTINCT
     * after the window sum leaves one row per label and bucket. For example, two R rows on the
     * same day with TOTALPENDING 3 and 4 give one 'Pending' row with COUNT 7. When R is empty, no
     * rows come back at all.
     */
    private StringBuilder reportBuilderBarChartStatusGroup(final CallListReportRequest request) {
        // The where clause sits in the same place as in the grouped bar query, so filtered rows
        // never reach R.
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }
        // This nesting uses the same tests as getBarChart, so each branch selects exactly the
        // columns that getBarChart's chosen mapper reads.
        if (request.getDateType() != 1 && request.getDateType() != 2 && (!isRelativeType || minDiff > 1441)) {
            if(request.getDateType() != 3 && request.getDateType() != 4) {
                if(request.getDateType() != 7 && (!isRelativeType || minDiff > 525601 || minDiff <= 44641)) {
                    if (request.getDateType() != 8 && (!isRelativeType || minDiff < 525600)) {

                        // Day branch. The semicolon ends the DECLARE statement, because in T-SQL a
                        // WITH clause that follows another statement must be preceded by one. Each
                        // arm partitions its sum by YEAR, MONTH and DAY.
                        query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                                : 5).append(" ;WITH R AS ( SELECT  * FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                                .append(" )PPP " + addFilterValuesStatus(request)).append(" ) ").append(" SELECT DISTINCT 'Pending' as USERNAME, SUM(TOTALPENDING) OVER (PARTITION BY YEAR, MONTH, DAY) COUNT , YEAR, MONTH, DAY  FROM ( SELECT TOTALPENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY  FROM R   ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'In_progress' as USERNAME, SUM(TOTALSENDING) OVER (PARTITION BY YEAR, MONTH, DAY) COUNT , YEAR, MONTH, DAY ").append(" FROM ( SELECT TOTALSENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Try_again_later' as USERNAME, SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY YEAR, MONTH, DAY) COUNT , YEAR, MONTH, DAY ").append(" FROM ( SELECT TOTALTRYAGAINLATER, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Successful' as USERNAME, SUM(TOTALSUCCESSFUL) OVER (PARTITION BY YEAR, MONTH, DAY) COUNT , YEAR, MONTH, DAY ").append(" FROM ( SELECT TOTALSUCCESSFUL, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'No_data' as USERNAME, SUM(TOTALNODATA) OVER (PARTITION BY YEAR, MONTH, DAY) COUNT , YEAR, MONTH, DAY ").append(" FROM ( SELECT TOTALNODATA, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'File_too_big' as USERNAME, SUM(TOTALFILETOOBIG) OVER (PARTITION BY YEAR, MONTH, DAY) COUNT , YEAR, MONTH, DAY ").append(" FROM ( SELECT TOTALFILETOOBIG, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Error' as USERNAME, SUM(TOTALERROR) OVER (PARTITION BY YEAR, MONTH, DAY) COUNT , YEAR, MONTH, DAY ").append(" FROM ( SELECT TOTALERROR, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY  FROM R ").append(" )L  ");
                    } else {

                        // Year branch: each arm sums its status per year and returns YEAR alone.
                        query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                                : 5).append(" ;WITH R AS ( SELECT  * FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                                .append(" )PPP " + addFilterValuesStatus(request)).append(" ) ").append(" SELECT DISTINCT 'Pending' as USERNAME, SUM(TOTALPENDING) OVER (PARTITION BY YEAR) COUNT , YEAR  FROM ( SELECT TOTALPENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR  FROM R   ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'In_progress' as USERNAME, SUM(TOTALSENDING) OVER (PARTITION BY YEAR) COUNT , YEAR ").append(" FROM ( SELECT TOTALSENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Try_again_later' as USERNAME, SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY YEAR) COUNT , YEAR ").append(" FROM ( SELECT TOTALTRYAGAINLATER, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Successful' as USERNAME, SUM(TOTALSUCCESSFUL) OVER (PARTITION BY YEAR) COUNT , YEAR ").append(" FROM ( SELECT TOTALSUCCESSFUL, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'No_data' as USERNAME, SUM(TOTALNODATA) OVER (PARTITION BY YEAR) COUNT , YEAR ").append(" FROM ( SELECT TOTALNODATA, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'File_too_big' as USERNAME, SUM(TOTALFILETOOBIG) OVER (PARTITION BY YEAR) COUNT , YEAR ").append(" FROM ( SELECT TOTALFILETOOBIG, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR  FROM R ")
                                .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Error' as USERNAME, SUM(TOTALERROR) OVER (PARTITION BY YEAR) COUNT , YEAR ").append(" FROM ( SELECT TOTALERROR, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR  FROM R ").append(" )L  ");
                    }
                } else {
                    // Month branch: sums are partitioned by YEAR and MONTH.
                    query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                            : 5).append(" ;WITH R AS ( SELECT  * FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                            .append(" )PPP " + addFilterValuesStatus(request)).append(" ) ").append(" SELECT DISTINCT 'Pending' as USERNAME, SUM(TOTALPENDING) OVER (PARTITION BY YEAR, MONTH) COUNT , YEAR, MONTH  FROM ( SELECT TOTALPENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH  FROM R   ")
                            .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'In_progress' as USERNAME, SUM(TOTALSENDING) OVER (PARTITION BY YEAR, MONTH) COUNT , YEAR, MONTH ").append(" FROM ( SELECT TOTALSENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH  FROM R ")
                            .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Try_again_later' as USERNAME, SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY YEAR, MONTH) COUNT , YEAR, MONTH ").append(" FROM ( SELECT TOTALTRYAGAINLATER, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH  FROM R ")
                            .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Successful' as USERNAME, SUM(TOTALSUCCESSFUL) OVER (PARTITION BY YEAR, MONTH) COUNT , YEAR, MONTH ").append(" FROM ( SELECT TOTALSUCCESSFUL, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH  FROM R ")
                            .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'No_data' as USERNAME, SUM(TOTALNODATA) OVER (PARTITION BY YEAR, MONTH) COUNT , YEAR, MONTH ").append(" FROM ( SELECT TOTALNODATA, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH  FROM R ")
                            .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'File_too_big' as USERNAME, SUM(TOTALFILETOOBIG) OVER (PARTITION BY YEAR, MONTH) COUNT , YEAR, MONTH ").append(" FROM ( SELECT TOTALFILETOOBIG, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH  FROM R ")
                            .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Error' as USERNAME, SUM(TOTALERROR) OVER (PARTITION BY YEAR, MONTH) COUNT , YEAR, MONTH ").append(" FROM ( SELECT TOTALERROR, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH  FROM R ").append(" )L  ");
                }
            } else {
                // Weekday branch: the partition includes DAY as well as DAYOFWEEK, so each date
                // gets its own row rather than one row per weekday.
                query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                        : 5).append(" ;WITH R AS ( SELECT  * FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                        .append(" )PPP " + addFilterValuesStatus(request)).append(" ) ").append(" SELECT DISTINCT 'Pending' as USERNAME, SUM(TOTALPENDING) OVER (PARTITION BY YEAR, MONTH, DAY, DAYOFWEEK) COUNT , YEAR, MONTH, DAY, DAYOFWEEK  FROM ( SELECT TOTALPENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(DW,QUEUTIME) DAYOFWEEK  FROM R   ")
                        .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'In_progress' as USERNAME, SUM(TOTALSENDING) OVER (PARTITION BY YEAR, MONTH, DAY, DAYOFWEEK) COUNT , YEAR, MONTH, DAY, DAYOFWEEK ").append(" FROM ( SELECT TOTALSENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(DW,QUEUTIME) DAYOFWEEK  FROM R ")
                        .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Try_again_later' as USERNAME, SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY YEAR, MONTH, DAY, DAYOFWEEK) COUNT , YEAR, MONTH, DAY, DAYOFWEEK ").append(" FROM ( SELECT TOTALTRYAGAINLATER, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(DW,QUEUTIME) DAYOFWEEK  FROM R ")
                        .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Successful' as USERNAME, SUM(TOTALSUCCESSFUL) OVER (PARTITION BY YEAR, MONTH, DAY, DAYOFWEEK) COUNT , YEAR, MONTH, DAY, DAYOFWEEK ").append(" FROM ( SELECT TOTALSUCCESSFUL, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(DW,QUEUTIME) DAYOFWEEK  FROM R ")
                        .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'No_data' as USERNAME, SUM(TOTALNODATA) OVER (PARTITION BY YEAR, MONTH, DAY, DAYOFWEEK) COUNT , YEAR, MONTH, DAY, DAYOFWEEK ").append(" FROM ( SELECT TOTALNODATA, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(DW,QUEUTIME) DAYOFWEEK  FROM R ")
                        .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'File_too_big' as USERNAME, SUM(TOTALFILETOOBIG) OVER (PARTITION BY YEAR, MONTH, DAY, DAYOFWEEK) COUNT , YEAR, MONTH, DAY, DAYOFWEEK ").append(" FROM ( SELECT TOTALFILETOOBIG, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(DW,QUEUTIME) DAYOFWEEK  FROM R ")
                        .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Error' as USERNAME, SUM(TOTALERROR) OVER (PARTITION BY YEAR, MONTH, DAY, DAYOFWEEK) COUNT , YEAR, MONTH, DAY, DAYOFWEEK ").append(" FROM ( SELECT TOTALERROR, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(DW,QUEUTIME) DAYOFWEEK  FROM R ").append(" )L  ");
            }
        } else {
            // Hour branch: sums are partitioned down to the hour of each day.
            query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow()
                    : 5).append(" ;WITH R AS ( SELECT  * FROM ( ").append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect).append(clauses.getSentEmailClause().toString())
                    .append(" )PPP " + addFilterValuesStatus(request)).append(" ) ").append(" SELECT DISTINCT 'Pending' as USERNAME, SUM(TOTALPENDING) OVER (PARTITION BY YEAR, MONTH, DAY, HOUR) COUNT , YEAR, MONTH, DAY, HOUR  FROM ( SELECT TOTALPENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(HH,QUEUTIME) HOUR  FROM R   ")
                    .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'In_progress' as USERNAME, SUM(TOTALSENDING) OVER (PARTITION BY YEAR, MONTH, DAY, HOUR) COUNT , YEAR, MONTH, DAY, HOUR ").append(" FROM ( SELECT TOTALSENDING, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(HH,QUEUTIME) HOUR  FROM R ")
                    .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Try_again_later' as USERNAME, SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY YEAR, MONTH, DAY, HOUR) COUNT , YEAR, MONTH, DAY, HOUR ").append(" FROM ( SELECT TOTALTRYAGAINLATER, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(HH,QUEUTIME) HOUR  FROM R ")
                    .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Successful' as USERNAME, SUM(TOTALSUCCESSFUL) OVER (PARTITION BY YEAR, MONTH, DAY, HOUR) COUNT , YEAR, MONTH, DAY, HOUR ").append(" FROM ( SELECT TOTALSUCCESSFUL, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(HH,QUEUTIME) HOUR  FROM R ")
                    .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'No_data' as USERNAME, SUM(TOTALNODATA) OVER (PARTITION BY YEAR, MONTH, DAY, HOUR) COUNT , YEAR, MONTH, DAY, HOUR ").append(" FROM ( SELECT TOTALNODATA, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(HH,QUEUTIME) HOUR  FROM R ")
                    .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'File_too_big' as USERNAME, SUM(TOTALFILETOOBIG) OVER (PARTITION BY YEAR, MONTH, DAY, HOUR) COUNT , YEAR, MONTH, DAY, HOUR ").append(" FROM ( SELECT TOTALFILETOOBIG, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(HH,QUEUTIME) HOUR  FROM R ")
                    .append(" )L  ").append(" UNION ALL ").append(" SELECT DISTINCT 'Error' as USERNAME, SUM(TOTALERROR) OVER (PARTITION BY YEAR, MONTH, DAY, HOUR) COUNT , YEAR, MONTH, DAY, HOUR ").append(" FROM ( SELECT TOTALERROR, QUEUTIME, DATEPART(YY,QUEUTIME) YEAR, DATEPART(MM,QUEUTIME) MONTH, DATEPART(DD,QUEUTIME) DAY, DATEPART(HH,QUEUTIME) HOUR  FROM R ").append(" )L  ");
        }
        getLogger().debug("QUERYOFBAR:: " + query);
        return query;
    }

    /**
     * Builds the WHERE for the L layer over P's renamed columns. Id 1 is SENDINGDURATION, ids 2 to
     * 8 are the seven SUMOFTOTAL columns in status order, and id 9 is their sum. BETWEEN includes
     * both min and max. The filters test each base row's totals before grouping, not the grouped
     * COUNT.
     */
    private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();

        // Both a null list and an empty list skip this block, leaving the unit bounds to open the
        // WHERE if they are set.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (SENDINGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    // AND is written after every filter except the last one in the list.
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }

                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (SUMOFTOTALPENDING BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (SUMOFTOTALSENDING BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (SUMOFTOTALTRYAGAINLATER BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SUMOFTOTALSUCCESSFUL BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (SUMOFTOTALNODATA BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (SUMOFTOTALFILETOOBIG BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (SUMOFTOTALERROR BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    // For example, a row with 2 pending, 3 successful and nothing else has a sum
                    // of 5, which passes a range of 5 to 10.
                    result.append(" (SUMOFTOTALPENDING + SUMOFTOTALSENDING + SUMOFTOTALTRYAGAINLATER + SUMOFTOTALSUCCESSFUL + SUMOFTOTALNODATA + SUMOFTOTALFILETOOBIG + SUMOFTOTALERROR BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        // Unit bounds join earlier filters with AND, or open the WHERE themselves. With unitMin 2
        // and unitMax 4 and no value filters, this yields " WHERE  DISTINCTSERVERCOUNT >= 2 AND
        // DISTINCTSERVERCOUNT <= 4".
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            result.append(result.length() == 0 ? " WHERE " : " AND ");
            if(request.getUnitMin() != null) {
                result.append(" DISTINCTSERVERCOUNT >= ").append(request.getUnitMin());
            }
            if(request.getUnitMax() != null) {
                // The two bounds are joined only when both are set; a lone max goes straight after
                // the WHERE or AND.
                if(request.getUnitMin() != null) {
                    result.append(" AND ");
                }
                result.append(" DISTINCTSERVERCOUNT <= ").append(request.getUnitMax());
            }
        }
        // An empty builder leaves the L layer unfiltered.
        return result ;

    }

    /**
     * Uses the same ids as addFilterValuesAndUnitCount, except that id 9 tests TOTAL. Columns use
     * the base query's names, such as TOTALPENDING, because R filters the base rows directly
     * without the SUMOFTOTAL renaming. There are no unit bounds. Filters id 5 (0 to 10) and then
     * id 8 (1 to 2) give " WHERE  (TOTALSUCCESSFUL BETWEEN 0 AND 10)  AND  (TOTALERROR BETWEEN 1
     * AND 2) ".
     */
    private StringBuilder addFilterValuesStatus(CallListReportRequest request){
        StringBuilder res = new StringBuilder("");
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0){
            for (int i = 0; i < request.getValueFilters().size(); i++){
                if(request.getValueFilters().get(i).getId() == 2){
                    // An empty buffer means no earlier filter has matched, so WHERE is written
                    // exactly once, before the first condition.
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTALPENDING BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 3){
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTALSENDING BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 4){
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTALTRYAGAINLATER BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 5){
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTALSUCCESSFUL BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 6){
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTALNODATA BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 7){
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTALFILETOOBIG BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 8){
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTALERROR BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 9){
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (TOTAL BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }else if(request.getValueFilters().get(i).getId() == 1){
                    // Id 1 is tested last here, which does not change the output, since each id
                    // selects exactly one branch.
                    res.append(res.length() == 0 ? " WHERE " : "").append(" (SENDINGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    if((request.getValueFilters().size() - 1) > i){
                        res.append(" AND ");
                    }
                }
            }
        }
        // An empty result leaves the CTE R holding every base row.
        return res;
    }

    /**
     * Spring passes both collaborators in through this constructor, and no shown code reassigns
     * them afterward.
     */
    public SentFavouriteReportServerBarRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed, final DateTimeUtility dateTimeUtility) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.dateTimeUtility = dateTimeUtility;
    }
}
