package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class BillCompanyListReportRepository implements IBillCompanyListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * This lets a lambda that reads the result set throw SQLException inside the builder chain. A
     * plain Supplier cannot declare a checked exception.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    @Override
    public List<BillListReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        // The separate bill date is suppressed when the breakdown is itself by date, even if the
        // caller asked for it. Every date check below uses this flag, not showBillDate.
        boolean showDate = showBillDate && !"date".equals(request.getDetail());

        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // This is true only for the four listed detail values. The hasLength check keeps a null
        // detail from reaching equals. When isBreakdown is false and a type filter is active, the
        // bill-cost, calculated-diff and calculated-cost detail columns are set to null.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail())
                && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The query takes these localized labels as named parameters. ResourceBundle.getString
        // throws MissingResourceException if either key is absent from the bundle.
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        return this.jdbcTemplate.query(detailQueryBuilder(request, showDate, bundle).toString(), mapParams, (resultSet, i) -> {

            // Checking getObject first keeps SQL NULL as null, because getLong would return 0
            // instead.
            String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");

            // The unit code is appended only when showUnitCode is TRUE (null counts as false) and
            // the code is non-empty. For example, "North" with code "N1" becomes "North (N1)". A
            // null name stays null.
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE")))
                name = name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;

            // These empty defaults mean that, without custom columns, every optional field is
            // built as null. numOptionalColumns guards each index in the builder.
            Object[] optionalValues = new Object[0];
            Object[] optionalDetailValues = new Object[0];
            Object[] grandTotalOptionalValues = new Object[0];
            int numOptionalColumns = 0;
            if (request.isHasCustomColumnDefinitions()) {
                // The result has only five optional slots, so any custom column definitions beyond
                // the fifth are ignored.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Object[numOptionalColumns];
                optionalDetailValues = new Object[numOptionalColumns];
                grandTotalOptionalValues = new Object[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A column whose display name contains "%" is formatted as a rate. All others
                    // are formatted as plain numbers.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    String cValue, dValue, grandTotalValue;
                    if (isRate) {
                        cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                        grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {
                        cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        dValue = resultSet.getObject(columnPlaceholderName + "DETAIL") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                        grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                    }

                    // if column value is zero, set it to null;
                    optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                    // As with the total value, a zero detail or grand-total value is blanked. An
                    // SQL NULL is already null here, because the formatted value was never
                    // produced.
                    optionalDetailValues[j] = Objects.nonNull(dValue) && resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null : dValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null : grandTotalValue;
                }
            }

            Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

            if(billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_"+alias;
                    String totalPlaceholder = "total_"+alias;

                    // Aliases containing "itemBillCount" pass an empty format argument and all
                    // other aliases pass "d". Renaming an alias can change which format applies.
                    Object detailValue = getFormattedValue(resultSet, alias, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());
                    Object columnValue = getFormattedValue(resultSet, totalPlaceholder, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());

                    dynamicDetailValues.put(alias, detailValue);
                    dynamicValues.put(alias, columnValue);
                    // Grand totals are keyed by the prefixed placeholder, for example
                    // "grand_total_x" for alias "x". The detail and total maps are keyed by the
                    // bare alias. Consumers must look values up with the matching key.
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // The value is "-" when the date is shown but missing in the row, and empty when the
            // date is not shown.
            String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
            // This is an effectively final copy for the lambda below, because name may have been
            // reassigned when the unit code was appended.
            String finalName = name;
            // Bill counts use "-1" when the column is SQL NULL, and line counts are blank whenever
            // the date is shown. The grand-total counts and costs have no null check, so getInt or
            // getDouble turns an SQL NULL into 0 and it is formatted as zero.
            return BillListReport.builder()
                    .organization(((ResultSetProcessor) () -> {
                        // Exports get the plain name. Otherwise the name is wrapped as clickable
                        // data, and when the date is shown the wrapper also carries the bill date.
                        if (Objects.nonNull(request.getExportDefinition()))
                            return finalName;
                        if (showDate)
                            return MultipleActionableData.builder().text(finalName)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "company", finalName, value, billDate)).build();
                        else
                            return ActionableData.builder().text(finalName)
                                    .values(ReportUtility.buildActionableDataValue("organization", "company", finalName, value)).build();
                    }).process())
                    .organizationId(value)
                    .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                    .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .costDetail(request.getHasTypeFilter() && !isBreakdown ? null :
                            resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemCostDetail(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCostDetail(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null :
                            resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null :
                            resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .optional1Detail(numOptionalColumns >= 1 ? optionalDetailValues[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? optionalDetailValues[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? optionalDetailValues[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? optionalDetailValues[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? optionalDetailValues[4] : null)
                    .dynamicValuesDetail(dynamicDetailValues)
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                    .billDate(((ResultSetProcessor) () -> showDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "").process().toString())
                    .lineCount(resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                    .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                    .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemCost(resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCost(resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .dynamicValues(dynamicValues)
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }
}
