/*
 * Builds and runs SQL Server queries that count call legs per site for a dashboard bar chart, and
 * one query that gives a per-direction total for a pie chart. Each query declares the date and
 * row-limit variables, gathers legs from incoming, outgoing and internal calls into the CTE R, can
 * drop cause codes through the value-filter subquery from applyFilterBar, and then totals legs per
 * site label and time bucket. getBarChart picks the bucket (hour, weekday, day, month or year)
 * from the date type or the span of a relative range. It takes the matching text from
 * reportBuilderBarChartSite and maps rows with a mapper that reads only that bucket's columns, so
 * the branch tests in getBarChart, reportBuilderBarChartSite and applyFilterBar must stay alike.
 * getStatusPieChart reuses the same R and filter to return one total per direction. The SQL
 * fragments are held in final fields that every method only reads.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.ISiteCauseCodeBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository class for site cause code bar chart report
 *
 */
@Repository
public class SiteCauseCodeBarRepository implements ISiteCauseCodeBarRepository, LoggerSupport {

    /**
     * Runs the built text; the parameter sources in this class bind only dateStart and dateEnd,
     * while applyFilterBar and the row limit write their values into the text as literals.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Joins the four leg selects. UNION, unlike UNION ALL, removes identical rows, so when an
     * internal call starts and ends at the same site its starter row and end row match in every
     * column and collapse into one, and that call counts once for the site instead of twice.
     */
    private final StringBuilder union = new StringBuilder(" UNION ");
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (:dateStart ");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(:dateEnd ");
    private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
    private final StringBuilder companyCountLimit = new StringBuilder(", @limit int = ");
    /**
     * Sites outside the @limit names with the most legs in R are relabelled 'other', so each period
     * shows at most @limit + 1 bars. A null SITENAME also lands under 'other', since NULL IN (...) is
     * never true. The column is aliased USERNAME because that is the name the row mappers read.
     */
    private final StringBuilder selectSiteBar = new StringBuilder(" SELECT CASE WHEN SITENAME IN ( SELECT TOP (@limit) SITENAME FROM R GROUP BY SITENAME ORDER BY COUNT(*) DESC) THEN SITENAME ELSE 'other' END as USERNAME, ")
            .append("  INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT COUNT, ");
    /**
     * Period column names of R, padded with spaces so they can be concatenated straight into
     * select lists: " CAUSECODE, " plus datepartYear, a comma and datepartMonth gives " CAUSECODE,
     * YEAR , MONTH ".
     */
    private final StringBuilder datepartYear = new StringBuilder(" YEAR ");
    private final StringBuilder datepartMonth = new StringBuilder(" MONTH ");
    private final StringBuilder datepartDay = new StringBuilder(" DAY ");
    /**
     * Names the DATEPART(dw) column of R, whose number depends on the session's DATEFIRST setting;
     * getBarChart remaps it when reading weekday rows.
     */
    private final StringBuilder datepartDayofWeek = new StringBuilder(" DAYOFWEEK ");
    private final StringBuilder datepartHour = new StringBuilder(" HOUR ");
    /**
     * One row per incoming leg: the direction flags are 1 for incoming and 0 for the other two, so
     * summing a flag over a group counts that group's legs of one direction. The LEFT JOIN to
     * sites keeps legs whose STARTERSITEID has no match, with SITENAME null. YEAR to HOUR are
     * split from STARTDATETIME so later steps can group by any bucket. The clause text for this
     * table is appended right after the last join.
     */
    private final StringBuilder innerSelectForIncomingSite = new StringBuilder(" SELECT ID, ic.CAUSECODE, si.SITENAME, 0 AS OUTGOINGLEGCOUNT, ")
            .append(" 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, ")
            .append(" DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic ")
            .append(" LEFT JOIN sites si ON ic.STARTERSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Same shape as the incoming select with the flag in OUTGOINGLEGCOUNT; the column order must
     * match the other three selects, because UNION pairs columns by position, not by name.
     */
    private final StringBuilder innerSelectForOutgoingSite = new StringBuilder(" SELECT ID, oc.CAUSECODE, si.SITENAME, 1 OUTGOINGLEGCOUNT, ")
            .append(" 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, ")
            .append(" DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  ")
            .append(" FROM Outgoingcalls oc LEFT JOIN sites si ON oc.STARTERSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Internal legs are attributed here to the site in STARTERSITEID; the next select adds the
     * same calls again under ENDSITEID.
     */
    private final StringBuilder innerSelectForStarterInternalSite = new StringBuilder("SELECT ID, ints.CAUSECODE, si.SITENAME, 0 AS OUTGOINGLEGCOUNT, ")
            .append("0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, ")
            .append(" DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  ")
            .append(" FROM Internalcalls ints LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Gives each internal call a second row for its end site, so an internal call between two
     * sites adds one INTERNALLEGCOUNT to each of them. Both rows share the call's ID and start
     * time, which is why they merge under UNION when the two sites are the same.
     */
    private final StringBuilder innerSelectForEndInternalSite = new StringBuilder("SELECT ID, inte.CAUSECODE, si.SITENAME, 0 AS OUTGOINGLEGCOUNT, ")
            .append(" 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, ")
            .append(" DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  ")
            .append(" FROM Internalcalls inte LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Supplies minDfiff, whose result plus one is the span that getBarChart,
     * reportBuilderBarChartSite and applyFilterBar each compare with the bucket thresholds.
     */
    private DateTimeUtility dateTimeUtility;


    /**
     * getBarChart data based on Date type selected.
     * CASE1: Hourly
     * CASE2: Day of week
     * CASE5: Monthly
     * CASE6: Yearly
     * CASE7: Default (daily)
     *
     * @param request Request object containing all the filter conditions
     * @param user    current user object
     * @param endpoint requested endpoint
     * @return Bar chart data.
     */
    @Override
    public List<BarChartReportEntity> getBarChart(CallListReportRequest request, User user, String endpoint) {

        // The same two named values are bound for every date type; only the query text differs per
        // branch.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("dateStart", request.getDateStart());
        params.addValue("dateEnd", request.getDateEnd());

        // minDiff stays 0 for non-relative types, and that cannot route them anywhere, because
        // every span test below is ANDed with isRelativeType.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // minDfiff is called only for relative types. reportBuilderBarChartSite and
            // applyFilterBar repeat this call, and all three must get the same value to pick the
            // same bucket.
            minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }

        // The branches below must test the same conditions in the same order as
        // reportBuilderBarChartSite, because each mapper reads only its own bucket's columns; the
        // hourly mapper reads HOUR, which the daily query does not return. For relative spans, up
        // to 1441 is hourly, 1442 to 44641 falls to the daily default, 44642 to 525601 is monthly,
        // since that test runs before the yearly one that also accepts 525600 and 525601, and
        // 525602 or more is yearly. Date types 1 and 2 are hourly, 3 and 4 weekday, 7 monthly, 8
        // yearly.
        StringBuilder query = new StringBuilder("");
        // In the weekday branch the mapper turns DAYOFWEEK 1 into 7 and lowers every other value
        // by one, so 2 becomes 1 and 7 becomes 6; with SQL Server's default DATEFIRST of 7, where
        // Sunday is 1, that numbers Monday 1 through Sunday 7. The weekday query returns one row
        // per calendar date, and this mapper keeps only YEAR and DAYOFWEEK of it, so several rows
        // can share a label, year and weekday.
        query.append(reportBuilderBarChartSite(request, endpoint));

        //*************Run query as per date type selected
        if (request.getDateType() == 1 || request.getDateType() == 2 || isRelativeType && minDiff <= 1441) {
            //************************************************* CASE1: Hourly *******************************************
            return jdbcTemplateNamed.query(query.toString(), params, (rs, rowNum) -> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME"))
                    .count(rs.getInt("COUNT"))
                    .year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH"))
                    .day(rs.getShort("DAY"))
                    .hour(rs.getShort("HOUR"))
                    .build()
            );
        } else if (request.getDateType() == 3 || request.getDateType() == 4){
            //************************************************* CASE2: Day of week *******************************************
            return jdbcTemplateNamed.query(query.toString(), params, (rs, rowNum) -> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME"))
                    .count(rs.getInt("COUNT"))
                    .year(rs.getInt("YEAR"))
                    .dayOfWeek((short) (rs.getShort("DAYOFWEEK") == 1 ? 7 : rs.getShort("DAYOFWEEK")- 1))
                    .build()
            );
        }else if (request.getDateType() == 7 || isRelativeType && minDiff > 44641 && minDiff <= 525601) {
            //************************************************* CASE5: Monthly *******************************************
            return jdbcTemplateNamed.query(query.toString(), params, (rs, rowNum) -> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME"))
                    .count(rs.getInt("COUNT"))
                    .year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH"))
                    .build()
            );
        } else if (request.getDateType() == 8 || isRelativeType && minDiff >= 525600) {
            //************************************************* CASE6: Yearly *******************************************
            return jdbcTemplateNamed.query(query.toString(), params, (rs, rowNum) -> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME"))
                    .count(rs.getInt("COUNT"))
                    .year(rs.getInt("YEAR"))
                    .build()
            );
        } else {
            //************************************************* CASE7: Default *******************************************
            return jdbcTemplateNamed.query(query.toString(), params, (rs, rowNum) -> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME"))
                    .count(rs.getInt("COUNT"))
                    .year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH"))
                    .day(rs.getShort("DAY"))
                    .build()
            );
        }

    }

    /**
     * Method to create a reportMap query of Site bar chart as per filters
     *
     * @param request Request object containing all the filter conditions
     * @param endpoint requested endpoint
     * @return Query for site bar chart data
     */
    private StringBuilder reportBuilderBarChartSite(CallListReportRequest request, String endpoint) {

        // Builds the four per-table clause fragments once; every branch appends them in the same
        // order, each right after its own leg select inside R.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Repeats getBarChart's bucket inputs; the outcome must match getBarChart's, or the
        // returned columns and the caller's row mapper disagree.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }
        // Negative order indexes also pass the first index test and fail the second, which leaves
        // this builder empty as well.
        StringBuilder query = new StringBuilder("");
        // Each of the five buckets below holds two near-identical queries: one for order index 1
        // to 6, where COUNT is a single direction's total chosen by the switch, and one for 0, 7,
        // 8 and 9, where COUNT comes from selectSiteBar as the sum of all three directions.
        if ((request.getDateType() == 1 || request.getDateType() == 2) || (isRelativeType && minDiff <= 1441)) {
            //************************************************* CASE1: Hourly *******************************************
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 7 && request.getOrderColumnIndex() != 8) {
                // Together with the outer test, indexes 1 to 6 build a query that reports one
                // direction, 0, 7, 8 and 9 build the all-directions query in the else branch, and
                // any value above 9 appends nothing, so the returned builder is empty.
                if (request.getOrderColumnIndex() == 1
                        || request.getOrderColumnIndex() == 2
                        || request.getOrderColumnIndex() == 3
                        || request.getOrderColumnIndex() == 4
                        || request.getOrderColumnIndex() == 5
                        || request.getOrderColumnIndex() == 6
                        || request.getOrderColumnIndex() == 7) {
                    // Holds the total column for the chosen direction and becomes R2's COUNT; the
                    // switch sets it for every index from 1 to 6, the only ones that get here.
                    String x = "";
                    // Case 1 falls through to case 2, 3 to 4 and 5 to 6, so each pair picks the
                    // same total column. The locals s, r and t are never read. Index 7 never
                    // reaches this switch.
                    switch(request.getOrderColumnIndex()) {
                        case 1: String s = " INCOMINGTOTALLEGCOUNT ";
                        case 2: x = " INCOMINGTOTALLEGCOUNT "; break;
                        case 3: String r = " OUTGOINGTOTALLEGCOUNT ";
                        case 4: x = " OUTGOINGTOTALLEGCOUNT "; break;
                        case 5: String t = " INTERNALTOTALLEGCOUNT ";
                        case 6: x = " INTERNALTOTALLEGCOUNT "; break;
                    }
                    // The query has three layers. F keeps one DISTINCT row per cause code, site
                    // and hour with that group's three window totals, after applyFilterBar's WHERE
                    // has dropped excluded cause codes. R2 relabels the site and keeps x as COUNT,
                    // and the final SELECT DISTINCT sums COUNT per label and hour. This branch
                    // writes NOT IN ... THEN 'other', so unlike selectSiteBar a null SITENAME
                    // stays null, and if a null SITENAME ranks in the top @limit no row becomes
                    // 'other', because NOT IN is then unknown.
                    query.append(declareStart)
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingSite)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingSite)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalSite)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalSite)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN SITENAME NOT IN ( SELECT TOP (@limit) SITENAME FROM R GROUP BY SITENAME ORDER BY COUNT(*) DESC) THEN 'other' ELSE SITENAME END as USERNAME, ")
                            .append(x)
                            .append(" COUNT, ")
                            .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth + "," + this.datepartDay + "," + this.datepartHour)
                            .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH, DAY, HOUR,  ")
                            .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, ")
                            .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT,  ")
                            .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, ")
                            .append(" 1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR ) ")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, YEAR, MONTH, DAY, HOUR FROM  R2 ")
                            .append(" ORDER BY 6,5,4,3");
                }
            }else {
                // Example with @limit 1: site A has 5 legs in R and site B 3, so only A keeps its
                // name. If in hour 10 B has 2 incoming legs with cause 16 and 1 outgoing with
                // cause 17, F gives two rows for B, R2 labels them 'other' with COUNT 2 and 1, and
                // the final window sum returns one row 'other', COUNT 3. The ranking reads all of
                // R, so legs later dropped by applyFilterBar still decide which sites keep names.
                // ORDER BY 6,5,4,3 sorts by HOUR, DAY, MONTH, YEAR.
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingSite)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoingSite)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(innerSelectForStarterInternalSite)
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalSite)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectSiteBar)
                        .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth + "," + this.datepartDay + "," + this.datepartHour)
                        .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH, DAY, HOUR,  ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, ")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT,  ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, ")
                        .append(" 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR ) ")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, YEAR, MONTH, DAY, HOUR FROM  R2 ")
                        .append(" ORDER BY 6,5,4,3");
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4){
            //************************************************* CASE2: Day of week *******************************************
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 7 && request.getOrderColumnIndex() != 8) {
                // ORDER BY 6,5,4,3 in these weekday queries means DAYOFWEEK, DAY, MONTH and YEAR,
                // the positions in the final select list; adding or moving a column there shifts
                // what each number sorts by.
                if (request.getOrderColumnIndex() == 1
                        || request.getOrderColumnIndex() == 2
                        || request.getOrderColumnIndex() == 3
                        || request.getOrderColumnIndex() == 4
                        || request.getOrderColumnIndex() == 5
                        || request.getOrderColumnIndex() == 6
                        || request.getOrderColumnIndex() == 7) {
                    String x = "";
                    switch(request.getOrderColumnIndex()) {
                        case 1: String s = " INCOMINGTOTALLEGCOUNT ";
                        case 2: x = " INCOMINGTOTALLEGCOUNT "; break;
                        case 3: String r = " OUTGOINGTOTALLEGCOUNT ";
                        case 4: x = " OUTGOINGTOTALLEGCOUNT "; break;
                        case 5: String t = " INTERNALTOTALLEGCOUNT ";
                        case 6: x = " INTERNALTOTALLEGCOUNT "; break;
                    }
                    // Groups by YEAR, MONTH, DAY and DAYOFWEEK, so each bucket is one calendar
                    // date tagged with its weekday, not every date sharing that weekday. This
                    // branch uses the IN ... THEN SITENAME form, so null site names land in
                    // 'other' as they do with selectSiteBar.
                    query.append(declareStart)
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingSite)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingSite)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalSite)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalSite)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN SITENAME IN ( SELECT TOP (@limit) SITENAME FROM R GROUP BY SITENAME ORDER BY COUNT(*) DESC) THEN SITENAME ELSE 'other' END as USERNAME, ")
                            .append(x)
                            .append(" COUNT, ")
                            .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth + "," + this.datepartDay + "," + this.datepartDayofWeek)
                            .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK,  ")
                            .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, ")
                            .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT,  ")
                            .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, ")
                            .append(" 1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK ")
                            .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM R2 ")
                            .append(" ORDER BY 6,5,4,3");
                }
            }else {
                // Same grouping as the branch above with COUNT taken from selectSiteBar; the
                // result also carries DAY and MONTH, which the weekday mapper in getBarChart does
                // not read.
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingSite)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoingSite)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(innerSelectForStarterInternalSite)
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalSite)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectSiteBar)
                        .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth + "," + this.datepartDay + "," + this.datepartDayofWeek)
                        .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK,  ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, ")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT,  ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, ")
                        .append(" 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK ")
                        .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM R2 ")
                        .append(" ORDER BY 6,5,4,3 ");
            }
        }else if (request.getDateType() == 7 || isRelativeType && minDiff > 44641 && minDiff <= 525601) {
            //************************************************* CASE5: Monthly *******************************************
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 7 && request.getOrderColumnIndex() != 8) {
                if (request.getOrderColumnIndex() == 1
                        || request.getOrderColumnIndex() == 2
                        || request.getOrderColumnIndex() == 3
                        || request.getOrderColumnIndex() == 4
                        || request.getOrderColumnIndex() == 5
                        || request.getOrderColumnIndex() == 6
                        || request.getOrderColumnIndex() == 7) {
                    String x = "";
                    switch(request.getOrderColumnIndex()) {
                        case 1: String s = " INCOMINGTOTALLEGCOUNT ";
                        case 2: x = " INCOMINGTOTALLEGCOUNT "; break;
                        case 3: String r = " OUTGOINGTOTALLEGCOUNT ";
                        case 4: x = " OUTGOINGTOTALLEGCOUNT "; break;
                        case 5: String t = " INTERNALTOTALLEGCOUNT ";
                        case 6: x = " INTERNALTOTALLEGCOUNT "; break;
                    }
                    // Buckets by YEAR and MONTH only, so F has one row per cause code, site and
                    // month. Like the hourly per-direction branch it uses the NOT IN form of the
                    // relabelling. ORDER BY 4,3 sorts by MONTH, then YEAR, the fourth and third
                    // columns of the final select.
                    query.append(declareStart)
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingSite)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingSite)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalSite)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalSite)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN SITENAME NOT IN ( SELECT TOP (@limit) SITENAME FROM R GROUP BY SITENAME ORDER BY COUNT(*) DESC) THEN 'other' ELSE SITENAME END as USERNAME, ")
                            .append(x)
                            .append(" COUNT, ")
                            .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth)
                            .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH,  ")
                            .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, ")
                            .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT,  ")
                            .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, ")
                            .append(" 1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH ")
                            .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, YEAR, MONTH FROM R2")
                            .append(" ORDER BY 4,3 ");
                }
            }else {
                // Example: at site A in March, 4 incoming legs with cause 16 and 2 internal legs
                // with cause 21 give two F rows, R2 COUNTs of 4 and 2, and one final row with
                // label A, COUNT 6 and MONTH 3. The GROUP BY on R2 lists every F column it reads,
                // so it merges no rows.
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingSite)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoingSite)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(innerSelectForStarterInternalSite)
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalSite)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectSiteBar)
                        .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth)
                        .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH,  ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, ")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT,  ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, ")
                        .append(" 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append("  ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH ")
                        .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, YEAR, MONTH FROM R2 ")
                        .append(" ORDER BY 4,3 ");
            }
        }else if (request.getDateType() == 8 || isRelativeType && minDiff >= 525600) {
            //************************************************* CASE6: Yearly *******************************************
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 7 && request.getOrderColumnIndex() != 8) {
                if (request.getOrderColumnIndex() == 1
                        || request.getOrderColumnIndex() == 2
                        || request.getOrderColumnIndex() == 3
                        || request.getOrderColumnIndex() == 4
                        || request.getOrderColumnIndex() == 5
                        || request.getOrderColumnIndex() == 6
                        || request.getOrderColumnIndex() == 7) {
                    String x = "";
                    switch(request.getOrderColumnIndex()) {
                        case 1: String s = " INCOMINGTOTALLEGCOUNT ";
                        case 2: x = " INCOMINGTOTALLEGCOUNT "; break;
                        case 3: String r = " OUTGOINGTOTALLEGCOUNT ";
                        case 4: x = " OUTGOINGTOTALLEGCOUNT "; break;
                        case 5: String t = " INTERNALTOTALLEGCOUNT ";
                        case 6: x = " INTERNALTOTALLEGCOUNT "; break;
                    }
                    // YEAR is the only bucket column, so the final select has three columns and
                    // ORDER BY 3 sorts by YEAR; getBarChart's yearly mapper reads only USERNAME,
                    // COUNT and YEAR.
                    query.append(declareStart)
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingSite)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingSite)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalSite)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalSite)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN SITENAME IN ( SELECT TOP (@limit) SITENAME FROM R GROUP BY SITENAME ORDER BY COUNT(*) DESC) THEN SITENAME ELSE 'other' END as USERNAME, ")
                            .append(x)
                            .append(" COUNT, ")
                            .append(" CAUSECODE, " + this.datepartYear)
                            .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR,  ")
                            .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, ")
                            .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT,  ")
                            .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR ) AS INTERNALTOTALLEGCOUNT, ")
                            .append(" 1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR ")
                            .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, YEAR FROM R2 ")
                            .append(" ORDER BY 3 ");
                }
            }else {
                // Same yearly query with COUNT from selectSiteBar. A site outside the top @limit
                // over the whole range is 'other' in every year, because the ranking spans all of
                // R, not each year.
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingSite)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoingSite)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(innerSelectForStarterInternalSite)
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalSite)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectSiteBar)
                        .append(" CAUSECODE, " + this.datepartYear)
                        .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR,  ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, ")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT,  ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR ) AS INTERNALTOTALLEGCOUNT, ")
                        .append(" 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR ")
                        .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, YEAR FROM R2 ")
                        .append(" ORDER BY 3 ");
            }
        }else {
            //************************************************* CASE7: Default *******************************************
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 7 && request.getOrderColumnIndex() != 8) {
                if (request.getOrderColumnIndex() == 1
                        || request.getOrderColumnIndex() == 2
                        || request.getOrderColumnIndex() == 3
                        || request.getOrderColumnIndex() == 4
                        || request.getOrderColumnIndex() == 5
                        || request.getOrderColumnIndex() == 6
                        || request.getOrderColumnIndex() == 7) {
                    String x = "";
                    switch(request.getOrderColumnIndex()) {
                        case 1: String s = " INCOMINGTOTALLEGCOUNT ";
                        case 2: x = " INCOMINGTOTALLEGCOUNT "; break;
                        case 3: String r = " OUTGOINGTOTALLEGCOUNT ";
                        case 4: x = " OUTGOINGTOTALLEGCOUNT "; break;
                        case 5: String t = " INTERNALTOTALLEGCOUNT ";
                        case 6: x = " INTERNALTOTALLEGCOUNT "; break;
                    }
                    // Daily buckets by YEAR, MONTH and DAY. For indexes 1 to 6 applyFilterBar puts
                    // no period columns in its filter subquery, which does not change which cause
                    // codes it excludes.
                    query.append(declareStart)
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingSite)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingSite)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalSite)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalSite)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN SITENAME IN ( SELECT TOP (@limit) SITENAME FROM R GROUP BY SITENAME ORDER BY COUNT(*) DESC) THEN SITENAME ELSE 'other' END as USERNAME, ")
                            .append(x)
                            .append(" COUNT, ")
                            .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth + "," + this.datepartDay)
                            .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH, DAY,  ")
                            .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, ")
                            .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT,  ")
                            .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, ")
                            .append(" 1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY ")
                            .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, YEAR, MONTH, DAY FROM R2 ")
                            .append(" ORDER BY 5,4,3 ");
                }
            }else {
                // Reached for index 0, 7, 8 or 9; applyFilterBar adds YEAR, MONTH, DAY to its
                // filter subquery only for 0 and 9. ORDER BY 5,4,3 sorts by DAY, then MONTH, then
                // YEAR.
                query.append(declareStart)
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(innerSelectForIncomingSite)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(innerSelectForOutgoingSite)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(innerSelectForStarterInternalSite)
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalSite)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectSiteBar)
                        .append(" CAUSECODE, " + this.datepartYear + "," + this.datepartMonth + "," + this.datepartDay)
                        .append(" FROM ( SELECT DISTINCT SITENAME, CAUSECODE, YEAR, MONTH, DAY,  ")
                        .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, ")
                        .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT,  ")
                        .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, ")
                        .append(" 1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append(" ) F GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY ")
                        .append(" ) SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, YEAR, MONTH, DAY FROM R2 ")
                        .append(" ORDER BY 5,4,3 ");
            }
        }
        // Logs the complete SQL at debug level, with the row limit and filter bounds written
        // inline; the bound date values do not appear in the text.
        getLogger().debug("QUERYOFBAR:: " + query);
        // May be empty, as the order index checks show; getBarChart passes the text to the query
        // call as it is.
        return query;
    }


    /**
     * Creates the apply filter bar component of the query as per selected filter conditions
     *
     * @param request Request object containing all the filter conditions
     * @param endpoint requested endpoint
     * @return Bar query.
     */
    private StringBuilder applyFilterBar(CallListReportRequest request, String endpoint) {
        // Repeats the bucket test so the period columns match the bucket the caller chose;
        // getBarChart shows the threshold order.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }
        // Period columns listed in the filter subquery's SELECT DISTINCT. They change only how
        // many rows that subquery holds, not which cause codes it returns, since every tested
        // total is partitioned by CAUSECODE alone or over all of R.
        StringBuilder date = new StringBuilder("");
        StringBuilder datePart = new StringBuilder("");
        if ((request.getDateType() == 1 || request.getDateType() == 2) || (isRelativeType && minDiff <= 1441)) {
            date.append(" YEAR, MONTH, DAY, HOUR, ");
            datePart.append(this.datepartHour);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            date.append(" YEAR, MONTH, DAY, DAYOFWEEK, ");
            datePart.append(this.datepartDayofWeek);
        } else if (request.getDateType() == 7 || isRelativeType && minDiff > 44641L && minDiff <= 525601L) {
            date.append(" YEAR, MONTH, ");
            datePart.append(this.datepartMonth);
        } else if (request.getDateType() == 8 || isRelativeType && minDiff >= 525600L) {
            date.append(" YEAR, ");
            datePart.append(this.datepartYear);
        } else {
            // In the daily bucket the period columns are added only for order index 0 or 9; for
            // any other index date stays empty and the subquery lists no period.
            if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) {
                date.append(" YEAR, MONTH, DAY, ");
                datePart.append(this.datepartDay);
            }
        }

        // The subquery also lists SITENAME, which, like the period columns, affects only its row
        // count.
        StringBuilder siteSelect = new StringBuilder("");
        siteSelect.append(" SITENAME ");
        // With no value filters an empty builder is returned, so the caller's derived table reads
        // all of R.
        if (request.getValueFilters() != null) {
            // Builds WHERE CAUSECODE NOT IN (...): the subquery returns the cause codes that meet
            // at least one value filter, and rows with those codes are removed before any per-site
            // totals are summed. A row whose CAUSECODE is null is removed whenever that list is
            // non-empty, since NULL NOT IN a non-empty list is never true, and is kept when the
            // list is empty.
            StringBuilder filter = new StringBuilder(" WHERE ");

            // Null cause codes are replaced with the string '9009090' in the subquery's output, so
            // the NOT IN list never holds NULL, which would make the test unknown for every outer
            // row. INCOMINGTOTALLEGCOUNT and its two siblings sum one direction per cause code
            // over all of R, while TOTALING, TOTALOUT and TOTALINT sum each direction over all of
            // R.
            filter.append(" CAUSECODE NOT IN (")
                    .append("SELECT DISTINCT CAUSECODE FROM(")
                    .append(" SELECT DISTINCT ").append(siteSelect + " , ")
                    .append(" case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, ")
                    .append(date)
                    .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                    .append("  )AS INCOMINGTOTALLEGCOUNT, ")
                    .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                    .append(" )AS OUTGOINGTOTALLEGCOUNT, ")
                    .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                    .append(" )AS INTERNALTOTALLEGCOUNT, ")
                    .append(" SUM(INCOMINGLEGCOUNT) OVER () AS TOTALING, ")
                    .append(" SUM(OUTGOINGLEGCOUNT) OVER () AS TOTALOUT, ")
                    .append(" SUM(INTERNALLEGCOUNT) OVER () AS TOTALINT, ")
                    .append(" 1 AS TOTALCAUSECODE ")
                    .append(" FROM R )S WHERE ");
            // Filters are joined with OR, so a cause code is excluded when it meets any one of
            // them. The subquery's WHERE gets its conditions only from this loop, so a non-null
            // list must hold at least one filter. An id outside 1 to 8 adds no condition of its
            // own.
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (i > 0) {
                    filter.append(" OR ");
                }
                // Ids 1, 3, 5 and 7 bound an absolute leg total. getMin() and getMax() go through
                // Integer.parseInt, which throws NumberFormatException for null or non-numeric
                // text. A min of -10000000 is written as -2147483647 and a max of 2147483647 as
                // 10000000; other values are written as given, so min "5" and max "40" give
                // INCOMINGTOTALLEGCOUNT >= 5 AND INCOMINGTOTALLEGCOUNT <= 40.
                if (request.getValueFilters().get(i).getId() == 1) {
                    filter.append(" INCOMINGTOTALLEGCOUNT >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND INCOMINGTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    // Same bounds on a cause code's outgoing total.
                    filter.append(" OUTGOINGTOTALLEGCOUNT >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND OUTGOINGTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    // Same bounds on a cause code's internal total.
                    filter.append(" INTERNALTOTALLEGCOUNT >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND INTERNALTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    // Bounds the sum of all three direction totals of a cause code.
                    filter.append(" INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    // Ids 2, 4, 6 and 8 bound a percentage: the cause code's total as a share of
                    // the same direction's total over R, times 100. Example: 30 of 120 incoming
                    // legs gives 25.0, which passes min 20 and max 40. When TOTALING is 0 the
                    // divisor becomes 1000, avoiding division by zero, and the share is 0 because
                    // no cause code can have more incoming legs than that total.
                    filter.append(" cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    // Outgoing share against TOTALOUT, with the same zero guard.
                    filter.append(" cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    // Internal share against TOTALINT, with the same zero guard.
                    filter.append(" cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    // Share of all legs: the cause code's three totals over the three grand
                    // totals, with 1000 as the divisor only when all three grand totals are 0.
                    filter.append(" cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT != 0 THEN TOTALING + TOTALOUT + TOTALINT ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ? Integer.parseInt(request.getValueFilters().get(i).getMin()) : -Integer.MAX_VALUE)
                            .append(" AND cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT != 0 THEN TOTALING + TOTALOUT + TOTALINT ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                }
            }
            // Closes the NOT IN list opened at the start of filter.
            filter.append(" ) ");
            return filter;
        } else {
            // Empty text, so the caller's FROM R is followed directly by its closing parenthesis.
            StringBuilder filter = new StringBuilder("");
            return filter;
        }
    }


    /**
     * getStatusPieChart to get total value for incoming, outgoing and internal count
     *
     * @param request Request object containing all the filter conditions
     * @param endpoint requested endpoint
     * @return StatusPie chart data
     */
    @Override
    public List<BarChartReportEntity> getStatusPieChart(CallListReportRequest request, String endpoint) {


        // Returns three rows, one per direction, with USERNAME set to the literal
        // 'INCOMINGTOTALLEGCOUNT', 'OUTGOINGTOTALLEGCOUNT' or 'INTERNALTOTALLEGCOUNT' and COUNT
        // set to that direction's legs left after applyFilterBar, summed over every site with no
        // top-N relabelling and no time buckets.
        StringBuilder query = new StringBuilder("");
        // Same clauses and R as the bar chart, so pie and bar totals start from the same legs.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Each UNION ALL part works in three steps: a DISTINCT row per site and cause code
        // carrying that pair's direction total, a sum of those per site, and a sum over sites.
        // Example: site A with 3 incoming legs of cause 16 and 2 of cause 17 gives DISTINCT rows 3
        // and 2 and a site sum of 5, and with site B at 4 the incoming row has COUNT 9.
        // applyFilterBar is called once per part and gives the same text each time for the same
        // request.
        query.append(declareStart)
                .append(asDateTime)
                .append(declareEnd)
                .append(asDateTime)
                .append(companyCountLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";WITH R AS ( ")
                .append(innerSelectForIncomingSite)
                .append(clauses.getIncoming())
                .append(union)
                .append(innerSelectForOutgoingSite)
                .append(clauses.getOutgoing())
                .append(union)
                .append(innerSelectForStarterInternalSite)
                .append(clauses.getInternalStarter())
                .append(union)
                .append(innerSelectForEndInternalSite)
                .append(clauses.getInternalEnd())
                .append(" ) ")
                .append(" SELECT SUM(COUNT1) as COUNT, 'INCOMINGTOTALLEGCOUNT' AS USERNAME FROM ")
                .append("( SELECT SUM(INCOMINGTOTALLEGCOUNT) as COUNT1 FROM ( ")
                .append(" SELECT DISTINCT SITENAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, ")
                .append("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  CAUSECODE, SITENAME ) AS INCOMINGTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ")
                .append(applyFilterBar(request, endpoint))
                .append(" ) F GROUP BY SITENAME ")
                .append(" ) a ")
                .append(" union all ")


                .append(" SELECT SUM(COUNT1) as COUNT, 'OUTGOINGTOTALLEGCOUNT' AS USERNAME FROM ")
                .append("( SELECT SUM(OUTGOINGTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM ( SELECT DISTINCT SITENAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, ")
                .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME ) AS OUTGOINGTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ").append(applyFilterBar(request, endpoint))
                .append(" ) F GROUP BY SITENAME ")
                .append(" ) a ")
                .append(" union all ")


                .append(" SELECT SUM(COUNT1) as COUNT, 'INTERNALTOTALLEGCOUNT' AS USERNAME FROM ")
                .append("( SELECT SUM(INTERNALTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM ( SELECT DISTINCT SITENAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, ")
                .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME ) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ").append(applyFilterBar(request, endpoint))
                .append(" ) F GROUP BY SITENAME ")
                .append(" ) a ");
        // Logs the whole pie query at debug level before it runs.
        getLogger().debug("QUERYOFPIE:: " + query);
        // The query text declares and casts :dateStart and :dateEnd, so both must be bound here as
        // well.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("dateStart", request.getDateStart());
        params.addValue("dateEnd", request.getDateEnd());
        // If R has no rows each outer SUM returns SQL NULL, which ResultSet.getInt reads as 0, so
        // all three rows still come back, each with COUNT 0.
        return jdbcTemplateNamed.query(query.toString(), params, (rs, rowNum) -> BarChartReportEntity.builder()
                .userName(rs.getString("USERNAME"))
                .count(rs.getInt("COUNT"))
                .build()
        );
    }

    public SiteCauseCodeBarRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed,
                                      final DateTimeUtility dateTimeUtility) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.dateTimeUtility = dateTimeUtility;
    }


}
