/*
 * Builds and runs two SQL Server queries over internal calls that went to hunt groups. The first
 * is a paged list with one row per PERSONNEL label (the starting user's department name plus its
 * id) inside each hunt group. The second is a grand-total row for the same filtered set. Both
 * queries are put together from the same text fragments: a DECLARE of @limit, a WITH DATA
 * expression that sums legs, answers, misses and duration per label, and a DENSE_RANK over DATA
 * that numbers whole hunt groups. getCallList pages that rank by the request's start and length,
 * while getTotal wraps every ranked row in grand sums.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerDepartmentGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no state besides the injected JdbcTemplate and the fixed SQL fragments below. The
 * fragments are only appended to new builders and never changed, so each builder call sees the
 * same text.
 */
@Repository
public class HuntInternalCallerDepartmentGroupRepository implements IHuntInternalCallerDepartmentGroupRepository, LoggerSupport {

    /**
     * Set once in the constructor and used by both public methods.
     */
    private JdbcTemplate jdbcTemplate;


    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens the DATA expression. The last parenthesis of closeSelect closes it, so DATA holds the
     * grouped per-label rows that the rank and total queries read.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");

    /**
     * Innermost query, with one row per internal call, joined through the starting user to
     * department, site and company. ANSWERCODE 10 counts as answered and 20 or more as unanswered,
     * so any other code adds a leg and duration but neither count. PERSONNEL ends with the
     * department id, so two departments with the same name stay apart. When the starter is the
     * hunt group user itself, the label starts with '0Unanswered'. The builders append the starter
     * filter and a USERTYPE check right after this text.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
            " SELECT CASE WHEN HUNTGROUPID = u.USERID THEN CONCAT(CONCAT('0Unanswered', '-'), d.DEPARTMENTID) ELSE CONCAT(CONCAT(COALESCE(DEPARTMENTNAME, ' '), '-'), d.DEPARTMENTID) END PERSONNEL, " +
                    "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) AS HUNTGROUP, ints.HUNTGROUPID, " +
                    "'2HUNT-GROUP'           HUNTTYPE, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, " +
                    "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
                    "1                    AS INTERNALLEGCOUNT, " +
                    "DURATION             AS INTERNALDURATION, " +
                    "u.USERID, " +
                    "u.EMPLOYEERECORDNUMBER, " +
                    "u.TITLE, " +
                    "d.DEPARTMENTNAME, " +
                    "s.SITENAME, " +
                    "c.COMPANYNAME, " +
                    "d.DEPARTMENTID, " +
                    "s.SITEID, " +
                    "c.COMPANYID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID " +
                    "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
                    "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    private final StringBuilder select = new StringBuilder(" SELECT " +
            "HUNTGROUP, HUNTGROUPID, " +
            "HUNTTYPE, " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END        PERSONNEL, " +
            "SUM(ANSWERED)     ANSWERED, " +
            "SUM(UNANSWERED)   UNANSWERED, " +
            "SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION)  INTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / " +
            "(SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS AVGDURATION, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS " +
            "DECIMAL(19, 4)) END ANSWEREDRATIO, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS " +
            "DECIMAL(19, 4)) END UNANSWEREDRATIO, " +
            "OVERALLAVGDURATION, " +
            "OVERALLANSWERED, " +
            "OVERALLUNANSWERED, " +
            "OVERALLINTERNALLEGCOUNT, " +
            "OVERALLINTERNALDURATION, " +
            "OVERALLANSWEREDRATIO, " +
            "OVERALLUNANSWEREDRATIO, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTNAME END       DEPARTMENTNAME, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END          COMPANYNAME, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END         DEPARTMENTID, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END            COMPANYID, " +
            "DISTINCTCOUNT " +
            "FROM (SELECT *, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
            "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLANSWERED, " +
            "SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLUNANSWERED, " +
            "CASE WHEN (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) - " +
            "SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) > 0 THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / " +
            "(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLAVGDURATION, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / " +
            "CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLANSWEREDRATIO, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) /" +
            " CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19, 4)) END " +
            "OVERALLUNANSWEREDRATIO FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, MAX(ROWNO) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID)            AS DISTINCTCOUNT FROM " +
            "(SELECT *, ROW_NUMBER() OVER (PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY PERSONNEL) AS ROWNO FROM (SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTGROUPID, " +
            "HUNTTYPE, " +
            "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS ANSWERED, " +
            "SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS UNANSWERED, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL)                AS INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL)                AS INTERNALDURATION, " +
            "DEPARTMENTNAME, " +
            "COMPANYNAME, " +
            "DEPARTMENTID, " +
            "COMPANYID " +
            "FROM ( ");


    /**
     * Closes the five nested queries and groups E by the same CASE expressions the select list
     * uses, so the folded 'DIGER' rows come out as one row. The OVERALL columns and DISTINCTCOUNT
     * are equal on every row of a hunt group, so grouping by them never splits a group. The
     * trailing parenthesis ends DATA.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ) C ) D )  E " +
            "GROUP BY CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, HUNTGROUP, HUNTGROUPID, HUNTTYPE, OVERALLANSWERED, " +
            "OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALDURATION, OVERALLAVGDURATION, " +
            "OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO, CASE WHEN ROWNOS = @limit THEN '0' ELSE " +
            "DEPARTMENTNAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, " +
            "DISTINCTCOUNT) ");

    /**
     * Starts the ranking query; the builders put ORDER BY and the rank keys between this and
     * closeDenseRank. The keys are per-group OVERALL columns plus HUNTGROUP and HUNTGROUPID, so
     * all rows of one hunt group share one DENSERANK and ranks count hunt groups, not rows.
     */
    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");

