/*
 * Builds and runs T-SQL that counts call legs per cause code across the incoming, outgoing and
 * internal call tables, returning either one page of per-cause-code rows or a single grand-total
 * row. Both query builders produce the same prefix: DECLAREd overall leg sums taken from the
 * caller's map, then a COMPANY_CTE that unions the four leg sources filtered by where clauses
 * derived from the request. They differ only in the outer select. getCallList maps each row to an
 * entity carrying a clickable filter payload, while getTotal aggregates the filtered CTE into one
 * row. The StringBuilder fields are fixed fragments that the code only passes to append, so every
 * call on this repository reuses them.
 */
package com.evberex.communicationsuite.repositories.reports.grid.causecode;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.AllCauseCodeReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AllCauseCodeReportNuxtRepository implements IAllCauseCodeReportNuxtRepository, LoggerSupport {
    private final JdbcTemplate jdbcTemplate;
    private final StringBuilder union = new StringBuilder(" UNION ");
    /**
     * Each DECLARE fragment is followed by a value read from overallTotal; a missing key appends
     * the text "null", so that variable is NULL in SQL, its "> 0" test is not true, and the
     * matching ratio falls to 0.
     */
    private final StringBuilder incomingLegs = new StringBuilder("DECLARE @SUMINCOMINGLEGS BIGINT = ");
    private final StringBuilder internalLegs = new StringBuilder(", @SUMINTERNALLEGS BIGINT =  ");
    private final StringBuilder outgoingLegs = new StringBuilder(", @SUMOUTGOINGLEGS BIGINT =  ");
    private final StringBuilder sumLegs = new StringBuilder(", @SUMLEGS BIGINT =  ");
    private final StringBuilder with = new StringBuilder("; WITH COMPANY_CTE AS ( ");

    /**
     * Each leg source emits one row per leg with a 1 only in its own count column, so summing each
     * column per cause code counts legs by direction.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder("SELECT ID, ic.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT , 0 AS  INTERNALLEGCOUNT  FROM Incomingcalls ic");
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" SELECT ID, Oc.CAUSECODE AS CAUSECODE, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT FROM Outgoingcalls oc");
    /**
     * Both internal selects read Internalcalls; the request's separate starter and end clauses
     * decide which rows each one contributes.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder("SELECT ID, ints.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT FROM Internalcalls ints");
    private final StringBuilder innerSelectForEndInternal = new StringBuilder("SELECT ID, inte.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT FROM Internalcalls inte  ");
    /**
     * Innermost layer: DISTINCT cause codes with windowed leg sums; TOTALLEGS adds the three
     * directions. The label is 'Unknown' for a NULL code, the bare code when no description
     * exists, else "description (code)". Each ratio is a count over its DECLAREd overall sum, e.g.
     * 25 incoming legs of 200 gives 0.1250, and 0 when the sum is not positive. DENSE_RANK gives
     * each distinct cause code a consecutive ROWNUM used by the fetch limit.
     */
    private final StringBuilder select = new StringBuilder(" SELECT CASE WHEN F.CAUSECODE IS NULL THEN 'Unknown' "
            + "WHEN ccd.CAUSECODEDESCRIPTION IS NULL THEN F.CAUSECODE ELSE ccd.CAUSECODEDESCRIPTION + ' (' + F.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT,"
            + "CCD.CAUSECODEDESCRIPTION AS CAUSECODEDESCRIPTION, F.CAUSECODE AS CAUSECODEID,  INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS , "
            + "INTERNALTOTALLEGS, TOTALLEGS, TOTALCAUSECODE, CASE WHEN @SUMINCOMINGLEGS > 0 THEN CAST((CAST(INCOMINGTOTALLEGS AS FLOAT) / @SUMINCOMINGLEGS) AS DECIMAL(19, 4)) "
            + "ELSE 0 END INCOMINGTOTALLEGSRATIO, CASE WHEN @SUMINTERNALLEGS > 0 THEN CAST((CAST(INTERNALTOTALLEGS AS FLOAT) / @SUMINTERNALLEGS) AS DECIMAL(19, 4)) "
            + "ELSE 0 END INTERNALTOTALLEGSRATIO, CASE WHEN @SUMOUTGOINGLEGS > 0 THEN CAST((CAST(OUTGOINGTOTALLEGS AS FLOAT) / @SUMOUTGOINGLEGS) AS DECIMAL(19, 4)) "
            + "ELSE 0 END OUTGOINGTOTALLEGSRATIO, CASE WHEN @SUMLEGS > 0 THEN CAST((CAST(TOTALLEGS AS FLOAT) / @SUMLEGS) AS DECIMAL(19, 4)) ELSE 0 END TOTALLEGSRATIO, "
            + "DENSE_RANK() OVER (ORDER BY F.CAUSECODE) AS ROWNUM FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY CAUSECODE ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() "
            + "OVER (PARTITION BY CAUSECODE  ORDER BY CAUSECODE) AS ROWNO FROM (SELECT CAUSECODE AS CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, "
            + "(SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) + SUM(INTERNALTOTALLEGS) OVER (PARTITION BY CAUSECODE)) "
            + "TOTALLEGS, SUM(TOTALCAUSECODE) OVER (PARTITION BY CAUSECODE ) AS TOTALCAUSECODE FROM (SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE) "
            + "AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE) AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE ) AS INTERNALTOTALLEGS, 1 AS TOTALCAUSECODE FROM (");
    /**
     * Closes derived tables A to F; the LEFT JOIN keeps cause codes that have no description row,
     * leaving CAUSECODEDESCRIPTION NULL.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, "
            + "TOTALCAUSECODE  ) C ) D GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALLEGS, ROWNO, TOTALCAUSECODE  ) F LEFT JOIN "
            + "Causecodedescriptions ccd ON ccd.CAUSECODE = F.CAUSECODE GROUP BY CCD.CAUSECODEDESCRIPTION,F.CAUSECODE,DISTINCTCOMPANYCOUNT, INCOMINGTOTALLEGS, "
            + "OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALCAUSECODE, TOTALLEGS ");
    /**
     * Ends the COMPANY_CTE definition; anything appended after it is the statement that uses the
     * CTE.
     */
    private final StringBuilder closeWith = new StringBuilder(" ) ");
    /**
     * Wraps the CTE in a derived table so the value-filter where clause can be appended; queryEnd
     * closes and aliases it.
     */
    private final StringBuilder lesser1day = new StringBuilder(" SELECT * FROM (SELECT *  FROM COMPANY_CTE DCTE ");
    private final StringBuilder queryEnd = new StringBuilder(") a ");

    /**
     * RCOUNT counts the cause-code rows left after the value filter. The internal sum is aliased
     * INTERVALCALLCOUNT, which getTotal reads into starterIntervalCallCount.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder("SELECT COUNT(*) RCOUNT, SUM(INCOMINGTOTALLEGS) INCOMINGCALLCOUNT, "
            + "SUM(OUTGOINGTOTALLEGS) OUTGOINGCALLCOUNT, SUM(INTERNALTOTALLEGS) INTERVALCALLCOUNT, SUM(TOTALLEGS) TOTALCALLCOUNT FROM ( ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) G ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<AllCauseCodeReportEntity> getCallList(CauseCodeReportRequest request, Map<String, Long> overallTotal) {
        StringBuilder query = reportBuilder(request, overallTotal);
        // Runs the paged query and maps every returned row; an empty result gives an empty list.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            String causeCodeWithFormat = resultSet.getString("CAUSECODEWITHFORMAT");
            resultSet.getString("CAUSECODEDESCRIPTION");
                // CAUSECODEID is NULL for the 'Unknown' row, so the id stays null and the filter
                // payload carries a null value.
                String causeCodeId = Objects.nonNull(resultSet.getObject("CAUSECODEID"))
                        ? resultSet.getString("CAUSECODEID")
                        : null;


                // causeCodeID is checked with getObject because getLong returns 0 for SQL NULL,
                // which would be indistinguishable from a real code 0.
                return AllCauseCodeReportEntity.builder().
                causeCodeWithFormat(ActionableData.builder()
                    .text(causeCodeWithFormat)
                    .values(buildActionableDataValues(causeCodeWithFormat, causeCodeId))
                    .build())
                    .causeCodeID(Objects.nonNull(resultSet.getObject("CAUSECODEID")) ? Long.valueOf(resultSet.getLong("CAUSECODEID")) : null)
                    .causeCodeDescription(resultSet.getString("CAUSECODEDESCRIPTION"))
                    .incomingTotalLegs(resultSet.getLong("INCOMINGTOTALLEGS"))
                    .outgoingTotalLegs(resultSet.getLong("OUTGOINGTOTALLEGS"))
                    .internalTotalLegs(resultSet.getLong("INTERNALTOTALLEGS"))
                    .totalLegs(resultSet.getLong("TOTALLEGS"))
                    .incomingTotalLegsRatio(resultSet.getDouble("INCOMINGTOTALLEGSRATIO"))
                    .internalTotalLegsRatio(resultSet.getDouble("INTERNALTOTALLEGSRATIO"))
                    .outgoingTotalLegsRatio(resultSet.getDouble("OUTGOINGTOTALLEGSRATIO"))
                    .totalLegsRatio(resultSet.getDouble("TOTALLEGSRATIO"))
                    .totalCauseCode(resultSet.getLong("TOTALCAUSECODE"))
                    .build();
        });
    }

    @Override
    public CountsOfReports getTotal(CauseCodeReportRequest request, Map<String, Long> overallTotal) {
        StringBuilder query = reportTotalBuilder(request, overallTotal);
        // queryForObject needs exactly one row; an aggregate without GROUP BY always returns one,
        // and on no matching rows RCOUNT is 0 while the NULL sums read as 0 through getLong.
        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> CountsOfReports.builder()
                .rCount(resultSet.getLong("RCOUNT"))
                .incomingCallCount(resultSet.getLong("INCOMINGCALLCOUNT"))
                .outgoingCallCount(resultSet.getLong("OUTGOINGCALLCOUNT"))
                .starterIntervalCallCount(resultSet.getLong("INTERVALCALLCOUNT"))
                .totalCount(resultSet.getLong("TOTALCALLCOUNT"))
                .build());
    }

    /*
     * Builds the paged report query
     */
    private StringBuilder reportBuilder(CauseCodeReportRequest request, Map<String, Long> overallTotal) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson copies matching properties into the call-list request type so the shared
        // where-clause builder can be reused for the four leg sources.
        CallListReportNuxtRequest requestForClauses = objectMapper.convertValue(request, CallListReportNuxtRequest.class);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(requestForClauses);
        StringBuilder query = new StringBuilder();
        // count is the ROWNUM bound used in the FETCH NEXT subquery below.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        String tempSort = request.getSort();
        // A leading "-" means descending; it is stripped so the key can be matched, e.g.
        // "-totalLeg" becomes "totalLeg".
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // The fetch size counts CTE rows whose ROWNUM is within count. For example, with count 50
        // and 30 cause codes, 30 rows are fetched. The CASE keeps it at least 1 when the CTE is
        // empty.
        query.append(incomingLegs)
                .append(overallTotal.get("incomingLegs"))
                .append(internalLegs)
                .append(overallTotal.get("internalLegs"))
                .append(outgoingLegs)
                .append(overallTotal.get("outgoingLegs"))
                .append(sumLegs)
                .append(overallTotal.get("sumLegs"))
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(union)
                .append(innerSelectForOutgoing)
                .append(clauses.getOutgoing())
                .append(union)
                .append(innerSelectForStarterInternal)
                .append(clauses.getInternalStarter())
                .append(union)
                .append(innerSelectForEndInternal)
                .append(clauses.getInternalEnd())
                .append(closeSelect)
                .append(closeWith)
                .append(lesser1day)
                .append(CauseCodeReportUtility.valueFilterWhereClause(request, false))
                .append(queryEnd)
                .append(orderBy)
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT (SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM COMPANY_CTE tm WHERE tm.ROWNUM <= ")
                .append(count)
                .append(" ) ROWS ONLY");
        // Logs the complete SQL, including the appended overall totals, at debug level.
        getLogger().debug("QUERY:: "+query.toString());
        return query;
    }

    /**
     * Builds the report total query
     * @param request Report Request
     * @param overallTotal Map
     * @return StringBuilder
     */
    private StringBuilder reportTotalBuilder(CauseCodeReportRequest request, Map<String, Long> overallTotal) {
        // Uses the same prefix as reportBuilder but ends with the grand-total select, with no
        // ORDER BY or paging, because only one aggregate row comes back.
        ObjectMapper objectMapper = new ObjectMapper();
        CallListReportNuxtRequest requestForClauses = objectMapper.convertValue(request, CallListReportNuxtRequest.class);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(requestForClauses);
        StringBuilder query = new StringBuilder();
        query.append(incomingLegs)
                .append(overallTotal.get("incomingLegs"))
                .append(internalLegs)
                .append(overallTotal.get("internalLegs"))
                .append(outgoingLegs)
                .append(overallTotal.get("outgoingLegs"))
                .append(sumLegs)
                .append(overallTotal.get("sumLegs"))
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(union)
                .append(innerSelectForOutgoing)
                .append(clauses.getOutgoing())
                .append(union)
                .append(innerSelectForStarterInternal)
                .append(clauses.getInternalStarter())
                .append(union)
                .append(innerSelectForEndInternal)
                .append(clauses.getInternalEnd())
                .append(closeSelect)
                .append(closeWith)
                .append(selectGrandTotal)
                .append(lesser1day)
                .append(CauseCodeReportUtility.valueFilterWhereClause(request, true))
                .append(queryEnd)
                .append(closeGrandTotal);
        // Logs the complete SQL at debug level.
        getLogger().debug("QUERY:: "+ query);
        return query;
    }

    /**
     * Sets the order of the request be it asc or desc
     * @param request Report Request
     * @param tempSort String
     * @return String
     */
    private String setOrderAndSort(CauseCodeReportRequest request, String tempSort) {
        // Direction comes from the raw sort string, while tempSort is the key with the "-" already
        // removed.
        String orderDirection = Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? " DESC " : " ASC ";
        StringBuilder orderKey = new StringBuilder();

        // Objects.toString turns a null sort into "", which falls to the default label sort
        // instead of throwing. Ratio keys sort by the matching count column because each ratio is
        // that count divided by the same constant, so the order is the same.
        switch (Objects.toString(tempSort, "")) {
            case "causeCodeWithFormat" -> orderKey.append(" CAUSECODEWITHFORMAT ").append(orderDirection);
            case "incomingLeg", "incomingLegRatio" -> orderKey.append(" INCOMINGTOTALLEGS ").append(orderDirection);
            case "outgoingLeg", "outgoingLegRatio" -> orderKey.append(" OUTGOINGTOTALLEGS ").append(orderDirection);
            case "internalLeg", "internalLegRatio" -> orderKey.append(" INTERNALTOTALLEGS ").append(orderDirection);
            case "totalLeg", "totalLegRatio" -> orderKey.append(" TOTALLEGS ").append(orderDirection);
            default -> orderKey.append(" CAUSECODEWITHFORMAT ").append(orderDirection);
        }
        return orderKey.toString();
    }

    /**
     * Builds actionable data values
     * @param causeCodeWithFormat String
     * @param causeCodeId String
     * @return Action Map
     */
    private Map<String, Object> buildActionableDataValues(String causeCodeWithFormat, String causeCodeId) {
        // Builds {id: "cause-code", value: {causeCode: [{text, value}]}, exclude: false}; HashMap
        // accepts the null value of the 'Unknown' row.
        Map<String, Object> filterSelected = new HashMap<>();
        filterSelected.put("text", causeCodeWithFormat);
        filterSelected.put("value", causeCodeId);

        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", "cause-code");

        Map<String, Object> filterValueObj = new HashMap<>();
        // List.of is wrapped in an ArrayList so the list placed in the payload is a mutable copy.
        filterValueObj.put("causeCode", new ArrayList<>(List.of(filterSelected)));
        actionValues.put("value", filterValueObj);

        actionValues.put("exclude", false);

        return actionValues;
    }


    /**
     * Functional interface for a no-argument step that returns a value and may throw SQLException.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor; it is the only mutable dependency
     * and is never reassigned.
     */
    public AllCauseCodeReportNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
