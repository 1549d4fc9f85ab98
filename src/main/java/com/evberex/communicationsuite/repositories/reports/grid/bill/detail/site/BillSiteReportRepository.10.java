package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.stereotype.Repository;

/**
 * Builds SQL text for the bill site report's detail-value filters. It writes range conditions into
 * a query builder and records the columns those conditions use. Column names are padded with a
 * space on each side so the indexOf duplicate checks match whole names only. For example, "
 * DELTABILLCOUNT " is not found inside " LEADDELTABILLCOUNT ", because a 'D' comes before it
 * there, not a space.
 */
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    /* #################* BILL COUNT FIELDS *#################### */
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    /* #####################* COST FIELDS *################### */
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");
    /* #####################* CALCULATED COST FIELDS *################### */
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    /* #####################* CALCULATED DIFF FIELDS *################### */
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    /* #####################* INTER COMPANY USAGE FIELDS *################### */
    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    private final StringBuilder columnMaxInterCompany = new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");
    /* #####################* DOMESTIC CALL FIELDS *################### */
    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");
    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");

    /* #################* SMS FIELDS *#################### */
    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");
    private final StringBuilder columnAvgDomesticSms = new StringBuilder(" AVGDOMESTICSMS ");
    private final StringBuilder columnDeltaDomesticSms = new StringBuilder(" DELTADOMESTICSMS ");
    private final StringBuilder columnLeadDeltaDomesticSms = new StringBuilder(" LEADDELTADOMESTICSMS ");
    /* #####################* INTERNET FIELDS *################### */
    private final StringBuilder columnMinDomesticInternet = new StringBuilder(" MINDOMESTICINTERNET ");
    private final StringBuilder columnMaxDomesticInternet = new StringBuilder(" MAXDOMESTICINTERNET ");
    private final StringBuilder columnAvgDomesticInternet = new StringBuilder(" AVGDOMESTICINTERNET ");
    private final StringBuilder columnDeltaDomesticInternet = new StringBuilder(" DELTADOMESTICINTERNET ");
    private final StringBuilder columnLeadDeltaDomesticInternet = new StringBuilder(" LEADDELTADOMESTICINTERNET ");

    /* #####################* ROAMING CALL FIELDS *################### */
    private final StringBuilder columnMinRoamingCall = new StringBuilder(" MINROAMINGCALL ");
    private final StringBuilder columnMaxRoamingCall = new StringBuilder(" MAXROAMINGCALL ");

    private final StringBuilder columnMinRoamingSms = new StringBuilder(" MINROAMINGSMS ");

    private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
                                            String min, String max, String avg, String delta, String leadDelta) {
        // getFunction() must not be null here, because equals is called on it. A function matching
        // none of the branches appends nothing.
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            // Delta columns are checked and appended as one concatenated pair. So the pair is
            // skipped only when the exact pair is already present, not when either column appears
            // alone.
            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }

    private void appendRangeDetailColumns(StringBuilder queryBuilder, String function, String minDelta,
                                          String minLeadDelta, String maxDelta, String maxLeadDelta) {
        // Only MIN_DELTA and MAX_DELTA add anything. Each column of the pair is checked on its
        // own, so a column that is already present is not added twice. Any other function leaves
        // the builder unchanged.
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue()))
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue()))
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
    }

    /**
     * Works like appendLimitedDetailColumns, except that every delta-type function adds only the
     * delta column and never the lead-delta column.
     */
    private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
                                  String min, String max, String avg, String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
    }

    /**
     * Each handle*DetailClause method passes one metric's five columns in the order min, max, avg,
     * delta, lead delta. buildBetweenClause relies on that order, so swapping arguments would
     * filter on the wrong column.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinBillCount.toString(), columnMaxBillCount.toString(), columnAvgBillCount.toString(),
                columnDeltaBillCount.toString(), columnLeadDeltaBillCount.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinBillCost.toString(), columnMaxBillCost.toString(), columnAvgBillCost.toString(),
                columnDeltaBillCost.toString(), columnLeadDeltaBillCost.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDiscountedCost.toString(), columnMaxDiscountedCost.toString(), columnAvgDiscountedCost.toString(),
                columnDeltaDiscountedCost.toString(), columnLeadDeltaDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinCalculatedDiff.toString(), columnMaxCalculatedDiff.toString(), columnAvgCalculatedDiff.toString(),
                columnDeltaCalculatedDiff.toString(), columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleInterCompanyDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinInterCompany.toString(), columnMaxInterCompany.toString(), columnAvgInterCompany.toString(),
                columnDeltaInterCompany.toString(), columnLeadDeltaInterCompany.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDomesticCall.toString(), columnMaxDomesticCall.toString(), columnAvgDomesticCall.toString(),
                columnDeltaDomesticCall.toString(), columnLeadDeltaDomesticCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleDomesticSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDomesticSms.toString(), columnMaxDomesticSms.toString(), columnAvgDomesticSms.toString(),
                columnDeltaDomesticSms.toString(), columnLeadDeltaDomesticSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                    StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDomesticInternet.toString(), columnMaxDomesticInternet.toString(),
                columnAvgDomesticInternet.toString(), columnDeltaDomesticInternet.toString(),
                columnLeadDeltaDomesticInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinRoamingCall.toString(), columnMaxRoamingCall.toString(),
                columnAvgRoamingCall.toString(), columnDeltaRoamingCall.toString(), columnLeadDeltaRoamingCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleRoamingSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinRoamingSms.toString(), columnMaxRoamingSms.toString(), columnAvgRoamingSms.toString(),
                columnDeltaRoamingSms.toString(), columnLeadDeltaRoamingSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                   StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinRoamingInternet.toString(), columnMaxRoamingInternet.toString(),
                columnAvgRoamingInternet.toString(), columnDeltaRoamingInternet.toString(),
                columnLeadDeltaRoamingInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleAbroadCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinAbroadCall.toString(), columnMaxAbroadCall.toString(),
                columnAvgAbroadCall.toString(), columnDeltaAbroadCall.toString(), columnLeadDeltaAbroadCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleAbroadSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinAbroadSms.toString(), columnMaxAbroadSms.toString(),
                columnAvgAbroadSms.toString(), columnDeltaAbroadSms.toString(), columnLeadDeltaAbroadSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinItemBillCost.toString(), columnMaxItemBillCost.toString(), columnAvgItemBillCost.toString(),
                columnDeltaItemBillCost.toString(), columnLeadDeltaItemBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                      StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinItemDiscountedCost.toString(), columnMaxItemDiscountedCost.toString(),
                columnAvgItemDiscountedCost.toString(), columnDeltaItemDiscountedCost.toString(),
                columnLeadDeltaItemDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Appends one range condition for the selected function to queryBuilder. It also records the
     * columns that condition uses in rangeDeltaGroupByBuilder, each entry prefixed with ", ".
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder, String columnMin, String columnMax,
                                    String columnAvg, String columnDelta, String columnLeadDelta,
                                    StringBuilder rangeDeltaGroupByBuilder) {
        // Function names that match no constant, including null, resolve to UNKNOWN and reach the
        // default branch.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction())).findFirst()
                .orElse(DetailFilterFunctions.UNKNOWN);
        // For the bill-count columns this is ",  DELTABILLCOUNT ,  LEADDELTABILLCOUNT ". It is
        // used as one unit, both for the duplicate check and for the append.
        String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;
        switch (function) {
            case MIN:
                appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
                // MIN, MAX and AVERAGE append their column with no duplicate check, unlike the
                // delta cases below.
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
                break;
            case MAX:
                appendBetweenClause(queryBuilder, columnMax, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
                break;
            case AVERAGE:
                appendBetweenClause(queryBuilder, columnAvg, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
                break;
            case DELTA:
                appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta,
                        detailValueFilters.getMin(), detailValueFilters.getMax());
                // The delta pair is recorded only once, however many delta filters use it.
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            // MIN_DELTA and MAX_DELTA share this branch. appendMinMaxDeltaClause chooses the
            // prefix itself by reading the function again.
            case MIN_DELTA:
            case MAX_DELTA:
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            // An unknown function adds neither a condition nor a column, and the builders stay as
            // they were.
            default:
                break;
        }
    }

    /**
     * Produces " (column between min and max) ". The bounds go through numericLiteral, so only
     * text that parses as a number is written into the SQL.
     */
    private void appendBetweenClause(StringBuilder queryBuilder, String column,
                                     String min, String max) {
        queryBuilder.append(" (").append(column).append(between).
                append(numericLiteral(min)).append(and).append(numericLiteral(max)).append(") ");
    }

    /**
     * A row matches when either the delta or the lead delta lies in the range. The two tests are
     * joined with or and wrapped in their own parentheses. The outer parentheses stop that or from
     * mixing with conditions the caller places around this clause.
     */
    private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta, String columnLeadDelta,
                                   String min, String max) {
        // Each bound is converted once and then written twice. A bad value therefore throws before
        // anything is appended.
        min = numericLiteral(min);
        max = numericLiteral(max);
        queryBuilder.append(" (").append(" (").append(columnDelta).append(between).
                append(min).append(and).append(max).append(") ").append(or).
                append(" (").append(columnLeadDelta).append(between).
                append(min).append(and).append(max).append(") ").append(") ");
    }

    /**
     * Writes a condition on the aggregated delta columns. The column names are formed by joining a
     * MIN or MAX prefix to the stripped delta names.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf,
                                         String deltaColumn, String leadDeltaColumn) {
        String min = numericLiteral(dvf.getMin());
        String max = numericLiteral(dvf.getMax());
        queryBuilder.append(" (");
        // Only MIN_DELTA gets the MIN prefix. Every other function takes the MAX branch, which is
        // correct only because buildBetweenClause calls this method just for MIN_DELTA and
        // MAX_DELTA.
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()))
            queryBuilder.append(" MIN").
                    append(deltaColumn.strip()).append(between).append(min).append(and).append(max).
                    append(or).
                    append(" MIN").
                    append(leadDeltaColumn.strip()).append(between).append(min).append(and).append(max);
        else
            queryBuilder.append(" MAX").
                    append(deltaColumn.strip()).append(between).append(min).append(and).append(max).
                    append(or).
                    append(" MAX").
                    append(leadDeltaColumn.strip()).append(between).append(min).append(and).append(max);
        // Closes the parenthesis opened before the branch. Both or-joined tests therefore stay one
        // unit inside the surrounding condition.
        queryBuilder.append(") ");
    }

    /**
     * Converts a bound to plain decimal text. Leading and trailing whitespace is removed first, so
     * " 1e3 " becomes "1000" and "-0.50" stays "-0.50".
     */
    private String numericLiteral(String value) {
        // Empty text, inner spaces or any non-numeric text throws NumberFormatException. A null
        // bound comes back as null, and StringBuilder.append writes it as the text null.
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }
}