    /**
     * The DISTINCTCOUNT and value-filter text is appended after this, at the same query level as
     * the DENSE_RANK. So groups are filtered before ranking, and the groups that remain are
     * numbered 1, 2, 3 with no gaps.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    /**
     * Closes the ranked query so the next level can filter on DENSERANK, which a WHERE cannot
     * reference in the query that computes it.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Grand totals over every ranked row. Summing the row values still gives the group totals
     * after the 'DIGER' fold, because the fold only adds rows together. RCOUNT is the highest
     * rank, which is the number of hunt groups left after the filters. Ratios and the average come
     * from the summed totals, not from averaging row ratios. For example, 700 seconds over 10 legs
     * with 3 unanswered and 7 answered gives 700 / (10 - 3) = 100 as the average and 7 / 10 = 0.7
     * as the answered ratio.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(
            " SELECT " +
                    "MAX(DENSERANK) AS RCOUNT, " +
                    "SUM(ANSWERED)     GRANDANSWERED, " +
                    "SUM(UNANSWERED)   GRANDUNANSWERED, " +
                    "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
                    "SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
                    "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
                    "ELSE 0 END AS GRANDAVGDURATION, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE " +
                    "SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDANSWEREDRATIO, " +
                    "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE " +
                    "SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDUNANSWEREDRATIO " +
                    "FROM ( ");

    /**
     * Alias for the derived table that the grand-total select reads; it ends the total query text.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");


    /**
     * Used both inside the DENSE_RANK window and for the final page sort.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
        StringBuilder query =  reportBuilder(reportInput);

        return this.jdbcTemplate.query(query.toString(),
                (rs, rowNum) ->  HuntCalleeEntity.builder()
                        .personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
                        .huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
                        .huntId(rs.getLong("HUNTGROUPID"))
                        .huntType(rs.getString("HUNTTYPE"))
                        .answeredCount(rs.getLong("ANSWERED"))
                        .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                        .unansweredCount(rs.getLong("UNANSWERED"))
                        .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                        .internalLegCount(rs.getLong("INTERNALLEGCOUNT"))
                        .internalDuration(rs.getLong("INTERNALDURATION"))
                        .averageDuration(rs.getDouble("AVGDURATION"))

                        .overallAnsweredCount(rs.getLong("OVERALLANSWERED"))
                        .overallUnansweredCount(rs.getLong("OVERALLUNANSWERED"))
                        .overallAnsweredRatio(rs.getDouble("OVERALLANSWEREDRATIO"))
                        .overallUnansweredRatio(rs.getDouble("OVERALLUNANSWEREDRATIO"))
                        .overallInternalLegCount(rs.getLong("OVERALLINTERNALLEGCOUNT"))
                        .overallInternalDuration(rs.getLong("OVERALLINTERNALDURATION"))
                        .overallAverageDuration(rs.getDouble("OVERALLAVGDURATION"))

                        .departmentName(rs.getString("DEPARTMENTNAME"))
                        .companyName(rs.getString("COMPANYNAME"))
                        .departmentId(rs.getLong("DEPARTMENTID"))
                        .companyId(rs.getLong("COMPANYID"))
                        .distinctCount(rs.getInt("DISTINCTCOUNT"))
                        .denseRank(rs.getInt("DENSERANK"))
                        .build());

    }

    /**
     * Runs the grand-total query. queryForObject needs exactly one row, and an aggregate without
     * GROUP BY returns one even when nothing matches; in that case the sums are SQL null and read
     * as 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        StringBuilder query =  reportTotalBuilder(reportInput);

        return this.jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) ->  CountsOfHuntGroupReport.builder()
                        .answeredCount(rs.getLong("GRANDANSWERED"))
                        .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO"))
                        .unansweredCount(rs.getLong("GRANDUNANSWERED"))
                        .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
                        .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
                        .internalDuration(rs.getLong("GRANDINTERNALDURATION"))
                        .averageDuration(rs.getDouble("GRANDAVGDURATION"))
                        .rCount(rs.getLong("RCOUNT"))
                        .build());

    }

    /**
     * Builds the list query in the order DATA, ranked and filtered rows, page window, sort. Each
     * fragment opens or closes parentheses that the next one relies on. getStart and getLength are
     * unboxed, so they must not be null. Start 20 with length 10 keeps ranks 21 to 30. The
     * USERTYPE = 2 check keeps only calls whose HUNTGROUPID belongs to a Users row of that type.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {

        // Supplies the internal starter clause that is appended after the raw call select.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Kept as its own builder because whether it is empty decides if the value filters start
        // with WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // Built from the same index and keyword as the rank order, so the page sort and the
        // ranking stay in step.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();


        // DECLARE @limit INT = requested row count (default 5)
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";")
                // WITH DATA AS(
                .append(with)
                // SELECT row 1
                .append(select)
                // SELECT row 2
                .append(innerSelectForStarterInternal)
                // internal starter filter
                .append(clauses.getInternalStarter())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")


                // ) A ) B ) C ) D ) E GROUP BY ...
                .append(closeSelect)

                // SELECT * FROM DATA with dense rank
                .append(selectOutput)
                // ORDER BY
                .append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter)
                // VALUE FILTERS
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))



                // ) DATAWRAPPER WHERE DENSERANK BETWEEN
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart().intValue() + 1)
                .append(" AND ").append(request.getStart().intValue() + request.getLength().intValue())
                .append(orderBy)
                .append("DENSERANK, ").append(order)
        ;
        // The full SQL is formatted and logged only at debug level.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }

        return query;
    }



    /**
     * Builds the total query from the same DATA, rank and filter text as the list query, so the
     * totals describe the same filtered set. Instead of a page window it keeps ranks 0 to
     * Integer.MAX_VALUE, which covers every rank, and wraps the result in the grand-total select.
     * The rank order is still appended because DENSE_RANK needs an ORDER BY, though it does not
     * change the sums.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Its emptiness picks WHERE or AND as the prefix for the value filters below.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));


        // DECLARE @limit INT = requested row count (default 5)
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";")
                // WITH DATA AS(
                .append(with)
                // SELECT row 1
                .append(select)
                // SELECT row 2
                .append(innerSelectForStarterInternal)
                // internal starter filter
                .append(clauses.getInternalStarter())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")

                // ) A ) B ) C ) D ) E GROUP BY ...
                .append(closeSelect)

                .append(selectGrandTotal)
                // SELECT * FROM DATA with dense rank
                .append(selectOutput)
                // ORDER BY
                .append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter)
                // VALUE FILTERS
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                // ) DATAWRAPPER WHERE DENSERANK BETWEEN
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ").append("0")
                .append(" AND ").append(Integer.MAX_VALUE)
                // ) F
                .append(closeGrandTotal)
        ;
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }
        return query;
    }

    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");

        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // The AND is written only when a min clause came first.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }

        return whereClause;
    }

    // Only plain numbers reach the SQL text; anything else becomes SQL null.
    private static String numericOrNull(String value) {
        // The pattern takes an optional minus, digits and an optional fraction, so '12', '-3' and
        // '4.50' pass while '1e3' or ' 7' become null. A BETWEEN with a null bound is never true,
        // so such a filter drops every group.
        return value != null && value.matches("-?\\d+(\\.\\d+)?") ? value : "null";
    }


    /**
     * Appends one BETWEEN clause per value filter, joined by AND, after the given prefix. Every
     * tested column is a per-group OVERALL value, so a filter keeps or drops a whole hunt group.
     * Ids 1, 2, 4 and 6 pass their bounds through numericOrNull. Ids 3, 5 and 7 parse them with
     * Double.parseDouble, which throws on null or non-numeric text.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The id range sits in the loop condition, so the loop stops at the first filter with
            // an id outside 1 to 7 and skips all later ones. It also means i > 0 always follows an
            // added clause, so the AND never leads.
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId().intValue() > 0 && request.getValueFilters().get(i).getId().intValue() < 8; i++) {
                result.append(i > 0 ? " AND " : "");

                if(request.getValueFilters().get(i).getId().intValue() == 1)
                    result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");

                if(request.getValueFilters().get(i).getId().intValue() == 2)
                    result.append(" (OVERALLANSWERED BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");

                // Ids 3 and 5 divide both bounds by 100 before comparing, so 45 becomes 0.45.
                // The stored ratios are fractions between 0 and 1.
                if(request.getValueFilters().get(i).getId().intValue() == 3)
                    result.append(" (OVERALLANSWEREDRATIO BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");

                if(request.getValueFilters().get(i).getId().intValue() == 4)
                    result.append(" (OVERALLUNANSWERED BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");

                if(request.getValueFilters().get(i).getId().intValue() == 5)
                    result.append(" (OVERALLUNANSWEREDRATIO BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");

                if(request.getValueFilters().get(i).getId().intValue() == 6)
                    result.append(" (OVERALLINTERNALDURATION BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");

                // Average duration bounds are compared as given, without the division applied to
                // the ratio ids.
                if(request.getValueFilters().get(i).getId().intValue() == 7)
                    result.append(" (OVERALLAVGDURATION BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
            }
        }
        // With no clause added, the bare prefix would leave a dangling WHERE or AND, so an empty
        // builder is returned and the caller's append adds nothing.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }


    /**
     * Builds the sort keys used after DENSERANK. A null index, an index outside 0 to 9, or a
     * keyword other than asc or desc in any case falls back to HUNTGROUP ascending; 8 and 9 pass
     * the range test but reach default. Index 1 with desc gives ' OVERALLINTERNALLEGCOUNT desc,
     * HUNTGROUP , INTERNALLEGCOUNT desc', so rows inside one hunt group follow their own count in
     * the same direction.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {

        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || (rowNo < 0 || rowNo > 9)) orderKey.append(" HUNTGROUP ");
        else if (Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc")))
            orderKey.append(" HUNTGROUP ");
        else {
            switch (rowNo) {
                case 0:
                    orderKey.append(" HUNTGROUP ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append(" OVERALLINTERNALLEGCOUNT ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ").append(", INTERNALLEGCOUNT ").append(orderKeyword);

                    break;
                case 2:
                    orderKey.append(" OVERALLANSWERED ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ").append(", ANSWERED ").append(orderKeyword);
                    break;
                case 3:
                    orderKey.append(" OVERALLANSWEREDRATIO ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ").append(", ANSWEREDRATIO ").append(orderKeyword);
                    break;
                case 4:
                    orderKey.append(" OVERALLUNANSWERED ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ").append(", UNANSWERED ").append(orderKeyword);
                    break;
                case 5:
                    orderKey.append(" OVERALLUNANSWEREDRATIO ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ").append(", UNANSWEREDRATIO ").append(orderKeyword);
                    break;
                case 6:
                    orderKey.append(" OVERALLINTERNALDURATION ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ").append(", INTERNALDURATION ").append(orderKeyword);
                    break;
                case 7:
                    orderKey.append(" OVERALLAVGDURATION ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ").append(", AVGDURATION ").append(orderKeyword);
                    break;
                default:
                    orderKey.append(" HUNTGROUP ");
                    break;
            }
        }
        return orderKey;
    }

    /**
     * Builds the DENSE_RANK order with the same fallbacks as setOrderAndSort but only group-level
     * keys, since a per-row key would give rows of one hunt group different ranks.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {

        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || (rowNo < 0 || rowNo > 9)) orderKey.append(" HUNTGROUP ");
        else if (Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc")))
            orderKey.append(" HUNTGROUP ");
        else {
            switch (rowNo) {
                case 0:
                    orderKey.append(" HUNTGROUP ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append(" OVERALLINTERNALLEGCOUNT ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ");

                    break;
                case 2:
                    orderKey.append(" OVERALLANSWERED ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ");
                    break;
                case 3:
                    orderKey.append(" OVERALLANSWEREDRATIO ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ");
                    break;
                case 4:
                    orderKey.append(" OVERALLUNANSWERED ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ");
                    break;
                case 5:
                    orderKey.append(" OVERALLUNANSWEREDRATIO ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ");
                    break;
                case 6:
                    orderKey.append(" OVERALLINTERNALDURATION ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ");
                    break;
                case 7:
                    orderKey.append(" OVERALLAVGDURATION ")
                            .append(orderKeyword)
                            .append(", HUNTGROUP ");
                    break;
                default:
                    orderKey.append(" HUNTGROUP ");
                    break;
            }
        }
        // HUNTGROUPID is always added last, so two hunt groups with the same first name still get
        // separate ranks.
        return orderKey.append(", HUNTGROUPID");
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor.
     */
    public HuntInternalCallerDepartmentGroupRepository(final JdbcTemplate jdbcTemplate) {

        this.jdbcTemplate = jdbcTemplate;
    }

}
