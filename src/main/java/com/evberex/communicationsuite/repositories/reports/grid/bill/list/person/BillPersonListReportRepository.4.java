package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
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

@Repository
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Lets a block that may throw SQLException run inline inside the builder chain. The row mapper
     * is allowed to throw it, and a plain Supplier is not. Each lambda is cast to this type and
     * its process() is called at once.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    @Override
    public List<BillListPersonReport> getBillList(ResourceBundle bundle,
                                                  BillListReportRequest request, boolean showBillDate) {

        // The generated SQL has no named parameters, so the parameter source is empty. Each result
        // row becomes one BillListPersonReport.
        return jdbcTemplate.query(queryBuilder(request, bundle, showBillDate).toString(),
                new MapSqlParameterSource(),
                (resultSet, rowNum) -> {
                    // getObject is checked first because getLong/getString would turn SQL NULL
                    // into 0 or null inconsistently. This keeps a missing value as null.
                    String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
                    Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");
                    // Empty arrays when there are no custom columns. numOptionalColumns then stays
                    // 0, so optional1..5 and grandTotalOptional1..5 are all null.
                    Object[] optionalValues = new Object[0];
                    Object[] grandTotalOptionalValues = new Object[0];

                    int numOptionalColumns = 0;
                    if (request.isHasCustomColumnDefinitions()) {
                        // At most five custom columns are mapped, because the report has only
                        // optional1..optional5. Definitions past the fifth are ignored.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            // A column whose display name contains "%" is treated as a rate and
                            // formatted by formatRateValue instead of as a plain number.
                            boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            String cValue;
                            String grandTotalValue;

                            if (isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                // Each custom column has a grand-total twin whose name is the
                                // placeholder prefixed with "GRANDTOTAL". For example, "OPT1"
                                // pairs with "GRANDTOTALOPT1".
                                grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                            }

                            // A formatted value whose underlying number is 0 is stored as null, so
                            // zero cells show as empty. A null column is already null and skips
                            // this test.
                            optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                            grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null : grandTotalValue;
                        }
                    }
                    // LinkedHashMap keeps the aliases in the filter's order, so dynamic columns
                    // come out in that order.
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    if (billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {
                            // Grand totals for dynamic columns use the alias with a "grand_total_"
                            // prefix, both as the column name and as the map key. For example,
                            // alias "a1" reads "grand_total_a1".
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // Aliases containing "itemBillCount" pass an empty format code; every
                            // other alias passes "d".
                            Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    String gsmNo = resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO");
                    // BILLDATE is read only when showBillDate is set. A null date becomes "-", and
                    // when the date is not shown the field is "".
                    String billDate = showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";

                    // The fixed grand-total columns are read on every row with getInt/getDouble
                    // and no null check. A SQL NULL there comes out as "0" or as a formatted 0.0.
                    return BillListPersonReport
                            .builder()
                            .firstName(((ResultSetProcessor) () -> {
                                // With an export definition the raw name is returned. Otherwise it
                                // is wrapped as actionable data that points to the
                                // organization/user target for this row's USERID.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return name;
                                }
                                // When bill dates are shown, the link also carries billDate
                                // through the custom-range variant.
                                if (showBillDate) {
                                    return MultipleActionableData
                                            .builder()
                                            .text(name)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "user", name, value, billDate))
                                            .build();
                                } else {
                                    return ActionableData
                                            .builder()
                                            .text(name)
                                            .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                                            .build();
                                }
                            }).process())
                            .organizationId(value)
                            .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                            .gsmNo(((ResultSetProcessor) () -> {
                                // Same rule as firstName: exports get the bare GSM number, while
                                // other requests get actionable data pointing to the gsm-line
                                // target.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return gsmNo;
                                }
                                // The bill-date variant adds billDate to the gsm-line link.
                                if (showBillDate) {
                                    return MultipleActionableData
                                            .builder()
                                            .text(gsmNo)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("gsm-line", "gsmNo", gsmNo, billDate))
                                            .build();
                                } else {
                                    return ActionableData
                                            .builder()
                                            .text(gsmNo)
                                            .values(ReportUtility.buildActionableDataValue("gsm-line", "gsmNo", gsmNo))
                                            .build();
                                }
                            }).process())
                            .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                            .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                            .billDate(billDate)
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .dynamicValues(dynamicValues)
                            .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                            .domesticCostLimit(resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .billCount(resultSet.getString("BILLCOUNT"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                });
    }

}
