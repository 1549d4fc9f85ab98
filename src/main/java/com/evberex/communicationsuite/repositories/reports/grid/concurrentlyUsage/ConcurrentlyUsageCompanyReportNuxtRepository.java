/*
 * Builds and runs one T-SQL query that reports, per company, how many calls were open at once
 * within a date window and which channel count would cover a requested share of call traffic.
 * getConcurrentlyUsageCompanyTotal assembles the text from fixed StringBuilder fragments in order:
 * variable declarations, filter data from CallListFilterSelectorNuxt, the nested window-function
 * layers of startSelect, a UNION ALL of +1 start and -1 end events chosen by call direction and
 * the internal-call flag, the closing finalQuery, a unit filter, an ORDER BY from setOrderAndSort
 * and an OFFSET/FETCH page. Named parameters are bound after the text is complete, and each result
 * row is mapped to a ConcurrentlyUsage.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ConcurrentlyUsageUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The StringBuilder fields are only read: each call appends them into its own new builder, so
 * their text is the same for every request and the repository keeps no per-request state.
 */
@Repository
public class ConcurrentlyUsageCompanyReportNuxtRepository implements IConcurrentlyUsageCompanyReportNuxtRepository, LoggerSupport {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Computes, per company, how long each concurrent line count lasted and the smallest channel
     * count covering the requested share of traffic. Traffic at a line count is LINECOUNT *
     * SECONDTOTAL. Example: 10 s at 1 line and 10 s at 2 lines give 10 and 20 (TOTALTRAFFIC 30),
     * rates 33.3 and 66.7, and cumulative OVERFLOW 33.3 and 100. RCOUNT counts the rows left after
     * the outer WHERE, so every paged row carries the number of companies left after the coverage
     * and unit filters.
     */
    private final StringBuilder startSelect =  new StringBuilder(
            "SELECT COMPANYNAME, COMPANYID, TOTALTRAFFIC, MAXCHANNELCOUNT, USAGES, CHANNELCOUNT, OVERFLOWTRAFFIC, OVERFLOWTRAFFICRATE,COUNT(*) OVER () AS RCOUNT FROM( " +
                    "SELECT *, CASE WHEN LINECOUNT > CHANNELCOUNT THEN " +
                    "SUM(" +
                    "CASE WHEN LINECOUNT > CHANNELCOUNT THEN " +
                    "TOTALUSAGE " +
                    "ELSE 0 " +
                    "END" +
                    ") OVER (PARTITION BY COMPANYID) " +
                    "ELSE 0 " +
                    "END " +
                    " AS OVERFLOWTRAFFIC, " +
                    "CASE WHEN LINECOUNT > CHANNELCOUNT THEN " +
                    "SUM(" +
                    "CASE WHEN LINECOUNT > CHANNELCOUNT THEN " +
                    "TOTALUSAGERATE " +
                    "ELSE 0 " +
                    "END" +
                    ") OVER (PARTITION BY COMPANYID) " +
                    "ELSE 0 " +
                    "END " +
                    " AS OVERFLOWTRAFFICRATE, " +
                    "MAX(DENSERANK) OVER ()  RCOUNT FROM " +
                    "(SELECT *, " +
                    "MIN(LINECOUNT) OVER (PARTITION BY COMPANYID) AS CHANNELCOUNT, DENSE_RANK() OVER (ORDER BY COMPANYID ASC) DENSERANK FROM " +
                    "(SELECT COMPANYNAME, COMPANYID, SUM(TOTALUSAGE) OVER (PARTITION BY COMPANYID) AS TOTALTRAFFIC, " +
                    "MAXCHANNELCOUNT, CASE WHEN LINECOUNT = MAXCHANNELCOUNT THEN " +
                    "SECONDTOTAL " +
                    "END AS USAGES, TOTALUSAGE, LINECOUNT, TOTALUSAGERATE, SUM(TOTALUSAGERATE) OVER (PARTITION BY COMPANYID ORDER BY LINECOUNT ROWS UNBOUNDED PRECEDING) " +
                    " AS OVERFLOW FROM " +
                    "(SELECT COMPANYNAME, COMPANYID, MAX(LINECOUNT) OVER (PARTITION BY COMPANYID) AS MAXCHANNELCOUNT, " +
                    "LINECOUNT, SECONDTOTAL,(LINECOUNT * SECONDTOTAL) AS TOTALUSAGE, " +
                    "CASE WHEN " +
                    "SUM(LINECOUNT * SECONDTOTAL) OVER (PARTITION BY COMPANYID) = 0 " +
                    "THEN 0 " +
                    "ELSE " +
                    "(LINECOUNT * SECONDTOTAL) * 100.0 / SUM(LINECOUNT * SECONDTOTAL) " +
                    "OVER (PARTITION BY COMPANYID) " +
                    " END AS TOTALUSAGERATE  FROM " +
                    "( SELECT COMPANYNAME,COMPANYID, LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL " +
                    " FROM " +
                    "( " +
                    "SELECT COMPANYNAME,COMPANYID, DT STARTTIME, LEAD(DT) OVER (PARTITION BY COMPANYID ORDER BY DT, STARTEND) NEXTTIME, SUM(STARTEND) " +
                    "OVER (PARTITION BY COMPANYID ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT FROM ( "
    );

