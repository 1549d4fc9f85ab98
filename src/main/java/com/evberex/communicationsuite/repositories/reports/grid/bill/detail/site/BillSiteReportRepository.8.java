package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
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
import org.springframework.stereotype.Repository;

@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID,BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");
    private final StringBuilder fromTablesWithoutDate = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID    LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST,  SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    private final StringBuilder linesBillCost = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST ");
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID LEFT JOIN Sites S on S.SITEID = L.SITEID LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    private final StringBuilder fromSelectList = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder outerSelectItem = new StringBuilder(",ITEMBILLCOST, ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST ");
    private final StringBuilder closeSelect = new StringBuilder("  ) A ) B ");
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", L.COST, L.DISCOUNTEDCOST ");

    private void resolveOptionalColumnValues(BillListReportRequest request, BillDetailReport report, ResultSet resultSet) throws SQLException {
        if (!request.isHasCustomColumnDefinitions()) {
            return;
        }

        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0;
        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        boolean hasDetail = Objects.nonNull(request.getDetail());
        Object[] optionalValues = new Object[numOptionalColumns];
        Object[] optionalDetailValues = new Object[numOptionalColumns];
        Object[] grandTotalOptionalValues = new Object[numOptionalColumns];

        for (int j = 0; j < numOptionalColumns; j++) {
            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
            if(Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            }
            switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                case "double":
                    // Columns whose name contains % are formatted as rates.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    if(isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName),digit);
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName),digit);
                        if (hasDetail)
                            optionalDetailValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"),digit);
                        break;
                    }else {
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                                ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                                || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                                : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        if (hasDetail)
                            optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                    || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null :
                                    Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                        break;
                    }
                case "duration":
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                            || resultSet.getDouble(columnPlaceholderName) == 0 ? null : DateTimeUtility.setDurationOfBillReports
                            (Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)),
                                    request.getDurationType(), digit);
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                            || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                            : DateTimeUtility.setDurationOfBillReports
                            (Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)),
                                    request.getDurationType(), digit);
                    if (hasDetail)
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null :
                                DateTimeUtility.setDurationOfBillReports
                                        (Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)),
                                                request.getDurationType(), digit);
                    break;
                case "byte":
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                            || resultSet.getDouble(columnPlaceholderName) == 0
                            ? null : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName),
                            request.getDataUnit(), request.getDigitsAfterFloatPoint());
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                            || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null :
                            ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName),
                                    request.getDataUnit(), request.getDigitsAfterFloatPoint());
                    if (hasDetail)
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null :
                                ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"),
                                        request.getDataUnit(), request.getDigitsAfterFloatPoint());
                    break;
                default:
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                            || resultSet.getInt(columnPlaceholderName) == 0
                            ? null : String.valueOf(resultSet.getInt(columnPlaceholderName));
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                            || resultSet.getInt("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                            : String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName));
                    if (hasDetail)
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                || resultSet.getInt(columnPlaceholderName + "DETAIL") == 0 ? null :
                                String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"));
                    break;
            }
        }

        report.setOptionalValueCollector(optionalValues);
        report.setOptionalDetailValueCollector(optionalDetailValues);
        report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
    }

    private StringBuilder queryBuilder(BillListReportRequest request, boolean isBillDate) {
        BillReportsFilter filter = new BillReportsFilter();

        StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        /**
         *FOR manage addition filter by bill item type
         */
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
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterSumPartitionByOrg
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY SITEID, COMPANYID) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterGrandTotal
                        .append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER () ")
                        .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        result.append((request.getHasTypeFilter() ? outerCountSelectItem : outerCountSelect))
                .append(billItemTypeFilterGrandTotal)
                .append(customGrandTotalColumnNames)
                .append(fromSelectList);

        if (isBillDate) {
            result.append(outerSelect)
                    .append(request.getHasTypeFilter() ? outerSelectItem : "")
                    .append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(selectDistinct);
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);
            result.append(billItemTypeFilterSumPartitionByOrgDate)
                    .append(request.getHasTypeFilter() ? queryItem : query).append(
                            (request.getHasTypeFilter() ? itemsBillCost : linesBillCost))
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTables)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append(request.getHasTypeFilter() ? joinBillItems : "")
                    .append(joinLineCountShowDate)
                    .append(filter.getWhereClause(request))
                    .append(groupBy)
                    .append(linesBillCostGroupBy);

        } else {
            result.append(outerSelectBill)
                    .append(request.getHasTypeFilter() ? outerSelectItem : "")
                    .append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(selectDistinct)
                    .append(billItemTypeFilterSumPartitionByOrg)
                    .append(request.getHasTypeFilter() ? queryBillItem : queryBill)
                    .append(
                            (request.getHasTypeFilter() ? itemsBillCost : linesBillCost))
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesWithoutDate)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append(request.getHasTypeFilter() ? joinBillItems : "")
                    .append(joinLineCountHideDate)
                    .append(request.getHasTypeFilter() ? joinBillItems : "")
                    .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                    .append(closeLineCountJoin)
                    .append(filter.getWhereClause(request))
                    .append(groupByBill)
                    .append(linesBillCostGroupBy);
        }

        result.append(closeSelect);
        result.append(closeCountQuery).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, false));

        sort(request, result, tempSort, isBillDate);
        ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop()).longValue();
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + result);
        return result;
    }

}
