package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class BillCompanyListReportRepository implements IBillCompanyListReportRepository, LoggerSupport {

    private final StringBuilder leftJoinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");

    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");

    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");

    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");

    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (" +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID ,BILLCOST, TYPE) ROWNO  " +
            "FROM (SELECT * ");

    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (" +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY COMPANYID ,BILLCOST, TYPE) ROWNO  " +
            "FROM (SELECT * ");

    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MAXDELTABILLCOUNT ");

    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MAXLEADDELTABILLCOUNT ");

    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY COMPANYID) MAXDELTABILLCOST ");

    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTABILLCOST ");

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXDELTAITEMBILLCOST ");

    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXDELTACALCULATEDDIFF ");

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXLEADDELTACALCULATEDDIFF ");

    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MINDELTABILLCOUNT ");

    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();

        // if sort has descending order (-), strip the prefix
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        boolean isItem = !request.getHasTypeFilter();

        List<String> subDetails = List.of("title", "linetype", "userType", "date");

        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) &&
                subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();

        StringBuilder customColumnNames = new StringBuilder();

        StringBuilder customDetailColumnNames = new StringBuilder();

        StringBuilder customTotalColumnNames = new StringBuilder();

        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem")
                .contains(request.getDetail());

        if (request.isHasCustomColumnDefinitions())
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                //Detail Level Custom Column Formulas.
                customColumnFormulasAndDetailNames.append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                //middle level detail
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                //Total + Grand Total levels
                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula()
                        .replace(":detail", "COMPANYID" + (showBillDate ? ", BILLDATE" : ""))).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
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

        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(idx));

                billItemTypeFilterSumPartition.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemFilterJoinColumns.append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) :
                        billItemTypeFilter.getJoinWoBillDate().get(idx));

                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(") ")
                            .append("total_").append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    billItemTypeFilterDetail.append(", ").append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" END ").append(billItemTypeFilter.getAliases().get(idx));

                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(").append(billItemTypeFilter.getTotalAliases().get(idx))
                            .append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ")
                            .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                }

            }
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        queryBuilder
                .append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append("; ")
                .append(outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll).append(" FROM ( SELECT ")
                .append(openDenseRank);
        sortDenseRank(request, queryBuilder, tempSort, showBillDate);
        queryBuilder.append(closeDenseRank);
        if (showBillDate)
            queryBuilder.append(selectBillDateLimit);
        queryBuilder.append(outerSelectDetail)
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);
        if (!isItem)
            queryBuilder.append(showBillDate ? (isBreakdown ? selectSumWithBillDate : selectSumWithBillDateWithItem) :
                    (isBreakdown ? selectSum : selectSumWithItem));
        else
            queryBuilder.append(showBillDate ? selectSumWithBillDate : selectSum);

        queryBuilder
                .append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) ||
                        DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                .collect(Collectors.toCollection(ArrayList::new));

        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                            setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());
                    case "cost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                            setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                    case "calculatedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                            setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                    case "itemCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                            setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                            setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                    case "calculatedDiff" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                            setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                    default -> {
                    }
                }
            }
            queryBuilder.append(fromSelectAll);
        }

        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ?
                                setLeadDeltaBillCount : "");
                        case "cost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ?
                                setLeadDeltaBillCost : "");
                        case "calculatedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ?
                                setLeadDeltaDiscountedCost : "");
                        case "calculatedDiff" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ?
                                setLeadDeltaCalculatedDiff : "");
                        case "itemCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ?
                                setLeadDeltaItemBillCost : "");
                        case "itemDiscountedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ?
                                setLeadDeltaItemDiscountedCost : "");
                    }
                }
            }
        }

        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate)
            queryBuilder.append(fullDate);
        queryBuilder.append(selectAndRowNumber)
                .append(billItemTypeFilterColumns);
        if (request.isHasDetailValueFilters()) {
            // select the distinct detail value filters
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(),
                            setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());
                    case "cost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(),
                            setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                    case "calculatedCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(),
                            setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                    case "calculatedDiff" -> setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(),
                            setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());
                    case "itemCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinItemBillCost.toString(),
                            setMaxItemBillCost.toString(), setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinItemDiscountedCost.toString(),
                            setMaxItemDiscountedCost.toString(), setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());
                    default -> {
                    }
                }
            }
        }

        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(selectSumDetailsShowDate);
        } else
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(!isItem && !isBreakdown ? selectSumDetailsHideDateWithItem : selectSumDetailsHideDate);
        switch (request.getDetail()) {
            case "Billitemtype_L1" -> {
                queryBuilder.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1);
            }
            case "Billitemtype_L2" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder.append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter2);
                } else {
                    queryBuilder.append(type2RowDetail);
                }
                queryBuilder.append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1).append(innerGroupByType2);
            }
            case "Billitemtype_L3" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())
                        && Objects.nonNull(request.getType3())) {
                    queryBuilder.append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter12);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter23);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                    queryBuilder.append(type3RowDetailWithFilter3);
                } else {
                    queryBuilder.append(type3RowDetail);
                }
                queryBuilder.append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1).append(innerGroupByType2)
                        .append(innerGroupByType3);
            }
            case "Billitem" -> {
                queryBuilder.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1).append(innerGroupByLevel3);
            }
            case "linetype" -> {
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByLineType);
            }
            case "title" -> {
                queryBuilder.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByTitle);
            }
            case "userType" -> {
                queryBuilder.append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByUserType);
            }
            default -> {
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                } else {
                    queryBuilder.append(monthBillDate);
                }
                queryBuilder.append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? innerGroupByLinesDate : "");
            }
        }
        queryBuilder.append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);
        // apply the detail value filters
        if (request.isHasDetailValueFilters()) {
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) &&
                            !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                    .collect(Collectors.toCollection(ArrayList::new));
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }
                }
            }
            if (!rangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(rangeDeltaGroupByBuilder)
                        .append(closeDetailFilters)
                        .append(" WHERE ");
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }
                }
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder.toString()));
            }
        }
        queryBuilder.append(closeAllDetailFilters);
        //outer group by
        if (showBillDate)
            queryBuilder.append(outerGroupByShowDate);
        else
            queryBuilder.append(outerGroupByHideDate);
        queryBuilder
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                .append(closeAll);

        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());
        queryBuilder.append(" WHERE DENSERANK BETWEEN ")
                .append((count * (request.getPage() - 1)) + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : (count * request.getPage()));
        sortDetails(request, queryBuilder, tempSort, showBillDate);

        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }


}
