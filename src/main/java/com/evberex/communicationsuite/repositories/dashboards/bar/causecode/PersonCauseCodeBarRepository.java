/*
 * Builds and runs SQL Server queries that count call legs per person for dashboard bar and pie
 * charts. Four row sources feed every query: incoming calls, outgoing calls, and internal calls
 * counted once for the starting user and once for the ending user. getBarChart calls
 * reportBuilderBarChartPerson for the query text and then maps rows with a mapper picked by the
 * same dateType and minDiff tests, so both must choose the same branch or the mapper reads columns
 * the query lacks. Both chart queries embed the WHERE text from applyFilterBar, which drops legs
 * whose cause code has totals inside any requested value range.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IPersonCauseCodeBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Holds fixed SQL fragments as fields and joins them into a new StringBuilder on each call. The
 * fragment fields are only read and appended, never changed, so every call starts from the same
 * text.
 */
@Repository
public class PersonCauseCodeBarRepository implements IPersonCauseCodeBarRepository, LoggerSupport {

    /**
     * Runs all three queries; the :dateStart and :dateEnd placeholders inside declareStart and
     * declareEnd are filled from a MapSqlParameterSource.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Plain UNION, not UNION ALL, drops rows that match in every column. An internal call whose
     * starter and end user resolve to the same NAME therefore yields one row instead of two.
     * Incoming and outgoing rows with equal IDs stay separate because their flag columns differ.
     */
    private final StringBuilder union = new StringBuilder(" UNION ");
    /**
     * Must open the batch. Every later fragment is appended after it, and the later statements
     * read the variables it declares.
     */
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST(:dateStart AS datetime) ");
    /**
     * Starts with a comma because it continues the DECLARE begun by declareStart, so it is only
     * valid right after that field.
     */
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(:dateEnd AS datetime) ");
    private final StringBuilder companyCountLimit = new StringBuilder(", @limit int = ");
    private final StringBuilder selectPersonBar = new StringBuilder(" SELECT CASE WHEN NAME IN ( SELECT TOP (@limit) NAME FROM R GROUP BY NAME ORDER BY COUNT(*) DESC) THEN NAME ELSE 'other' END as USERNAME,   INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT COUNT, ");

