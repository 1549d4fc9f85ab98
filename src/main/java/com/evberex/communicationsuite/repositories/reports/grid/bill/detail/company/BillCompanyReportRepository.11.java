package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.stereotype.Repository;

// Column-name builders and helpers that append detail filter clauses (min, max, average, delta) to a query.
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

    /**
     * Every name has a space on each side so the indexOf checks below match whole names only. For
     * example, " DELTABILLCOST " is not found inside " LEADDELTABILLCOST ", but "DELTABILLCOST"
     * would be.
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

    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    private final StringBuilder columnMaxInterCompany= new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");

    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");
    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");

    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");
    private void appendLimitedDetailColumns(StringBuilder queryBuilder,
                                            DetailValueFilters detailValueFilters,
                                            String min,
                                            String max,
                                            String avg,
                                            String delta,
                                            String leadDelta) {
        // Appends only the column for the chosen function, and only when that padded name is not
        // already anywhere in queryBuilder. A function matching none of the branches appends
        // nothing.
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {

            // The delta family adds both names as one string, and the presence check runs on that
            // joined text, e.g. " DELTABILLCOST  LEADDELTABILLCOST ". A delta name already present
            // on its own therefore does not stop the pair being appended.
            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }
    /**
     * Only MIN_DELTA and MAX_DELTA add anything here. Each name is checked and appended on its
     * own.
     */
    private void appendRangeDetailColumns(StringBuilder queryBuilder,
                                          String function,
                                          String minDelta,
                                          String minLeadDelta,
                                          String maxDelta,
                                          String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            // The second indexOf is evaluated after the first append has run, so it sees the name
            // just added.
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }

    /**
     * Same selection as appendLimitedDetailColumns, except that the delta family adds only the
     * delta column, without the lead-delta column.
     */
    private void setDetailColumns(StringBuilder queryBuilder,
                                  DetailValueFilters detailValueFilters,
                                  String min,
                                  String max,
                                  String avg,
                                  String delta) {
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
    /**
     * Each handle method passes one metric's five column names to buildBetweenClause. The
     * condition goes to queryBuilder and the matching columns to rangeDeltaGroupByBuilder.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters,
                                             StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinBillCount.toString(),
                this.columnMaxBillCount.toString(),
                this.columnAvgBillCount.toString(),
                this.columnDeltaBillCount.toString(),
                this.columnLeadDeltaBillCount.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleCostDetailClause(DetailValueFilters detailValueFilters,
                                        StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinBillCost.toString(),
                this.columnMaxBillCost.toString(),
                this.columnAvgBillCost.toString(),
                this.columnDeltaBillCost.toString(),
                this.columnLeadDeltaBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters,
                                                  StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDiscountedCost.toString(),
                this.columnMaxDiscountedCost.toString(),
                this.columnAvgDiscountedCost.toString(),
                this.columnDeltaDiscountedCost.toString(),
                this.columnLeadDeltaDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters,
                                                  StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinCalculatedDiff.toString(),
                this.columnMaxCalculatedDiff.toString(),
                this.columnAvgCalculatedDiff.toString(),
                this.columnDeltaCalculatedDiff.toString(),
                this.columnLeadDeltaCalculatedDiff.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleInterCompanyDetailClause(DetailValueFilters detailValueFilters,
                                                StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinInterCompany.toString(),
                this.columnMaxInterCompany.toString(),
                this.columnAvgInterCompany.toString(),
                this.columnDeltaInterCompany.toString(),
                this.columnLeadDeltaInterCompany.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleDomesticCallDetailClause(DetailValueFilters detailValueFilters,
                                                StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDomesticCall.toString(),
                this.columnMaxDomesticCall.toString(),
                this.columnAvgDomesticCall.toString(),
                this.columnDeltaDomesticCall.toString(),
                this.columnLeadDeltaDomesticCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters,
                                            StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinItemBillCost.toString(),
                this.columnMaxItemBillCost.toString(),
                this.columnAvgItemBillCost.toString(),
                this.columnDeltaItemBillCost.toString(),
                this.columnLeadDeltaItemBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters,
                                                      StringBuilder queryBuilder,
                                                      StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinItemDiscountedCost.toString(),
                this.columnMaxItemDiscountedCost.toString(),
                this.columnAvgItemDiscountedCost.toString(),
                this.columnDeltaItemDiscountedCost.toString(),
                this.columnLeadDeltaItemDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleDomesticSmsDetailClause(DetailValueFilters detailValueFilters,
                                               StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDomesticSms.toString(),
                this.columnMaxDomesticSms.toString(),
                this.columnAvgDomesticSms.toString(),
                this.columnDeltaDomesticSms.toString(),
                this.columnLeadDeltaDomesticSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleDomesticInternetDetailClause(DetailValueFilters detailValueFilters,
                                                    StringBuilder queryBuilder,
                                                    StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDomesticInternet.toString(),
                this.columnMaxDomesticInternet.toString(),
                this.columnAvgDomesticInternet.toString(),
                this.columnDeltaDomesticInternet.toString(),
                this.columnLeadDeltaDomesticInternet.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleRoamingCallDetailClause(DetailValueFilters detailValueFilters,
                                               StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinRoamingCall.toString(),
                this.columnMaxRoamingCall.toString(),
                this.columnAvgRoamingCall.toString(),
                this.columnDeltaRoamingCall.toString(),
                this.columnLeadDeltaRoamingCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleRoamingSmsDetailClause(DetailValueFilters detailValueFilters,
                                              StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinRoamingSms.toString(),
                this.columnMaxRoamingSms.toString(),
                this.columnAvgRoamingSms.toString(),
                this.columnDeltaRoamingSms.toString(),
                this.columnLeadDeltaRoamingSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleRoamingInternetDetailClause(DetailValueFilters detailValueFilters,
                                                   StringBuilder queryBuilder,
                                                   StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinRoamingInternet.toString(),
                this.columnMaxRoamingInternet.toString(),
                this.columnAvgRoamingInternet.toString(),
                this.columnDeltaRoamingInternet.toString(),
                this.columnLeadDeltaRoamingInternet.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleAbroadCallDetailClause(DetailValueFilters detailValueFilters,
                                              StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinAbroadCall.toString(),
                this.columnMaxAbroadCall.toString(),
                this.columnAvgAbroadCall.toString(),
                this.columnDeltaAbroadCall.toString(),
                this.columnLeadDeltaAbroadCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleAbroadSmsDetailClause(DetailValueFilters detailValueFilters,
                                             StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinAbroadSms.toString(),
                this.columnMaxAbroadSms.toString(),
                this.columnAvgAbroadSms.toString(),
                this.columnDeltaAbroadSms.toString(),
                this.columnLeadDeltaAbroadSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Appends one condition for the filter's function to queryBuilder, and the columns that
     * condition relies on to rangeDeltaGroupByBuilder. For every recognised function, the filter's
     * min and max must parse as numbers (see numericLiteral).
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters,
                                    StringBuilder queryBuilder,
                                    String columnMin,
                                    String columnMax,
                                    String columnAvg,
                                    String columnDelta,
                                    String columnLeadDelta,
                                    StringBuilder rangeDeltaGroupByBuilder) {
        // Maps the function text to its constant by value, and the first declared match wins. Text
        // that matches no value becomes UNKNOWN, which reaches the default branch and appends
        // nothing to either builder.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst()
                .orElse(DetailFilterFunctions.UNKNOWN);
        // Fragment for the delta pair with its commas, e.g. ",  DELTABILLCOST ,  LEADDELTABILLCOST
        // " (the padding doubles the spaces). The indexOf check on it means DELTA, MIN_DELTA and
        // MAX_DELTA filters on the same metric add the pair to rangeDeltaGroupByBuilder only once.
        String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;
        switch (function) {
            // MIN, MAX and AVERAGE append their column to rangeDeltaGroupByBuilder without a
            // presence check, so two such filters on the same column list it twice.
            case MIN:
                this.appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
                // Each entry is written with a leading comma separator.
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
                break;
            case MAX:
                this.appendBetweenClause(queryBuilder, columnMax, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
                break;
            case AVERAGE:
                this.appendBetweenClause(queryBuilder, columnAvg, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
                break;
            case DELTA:
                // DELTA tests the delta column and the lead-delta column against the same bounds.
                this.appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            case MIN_DELTA:
            // MIN_DELTA and MAX_DELTA share one branch, and appendMinMaxDeltaClause picks the
            // prefix itself. rangeDeltaGroupByBuilder still gets the plain delta and lead-delta
            // names, not the MIN- or MAX-prefixed ones.
            case MAX_DELTA:
                this.appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            default:
                break;
        }
    }

    /**
     * Converts user text into a plain decimal, so only digits, an optional minus sign and a
     * decimal point reach the query. Surrounding whitespace is trimmed and exponents are expanded:
     * "1.5E+3" becomes "1500" and "-2e-2" becomes "-0.02". Empty or non-numeric text throws
     * NumberFormatException, and null throws NullPointerException.
     */
    private static String numericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    private void appendBetweenClause(StringBuilder queryBuilder,
                                     String column,
                                     String min,
                                     String max) {
        // Bounds are parsed while the clause is being appended. If one fails to parse, the text
        // appended before it stays in queryBuilder.
        queryBuilder.append(" (")
                .append(column)
                .append(between)
                .append(numericLiteral(min))
                .append(and)
                .append(numericLiteral(max))
                .append(") ");
    }

    private void appendDeltaClause(StringBuilder queryBuilder,
                                   String columnDelta,
                                   String columnLeadDelta,
                                   String min,
                                   String max) {
        // Both bounds are parsed before anything is appended, so a bad value throws with
        // queryBuilder unchanged.
        String minValue = numericLiteral(min);
        String maxValue = numericLiteral(max);
        // Matches when either the delta column or the lead-delta column falls in the same min..max
        // range. The outer parentheses keep the two alternatives together as one condition next to
        // whatever queryBuilder already holds.
        queryBuilder.append(" (")
                .append(" (")
                .append(columnDelta)
                .append(between)
                .append(minValue)
                .append(and)
                .append(maxValue)
                .append(") ")
                .append(or)
                .append(" (")
                .append(columnLeadDelta)
                .append(between)
                .append(minValue)
                .append(and)
                .append(maxValue)
                .append(") ")
                .append(") ");
    }

    /**
     * Builds the same either-column range test as appendDeltaClause, but against names prefixed
     * with MIN or MAX. Any function other than MIN_DELTA takes the MAX branch. buildBetweenClause
     * calls this only for MIN_DELTA and MAX_DELTA.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder,
                                         DetailValueFilters dvf,
                                         String deltaColumn, String leadDeltaColumn) {
        // Both bounds are parsed before the opening parenthesis, so a bad value throws with
        // queryBuilder unchanged.
        String minValue = numericLiteral(dvf.getMin());
        String maxValue = numericLiteral(dvf.getMax());
        // Unlike appendDeltaClause, the two range tests are not parenthesised one by one; this
        // single pair of parentheses groups them.
        queryBuilder.append(" (");

        // strip removes the padding so the prefix joins the name: " MIN" plus " DELTABILLCOST "
        // gives " MINDELTABILLCOST". The leading space of " MIN" separates it from the text before
        // it.
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()))
            queryBuilder.append(" MIN")
                    .append(deltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue)
                    .append(or)
                    .append(" MIN")
                    .append(leadDeltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue);
        else
            queryBuilder.append(" MAX")
                    .append(deltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue)
                    .append(or)
                    .append(" MAX")
                    .append(leadDeltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue);

        // Closes the group opened before the branch.
        queryBuilder.append(") ");
    }

}
