package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import java.util.Objects;
import org.springframework.stereotype.Repository;

@Repository
public class BillCompanyListReportRepository implements IBillCompanyListReportRepository, LoggerSupport {
    //Query Variables
    private final StringBuilder closeCountQuery = (new StringBuilder())
            .append(" ) C ");
    private final StringBuilder leftJoinBillItems = (new StringBuilder())
            .append(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID ")
            .append("LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    private final StringBuilder closeLineCountJoin = (new StringBuilder())
            .append(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");
    private final StringBuilder joinLineCountShowDate = (new StringBuilder())
            .append(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    private final StringBuilder selectDistinct = (new StringBuilder())
            .append(" FROM ( SELECT DISTINCT ");
    private final StringBuilder monthDate = (new StringBuilder())
            .append(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = (new StringBuilder())
            .append(" BILLDATE, ");
    private final StringBuilder outerCountSelect = (new StringBuilder())
            .append(" WITH DATA AS(SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");
    private final StringBuilder groupBy = (new StringBuilder())
            .append(" GROUP BY L.ID, BILLDATE, LINETYPE, L.COMPANYID, COMPANYNAME,COMPANYCODE, " +
                    "TYPE1NULLCHECK,LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT,L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder groupByBill = (new StringBuilder())
            .append(" GROUP BY L.ID, LINETYPE, L.COMPANYID, COMPANYNAME,COMPANYCODE, " +
                    "TYPE1NULLCHECK,LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT,L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder closeSelect = (new StringBuilder())
            .append(" ) A ) B ");
    private final StringBuilder fromData = (new StringBuilder())
            .append(" FROM DATA ");
    private final StringBuilder closeGrandTotal = (new StringBuilder())
            .append(" ) A ) B ");

    private StringBuilder listQueryBuilder(BillListReportRequest request, boolean showBillDate) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (Objects.nonNull(billItemTypeFilter))
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY COMPANYID, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");
                billItemTypeFilterSumPartitionByOrg.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY COMPANYID) ").append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }

        result.append(outerCountSelect);
        if (showBillDate) {
            result.append(outerSelect).append(billItemTypeFilterColumns).append(selectDistinct);
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);
            result.append(billItemTypeFilterSumPartitionByOrgDate)
                    .append(query).append(billItemTypeFilterInnerColumns).append(queryFromTable)
                    .append(filter.getLinesWhereClause(request)).append(closeInnerQuery)
                    .append(joinLineCountShowDate)
                    .append(filter.getWhereClause(request)).append(groupBy);
        } else {
            result.append(outerSelectBill).append(billItemTypeFilterColumns).append(selectDistinct)
                    .append(billItemTypeFilterSumPartitionByOrg)
                    .append(queryBill).append(billItemTypeFilterInnerColumns).append(queryFromTableBill)
                    .append(filter.getLinesWhereClause(request)).append(closeInnerQuery)
                    .append(joinLineCountHideDate).append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                    .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                    .append(closeLineCountJoin)
                    .append(filter.getWhereClause(request))
                    .append(groupByBill);
        }
        result.append(closeSelect)
                .append(closeCountQuery)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)
                        .append(grandTotal).append(billItemTypeFilterGrandTotal).append(customGrandTotalColumnNames)
                        .append(selectDistinct));
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);
            result.append(selectedColumns).append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(fromData).append(groupByFinal).append(billItemTypeFilterColumns)
                    .append(closeGrandTotal);
        } else {
            result.append(selectedColumns).append(billItemTypeFilterColumns).append(customColumnFormulasAndNames)
                    .append(fromData).append(groupByFinalWithoutBillDate).append(billItemTypeFilterColumns)
                    .append(closeGrandTotal);
        }
        sort(request, result, tempSort, showBillDate);

        boolean existsTop = false;

        long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop()).longValue();
        if (!request.getPage().equals(1) && Objects.nonNull(request.getTop()))
            if ((request.getPerPage() * request.getPage()) > request.getTop())
                existsTop = true;

        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + result);
        return result;
    }


}