    private final StringBuilder select = new StringBuilder(" SELECT ");

    /**
     * The leading and trailing spaces in these fragments keep SQL tokens apart when pieces are
     * concatenated directly.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Copies :startdate and :enddate into T-SQL variables once, so every union branch clips call
     * times against the same two values; the DECLARE has to precede every use of those variables
     * in the batch.
     */
    private final StringBuilder declares = new StringBuilder("DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME " +
            "SET @STARTDATETIME = :startdate " +
            "SET @ENDDATETIME = :enddate ; "
    );

    private final StringBuilder incomingcalls1 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
                    "FROM Incomingcalls ic " +
                    "JOIN COMPANY c ON c.COMPANYID = ic.COMPANYID  "
    );

    private final StringBuilder incomingcalls2 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
                    "FROM Incomingcalls ic JOIN COMPANY c ON c.COMPANYID = ic.COMPANYID "
    );

    private final StringBuilder outgoingcalls1 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
                    "FROM Outgoingcalls oc " +
                    "JOIN COMPANY c ON c.COMPANYID = oc.COMPANYID  "
    );

    private final StringBuilder outgoingcalls2 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
                    "FROM Outgoingcalls oc JOIN COMPANY c ON c.COMPANYID = oc.COMPANYID "
    );

    /**
     * Internal calls are joined on STARTERCOMPANYID here and on ENDCOMPANYID in the End fragments,
     * so one internal call holds a line at both companies; when both ids are the same company,
     * that call adds two lines there.
     */
    private final StringBuilder internalcallsStarter1 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
                    "FROM Internalcalls ints JOIN COMPANY c ON c.COMPANYID = STARTERCOMPANYID "
    );

    private final StringBuilder internalcallsStarter2 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
                    "FROM Internalcalls ints JOIN COMPANY c ON c.COMPANYID = STARTERCOMPANYID  "
    );

    private final StringBuilder internalcallsEnd1 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
                    "FROM Internalcalls inte JOIN COMPANY c ON c.COMPANYID = ENDCOMPANYID "
    );

    private final StringBuilder internalcallsEnd2 = new StringBuilder(
            "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
                    "FROM Internalcalls inte JOIN COMPANY c ON c.COMPANYID = ENDCOMPANYID  "
    );
    /**
     * Drops calls that start and end at the same instant, whose -1 would otherwise sort before
     * their own +1; its leading AND means the filter text appended before it has to open a WHERE
     * already.
     */
    private final StringBuilder whereNotEqualStartdateAndEnddate = new StringBuilder(" AND STARTDATETIME != ENDDATETIME ");

    /**
     * Closes the layers opened in startSelect. LINECOUNT >= 0 drops stretches where the running
     * sum is negative, which happens when a -1 sorts before its own call's +1. Each company's last
     * event has a null NEXTTIME, so its DATEDIFF is null and SUM skips it. OVERFLOW > :percent
     * keeps only line counts whose cumulative share passes the coverage, which makes
     * MIN(LINECOUNT) in the enclosing layer the smallest such count. USAGES IS NOT NULL keeps one
     * row per company, the one at its maximum line count.
     */
    private final StringBuilder finalQuery = new StringBuilder(
            "  ) A )" +
                    " B WHERE LINECOUNT >= 0  GROUP BY COMPANYID, LINECOUNT,COMPANYNAME)" +
                    " C GROUP BY COMPANYNAME, COMPANYID, LINECOUNT, SECONDTOTAL) D) E " +
                    "WHERE OVERFLOW > :percent " +
                    "GROUP BY COMPANYNAME, COMPANYID, MAXCHANNELCOUNT,TOTALTRAFFIC, USAGES, TOTALUSAGE, TOTALUSAGERATE, OVERFLOW, LINECOUNT) A ) B WHERE USAGES IS NOT NULL "
    );

    /**
     * Direction 2 selects incoming calls, 1 outgoing and 0 both; internal calls are added only
     * when getInternalCallValue() is 1. Returns one page of rows, one per company.
     */
    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyTotal(CallListReportNuxtRequest request) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        StringBuilder query = new StringBuilder();

        // The sort key may carry a leading '-' for descending; the bare key is matched in
        // setOrderAndSort, which reads the '-' again from the request.
        String tempSort = request.getSort();

        if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // The same per-table filter text is appended to a table's start and end branches, so both
        // events of a call are selected under identical conditions and each +1 has its -1.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        query.append(declares);
        query.append(clauses.getWithData());
        query.append(startSelect);

        // Call starts (+1) are unioned first, call ends (-1) afterwards; the running sum gives the line count
        if(request.getDirection() == 2) {
            query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
        }
        if(request.getDirection() == 1) {
            query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
        }
        if(request.getDirection() == 0) {
            query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
            query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
        }

        // The null check comes first because the value is boxed and == 1 unboxes it.
        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
        }

        // Every start branch above ends with a trailing UNION ALL, so the first end fragment is
        // appended without one, while the internal end fragments add their own leading UNION ALL
        // after the direction branches.
        if(request.getDirection() == 2) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
        }
        if(request.getDirection() == 1) {
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
        }
        if(request.getDirection() == 0) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
        }

        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(union);
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString()).append(whereNotEqualStartdateAndEnddate);
            query.append(union);
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString()).append(whereNotEqualStartdateAndEnddate);
        }

        query.append(finalQuery);

        // The unit filter text lands right after WHERE USAGES IS NOT NULL and before ORDER BY, so
        // whatever it returns extends that final condition.
        query.append(ConcurrentlyUsageUtility.unitMinMaxValueFilterWhereClause(request));
        // The ORDER BY also gives the OFFSET/FETCH below a defined row order, which T-SQL requires
        // for paging.
        query.append(orderBy).append(setOrderAndSort(request,tempSort));


        long total = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        query.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        mapParams.addValue("startdate", request.getDateStart());
        mapParams.addValue("enddate", request.getDateEnd());
        // Coverage decides the channel count. With 10 s at one line and 10 s at two lines
        // (cumulative 33.3 and 100) and coverage 20, both rows pass, CHANNELCOUNT is 1, and the
        // two-line row gets OVERFLOWTRAFFIC 20, rate 66.7 and USAGES 10. With coverage 50 only the
        // two-line row passes, so CHANNELCOUNT is 2 and overflow is 0. A company with zero traffic
        // has OVERFLOW 0 on every row, so it drops out for any coverage of 0 or more.
        mapParams.addValue("percent", request.getCoverage());

        // Logs the full SQL text and then the bound parameter values at debug level.
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.query(query.toString(), mapParams,
                (resultSet, rowNum) ->
                {
                    // getLong returns 0 for SQL NULL, so the getObject checks are what keep a
                    // missing id null; name and id also build the organization's actionable link
                    // data.
                    String name = resultSet.getObject("COMPANYNAME")==null ? null:resultSet.getString("COMPANYNAME");
                    Long value = resultSet.getObject("COMPANYID")==null ? null: resultSet.getLong("COMPANYID");
                    // TOTALTRAFFIC and MAXCHANNELCOUNT are read with getInt, which yields 0 for
                    // NULL; USAGES is never NULL here because the outer WHERE keeps only rows
                    // where it is set.
                    return ConcurrentlyUsage.builder()
                            .organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization","company",name,value))
                                    .build())
                            .organizationId(value)
                            .organizationName(resultSet.getString("COMPANYNAME"))
                            .totalTraffic(resultSet.getInt("TOTALTRAFFIC"))
                            .maxChannelCount(resultSet.getInt("MAXCHANNELCOUNT"))
                            .usages(resultSet.getLong("USAGES"))
                            .coverageChannelCount(resultSet.getInt("CHANNELCOUNT"))
                            .overflowTraffices(resultSet.getLong("OVERFLOWTRAFFIC"))
                            .overflowTrafficRates(resultSet.getFloat("OVERFLOWTRAFFICRATE"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .build();
                });
    }

    /**
     * A null sort is treated as an unknown key. Only
     * the fixed column names below ever reach the SQL. Unknown keys fall back to COMPANYID
     * ascending.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        // A switch on a null String would throw NullPointerException, hence the mapping to an
        // empty key.
        switch (sort == null ? "" : sort) {
            case "organization":
                // request.getSort() is non-null in every named case, because the switch key was
                // taken from it.
                orderKey.append(" " + "COMPANYID" + " ").append(request.getSort().startsWith("-") ? "DESC": "ASC");
                break;
            case "totalTraffic":
                // Ties on the sorted column are broken by COMPANYID, so consecutive OFFSET/FETCH
                // pages neither repeat nor skip companies with equal values.
                orderKey.append(" " + "TOTALTRAFFIC" + " ").append(request.getSort().startsWith("-") ? "DESC": "ASC")
                        .append(",COMPANYID ");
                break;
            case "maxChannelCount":
                orderKey.append(" " + "MAXCHANNELCOUNT" + " ").append(request.getSort().startsWith("-") ? "DESC": "ASC")
                        .append(",COMPANYID ");
                break;
            case "usageTime":
                orderKey.append(" " + "USAGES" + " ").append(request.getSort().startsWith("-") ? "DESC": "ASC")
                        .append(",COMPANYID ");
                break;
            case "coverageChannelCount":
                orderKey.append(" " + "CHANNELCOUNT" + " ").append(request.getSort().startsWith("-") ? "DESC": "ASC")
                        .append(",COMPANYID ");
                break;
            case "overflowTraffic":
                orderKey.append(" " + "OVERFLOWTRAFFIC" + " ").append(request.getSort().startsWith("-") ? "DESC": "ASC")
                        .append(",COMPANYID ");
                break;
            case "overflowTrafficRate":
                orderKey.append(" " + "OVERFLOWTRAFFICRATE" + " ").append(request.getSort().startsWith("-") ? "DESC": "ASC")
                        .append(",COMPANYID ");
                break;
            default:
                orderKey.append(" " + "COMPANYID" + " ").append("asc");
                break;
        }
        return orderKey;
    }
    /**
     * The template injected here runs the assembled query with its named parameters.
     */
    public ConcurrentlyUsageCompanyReportNuxtRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
