/*
 * Builds one SQL Server batch for the cause-code-by-department report, runs it through
 * JdbcTemplate, maps each row to an entity and then reorders the result in memory. The batch
 * starts with DECLARE statements for the two dates and the department limit. It then builds a CTE
 * from four call legs, counts legs per cause code and department, and folds the departments ranked
 * from the limit downward into one 'DIGER' row. Finally it reads the CTE back with an optional
 * department-count filter and an ORDER BY. The StringBuilder fields are fixed fragments that are
 * only read and appended, in an order that reportBuilder fixes.
 */
package com.evberex.communicationsuite.repositories.reports.grid.causecode;

import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.DepartmentCauseCodeReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IDepartmentCauseCodeReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the cause code by department grid report as one SQL Server batch: it declares the dates
 * and the department limit, fills DEPARTMENT_CTE, then filters and sorts it.
 */
@Repository
public class DepartmentCauseCodeReportRepository
        implements IDepartmentCauseCodeReportRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder union = new StringBuilder(" UNION ");
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (? ");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(? ");
    private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
    private final StringBuilder siteCountLimit = new StringBuilder(", @limit int =  ");
    /**
     * The leading semicolon ends the DECLARE statement, which SQL Server requires before a WITH
     * clause.
     */
    private final StringBuilder with = new StringBuilder("; WITH DEPARTMENT_CTE AS ( ");

    /**
     * Each leg emits one row per call, with 1 in its own count column and 0 in the other two, so
     * later window sums count the legs of each direction separately.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder("SELECT ID, ic.CAUSECODE AS CAUSECODE, dp.DEPARTMENTNAME, 0 AS OUTGOINGLEGCOUNT, " +
            "1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT FROM Incomingcalls ic LEFT JOIN department dp " +
            "ON ic.DEPARTMENTID = dp.DEPARTMENTID " +
            "LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");

    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" SELECT ID, oc.CAUSECODE AS CAUSECODE, dp.DEPARTMENTNAME, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT , 0 AS INTERNALLEGCOUNT FROM " +
            "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON " +
            "oc.CAUSECODE = ccd.CAUSECODE ");

    /**
     * An internal call is taken twice: once here for its starter department, and once in the next
     * leg for its end department.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder("SELECT ID, ints.CAUSECODE AS CAUSECODE, dp.DEPARTMENTNAME, 0 AS OUTGOINGLEGCOUNT, " +
            "0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT FROM Internalcalls ints LEFT JOIN Department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID " +
            "LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ");

    private final StringBuilder innerSelectForEndInternal = new StringBuilder("SELECT  ID, inte.CAUSECODE AS CAUSECODE, dp.DEPARTMENTNAME, 0 AS OUTGOINGLEGCOUNT, "
            + "0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT FROM Internalcalls inte LEFT JOIN Department dp ON inte.ENDDEPTID = dp.DEPARTMENTID " +
            "LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ");

    private final StringBuilder select = new StringBuilder(" SELECT CASE WHEN F.CAUSECODE IS NULL THEN 'Unknown' WHEN ccd.CAUSECODEDESCRIPTION IS NULL " +
            "THEN F.CAUSECODE ELSE ccd.CAUSECODEDESCRIPTION + ' (' + F.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, " +
            "CCD.CAUSECODEDESCRIPTION AS CAUSECODEDESCRIPTION,F.CAUSECODE AS CAUSECODEID, " +
            "  CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END DEPARTMENTNAMES, SUM(INCOMINGTOTALLEGCOUNT) INCOMINGTOTALLEGCOUNT, " +
            "SUM(OUTGOINGTOTALLEGCOUNT) OUTGOINGTOTALLEGCOUNT, SUM(INTERNALTOTALLEGCOUNT) INTERNALTOTALLEGCOUNT, " +
            "SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) TOTALLEGCOUNT, " +
            "INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALLEGS, TOTALCAUSECODE, DISTINCTDEPARTMENTCOUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODE) AS ROWNUM FROM (" +
            "SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTDEPARTMENTCOUNT) INCOMINGTOTALLEGS, " +
            "SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE , DISTINCTDEPARTMENTCOUNT) OUTGOINGTOTALLEGS, " +
            "SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE , DISTINCTDEPARTMENTCOUNT) INTERNALTOTALLEGS, " +
            "(SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTDEPARTMENTCOUNT) " +
            "+ SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTDEPARTMENTCOUNT) + SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTDEPARTMENTCOUNT)) TOTALLEGS FROM " +
            "(SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS DEPARTMENTROWNO, MAX(ROWNO) OVER (PARTITION BY CAUSECODE ) AS DISTINCTDEPARTMENTCOUNT " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY CAUSECODE ORDER BY (INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT) DESC, DEPARTMENTNAME) AS ROWNO FROM " +
            "(SELECT CAUSECODE AS CAUSECODE, DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, SUM(TOTALCAUSECODE) OVER (PARTITION BY CAUSECODE ) AS TOTALCAUSECODE " +
            "FROM (SELECT DISTINCT CAUSECODE, DEPARTMENTNAME, " +
            "SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, DEPARTMENTNAME) AS INCOMINGTOTALLEGCOUNT, " +
            "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, DEPARTMENTNAME) AS OUTGOINGTOTALLEGCOUNT, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DEPARTMENTNAME) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM (");

    /**
     * Repeating the 'DIGER' CASE in the final GROUP BY merges the folded departments into one row
     * whose counts are summed. With limit 3 and department totals 10, 7, 4 and 2, the ranks 1, 2,
     * 3, 4 clamp to 1, 2, 3, 3, giving two named rows and a 'DIGER' row with 6 legs.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B " +
            "GROUP BY CAUSECODE, DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, " +
            "TOTALCAUSECODE  ) C ) D GROUP BY CAUSECODE, DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
            "INTERNALTOTALLEGCOUNT, ROWNO, TOTALCAUSECODE  ) E ) F LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = F.CAUSECODE " +
            "GROUP BY CCD.CAUSECODEDESCRIPTION, F.CAUSECODE,  CASE WHEN DEPARTMENTROWNO = @limit " +
            " THEN 'DIGER' ELSE DEPARTMENTNAME END, DISTINCTDEPARTMENTCOUNT, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, " +
            "TOTALCAUSECODE, TOTALLEGS ");

    private final StringBuilder closeWith = new StringBuilder(" ) ");
    /**
     * DISTINCTDEPARTMENTCOUNT is the number of departments of the cause code, including those
     * grouped into the 'DIGER' row. The unit filter tests this value.
     */
    private final StringBuilder selectCTE = new StringBuilder(" SELECT * FROM (SELECT * FROM DEPARTMENT_CTE DCTE) a ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<DepartmentCauseCodeReportEntity> getCallList(CallListReportRequest reportInput) {

        StringBuilder query = reportBuilder(reportInput);
        return sortByOthers(jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->

                DepartmentCauseCodeReportEntity.builder()
                        .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                        .causeCodeID(Objects.nonNull(resultSet.getObject("CAUSECODEID")) ? resultSet.getLong("CAUSECODEID")
                                : null)
                        .causeCodeDescription(resultSet.getString("CAUSECODEDESCRIPTION"))
                        .entityName(reportInput.getCompanyNameTrim() && Objects.nonNull(resultSet.getString("DEPARTMENTNAMES")) ?
                                resultSet.getString("DEPARTMENTNAMES").substring(resultSet.getString("DEPARTMENTNAMES").indexOf(",") + 1).trim()
                                : resultSet.getString("DEPARTMENTNAMES"))
                        .incomingTotalLegCount(resultSet.getLong("INCOMINGTOTALLEGCOUNT"))
                        .outgoingTotalLegCount(resultSet.getLong("OUTGOINGTOTALLEGCOUNT"))
                        .internalTotalLegCount(resultSet.getLong("INTERNALTOTALLEGCOUNT"))
                        .totalLegCount(resultSet.getLong("TOTALLEGCOUNT"))
                        .incomingTotalLegs(resultSet.getLong("INCOMINGTOTALLEGS"))
                        .outgoingTotalLegs(resultSet.getLong("OUTGOINGTOTALLEGS"))
                        .internalTotalLegs(resultSet.getLong("INTERNALTOTALLEGS"))
                        .totalLegs(resultSet.getLong("TOTALLEGS"))
                        .distinctEntityCount(resultSet.getLong("DISTINCTDEPARTMENTCOUNT"))
                        .totalCauseCode(resultSet.getLong("TOTALCAUSECODE"))
                        .build(),
                reportInput.getDateStart(), reportInput.getDateEnd())
        );
    }

    /**
     * Builds the full batch text; the appends must stay in this order because each fragment closes
     * or opens a part of the one before it.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {

        // Each leg's clause is appended right after that leg's joins, so it acts as the WHERE of
        // that leg only.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // A null row value falls back to 5 as the department limit.
        query
                .append(declareStart)
                .append(asDateTime)
                .append(declareEnd)
                .append(asDateTime)
                .append(siteCountLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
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
                .append(closeWith);
        selectFromCTE(query);
        // The where clause, if any, applies to alias a, so it must come before ORDER BY. Every
        // row that passes it is fetched, from the first one, since the service groups and pages
        // the cause codes itself.
        query.append(addFilter(request))
                .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET 0 ROWS FETCH NEXT (SELECT CASE WHEN COUNT(*) > 0 THEN COUNT(*) ELSE 1 END FROM DEPARTMENT_CTE tm")
                .append(" ) ROWS ONLY");

        // Logs the whole SQL text, with the row limit and any unit bounds inlined, at debug level.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    private void selectFromCTE(StringBuilder query) {
        query.append(selectCTE);
    }

    /**
     * Turns a column index and a keyword into ORDER BY text. A null or negative index gives
     * CAUSECODEID asc, and an invalid keyword gives CAUSECODEWITHFORMAT asc. The keyword is
     * appended as given only after it has matched asc or desc, ignoring case. For indices 1 to 4,
     * rows sort by the per-cause total first, then by cause code, so each cause code's rows stay
     * together. Then they sort by the per-department count. For example, (2, "DESC") gives "
     * OUTGOINGTOTALLEGS DESC ,CAUSECODEWITHFORMAT asc,  OUTGOINGTOTALLEGCOUNT DESC".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        if (Objects.isNull(rowNo) || rowNo < 0) {

            orderKey.append(" CAUSECODEID asc ");
        } else if (Objects.isNull(orderKeyword) || !(orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {

            orderKey.append(" CAUSECODEWITHFORMAT asc ");
        } else {
            switch (rowNo) {
                case 0:
                    orderKey.append(" CAUSECODEWITHFORMAT  ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append(" INCOMINGTOTALLEGS ").append(orderKeyword).append(" ,").append("CAUSECODEWITHFORMAT asc, ").append(" INCOMINGTOTALLEGCOUNT ").append(orderKeyword);
                    break;
                case 2:
                    orderKey.append(" OUTGOINGTOTALLEGS ").append(orderKeyword).append(" ,").append("CAUSECODEWITHFORMAT asc, ").append(" OUTGOINGTOTALLEGCOUNT ").append(orderKeyword);
                    break;
                case 3:
                    orderKey.append(" INTERNALTOTALLEGS ").append(orderKeyword).append(" ,").append("CAUSECODEWITHFORMAT asc, ").append(" INTERNALTOTALLEGCOUNT ").append(orderKeyword);
                    break;
                case 4:
                    orderKey.append(" TOTALLEGS ").append(orderKeyword).append(" ,").append("CAUSECODEWITHFORMAT asc, ").append(" TOTALLEGCOUNT ").append(orderKeyword);
                    break;
                // Indices above 4 fall back to sorting by cause code.
                default:
                    orderKey.append(" CAUSECODEWITHFORMAT asc ");
                    break;
            }
        }
        return orderKey;
    }

    // Moves the aggregated "DIGER" row behind the next row of the same cause code
    public List<DepartmentCauseCodeReportEntity> sortByOthers(List<DepartmentCauseCodeReportEntity> entities) {

        if (entities.size() == 1)
            return entities;

        for (int i = 0; i < entities.size(); i++) {
            if ("DIGER".equals(entities.get(i).getEntityName()) && i < entities.size()-1 && entities.get(i).getCauseCodeWithFormat().equals(entities.get(i + 1).getCauseCodeWithFormat())) {
                Collections.swap(entities, i, i + 1);
            }
        }

        return entities;
    }

    /**
     * Builds a condition on DISTINCTDEPARTMENTCOUNT, with the bounds inlined as text. Min 2 and
     * max 5 give " DISTINCTDEPARTMENTCOUNT >= 2 AND DISTINCTDEPARTMENTCOUNT <=5". AND is added
     * only when both bounds are set, and with neither bound the result is empty.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder("");

        if (request.getUnitMin() == null && request.getUnitMax() == null)
            return whereClause;

        if (request.getUnitMin() != null)
            whereClause.append(" DISTINCTDEPARTMENTCOUNT >= ").append(request.getUnitMin());

        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null)
                whereClause.append(" AND ");

            whereClause.append("DISTINCTDEPARTMENTCOUNT <=").append(request.getUnitMax());
        }
        return whereClause;
    }

    /**
     * Adds " where " only for a non-empty condition, so without unit bounds every CTE row is read.
     */
    public String addFilter(CallListReportRequest request) {
        String query = "";

        String unitMinMax = unitMinMaxWhereString(request).toString();
        if (!unitMinMax.equals(""))
            query += " where " + unitMinMax;
        return query;
    }

    /**
     * The JdbcTemplate is supplied through the constructor, which is the only place jdbcTemplate
     * is set.
     */
    public DepartmentCauseCodeReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
