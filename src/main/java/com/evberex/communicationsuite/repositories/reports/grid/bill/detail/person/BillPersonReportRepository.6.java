package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.stereotype.Repository;

@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository, LoggerSupport {
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    private final StringBuilder outerSelectItem = new StringBuilder(",SUM(ITEMBILLCOST) OVER ()          GRANDTOTALITEMBILLCOST,SUM(ITEMDISCOUNTEDCOST) OVER ()    GRANDTOTALITEMDISCOUNTEDCOST ");
    private final StringBuilder itemsColumn = new StringBuilder(" ,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    private final StringBuilder tariffNamesColumn = new StringBuilder(" ,TARIFFNAMES ");
    private final StringBuilder groupByFinal = new StringBuilder(") A ) B ) C ");
    private final StringBuilder lineType2 = new StringBuilder("' WHEN L.LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN L.LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN L.LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN L.LINETYPE=5 THEN '");
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID    LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST,  SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    private final StringBuilder itemsBillCostLines = new StringBuilder(", L.COST  BILLCOST,  L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", L.COST, L.DISCOUNTEDCOST ");

    private void resolveOptionalColumnValues(BillListReportRequest request, BillDetailPersonReport report, ResultSet resultSet) throws SQLException {
        if (!request.isHasCustomColumnDefinitions())
            return;

        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        // At most five custom columns are filled
        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        boolean hasDetail = Objects.nonNull(request.getDetail());

        Object[] optionalValues = new Object[numOptionalColumns];
        Object[] optionalDetailValues = new Object[numOptionalColumns];
        Object[] grandTotalOptionalValues = new Object[numOptionalColumns];

        for (int j = 0; j < numOptionalColumns; j++) {
            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();

            if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            }

            switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                case "double":
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    if(isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        if (hasDetail) {
                            optionalDetailValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                        }
                        break;
                    }
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getDouble(columnPlaceholderName) != 0)
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint())
                            : null;
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint())
                            : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint())
                                : null;
                    }
                    break;
                case "duration":
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getDouble(columnPlaceholderName) != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)), request.getDurationType(), digit)
                            : null;
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)), request.getDurationType(), digit)
                            : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)), request.getDurationType(), digit)
                                : null;
                    }
                    break;
                case "byte":
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getDouble(columnPlaceholderName) != 0)
                            ? ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                            : null;
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                            : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                ? ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                : null;
                    }
                    break;
                default:
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getInt(columnPlaceholderName) != 0)
                            ? String.valueOf(resultSet.getInt(columnPlaceholderName))
                            : null;
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getInt("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName))
                            : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getInt(columnPlaceholderName + "DETAIL") != 0)
                                ? String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"))
                                : null;
                    }
                    break;
            }
        }

        report.setOptionalValueCollector(optionalValues);
        report.setOptionalDetailValueCollector(optionalDetailValues);
        report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
    }

    private StringBuilder queryBuilder(BillListReportRequest request, ResourceBundle bundle, boolean showDate, boolean showTariff) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter())
            tempSort = "organization";

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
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

        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY GSMNO, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterSumPartitionByOrg
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY GSMNO, ORGANIZATION) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterGrandTotal.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }

        }

        result
                .append(outerSelect).append(request.getHasTypeFilter() ? outerSelectItem : "").append(billItemTypeFilterGrandTotal).append(customGrandTotalColumnNames)
                .append(showDate ? fromSelectList : fromSelectList.toString().replace("BILLDATE,", "")).append(showTariff ? tariffNamesColumn : "").append(request.getHasTypeFilter() ? itemsColumn : "")
                .append(billItemTypeFilterColumns).append(customColumnFormulasAndNames).append(selectDistinct);

        if (showDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                result.append(fullDate);
            } else {
                result.append(monthDate);
            }

            result.append(billItemTypeFilterSumPartitionByOrgDate).append(showTariff ? "TARIFFNAMES, " : "").append(request.getHasTypeFilter() ? queryUpToLineType1Item : queryUpToLineType1);
        } else {
            result.append(billItemTypeFilterSumPartitionByOrg).append(showTariff ? "TARIFFNAMES, " : "").append(request.getHasTypeFilter() ? queryUpToLineType1WithoutBillDateItem : queryUpToLineType1WithoutBillDate);
        }
        
        result
                .append(bundle.getString("Voice")).append(lineType2).append(bundle.getString("Data_Line")).append(lineType3).append(bundle.getString("M2M"))
                .append(lineType4).append(bundle.getString("Pos_Line")).append(lineType5).append(bundle.getString("FCT_Line")).append(closeLineTypes).append(remainingQuery)
				.append(billItemTypeFilterInnerColumns).append(request.getHasTypeFilter() ? itemsBillCost : itemsBillCostLines).append(showTariff ? tariffNamesColumn : "")
                .append(fromTables);
        if (request.getHasTypeFilter())
            result.append(joinBillItems);
        result.append(filter.getWhereClause(request));
        result
                .append(showDate ? "GROUP BY  BILLDATE, " : "GROUP BY ").append(showTariff ? "L.TARIFFNAMES, " : "").append(groupBy).append(linesBillCostGroupBy).append(groupByFinal);
        result.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, false));
        sort(request, result, tempSort, showDate, showTariff);
        long limitSizeOfReport = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + result);
        return result;
    }

   
}
