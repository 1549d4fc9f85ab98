package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.stereotype.Repository;

@Repository
public class BillSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {

  /**
   * These builders are only read, either appended into other builders or turned into strings. The
   * repository is one shared Spring bean, so appending to any of them would alter every later
   * query.
   */
  private final StringBuilder between = new StringBuilder(" BETWEEN ");
  private final StringBuilder and = new StringBuilder(" AND ");
  private final StringBuilder or = new StringBuilder(" OR ");

  /**
   * Each name has a space on both sides so the indexOf presence checks match whole names only. For
   * example, " DELTABILLCOST " is not found inside " LEADDELTABILLCOST ".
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
   * Adds the name for the filter's function unless that exact text already appears anywhere in the
   * builder. Delta-type functions add the delta and lead-delta names as one string, checked in
   * that order, so both are added or neither. An unrecognised function adds nothing, and a null
   * function throws.
   */
  private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min,
      String max, String avg, String delta, String leadDelta) {
    if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
      String deltaAndLeadDelta = delta + leadDelta;
      queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
    }
  }

  /**
   * Each name is checked and added on its own, so one already present does not block the other.
   * The second check sees the first append because the chained calls run in order. Functions other
   * than MIN_DELTA and MAX_DELTA add nothing.
   */
  private void appendRangeDetailColumns(StringBuilder queryBuilder, String function, String minDelta,
      String minLeadDelta, String maxDelta, String maxLeadDelta) {
    if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
          .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
    } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
          .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
    }
  }

  /**
   * Same as appendLimitedDetailColumns, except that delta-type functions add only the delta name
   * and never the lead-delta one.
   */
  private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min,
      String max, String avg, String delta) {
    if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
    }
  }

  /**
   * Each handle method only picks the column family for buildBetweenClause; the names must stay in
   * min, max, avg, delta, lead-delta order.
   */
  private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinBillCount.toString(),
        columnMaxBillCount.toString(),
        columnAvgBillCount.toString(),
        columnDeltaBillCount.toString(),
        columnLeadDeltaBillCount.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinBillCost.toString(),
        columnMaxBillCost.toString(),
        columnAvgBillCost.toString(),
        columnDeltaBillCost.toString(),
        columnLeadDeltaBillCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinDiscountedCost.toString(),
        columnMaxDiscountedCost.toString(),
        columnAvgDiscountedCost.toString(),
        columnDeltaDiscountedCost.toString(),
        columnLeadDeltaDiscountedCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinCalculatedDiff.toString(),
        columnMaxCalculatedDiff.toString(),
        columnAvgCalculatedDiff.toString(),
        columnDeltaCalculatedDiff.toString(),
        columnLeadDeltaCalculatedDiff.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinItemBillCost.toString(),
        columnMaxItemBillCost.toString(),
        columnAvgItemBillCost.toString(),
        columnDeltaItemBillCost.toString(),
        columnLeadDeltaItemBillCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinItemDiscountedCost.toString(),
        columnMaxItemDiscountedCost.toString(),
        columnAvgItemDiscountedCost.toString(),
        columnDeltaItemDiscountedCost.toString(),
        columnLeadDeltaItemDiscountedCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  /**
   * Appends one parenthesised filter for the function to queryBuilder. It also appends the
   * matching names, each preceded by ", ", to rangeDeltaGroupByBuilder. No AND or OR is written
   * before the filter, so the caller joins successive filters. An unknown or null function leaves
   * both builders unchanged.
   */
  private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder, String columnMin,
      String columnMax, String columnAvg, String columnDelta, String columnLeadDelta,
      StringBuilder rangeDeltaGroupByBuilder) {
    // Matching through the enum values tolerates a null function, which maps to UNKNOWN and falls
    // to default. Calling getFunction().equals directly would throw instead.
    DetailFilterFunctions function =
        Arrays.stream(DetailFilterFunctions.values())
            .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
            .findFirst()
            .orElse(DetailFilterFunctions.UNKNOWN);
    // For bill cost this is ",  DELTABILLCOST ,  LEADDELTABILLCOST ". It is added to the group-by
    // text once, however many delta filters use the same column family.
    String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;

    switch (function) {
      case MIN:
        appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
        // Unlike the delta cases, this name is appended without a presence check.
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
        appendDeltaClause(
            queryBuilder,
            columnDelta,
            columnLeadDelta,
            detailValueFilters.getMin(),
            detailValueFilters.getMax());
        rangeDeltaGroupByBuilder.append(
            rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        break;
      case MIN_DELTA:
      case MAX_DELTA:
        // The filter tests the MIN- or MAX-prefixed names, while the group-by text gets the plain
        // delta pair.
        appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
        rangeDeltaGroupByBuilder.append(
            rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        break;
      default:
        break;
    }
  }

  private String numericLiteral(String value) {
    // A null bound becomes the SQL keyword NULL, so a BETWEEN using it is unknown rather than true
    // and the row does not match. Any other value is stripped and re-rendered through BigDecimal,
    // and non-numeric text throws NumberFormatException. For example, " 1.5E3 " becomes 1500 and
    // "007" becomes 7.
    return value == null ? "NULL" : new BigDecimal(value.strip()).toPlainString();
  }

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

  private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta, String columnLeadDelta,
      String min, String max) {
    // Both bounds are converted once and reused in both comparisons. With 10 and 20 for bill cost,
    // DELTABILLCOST and LEADDELTABILLCOST are each tested BETWEEN 10 AND 20 and joined by OR. The
    // outer parentheses keep that OR apart from surrounding AND terms.
    min = numericLiteral(min);
    max = numericLiteral(max);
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

  private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf,
      String deltaColumn, String leadDeltaColumn) {
    String min = numericLiteral(dvf.getMin());
    String max = numericLiteral(dvf.getMax());
    // The outer parenthesis groups the OR, because AND binds tighter than OR in SQL and the
    // surrounding filters may be ANDed.
    queryBuilder.append(" (");
    if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
      // strip() removes the padding so the prefix joins the name: " MIN" + "DELTABILLCOST" gives "
      // MINDELTABILLCOST". With bounds 5 and 10 this produces ( MINDELTABILLCOST BETWEEN 5 AND 10
      // OR MINLEADDELTABILLCOST BETWEEN 5 AND 10).
      queryBuilder.append(" MIN")
          .append(deltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max)
          .append(or)
          .append(" MIN")
          .append(leadDeltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max);
    } else {
      // Any function other than MIN_DELTA lands here; buildBetweenClause calls this only for
      // MIN_DELTA and MAX_DELTA.
      queryBuilder.append(" MAX")
          .append(deltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max)
          .append(or)
          .append(" MAX")
          .append(leadDeltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max);
    }
    queryBuilder.append(") ");
  }

  // Appends the ORDER BY clause for the requested sort key; a leading "-" in the request's sort means descending.
  private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
    // tempSort picks the column and is matched exactly, and a null tempSort throws. The direction
    // comes from a leading "-" on request.getSort(), which must be non-null. SITENAME, then
    // BILLDATE when showDate is set, break ties; they carry no direction and so sort ascending.
    switch (tempSort) {
      case "organization":
        result
            .append(" ORDER BY SITENAME ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "lineCount":
        result
            .append(" ORDER BY LINECOUNT ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "billCount":
        result
            .append(" ORDER BY BILLCOUNT ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "billDate":
        // Without the date column, a billDate sort falls back to SITENAME but keeps the requested
        // direction. The default branch, by contrast, is always ascending.
        if(showDate) {
          result
              .append(" ORDER BY BILLDATE ")
              .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
              .append(",SITENAME ");
        } else {
          result
              .append(" ORDER BY SITENAME ")
              .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        }
        break;
      case "cost":
        result
            .append(" ORDER BY BILLCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "calculatedCost":
        result
            .append(" ORDER BY DISCOUNTEDCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "calculatedDiff":
        result
            .append(" ORDER BY CALCULATEDDIFF ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "itemCost":
        result
            .append(" ORDER BY ITEMBILLCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "itemDiscountedCost":
        result
            .append(" ORDER BY ITEMDISCOUNTEDCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      default:
        // Keys optional1 to optional5 sort only when the request defines a column with that
        // placeholder name. Otherwise the key is tried against the bill item type aliases, and
        // failing that the SITENAME default is used.
        if (request.isHasCustomColumnDefinitions()) {
          if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
            // The direction literals carry a leading space here because the column name has none.
            // In the fixed cases above, the column literal ends with a space instead.
            result
                .append(" ORDER BY ")
                .append("optional1")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
            result
                .append(" ORDER BY ")
                .append("optional2")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
            result
                .append(" ORDER BY ")
                .append("optional3")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
            result
                .append(" ORDER BY ")
                .append("optional4")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
            result
                .append(" ORDER BY ")
                .append("optional5")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if (request.getBillItemTypeFilter() != null) {
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            // The first alias equal to tempSort wins; break leaves only this loop, not the switch.
            for (String alias : billItemTypeFilter.getAliases()) {
              if (alias.equals(tempSort)) {
                result
                    .append(" ORDER BY ")
                    .append(alias)
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                    .append(",SITENAME ")
                    .append(showDate ? ",BILLDATE " : "");
                break;
              }
            }
            // The default is added only when no ORDER BY text exists yet. The check scans the
            // whole builder, so ORDER BY text written before this method was called also
            // suppresses it.
            result
                .append(result.indexOf("ORDER BY") < 0 ?
                    " ORDER BY SITENAME ASC".concat(showDate ? ",BILLDATE " : "") :
                    "");
          } else {
            result
                .append(" ORDER BY SITENAME ASC")
                .append(showDate ? ",BILLDATE " : "");
          }
        } else if (request.getBillItemTypeFilter() != null) {
          // Same alias lookup as above, reached when the request has no custom column definitions.
          BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
          for (String alias : billItemTypeFilter.getAliases()) {
            if (alias.equals(tempSort)) {
              result
                  .append(" ORDER BY ")
                  .append(alias)
                  .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                  .append(",SITENAME ")
                  .append(showDate ? ",BILLDATE " : "");
              break;
            }
          }
          result
              .append(result.indexOf("ORDER BY") < 0 ?
                  " ORDER BY SITENAME ASC".concat(showDate ? ",BILLDATE " : "") :
                  "");
        } else {
          result
              .append(" ORDER BY SITENAME ASC")
              .append(showDate ? ",BILLDATE " : "");
        }
        break;
    }
  }

}
