package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.stereotype.Repository;

/**
 * Builds SQL fragments for detail-value filters on the department bill report. Every method writes
 * into the StringBuilders it is given and returns nothing, so callers own the builders and the
 * order in which fragments are added.
 */
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    /**
     * Appends the one column that the filter's function reads, and skips it if the same text is
     * already in the builder. A function outside the listed constants appends nothing.
     */
    private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min, String max, String avg, String delta, String leadDelta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            // The padding spaces keep the presence check from matching inside a longer name. For
            // example, " DELTABILLCOUNT " does not occur inside " LEADDELTABILLCOUNT ", because a
            // "D" precedes it there.
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            // For the delta functions the two names are checked as one joined string. Only that
            // exact pair in that order counts as already present.
            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }

    /**
     * Each of the two columns is checked and appended on its own, delta first. Any function other
     * than MIN_DELTA or MAX_DELTA leaves the builder unchanged.
     */
    private void appendRangeDetailColumns(StringBuilder queryBuilder, String function, String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "").append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "").append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }

    /**
     * This works like appendLimitedDetailColumns, except that the delta functions add only the
     * delta column and never the lead-delta column.
     */
    private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min, String max, String avg, String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
        }
    }

    /**
     * Each measure has five padded names: min, max, average, delta and lead delta. The fields are
     * only ever read through toString. The padding is what the indexOf presence checks depend on.
     */
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    /**
     * Each handle method only binds one measure's column names and passes them to
     * buildBetweenClause.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCount.toString(), columnMaxBillCount.toString(),
                columnAvgBillCount.toString(), columnDeltaBillCount.toString(),
                columnLeadDeltaBillCount.toString(), rangeDeltaGroupByBuilder);
    }

    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");
    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCost.toString(), columnMaxBillCost.toString(),
                columnAvgBillCost.toString(), columnDeltaBillCost.toString(),
                columnLeadDeltaBillCost.toString(), rangeDeltaGroupByBuilder);
    }

    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDiscountedCost.toString(), columnMaxDiscountedCost.toString(),
                columnAvgDiscountedCost.toString(), columnDeltaDiscountedCost.toString(),
                columnLeadDeltaDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinCalculatedDiff.toString(), columnMaxCalculatedDiff.toString(),
                columnAvgCalculatedDiff.toString(), columnDeltaCalculatedDiff.toString(),
                columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupByBuilder);
    }

    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    private final StringBuilder columnMaxInterCompany = new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");
    private void handleInterCompanyDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinInterCompany.toString(), columnMaxInterCompany.toString(),
                columnAvgInterCompany.toString(), columnDeltaInterCompany.toString(),
                columnLeadDeltaInterCompany.toString(), rangeDeltaGroupByBuilder);
    }

    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");
    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");
    private void handleDomesticCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDomesticCall.toString(), columnMaxDomesticCall.toString(),
                columnAvgDomesticCall.toString(), columnDeltaDomesticCall.toString(),
                columnLeadDeltaDomesticCall.toString(), rangeDeltaGroupByBuilder);
    }

    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");

    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");
    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemBillCost.toString(), columnMaxItemBillCost.toString(),
                columnAvgItemBillCost.toString(), columnDeltaItemBillCost.toString(),
                columnLeadDeltaItemBillCost.toString(), rangeDeltaGroupByBuilder);
    }

    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");
    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemDiscountedCost.toString(), columnMaxItemDiscountedCost.toString(),
                columnAvgItemDiscountedCost.toString(), columnDeltaItemDiscountedCost.toString(),
                columnLeadDeltaItemDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDomesticSms.toString(), columnMaxDomesticSms.toString(),
                columnAvgDomesticSms.toString(), columnDeltaDomesticSms.toString(),
                columnLeadDeltaDomesticSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                    StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDomesticInternet.toString(), columnMaxDomesticInternet.toString(),
                columnAvgDomesticInternet.toString(), columnDeltaDomesticInternet.toString(),
                columnLeadDeltaDomesticInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinRoamingCall.toString(), columnMaxRoamingCall.toString(),
                columnAvgRoamingCall.toString(), columnDeltaRoamingCall.toString(),
                columnLeadDeltaRoamingCall.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinRoamingSms.toString(), columnMaxRoamingSms.toString(),
                columnAvgRoamingSms.toString(), columnDeltaRoamingSms.toString(),
                columnLeadDeltaRoamingSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                   StringBuilder rangeDeltaGroupByBuilder) {

        buildBetweenClause(detailValueFilters, queryBuilder, columnMinRoamingInternet.toString(), columnMaxRoamingInternet.toString(),
                columnAvgRoamingInternet.toString(), columnDeltaRoamingInternet.toString(),
                columnLeadDeltaRoamingInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleAbroadCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinAbroadCall.toString(), columnMaxAbroadCall.toString(),
                columnAvgAbroadCall.toString(), columnDeltaAbroadCall.toString(),
                columnLeadDeltaAbroadCall.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleAbroadSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinAbroadSms.toString(), columnMaxAbroadSms.toString(),
                columnAvgAbroadSms.toString(), columnDeltaAbroadSms.toString(),
                columnLeadDeltaAbroadSms.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Appends only the parenthesised condition for one measure and adds no AND or OR before it, so
     * joining several conditions is up to the caller. It also adds the matching column to
     * rangeDeltaGroupByBuilder so the grouping lists the filtered column.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder, String columnMin, String columnMax,
                                    String columnAvg, String columnDelta, String columnLeadDelta,
                                    StringBuilder rangeDeltaGroupByBuilder) {

        // Maps the incoming function string to its enum constant. A string that matches no
        // constant becomes UNKNOWN, and the default branch then appends nothing to either builder.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst().orElse(DetailFilterFunctions.UNKNOWN);

        // With the bill-cost columns this yields ",  DELTABILLCOST ,  LEADDELTABILLCOST ". Both
        // names are padded, so there is a double space after each comma.
        final String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;

        switch (function) {
            case MIN -> {
                appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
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
                // DELTA, MIN_DELTA and MAX_DELTA share this pair, so the presence check adds it
                // once per measure. The MIN, MAX and AVERAGE branches append without checking.
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            case MIN_DELTA, MAX_DELTA -> {
                // The condition here uses the MIN- or MAX-prefixed names, but the grouping still
                // gets the plain delta and lead-delta columns.
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            default -> {
            }
        }
    }

    /**
     * Every bound passes through here before it reaches the query text, so only text that parses
     * as a BigDecimal is written into the SQL. Surrounding whitespace is stripped and
     * toPlainString drops exponent notation: "1E+3" becomes "1000" and " 12.50 " becomes "12.50".
     * Empty or non-numeric text throws NumberFormatException. A null bound stays null, and
     * StringBuilder.append then writes the text "null".
     */
    private static String numericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * Writes min first and max second. The bounds are never swapped or checked against each other.
     */
    private void appendBetweenClause(StringBuilder queryBuilder, String column, String min, String max) {
        queryBuilder
                .append(" (")
                .append(column)
                .append(between)
                .append(numericLiteral(min))
                .append(and)
                .append(numericLiteral(max))
                .append(") ");
    }

    /**
     * Both bounds are converted once and reused for both halves of the clause.
     */
    private void appendDeltaClause(StringBuilder queryBuilder,
                                   String columnDelta, String columnLeadDelta, String min, String max) {
        min = numericLiteral(min);
        max = numericLiteral(max);
        // A row matches if either the delta or the lead delta lies between the bounds. The outer
        // parentheses keep the OR together when the caller joins this with other conditions.
        queryBuilder
                .append(" (")
                .append(" (")
                .append(columnDelta)
                .append(between)
                .append(min)
                .append(and)
                .append(max)
                .append(") ")
                .append(or)
                .append(" (")
                .append(columnLeadDelta)
                .append(between)
                .append(min)
                .append(and)
                .append(max)
                .append(") ")
                .append(") ");
    }

    /**
     * Any function other than MIN_DELTA takes the MAX branch. buildBetweenClause calls this only
     * for MIN_DELTA and MAX_DELTA.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn) {
        final String min = numericLiteral(dvf.getMin());
        final String max = numericLiteral(dvf.getMax());
        // The outer parentheses keep the two ORed range tests together as one condition.
        queryBuilder.append(" (");

        // Column names are prefixed with MIN or MAX, e.g. " DELTABILLCOUNT " becomes " MINDELTABILLCOUNT"
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            // strip removes the padding so the prefix joins the name directly. " MIN" plus
            // "DELTABILLCOUNT" gives " MINDELTABILLCOUNT". Nothing separates the name from the
            // between text that follows.
            queryBuilder.append(" MIN").append(deltaColumn.strip()).append(between).append(min)
                    .append(and).append(max).append(or);
            queryBuilder.append(" MIN").append(leadDeltaColumn.strip()).append(between).append(min)
                    .append(and).append(max);
        } else {
            queryBuilder.append(" MAX").append(deltaColumn.strip()).append(between).append(min)
                    .append(and).append(max).append(or);
            queryBuilder.append(" MAX").append(leadDeltaColumn.strip()).append(between).append(min)
                    .append(and).append(max);
        }

        queryBuilder.append(") ");
    }
}
