package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.stereotype.Repository;

@Repository
public class BillCompanyListReportRepository
        implements IBillCompanyListReportRepository, LoggerSupport
{
    /**
     * These builders are only ever read and appended into other builders; none is modified here.
     * The surrounding spaces let fragments be joined with no extra separators.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");

    /**
     * Column names carry a leading and trailing space so that indexOf matches whole tokens only.
     * For example, " DELTABILLCOST " is not found inside " LEADDELTABILLCOST ", although
     * DELTABILLCOST is a substring of it.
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

    private void appendLimitedDetailColumns(StringBuilder builder,
            DetailValueFilters detailValueFilters,
            String min,
            String max,
            String avg,
            String delta,
            String leadDelta)
    {
        // A column is appended only if it is not already present, so repeated filters on the same
        // function add it once. A function outside these five adds nothing.
        if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
        {
            builder.append((builder.indexOf(min) == -1) ? min : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
        {
            builder.append((builder.indexOf(max) == -1) ? max : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
        {
            builder.append((builder.indexOf(avg) == -1) ? avg : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
        {
            // The delta and lead-delta columns are checked and appended as one contiguous pair. A
            // lone delta column already present does not stop the pair from being added.
            String deltaAndLeadDelta = delta + leadDelta;
            builder.append((builder.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
        }
    }

    private void appendRangeDetailColumns(StringBuilder builder, String deltaFunction,
            String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta)
    {
        if(deltaFunction.equals(DetailFilterFunctions.MIN_DELTA.getValue()))
        {
            // The second indexOf runs after the first append has happened, so each column is
            // checked against the builder's current contents. Functions other than MIN_DELTA and
            // MAX_DELTA append nothing.
            builder.append((builder.indexOf(minDelta) == -1) ? minDelta : "")
                    .append((builder.indexOf(minLeadDelta) == -1) ? minLeadDelta : "");
        }
        else if(deltaFunction.equals(DetailFilterFunctions.MAX_DELTA.getValue()))
        {
            builder.append((builder.indexOf(maxDelta) == -1) ? maxDelta : "")
                    .append((builder.indexOf(maxLeadDelta) == -1) ? maxLeadDelta : "");
        }
    }

    private void setDetailColumns(StringBuilder builder,
            DetailValueFilters detailValueFilters,
            String min,
            String max,
            String avg,
            String delta)
    {
        if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
        {
            builder.append((builder.indexOf(min) == -1) ? min : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
        {
            builder.append((builder.indexOf(max) == -1) ? max : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
        {
            builder.append((builder.indexOf(avg) == -1) ? avg : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
        {
            // Unlike appendLimitedDetailColumns, only the delta column is added here, never the
            // lead delta.
            builder.append((builder.indexOf(delta) == -1) ? delta : "");
        }
    }

    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinBillCount.toString(), this.columnMaxBillCount.toString(),
                this.columnAvgBillCount.toString(), this.columnDeltaBillCount.toString(),
                this.columnLeadDeltaBillCount.toString(), groupByBuilder);
    }

    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinBillCost.toString(), this.columnMaxBillCost.toString(),
                this.columnAvgBillCost.toString(), this.columnDeltaBillCost.toString(),
                this.columnLeadDeltaBillCost.toString(), groupByBuilder);
    }

    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinDiscountedCost.toString(), this.columnMaxDiscountedCost.toString(),
                this.columnAvgDiscountedCost.toString(), this.columnDeltaDiscountedCost.toString(),
                this.columnLeadDeltaDiscountedCost.toString(), groupByBuilder);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinCalculatedDiff.toString(), this.columnMaxCalculatedDiff.toString(),
                this.columnAvgCalculatedDiff.toString(), this.columnDeltaCalculatedDiff.toString(),
                this.columnLeadDeltaCalculatedDiff.toString(), groupByBuilder);
    }

    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinItemBillCost.toString(), this.columnMaxItemBillCost.toString(),
                this.columnAvgItemBillCost.toString(), this.columnDeltaItemBillCost.toString(),
                this.columnLeadDeltaItemBillCost.toString(), groupByBuilder);
    }

    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinItemDiscountedCost.toString(), this.columnMaxItemDiscountedCost.toString(),
                this.columnAvgItemDiscountedCost.toString(), this.columnDeltaItemDiscountedCost.toString(),
                this.columnLeadDeltaItemDiscountedCost.toString(), groupByBuilder);
    }

    private void buildBetweenClause(DetailValueFilters detailValueFilters,
            StringBuilder baseBuilder, String minColumnName, String maxColumnName,
            String avgColumnName, String deltaColumnName, String leadDeltaColumnName,
            StringBuilder groupByBuilder)
    {
        // A function string that matches no enum value maps to UNKNOWN, which leaves both builders
        // untouched.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(func -> func.getValue().equals(detailValueFilters.getFunction()))
                .findFirst().orElse(DetailFilterFunctions.UNKNOWN);

        // Both names are already padded, so the pair looks like ",  DELTABILLCOST ,
        // LEADDELTABILLCOST ". Dedupe finds it only if both columns were appended together in this
        // order.
        String deltaAndLeadDelta = ", " + deltaColumnName + ", " + leadDeltaColumnName;

        switch (function)
        {
            case MIN:
                // The clause is appended bare and parenthesised, with no AND or OR before it;
                // joining several clauses is left to the caller.
                appendBetweenClause(baseBuilder, minColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                // Each GROUP BY entry starts with ", ", so groupByBuilder must already hold at
                // least one column.
                groupByBuilder.append(", ").append(minColumnName);
                break;
            case MAX:
                appendBetweenClause(baseBuilder, maxColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                groupByBuilder.append(", ").append(maxColumnName);
                break;
            case AVERAGE:
                appendBetweenClause(baseBuilder, avgColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                groupByBuilder.append(", ").append(avgColumnName);
                break;
            case DELTA:
                appendDeltaClause(baseBuilder, deltaColumnName, leadDeltaColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                // The delta pair is added to GROUP BY at most once, even when several delta
                // filters target the same measure. MIN, MAX and AVERAGE above append their column
                // on every call without that check.
                groupByBuilder.append((groupByBuilder.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
                break;
            // MIN_DELTA and MAX_DELTA share this path; appendMinMaxDeltaClause chooses the MIN or
            // MAX prefix.
            case MIN_DELTA:
            case MAX_DELTA:
                appendMinMaxDeltaClause(baseBuilder, detailValueFilters, deltaColumnName, leadDeltaColumnName);
                groupByBuilder.append((groupByBuilder.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
                break;
            default:
                // UNKNOWN function type - do nothing
                break;
        }
    }

    private String numericLiteral(String value)
    {
        // A missing bound becomes the SQL NULL keyword, e.g. "BETWEEN null AND 5".
        if (value == null)
            return "null";
        // strip() drops surrounding whitespace, and BigDecimal throws NumberFormatException on
        // non-numeric text, so only a number reaches the SQL. toPlainString avoids exponent form:
        // "1E+3" gives "1000", and " 12.50 " gives "12.50".
        return new BigDecimal(value.strip()).toPlainString();
    }

    private void appendBetweenClause(StringBuilder builder, String column, String min, String max)
    {
        min = numericLiteral(min);
        max = numericLiteral(max);
        builder.append(" (").append(column).append(this.between).append(min).append(this.and).append(max).append(") ");
    }

    private void appendDeltaClause(StringBuilder builder, String deltaColumn, String leadDeltaColumn, String min, String max)
    {
        min = numericLiteral(min);
        max = numericLiteral(max);
        // A row matches when either the delta or the lead delta lies in the range. Both
        // comparisons use the same bounds.
        builder.append(" (")
                .append(" (").append(deltaColumn).append(this.between).append(min).append(this.and).append(max).append(") ")
                .append(this.or)
                .append(" (").append(leadDeltaColumn).append(this.between).append(min).append(this.and).append(max).append(") ")
                .append(") ");
    }

    private void appendMinMaxDeltaClause(StringBuilder builder, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn)
    {
        String min = numericLiteral(dvf.getMin());
        String max = numericLiteral(dvf.getMax());

        builder.append(" (");

        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()))
        {
            // The padded column name is stripped before the prefix is added. So " DELTABILLCOST "
            // becomes "MINDELTABILLCOST", and the clause reads "MINDELTABILLCOST BETWEEN 1 AND 5
            // OR MINLEADDELTABILLCOST BETWEEN 1 AND 5". The outer parentheses keep the OR grouped.
            builder.append(" MIN").append(deltaColumn.strip()).append(this.between).append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MIN").append(leadDeltaColumn.strip()).append(this.between).append(min).append(this.and).append(max);
        }
        else
        {
            // Any function other than MIN_DELTA takes this branch, so MAX_DELTA relies on the
            // caller having filtered the function first.
            builder.append(" MAX").append(deltaColumn.strip()).append(this.between).append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MAX").append(leadDeltaColumn.strip()).append(this.between).append(min).append(this.and).append(max);
        }

        builder.append(") ");
    }

    private void sort(BillListReportRequest request, StringBuilder base, String sort, boolean hasOrdinafullDateFilter)
    {
        // sort must not be null, since a switch on a null String throws NullPointerException.
        // Direction always comes from request.getSort() starting with "-", not from this key.
        switch (sort)
        {
            case "organization":
                // Company name is the primary key here, so it is not repeated as a tiebreaker.
                base.append(" ORDER BY COMPANYNAME ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "lineCount":
                // COMPANYNAME breaks ties, and BILLDATE is appended only when there is a date
                // filter.
                base.append(" ORDER BY LINECOUNT ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "billCount":
                base.append(" ORDER BY BILLCOUNT ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "billDate":
                // Without a date filter there is no BILLDATE to order by, so ordering falls back
                // to company name, still honouring the requested direction.
                if (hasOrdinafullDateFilter)
                    base.append(" ORDER BY BILLDATE ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                            .append(",COMPANYNAME ");
                else
                    base.append(" ORDER BY COMPANYNAME ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
                break;
            case "cost":
                base.append(" ORDER BY BILLCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "calculatedCost":
                base.append(" ORDER BY DISCOUNTEDCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "calculatedDiff":
                base.append(" ORDER BY CALCULATEDDIFF ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "itemCost":
                base.append(" ORDER BY ITEMBILLCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "itemDiscountedCost":
                base.append(" ORDER BY ITEMDISCOUNTEDCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            default:
                if (request.isHasCustomColumnDefinitions())
                {
                    // An optional column is sortable only when a custom column definition declares
                    // that placeholder. Otherwise the key falls through to the bill item aliases.
                    // The direction carries its own leading space because the literal column name
                    // has none.
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional1")))
                        base.append(" ORDER BY ").append("optional1").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional2")))
                        base.append(" ORDER BY ").append("optional2").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional3")))
                        base.append(" ORDER BY ").append("optional3").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional4")))
                        base.append(" ORDER BY ").append("optional4").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional5")))
                        base.append(" ORDER BY ").append("optional5").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if (request.getBillItemTypeFilter() != null)
                    {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        // Only the first alias equal to the key is used.
                        for (String alias : billItemTypeFilter.getAliases())
                        {
                            if (alias.equals(sort))
                            {
                                base.append(" ORDER BY ").append(alias).append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                                break;
                            }
                        }
                        // This check scans all of base, not just what this call added, so an ORDER
                        // BY written earlier in the query also stops the default from being
                        // appended. When no alias matched, the result is the company-name order,
                        // always ascending.
                        base.append((base.indexOf("ORDER BY") < 0) ? " ORDER BY COMPANYNAME ASC".concat((hasOrdinafullDateFilter ? ",BILLDATE " : "")) : "");
                    }
                    else
                        base.append(" ORDER BY COMPANYNAME ASC").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                }
                else if (request.getBillItemTypeFilter() != null)
                {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases())
                    {
                        if (alias.equals(sort))
                        {
                            base.append(" ORDER BY ").append(alias).append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                    .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                            break;
                        }
                    }
                    base.append((base.indexOf("ORDER BY") < 0) ? " ORDER BY COMPANYNAME ASC".concat((hasOrdinafullDateFilter ? ",BILLDATE " : "")) : "");
                }
                else
                    base.append(" ORDER BY COMPANYNAME ASC").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
        }
    }
}
