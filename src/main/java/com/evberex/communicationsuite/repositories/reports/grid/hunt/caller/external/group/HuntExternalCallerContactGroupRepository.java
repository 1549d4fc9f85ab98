/*
 * Builds and runs a T-SQL report over incoming hunt-group calls, summed per hunt group and per
 * answering personnel, and returns either one page of rows or a single grand-total row.
 * getCallList and getTotal assemble the same layered statement from the shared string fragments. A
 * DATA common table expression sums answered, unanswered, leg and duration values per personnel,
 * folds personnel from the @limit row onward into one 'DIGER' row, and adds per-group overall
 * totals and ratios. A DENSE_RANK over the chosen sort column then numbers hunt groups, so paging
 * picks whole groups, while the total query aggregates across every rank. Optional personnel-count
 * and value-range filters narrow the ranked rows before paging.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerContactGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
public class HuntExternalCallerContactGroupRepository implements IHuntExternalCallerContactGroupRepository, LoggerSupport {

    /**
     * Set once by the constructor and used for every query. Each StringBuilder fragment below is
     * only read when appended, so the same instances serve every request; changing one would
     * change every later query.
     */
    private JdbcTemplate jdbcTemplate;

    //source table: Incoming
    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens the DATA common table expression; the closing parenthesis is the last character of
     * closeSelect.
     */
    private final StringBuilder with =
            new StringBuilder(" WITH DATA AS ( "
            );

    /**
     * Innermost rows, one per incoming call. ANSWERED is 1 only for ANSWERCODE 10 and UNANSWERED
     * is 1 only for codes of 20 and above, so codes 11 to 19 count as a leg but as neither. Every
     * call contributes one leg and its DURATION. The hu, hd, hs and hc joins describe the hunt
     * group itself, while u, d, s and c join the answering user and feed no selected column.
     */
    private final StringBuilder innerSelectForIncoming =
            new StringBuilder(" SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) PERSONNEL, " +
                    "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) AS HUNTGROUP, " +
                    "'2HUNT-GROUP'           HUNTTYPE, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, " +
                    "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
                    "1                    AS INTERNALLEGCOUNT, " +
                    "DURATION             AS INTERNALDURATION, " +
                    "hu.EMPLOYEERECORDNUMBER HUNTEMPLOYEERECORDNUMBER, " +
                    "hu.TITLE                HUNTTITLE, " +
                    "hd.DEPARTMENTNAME       HUNTDEPARTMENTNAME, " +
                    "hs.SITENAME             HUNTSITENAME, " +
                    "hc.COMPANYNAME          HUNTCOMPANYNAME, " +
                    "hd.DEPARTMENTID         HUNTDEPARTMENTID, " +
                    "hs.SITEID               HUNTSITEID, " +
                    "hc.COMPANYID            HUNTCOMPANYID " +
                    "FROM Incomingcalls ic WITH (NOLOCK) " +
                    "LEFT JOIN Users u ON u.USERID = ic.USERID " +
                    "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
                    "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
                    "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
                    "LEFT JOIN Users hu ON hu.USERID = ic.HUNTGROUPID " +
                    "LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID " +
                    "LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID " +
                    "LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID "
                    );

    private final StringBuilder select =
            new StringBuilder(" SELECT HUNTGROUP, HUNTTYPE, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END        PERSONNEL, " +
                    "SUM(ANSWERED)     ANSWERED, " +
                    "SUM(UNANSWERED)   UNANSWERED, " +
                    "SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, " +
                    "SUM(INTERNALDURATION)  INTERNALDURATION, " +
                    "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS AVGDURATION, " +
                    "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END ANSWEREDRATIO, " +
                    "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO, " +
                    "OVERALLAVGDURATION, OVERALLANSWERED, OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALDURATION, OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO, " +
                    "HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, HUNTCOMPANYID, DISTINCTCOUNT " +
                    "FROM " +
                    "(SELECT *, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
                    "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
                    "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLANSWERED, " +
                    "SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLUNANSWERED, " +
                    "CASE WHEN (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN " +
                    "CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLAVGDURATION, " +
                    "CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLANSWEREDRATIO, " +
                    "CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLUNANSWEREDRATIO " +
                    "FROM " +
                    "(SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, MAX(ROWNO) OVER (PARTITION BY HUNTGROUP)            AS DISTINCTCOUNT " +
                    "FROM " +
                    "(SELECT *, ROW_NUMBER() OVER (PARTITION BY HUNTGROUP ORDER BY PERSONNEL) AS ROWNO " +
                    "FROM " +
                    "(SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTTYPE, SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS ANSWERED, " +
                    "SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS UNANSWERED, " +
                    "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) " +
                    "               AS INTERNALLEGCOUNT, " +
                    "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) " +
                    "               AS INTERNALDURATION, " +
                    "HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, HUNTCOMPANYID " +
                    "FROM ( "
                    );

    /**
     * Closes the five nested derived tables A to E and the DATA expression. The GROUP BY must list
     * every non-aggregated column of select, including each OVERALL value, which is constant
     * within a group. Grouping on the CASE expression is what merges the capped rows into the
     * single 'DIGER' row.
     */
    private final StringBuilder closeSelect =
            new StringBuilder(" ) A " +
                    ") B " +
                    ") C " +
                    ") D " +
                    ")  E " +
                    "GROUP BY CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, HUNTGROUP, HUNTTYPE, OVERALLANSWERED, OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, " +
                    "OVERALLINTERNALDURATION, OVERALLAVGDURATION, OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO, HUNTEMPLOYEERECORDNUMBER, HUNTTITLE," +
                    "HUNTDEPARTMENTNAME,HUNTSITENAME,HUNTCOMPANYNAME,HUNTDEPARTMENTID,HUNTSITEID,HUNTCOMPANYID, DISTINCTCOUNT) "
                    );

    /**
     * Opens the ranking layer. The ORDER BY for DENSE_RANK is appended between this fragment and
     * closeDenseRank.
     */
    private final StringBuilder selectOutput =
            new StringBuilder(" SELECT * " +
                    "FROM (" +
                    "SELECT *, DENSE_RANK() OVER ( "
                    );

    /**
     * RANKEDDATA receives the optional WHERE right after this fragment. That filter sits at the
     * same level as DENSE_RANK, so rows are filtered before ranking and the ranks stay contiguous
     * over the matching groups only.
     */
    private final StringBuilder closeDenseRank =
            new StringBuilder(" ) AS DENSERANK " +
                    "FROM (SELECT * FROM DATA) RANKEDDATA ");

    /**
     * The extra DATAWRAPPER level exists because a window result such as DENSERANK cannot be
     * tested in the WHERE of the query that computes it.
     */
    private final StringBuilder closeOutput =
            new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Wraps the ranked rows to produce one summary row. RCOUNT is the highest dense rank, which is
     * the number of ranked hunt groups, and the grand ratios and average use the same formulas as
     * the per-row ones but sum over all rows.
     */
    private final StringBuilder selectGrandTotal =
            new StringBuilder(" SELECT " +
                    "MAX(DENSERANK) AS RCOUNT, " +
                    "SUM(ANSWERED)     GRANDANSWERED, " +
                    "SUM(UNANSWERED)   GRANDUNANSWERED, " +
                    "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
                    "SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
                    "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN " +
                    "CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
                    "ELSE 0 " +
                    "END AS GRANDAVGDURATION, " +
                    "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDANSWEREDRATIO, " +
                    "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDUNANSWEREDRATIO " +
                    "FROM ( "
                    );

    private final StringBuilder closeGrandTotal =
            new StringBuilder(" ) F "
            );

    private final StringBuilder orderBy =
            new StringBuilder(" ORDER BY "
            );


    /**
     * Builds the paged statement, runs it and maps each result row to a HuntCalleeEntity. An empty
     * or null PERSONNEL or HUNTGROUP becomes "?". As with any JDBC getLong or getDouble, a SQL
     * NULL in a numeric column maps to 0.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            return HuntCalleeEntity.builder()
                    .personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
                    .huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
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
                    .huntEmployeeRecordNumber(rs.getString("HUNTEMPLOYEERECORDNUMBER"))
                    .huntTitle(rs.getString("HUNTTITLE"))
                    .huntDepartmentName(rs.getString("HUNTDEPARTMENTNAME"))
                    .huntSiteName(rs.getString("HUNTSITENAME"))
                    .huntCompanyName(rs.getString("HUNTCOMPANYNAME"))
                    .huntDepartmentId(rs.getLong("HUNTDEPARTMENTID"))
                    .huntSiteId(rs.getLong("HUNTSITEID"))
                    .huntCompanyId(rs.getLong("HUNTCOMPANYID"))
                    .distinctCount(rs.getInt("DISTINCTCOUNT"))
                    .denseRank(rs.getInt("DENSERANK"))
                    .build();
        });
    }

    /**
     * Runs the grand-total statement through queryForObject, which requires exactly one row. An
     * aggregate with no GROUP BY returns one row even when nothing matches, and in that case the
     * NULL sums read as 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> {
            return CountsOfHuntGroupReport.builder()
                    .answeredCount(rs.getLong("GRANDANSWERED"))
                    .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO"))
                    .unansweredCount(rs.getLong("GRANDUNANSWERED"))
                    .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
                    .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
                    .internalDuration(rs.getLong("GRANDINTERNALDURATION"))
                    .averageDuration(rs.getDouble("GRANDAVGDURATION"))
                    .rCount(rs.getLong("RCOUNT"))
                    .build();
        });
    }

    /**
     * Appends the fragments in the order the SQL nesting needs: declaration, DATA expression,
     * ranking with filters, the page window, then the final ORDER BY. Moving a fragment breaks the
     * parenthesis balance.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        // The appended " AND ..." condition continues whatever clauses.getIncoming() returns, so
        // that text must end inside a WHERE clause over the ic alias.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // The final ORDER BY adds a per-row tie-breaker, such as ANSWERED after OVERALLANSWERED,
        // so personnel within a group are sorted by their own value. The DENSE_RANK order omits
        // it, so that a whole group shares one rank.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        // Computed first because its emptiness decides whether the value filters open with WHERE
        // or continue with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // A null row count falls back to 5 for @limit. DENSERANK counts from 1, so start 0 and
        // length 10 yield ranks 1 to 10, the first ten hunt groups with all of their rows.
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2  AND ic.CALLTYPE  != 6 ")
                .append(closeSelect)
                .append(selectOutput)
                .append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
                .append(orderBy)
                .append(order);
        // The full SQL text is logged only at debug level.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }

        return query;
    }

    /**
     * Builds the same inner statement as reportBuilder but wraps it in selectGrandTotal and ends
     * with closeGrandTotal. Start and length are ignored here, so the totals cover every filtered
     * hunt group.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // The rank range 0 to Integer.MAX_VALUE keeps every ranked row, so the outer WHERE still
        // has a valid shape without limiting anything.
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2  AND ic.CALLTYPE  != 6 ")
                .append(closeSelect)
                .append(selectGrandTotal)
                .append(selectOutput)
                .append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(0).append(" AND ").append(Integer.MAX_VALUE)
                .append(closeGrandTotal);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }

        return query;
    }

    /**
     * Limits hunt groups by their personnel count, DISTINCTCOUNT. It returns an empty builder when
     * neither bound is set. unitMin 3 with no unitMax gives " WHERE  DISTINCTCOUNT >= 3". Both
     * bounds are joined with AND.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();

        if (request.getUnitMin() == null && request.getUnitMax() == null)
            return whereClause;

        whereClause.append(" WHERE ");

        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null) whereClause.append(" AND ");
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }

        return whereClause;
    }

    // Only plain numbers may reach the SQL text; anything else becomes NULL
    private String numericOrNull(String value) {
        // The pattern accepts an optional minus sign, digits and an optional fractional part after
        // a dot. "12.5" and "-3" pass after trimming, while ".5", "1e3" or null become NULL. A
        // BETWEEN with a NULL bound matches no rows.
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?") ? value.trim() : "NULL";
    }

    /**
     * Turns the value filters into BETWEEN conditions on the per-group OVERALL columns. Ids 1, 2,
     * 4, 6 and 7 pass their bounds through numericOrNull. Ids 3 and 5 parse the bounds as doubles
     * and divide by 100, since the ratio columns hold fractions. For example, {1, "5", "20"} and
     * {3, "50", "100"} give " WHERE  (OVERALLINTERNALLEGCOUNT BETWEEN 5 AND 20) AND
     * (OVERALLANSWEREDRATIO BETWEEN 0.5 AND 1.0)".
     */
    private StringBuilder addFilterValuesToCount(final CallListReportRequest request, final String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // filters stop at the first id outside 1..7
                if (request.getValueFilters().get(i).getId() <= 0 || request.getValueFilters().get(i).getId() >= 8) {
                    break;
                }

                // The joining AND depends only on the list index, because the loop stops at the
                // first invalid id, so every earlier index has already appended a condition.
                result.append((i > 0) ? " AND " : "");

                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (OVERALLANSWERED BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (OVERALLANSWEREDRATIO BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
                            .append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (OVERALLUNANSWERED BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (OVERALLUNANSWEREDRATIO BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
                            .append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (OVERALLINTERNALDURATION BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    // The average duration bounds are compared as given, in the same unit as the
                    // duration columns.
                    result.append(" (OVERALLAVGDURATION BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
            }
        }

        // If no condition was added, an empty builder is returned so that no dangling WHERE or AND
        // reaches the SQL.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Produces the final ORDER BY. A null or out-of-range index, or a keyword other than asc or
     * desc in any letter case, falls back to HUNTGROUP with the database's default ascending
     * order. Indexes 8 and 9 pass the range check but reach the default branch. Only the checked
     * keyword is ever appended, so the direction text is limited to asc or desc.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 9
                || Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
            orderKey.append(" HUNTGROUP ");
            return orderKey;
        }

        // Index 1 with "desc" gives " OVERALLINTERNALLEGCOUNT desc, HUNTGROUP , INTERNALLEGCOUNT
        // desc". This sorts groups by their total, keeps each group's rows together, and orders
        // personnel inside a group by their own count.
        switch (rowNo) {
            case 0: {
                orderKey.append(" HUNTGROUP ").append(orderKeyword);
                break;
            }
            case 1: {
                orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALLEGCOUNT ").append(orderKeyword);
                break;
            }
            case 2: {
                orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWERED ").append(orderKeyword);
                break;
            }
            case 3: {
                orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWEREDRATIO ").append(orderKeyword);
                break;
            }
            case 4: {
                orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", UNANSWERED ").append(orderKeyword);
                break;
            }
            case 5: {
                orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ").append(", UNANSWEREDRATIO ").append(orderKeyword);
                break;
            }
            case 6: {
                orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALDURATION ").append(orderKeyword);
                break;
            }
            case 7: {
                orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", AVGDURATION ").append(orderKeyword);
                break;
            }
            default: {
                orderKey.append(" HUNTGROUP ");
                break;
            }
        }
        return orderKey;
    }

    /**
     * Uses the same index mapping and fallback as setOrderAndSort but ends each order at
     * HUNTGROUP. All rows of a group then tie and receive the same DENSERANK, and groups with
     * equal totals are still told apart by name. It must stay in step with setOrderAndSort, or a
     * page's groups would not appear in rank order.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 9
                || Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
            orderKey.append(" HUNTGROUP ");
            return orderKey;
        }

        switch (rowNo) {
            case 0: {
                orderKey.append(" HUNTGROUP ").append(orderKeyword);
                break;
            }
            case 1: {
                orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                break;
            }
            case 2: {
                orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                break;
            }
            case 3: {
                orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                break;
            }
            case 4: {
                orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                break;
            }
            case 5: {
                orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                break;
            }
            case 6: {
                orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                break;
            }
            case 7: {
                orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                break;
            }
            default: {
                orderKey.append(" HUNTGROUP ");
                break;
            }
        }
        return orderKey;
    }
	/**
	 * Receives the JdbcTemplate through constructor injection.
	 */
	public HuntExternalCallerContactGroupRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
