/*
 * Builds and runs two SQL Server queries that report internal call legs routed to hunt groups
 * whose hunt-group user has USERTYPE 2, splitting each group's legs by the calling user's company.
 * getCallList and getTotal both join the shared SQL fragments in the same fixed order: the per-leg
 * select, the request's starter filter, the per-label and per-group aggregation in the DATA CTE,
 * then a DENSE_RANK that numbers whole hunt groups. getCallList returns the rows of the hunt
 * groups whose ranks fall in the requested window. getTotal wraps the same ranking in a one-row
 * sum that gives grand totals and the number of ranked groups. The row limit, unit-count bounds,
 * value filters and sort choice all come from the CallListReportRequest and are written into the
 * SQL text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerCompanyGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * As a Spring repository bean, one instance and its fragment builders serve every call. The
 * fragments are only read, by appending them to a new builder for each query, so changing one in
 * place would alter every later query.
 */
@Repository
public class HuntInternalCallerCompanyGroupRepository implements IHuntInternalCallerCompanyGroupRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;


    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");

    /**
     * Names the CTE DATA that the ranking fragments read later; the last parenthesis of
     * closeSelect closes it.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");

    /**
     * Yields one row per internal call leg, joined from the starting user through the default
     * department and site to the company. PERSONNEL is '0Unanswered-' plus the company id when the
     * hunt group id equals the starter's user id; otherwise it is the company name (a space when
     * null), a dash and the id, so a company named North with id 7 gives 'North-7'. ANSWERED
     * counts code 10 and UNANSWERED counts codes 20 and above, so codes in between count as
     * neither. The fragment ends at its FROM, so a WHERE clause must follow it.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" SELECT " +
            " CASE WHEN HUNTGROUPID = u.USERID THEN CONCAT(CONCAT('0Unanswered', '-'), c.COMPANYID) ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME,' '), '-'), c.COMPANYID) END PERSONNEL, " +
            " (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) AS HUNTGROUP, ints.HUNTGROUPID, " +
            " '2HUNT-GROUP' HUNTTYPE, " +
            " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, " +
            " CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
            " 1 AS INTERNALLEGCOUNT, " +
            " DURATION AS INTERNALDURATION, " +
            " u.USERID, " +
            " u.EMPLOYEERECORDNUMBER, " +
            " u.TITLE, " +
            " d.DEPARTMENTNAME, " +
            " s.SITENAME, " +
            " c.COMPANYNAME, " +
            " d.DEPARTMENTID, " +
            " s.SITEID, " +
            " c.COMPANYID " +
            " FROM Internalcalls ints WITH (NOLOCK) " +
            " LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID " +
            " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            " LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    private final StringBuilder select = new StringBuilder(" SELECT HUNTGROUP, HUNTGROUPID, HUNTTYPE, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END PERSONNEL, SUM(ANSWERED) ANSWERED, " +
            " SUM(UNANSWERED) UNANSWERED, " +
            " SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT, " +
            " SUM(INTERNALDURATION) INTERNALDURATION, " +
            " CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19,4)) ELSE 0 END AS AVGDURATION,  " +
            " CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19,4)) END ANSWEREDRATIO, " +
            " CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19,4)) END UNANSWEREDRATIO, " +
            " OVERALLAVGDURATION, " +
            " OVERALLANSWERED, " +
            " OVERALLUNANSWERED, " +
            " OVERALLINTERNALLEGCOUNT, " +
            " OVERALLINTERNALDURATION,  " +
            " OVERALLANSWEREDRATIO, " +
            " OVERALLUNANSWEREDRATIO, " +
            " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END COMPANYNAME, " +
            " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END COMPANYID, " +
            " DISTINCTCOUNT " +
            " FROM (SELECT *, " +
            " SUM(INTERNALLEGCOUNT) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
            " SUM(INTERNALDURATION) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
            " SUM(ANSWERED) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLANSWERED, " +
            " SUM(UNANSWERED) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLUNANSWERED, " +
            " CASE WHEN (SUM(INTERNALLEGCOUNT) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) - SUM(UNANSWERED) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) > 0 THEN CAST(SUM(INTERNALDURATION) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / (SUM(INTERNALLEGCOUNT) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) - " +
            "SUM(UNANSWERED) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) AS DECIMAL(19,4)) ELSE 0 END AS OVERALLAVGDURATION, " +
            " CASE WHEN SUM(INTERNALLEGCOUNT) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED ) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT ) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19,4)) END OVERALLANSWEREDRATIO, " +
            " CASE WHEN SUM(INTERNALLEGCOUNT) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19,4)) END OVERALLUNANSWEREDRATIO from " +
            " (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, " +
            " MAX(ROWNO) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID) AS DISTINCTCOUNT " +
            " FROM (SELECT *, " +
            " ROW_NUMBER() OVER (PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY PERSONNEL) as ROWNO FROM ( " +
            " SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTGROUPID, HUNTTYPE, " +
            " SUM(ANSWERED) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS ANSWERED, " +
            " SUM(UNANSWERED) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS UNANSWERED, " +
            " SUM(INTERNALLEGCOUNT) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS INTERNALLEGCOUNT, " +
            " SUM(INTERNALDURATION) OVER(PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS INTERNALDURATION, " +
            " COMPANYNAME, " +
            " COMPANYID FROM " +
            " ( "
    );

    private final StringBuilder closeSelect = new StringBuilder(" ) A " +
            " ) B " +
            " ) C " +
            " ) D " +
            " )  E GROUP BY " +
            " CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, " +
            " HUNTGROUP, HUNTGROUPID, " +
            " HUNTTYPE, " +
            " OVERALLANSWERED, " +
            " OVERALLUNANSWERED, " +
            " OVERALLINTERNALLEGCOUNT, " +
            " OVERALLINTERNALDURATION, " +
            " OVERALLAVGDURATION, " +
            " OVERALLANSWEREDRATIO, " +
            " OVERALLUNANSWEREDRATIO, " +
            " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END, " +
            " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, " +
            " DISTINCTCOUNT ) "
            );

    /**
     * The builders append ORDER BY and the rank keys between this fragment and closeDenseRank. The
     * fragments only form valid SQL in that order.
     */
    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM ( " +
            "SELECT *, DENSE_RANK() OVER ( "
            );

    /**
     * Any WHERE appended after this fragment filters rows before the window function runs. As a
     * result, ranks are counted only over hunt groups that pass the unit-count and value filters,
     * and they stay contiguous.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK" +
            " FROM (SELECT * FROM DATA) RANKEDDATA "
    );

    /**
     * A window result cannot be filtered in the select that computes it, so the DENSERANK range
     * has to be applied after this wrapper closes.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * RCOUNT, the highest rank, equals the number of hunt groups left after filtering. The sums
     * run over every output row, including merged ones, so merging labels does not change the
     * totals. With no rows, the aggregates still return one row, but their values are NULL.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT," +
            " SUM(ANSWERED) GRANDANSWERED,  " +
            " SUM(UNANSWERED) GRANDUNANSWERED,  " +
            " SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
            " SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
            " CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19,4)) ELSE 0 END AS GRANDAVGDURATION,  " +
            " CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19,4)) END GRANDANSWEREDRATIO,  " +
            " CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19,4)) END GRANDUNANSWEREDRATIO" +
            " FROM ( " );

    /**
     * Closes the FROM opened by selectGrandTotal.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");

    /**
     * Used both inside the DENSE_RANK window and for the final page order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    /**
     * Runs the page query and maps each row. A null or empty PERSONNEL or HUNTGROUP, for example a
     * hunt-group user with no first name, becomes '?'. Numeric columns read through getLong,
     * getInt or getDouble come back as 0 when the column is SQL NULL. A merged row reads COMPANYID
     * 0 and COMPANYNAME '0'.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(final CallListReportRequest reportInput) {
        final StringBuilder query = reportBuilder(reportInput);

        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->  HuntCalleeEntity.builder()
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
                .companyName(rs.getString("COMPANYNAME"))
                .companyId(rs.getLong("COMPANYID"))
                .distinctCount(rs.getInt("DISTINCTCOUNT"))
                .denseRank(rs.getInt("DENSERANK"))
                .build());
    }

    /**
     * Runs the totals query, which always yields exactly one row, as queryForObject requires.
     * RCOUNT and the grand sums read as 0 when the filtered set is empty and the aggregates are
     * NULL.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(final CallListReportRequest reportInput) {
        final StringBuilder query = reportTotalBuilder(reportInput);

        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->  CountsOfHuntGroupReport.builder()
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
     * The append order mirrors the nesting of the SQL: variable, CTE body, leg filter, CTE close,
     * ranking wrapper with its filters, page window, and final order.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {
        // getInternalStarter supplies the leg-level condition. The USERTYPE check is appended
        // after it with AND, so that text has to leave a WHERE open.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        // Kept as a builder so that its emptiness decides whether the value filters start with
        // WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // This sort is applied after DENSERANK in the final ORDER BY, so it orders rows within
        // each hunt group.
        final String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();


        // The page window counts ranks, not rows: start 10 with length 10 keeps ranks 11 to 20,
        // which is ten whole hunt groups with all their label rows. getStart and getLength must be
        // non-null because intValue is called on them. Putting DENSERANK first in the final ORDER
        // BY keeps each group's rows together.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";")
                .append(with)
                .append(select)
                .append(innerSelectForStarterInternal)
                .append(clauses.getInternalStarter())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")
                .append(closeSelect)
                .append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(closeDenseRank)
                .append(rowDetailCountFilter).append(addFilterValuesToCount(request,rowDetailCountFilter.isEmpty()?" WHERE ":" AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ").append( request.getStart().intValue() + 1 )
                .append(" AND ").append( request.getStart().intValue() + request.getLength().intValue() )
                .append(orderBy).append("DENSERANK, ").append(order)
               ;

        // The full SQL, including the request values, is formatted only when debug logging is on.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }
        return query;
    }

    /**
     * Builds the same CTE, filters and ranking as reportBuilder, so the totals match the page
     * query's filtering; the two methods must be changed together. The rank range 0 to
     * Integer.MAX_VALUE keeps every rank. No ORDER BY is added because the result is a single
     * aggregate row.
     */
    private StringBuilder reportTotalBuilder(final CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));


        // The sort choice changes which group gets which rank, but the rank keys always end in
        // HUNTGROUPID, so RCOUNT counts the same groups for every sort.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";")
                .append(with)
                .append(select)
                .append(innerSelectForStarterInternal)
                .append(clauses.getInternalStarter())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")
                .append(closeSelect)
                .append(selectGrandTotal)
                .append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(closeDenseRank)
                .append(rowDetailCountFilter).append(addFilterValuesToCount(request,rowDetailCountFilter.isEmpty()?" WHERE ":" AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ").append( 0 )
                .append(" AND ").append(Integer.MAX_VALUE)
                .append(closeGrandTotal)
        ;

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }
        return query;
    }


    /**
     * Turns the optional unit bounds into an inclusive filter on DISTINCTCOUNT, the number of
     * labels a hunt group had before merging. Min 2 and max 4 give ' WHERE  DISTINCTCOUNT >= 2 AND
     * DISTINCTCOUNT <= 4', and a max alone gives only the <= part. With both bounds null the
     * result is an empty builder, which tells the callers to start the value filters with WHERE.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {

        StringBuilder whereClause = new StringBuilder();

        if(request.getUnitMin() == null && request.getUnitMax() == null) { return  whereClause;    }

        whereClause.append(" WHERE ");

        if(request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }

        if(request.getUnitMax() != null) {
            if(request.getUnitMin() != null)  whereClause.append(" AND ");
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }

        return whereClause;
    }

    /**
     * Appends the value filters after whereOrAnd, which is WHERE when no unit bounds were written
     * and AND otherwise.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {

        StringBuilder result = new StringBuilder(whereOrAnd);

        if(request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())){
            // The loop stops at the first filter whose id is outside 1..7, so later filters are
            // dropped even when their ids are valid. Min and max must parse as doubles, or
            // parseDouble throws and no query runs. Bounds are inclusive and test the OVERALL
            // columns, so a hunt group is kept or dropped whole. Ids 3 and 5 divide both bounds
            // by 100, so 25 becomes 0.25.
            for(int i=0;i< request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 8; i++){

                // The first condition sits right after the prefix, and each later one needs AND.
                // Two filters with the same id add two BETWEEN conditions, and both must hold.
                result.append( i>0 ? " AND " : "");
                // INTERNAL LEG COUNT
                if(request.getValueFilters().get(i).getId()==1)
                    result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                // ANSWERED
                if(request.getValueFilters().get(i).getId()==2)
                    result.append(" (OVERALLANSWERED BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                // ANSWERED RATIO
                if(request.getValueFilters().get(i).getId()==3)
                    result.append(" (OVERALLANSWEREDRATIO BETWEEN ").append((Double.parseDouble(request.getValueFilters().get(i).getMin())/100)).append(" AND ").append((Double.parseDouble(request.getValueFilters().get(i).getMax())/100)).append(")");
                // UNANSWERED
                if(request.getValueFilters().get(i).getId()==4)
                    result.append(" (OVERALLUNANSWERED BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                // UNANSWERED RATIO
                if(request.getValueFilters().get(i).getId()==5)
                    result.append(" (OVERALLUNANSWEREDRATIO BETWEEN ").append((Double.parseDouble(request.getValueFilters().get(i).getMin())/100)).append(" AND ").append((Double.parseDouble(request.getValueFilters().get(i).getMax())/100)).append(")");
                // INTERNAL DURATION
                if(request.getValueFilters().get(i).getId()==6)
                    result.append(" (OVERALLINTERNALDURATION BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                // AVERAGE DURATION
                if(request.getValueFilters().get(i).getId()==7)
                    result.append(" (OVERALLAVGDURATION BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");

            }

        }

        // A prefix with nothing after it would leave a dangling WHERE or AND, so an empty builder
        // is returned instead. This happens for a null or empty list, or when the first filter's
        // id is outside 1 to 7.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Builds the within-group sort that follows DENSERANK. A null rowNo, or one outside 0 to 9,
     * falls back to HUNTGROUP ascending, as does a keyword other than asc or desc in any letter
     * case. The keyword is appended with the letter case it was given.
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
        final StringBuilder orderKey = new StringBuilder();

        // Values 8 and 9 pass this range check but then reach the default case, so they also give
        // HUNTGROUP.
        if(Objects.isNull(rowNo) || rowNo < 0 || rowNo > 9)
            orderKey.append(" HUNTGROUP ");
        else {
            if(Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))){
                switch (rowNo){
                    case 0:
                        // Orders by label text only; DENSERANK, which comes before this in the
                        // final ORDER BY, already keeps the groups apart.
                        orderKey.append(" PERSONNEL ").append(orderKeyword);
                        break;
                    case 1:
                        // With desc this gives ' OVERALLINTERNALLEGCOUNT desc, HUNTGROUP ,
                        // INTERNALLEGCOUNT desc'. The first two keys match the rank order, and the
                        // row-level column then sorts labels inside a group. HUNTGROUP has no
                        // keyword, so it stays ascending.
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALLEGCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWERED ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", UNANSWERED ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ").append(", UNANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALDURATION ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", AVGDURATION ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ");
                        break;
                }
            }
            else
                orderKey.append(" HUNTGROUP ");
        }

        return orderKey;
    }

    /**
     * Builds the rank keys from group-level columns only, so every row of a hunt group ties and
     * shares one DENSERANK. Adding a row-level column here would split a group across ranks and
     * pages. Its fallbacks are the same as those in setOrderAndSort.
     */
    private StringBuilder setDenseRankOrderAndSort(final Integer rowNo, final String orderKeyword) {
        final StringBuilder orderKey = new StringBuilder();

        if(Objects.isNull(rowNo) || rowNo < 0 || rowNo > 9)
            orderKey.append(" HUNTGROUP ");
        else {
            if(Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))){
                switch (rowNo){
                    case 0:
                        // Case 0 ranks groups by hunt group name in the requested direction, while
                        // the page order sorts their labels by PERSONNEL.
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 5:
                        orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 6:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 7:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ");
                        break;
                }
            }
            else
                orderKey.append(" HUNTGROUP ");
        }

        // HUNTGROUPID is always appended last, so two groups with the same name and totals still
        // get separate ranks. For example, ids 4 and 9 rank in id order.
        return orderKey.append(", HUNTGROUPID");
    }



   /**
    * The field is set only here, through Spring's constructor injection.
    */
   public HuntInternalCallerCompanyGroupRepository(final JdbcTemplate jdbcTemplate) {
       this.jdbcTemplate = jdbcTemplate;
   }
}
