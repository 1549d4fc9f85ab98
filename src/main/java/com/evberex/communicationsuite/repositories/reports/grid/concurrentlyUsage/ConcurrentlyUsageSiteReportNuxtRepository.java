/*
 * Builds and runs one paged SQL Server query that reports, per site, how many call channels were
 * busy at once within a date range and how much traffic went above a coverage threshold.
 * getConcurrentlyUsageSiteTotal joins the fixed SQL fragments held in the fields into start and
 * end events from the call tables the request selects. It wraps those events in nested
 * window-function layers, then appends filters, the ordering from setOrderAndSort and OFFSET/FETCH
 * paging. The date range and coverage percent are bound as named parameters, and each result row
 * is mapped to a ConcurrentlyUsage. The fragment fields are only read here, so the shared
 * repository instance keeps no per-call state.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteReportNuxtRepository;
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
public class ConcurrentlyUsageSiteReportNuxtRepository implements IConcurrentlyUsageSiteReportNuxtRepository, LoggerSupport {


    /**
     * Set once by the constructor and used to run the assembled query with named parameters.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;



    /**
     * Opens the nested layers that finalQuery closes. In the innermost layer, the running SUM of
     * STARTEND per site gives the lines busy after each event. Ordering by DT then STARTEND puts
     * an end (-1) before a start (+1) at the same instant. LEAD(DT) with DATEDIFF gives the
     * seconds spent at that count. Example: calls 10:00-10:10 and 10:05-10:20 give 300 s at one
     * line, 300 s at two, then 600 s at one, so 900 s at 1 and 300 s at 2. TOTALUSAGE is then 900
     * and 600, rates are 60 and 40, and the running OVERFLOW is 60 and 100.
     */
    private final StringBuilder startSelect=new StringBuilder("SELECT SITENAME, SITEID, TOTALTRAFFIC, MAXCHANNELCOUNT," +
            " USAGES, CHANNELCOUNT, OVERFLOWTRAFFIC, OVERFLOWTRAFFICRATE,COUNT(*) OVER () RCOUNT FROM( " +
            "SELECT *, CASE WHEN LINECOUNT > CHANNELCOUNT THEN SUM(CASE WHEN LINECOUNT > CHANNELCOUNT THEN TOTALUSAGE " +
            "ELSE 0 END) OVER (PARTITION BY SITEID) ELSE 0 END  AS OVERFLOWTRAFFIC,"+

            " CASE WHEN LINECOUNT > CHANNELCOUNT THEN SUM(CASE WHEN LINECOUNT > CHANNELCOUNT THEN TOTALUSAGERATE ELSE 0" +
            " END) OVER (PARTITION BY SITEID) ELSE 0 END  AS OVERFLOWTRAFFICRATE, MAX(DENSERANK) OVER ()  RCOUNT FROM (" +

            "SELECT *, MIN(LINECOUNT) OVER (PARTITION BY SITEID) AS CHANNELCOUNT, DENSE_RANK() OVER (ORDER BY SITEID ASC)" +
            " DENSERANK FROM (" +

            "SELECT SITENAME, SITEID, SUM(TOTALUSAGE) OVER (PARTITION BY SITEID) AS TOTALTRAFFIC,"+
            " MAXCHANNELCOUNT, CASE WHEN LINECOUNT = MAXCHANNELCOUNT THEN SECONDTOTAL END AS USAGES, TOTALUSAGE, LINECOUNT, TOTALUSAGERATE," +
            " SUM(TOTALUSAGERATE) OVER (PARTITION BY SITEID ORDER BY LINECOUNT ROWS UNBOUNDED PRECEDING)  " +
            "AS OVERFLOW FROM (" +

            "SELECT SITENAME, SITEID, MAX(LINECOUNT) OVER (PARTITION BY SITEID) AS MAXCHANNELCOUNT, LINECOUNT, SECONDTOTAL," +
            "(LINECOUNT * SECONDTOTAL) AS TOTALUSAGE, CASE WHEN SUM(LINECOUNT * SECONDTOTAL) OVER (PARTITION BY SITEID) = 0 THEN 0" +
            " ELSE (LINECOUNT * SECONDTOTAL) * 100.0 / SUM(LINECOUNT * SECONDTOTAL) OVER (PARTITION BY SITEID)  END AS TOTALUSAGERATE  FROM (" +

            " SELECT SITENAME,SITEID, LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL  FROM (" +

            " SELECT SITENAME,SITEID, DT STARTTIME, LEAD(DT) OVER (PARTITION BY SITEID ORDER BY DT, STARTEND) NEXTTIME," +
            " SUM(STARTEND) OVER (PARTITION BY SITEID ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT FROM ( ");


    /**
     * ALL keeps duplicate rows, which matters because two calls with the same site and time must
     * each add to the running line count.
     */
    private final StringBuilder union=new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy=new StringBuilder(" ORDER BY ");


    /**
     * T-SQL variables set once from the bound dates, so the clamping and overlap tests in every
     * branch share the same range.
     */
    private final StringBuilder declares=new StringBuilder("DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME SET @STARTDATETIME = :startdate SET @ENDDATETIME = :enddate ; ");






    /**
     * Start event: +1 at the call's start, moved up to the range start for calls that began
     * earlier, so time before the range is not counted.
     */
    private final StringBuilder incomingcalls1=new StringBuilder("SELECT s.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Incomingcalls ic JOIN Sites s ON s.SITEID = ic.STARTERSITEID   ");

    /**
     * Keeps calls that overlap the range at all, whether they start inside it, end inside it or
     * span it. Calls whose start equals their end are dropped. The leading AND extends whatever
     * condition comes before it.
     */
    private final StringBuilder incomingcallsWithDeclare = new StringBuilder(" AND  STARTDATETIME != ENDDATETIME AND ((ic.STARTDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (ic.ENDDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (ic.STARTDATETIME < @STARTDATETIME AND ic.ENDDATETIME > @ENDDATETIME))");

    /**
     * End event: -1 at the call's end, capped at the range end; it uses the same overlap filter,
     * so each kept call adds one start and one end.
     */
    private final StringBuilder incomingcalls2=new StringBuilder("SELECT s.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Incomingcalls ic JOIN Sites s ON s.SITEID = ic.STARTERSITEID  ");





    private final StringBuilder outgoingcalls1=new StringBuilder("SELECT s.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Outgoingcalls oc JOIN Sites s ON s.SITEID = oc.STARTERSITEID  ");

    private final StringBuilder outgoingcallsWithDeclare = new StringBuilder(" AND  STARTDATETIME != ENDDATETIME AND ((oc.STARTDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (oc.ENDDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (oc.STARTDATETIME < @STARTDATETIME AND oc.ENDDATETIME > @ENDDATETIME))");

    private final StringBuilder outgoingcalls2=new StringBuilder("SELECT s.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Outgoingcalls oc JOIN Sites s ON s.SITEID = oc.STARTERSITEID  ");







    /**
     * Internal calls are counted at the starter site here and at the end site in the
     * internalcallsEnd fragments, so one internal call occupies a line at both sites, and two
     * lines when both are the same site.
     */
    private final StringBuilder internalcallsStarter1=new StringBuilder("SELECT s.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Internalcalls ints JOIN Sites s ON s.SITEID = STARTERSITEID ");

    private final StringBuilder internalStartercallsWithDeclare = new StringBuilder(" AND  STARTDATETIME != ENDDATETIME  AND ((ints.STARTDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (ints.ENDDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (ints.STARTDATETIME < @STARTDATETIME AND ints.ENDDATETIME > @ENDDATETIME))");

    private final StringBuilder internalcallsStarter2=new StringBuilder("SELECT s.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Internalcalls ints JOIN Sites s ON s.SITEID = STARTERSITEID  ");





    private final StringBuilder internalcallsEnd1=new StringBuilder("SELECT s.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Internalcalls inte JOIN Sites s ON s.SITEID = ENDSITEID ");

    private final StringBuilder internalEndcallsWithDeclare = new StringBuilder(" AND  STARTDATETIME != ENDDATETIME  AND ((inte.STARTDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (inte.ENDDATETIME BETWEEN @STARTDATETIME AND @ENDDATETIME) OR (inte.STARTDATETIME < @STARTDATETIME AND inte.ENDDATETIME > @ENDDATETIME))");

    private final StringBuilder internalcallsEnd2=new StringBuilder("SELECT s.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Internalcalls inte JOIN Sites s ON s.SITEID = ENDSITEID  ");






    /**
     * Closes the layers. B drops negative counts. The OVERFLOW filter keeps levels whose running
     * share exceeds :percent, CHANNELCOUNT is the lowest kept level, and OVERFLOWTRAFFIC and its
     * rate sum the usage and share of the levels above it. USAGES is non-null only at the site's
     * peak level, so the last WHERE leaves one row per site. In the example with percent 50,
     * levels 1 and 2 remain and CHANNELCOUNT is 1. The peak row then has USAGES 300,
     * OVERFLOWTRAFFIC 600, OVERFLOWTRAFFICRATE 40 and TOTALTRAFFIC 1500.
     */
    private final StringBuilder finalQuery=new StringBuilder(
            "  ) A " +
                    ") B WHERE LINECOUNT >= 0  " +
                    "GROUP BY SITEID, LINECOUNT,SITENAME" +
                    ") C" +
                    " GROUP BY SITENAME, SITEID, LINECOUNT, SECONDTOTAL" +
                    ") D" +
                    ") E" +
                    " WHERE OVERFLOW > :percent " +
                    "GROUP BY SITENAME, SITEID, MAXCHANNELCOUNT,TOTALTRAFFIC, USAGES, TOTALUSAGE, " +
                    "TOTALUSAGERATE, OVERFLOW, LINECOUNT)" +
                    " A ) B"+
                    " WHERE USAGES IS NOT NULL ");


    /**
     * Requires a non-null direction. Value 0 picks incoming and outgoing calls, 1 outgoing only
     * and 2 incoming only, and internalCallValue 1 adds internal calls. Returns one page of rows,
     * one per site.
     */
    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageSiteTotal(CallListReportNuxtRequest request) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Supplies the per-table filter text and the text placed before the SELECT. The same
        // clause goes into both the start and end branch of a table, so both event types come from
        // the same calls.
        CallReportWhereClauses clauses =
                CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // A leading '-' marks descending order; the stripped name picks the column in
        // setOrderAndSort, which rereads request.getSort() for the direction.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        query.append(declares);
        // Placed between the DECLARE and the SELECT, so any text it yields comes before the main
        // query.
        query.append(clauses.getWithData());
        query.append(startSelect);

        // Start-event branches come first, each followed by UNION ALL, so the last one's trailing
        // UNION ALL joins onto the first end-event branch below.
        if(request.getDirection().intValue() == 2){
            query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(incomingcallsWithDeclare);
            query.append(union);
        }

        if(request.getDirection().intValue() == 1){
            query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(outgoingcallsWithDeclare);
            query.append(union);
        }


        if(request.getDirection().intValue() == 0){
            query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(incomingcallsWithDeclare);
            query.append(union);

            query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(outgoingcallsWithDeclare);
            query.append(union);

        }



        // A null internalCallValue is treated like any value other than 1, and no internal
        // branches are added.
        if(Objects.nonNull(request.getInternalCallValue()) && request.getInternalCallValue().intValue() == 1){
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString())
                    .append(internalStartercallsWithDeclare);
            query.append(union);

            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString())
                    .append(internalEndcallsWithDeclare);
            query.append(union);

        }



        // End-event branches put UNION ALL only between themselves, leaving none trailing before
        // finalQuery closes the event list.
        if(request.getDirection().intValue() == 2){
            query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(incomingcallsWithDeclare);
        }


        if(request.getDirection().intValue() == 1){
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(outgoingcallsWithDeclare);
        }


        if(request.getDirection().intValue() == 0){
            query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(incomingcallsWithDeclare);
            query.append(union);
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(outgoingcallsWithDeclare);

        }


        // UNION ALL comes first here because, for direction 0, 1 or 2, an incoming or outgoing end
        // branch precedes it.
        if(Objects.nonNull(request.getInternalCallValue()) && request.getInternalCallValue().intValue() == 1){
            query.append(union);
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString())
                    .append(internalStartercallsWithDeclare);
            query.append(union);
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString())
                    .append(internalEndcallsWithDeclare);
        }

        // The utility filter comes after "WHERE USAGES IS NOT NULL", so it continues that
        // condition. RCOUNT is computed in the outermost layer, after that filter and before
        // paging, so it counts the filtered sites across all pages.
        query.append(finalQuery)
                .append(ConcurrentlyUsageUtility.unitMinMaxValueFilterWhereClause(request))
                .append(orderBy)
                .append(setOrderAndSort(request, tempSort));

                ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(),
                                request.getTop()
                                ).longValue();


        // SQL Server allows OFFSET/FETCH only after ORDER BY, and setOrderAndSort always yields a
        // sort, falling back to SITEID.
        query.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");


        // The dates feed the DECLARE variables. Coverage is compared with the running share, which
        // is on a 0-100 scale because rates are multiplied by 100.0.
        mapParams.addValue("startdate",request.getDateStart());
        mapParams.addValue("enddate",request.getDateEnd());
        mapParams.addValue("percent", request.getCoverage());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));


        return namedParameterJdbcTemplate.query(query.toString(), mapParams,(resultSet, rowNum)->{

            // getLong returns 0 for SQL NULL, so the getObject check keeps a missing site id as
            // null instead of 0.
            String name = resultSet.getObject("SITENAME")== null ? null : resultSet.getString("SITENAME");
            Long value = resultSet.getObject("SITEID")   == null ? null : resultSet.getLong("SITEID");

// RCOUNT carries the same total of filtered sites on every row of the page.
return    ConcurrentlyUsage.builder()
            .organization(ActionableData.builder()
                    .text(name)
                    .values(ReportUtility.buildActionableDataValue("organization", "site", name, value))
                    .build())
            .organizationId(value)
            .organizationName(resultSet.getString("SITENAME"))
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
     * Maps a sort name to ORDER BY text. Each named column except organization adds SITEID as a
     * tie-breaker, so rows with equal values keep a stable order across pages. An unknown or null
     * sort falls back to SITEID ascending.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();

        switch (Objects.toString(sort, "")) {
            case "organization":
                orderKey.append(" SITEID ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;

            case "totalTraffic":
                orderKey.append(" TOTALTRAFFIC ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID ");
                break;

            case "maxChannelCount":
                orderKey.append(" MAXCHANNELCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID ");
                break;

            case "usageTime":
                orderKey.append(" USAGES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID ");
                break;

            case "coverageChannelCount":
                orderKey.append(" CHANNELCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID ");
                break;

            case "overflowTraffic":
                orderKey.append(" OVERFLOWTRAFFIC ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID ");
                break;

            case "overflowTrafficRate":
                orderKey.append(" OVERFLOWTRAFFICRATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID ");
                break;
            default:
                orderKey.append(" SITEID ").append("asc");
                break;
        }

        return orderKey;
    }

    /**
     * Spring supplies the template through this constructor.
     */
    public ConcurrentlyUsageSiteReportNuxtRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

}
