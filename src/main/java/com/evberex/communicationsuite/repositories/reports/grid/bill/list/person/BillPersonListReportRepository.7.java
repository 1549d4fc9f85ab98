package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.stereotype.Repository;

@Repository
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {
    /**
     * These fragments carry their own spaces, so callers can append them without adding
     * separators.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");

    /**
     * Column names are padded with a space on each side so the indexOf duplicate checks match
     * whole names only. For example, " DELTABILLCOUNT " is not found inside " LEADDELTABILLCOUNT
     * ", because an A precedes it there, not a space.
     */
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

    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");

    /**
     * Appends the select column for the filter's function once. Repeated calls with the same
     * filter leave the builder unchanged.
     */
    private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
            String min, String max, String avg, String delta, String leadDelta) {
        // getFunction must be non-null here, because equals is called on it directly.
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                    detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                    detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            String deltaAndLeadDelta = delta + leadDelta;
            // Delta, MIN_DELTA and MAX_DELTA all select the delta and lead-delta pair. The
            // duplicate check looks for the pair as one string, not each column alone.
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }

    /**
     * Only MIN_DELTA and MAX_DELTA add columns here; every other function adds nothing. Each
     * column is checked for duplicates on its own, so an existing delta column does not block its
     * lead-delta partner.
     */
    private void appendRangeDetailColumns(StringBuilder queryBuilder,
            String function, String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }

    /**
     * Same as appendLimitedDetailColumns, except the delta functions add only the delta column,
     * without the lead-delta one.
     */
    private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
            String min, String max, String avg, String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
        }
    }

    // Bill Count
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCount.toString(), columnMaxBillCount.toString(),
                columnAvgBillCount.toString(), columnDeltaBillCount.toString(),
                columnLeadDeltaBillCount.toString(), rangeDeltaGroupByBuilder);
    }

    // Cost
    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCost.toString(), columnMaxBillCost.toString(),
                columnAvgBillCost.toString(), columnDeltaBillCost.toString(), columnLeadDeltaBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    // Calculated Cost
    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDiscountedCost.toString(),
                columnMaxDiscountedCost.toString(), columnAvgDiscountedCost.toString(),
                columnDeltaDiscountedCost.toString(), columnLeadDeltaDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    // Calculated Diff
    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinCalculatedDiff.toString(),
                columnMaxCalculatedDiff.toString(), columnAvgCalculatedDiff.toString(), columnDeltaCalculatedDiff.toString(),
                columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupByBuilder);
    }

    // Item Cost
    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemBillCost.toString(), columnMaxItemBillCost.toString(),
                columnAvgItemBillCost.toString(), columnDeltaItemBillCost.toString(), columnLeadDeltaItemBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    // Item Discounted Cost
    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                      StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemDiscountedCost.toString(),
                columnMaxItemDiscountedCost.toString(), columnAvgItemDiscountedCost.toString(),
                columnDeltaItemDiscountedCost.toString(), columnLeadDeltaItemDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Adds the filter condition for one measure to queryBuilder and its matching column to
     * rangeDeltaGroupByBuilder. The two builders must stay in step, because every condition column
     * is also grouped on.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                    String columnMin, String columnMax, String columnAvg, String columnDelta,
                                    String columnLeadDelta, StringBuilder rangeDeltaGroupByBuilder) {
        // A null or unrecognised function string maps to UNKNOWN. That hits the empty default
        // branch, so no condition and no group-by column is added.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst().orElse(DetailFilterFunctions.UNKNOWN);

        // For bill count this is ",  DELTABILLCOUNT ,  LEADDELTABILLCOUNT ". Delta filters always
        // group by both columns together.
        String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;

        switch (function) {
            case MIN -> {
                appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
                // Group-by entries start with ", ", so the caller's builder must already hold at
                // least one column before this runs.
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
            }
            case MAX -> {
                appendBetweenClause(queryBuilder, columnMax, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
            }
            case AVERAGE -> {
                appendBetweenClause(queryBuilder, columnAvg, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
            }
            case DELTA -> {
                appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta, detailValueFilters.getMin(), detailValueFilters.getMax());
                // The pair is added to the group-by only once, even when several delta filters
                // target the same measure.
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            case MIN_DELTA, MAX_DELTA -> {
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            default -> {
            }
        }
    }

    /**
     * Bounds go through BigDecimal so only numeric text reaches the SQL; anything else throws
     * NumberFormatException. toPlainString drops exponent notation, so " 1E+3 " becomes 1000. A
     * null bound stays null, and StringBuilder then appends it as the text null.
     */
    private String toNumericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    private void appendBetweenClause(StringBuilder queryBuilder, String column, String min, String max) {
        min = toNumericLiteral(min);
        max = toNumericLiteral(max);
        // With min 5 and max 10 this produces " ( MINBILLCOUNT  BETWEEN 5 AND 10) ". BETWEEN is
        // inclusive at both ends.
        queryBuilder.append(" (").append(column).append(between).append(min).append(and).append(max).append(") ");
    }

    private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta, String columnLeadDelta,
                                   String min, String max) {
        min = toNumericLiteral(min);
        max = toNumericLiteral(max);
        // A row matches when either the delta or the lead delta falls within the same inclusive
        // range.
        queryBuilder.append(" (").append(" (").append(columnDelta).append(between)
                .append(min).append(and).append(max).append(") ")
                .append(or).append(" (").append(columnLeadDelta).append(between)
                .append(min).append(and).append(max).append(") ").append(") ");
    }

    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn) {
        String min = toNumericLiteral(dvf.getMin());
        String max = toNumericLiteral(dvf.getMax());
        // The surrounding parentheses keep the OR from binding loosely against other conditions
        // joined with AND.
        queryBuilder.append(" (");
        // Every function other than MIN_DELTA takes the MAX branch. The only caller passes
        // MIN_DELTA or MAX_DELTA.
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            // strip removes the padding so the prefix joins the name, giving " MINDELTABILLCOUNT
            // BETWEEN 1 AND 5 OR  MINLEADDELTABILLCOUNT BETWEEN 1 AND 5".
            queryBuilder.append(" MIN").append(deltaColumn.strip()).append(between)
                    .append(min).append(and).append(max)
                    .append(or).append(" MIN").append(leadDeltaColumn.strip())
                    .append(between).append(min).append(and).append(max);
        } else {
            queryBuilder.append(" MAX").append(deltaColumn.strip()).append(between)
                    .append(min).append(and).append(max)
                    .append(or).append(" MAX").append(leadDeltaColumn.strip())
                    .append(between).append(min).append(and).append(max);
        }
        queryBuilder.append(") ");
    }

    /**
     * Appends exactly one ORDER BY clause. A sort value starting with "-" means descending;
     * getSort must be non-null. When dates are shown, BILLDATE is added as the last sort key so
     * each person's rows stay in date order.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // Only the firstName case uses this; the other cases build the direction inline.
        StringBuilder sorting = new StringBuilder(request.getSort().startsWith("-") ? " DESC " : " ASC ");
        switch (tempSort) {
            case "gsmNo" -> result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            // GSMNO breaks ties between people with the same first name.
            case "firstName" -> result.append(" ORDER BY FIRSTNAME ").append(sorting).append(", GSMNO ")
                    .append(showDate ? ",BILLDATE " : "");

            case "title" -> result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "organization" -> result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            // When dates are shown, BILLDATE leads and FIRSTNAME, GSMNO break ties. Otherwise the
            // requested direction is applied to FIRSTNAME.
            case "billDate" -> {
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", FIRSTNAME,GSMNO ");
                } else {
                    result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
            }
            case "lineType" -> result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "cost" -> result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "calculatedCost" -> result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "itemCost" -> result.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "itemDiscountedCost" -> result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "domesticCostLimit" -> result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            default -> {
                // Custom optional columns can be sorted only when the request defines that
                // placeholder. Otherwise the sort falls through to the item-type aliases and then
                // to the FIRSTNAME default.
                if (request.isHasCustomColumnDefinitions()) {

                    // The sort key must equal the placeholder name exactly; the name is then
                    // written into the SQL as given.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

                        result.append(" ORDER BY ").append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

                        result.append(" ORDER BY ").append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

                        result.append(" ORDER BY ").append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

                        result.append(" ORDER BY ").append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

                        result.append(" ORDER BY ").append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            // An alias is used only if it exactly equals the sort key. The first
                            // match wins, and FIRSTNAME breaks ties.
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    result.append(" ORDER BY ").append(alias)
                                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                            .append(",FIRSTNAME ")
                                            .append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            // No alias matched, so fall back to FIRSTNAME ASC. The check scans the
                            // whole result builder, so the caller must not pass text that already
                            // contains "ORDER BY", or this default is skipped.
                            result.append(result.indexOf("ORDER BY") < 0 ?
                                    " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                        }
                    }

                } else {
                    // Same alias lookup and FIRSTNAME fallback as the custom-column branch, for
                    // requests with no custom columns.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",FIRSTNAME ")
                                        .append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ?
                                " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");

                    } else {
                        // With no item-type filter, an unrecognised sort key always sorts by
                        // FIRSTNAME ascending and ignores the requested direction.
                        result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                }
            }
        }
    }
}
