package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class BillPersonReportRepository  implements IBillPersonReportRepository, LoggerSupport {
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    private final StringBuilder tariffNamesColumn = new StringBuilder(" ,TARIFFNAMES ");
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID ")
    .append("   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    private final StringBuilder outerSelectDetailItem = new StringBuilder(" ,SUM(ITEMBILLCOST) ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST")
                                                             .append(", TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO ")
    .append(" FROM (SELECT * ");
    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO ")
    .append(" FROM (SELECT * ");
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct =  new StringBuilder(" DISTINCT ");
    private final StringBuilder selectAndRowNumberItem = new StringBuilder(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");

    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");

    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE")
                                                                .append(" FROM (SELECT  DISTINCT ");
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle, boolean showTariff) {
        BillReportsFilter filter = new BillReportsFilter();

        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();
        boolean isItemOrder = request.getSort().strip().replace("-","").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-","").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        if ((isItemOrder || isItemDiscountedOrder) && ! request.getHasTypeFilter())
            tempSort = "organization";

        boolean typeFilter = request.getHasTypeFilter();
        boolean isNotDateDetail = !Objects.isNull(request.getDetail())
                && !"date".equals(request.getDetail());

        List<String> subDetails = List.of("linetype", "date");
        boolean isBreakdown = StringUtils.hasLength(request.getDetail())
                && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem")
                .contains(request.getDetail());

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");

                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");

                customTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail", "GSMNO,ORGANIZATION".concat(showBillDate ? ", BILLDATE" : "")))
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        StringBuilder billItemTypeFilterDetail = new StringBuilder();

        BillItemTypeFilter  billItemTypeFilter = request.getBillItemTypeFilter();

        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns
                        .append(", ")
                        .append(billItemTypeFilter.getAliases().get(idx));

                billItemFilterTotalColumns
                        .append(", ")
                        .append(billItemTypeFilter.getTotalAliases().get(idx));

                billItemTypeFilterSumPartition
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY GSMNO").append(showBillDate ? ", BILLDATE" : ", ORGANIZATION")
                        .append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");

                billItemTypeFilterInnerColumns
                        .append(", ")
                        .append(billItemTypeFilter.getInnerSelect().get(idx));

                billItemFilterJoinColumns
                        .append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) :
                                billItemTypeFilter.getJoinWoBillDate().get(idx));


                // item bill counts are averaged over the limited rows instead of summed
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));

                    billItemTypeFilterTotal
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY GSMNO, ORGANIZATION")
                            .append(showBillDate ? ", BILLDATE" : "")
                            .append(") ")
                            .append("total_")
                            .append(billItemTypeFilter.getAliases().get(idx));

                    billItemTypeFilterGrandTotal
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    billItemTypeFilterDetail
                            .append(", ")
                            .append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" END ")
                            .append(billItemTypeFilter.getAliases().get(idx));

                    billItemTypeFilterGrandTotal
                            .append(", CAST(ROUND(SUM(CAST(")
                            .append(billItemTypeFilter.getTotalAliases().get(idx))
                            .append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                }
            }

            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));

            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterColumns.append(", ").append(s));

            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));

            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        queryBuilder.append(declareLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
                .append("; ")
                .append(isNotDateDetail ? typeFilter ? outerOuterSelectDetailWithoutDateDetailItem : outerOuterSelectDetailWithoutDateDetail : typeFilter ? outerOuterSelectDetailItem : outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll)
                .append(" FROM ( SELECT ").append(openDenseRank);
        sortDenseRank(request, queryBuilder, tempSort, showBillDate && isNotDateDetail, showTariff);
        queryBuilder.append(closeDenseRank);

        if (showBillDate){
            queryBuilder.append(selectBillDateLimit);
        }

        queryBuilder.append(isNotDateDetail && !isBreakdown ?
                            outerSelectDetailWithoutDate : outerSelectDetail)
                .append(request.getHasTypeFilter() ? outerSelectDetailItem : "")
                .append(showTariff ? ", TARIFFNAMES " : "")
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);

        queryBuilder.append(isNotDateDetail && !isBreakdown ?
                            showBillDate?selectSumWithoutDateDetailWithBillDate
                                        : selectSumWithoutDateDetail
                           :typeFilter ?
                           showBillDate
                                    ? selectSumItemDate
                                    : selectSumItem
                            : showBillDate?selectSumDate:selectSum);

        if (typeFilter){
            queryBuilder.append( showBillDate ? isBreakdown ? "" : selectInnerSumWithoutDateDetailWithBillDateItem : isBreakdown ? "" : selectInnerSumWithoutDateDetailItem);
        }else{
             queryBuilder.append(showBillDate ? (isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetailWithBillDate : "")
                                           : (isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetail : ""));
        }
        queryBuilder.append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithBillDate: selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        queryBuilder.append(fromSelect);

        if(showBillDate) {
            queryBuilder.append(fullDate);
        }

        queryBuilder.append(selectAndRowNumber)
                .append(billItemTypeFilterColumns)
                .append(showTariff ? " ,TARIFFNAMES " : "")
                .append(typeFilter? selectAndRowNumberItem:"");
        queryBuilder.append(fromSelect)
                .append(distinct);

        if (showBillDate){
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            }else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(showTariff ? "TARIFFNAMES, " : "");
            queryBuilder.append(billItemTypeFilterSumPartition)
                        .append(typeFilter? selectSumDetailsShowDateWithItem: selectSumDetailsShowDate);
        }else {
            queryBuilder.append(showTariff ? "TARIFFNAMES, " : "");
            queryBuilder.append(billItemTypeFilterSumPartition)
                        .append(typeFilter? selectSumDetailsHideDate:selectSumDetailsHideDateWithItem);
        }

        switch (request.getDetail()){
            case "Billitemtype_L1" -> {
                queryBuilder
                    .append(type1RowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append(innerSelectCommon)
                    .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostitem)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerSelectLineType1).append(bundle.getString("Voice"))
                    .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                    .append(innerSelectLineType3).append(bundle.getString("M2M"))
                    .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                    .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                    .append(closeInnerSelectLineType)
                    .append(billItemTypeFilterInnerColumns)
                    .append(innerSelectType1)
                    .append(remainingInnerSelect)
                    .append(billItemFilterJoinColumns);
                    if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                         queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                    }
                    queryBuilder.append(joinBillItems);
                    queryBuilder
                    .append(filter.getWhereClause(request))
                    .append(innerGroupBy)
                    .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerGroupByType1);
            }
            case "Billitemtype_L2" -> {
                if (
                        Objects.nonNull(request.getType2())
                                &&
                                Objects.nonNull(request.getType1())
                ) queryBuilder.append(type2RowDetail);
                else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter1);
                else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter2);
                else queryBuilder.append(type2RowDetail);

                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostitem)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                    if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                        queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                    }
                    queryBuilder.append(joinBillItems);
                    queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
                }
            case "Billitemtype_L3" -> {
                if (
                        Objects.nonNull(request.getType2())
                                &&
                                Objects.nonNull(request.getType1())
                                &&
                                Objects.nonNull(request.getType3())
                ) queryBuilder.append(type3RowDetail);
                else if (
                        Objects.nonNull(request.getType1())
                                &&
                                request.getType1().size() == 1
                )
                    if (
                            Objects.nonNull(request.getType3())
                                    &&
                                    request.getType3().size() == 1
                    ) queryBuilder.append(type3RowDetailWithFilter13);

                    else if (
                        Objects.nonNull(request.getType2())
                                &&
                                request.getType2().size() == 1
                   )
                        queryBuilder.append(type3RowDetailWithFilter12);
                    else
                        queryBuilder.append(type3RowDetailWithFilter1);
                else if (
                    Objects.nonNull(request.getType2())
                        &&
                        request.getType2().size() == 1
                ){
                    if (
                            Objects.nonNull(request.getType3())
                                    &&
                                    request.getType3().size() == 1
                    ) queryBuilder.append(type3RowDetailWithFilter23);

                    else queryBuilder.append(type3RowDetailWithFilter2);
                }
                else if (
                        Objects.nonNull(request.getType3())
                                &&
                                request.getType3().size() == 1
                )
                    queryBuilder.append(type3RowDetailWithFilter3);

                else queryBuilder.append(type3RowDetail);
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostitem)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                    queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);
                queryBuilder
                    .append(filter.getWhereClause(request))
                    .append(innerGroupBy)
                    .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerGroupByType1)
                    .append(innerGroupByType2)
                    .append(innerGroupByType3);
           }
           case "Billitem" -> {
               queryBuilder
                    .append(level3RowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append(innerSelectCommon)
                    .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter ? itemsBillCost : itemsBillCostitem)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerSelectLineType1).append(bundle.getString("Voice"))
                    .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                    .append(innerSelectLineType3).append(bundle.getString("M2M"))
                    .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                    .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                    .append(closeInnerSelectLineType)
                    .append(billItemTypeFilterInnerColumns)
                    .append(innerSelectType1)
                    .append(innerSelectLevel3)
                    .append(remainingInnerSelect)
                    .append(billItemFilterJoinColumns);

               if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                    queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                }

               queryBuilder.append(joinBillItems);

                queryBuilder
                    .append(filter.getWhereClause(request))
                    .append(innerGroupBy)
                    .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerGroupByType1)
                    .append(innerGroupByLevel3);
           }
            case "linetype" ->{
                queryBuilder
                        .append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostLines)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(billItemTypeFilterInnerColumns)
                        .append(", NULL AS TYPE1NULLCHECK ")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                    queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                }
                    if(request.getHasTypeFilter()){
                        queryBuilder.append(joinBillItems);
                    }

               queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerGroupByLineType);

            }
            default -> {
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                }else {
                    queryBuilder.append(monthBillDate);
                }
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate? itemsValueBillCost:typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(billItemTypeFilterInnerColumns)
                        .append(", NULL AS TYPE1NULLCHECK ")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                       if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                           queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                        }
                        if(request.getHasTypeFilter()){
                            queryBuilder.append(joinBillItems);
                        }
                   queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                        .append(showTariff ? tariffNamesColumn : "");
            }

        }
        queryBuilder
                .append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);
        queryBuilder
                .append(closeAllDetailFilters)
                .append(isNotDateDetail && !isBreakdown ? " ) K " : "");

        if (showBillDate){
            queryBuilder.append(outerGroupByShowDate);
        }else {
            queryBuilder.append(outerGroupByHideDate);
        }
        queryBuilder.append(typeFilter?outerGroupByItem:"");

        queryBuilder
                .append(showTariff?tariffNamesColumn :"");

        queryBuilder
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, true))
                .append(closeAll);

        long count = ReportHelper.delegateSizeOfReports(
                Long.valueOf(request.getPerPage()),
                request.getTop());

        final boolean existTop = (Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop());

        // paging is done on the dense rank of the grouped rows
        queryBuilder
                .append(" WHERE DENSERANK BETWEEN ")
                .append((request.getPage()-1) * count + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : (count * request.getPage()));

        sortDetails(request, queryBuilder,tempSort, showBillDate , showTariff);
        getLogger().debug("QUERY:: " + queryBuilder);

        return queryBuilder;
    }
}
