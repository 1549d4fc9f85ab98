package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Each result row becomes one BillListReport, and every row also carries the report-wide
 * GRANDTOTAL columns, so any row can supply the totals.
 */
@Repository
public class BillDepartmentListReportRepository implements IBillDepartmentListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;


    @Override
    public List<BillListReport> getBillList(BillListReportRequest request, boolean showBillDate) {
        // No named parameters are bound, so the text from listQueryBuilder must already hold every
        // value the query needs.
        return jdbcTemplate.query(listQueryBuilder(request, showBillDate).toString(), new MapSqlParameterSource(), (resultSet, i) -> {
            String name;
            Long id;
            name = (resultSet.getObject("DEPARTMENTNAME") == null) ? null : resultSet.getString("DEPARTMENTNAME");
            // A missing department id becomes 0, and that 0 is what goes into the actionable link
            // values built below.
            id = (resultSet.getObject("DEPARTMENTID") == null) ? 0L : resultSet.getLong("DEPARTMENTID");

            // The code suffix is added only when the flag is set and the code is non-empty. For
            // example, "Sales" with code "S1" becomes "Sales (S1)". A null name stays null.
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))) {
                name = name != null ? name.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null;
            }

            /* optional column values */
            Object[] optionalValues = {}, grandTotalOptionalValues = {};
            int numOptionalColumns = 0;
            if (request.isHasCustomColumnDefinitions()) {
                // The cap of 5 matches the optional1..optional5 and grandTotalOptional1..5 slots
                // on the builder. Definitions past the fifth are ignored.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Object[numOptionalColumns];
                grandTotalOptionalValues = new Object[numOptionalColumns];

                /*
                    Filling optional columns data
                 */
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A column whose display name contains "%" is formatted as a rate, while all
                    // others go through the plain floating point formatter.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    String cValue;
                    String grandTotalValue;
                    if (isRate) {
                        cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {
                        cValue = (resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                        grandTotalValue = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                    }
                    // A value that is exactly zero is stored as null, so the cell shows empty
                    // rather than, say, "0.00". The same applies to the grand total on the next
                    // line.
                    optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0.0 ? null : cValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0 ? null : grandTotalValue;
                }
            }
            /*
                dynamicValues: bill item type columns and their grand totals.
             */
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            // LinkedHashMap keeps the columns in the order the filter lists its aliases.
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    // The grand total for alias "x" is read from column "grand_total_x" and stored
                    // under that same key.
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    // Aliases containing "itemBillCount" get an empty format argument and all
                    // other aliases get "d".
                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());

                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }
            // A null date shows as "-" when dates are shown. When they are not shown the value is
            // "", and the date-range link is never built.
            final String billDate = showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
            final String finalName = name;
            // Null handling differs by field: LINECOUNT becomes "", BILLCOUNT becomes "-1", costs
            // become null, and a zero CALCULATEDDIFF becomes null. Grand totals are read with
            // getInt or getDouble, so an SQL NULL there formats as zero.
            return BillListReport.builder()
                    .organization(((ResultSetProcessor) () -> {
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return finalName;
                        } else if (showBillDate) {
                            return MultipleActionableData.builder().text(finalName).values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "department", finalName, id, billDate)).build();
                        }
                        return ActionableData.builder().text(finalName).values(ReportUtility.buildActionableDataValue("organization", "department", finalName, id)).build();
                    }).process())
                    .organizationId(id)
                    .lineCount(resultSet.getObject("LINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") != null && !resultSet.getObject("CALCULATEDDIFF").equals(0d) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()) : null)
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .billDate(((ResultSetProcessor) () -> {
                        // This must stay in step with billDate above.
                        if (showBillDate) return resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE");
                        else return "";
                    }).process().toString())
                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .dynamicValues(dynamicValues)
                    .rCount(resultSet.getLong("RCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                    .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    /**
     * The ResultSet getters throw SQLException, which Supplier cannot throw. This interface lets
     * the inline lambdas call them inside the row mapper.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }
}
