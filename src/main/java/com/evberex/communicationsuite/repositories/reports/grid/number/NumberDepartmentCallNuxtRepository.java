/*
 * Builds and runs a SQL Server report query that, for each calling or called number, splits its
 * call legs, duration, call count and cost by department, and maps each row to a
 * NumberDepartmentCallEntity. getDepartmentCallList asks reportDirectionQueryDelegator for the SQL
 * text. That method wraps the fixed StringBuilder fragments around the filter clauses from
 * CallListFilterSelectorNuxt, picks the outgoing table, the incoming table or both, and adds
 * sorting and paging. For each number, the departments past the row limit are folded into one
 * 'DIGER' row, and each row also carries the number's own totals, its dense rank and the
 * report-wide grand totals. The row mapper then trims department names and masks numbers according
 * to the user's read permissions.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class NumberDepartmentCallNuxtRepository implements INumberDepartmentCallNuxtRepository, LoggerSupport {
    private PhoneNumberFormat phoneNumberFormat;
    private IPermissionsRepository permissionsRepository;

    /**
     * These are the values of request.getDirection() that reportDirectionQueryDelegator switches
     * on.
     */
    private final static int ALL = 0;
    private final static int OUTGOING = 1;
    private final static int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;

    /**
     * The fragments below are only ever passed to append, which copies their characters, so every
     * call reuses the same instances without changing them.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Completes 'CASE WHEN ROWNO >' when the request has no row limit, so ranks 5 and above
     * collapse to 5. It must stay in step with the literal 5 that reportDirectionQueryDelegator
     * uses for the 'DIGER' test.
     */
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 then 5 ");

    //data temp table partition part
    private final StringBuilder queryStart = new StringBuilder(" DATA AS ( SELECT *, MAX(ROWNO) OVER (PARTITION BY GROUPID) DISTINCTDEPARTMENTCOUNT FROM (SELECT *, CASE WHEN ROWNO >");
    /**
     * Continues the DATA CTE from the inner aggregate outwards. For each number and department it
     * counts legs (CALLEG) and sums duration, first-department flags and cost. It then numbers
     * each GROUPID's departments by CALLEG descending (ROWNO) and attaches the per-number totals.
     * DISTINCTDEPARTMENTCOUNT reads the uncapped ROWNO, so it stays the true department count even
     * after GROUPROWNO is capped.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" ELSE ROWNO END GROUPROWNO , SUM(CALLEG) OVER (PARTITION BY GROUPID) SUMCALLEG , SUM(TOPLAMSURE) OVER (PARTITION BY GROUPID) SUMTOPLAMSURE , CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER (PARTITION BY GROUPID) END SUMCALLCOUNT , SUM(TOTALCOST) OVER (PARTITION BY GROUPID) SUMTOTALCOST FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID ORDER BY CALLEG DESC) ROWNO FROM ( SELECT GROUPID, ISUNDEFINED, DEPARTMENTNAME, COUNT(*) CALLEG, SUM(DURATION) TOPLAMSURE, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(DEPARTMENT1ST) END CALLCOUNT, SUM(COST) TOTALCOST  FROM ( ");

    //data query part
    private final StringBuilder outgoingQuery = new StringBuilder(" SELECT dbo.getUserDefinitionString(CAST(ISNULL(OC.GROUPID, '-') AS VARCHAR(100)), CALLTYPE) AS GROUPID," + "CASE WHEN OC.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, OC.CALLTYPE, D.DEPARTMENTNAME, DURATION, CAST(DEPARTMENT1ST AS tinyint) AS DEPARTMENT1ST, COST FROM Outgoingcalls OC (NOLOCK) JOIN Department D ON OC.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN TelNumbers TN (NOLOCK) ON OC.GROUPID = TN.TELNUMBERSID AND OC.CALLTYPE IN (1, 2, 4) LEFT JOIN Users U (NOLOCK) ON OC.GROUPID = U.USERID AND OC.CALLTYPE IN (3, 5) ");

    /**
     * Has the same column list as outgoingQuery but reads Incomingcalls under the alias ic, so the
     * two can be joined with UNION ALL. ISUNDEFINED is 1 when the raw GROUPID is negative, and
     * DEPARTMENT1ST is cast to tinyint so it can be summed into CALLCOUNT.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" SELECT dbo.getUserDefinitionString(CAST(ISNULL(ic.GROUPID, '-') AS VARCHAR(100)), CALLTYPE) AS GROUPID," + "CASE WHEN ic.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, ic.CALLTYPE, D.DEPARTMENTNAME, DURATION, CAST(DEPARTMENT1ST AS tinyint) AS DEPARTMENT1ST, COST FROM Incomingcalls ic (NOLOCK) JOIN Department D ON iC.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN TelNumbers TN (NOLOCK) ON ic.GROUPID = TN.TELNUMBERSID AND ic.CALLTYPE IN (1, 2, 4) LEFT JOIN Users U (NOLOCK) ON ic.GROUPID = U.USERID AND ic.CALLTYPE IN (3, 5)");
    //data  subquery part
    private final StringBuilder queryEnd = new StringBuilder(") AA GROUP BY GROUPID, DEPARTMENTNAME, ISUNDEFINED ) A ) B ) C  ");

    //row count subquery to get rcount
    private final StringBuilder grandTotal = new StringBuilder(")  SELECT * FROM (SELECT *, MAX(DENSERANK) OVER () RCOUNT, " +
            "  SUM(CALLEG) over ()   GRANDTOTALCALLEG,  " +
            " SUM(CALLCOUNT) OVER ()        GRANDTOTALCALLCOUNT,  " +
            " SUM(TOPLAMSURE) OVER ()    GRANDTOTALDURATION,  " +
            " SUM(TOTALCOST) OVER ()     GRANDTOTALCOST ");

    //row count query middle part to access rcount by rank result
    private final StringBuilder denseRankQuery = new StringBuilder(" FROM (SELECT GROUPID, ISUNDEFINED, CASE WHEN GROUPROWNO = ");

    //row count query end part to access rcount by rank result
    private final StringBuilder queryEnd2 = new StringBuilder(" THEN 'DIGER' ELSE DEPARTMENTNAME END DEPARTMENTNAME, SUM(CALLEG) CALLEG, SUM(TOPLAMSURE) TOPLAMSURE, SUM(CALLCOUNT) CALLCOUNT, SUMCALLCOUNT, SUM(TOTALCOST) TOTALCOST, SUMTOTALCOST,  SUMCALLEG, SUMTOPLAMSURE, DISTINCTDEPARTMENTCOUNT, DENSE_RANK() OVER (ORDER BY ");
    /**
     * The department grouping repeats the 'DIGER' CASE, so the row value is appended a second
     * time. It must be the same value as the one after denseRankQuery, so the displayed name and
     * the grouping key agree.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ) DENSERANK FROM DATA GROUP BY GROUPID, CASE WHEN GROUPROWNO = ");
    /**
     * Grouping also by GROUPROWNO makes all folded departments of a number, which share the capped
     * number and the name 'DIGER', sum into one row. grandTotal's outer select reads B: RCOUNT is
     * MAX(DENSERANK), and the GRANDTOTAL columns sum every row of the filtered result before
     * OFFSET/FETCH cuts the page.
     */
    private final StringBuilder queryEnd4 = new StringBuilder(" THEN 'DIGER' ELSE DEPARTMENTNAME END, DISTINCTDEPARTMENTCOUNT, GROUPROWNO, SUMCALLEG, SUMTOPLAMSURE, SUMCALLCOUNT, SUMTOTALCOST, ISUNDEFINED ) A GROUP BY GROUPID, ISUNDEFINED,DEPARTMENTNAME,CALLEG,TOPLAMSURE,CALLCOUNT,SUMCALLCOUNT,TOTALCOST,SUMTOTALCOST,SUMCALLEG,SUMTOPLAMSURE,DISTINCTDEPARTMENTCOUNT  ,DENSERANK ) B ");

    /**
     * Runs the generated SQL and reads each row's values by column name, so the aliases in the
     * fragments above must keep these names.
     */
    @Override
    public List<NumberDepartmentCallEntity> getDepartmentCallList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        return this.jdbcTemplate.query(query.toString(),
                (resultSet, i) -> {
                    // When companyNameTrim is set, everything up to and including the first comma
                    // is dropped: 'Acme, Sales' becomes 'Sales'. A name without a comma, such as
                    // 'DIGER', is only trimmed, because indexOf returns -1 and substring then
                    // starts at 0.
                    String departmentName = null;
                    if (reportInput.getCompanyNameTrim() != null) {
                        departmentName = resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim();
                    } else departmentName = resultSet.getString("DEPARTMENTNAME");
                    // The user and both permission lookups are fetched inside the mapper, so they
                    // run once for every returned row.
                    User user = ContextManager.get().getUser();
                    String numberFormatRegex = "[0-9*#+() -]*";
                    Pattern pattern = Pattern.compile(numberFormatRegex);
                    // The matcher tests the whole GROUPID against digits and phone punctuation. A
                    // full match tags the actionable value as a number; anything else is tagged as
                    // a description.
                    Matcher matcher = pattern.matcher(resultSet.getString("groupid"));
                    Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.grid.number.department");
                    Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
                    // Strips every character other than letters, digits and underscore before the
                    // parse test. '+90 (212) 555' becomes '90212555', which is parsable, so
                    // phoneNumberFormat masks the unstripped value using both permission levels. A
                    // label that stays non-numeric is shown as it is.
                    String phoneNumber = NumberUtils.isParsable(resultSet.getObject("GROUPID").toString().replaceAll("[^a-zA-Z0-9_]", "")) ?
                            phoneNumberFormat.maskNumber(resultSet.getObject("GROUPID").toString(), readF, phoneBookPermission) :
                            resultSet.getObject("GROUPID").toString();
                    // The display text and the actionable value both carry the possibly masked
                    // number, while groupId keeps the raw column value.
                    return NumberDepartmentCallEntity.builder()
                            .number(ActionableData.builder()
                                    .text(phoneNumber)
                                    .values(ReportUtility.buildActionableDataValue("phone-number", matcher.matches() ? "number" : "description", phoneNumber))
                                    .build())
                            .departmentName(departmentName)
                            .groupId(resultSet.getString("GROUPID"))
                            .callCount(resultSet.getInt("CALLCOUNT"))
                            .sumCallCount(resultSet.getInt("SUMCALLCOUNT"))
                            .duration(resultSet.getLong("TOPLAMSURE"))
                            .sumDuration(resultSet.getLong("SUMTOPLAMSURE"))
                            .distinctDepartmentCount(resultSet.getInt("DISTINCTDEPARTMENTCOUNT"))
                            .callLeg(resultSet.getInt("CALLEG"))
                            .totalCallLeg(resultSet.getInt("SUMCALLEG"))
                            .totalCost(resultSet.getDouble("TOTALCOST"))
                            .sumTotalCost(resultSet.getDouble("SUMTOTALCOST"))
                            .isUndefined(resultSet.getBoolean("ISUNDEFINED"))
                            .denseRank(resultSet.getLong("DENSERANK"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT"))
                            .grandDuration(resultSet.getLong("GRANDTOTALDURATION"))
                            .grandCost(resultSet.getDouble("GRANDTOTALCOST"))
                            .grandCallLeg(resultSet.getInt("GRANDTOTALCALLEG"))
                            .build();
                });
    }

    /**
     * Assembles the SQL in a fixed order: any WITH prefix from the filter, the DATA CTE with its
     * row cap, the direction's inner select, the min/max value filter on the aggregated rows, the
     * ranking and grand-total outer selects, and finally ORDER BY with OFFSET/FETCH paging.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        // createWhereClause supplies the optional CTE prefix, the WHERE text for each table and
        // the hide-call-count flag.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        // A leading '-' marks descending order and is dropped from the key. A null sort becomes an
        // empty key, so both order builders fall through to GROUPID ascending without calling
        // getSort on null.
        String tempSort = Objects.toString(request.getSort(), "");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // The page size is derived from the per-page value and the top limit and goes into FETCH
        // NEXT; the row offset comes from resolveOffset.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // The three cases differ only in the inner select; the chain around it is the same. Any
        // other direction leaves the query empty.
        switch (request.getDirection()) {
            case ALL:
                // If the filter already opened a WITH list, DATA is added after a comma as one
                // more CTE; otherwise this starts the WITH.
                query.append(clauses.getWithData()).
                        append(clauses.getWithData().length() != 0 ? ", " : " WITH ").
                        append(queryStart);
                // With a row value r, departments ranked r and lower collapse to r. For r = 3,
                // ROWNO 3, 4 and 5 all become GROUPROWNO 3 and are later summed into one 'DIGER'
                // row, leaving the top two departments named.
                if (request.getRow() != null) {
                    query.append((request.getRow() - 1) + " THEN " + request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                // UNION ALL keeps every leg from both tables, so the counts add up. Each 'AND ...
                // GROUPID != 0' directly follows the filter text, so that text must already
                // contain a WHERE and end with whitespace.
                query.append(queryStart2).
                        append(outgoingQuery).append(clauses.getOutgoing()).
                        append("AND OC.GROUPID != 0").
                        append(union).append(incomingQuery).
                        append(clauses.getIncoming()).
                        append("AND ic.GROUPID != 0").append(queryEnd).
                        append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)).
                        append(grandTotal).
                        append(denseRankQuery).append(request.getRow() == null ? 5 : request.getRow()).
                        append(queryEnd2).append(setOrderAndSortForDenserank(request, tempSort)).
                        append(queryEnd3).append(request.getRow() == null ? 5 : request.getRow()).
                        append(queryEnd4).append(orderBy).
                        append(setOrderAndSort(request, tempSort)).
                        append(" OFFSET ").append(ReportHelper.resolveOffset(request)).
                        append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY");
                break;
            // This case uses the same chain with only the Outgoingcalls select.
            case OUTGOING:
                query.append(clauses.getWithData()).
                        append(clauses.getWithData().length() != 0 ? ", " : " WITH ").
                        append(queryStart);
                if (request.getRow() != null) {
                    query.append((request.getRow() - 1) + " THEN " + request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                query.append(queryStart2).append(outgoingQuery).
                        append(clauses.getOutgoing()).
                        append("AND OC.GROUPID != 0").
                        append(queryEnd).append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)).
                        append(grandTotal).
                        append(denseRankQuery).append(request.getRow() == null ? 5 : request.getRow()).
                        append(queryEnd2).append(setOrderAndSortForDenserank(request, tempSort)).
                        append(queryEnd3).append(request.getRow() == null ? 5 : request.getRow()).
                        append(queryEnd4).append(orderBy).
                        append(setOrderAndSort(request, tempSort)).
                        append(" OFFSET ").append(ReportHelper.resolveOffset(request)).
                        append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY");
                break;
            // This case uses the same chain with only the Incomingcalls select.
            case INCOMING:
                query.append(clauses.getWithData()).
                        append(clauses.getWithData().length() != 0 ? ", " : " WITH ").
                        append(queryStart);
                if (request.getRow() != null) {
                    query.append((request.getRow() - 1) + " THEN " + request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                query.append(queryStart2).
                        append(incomingQuery).append(clauses.getIncoming()).
                        append("AND ic.GROUPID != 0").
                        append(queryEnd).append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)).
                        append(grandTotal).
                        append(denseRankQuery).append(request.getRow() == null ? 5 : request.getRow()).
                        append(queryEnd2).append(setOrderAndSortForDenserank(request, tempSort)).
                        append(queryEnd3).append(request.getRow() == null ? 5 : request.getRow()).
                        append(queryEnd4).append(orderBy).
                        append(setOrderAndSort(request, tempSort)).
                        append(" OFFSET ").append(ReportHelper.resolveOffset(request)).
                        append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY");
                break;
            default:
                query = new StringBuilder();
        }
        // Every :hidecallcount placeholder is replaced with a literal 1 or 0 after the whole text
        // is built. With 1, both call-count CASEs yield 0, so CALLCOUNT, SUMCALLCOUNT and the
        // grand call count all come back as 0.
        query = new StringBuilder(query.toString().replace(":hidecallcount", isHide + ""));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the final ORDER BY from the per-number total, then the per-department value in the
     * same direction, then GROUPID. For example, '-sumCost' yields 'SUMTOTALCOST DESC ,TOTALCOST
     * DESC,GROUPID'. An unknown key sorts by GROUPID ascending.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        switch (sort) {
            case "number":
                orderKey.append(" GROUPID ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC");
                break;
            case "totalCallLeg":
                orderKey.append(" SUMCALLEG ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC")
                        .append(" ,CALLEG ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            case "sumCallCount":
                orderKey.append(" SUMCALLCOUNT ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC")
                        .append(" ,CALLCOUNT ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            case "totalDuration":
                orderKey.append(" SUMTOPLAMSURE  ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC")
                        .append(" ,TOPLAMSURE ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            case "sumCost":
                orderKey.append(" SUMTOTALCOST  ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC")
                        .append(" ,TOTALCOST ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            default:
                orderKey.append(" GROUPID ").append("asc");
                break;
        }
        return orderKey;
    }

    /**
     * Builds the DENSE_RANK order from per-number values only, with GROUPID as the tie-break, so
     * all department rows of one number share one rank and RCOUNT counts the numbers. For example,
     * 'totalCallLeg' yields 'SUMCALLEG ASC,GROUPID'.
     */
    private StringBuilder setOrderAndSortForDenserank(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        switch (sort) {
            case "number":
                orderKey.append(" GROUPID ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC");
                break;
            case "totalCallLeg":
                orderKey.append(" SUMCALLEG ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            case "sumCallCount":
                orderKey.append(" SUMCALLCOUNT ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            case "totalDuration":
                orderKey.append(" SUMTOPLAMSURE ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            case "sumCost":
                orderKey.append(" SUMTOTALCOST ").append(request.getSort().startsWith("-") == true ? "DESC" : "ASC").append(",GROUPID ");
                break;
            default:
                orderKey.append(" GROUPID ").append("asc");
                break;
        }
        return orderKey;
    }

    /**
     * The mapper uses phoneNumberFormat and permissionsRepository, and jdbcTemplate runs the
     * generated query.
     */
    public NumberDepartmentCallNuxtRepository(final PhoneNumberFormat phoneNumberFormat,
            final IPermissionsRepository permissionsRepository, final JdbcTemplate jdbcTemplate) {
        this.phoneNumberFormat = phoneNumberFormat;
        this.permissionsRepository = permissionsRepository;
        this.jdbcTemplate = jdbcTemplate;
    }

}
