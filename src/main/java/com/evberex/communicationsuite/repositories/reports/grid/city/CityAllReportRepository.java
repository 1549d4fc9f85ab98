/*
 * Builds SQL text for a per-city call report over the Outgoingcalls and Incomingcalls tables, runs
 * it through JdbcTemplate and maps the rows to CityCost and CityCostsTotal objects. Both public
 * methods follow the same path. FilterSelector turns the request into filter fragments, and a
 * private builder joins them with the fixed SQL pieces held in the fields according to the request
 * direction (0 both, 1 outgoing, 2 incoming). The :hidecallcount marker is then replaced with a
 * literal 0 or 1. The list query pages with TOP plus OFFSET/FETCH and sorts by a column chosen in
 * setOrderAndSort, while the totals query wraps the same per-city grouping in one outer aggregate
 * row. Value filters from the request become a WHERE on the grouped rows, built by
 * addFilterValuesToCount for totals and addFilterValuesToQuery for the list.
 */
package com.evberex.communicationsuite.repositories.reports.grid.city;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCostsTotal;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityAllReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The Lombok all-args constructor takes only the JdbcTemplate, because final fields that are
 * initialized in place are left out of it.
 */
@Repository
@AllArgsConstructor
public class CityAllReportRepository implements ICityAllReportRepository, LoggerSupport {
    /**
     * Every query in this class runs through this template with no bind arguments, so all values
     * must already be written into the SQL string.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * The fields from here down are fixed SQL fragments that are only ever passed to append and
     * never changed. The same instances are therefore reused by every request.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * ") tmp " closes the derived table opened by queryBegin, and ") tmp2 " closes the one opened
     * by countAllBaseQuery in direction 0.
     */
    private final StringBuilder queryEndTmp = new StringBuilder(") tmp ");
    private final StringBuilder queryEndTmp2 = new StringBuilder(") tmp2 ");
    /**
     * This is the outer layer of the totals query and returns a single row. Its rcount is the
     * number of city rows left after the value filters, and its other columns sum those rows. With
     * the marker replaced by 1 the CASE reads WHEN 1 = 1 THEN 0, so legorder comes back as 0.
     */
    private final StringBuilder queryBegin = new StringBuilder(" SELECT COUNT(*) AS rcount,SUM(tmp.count) AS count, SUM(tmp.duration) AS duration, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp.legorder) " +
            "END AS legorder, SUM(tmp.unansweredCalls) AS unansweredcalls,SUM(tmp.cost) AS cost FROM ( ");
    /*
        Total ve tabloları için ikinci temel sorgu
     */
    private final StringBuilder countIncomingBaseQuery = new StringBuilder(" ISNULL(ci.CITYNAME,'') AS cityname, COUNT(*) AS count, SUM(ic.DURATION) AS duration, CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
            "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END" +
            " AS legorder, SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "SUM(ic.COST) AS cost FROM Incomingcalls ic LEFT JOIN city ci ON ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE ");
    /**
     * This is the per-city aggregate for outgoing calls in the totals query and matches the
     * incoming one above it. Calls whose country and area code match no city row are grouped under
     * an empty name through ISNULL. legorder counts only rows with LEGORDER 1, count counts every
     * row, and unansweredCalls counts rows whose ANSWERCODE is 20 or more.
     */
    private final StringBuilder countOutgoingBaseQuery = new StringBuilder(" ISNULL(ci.CITYNAME,'') AS cityname, COUNT(*) AS count, SUM(oc.DURATION) AS duration, CASE WHEN 1 = :hidecallcount " +
            "THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END" +
            " AS legorder, SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "SUM(oc.COST) AS cost FROM Outgoingcalls oc LEFT JOIN city ci ON oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE ");
    /**
     * In direction 0 the outgoing and incoming per-city rows are stacked into tmp2 and summed
     * again per city name, so a name found in both tables becomes one row. For example, 5 outgoing
     * and 3 incoming calls for one name give count 8.
     */
    private final StringBuilder countAllBaseQuery = new StringBuilder(" tmp2.cityname,SUM(tmp2.count) AS count, SUM(tmp2.duration) AS duration, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.legorder) END AS " +
            "legorder, " +
            "SUM(tmp2.unansweredcalls) AS unansweredcalls, SUM(tmp2.cost) AS cost FROM( ");
    /*
        Top
     */
    private final StringBuilder queryStart = new StringBuilder(" cit.cityname AS cityname, SUM(cit.count) AS COUNT, SUM(cit.duration) AS duration, SUM(cit.cost) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
            "SUM(cit.legorder) END AS legorder, SUM(cit.unansweredCalls) " +
            "AS unansweredcalls,cit.citycode AS citycode, cit.countrycode AS countrycode FROM   (");
    /**
     * Added only in direction 0. There the window sums of queryStartAll give the outgoing row and
     * the incoming row of the same city identical values, so DISTINCT keeps just one of them.
     */
    private final String distinct = " DISTINCT ";
    /*
        Union All
     */
    private final StringBuilder queryStartAll = new StringBuilder(" cit.cityname AS cityname, SUM(cit.count) OVER  (PARTITION BY cit.cityname)  AS COUNT, SUM(cit.duration) OVER  (PARTITION BY cit.cityname)  AS duration, SUM" +
            "(cit.cost) OVER  (PARTITION BY cit.cityname)  AS cost, CASE WHEN 1" +
            " = :hidecallcount THEN 0 ELSE SUM(cit.legorder) OVER  (PARTITION BY cit.cityname) END AS legorder, " +
            "SUM(cit.unansweredCalls) OVER  (PARTITION BY cit.cityname) " +
            "AS unansweredcalls,cit.citycode AS citycode, cit.countrycode AS countrycode FROM   (");
    /**
     * This is the per-city aggregate over outgoing calls for the list query. Unlike the totals
     * variant it also returns the city and country codes, which is why groupByCityCosts groups by
     * name and both codes.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" ISNULL(ci.CITYNAME,'') AS cityname, COUNT(*) AS count, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, CASE WHEN 1 = :hidecallcount " +
            "THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) " +
            "END AS legorder, SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, ci.CITYCODE AS citycode, ci.COUNTRYCODE AS countrycode FROM outgoingcalls oc LEFT JOIN city ci ON oc.COUNTRYCODE = ci.COUNTRYCODE AND" +
            " oc.AREACODE = ci.CITYCODE ");
    /**
     * The incoming counterpart of outgoingBaseQuery, with the same columns in the same order.
     * UNION ALL in direction 0 matches columns by position, so the order must stay in step.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder(" ISNULL(ci.CITYNAME,'') AS cityname, COUNT(*) AS count, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, CASE WHEN 1 = :hidecallcount " +
            "THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END" +
            " AS legorder, SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, ci.CITYCODE AS citycode, ci.COUNTRYCODE AS countrycode " +
            " FROM Incomingcalls ic LEFT JOIN city ci ON ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE ");
    /**
     * Closes the derived table cit and groups by every one of its columns, so each distinct inner
     * row stays a row of its own. The plain sums in queryStart therefore equal the inner values,
     * and in direction 0 the combining is left to the window sums.
     */
    private final StringBuilder baseQueryEnd = new StringBuilder("  ) cit GROUP BY cit.cityname, cit.count, " +
            "cit.duration, cit.cost, cit.citycode, cit.legorder, cit.unansweredCalls, cit.countrycode ");
    /**
     * Closes the paged derived table under the alias c, which the value filters and the final
     * ORDER BY refer to.
     */
    private final StringBuilder baseQueryEnd2 = new StringBuilder(" ) c ");
    /**
     * A column name and direction from setOrderAndSort follow directly after this, giving for
     * example ORDER BY c.cost desc.
     */
    private final StringBuilder baseQueryEnd3 = new StringBuilder(" ORDER BY c.");
    /**
     * The totals query groups by city name only, so cities that share a name are counted as one
     * row.
     */
    private final StringBuilder groupByCityName = new StringBuilder(" GROUP BY ci.CITYNAME ");
    private final StringBuilder groupByTmp2Name = new StringBuilder(" GROUP BY tmp2.cityname ");
    private final StringBuilder groupByCityCosts = new StringBuilder(" GROUP BY ci.CITYNAME, ci.CITYCODE, ci.COUNTRYCODE ");
    private final StringBuilder groupByCityCit = new StringBuilder(" GROUP BY cit.cityname, cit.citycode, cit.countrycode ");
    /**
     * Used when the request names no countries. It limits ci.COUNTRYCODE to the country codes of
     * the sites set as default site of the viewing user. The builders append that user id and the
     * two closing parentheses right after it. Because the test is on ci, a call with no matching
     * city row has a null code, fails the IN, and is left out.
     */
    private final StringBuilder intercityAndInnerCityFilter = new StringBuilder(" AND ci.COUNTRYCODE IN (SELECT SITECOUNTRYCODE FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = ");

    /**
     * Şehir listesindeki toplam verileri döndürür.
     *
     * @param request, filtreler
     * @return toplamlar
     */
    @Override
    public CityCostsTotal getTopCityCostsTotal(CallListReportRequest request) {
        StringBuilder query = totalCostsQueryDelegator(request); // Sorguyu oluşturmak için dallandırıcı.
        // queryForObject needs exactly one row, which the outer aggregate of queryBegin supplies
        // for directions 0 to 2.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> {
            // count (every call row) becomes callLegCount and legorder (rows with LEGORDER 1)
            // becomes callCount. When call counts are hidden, callCount is therefore 0.
            return CityCostsTotal.builder()
                    .cost(rs.getDouble("cost"))
                    .callLegCount(rs.getLong("count"))
                    .callCount(rs.getLong("legorder"))
                    .unansweredCallsCount(rs.getLong("unansweredcalls"))
                    .duration(rs.getLong("duration"))
                    .rowCount(rs.getInt("rcount"))
                    .build();
        });
    }

