package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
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

@SuppressWarnings("Duplicates")
@Repository
public class BillSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {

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

    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY SITEID, COMPANYID " +
            "ORDER BY SITEID, COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY SITEID, COMPANYID,BILLDATE " +
            "ORDER BY SITEID,COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXDELTABILLCOUNT ");

    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTABILLCOUNT ");

    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXDELTABILLCOST ");

    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTABILLCOST ");

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXDELTAITEMBILLCOST ");

    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXDELTACALCULATEDDIFF ");

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) " +
            "OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTACALCULATEDDIFF ");

    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");

    @SuppressWarnings("SpellCheckingInspection")
    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();

        StringBuilder queryBuilder = new StringBuilder();

        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean isItem = !request.getHasTypeFilter();

        @SuppressWarnings("SpellCheckingInspection")
        List<String> subDetails = List.of("title", "linetype", "userType", "date");

        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // columnFormula
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        // Billitem_i00
        StringBuilder customColumnNames = new StringBuilder();
        // SUM(Billitem_i00DETAIL) Billitem_i00DETAIL
        StringBuilder customDetailColumnNames = new StringBuilder();
        // <total formula over SITEID, COMPANYID[, BILLDATE]> Billitem_i00
        StringBuilder customTotalColumnNames = new StringBuilder();
        // <grand total formula> GRANDTOTALBillitem_i00
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // if the detail column is one of the following bill item levels,
        // then change the custom columns detail values to 0 to return only the custom columns values
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem").contains(request.getDetail());

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL ");

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL ");

                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula().replace(":detail", ("SITEID, COMPANYID".concat(showBillDate ? ", BILLDATE" : ""))))
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // dynamic aliases for query based of billItemTypeFilter billitemcount and itembillcost and also its inner selects
        // ,bitemcount_i000 ,isbcost_i000
        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        // <aggregation> OVER (PARTITION BY SITEID,COMPANYID[, BILLDATE], TYPE) alias,
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        // CAST(ROUND(SUM(CAST(totalAlias AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) grand_total_alias,
        // <aggregation> OVER () grand_total_alias,
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        // <aggregation> OVER (PARTITION BY SITEID,COMPANYID[, BILLDATE]) total_alias
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        // total aliases of the bill item type filter
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        // total aliases of the bill item type filter that hold the item bill count
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        // join clauses of the bill item type filter, with or without bill date
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        // <aggregation> alias, or CASE WHEN RROWNO = @limit THEN NULL ELSE <aggregation> END alias for item bill counts
        StringBuilder billItemTypeFilterDetail = new StringBuilder();

        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();


        // add columns of filter based on filter inner select and aliases
        if (billItemTypeFilter != null) {
            for (int i = 0; i < billItemTypeFilter.getInnerSelect().size(); i++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(i));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(i));
                billItemTypeFilterSumPartition.append(billItemTypeFilter.getAggregations().get(i))
                        .append(" OVER (PARTITION BY SITEID,COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(i)).append(", ");
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(i));
                billItemFilterJoinColumns.append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(i) : billItemTypeFilter.getJoinWoBillDate().get(i));
                if (!billItemTypeFilter.getAggregations().get(i).contains("itemBillCount")) {
                    // set the billItemType aliases to be displayed in detail level
                    billItemTypeFilterDetail.append(", ").append(billItemTypeFilter.getAggregations().get(i)).append(billItemTypeFilter.getAliases().get(i));
                    billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(i)).append(" OVER (PARTITION BY SITEID,COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(") ")
                            .append("total_").append(billItemTypeFilter.getAliases().get(i));
                    billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(i)).append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(i));
                } else {
                    // set the billItemType aliases to be displayed in detail level
                    billItemTypeFilterDetail.append(", ").append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ").append(billItemTypeFilter.getAggregations().get(i)).append(" END ").append(billItemTypeFilter.getAliases().get(i));
                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(").append(billItemTypeFilter.getTotalAliases().get(i)).append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ").append("grand_total_").append(billItemTypeFilter.getAliases().get(i));
                }
            }
            // add the itemBillCount total aliases to the count, column, partition and inner select lists
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        queryBuilder.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ")
                // add outer outer select
                .append(outerOuterSelectDetail)
                .append(customGrandTotalColumnNames).append(billItemTypeFilterGrandTotal).append(fromSelectAll)
                .append(" FROM ").append("( SELECT ").append(openDenseRank);
        // ordering of the dense rank
        sortDenseRank(request, queryBuilder, tempSort, showBillDate);

        queryBuilder.append(closeDenseRank)
                .append(showBillDate ? selectBillDateLimit : "")
                .append(outerSelectDetail).append(customDetailColumnNames).append(customColumnNames).append(billItemTypeFilterDetail).append(billItemFilterTotalColumns)
                .append(!isItem ?
                        showBillDate ?
                                isBreakdown ?
                                        selectSumWithBillDate :
                                        selectSumWithBillDateWithItem :
                                isBreakdown ?
                                        selectSum :
                                        selectSumWithItem :
                        showBillDate ?
                                selectSumWithBillDate :
                                selectSum)
                .append(customTotalColumnNames).append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);


        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                        || DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())).collect(Collectors.toCollection(ArrayList::new));

        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                                setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString()
                        );
                        break;
                    case "cost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                                setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString()
                        );
                        break;
                    case "calculatedCost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                                setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString()
                        );
                        break;
                    case "itemCost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                                setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString()
                        );
                        break;
                    case "itemDiscountedCost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                                setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString()
                        );
                        break;
                    case "calculatedDiff":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                                setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString()
                        );
                        break;
                }
            }
            queryBuilder.append(fromSelectAll);
        }

        if (request.isHasDetailValueFilters()) {

            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ?
                                    setLeadDeltaBillCount : "");
                            break;
                        case "cost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ? setLeadDeltaBillCost : "");
                            break;
                        case "calculatedCost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ?
                                    setLeadDeltaDiscountedCost : "");
                            break;
                        case "calculatedDiff":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ?
                                    setLeadDeltaCalculatedDiff : "");
                            break;
                        case "itemCost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ?
                                    setLeadDeltaItemBillCost : "");
                            break;
                        case "itemDiscountedCost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ?
                                    setLeadDeltaItemDiscountedCost : "");
                            break;
                    }
                }
            }

        }

        queryBuilder.append(fromSelect)
                .append(distinct)
                .append(showBillDate ? fullDate : "")
                .append(selectAndRowNumber).append(billItemTypeFilterColumns);

        if (request.isHasDetailValueFilters()) {

            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {

                switch (detailValueFilters.getColumn()) {
                    case "billCount":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinBillCount.toString(), setMaxBillCount.toString(),
                                setAvgBillCount.toString(), setDeltaBillCount.toString()
                        );
                        break;
                    case "cost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinBillCost.toString(), setMaxBillCost.toString(),
                                setAvgBillCost.toString(), setDeltaBillCost.toString()
                        );
                        break;
                    case "calculatedCost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinDiscountedCost.toString(), setMaxDiscountedCost.toString(),
                                setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString()
                        );
                        break;
                    case "calculatedDiff":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinCalculatedDiff.toString(), setMaxCalculatedDiff.toString(),
                                setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString()
                        );
                        break;
                    case "itemCost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinItemBillCost.toString(), setMaxItemBillCost.toString(),
                                setAvgItemBillCost.toString(), setDeltaItemBillCost.toString()
                        );
                        break;
                    case "itemDiscountedCost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinItemDiscountedCost.toString(), setMaxItemDiscountedCost.toString(),
                                setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString()
                        );
                        break;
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
        } else {
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(isItem || isBreakdown ? selectSumDetailsHideDate : selectSumDetailsHideDateWithItem);

        }

        // the total line count join is closed here only when the bill date is hidden
        switch (request.getDetail()) {
            case "Billitemtype_L1":
                queryBuilder.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1);
                break;
            case "Billitemtype_L2":
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) queryBuilder.append(type2RowDetail);
                else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter1);
                else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter2);
                else queryBuilder.append(type2RowDetail);

                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
                break;
            case "Billitemtype_L3":
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3()))
                    queryBuilder.append(type3RowDetail);
                else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder.append(type3RowDetailWithFilter13);
                    else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                        queryBuilder.append(type3RowDetailWithFilter12);
                    else queryBuilder.append(type3RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder.append(type3RowDetailWithFilter23);
                    else queryBuilder.append(type3RowDetailWithFilter2);
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                    queryBuilder.append(type3RowDetailWithFilter3);
                else queryBuilder.append(type3RowDetail);

                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2)
                        .append(innerGroupByType3);
                break;
            case "Billitem":
                queryBuilder.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByLevel3);
                break;
            case "linetype":
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectLineType1)
                        .append(bundle.getString("Voice"))
                        .append(innerSelectLineType2)
                        .append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3)
                        .append(bundle.getString("M2M"))
                        .append(innerSelectLineType4)
                        .append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5)
                        .append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByLineType);
                break;
            case "title":
                queryBuilder.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByTitle);
                break;
            case "userType":
                queryBuilder.append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByUserType);
                break;
            default:
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                } else {
                    queryBuilder.append(monthBillDate);
                }

                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "");
                break;
        }

        queryBuilder.append(billItemFilterBillItemCountTotalColumns).append(closeSelects);

        if (request.isHasDetailValueFilters()) {

            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());

            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                            && !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())).collect(Collectors.toCollection(ArrayList::new));

            if (!nonRangeDeltaValueFilters.isEmpty()) {

                queryBuilder.append(" WHERE ");

                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {

                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);

                    if (i > 0) {
                        queryBuilder.append(and);
                    }

                    switch (dvf.getColumn()) {
                        case "billCount":
                            handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost":
                            handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost":
                            handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff":
                            handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemCost":
                            handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemDiscountedCost":
                            handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
            }

            if (!rangeDeltaValueFilters.isEmpty()) {

                queryBuilder.append(rangeDeltaGroupByBuilder).append(closeDetailFilters).append(" WHERE ");

                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();

                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {

                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);

                    if (i > 0) {
                        queryBuilder.append(and);
                    }

                    switch (dvf.getColumn()) {
                        case "billCount":
                            handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost":
                            handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost":
                            handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff":
                            handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemCost":
                            handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemDiscountedCost":
                            handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }

                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder.toString()));
            }
        }

        queryBuilder.append(closeAllDetailFilters)
                .append(showBillDate ? outerGroupByShowDate : outerGroupByHideDate)
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                .append(closeAll);

        // page window, limited by top when it is set
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop();

        queryBuilder.append(" WHERE DENSERANK BETWEEN ").append(((request.getPage() - 1) * count) + 1).append(" AND ")
                .append(existTop ? request.getTop() : (count) * request.getPage());

        sortDetails(request, queryBuilder, tempSort, showBillDate);

        getLogger().debug("QUERY:: " + queryBuilder);

        return queryBuilder;
    }

    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

}
