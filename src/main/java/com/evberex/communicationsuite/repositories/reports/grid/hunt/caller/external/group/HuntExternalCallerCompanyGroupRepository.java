/*
 * Builds two SQL Server statements from one set of shared, read-only fragment fields. A common
 * table expression DATA turns incoming hunt-group calls into one row per group and caller company,
 * with group totals. A DENSE_RANK layer over DATA follows, after which the unit and value filters
 * are applied so that only kept groups are ranked. getCallList pages and sorts that ranked layer,
 * and getTotal wraps the same layer in grand-total aggregates. setOrderAndSort and
 * setDenseRankOrderAndSort feed the final sort and the rank window and must stay in step.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCompanyGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Builds the hunt-group report on incoming calls as one SQL text per request. It returns one row
 * per hunt group and caller company (the phone book company of the calling number), plus
 * group-wide totals, and pages by whole hunt groups.
 */
@Repository
public class HuntExternalCallerCompanyGroupRepository implements IHuntExternalCallerCompanyGroupRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by both query methods.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Builders write the row cap and then ';' after this text. SQL Server requires the statement
     * before a WITH to be terminated, so the semicolon cannot be dropped.
     */
    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens DATA, and the last parenthesis in closeSelect closes it.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");
    /**
     * Innermost source, where each incoming call row counts as one leg. ANSWERCODE 10 counts as
     * answered and 20 or above as unanswered; any other code is a leg in neither count. PERSONNEL
     * is the phone book company (telnumberscompanies) of the calling number. A leg that stayed on
     * the hunt group user itself is labelled '0Unanswered', and a number without a phone book
     * company is labelled 'Undefined_tele_number_company'; the service localizes both. The
     * builders append the filter text and the USERTYPE and CALLTYPE checks after this FROM.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" SELECT CASE WHEN ic.USERID = ic.HUNTGROUPID THEN '0Unanswered' " +
            "WHEN tnco.DESCRIPTION IS NULL OR tnco.DESCRIPTION = '' THEN 'Undefined_tele_number_company' " +
            "ELSE tnco.DESCRIPTION END PERSONNEL, " +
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
            "LEFT JOIN telnumbers tn ON ic.TELNUMBERSID = tn.TELNUMBERSID " +
            "LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID " +
            "LEFT JOIN Users hu ON hu.USERID = ic.HUNTGROUPID " +
            "LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID " +
            "LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");




    private final StringBuilder select = new StringBuilder(" SELECT HUNTGROUP, HUNTTYPE, " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END        PERSONNEL, " +
            "SUM(ANSWERED)     ANSWERED, " +
            "SUM(UNANSWERED)   UNANSWERED, " +
            "SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION)  INTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS AVGDURATION, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END ANSWEREDRATIO, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO, " +
            "OVERALLAVGDURATION, OVERALLANSWERED, OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALDURATION, OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO, " +
            "HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, HUNTCOMPANYID, DISTINCTCOUNT FROM "+
            "(SELECT *, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
            "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLANSWERED, " +
            "SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLUNANSWERED, " +
            "CASE WHEN (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLAVGDURATION, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLANSWEREDRATIO, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLUNANSWEREDRATIO " +
            "FROM " +
            "(SELECT *, " +
            "CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, " +
            "MAX(ROWNO) OVER (PARTITION BY HUNTGROUP)            AS DISTINCTCOUNT " +
            "FROM " +
            "(SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY HUNTGROUP ORDER BY INTERNALLEGCOUNT DESC, PERSONNEL) AS ROWNO " +
            "FROM " +
            "(SELECT DISTINCT " +
            "PERSONNEL, " +
            "HUNTGROUP, " +
            "HUNTTYPE, " +
            "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS ANSWERED, " +
            "SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS UNANSWERED, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)                AS INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)                AS INTERNALDURATION, " +
            "HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, HUNTCOMPANYID " +
            "FROM ( ");


    /**
     * Closes derived tables A to E and the DATA common table expression, so its parentheses must
     * match select plus innerSelectForIncoming. The GROUP BY CASE must repeat the select's CASE
     * exactly, or the PERSONNEL column is not a grouping expression.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ) C ) D )  E GROUP BY CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, HUNTGROUP, HUNTTYPE, " +
            "OVERALLANSWERED, OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALDURATION, OVERALLAVGDURATION, " +
            "OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO, HUNTEMPLOYEERECORDNUMBER, HUNTTITLE," +
            "HUNTDEPARTMENTNAME,HUNTSITENAME,HUNTCOMPANYNAME,HUNTDEPARTMENTID,HUNTSITEID,HUNTCOMPANYID, DISTINCTCOUNT) ");

    /**
     * DENSE_RANK uses only hunt-group-level columns, so every row of one group shares a rank and
     * paging by DENSERANK returns whole groups.
     */
    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * Filters are appended after RANKEDDATA in the same SELECT as DENSE_RANK. WHERE runs before
     * the window function, so ranks stay gapless over the groups that remain.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    /**
     * Closes the SELECT * FROM ( opened by selectOutput, so the paging condition that follows can
     * refer to the computed DENSERANK.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Sums the per-row values of the ranked output, bucket rows included. RCOUNT is the highest
     * rank, which is the number of hunt groups left after filtering.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, SUM(ANSWERED)     GRANDANSWERED, " +
            "SUM(UNANSWERED)   GRANDUNANSWERED, " +
            "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDANSWEREDRATIO, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDUNANSWEREDRATIO " +
            "FROM ( ");
    /**
     * Closes the FROM ( of selectGrandTotal, and reportTotalBuilder appends it last.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");
    /**
     * Used by both the rank window and the final sort. These builders are only read in this class,
     * never appended to, so each request copies them unchanged.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Constructor injection of the only dependency.
     */
    public HuntExternalCallerCompanyGroupRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns one page of rows. A page spans hunt groups by rank, so its row count varies with how
     * many caller companies each group has.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(final CallListReportRequest reportInput) {
        // The mapper reads columns by name, so the aliases in select, selectOutput and
        // closeDenseRank must keep these names.
        final StringBuilder query = reportBuilder(reportInput);
        // HUNTGROUP is the hunt-group user's FIRSTNAME, and every partition, rank and tie-break in
        // the query uses it. An empty PERSONNEL or HUNTGROUP is shown as '?', and NULL ids read
        // through getLong arrive as 0.
        return jdbcTemplate.query(query.toString(),(rs, rowNum) -> HuntCalleeEntity.builder()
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
                .denseRank(rs.getInt("DENSERANK")).build()
        );
    }

    /**
     * Aggregates without GROUP BY always yield one row, so queryForObject gets exactly one row
     * even when nothing matches. In that case the sums are NULL, and getLong and getDouble read
     * them as 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(final CallListReportRequest reportInput) {
        // The count runs as its own statement, so it matches the list only while both builders
        // append the same fragments and filters.
        final StringBuilder query = reportTotalBuilder(reportInput);
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfHuntGroupReport.builder()
                .answeredCount(rs.getLong("GRANDANSWERED"))
                .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO"))
                .unansweredCount(rs.getLong("GRANDUNANSWERED"))
                .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
                .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
                .internalDuration(rs.getLong("GRANDINTERNALDURATION"))
                .averageDuration(rs.getDouble("GRANDAVGDURATION"))
                .rCount(rs.getLong("RCOUNT")).build()
        );
    }

    /**
     * The rank window uses only group-level keys, while the final ORDER BY adds the per-row
     * column. This keeps groups together and orders rows inside a group by the chosen column.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        // Computed first so the final sort is appended at the end. The rank window gets its own
        // group-level key from setDenseRankOrderAndSort.
        final String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        // Empty when there are no unit bounds. Its emptiness decides whether the value filters
        // open with WHERE or continue with AND, because both land in the same WHERE after
        // RANKEDDATA.
        final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // @limit defaults to 5. clauses.getIncoming() must end inside a WHERE, since " AND ..."
        // follows it. Only rows whose hunt-group user has USERTYPE 2 are kept, and CALLTYPE 6 is
        // dropped.
        query
                .append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(with).append(select).append(innerSelectForIncoming).append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 AND ic.CALLTYPE != 6 ")
                .append(closeSelect).append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(orderBy).append(order);
        // The guard skips formatting the whole statement when debug logging is off.
        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("QUERY:: %s", query));
        return query;
    }

    /**
     * Same query as reportBuilder but wrapped in selectGrandTotal, with no paging and no outer
     * ORDER BY. SQL Server rejects an ORDER BY in a derived table without TOP.
     */
    private StringBuilder reportTotalBuilder(final CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        // Built exactly as in reportBuilder, so both statements keep the same groups and RCOUNT
        // equals the number of ranks getCallList can page through.
        final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // The range 0 to Integer.MAX_VALUE keeps every rank, so the grand totals cover all groups
        // left after filtering, not just one page.
        query
                .append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(with).append(select).append(innerSelectForIncoming).append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 AND ic.CALLTYPE != 6 ")
                .append(closeSelect).append(selectGrandTotal).append(selectOutput).append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank).append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ")
                .append(Integer.MAX_VALUE)
                .append(closeGrandTotal);
        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("COUNT QUERY:: %s", query));
        return query;
    }

    /**
     * Bounds on DISTINCTCOUNT, the caller company count per hunt group before merging. Returns empty when
     * both bounds are null; otherwise a WHERE with one or both bounds, so min 2 and max 6 give
     * DISTINCTCOUNT >= 2 AND DISTINCTCOUNT <= 6.
     */
    private StringBuilder unitMinMaxWhereString(final CallListReportRequest request){
        StringBuilder whereClause = new StringBuilder();
        if(request.getUnitMin() == null && request.getUnitMax() == null) {
            // With no bounds the result is empty, so the caller's value filters open with WHERE.
            return whereClause;
        }
        whereClause.append(" WHERE ");
        if(request.getUnitMin() != null){
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        // Example with only a max of 6: the result is ' WHERE  DISTINCTCOUNT <= 6', because the
        // min branch writes nothing and no AND is added.
        if(request.getUnitMax() != null) {
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }
        return whereClause;
    }

    // Only plain numbers are written into the SQL text; anything else becomes NULL.
    private static String numericValue(final String value) {
        // A NULL bound makes BETWEEN unknown, so that filter matches no row.
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?") ? value.trim() : "NULL";
    }

    /**
     * Returns an empty builder when no filter is written, so the caller's " WHERE " or " AND "
     * never stands alone. Each filter compares a group-wide total, so it keeps or drops whole hunt
     * groups.
     */
    private StringBuilder addFilterValuesToCount(final CallListReportRequest request, final String whereOrAnd) {
        // Starts with the caller's WHERE or AND so the check before returning can tell whether any
        // condition followed it.
        StringBuilder result = new StringBuilder(whereOrAnd);
        // The loop stops at the first filter whose id is outside 1 to 7. Later filters are not
        // read, even valid ones.
        if(request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 8; i++) {
            // Every filter read writes one condition, so " AND " goes before each one except the
            // first.
            result.append(i > 0 ? " AND " : "");
            // Example: min '10' and max '50' give ' (OVERALLINTERNALLEGCOUNT BETWEEN 10 AND 50)'.
            // With whereOrAnd ' WHERE ' and a second filter of id 2, the text reads ' WHERE
            // (OVERALLINTERNALLEGCOUNT BETWEEN 10 AND 50) AND  (OVERALLANSWERED BETWEEN ...)'.
            if(request.getValueFilters().get(i).getId() == 1) {
                result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
            }
            // Ids 2 and 4 bound the group's answered and unanswered leg counts, passed through
            // numericValue like id 1.
            if(request.getValueFilters().get(i).getId() == 2) {
                result.append(" (OVERALLANSWERED BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
            }
            if(request.getValueFilters().get(i).getId() == 3) {
                // Ratios in SQL are fractions, so a min of 75 becomes 0.75. Double.parseDouble
                // throws NumberFormatException on non-numeric text and NullPointerException on
                // null, failing the whole request.
                result.append(" (OVERALLANSWEREDRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
            }
            if(request.getValueFilters().get(i).getId() == 4) {
                result.append(" (OVERALLUNANSWERED BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
            }
            // Uses the same percentage scaling and parse failures as id 3, so a max of 50 becomes
            // 0.5.
            if(request.getValueFilters().get(i).getId() == 5) {
                result.append(" (OVERALLUNANSWEREDRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
            }
            // Bounds the group's summed INTERNALDURATION, in whatever units the DURATION column
            // holds.
            if(request.getValueFilters().get(i).getId() == 6) {
                result.append(" (OVERALLINTERNALDURATION BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
            }
            if(request.getValueFilters().get(i).getId() == 7) {
                // Durations are not ratios, so the bounds are compared as given.
                result.append(" (OVERALLAVGDURATION BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
            }
        }
        // Returns empty when the list is null or empty, or when its first filter id is outside 1
        // to 7, since then nothing follows whereOrAnd.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Builds the final ORDER BY. A null or out-of-range index, or a keyword other than asc or desc
     * in any case, gives HUNTGROUP ascending, so only those two keywords reach the SQL. Indexes 8
     * and 9 pass the range check and fall to the default.
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
        final StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || (rowNo < 0 || rowNo > 9)) {
            // The index is checked before the keyword, so index 12 with 'desc' still gives plain
            // HUNTGROUP.
            orderKey.append(" HUNTGROUP ");
            return orderKey;
        } else if (Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
            orderKey.append(" HUNTGROUP ");
            return orderKey;
        } else {
            switch (rowNo) {
                // The keyword is appended as sent, for example 'Desc'. Case 0 adds no per-row key,
                // so rows inside one group come in no set order.
                case 0: orderKey.append(" HUNTGROUP ").append(orderKeyword); break;
                // HUNTGROUP between the two keys keeps groups with equal totals apart. The last
                // key orders rows inside one group.
                case 1: orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALLEGCOUNT ").append(orderKeyword);
                    break;
                // Example: index 2 with 'desc' gives ' OVERALLANSWERED desc, HUNTGROUP , ANSWERED
                // desc'. HUNTGROUP carries no keyword, so it always sorts ascending.
                case 2: orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWERED ").append(orderKeyword);
                    break;
                case 3: orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWEREDRATIO ").append(orderKeyword);
                    break;
                case 4: orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", UNANSWERED ").append(orderKeyword);
                    break;
                case 5: orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ").append(", UNANSWEREDRATIO ").append(orderKeyword);
                    break;
                case 6: orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALDURATION ").append(orderKeyword);
                    break;
                case 7: orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", AVGDURATION ").append(orderKeyword);
                    break;
                default: orderKey.append(" HUNTGROUP ");
                    break;
            }
            return orderKey;
        }
    }

    /**
     * Must use the same leading key and direction as setOrderAndSort so rank order matches display
     * order. It must also leave out per-row columns, or rows of one group would get different
     * ranks.
     */
    private StringBuilder setDenseRankOrderAndSort(final Integer rowNo, final String orderKeyword) {
        final StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || (rowNo < 0 || rowNo > 9)) {
            orderKey.append(" HUNTGROUP ");
            return orderKey;
        } else if (Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
            orderKey.append(" HUNTGROUP ");
            return orderKey;
        } else {
            switch (rowNo) {
                // Matches case 0 of setOrderAndSort exactly, so rank and display use the same
                // direction.
                case 0: orderKey.append(" HUNTGROUP ").append(orderKeyword); break;
                // Example: index 1 with 'asc' gives ' OVERALLINTERNALLEGCOUNT asc, HUNTGROUP '.
                // Two groups with equal totals still get separate ranks because HUNTGROUP breaks
                // the tie, so one rank never holds two groups.
                case 1: orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword)
                        .append(", HUNTGROUP ")
                        ;
                    break;
                case 2: orderKey.append(" OVERALLANSWERED ").append(orderKeyword)
                        .append(", HUNTGROUP ")
                        ;
                    break;
                case 3: orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword)
                        .append(", HUNTGROUP ")
                        ;
                    break;
                case 4: orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword)
                        .append(", HUNTGROUP ")
                        ;
                    break;
                case 5: orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword)
                        .append(", HUNTGROUP ")
                        ;
                    break;
                case 6: orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword)
                        .append(", HUNTGROUP ")
                        ;
                    break;
                case 7: orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword)
                        .append(", HUNTGROUP ")
                        ;
                    break;
                // Indexes 8 and 9 land here, as in setOrderAndSort, so both helpers return '
                // HUNTGROUP ' for them.
                default: orderKey.append(" HUNTGROUP ");
                    break;
            }
            return orderKey;
        }
    }
}