    /**
     * Şehir listesindeki şehirleri ücret bazlı sıralı döndürür.
     *
     * @param request, filtreler
     * @return şehirler
     */
    @Override
    public ArrayList<CityCost> getTopCityCosts(CallListReportRequest request) {
        StringBuilder query = costsQueryDelegator(request); // Sorguyu oluşturmak için dallandırıcı.
        // Rows come back in the order of the final ORDER BY c.<column>, and there are at most
        // request.getLength() of them because of FETCH NEXT.
        List list = jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            // Columns map as in the totals: COUNT goes to callLegCount and legorder goes to
            // callCount. City and country codes are read as ints from the joined city row.
            return CityCost.builder()
                    .cityCode(rs.getInt("citycode"))
                    .cost(rs.getDouble("cost"))
                    .callLegCount(rs.getLong("COUNT"))
                    .callCount(rs.getLong("legorder"))
                    .unansweredCallCount(rs.getLong("unansweredcalls"))
                    .countryCode(rs.getInt("countrycode"))
                    .cityCode(rs.getInt("citycode"))
                    .duration(rs.getLong("duration"))
                    .name(rs.getString("cityname"))
                    .build();
        });
        // Copies the raw list into an ArrayList to match the declared return type.
        return new ArrayList<>(list);
    }

    /**
     * Şehir listesindeki toplamları getirmek için SQL sorgusunu döndürür.
     *
     * @param request CallListReportRequest
     * @return SQL sorgusu
     */
    private StringBuilder totalCostsQueryDelegator(CallListReportRequest request) {
        // Pieces are appended in SQL order, so the tables nest as: queryBegin ( [countAllBaseQuery
        // (] per-city SELECTs [) tmp2 GROUP BY name] ) tmp, followed by the value-filter WHERE.
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request); // SQL sorgusunun gövdesini oluştur.
        // A true hideCallCount becomes 1 and anything else stays 0. This number later replaces the
        // :hidecallcount marker.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        // The part from getWithData goes before the outer SELECT, ahead of everything else.
        query.append(clauses.getWithData()).append(queryBegin);
        switch (request.getDirection()) {
            case 0:
                // Komple
                // Hem giden, hem de gelen aramaları sorgulayacağız, o yüzden onlara özel sorguları oluşturalım
                query.append(select).append(countAllBaseQuery).append(select).append(countOutgoingBaseQuery);
                // Giden aramalara ait WHERE kısmını oluşturalım
                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                // The line above overwrites the first six characters of the outgoing clause with a
                // WHERE that keeps CALLDIRTYPE 1 or 2 and ends in AND, so the rest of the clause
                // joins that condition. This needs the clause to begin with a six-character
                // lead-in, and StringBuilder.replace also changes the clause builder in place.
                query.append(clauses.getOutgoing());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    // The country filter is placed after the clause and before GROUP BY, so it
                    // stays inside the same WHERE.
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                // The outgoing block gets its own GROUP BY before UNION ALL starts the incoming
                // block, since each SELECT of a union is grouped on its own.
                query.append(groupByCityName).append(union).append(select).append(countIncomingBaseQuery);
                // Gelen aramalara ait WHERE kısmını oluşturalım
                clauses.setIncoming(clauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                // Same prefix swap for the incoming clause, which uses the ic alias.
                query.append(clauses.getIncoming());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                // Closes the layers inside out: tmp2 is regrouped by name, tmp is closed, and the
                // value filters are applied to tmp. With no filters nothing follows ") tmp ".
                query.append(groupByCityName).append(queryEndTmp2).append(groupByTmp2Name).append(queryEndTmp).append(addFilterValuesToCount(request));
                break;

            // A single direction has no tmp2 layer, so its per-city rows feed tmp directly.
            case 1:
                // Giden
                query.append(select).append(countOutgoingBaseQuery);
                // Giden aramalara ait WHERE kısmını oluşturalım
                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getOutgoing());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(groupByCityName);
                query.append(queryEndTmp).append(addFilterValuesToCount(request));
                break;

            case 2:
                // Gelen
                query.append(select).append(countIncomingBaseQuery);
                // Gelen aramalara ait WHERE kısmını oluşturalım
                clauses.setIncoming(clauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getIncoming());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(groupByCityName);
                query.append(queryEndTmp).append(addFilterValuesToCount(request));
                break;

            default:
                // Any other direction leaves the builder empty, and only the marker replacement
                // and logging follow.
                query = new StringBuilder();
                break;
        }
        // Plain JdbcTemplate does not bind named parameters, so every :hidecallcount becomes a
        // literal here. Direction 0 carries four markers from the fixed fragments (queryBegin,
        // countAllBaseQuery and both per-city SELECTs), and directions 1 and 2 carry two.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        // Logs the finished SQL, with every inlined value, at debug level.
        getLogger().debug("QUERY::" + query.toString());
        return query;
    }

    /**
     * Şehir listesindeki şehirleri sayfalı getirmek için SQL sorgusunu döndürür.
     *
     * @param request CallListReportRequest
     * @return SQL sorgusu
     */
    private StringBuilder costsQueryDelegator(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();
        // TOP keeps start + length rows. For example, start 20 and length 10 give TOP 30, and the
        // outer OFFSET 20 ROWS FETCH NEXT 10 then returns rows 21 to 30.
        StringBuilder topQuery = new StringBuilder("TOP ").append(request.getLength() + request.getStart());
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request); // SQL sorgusunun gövdesini oluştur.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        // Opens SELECT * FROM ( SELECT; each direction branch closes it with baseQueryEnd2 as c.
        query.append(clauses.getWithData()).append(select).append("* FROM (").append(select);
        if (request.getDirection().equals(0)) {
            query.append(distinct);
        }
        // TOP is added only when there are no value filters. With filters, the WHERE on c sees
        // every city row before OFFSET and FETCH take the page.
        if (request.getValueFilters() == null) {
            query.append(topQuery);
        }
        switch (request.getDirection()) {
            case 0:
                // Komple
                // Hem giden, hem de gelen aramaları sorgulayacağız, o yüzden onlara özel sorguları oluşturalım
                query.append(queryStartAll);
                // After the window-sum header, the outgoing and incoming per-city SELECTs follow
                // inside cit.
                query.append(select);
                query.append(outgoingBaseQuery);
                // Giden aramalara ait WHERE kısmını oluşturalım
                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                // Same six-character prefix swap as in the totals builder, so CALLDIRTYPE is
                // limited to 1 or 2 here too.
                query.append(clauses.getOutgoing());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                // Grouping by name and both codes keeps cities that share a name but have
                // different codes apart inside each block.
                query.append(groupByCityCosts);
                query.append(union).append(select);
                query.append(incomingBaseQuery);
                // Gelen aramalara ait WHERE kısmını oluşturalım
                clauses.setIncoming(clauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getIncoming());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(groupByCityCosts);
                query.append(baseQueryEnd);
                // This ORDER BY is added under the same condition as TOP. SQL Server accepts ORDER
                // BY in a derived table only together with TOP or OFFSET, and here it decides
                // which rows TOP keeps.
                if (request.getValueFilters() == null) {
                    query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                // Builds the page: the value-filter WHERE on c, ORDER BY c.<column>, then OFFSET
                // start ROWS FETCH NEXT length ROWS ONLY. For example, start 0, length 25 and
                // column 5 desc give ORDER BY c.cost desc OFFSET 0 ROWS FETCH NEXT 25 ROWS ONLY.
                query.append(baseQueryEnd2).append(addFilterValuesToQuery(request)).append(baseQueryEnd3).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;

            case 1:
                // Giden
                query.append(queryStart);
                // With no value filters TOP appears twice in direction 1: once at the cit level
                // from the check above, and once here inside the outgoing SELECT.
                query.append(select);
                if (request.getValueFilters() == null) {
                    // This inner TOP is matched by the ORDER BY added after groupByCityCosts
                    // below.
                    query.append(topQuery);
                }
                query.append(outgoingBaseQuery);
                // Giden aramalara ait WHERE kısmını oluşturalım
                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getOutgoing());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(groupByCityCosts);
                // Sorts the inner per-city rows, so the inner TOP keeps the first start + length
                // of them by the chosen column.
                if (request.getValueFilters() == null) {
                    query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                query.append(baseQueryEnd);
                // A second ORDER BY for the outer TOP at the cit level, using the same column and
                // direction.
                if (request.getValueFilters() == null) {
                    query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                query.append(baseQueryEnd2).append(addFilterValuesToQuery(request)).append(baseQueryEnd3).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;

            case 2:
                // Gelen
                query.append(queryStart);
                query.append(select);
                if (request.getValueFilters() == null) {
                    query.append(topQuery);
                }
                query.append(incomingBaseQuery);
                // Gelen aramalara ait WHERE kısmını oluşturalım
                clauses.setIncoming(clauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getIncoming());
                ////////////////////// iç ve şehir içi filtresini oluşturup query'ye ekleyelim ////////////////////
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(groupByCityCosts);
                if (request.getValueFilters() == null) {
                    query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                query.append(baseQueryEnd);
                if (request.getValueFilters() == null) {
                    query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                query.append(baseQueryEnd2).append(addFilterValuesToQuery(request)).append(baseQueryEnd3).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;

            default:
                // Any other direction empties the builder here as well.
                query = new StringBuilder();
                break;
        }
        // Direction 0 carries three markers (queryStartAll and both base queries), and directions
        // 1 and 2 carry two (queryStart and one base query).
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns a grid column index and a direction word into an ORDER BY fragment without a leading
     * alias. An index from 0 to 5 with asc or desc, in any letter case, selects the column, and
     * any other input falls back to cityname asc. For example, (5, "DESC") gives "cost DESC",
     * while (7, "asc") or (2, null) give "cityname asc".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null index or one outside 0 to 5 goes to the fallback below.
        if (!Objects.isNull(rowNo) && (0 <= rowNo) && (rowNo <= 5)) {
            // Only the words asc and desc pass, and they are appended in the caller's letter case.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                // kolon ve sıralamaya göre sıralama yapalım
                switch (rowNo) {
                    case 0:
                        orderKey.append("cityname ").append(orderKeyword);
                        break;
                    case 1:
                        // Index 1 sorts by legorder, the count of rows with LEGORDER 1, not by the
                        // plain row count.
                        orderKey.append("legorder ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append("count ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append("unansweredcalls ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append("duration ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append("cost ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append("1 ").append("asc");
                }
            } else {
                // Illegal order keyword
                // İlk kolon adına göre sıralayalım
                orderKey.append("cityname asc");
            }
        } else {
            // Illegal row No
            // İlk kolon adına göre sıralayalım
            orderKey.append("cityname asc");
        }
        // The builder never comes back empty: each path appends a column and a direction.
        return orderKey;
    }

    /**
     * Filtre değerlerine göre where cümlesi ekleme işini yapar.
     *
     * @param request İçinde filtreler olan istek
     * @return Filtreye uygun where cümlesi
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        // Builds the WHERE for the tmp layer of the totals query. Filter ids 1 to 5 map to
        // legorder, COUNT, unansweredcalls, duration and cost. Each filter becomes a range or an
        // inequality, with bounds formatted by ReportUtility.setValueFilters using the flag false.
        // A null or empty filter list gives an empty builder, so the totals are not filtered.
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Filters are read in list order, and each one adds its own parenthesized
                // condition.
                if (request.getValueFilters().get(i).getId() == 1) {
                    // aramaların legorder kısmı için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // A non-blank max gives an inclusive BETWEEN min AND max. For example, a
                        // filter with id 1, min 2 and max 5 keeps rows whose legorder is from 2 to
                        // 5 after formatting.
                        result.append(" (tmp.legorder BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", false)).append(") ");
                    } else {
                        // A blank max turns the filter into an inequality on min instead of a
                        // range.
                        result.append(" (tmp.legorder != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(") ");
                    }
                    // AND is written after every filter except the one at the last index, joining
                    // the conditions.
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");

                    }

                } else if (request.getValueFilters().get(i).getId() == 2) {
                    // aramalardaki çağrı sayısı için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 2 targets the plain row count column of tmp.
                        result.append(" (tmp.COUNT BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", false)).append(") ");
                    } else {
                        result.append(" (tmp.COUNT != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");

                    }

                } else if (request.getValueFilters().get(i).getId() == 3) {
                    // cevapsız aramalar için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 3 targets the unanswered-call count, the rows with ANSWERCODE 20 or
                        // more.
                        result.append(" (tmp.unansweredcalls BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", false)).append(") ");
                    } else {
                        result.append(" (tmp.unansweredcalls != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");

                    }

                } else if (request.getValueFilters().get(i).getId() == 4) {
                    // arama süreleri için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 4 targets the summed call duration.
                        result.append(" (tmp.duration BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", false)).append(") ");
                    } else {
                        result.append(" (tmp.duration != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    // arama ücretleri için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 5 targets the summed cost, using the same BETWEEN or inequality rule.
                        result.append(" (tmp.cost BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", false)).append(") ");
                    } else {
                        result.append(" (tmp.cost != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", false))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        return result;
    }


    /**
     * Filtre değerlerine göre where cümlesi ekleme işini yapar.
     *
     * @param request İçinde filtreler olan istek
     * @return Filtreye uygun where cümlesi
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        // Builds the WHERE for the list query. It uses the same id-to-column mapping and joining
        // as addFilterValuesToCount, but on the alias c and with setValueFilters called with the
        // flag true. It is appended between ") c " and the final ORDER BY.
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // The same five ids are checked in the same order as for the totals, so a filter
                // limits the list and the totals alike.
                if (request.getValueFilters().get(i).getId() == 1) {
                    // aramaların legorder kısmı için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Inclusive range on c.legorder when max is given.
                        result.append(" (c.legorder BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", true)).append(") ");
                    } else {
                        // Inequality on min when max is blank.
                        result.append(" (c.legorder != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(") ");
                    }
                    // Conditions are joined by AND, with none after the entry at the last index.
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");

                    }

                } else if (request.getValueFilters().get(i).getId() == 2) {
                    // aramalardaki çağrı sayısı için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 2 targets c.COUNT, the per-city row count.
                        result.append(" (c.COUNT BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", true)).append(") ");
                    } else {
                        result.append(" (c.COUNT != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");

                    }

                } else if (request.getValueFilters().get(i).getId() == 3) {
                    // cevapsız aramalar için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 3 targets the per-city unanswered count.
                        result.append(" (c.unansweredcalls BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", true)).append(") ");
                    } else {
                        result.append(" (c.unansweredcalls != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");

                    }

                } else if (request.getValueFilters().get(i).getId() == 4) {
                    // arama süreleri için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 4 targets the per-city duration.
                        result.append(" (c.duration BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", true)).append(") ");
                    } else {
                        result.append(" (c.duration != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    // arama ücretleri için olursa

                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 5 targets the per-city cost.
                        result.append(" (c.cost BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/grid/city/list/all", true)).append(") ");
                    } else {
                        result.append(" (c.cost != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/grid/city/list/all", true))
                                .append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        // An empty builder means no WHERE, so OFFSET and FETCH page over every city row.
        return result;
    }
}
