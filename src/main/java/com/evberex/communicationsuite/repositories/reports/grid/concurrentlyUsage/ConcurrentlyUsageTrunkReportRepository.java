/*
 * Builds and runs one SQL Server query that measures, for each trunk port group, how many lines
 * were in use at once over a requested time range and how much traffic went beyond a channel count
 * derived from a coverage percent. getConcurrentlyUsageTrunkList builds the query text from the
 * fixed fragments held in the fields. It appends the variable declarations, the outer analytic
 * SELECT, call start and end event rows chosen by request direction, the closing filters, the
 * ordering from setOrderAndSort and an OFFSET/FETCH page. The date range and coverage percent are
 * bound as named parameters, and each result row is mapped to a ConcurrentlyUsage.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageTrunkReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ConcurrentlyUsageUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ConcurrentlyUsageTrunkReportRepository implements IConcurrentlyUsageTrunkReportRepository, LoggerSupport {
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Direction codes matching the literal switch cases: 0 reads both call tables, 1 only outgoing
     * calls, 2 only incoming calls.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    // Each call yields a +1 row at its start and a -1 row at its end; the running sum per port group
    // gives the number of concurrently used lines between consecutive events.
    private final StringBuilder startSelect = new StringBuilder(
            "SELECT PORTGROUPNAME, PORTGROUPNO, TOTALTRAFFIC, MAXCHANNELCOUNT, USAGES, CHANNELCOUNT, OVERFLOWTRAFFIC, OVERFLOWTRAFFICRATE,COUNT(*) OVER () RCOUNT " +
            "FROM( SELECT *, CASE WHEN LINECOUNT > CHANNELCOUNT THEN SUM(CASE WHEN LINECOUNT > CHANNELCOUNT THEN TOTALUSAGE ELSE 0 END) OVER (PARTITION BY PORTGROUPNO) ELSE 0 END  AS OVERFLOWTRAFFIC, " +
            "CASE WHEN LINECOUNT > CHANNELCOUNT THEN SUM(CASE WHEN LINECOUNT > CHANNELCOUNT THEN TOTALUSAGERATE ELSE 0 END) OVER (PARTITION BY PORTGROUPNO) ELSE 0 END  AS OVERFLOWTRAFFICRATE, MAX(DENSERANK) OVER ()  RCOUNT " +
            "FROM (SELECT *, MIN(LINECOUNT) OVER (PARTITION BY PORTGROUPNO) AS CHANNELCOUNT, DENSE_RANK() OVER (ORDER BY PORTGROUPNO ASC) DENSERANK FROM " +
            "(SELECT PORTGROUPNAME, PORTGROUPNO, SUM(TOTALUSAGE) OVER (PARTITION BY PORTGROUPNO) AS TOTALTRAFFIC, MAXCHANNELCOUNT, CASE WHEN LINECOUNT = MAXCHANNELCOUNT THEN SECONDTOTAL END AS USAGES, TOTALUSAGE, LINECOUNT, TOTALUSAGERATE, SUM(TOTALUSAGERATE) OVER (PARTITION BY PORTGROUPNO ORDER BY LINECOUNT ROWS UNBOUNDED PRECEDING)  AS OVERFLOW " +
            "FROM (SELECT PORTGROUPNAME, PORTGROUPNO, MAX(LINECOUNT) OVER (PARTITION BY PORTGROUPNO) AS MAXCHANNELCOUNT, LINECOUNT, SECONDTOTAL,(LINECOUNT * SECONDTOTAL) AS TOTALUSAGE, " +
            "(LINECOUNT * SECONDTOTAL) * 100.0/ SUM(LINECOUNT * SECONDTOTAL ) OVER(PARTITION BY PORTGROUPNO)  AS TOTALUSAGERATE  FROM ( " +
            "SELECT PORTGROUPNAME,PORTGROUPNO, LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL  FROM ( " +
            "SELECT PORTGROUPNAME,PORTGROUPNO, DT STARTTIME, LEAD(DT) OVER (PARTITION BY PORTGROUPNO ORDER BY DT, STARTEND) NEXTTIME," +
            " SUM(STARTEND) OVER (PARTITION BY PORTGROUPNO ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT FROM ( ");
    /**
     * UNION ALL keeps duplicate rows, so two calls in one port group that start in the same second
     * still add two separate +1 events.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Declared first so every event branch clamps against the same bound start and end values.
     */
    private final StringBuilder declares = new StringBuilder("DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME SET @STARTDATETIME = :startdate SET @ENDDATETIME = :enddate ");

    /**
     * Start events: +1 at the call start, moved forward to the range start when the call began
     * earlier. A missing port group name becomes '-'.
     */
    private final StringBuilder incomingcalls1 = new StringBuilder(
            "SELECT IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME)  AS PORTGROUPNAME, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, ic.PORTGROUPNO AS PORTGROUPNO " +
            "FROM Incomingcalls ic LEFT JOIN Portgroups pg on ic.PORTGROUPNO = pg.PORTGROUPNO  ");

    /**
     * End events: -1 at the call end, cut back to the range end when the call finished later.
     */
    private final StringBuilder incomingcalls2 = new StringBuilder(
            "SELECT IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) AS PORTGROUPNAME, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, ic.PORTGROUPNO AS PORTGROUPNO" +
            " FROM Incomingcalls ic LEFT JOIN Portgroups pg on ic.PORTGROUPNO = pg.PORTGROUPNO ");

    private final StringBuilder outgoingcalls1 = new StringBuilder(
            "SELECT IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) AS PORTGROUPNAME, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, oc.PORTGROUPNO AS PORTGROUPNO " +
            "FROM Outgoingcalls oc LEFT JOIN Portgroups pg on oc.PORTGROUPNO = pg.PORTGROUPNO  ");

    private final StringBuilder outgoingcalls2 = new StringBuilder(
            "SELECT IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) AS PORTGROUPNAME, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, oc.PORTGROUPNO AS PORTGROUPNO" +
            " FROM Outgoingcalls oc LEFT JOIN Portgroups pg on oc.PORTGROUPNO = pg.PORTGROUPNO ");

    /**
     * Starts with AND, so it must follow a filter clause that already opened a WHERE. It drops
     * zero-length calls and calls whose SOURCEID belongs to a Pbxs row with TYPE -1.
     */
    private final StringBuilder whereNotEqualStartdateAndEnddate = new StringBuilder(" AND STARTDATETIME != ENDDATETIME AND SOURCEID NOT IN (SELECT ID FROM Pbxs WHERE TYPE=-1) ");


    /**
     * Closes the nested subqueries. Per port group and line count, SECONDTOTAL sums the seconds
     * spent at that count. TOTALUSAGE is count times seconds, and OVERFLOW is the running share
     * ordered by count. Rows up to the coverage percent are dropped, so CHANNELCOUNT becomes the
     * smallest count whose running share exceeds it. The final filter keeps one row per group, the
     * one at the maximum count.
     */
    private final StringBuilder finalQuery = new StringBuilder("  ) A ) B " +
            "WHERE LINECOUNT >= 0  " +
            "GROUP BY PORTGROUPNO, LINECOUNT,PORTGROUPNAME) C " +
            "GROUP BY PORTGROUPNAME, PORTGROUPNO, LINECOUNT, SECONDTOTAL) D) E " +
            "WHERE OVERFLOW > :percent " +
            "GROUP BY PORTGROUPNAME, PORTGROUPNO, MAXCHANNELCOUNT,TOTALTRAFFIC, USAGES, TOTALUSAGE, TOTALUSAGERATE, OVERFLOW, LINECOUNT) A ) B " +
            "WHERE USAGES IS NOT NULL ");

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageTrunkList(CallListReportNuxtRequest request) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        // The leading '-' only marks descending order; the column key itself is matched without
        // it.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // The declarations go first because the event fragments refer to @STARTDATETIME and
        // @ENDDATETIME.
        query.append(declares);
        query.append(startSelect);
        switch (request.getDirection()) {
            case 0 -> {
                // Each selected table contributes both its start rows and its end rows. The
                // clauses from createWhereClause apply the same filter to both halves, so every
                // counted start has its matching end.
                query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
                query.append(union);
                query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
                query.append(union);

                query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
                query.append(union);
                query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
            }
            case 1 -> {
                query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
                query.append(union);
                query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(whereNotEqualStartdateAndEnddate);
            }
            case 2 -> {
                query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
                query.append(union);
                query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(whereNotEqualStartdateAndEnddate);
            }
            // Any other direction appends no event rows.
            default -> {
            }
        }
        // Example: in one group, calls run 10:00 to 10:10 and 10:05 to 10:15. Count 1 lasts 600s
        // and count 2 lasts 300s, so each TOTALUSAGE is 600 (50% each) and TOTALTRAFFIC is 1200.
        // MAXCHANNELCOUNT is 2 and USAGES is 300. With percent 40, CHANNELCOUNT is 1,
        // OVERFLOWTRAFFIC is 600 and the rate is 50. The min/max unit filter comes straight after
        // the WHERE of finalQuery.
        query.append(finalQuery).append(ConcurrentlyUsageUtility.unitMinMaxValueFilterWhereClause(request)).append(orderBy).append(this.setOrderAndSort(request, tempSort));
        ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        // SQL Server only allows OFFSET/FETCH after an ORDER BY, which setOrderAndSort supplies in
        // every case. RCOUNT is a window count worked out before paging, so it holds the full
        // number of rows.
        query.append(" OFFSET " + ReportHelper.resolveOffset(request) +" ROWS FETCH NEXT "+ ReportHelper.resolveFetch(request) +" ROWS ONLY");
        mapParams.addValue("startdate", request.getDateStart());
        mapParams.addValue("enddate", request.getDateEnd());
        // The coverage percent that the OVERFLOW filter in finalQuery compares against.
        mapParams.addValue("percent", request.getCoverage());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(this.getParameterString(mapParams));
        // Maps each remaining port group row to a ConcurrentlyUsage. Nullable columns are checked
        // with getObject first, so a missing value gives null instead of 0.
        return this.namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) -> {
            String name = resultSet.getObject("PORTGROUPNAME") == null ? null : resultSet.getString("PORTGROUPNAME");
            Integer value = resultSet.getObject("PORTGROUPNO") == null ? null : Integer.valueOf(resultSet.getInt("PORTGROUPNO"));
            // The name '-' comes from the IIF in the event fragments when no Portgroups row
            // matched. Such groups get a disabled entry with no link values; the others get values
            // built from the port group number.
            boolean isnullPortName = Objects.nonNull(name) && name.equals("-");
            return ConcurrentlyUsage.builder()
                    .trunkGroup(isnullPortName ?
                            ActionableData.builder().text(name).disabled(true).build() : ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("trunk-gateway-groups", "trunkGroups", value)).build())
                    .organizationName(resultSet.getString("PORTGROUPNAME"))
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
     * Turns the stripped sort key into an ORDER BY body and takes the direction from the original
     * request sort. Every key except trunkGroup adds PORTGROUPNO as a tie-breaker, so rows with
     * equal values keep a stable order across pages.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        // A null sort maps to "", which falls through to the default ordering. In the named cases
        // request.getSort() cannot be null, because the stripped key matched.
        switch (Objects.toString(sort, "")) {
            case "trunkGroup" -> orderKey.append(" PORTGROUPNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "totalTraffic" -> orderKey.append(" TOTALTRAFFIC ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",PORTGROUPNO ");
            case "maxChannelCount" -> orderKey.append(" MAXCHANNELCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",PORTGROUPNO ");
            case "usageTime" -> orderKey.append(" USAGES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",PORTGROUPNO ");
            case "coverageChannelCount" -> orderKey.append(" CHANNELCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",PORTGROUPNO ");
            case "overflowTraffic" -> orderKey.append(" OVERFLOWTRAFFIC ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",PORTGROUPNO ");
            case "overflowTrafficRate" -> orderKey.append(" OVERFLOWTRAFFICRATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",PORTGROUPNO ");
            // Unknown or missing keys sort by PORTGROUPNAME ascending, so an ORDER BY always
            // exists for the OFFSET clause.
            default -> orderKey.append(" PORTGROUPNAME ").append("ASC");
        }
        return orderKey;
    }

    /**
     * The JDBC template is supplied by the caller through this constructor and is used for every
     * query this repository runs.
     */
    public ConcurrentlyUsageTrunkReportRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        super();
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
