package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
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
public class BillDepartmentListReportRepository implements IBillDepartmentListReportRepository, LoggerSupport {
    private NamedParameterJdbcTemplate jdbcTemplate;
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");
    private final StringBuilder leftJoinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    private final StringBuilder outerCountSelect = new StringBuilder(" WITH DATA AS( SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");
    private final StringBuilder fromData = new StringBuilder(" FROM DATA ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    @Override
    public List<BillListReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        boolean showDate = showBillDate && !("date".equals(request.getDetail()));
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount",bundle.getString("Bulk_discount"));
        return jdbcTemplate.query(
                detailQueryBuilder(request, showDate, bundle).toString(),
                mapParams,
                (resultSet, rowNum) -> {
                    String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
                    Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))) {
                        name = (name != null ? name.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null);
                    }

                    Object[] optionalValues = new Object[]{};

                    Object[] optionalDetailValues = new Object[]{};

                    Object[] grandTotalOptionalValues = new Object[]{};
                    int numOptionalColumns = 0;

                    if(request.isHasCustomColumnDefinitions()) {
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        optionalDetailValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];
                        for(int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            String cValue, dValue, grandTotalValue;

                            if(isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                                grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                                dValue = resultSet.getObject(columnPlaceholderName + "DETAIL") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                            }

                            optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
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
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            String totalPlaceholder = "total_" + alias;
                            Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            dynamicDetailValues.put(alias, detailValue);
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
                    String finalName = name;
                    return BillListReport
                            .builder()
                            .organization(
                                    ((ResultSetProcessor) () -> {
                                        if (Objects.nonNull(request.getExportDefinition())) {
                                            return finalName;
                                        }
                                        if (showDate) {
                                            return MultipleActionableData
                                                .builder()
                                                .text(finalName)
                                                .values(
                                                    ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "department", finalName, value, billDate)
                                                )
                                                .build();
                                        } else {
                                            return ActionableData
                                                .builder()
                                                .text(finalName)
                                                .values(ReportUtility.buildActionableDataValue("organization", "department", finalName, value))
                                                .build();
                                        }
                                    }
                                    ).process()
                            )
                            .organizationId(value)
                            .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                            .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .costDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemCostDetail(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCostDetail(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .optional1Detail(numOptionalColumns >= 1 ? optionalDetailValues[0]: null)
                            .optional2Detail(numOptionalColumns >= 2 ? optionalDetailValues[1]: null)
                            .optional3Detail(numOptionalColumns >= 3 ? optionalDetailValues[2]: null)
                            .optional4Detail(numOptionalColumns >= 4 ? optionalDetailValues[3]: null)
                            .optional5Detail(numOptionalColumns >= 5 ? optionalDetailValues[4]: null)
                            .dynamicValuesDetail(dynamicDetailValues)
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                            .billDate(
                                    ((ResultSetProcessor) () -> {
                                        if (showDate) {
                                            return (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE"));
                                        }
                                        return "";
                                    }
                                    ).process().toString()
                            )
                            .lineCount(resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                            .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                            .itemCost(resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCost(resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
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
                            .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                }
        );
    }


    private StringBuilder listQueryBuilder(BillListReportRequest request, boolean showBillDate) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        if (
            Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if(billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterSumPartitionByOrg.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER () ")
                        .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        result.append(this.outerCountSelect);
        // below code is used when the bill date is shown
        if (showBillDate) {
            result.append(this.outerSelect).
                append(billItemTypeFilterColumns).
                append(this.selectDistinct);
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                result.append(this.fullDate);
            } else {
                result.append(this.monthDate);
            }

            result.
                append(billItemTypeFilterSumPartitionByOrgDate).
                append(query).
                append(billItemTypeFilterInnerColumns).
                append(queryFromTable).
                append(filter.getLinesWhereClause(request)).
                append(closeInnerQuery).
                append(joinLineCountShowDate).
                append(filter.getWhereClause(request)).
                append(groupBy);
        } else {
            result.
                append(this.outerSelectBill)
                .append(billItemTypeFilterColumns).
                append(this.selectDistinct).
                append(billItemTypeFilterSumPartitionByOrg).
                append(queryBill).
                append(billItemTypeFilterInnerColumns).
                append(queryFromTableBill).
                append(filter.getLinesWhereClause(request)).
                append(closeInnerQuery).
                append(joinLineCountHideDate).
                append(request.getHasTypeFilter() ? leftJoinBillItems : "").
                append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)).
                append(closeLineCountJoin).
                append(filter.getWhereClause(request)).
                append(groupByBill);
        }
        result.append(this.closeSelect).
            append(this.closeCountQuery).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)).
            append(this.grandTotal).
            append(billItemTypeFilterGrandTotal).
            append(customGrandTotalColumnNames).
            append(this.selectDistinct);
        if(showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                result.append(this.fullDate);
            } else {
                result.append(this.monthDate);
            }
            result.append(selectedColumns).
                append(billItemTypeFilterColumns).
                append(customColumnFormulasAndNames).
                append(fromData).
                append(groupByFinal).append(billItemTypeFilterColumns).
                append(this.closeGrandTotal);
        } else {
            result.append(selectedColumns).
                append(billItemTypeFilterColumns).
                append(customColumnFormulasAndNames).
                append(fromData).
                append(groupByFinalWithoutBillDate).append(billItemTypeFilterColumns).
                append(this.closeGrandTotal);
        }

        sort(request, result, tempSort, showBillDate);

        ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) &&                                 // intercepted any pagination requests besides the first
                Objects.nonNull(request.getTop()) &&                                        // Check if TOP is filled
                request.getPerPage()*request.getPage() > request.getTop();                  // check if (per_page * page) is bigger than TOP

        // fetch -> returns a limited number of rows
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + result);
        return result;

    }

}
