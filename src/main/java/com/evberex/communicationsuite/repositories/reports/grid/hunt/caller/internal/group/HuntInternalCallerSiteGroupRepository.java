/*
 * Builds and runs two SQL Server queries over internal call legs whose hunt group is a user of
 * type 2, giving answered, unanswered, leg-count and duration figures per hunt group and per
 * site-labelled personnel row. reportBuilder and reportTotalBuilder stitch the fixed SQL fragments
 * held in fields together with the request's where clauses, value filters and order keys. Hunt
 * groups are ranked with DENSE_RANK so that paging moves whole groups. Beyond the row limit in
 * @limit, a group's remaining personnel rows fold into one 'DIGER' row. getTotal sums the same
 * filtered rows across all pages.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerSiteGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
@SuppressWarnings("Duplicates")
public class HuntInternalCallerSiteGroupRepository
    implements IHuntInternalCallerSiteGroupRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens the DATA common table expression; the last parenthesis of closeSelect closes it, and
     * selectOutput then reads DATA.
     */
    private final StringBuilder with= new StringBuilder(" WITH DATA AS ( ");
    /**
     * Yields one row per internal call leg, joined from the starting user to their default
     * department, site and company. Each leg counts 1, answered when ANSWERCODE is 10 and
     * unanswered when it is 20 or more, so a leg with another code counts as neither. PERSONNEL is
     * site name, "-" and site id, such as "Main-3", or "0Unanswered-3" when the hunt group id
     * equals the starter's user id; a missing site name becomes a single space.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN " +
        "CONCAT(CONCAT('0Unanswered', '-'), s.SITEID) ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) END PERSONNEL, " +
        "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) " +
        "AS HUNTGROUP, ints.HUNTGROUPID, " +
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
        "c.COMPANYID " +
        "FROM Internalcalls ints WITH (NOLOCK) " +
        "LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID " +
        "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
        "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
        "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    private final StringBuilder select = new StringBuilder(" SELECT HUNTGROUP,HUNTGROUPID,HUNTTYPE," +
        " CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END        PERSONNEL, " +
        " SUM(ANSWERED)     ANSWERED,SUM(UNANSWERED)   UNANSWERED,SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT,SUM(INTERNALDURATION)  INTERNALDURATION," +
        " CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS AVGDURATION," +
        " CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END ANSWEREDRATIO," +
        " CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO," +
        " OVERALLAVGDURATION," +
        " OVERALLANSWERED," +
        " OVERALLUNANSWERED," +
        " OVERALLINTERNALLEGCOUNT," +
        " OVERALLINTERNALDURATION," +
        " OVERALLANSWEREDRATIO," +
        " OVERALLUNANSWEREDRATIO," +
        " CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END       SITENAME," +
        " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END          COMPANYNAME," +
        " CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END         SITEID," +
        " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END            COMPANYID," +
        " DISTINCTCOUNT  FROM (SELECT *," +
        " SUM(INTERNALLEGCOUNT)    OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT," +
        " SUM(INTERNALDURATION)   OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALDURATION," +
        " SUM(ANSWERED)     OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLANSWERED," +
        " SUM(UNANSWERED)   OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLUNANSWERED," +
        " CASE WHEN (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) > 0" +
        " THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)  / (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) -  SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) AS DECIMAL(19, 4))" +
        " ELSE 0 END AS OVERALLAVGDURATION," +
        " CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLANSWEREDRATIO," +
        " CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLUNANSWEREDRATIO" +
        " FROM (SELECT *," +
        " CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS," +
        " MAX(ROWNO) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID)            AS DISTINCTCOUNT" +
        " FROM (SELECT *," +
        " ROW_NUMBER() OVER (PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY PERSONNEL) AS ROWNO" +
        " FROM (SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTGROUPID, HUNTTYPE, " +
        " SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS ANSWERED," +
        " SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS UNANSWERED," +
        " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL)               AS INTERNALLEGCOUNT," +
        " SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL)               AS INTERNALDURATION," +
        " SITENAME, COMPANYNAME, SITEID, COMPANYID    FROM (");



    /**
     * Closes layers A to E and then DATA. The GROUP BY repeats the select list's CASE expressions
     * so that all rows folded into 'DIGER' land in one group, whose site and company columns are
     * '0'. Listing the OVERALL columns and DISTINCTCOUNT does not split a hunt group, because they
     * hold one value per group.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ) C ) D )  E GROUP BY CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, HUNTGROUP, HUNTGROUPID, "
        + "HUNTTYPE, OVERALLANSWERED, OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALDURATION, OVERALLAVGDURATION, " +
        "OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO,CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END, " +
        "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END,CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END," +
        " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, DISTINCTCOUNT) ");

    /**
     * DENSE_RANK gives all rows of one hunt group the same rank, because the overall columns are
     * constant within a hunt group and HUNTGROUP, then HUNTGROUPID, breaks ties between groups.
     * Filtering and paging by DENSERANK therefore act on whole hunt groups, never on single rows.
     */
    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * The DISTINCTCOUNT and value filters are appended right after this and form the WHERE of the
     * same SELECT that computes DENSE_RANK. WHERE runs before window functions, so ranks stay
     * consecutive among the surviving groups: dropping the second of four gives ranks 1, 2, 3, not
     * 1, 3, 4.
     */
    private final StringBuilder closeDenseRank = new StringBuilder( " ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    /**
     * Wraps the ranked set so the outer WHERE can refer to DENSERANK, which the SELECT defining it
     * cannot filter on.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");
    /**
     * Collapses the ranked output to one row: MAX(DENSERANK) is the number of hunt groups that
     * passed the filters, and the grand sums add every personnel and 'DIGER' row. Ratios cast the
     * leg count to DECIMAL(19,4), so 3 answered of 4 legs gives 0.75 rather than integer
     * division's 0. The average divides duration by the legs not counted as unanswered.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder( " SELECT MAX(DENSERANK) AS RCOUNT, SUM(ANSWERED)     GRANDANSWERED,SUM(UNANSWERED)" +
          "   " +
        "GRANDUNANSWERED,SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT,SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
        "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN " +
        "CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, " +
        "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDANSWEREDRATIO, " +
        "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END " +
        "GRANDUNANSWEREDRATIO FROM ( ");
    /**
     * Closes the derived table opened by selectGrandTotal.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");   //grand total


    /**
     * Used both inside DENSE_RANK's OVER clause and for the final row order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {

        StringBuilder query = reportBuilder(reportInput);

        // A NULL or empty PERSONNEL or HUNTGROUP is shown as "?"; HUNTGROUP is the hunt group
        // user's FIRSTNAME and can be NULL.
        return jdbcTemplate.query(query.toString(), (rs, i) ->
            HuntCalleeEntity.builder()
                .personnel((StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL")))
                .huntGroup((StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP")))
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
                .siteName(rs.getString("SITENAME"))
                .companyName(rs.getString("COMPANYNAME"))
                .siteId(rs.getLong("SITEID"))
                .companyId(rs.getLong("COMPANYID"))
                .distinctCount(rs.getInt("DISTINCTCOUNT"))
                .denseRank(rs.getInt("DENSERANK"))
                .build()
            );
    }

    /**
     * Returns grand totals over every page of the filtered data; RCOUNT counts hunt groups, the
     * same unit that getCallList pages by.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput){
        StringBuilder query = reportTotalBuilder(reportInput);

        // queryForObject needs exactly one row, and an aggregate without GROUP BY always yields
        // one; if no group passes, the NULL sums are read as 0.
        return jdbcTemplate.queryForObject(query.toString(), (rs, i) ->
            CountsOfHuntGroupReport.builder()
                .answeredCount(rs.getLong("GRANDANSWERED"))
                .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO"))
                .unansweredCount(rs.getLong("GRANDUNANSWERED"))
                .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
                .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
                .internalDuration(rs.getLong("GRANDINTERNALDURATION"))
                .averageDuration(rs.getDouble("GRANDAVGDURATION"))
                .rCount(rs.getLong("RCOUNT"))
                .build()
        );
    }



    public HuntInternalCallerSiteGroupRepository(
        final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    private StringBuilder reportBuilder(CallListReportRequest request) {

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Empty when the request has no unit bounds; that decides whether the value filters open
        // with WHERE or AND.
        StringBuilder rowCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // The row order uses the same index and keyword as the DENSE_RANK order, so groups and the
        // rows within them sort the same way.
        String order = setOrderAndSort(request.getOrderColumnIndex(),request.getOrderSortKeyword()).toString();


        // The USERTYPE condition is joined with AND, so the getInternalStarter text must end in a
        // WHERE condition for the SQL to parse. Start is a zero-based offset in hunt groups: start
        // 20 and length 10 select DENSERANK 21 to 30. Ordering by DENSERANK first keeps each
        // group's rows together in rank order.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
            .append(with)
            .append(select)
            .append(innerSelectForStarterInternal).append(clauses.getInternalStarter())
            .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")
            .append(closeSelect)
            .append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(),request.getOrderSortKeyword()))
            .append(closeDenseRank)
            .append(rowCountFilter).append(addFilterValuesToCount(request, rowCountFilter.isEmpty() ? " WHERE " : " AND ")).append(closeOutput)
            .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength()).append(orderBy)
            .append("DENSERANK, ").append(order);

        // The guard skips the String.format work when debug logging is off.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }
        return query;
    }

    /**
     * Builds the same text as reportBuilder, with selectGrandTotal placed before selectOutput so
     * that it wraps the ranked output, and with no page window or row order.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder rowCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // Folding rows into 'DIGER' leaves the sums unchanged, but @limit is still declared
        // because the shared fragments refer to it. The DENSERANK range 0 to Integer.MAX_VALUE
        // keeps every ranked row, and the rank order from the request cannot change the count or
        // the sums.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
            .append(with)
            .append(select)
            .append(innerSelectForStarterInternal).append(clauses.getInternalStarter())
            .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")
            .append(closeSelect)
            .append(selectGrandTotal)
            .append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(),request.getOrderSortKeyword()))
            .append(closeDenseRank)
            .append(rowCountFilter).append(addFilterValuesToCount(request, rowCountFilter.isEmpty() ? " WHERE " : " AND ")).append(closeOutput)
            .append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE).append(closeGrandTotal);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }
        return query;
    }

    /**
     * Filters hunt groups by DISTINCTCOUNT, their number of personnel rows before folding. For
     * example, min 2 and max 5 give " WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 5", max 5
     * alone gives " WHERE  DISTINCTCOUNT <= 5", and no bounds give an empty builder.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT").append(" >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // AND is needed only when a lower bound was written first.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT").append(" <= ").append(request.getUnitMax());
        }
        return whereClause;
    }

    // Only plain numeric bounds are written into the SQL text; anything else becomes NULL.
    private String numericBound(String value) {
        // For example, " 12 " becomes "12", while "1e3" or null becomes NULL; BETWEEN with a NULL
        // bound is never true, so that filter drops every hunt group.
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?") ? value.trim() : "NULL";
    }

    /**
     * Turns the value filters into conditions on the group-wide OVERALL columns, joined with AND
     * after whereOrAnd. Returns an empty builder when nothing was added, so no bare WHERE or AND
     * is left in the query.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);

            if (!(request.getValueFilters() == null || CollectionUtils.isEmpty(request.getValueFilters()))) {
                // The loop condition stops at the first filter whose id is outside 1 to 7, so
                // later filters are never read: ids 2, 9, 1 produce only the OVERALLANSWERED
                // condition.
                for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 8; i++) {

                    result.append((i > 0) ? " AND " : "");

                    if (request.getValueFilters().get(i).getId() == 1) {
                        result.append(" (OVERALLINTERNALLEGCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 2) {
                        result.append(" (OVERALLANSWERED").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                    }
                    // Ratio bounds arrive as percentages and are divided by 100 to match the
                    // 0-to-1 ratio columns: min 25 and max 75 give BETWEEN 0.25 AND 0.75.
                    // parseDouble throws on non-numeric or null text, which aborts the query
                    // build.
                    if (request.getValueFilters().get(i).getId() == 3) {
                        result.append(" (OVERALLANSWEREDRATIO").append(" BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 4) {
                        result.append(" (OVERALLUNANSWERED").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                    }
                    // Same percentage scaling as id 3, applied to the unanswered ratio.
                    if (request.getValueFilters().get(i).getId() == 5) {
                        result.append(" (OVERALLUNANSWEREDRATIO").append(" BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 6) {
                        result.append(" (OVERALLINTERNALDURATION").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 7) {
                        // The average-duration bounds are durations, so they are used as given,
                        // unlike the ratio bounds.
                        result.append(" (OVERALLAVGDURATION").append(" BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                    }
                }
            }
        // Comparing content with whereOrAnd shows whether any condition was appended.
        return result.toString().equals(whereOrAnd) ? new StringBuilder():result;
    }

    /**
     * Builds the final ORDER BY applied after DENSERANK. Indices 1 to 7 sort by a group-wide
     * OVERALL column, then HUNTGROUP, then the matching per-row column; index 0 sorts by HUNTGROUP
     * alone. The keyword is appended only when it equals asc or desc, ignoring case. Index 2 with
     * "desc" gives " OVERALLANSWERED desc, HUNTGROUP , ANSWERED desc".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null index, an index outside 0 to 9, index 8 or 9, or any other keyword falls back to
        // HUNTGROUP in SQL's default ascending order.
        if(!Objects.isNull(rowNo) && rowNo>=0 && rowNo<=9){
            if(Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))){
                switch (rowNo.intValue()){
                    case 0:
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(",").append(" HUNTGROUP ").append(",")
                            .append(" INTERNALLEGCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(",").append(" HUNTGROUP ").append(",")
                            .append(" ANSWERED ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(",").append(" HUNTGROUP ").append(",")
                            .append(" ANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(",").append(" HUNTGROUP ").append(",")
                            .append(" UNANSWERED ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(",").append(" HUNTGROUP ").append(",")
                            .append(" UNANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(",").append(" HUNTGROUP ").append(",")
                            .append(" INTERNALDURATION ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(",").append(" HUNTGROUP ").append(",")
                            .append(" AVGDURATION ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ");
                        break;
                }
            }else{
                orderKey.append(" HUNTGROUP ");
            }
        }else{
            orderKey.append(" HUNTGROUP ");
        }
        return orderKey;
    }

    /**
     * Uses only columns that hold one value per hunt group, since a per-row column would split a
     * group across ranks. The index and keyword rules match setOrderAndSort. Index 1 with "asc"
     * gives " OVERALLINTERNALLEGCOUNT asc, HUNTGROUP , HUNTGROUPID".
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if(!Objects.isNull(rowNo) && rowNo>=0 && rowNo<=9){
            if(Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))){
                switch (rowNo){
                    case 0:
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(",").append(" HUNTGROUP ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(",").append(" HUNTGROUP ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(",").append(" HUNTGROUP ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(",").append(" HUNTGROUP ");
                        break;
                    case 5:
                        orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(",").append(" HUNTGROUP ");
                        break;
                    case 6:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(",").append(" HUNTGROUP ");
                        break;
                    case 7:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(",").append(" HUNTGROUP ");
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ");
                        break;
                }
            }else{
                orderKey.append(" HUNTGROUP ");
            }
        }else{
            orderKey.append(" HUNTGROUP ");
        }

        // HUNTGROUPID is appended after every branch, the fallbacks included, which gives "
        // HUNTGROUP , HUNTGROUPID".
        return orderKey.append(", HUNTGROUPID");
    }



}