    /**
     * These five fields hold the column aliases given to the DATEPART outputs of the inner
     * selects. Branches join them with "," through string concatenation, which calls toString on
     * each builder.
     */
    private final StringBuilder  datepartYear = new StringBuilder(" YEAR ");
    private final StringBuilder datepartMonth = new StringBuilder(" MONTH ");
    private final StringBuilder datepartDay = new StringBuilder(" DAY ");
    /**
     * Holds SQL Server's dw value, whose numbering depends on the server's DATEFIRST setting;
     * getBarChart renumbers it when mapping.
     */
    private final StringBuilder datepartDayofWeek = new StringBuilder(" DAYOFWEEK ");
    private final StringBuilder datepartHour = new StringBuilder(" HOUR ");
    /**
     * Each incoming leg becomes one row with INCOMINGLEGCOUNT 1 and the other two flags 0, so
     * summing a flag column counts legs in that direction. NAME is the first name, or the last
     * name when the first is null, and NULL when no Users row joins. The five DATEPART columns let
     * every later step group by any bucket size without re-reading STARTDATETIME.
     */
    private final StringBuilder innerSelectForIncomingPerson = new StringBuilder(" SELECT ID, ic.CAUSECODE, COALESCE(us.FIRSTNAME, us.LASTNAME) AS NAME, 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN Users us ON ic.USERID = us.USERID  LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Keeps the incoming select's column order, which the UNION matches by position. Only
     * OUTGOINGLEGCOUNT is 1 here.
     */
    private final StringBuilder innerSelectForOutgoingPerson = new StringBuilder(" SELECT ID, oc.CAUSECODE, COALESCE(us.FIRSTNAME, us.LASTNAME) AS NAME, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Outgoingcalls oc LEFT JOIN Users us ON oc.USERID = us.USERID LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Credits the internal leg to the user in STARTERUSERID. It has no leading space because the
     * preceding union field ends with one.
     */
    private final StringBuilder innerSelectForStarterInternalPerson = new StringBuilder("SELECT ID, ints.CAUSECODE, COALESCE(us.FIRSTNAME, us.LASTNAME) AS NAME, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls ints LEFT JOIN Users us ON ints.STARTERUSERID = us.USERID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Reads the same internal call again, joined on ENDUSERID, so each internal call counts for
     * both parties. When starter and end names differ, one call adds 2 to the internal total
     * across the two people.
     */
    private final StringBuilder innerSelectForEndInternalPerson = new StringBuilder("SELECT ID, inte.CAUSECODE, COALESCE(us.FIRSTNAME, us.LASTNAME) AS NAME, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls inte LEFT JOIN Users us ON inte.ENDUSERID = us.USERID LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ");

    /**
     * Used only through minDfiff, whose result plus one picks the bucket size in getBarChart,
     * reportBuilderBarChartPerson and applyFilterBar.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Returns one entity per chart label and time bucket. The branch tests repeat those in
     * reportBuilderBarChartPerson in the same order, and each mapper reads only the columns that
     * branch's query emits. For example, only the hourly query has HOUR, so a mismatch would fail
     * when the column is read.
     */
    @Override
    public List<BarChartReportEntity> getBarChart(CallListReportRequest request, User user, String endpoint){
        // Only the two dates are bound as parameters. The limit and every value-filter number are
        // written into the SQL text itself.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("dateStart", request.getDateStart());
        params.addValue("dateEnd", request.getDateEnd());
        // Membership in RELATIVE_DATE_TYPES decides whether the span tests below apply. For other
        // types minDiff stays 0, and the isRelativeType guard keeps that 0 from matching the
        // minDiff <= 1441 test.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        // Worked numbers: minDfiff returning 1440 gives minDiff 1441, which still selects hourly
        // buckets. The thresholds equal 24×60+1, 31×1440+1 and 365×1440+1 (1441, 44641 and
        // 525601).
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        StringBuilder query = new StringBuilder("");
        // The text is built once here and reused by whichever mapper branch runs below.
        query.append(reportBuilderBarChartPerson(request, endpoint));
        // Order matters. A relative span of 525600 or 525601 passes the monthly test first and
        // never reaches the yearly one. A relative span from 1442 to 44641 passes none of the span
        // tests and falls through to the per-day mapper at the end.
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            // Hourly buckets: MONTH, DAY and HOUR are read as short, and YEAR as int.
            return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .userName(resultSet.getString("USERNAME"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .hour(resultSet.getShort("HOUR"))
                    .build());
        }else if(request.getDateType() == 3 || request.getDateType() == 4) {
            // weekday 1 becomes 7, all others shift down by one
            return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .userName(resultSet.getString("USERNAME"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1))
                    .build());
        }else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
            // Monthly buckets: this query emits only YEAR and MONTH besides USERNAME and COUNT.
            return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .userName(resultSet.getString("USERNAME"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .build());
        }else if( request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly buckets: only YEAR is read besides the label and count.
            return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .userName(resultSet.getString("USERNAME"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .build());
        }
        else {
            // Per-day buckets. This also covers any dateType not tested above and relative spans
            // between the hourly and monthly limits.
            return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .userName(resultSet.getString("USERNAME"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .build());
        }
    }

    private StringBuilder reportBuilderBarChartPerson(CallListReportRequest request, String endpoint) {
        // Gives one fragment per source. Each fragment is appended right after its matching inner
        // select, so the pairing of getIncoming, getOutgoing, getInternalStarter and
        // getInternalEnd with their selects must be kept.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Computed again from the same request fields, so this method picks the same bucket as
        // getBarChart.
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Stays empty when orderColumnIndex is outside 0 to 9, because only the two inner tests of
        // each branch append text.
        StringBuilder query = new StringBuilder("");

        // Hourly buckets: every partition and grouping list ends in HOUR.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            // Indexes 0, 7, 8 and 9 use the summed total through selectPersonBar. Index 7 is also
            // listed in the next test, but this test runs first, so 7 always gets the total.
            if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9 || request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(selectPersonBar)
                        .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, MONTH, DAY, HOUR, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM  R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, YEAR, MONTH, DAY, HOUR FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");

            }else if(request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 ||  request.getOrderColumnIndex() == 3|| request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6 || request.getOrderColumnIndex() == 7){
                // Holds the single-direction total that replaces the summed total as COUNT.
                String x = "";
                // Cases 1, 3 and 5 fall through into 2, 4 and 6, which assign the same text. So 1
                // and 2 give incoming, 3 and 4 give outgoing, and 5 and 6 give internal.
                switch (request.getOrderColumnIndex()){
                    case 1 : x = " INCOMINGTOTALLEGCOUNT ";
                    case 2 : x = " INCOMINGTOTALLEGCOUNT ";
                        break;
                    case 3 : x = " OUTGOINGTOTALLEGCOUNT ";
                    case 4 : x = " OUTGOINGTOTALLEGCOUNT ";
                        break;
                    case 5 : x = " INTERNALTOTALLEGCOUNT ";
                    case 6 : x = " INTERNALTOTALLEGCOUNT ";
                        break;
                      default: x = "";

                }
                // Same shape as the total branch except that COUNT is x. Subquery F still computes
                // all three totals per name and hour, so x can name any of them. SELECT DISTINCT
                // over window sums leaves one row per name and hour.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(" SELECT CASE WHEN NAME IN ( SELECT TOP (@limit) NAME FROM R GROUP BY NAME ORDER BY COUNT(*) DESC) THEN NAME ELSE 'other' END as USERNAME, ").append(x).append(" COUNT, ").append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour)
                        .append(" FROM (SELECT DISTINCT NAME, YEAR, MONTH, DAY, HOUR, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM  R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, YEAR, MONTH, DAY, HOUR FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4 ) {
            // Day-of-week buckets. The partitions also include YEAR, MONTH and DAY, so each
            // calendar date is its own bar carrying its DAYOFWEEK, and two Mondays are not summed
            // together.
            if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9 || request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                // Same as the hourly total query with DAYOFWEEK in place of HOUR in the select,
                // partitions, grouping and ordering.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(selectPersonBar).append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, MONTH, DAY, DAYOFWEEK, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
            } else if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6 || request.getOrderColumnIndex() == 7) {
                // Holds the single-direction total used as COUNT for the day-of-week buckets.
                String x = "";
                // Same fall-through pairs as the hourly switch: 1 and 2 give incoming, 3 and 4
                // outgoing, 5 and 6 internal.
                switch (request.getOrderColumnIndex()) {
                    case 1:
                        x = " INCOMINGTOTALLEGCOUNT ";
                    case 2:
                        x = " INCOMINGTOTALLEGCOUNT ";
                        break;
                    case 3:
                        x = " OUTGOINGTOTALLEGCOUNT ";
                    case 4:
                        x = " OUTGOINGTOTALLEGCOUNT ";
                        break;
                    case 5:
                        x = " INTERNALTOTALLEGCOUNT ";
                    case 6:
                        x = " INTERNALTOTALLEGCOUNT ";
                        break;
                    default:
                        x = "";

                }
                // Matches the day-of-week total query except for the COUNT expression taken from
                // x.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(" SELECT CASE WHEN NAME IN ( SELECT TOP (@limit) NAME FROM R GROUP BY NAME ORDER BY COUNT(*) DESC) THEN NAME ELSE 'other' END as USERNAME, ").append(x).append(" COUNT, ").append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, MONTH, DAY, DAYOFWEEK, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
            }
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641) ) {
            // Monthly buckets, for dateType 7 or a relative span above 44641 and up to 525601.
            if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9 || request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                // Partitions by NAME, YEAR and MONTH only, so all legs in a month collapse into
                // one row per name before the 'other' merge.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(selectPersonBar).append(datepartYear + "," + datepartMonth)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, MONTH, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, YEAR, MONTH FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, COUNT DESC ");
            }else if(request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4|| request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6 || request.getOrderColumnIndex() == 7){
                // Holds the single-direction total used as COUNT for the monthly buckets.
                String x = "";
                // Pairs 1 and 2, 3 and 4, and 5 and 6 each end with the same direction, because
                // the odd case falls into the even one.
                switch (request.getOrderColumnIndex()){
                    case 1 : x = " INCOMINGTOTALLEGCOUNT ";
                    case 2 : x = " INCOMINGTOTALLEGCOUNT ";
                        break;
                    case 3 : x = " OUTGOINGTOTALLEGCOUNT ";
                    case 4 : x = " OUTGOINGTOTALLEGCOUNT ";
                        break;
                    case 5 : x = " INTERNALTOTALLEGCOUNT ";
                    case 6 : x = " INTERNALTOTALLEGCOUNT ";
                        break;
                    default: x = "";

                }
                // Monthly query with x as COUNT. F still carries all three totals, so any value of
                // x is a valid column.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(" SELECT CASE WHEN NAME IN ( SELECT TOP (@limit) NAME FROM R GROUP BY NAME ORDER BY COUNT(*) DESC) THEN NAME ELSE 'other' END as USERNAME, ").append(x).append(" COUNT, ").append(datepartYear + "," + datepartMonth)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, MONTH,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, YEAR, MONTH FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, COUNT DESC ");
            }
        } else if (request.getDateType() == 8 ||( isRelativeType && minDiff >= 525600)) {
            // Yearly buckets, for dateType 8 or a relative span of at least 525600 that the
            // monthly test above did not already take.
            if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9 || request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                // Groups by NAME and YEAR only. A span crossing a year boundary gives two bars per
                // name, one for each year.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(selectPersonBar).append(datepartYear)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, YEAR FROM  R2 ")
                        .append(" ORDER BY YEAR, COUNT DESC ");
            }else if(request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2|| request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4|| request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6 || request.getOrderColumnIndex() == 7){
                // Holds the single-direction total used as COUNT for the yearly buckets.
                String x = "";
                // Same fall-through mapping from order index to direction column as the other
                // branches.
                switch (request.getOrderColumnIndex()){
                    case 1 : x = " INCOMINGTOTALLEGCOUNT ";
                    case 2 : x = " INCOMINGTOTALLEGCOUNT ";
                        break;
                    case 3 : x = " OUTGOINGTOTALLEGCOUNT ";
                    case 4 : x = " OUTGOINGTOTALLEGCOUNT ";
                        break;
                    case 5 : x = " INTERNALTOTALLEGCOUNT ";
                    case 6 : x = " INTERNALTOTALLEGCOUNT ";
                        break;
                    default : x = "";
                }
                // Yearly query with x as COUNT; the final SELECT sums it per USERNAME and YEAR.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(" SELECT CASE WHEN NAME IN ( SELECT TOP (@limit) NAME FROM R GROUP BY NAME ORDER BY COUNT(*) DESC) THEN NAME ELSE 'other' END as USERNAME, ").append(x).append(" COUNT, ").append(datepartYear)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, YEAR FROM  R2 ")
                        .append(" ORDER BY YEAR, COUNT DESC ");
            }
        } else {
            // Per-day buckets. This is the fallback for any other dateType and for relative spans
            // from 1442 to 44641.
            if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9 || request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                // Partitions by NAME, YEAR, MONTH and DAY. Its columns match the final mapper in
                // getBarChart, which reads YEAR, MONTH and DAY.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(selectPersonBar).append(datepartYear + "," + datepartMonth + "," + datepartDay)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, MONTH, DAY, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY) ")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, YEAR, MONTH, DAY FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
            } else if(request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2||request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4|| request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6|| request.getOrderColumnIndex() == 7){
                // Holds the single-direction total used as COUNT for the per-day buckets.
                String x = "";
                // Odd cases fall into the next even case, so both indexes in each pair pick the
                // same direction.
                switch (request.getOrderColumnIndex()){
                    case 1 : x = " INCOMINGTOTALLEGCOUNT ";
                    case 2 : x = " INCOMINGTOTALLEGCOUNT ";
                        break;
                    case 3 : x = " OUTGOINGTOTALLEGCOUNT ";
                    case 4 : x = " OUTGOINGTOTALLEGCOUNT ";
                        break;
                    case 5 : x = " INTERNALTOTALLEGCOUNT ";
                    case 6 : x = " INTERNALTOTALLEGCOUNT ";
                        break;
                    default : x = "";
                }
                // Per-day query with x as COUNT, ordered by date and then by count, highest first.
                query.append(declareStart)
                        .append(declareEnd)
                        .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                        .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                        .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                        .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ), R2 AS ( ")
                        .append(" SELECT CASE WHEN NAME IN ( SELECT TOP (@limit) NAME FROM R GROUP BY NAME ORDER BY COUNT(*) DESC) THEN NAME ELSE 'other' END as USERNAME, ").append(x).append(" COUNT, ").append(datepartYear + "," + datepartMonth + "," + datepartDay)
                        .append(" FROM ( SELECT DISTINCT NAME, YEAR, MONTH, DAY, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                        .append(" NAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT,")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY NAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request,endpoint)).append("  ) F GROUP BY NAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, YEAR, MONTH, DAY FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
            }
        }
        // Logs the full SQL at debug level. The limit and filter numbers appear inline, while the
        // dates stay as :dateStart and :dateEnd placeholders.
        getLogger().debug("QUERYOFBAR:: "+query);
        // getBarChart copies this text into its own builder before running it.
        return query;
    }

    /**
     * Returns three rows, one per direction, with the direction's column name as USERNAME and that
     * direction's leg total as COUNT. No name ranking happens here, so every name's legs count. If
     * R is empty, each SUM is NULL, and getInt maps that NULL to 0.
     */
    @Override
    public List<BarChartReportEntity> getStatusPieChart(CallListReportRequest request, String endpoint) {
        StringBuilder query = new StringBuilder("");
        // Gives the same per-source fragments as the bar query, so pie and bar totals share one
        // set of request filters.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // Each of the three parts nests three levels. F has one row per name and cause code with
        // that pair's leg count, the middle level sums per name, and the outer SUM adds all names.
        // Example: A has 2 incoming legs on one code and 1 on another, and B has 3, so F gives 2,
        // 1, 3, the middle gives 3 and 3, and COUNT is 6. UNION ALL keeps all three rows even when
        // two totals are equal.
        query.append(declareStart)
                .append(declareEnd)
                .append(companyCountLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";WITH R AS ( ")
                .append(innerSelectForIncomingPerson).append(clauses.getIncoming()).append(union)
                .append(innerSelectForOutgoingPerson).append(clauses.getOutgoing()).append(union)
                .append(innerSelectForStarterInternalPerson).append(clauses.getInternalStarter()).append(union)
                .append(innerSelectForEndInternalPerson).append(clauses.getInternalEnd()).append(" ) ")
                .append(" SELECT SUM(COUNT1) as COUNT, 'INCOMINGTOTALLEGCOUNT' AS USERNAME FROM ( SELECT SUM(INCOMINGTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM ( SELECT DISTINCT NAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY ")
                .append(" CAUSECODE, NAME ) AS INCOMINGTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ").append(applyFilterBar(request,endpoint)).append(" ) F GROUP BY NAME ")
                .append(" ) a ")
                .append(" union all ")
                .append(" SELECT SUM(COUNT1) as COUNT, 'OUTGOINGTOTALLEGCOUNT' AS USERNAME FROM ( SELECT SUM(OUTGOINGTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM ( SELECT DISTINCT NAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE,  SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, ")
                .append("NAME ) AS OUTGOINGTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ").append(applyFilterBar(request,endpoint)).append(" ) F GROUP BY NAME ")
                .append(" ) a ").append(" union all ")
                .append(" SELECT SUM(COUNT1) as COUNT, 'INTERNALTOTALLEGCOUNT' AS USERNAME FROM ( SELECT SUM(INTERNALTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM ( SELECT DISTINCT NAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE,   SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE,")
                .append(" NAME ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ").append(applyFilterBar(request,endpoint)).append(" ) F GROUP BY NAME ")
                .append(" ) a ");

        // Logs the pie SQL, including the three copies of the filter text.
        getLogger().debug("QUERYOFPIE:: "+query);

        // Binds only the two dates, as in getBarChart.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("dateStart", request.getDateStart());
        params.addValue("dateEnd", request.getDateEnd());
        // Reads only USERNAME and COUNT, because the pie query emits no date columns.
        return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
                .userName(resultSet.getString("USERNAME"))
                .count(resultSet.getInt("COUNT"))
                .build());
    }

    /**
     * Returns the WHERE text for subquery F. The text is empty when getValueFilters() is null.
     * Otherwise it excludes every leg whose cause code is returned by a subquery of codes whose
     * totals meet at least one filter. Those totals are per cause code over all of R, not per name
     * or bucket. Once the subquery returns any code, legs with a NULL CAUSECODE also fail NOT IN
     * and drop out.
     */
    private StringBuilder applyFilterBar(CallListReportRequest request, String endpoint){
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Uses the same minDfiff-plus-one rule as the two query methods, so the bucket columns
        // listed below match theirs.
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Lists the bucket columns placed in the subquery's select list; they do not appear in its
        // partitions.
        StringBuilder date = new StringBuilder("");

        StringBuilder datePart = new StringBuilder("");

        // Tests the same conditions in the same order as reportBuilderBarChartPerson.
        if(request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)){
            date.append(" YEAR, MONTH, DAY, HOUR, ");
            datePart.append(datepartHour);
        }else if(request.getDateType() == 3 || request.getDateType() == 4){
            date.append(" YEAR, MONTH, DAY, DAYOFWEEK, ");
            datePart.append(datepartDayofWeek);
        }else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
            date.append(" YEAR, MONTH, ");
            datePart.append(datepartMonth);
        }else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            date.append(" YEAR, ");
            datePart.append(datepartYear);
        }else if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) {
            date.append(" YEAR, MONTH, DAY, ");
            datePart.append(datepartDay);
        }

        StringBuilder e = new StringBuilder("");

            // Puts NAME first in the subquery's select list, ahead of the mapped cause code.
            e.append(" NAME ");
        StringBuilder s;
            // A null filter list gives no WHERE at all, so every leg reaches F.
            if (Objects.nonNull(request.getValueFilters())) {
                s = new StringBuilder(" WHERE ");
                // The subquery's window sums partition by CAUSECODE for each direction. TOTALING,
                // TOTALOUT and TOTALINT use an empty OVER (), so every row carries both its code's
                // counts and the totals over all of R, which the percentage filters need. A NULL
                // CAUSECODE is shown as a fixed literal in the returned column.
                s.append( " CAUSECODE NOT IN (SELECT DISTINCT CAUSECODE FROM( SELECT DISTINCT ").append(e + " , ").append(" case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, ").append(date)
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                        .append("  )AS INCOMINGTOTALLEGCOUNT, ")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                        .append(" )AS OUTGOINGTOTALLEGCOUNT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                        .append(" )AS INTERNALTOTALLEGCOUNT, ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER () AS TOTALING, ")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER () AS TOTALOUT, ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER () AS TOTALINT, ")
                        .append(" 1 AS TOTALCAUSECODE FROM R )S WHERE ");
                // Joins filters with OR, so a code is excluded when it meets any one of them. Each
                // filter's min and max are joined with AND, which binds tighter than OR in SQL.
                // Example: id 1 with range 5 to 10 and id 3 with range 0 to 2 gives "incoming in 5
                // to 10 OR outgoing in 0 to 2".
                for (int i = 0; i < request.getValueFilters().size(); i++) {
                    if (i > 0) {
                        s.append(" OR ");
                    }
                    // Ids 1, 3 and 5 compare a code's raw incoming, outgoing and internal counts.
                    if (request.getValueFilters().get(i).getId() == 1) {
                        // Integer.parseInt runs on min and max, so non-numeric text throws
                        // NumberFormatException before any SQL runs. A min of -10000000 is written
                        // as -2147483647 and a max of Integer.MAX_VALUE as 10000000. Other values
                        // pass through, so min "3" and max "8" give ">= 3 AND <= 8".
                        s.append(" INCOMINGTOTALLEGCOUNT >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND INCOMINGTOTALLEGCOUNT <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    } else if (request.getValueFilters().get(i).getId() == 3) {
                        // Applies the same parsing and substitution rules to the outgoing count.
                        s.append(" OUTGOINGTOTALLEGCOUNT >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND OUTGOINGTOTALLEGCOUNT <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    } else if (request.getValueFilters().get(i).getId() == 5) {
                        // Applies the same parsing and substitution rules to the internal count.
                        s.append(" INTERNALTOTALLEGCOUNT >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND INTERNALTOTALLEGCOUNT <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    } else if (request.getValueFilters().get(i).getId() == 7) {
                        // Id 7 compares the code's count in all three directions combined.
                        s.append(" INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    } else if (request.getValueFilters().get(i).getId() == 2) {
                        // Id 2 compares the code's share of all incoming legs as a percentage. For
                        // example, 30 of 120 gives 25.0. When TOTALING is 0 the code's own count
                        // is also 0, so dividing by 1000 gives 0 instead of a divide-by-zero
                        // error.
                        s.append(" cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    } else if (request.getValueFilters().get(i).getId() == 4) {
                        // Id 4 is the outgoing share, using TOTALOUT and the same zero guard.
                        s.append(" cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    } else if (request.getValueFilters().get(i).getId() == 6) {
                        // Id 6 is the internal share, using TOTALINT.
                        s.append(" cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    } else if (request.getValueFilters().get(i).getId() == 8) {
                        // Id 8 is the code's share of all legs. For example, 10 legs out of 40
                        // overall give 25.0, and a zero overall total uses the divisor 1000.
                        s.append(" cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT != 0 THEN TOTALING + TOTALOUT + TOTALINT ELSE 1000 END as float) * 100 >= ").append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                                .append(" AND cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT != 0 THEN TOTALING + TOTALOUT + TOTALINT ELSE 1000 END as float) * 100 <= ").append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                    }
                }
                // Closes the NOT IN parenthesis opened at the start of s.
                s.append(" ) ");
            }else s = new StringBuilder("");

        // Builds a new builder on every call, which lets getStatusPieChart embed the same filter
        // three times.
        return s;
    }

    /**
     * Spring supplies both dependencies through this single constructor; the shown code never
     * reassigns either field.
     */
    public PersonCauseCodeBarRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed, final DateTimeUtility dateTimeUtility){
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.dateTimeUtility = dateTimeUtility;
    }
}
