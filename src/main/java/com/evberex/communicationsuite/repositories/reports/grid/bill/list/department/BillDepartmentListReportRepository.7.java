package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.stereotype.Repository;

@Repository
public class BillDepartmentListReportRepository implements IBillDepartmentListReportRepository, LoggerSupport {

    /**
     * These fragments are StringBuilders, but the methods here only read them, through toString or
     * append. The padding spaces keep appended fragments from fusing with their neighbours and
     * make indexOf checks match whole names. For example, " DELTABILLCOST " is not found inside "
     * LEADDELTABILLCOST ", because there LEAD precedes it instead of a space.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");
    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");

    /**
     * Adds the column that the filter's function needs, at most once: indexOf on the whole query
     * skips names already present. DELTA, MIN_DELTA and MAX_DELTA add the delta and lead-delta
     * columns together, checked as one concatenated string. Unrecognised functions add nothing.
     */
    private void appendLimitedDetailColumns(StringBuilder query, DetailValueFilters filter, String min, String max, String avg, String delta, String leadDelta) {
        if (filter.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            query.append((query.indexOf(min) == -1) ? min : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            query.append((query.indexOf(max) == -1) ? max : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            query.append((query.indexOf(avg) == -1) ? avg : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            final String deltaAndLeadDelta = delta + leadDelta;
            query.append((query.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
        }
    }

    /**
     * For MIN_DELTA or MAX_DELTA, adds that function's delta and lead-delta columns. Each is
     * checked separately, so a column already present is not repeated. The second check runs after
     * the first append has completed. Other functions add nothing.
     */
    private void appendRangeDetailColumns(StringBuilder query, String function, String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue()))
            query.append((query.indexOf(minDelta) == -1) ? minDelta : "")
                    .append((query.indexOf(minLeadDelta) == -1) ? minLeadDelta : "");
        else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue()))
            query.append((query.indexOf(maxDelta) == -1) ? maxDelta : "")
                    .append((query.indexOf(maxLeadDelta) == -1) ? maxLeadDelta : "");
    }

    /**
     * Makes the same choice as appendLimitedDetailColumns, except that the delta family adds only
     * the delta column, without its lead delta.
     */
    private void setDetailColumns(StringBuilder query, DetailValueFilters filter, String min, String max, String avg, String delta) {
        if (filter.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            query.append((query.indexOf(min) == -1) ? min : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            query.append((query.indexOf(max) == -1) ? max : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            query.append((query.indexOf(avg) == -1) ? avg : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            query.append((query.indexOf(delta) == -1) ? delta : "");
        }

    }

    /**
     * Each handle*DetailClause method differs only in the metric whose five column names it passes
     * to buildBetweenClause. The last argument receives the grouping columns for that metric,
     * whatever its name says.
     */
    private void handleBillCountDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinBillCount.toString(),
                this.columnMaxBillCount.toString(),
                this.columnAvgBillCount.toString(),
                this.columnDeltaBillCount.toString(),
                this.columnLeadDeltaBillCount.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinBillCost.toString(),
                this.columnMaxBillCost.toString(),
                this.columnAvgBillCost.toString(),
                this.columnDeltaBillCost.toString(),
                this.columnLeadDeltaBillCost.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleCalculatedCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinDiscountedCost.toString(),
                this.columnMaxDiscountedCost.toString(),
                this.columnAvgDiscountedCost.toString(),
                this.columnDeltaDiscountedCost.toString(),
                this.columnLeadDeltaDiscountedCost.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinCalculatedDiff.toString(),
                this.columnMaxCalculatedDiff.toString(),
                this.columnAvgCalculatedDiff.toString(),
                this.columnDeltaCalculatedDiff.toString(),
                this.columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleItemCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinItemBillCost.toString(),
                this.columnMaxItemBillCost.toString(),
                this.columnAvgItemBillCost.toString(),
                this.columnDeltaItemBillCost.toString(),
                this.columnLeadDeltaItemBillCost.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleItemDiscountedCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinItemDiscountedCost.toString(),
                this.columnMaxItemDiscountedCost.toString(),
                this.columnAvgItemDiscountedCost.toString(),
                this.columnDeltaItemDiscountedCost.toString(),
                this.columnLeadDeltaItemDiscountedCost.toString(), rangeDeltaGroupingBillCount);
    }

    private void buildBetweenClause(DetailValueFilters filter, StringBuilder query,
                                    String columnMin, String columnMax,
                                    String columnAvg, String columnDelta, String columnLeadDelta, StringBuilder rangeDeltaGroupingBillCount) {
        // Function text that matches no enum value becomes UNKNOWN and falls to the default
        // branch, which adds nothing to the query or to the grouping list.
        final DetailFilterFunctions val = Arrays.stream(DetailFilterFunctions.values())
                .filter(v -> v.getValue().equals(filter.getFunction())).findFirst().orElse(DetailFilterFunctions.UNKNOWN);
        // The leading ", " lets the pair follow whatever the grouping list already holds. The
        // indexOf check stops the pair from appearing twice when DELTA, MIN_DELTA and MAX_DELTA
        // filters hit the same metric. The names keep their padding, e.g. ", DELTABILLCOST ,
        // LEADDELTABILLCOST ".
        final String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;
        switch (val) {
            case MIN -> {
                this.appendBetweenClause(query, columnMin, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append(", ").append(columnMin);
            }
            case MAX -> {
                this.appendBetweenClause(query, columnMax, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append(", ").append(columnMax);
            }
            case AVERAGE -> {
                this.appendBetweenClause(query, columnAvg, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append(", ").append(columnAvg);
            }
            case DELTA -> {
                this.appendDeltaClause(query, columnDelta, columnLeadDelta, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append((rangeDeltaGroupingBillCount.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
            }
            case MIN_DELTA, MAX_DELTA -> {
                this.appendMinMaxDeltaClause(query, filter, columnDelta, columnLeadDelta);
                rangeDeltaGroupingBillCount.append((rangeDeltaGroupingBillCount.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
            }
            default -> {
            }
        }
    }

    private String numericLiteral(String value) {
        // Null passes through as null. Otherwise surrounding whitespace is stripped and the text
        // is parsed as a BigDecimal, so non-numeric input throws NumberFormatException.
        // toPlainString drops exponent notation, e.g. " 1.5E2 " becomes "150".
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * SQL BETWEEN includes both bounds. If min is greater than max, no row matches.
     */
    private void appendBetweenClause(StringBuilder query, String column, String min, String max) {
        query.append(" (")
                .append(column)
                .append(this.between)
                .append(this.numericLiteral(min))
                .append(this.and)
                .append(this.numericLiteral(max))
                .append(") ");
    }

    private void appendDeltaClause(StringBuilder query, String columnDelta, String columnLeadDelta, String min, String max) {
        // Both bounds are converted before the query is touched, so a bad bound throws without
        // leaving a half-written clause. Each bound is also parsed only once, though it is used
        // twice.
        min = this.numericLiteral(min);
        max = this.numericLiteral(max);
        // The outer parentheses keep this filter's OR inside it. SQL AND binds tighter than OR, so
        // without them a neighbouring AND condition would attach to only one side.
        query.append(" (")
                .append(" (")
                .append(columnDelta)
                .append(this.between)
                .append(min)
                .append(this.and)
                .append(max)
                .append(") ")
                .append(this.or)
                .append(" (")
                .append(columnLeadDelta)
                .append(this.between)
                .append(min)
                .append(this.and)
                .append(max)
                .append(") ")
                .append(") ");
    }

    private void appendMinMaxDeltaClause(StringBuilder query, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn) {
        final String min = this.numericLiteral(dvf.getMin());
        final String max = this.numericLiteral(dvf.getMax());
        // As in appendDeltaClause, these parentheses confine the OR to this filter, and the bounds
        // were converted before anything was appended.
        query.append(" (");
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            // MIN_DELTA filters on columns named by putting MIN in front of the stripped delta
            // names. For example, " DELTABILLCOST " becomes MINDELTABILLCOST and "
            // LEADDELTABILLCOST " becomes MINLEADDELTABILLCOST. The strip is needed because
            // without it a space would split the prefix from the name.
            query.append(" MIN").append(deltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MIN").append(leadDeltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max);
        } else {
            // This method is only called for MIN_DELTA and MAX_DELTA, so any function other than
            // MIN_DELTA is handled as MAX_DELTA here.
            query.append(" MAX").append(deltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MAX").append(leadDeltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max);
        }
        query.append(") ");
    }

    /**
     * The direction comes from a leading "-" on request.getSort(), not from the sort argument.
     * Both must be non-null, since a switch on a null String throws NullPointerException. Every
     * order except organization adds DEPARTMENTNAME as a tie-breaker, and BILLDATE after it when
     * dates are shown.
     */
    private void sort(BillListReportRequest request, StringBuilder query, String sort, boolean showDate) {
        switch (sort) {
            case "organization" -> query.append(" ORDER BY DEPARTMENTNAME ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");
            case "lineCount" -> query.append(" ORDER BY LINECOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "billCount" -> query.append(" ORDER BY BILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            // Without dates there is no BILLDATE to order by, so the requested direction is
            // applied to DEPARTMENTNAME instead.
            case "billDate" -> {
                if (showDate)
                    query.append(" ORDER BY BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",DEPARTMENTNAME ");
                else
                    query.append(" ORDER BY DEPARTMENTNAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "cost" -> query.append(" ORDER BY BILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedCost" -> query.append(" ORDER BY DISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedDiff" -> query.append(" ORDER BY CALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "itemCost" -> query.append(" ORDER BY ITEMBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "itemDiscountedCost" -> query.append(" ORDER BY ITEMDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            default -> {
                // An optionalN key is used only when a custom column definition has that
                // placeholder name. Otherwise the bill item aliases are tried, and then the
                // default order.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional1"))) {
                        // The direction literals start with a space because the column name here
                        // has no trailing space, unlike the fixed-column cases above.
                        query.append(" ORDER BY ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional2"))) {
                        query.append(" ORDER BY ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional3"))) {
                        query.append(" ORDER BY ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional4"))) {
                        query.append(" ORDER BY ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional5"))) {
                        query.append(" ORDER BY ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if (request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter filter = request.getBillItemTypeFilter();
                        // The first alias equal to the sort key wins, and the break prevents a
                        // second ORDER BY.
                        for (String szNm : filter.getAliases()) {
                            if (szNm.equals(sort)) {
                                query.append(" ORDER BY ")
                                        .append(szNm)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",DEPARTMENTNAME ")
                                        .append(showDate ? ",BILLDATE " : "");

                                break;
                            }
                        }
                        // When no alias matches, the loop leaves no trace, so an ORDER BY anywhere
                        // in the query decides whether the default is still needed. The default is
                        // always ascending.
                        query.append((query.indexOf("ORDER BY") < 0) ? " ORDER BY DEPARTMENTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                    } else
                        query.append(" ORDER BY DEPARTMENTNAME ASC")
                                .append(showDate ? ",BILLDATE " : "");
                } else if (request.getBillItemTypeFilter() != null) {
                    final BillItemTypeFilter filter = request.getBillItemTypeFilter();
                    // The first alias equal to the sort key wins, and the break prevents a second
                    // ORDER BY.
                    for (String szNm : filter.getAliases()) {
                        if (szNm.equals(sort)) {
                            query.append(" ORDER BY ")
                                    .append(szNm)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",DEPARTMENTNAME ")
                                    .append(showDate ? ",BILLDATE " : "");

                            break;
                        }
                    }
                    // The presence of ORDER BY decides whether the ascending default is still
                    // needed.
                    query.append((query.indexOf("ORDER BY") < 0) ? " ORDER BY DEPARTMENTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                } else
                    query.append(" ORDER BY DEPARTMENTNAME ASC")
                            .append(showDate ? ",BILLDATE " : "");
            }
        }
    }

}
