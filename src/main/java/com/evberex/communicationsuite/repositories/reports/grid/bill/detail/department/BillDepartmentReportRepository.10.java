package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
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
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST " +
            ",  L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    private final StringBuilder itemsBillCostitem = new StringBuilder(", SUM(BI.COST) " +
            " BILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) " +
            " DISCOUNTEDCOST  ");
    private final StringBuilder itemsBillCostLines = new StringBuilder(", L.COST " +
            " BILLCOST, " +
            " L.DISCOUNTEDCOST " +
            " DISCOUNTEDCOST  ");
    private final StringBuilder itemsValueBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST " +
            ",  linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");

    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY DEPARTMENTID, COMPANYID  ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");
    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE ORDER BY DEPARTMENTID,COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTABILLCOST ");
    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTABILLCOST ");
    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXDELTAITEMBILLCOST ");
    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");


    //region Append method

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();

        //SET TEMP SORT TO SORT
        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();

        boolean isItemOrder = (request.getSort().strip().replace("-", "")).equals("itemCost");
        boolean isItemDiscountedOrder = (request.getSort().strip().replace("-", "")).equals("itemDiscountedCost");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter())
            tempSort = "organization";


        boolean typeFilter = request.getHasTypeFilter();
        boolean isNotDateDetail = Objects.nonNull(request.getDetail()) && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");

        //SET IF IS A BREAKDOWN
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) &&
                subDetails.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail));

        //SET IF BILL CUSTOM COLUMN
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2",
                "Billitemtype_L3", "Billitem").contains(request.getDetail());

        if (request.isHasCustomColumnDefinitions())
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " :
                                customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail", "DEPARTMENTID, COMPANYID"
                                        .concat(showBillDate ? ", BILLDATE" : "")))
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        //SET IF BILLITEMTYPE FILTER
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
                billItemTypeFilterColumns
                        .append(", ")
                        .append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns
                        .append(", ")
                        .append(billItemTypeFilter.getTotalAliases().get(idx));
                billItemTypeFilterSumPartition
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID")
                        .append(showBillDate ? ", BILLDATE" : "")
                        .append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");
                billItemTypeFilterInnerColumns
                        .append(", ")
                        .append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemFilterJoinColumns
                        .append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) :
                                billItemTypeFilter.getJoinWoBillDate().get(idx));
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID")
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
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));

        }

        queryBuilder
                .append(declareLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append("; ")
                .append(isNotDateDetail ? typeFilter ? outerOuterSelectDetailWithoutDateDetailItem : outerOuterSelectDetailWithoutDateDetail : typeFilter ? outerOuterSelectDetailItem : outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll)
                .append(" FROM ( SELECT ")
                .append(openDenseRank);
        sortDenseRank(request, queryBuilder, tempSort, showBillDate && isNotDateDetail);
        queryBuilder
                .append(closeDenseRank);

        if (showBillDate)
            queryBuilder
                    .append(selectBillDateLimit);
        queryBuilder
                .append(isNotDateDetail && !isBreakdown ? typeFilter ?
                        outerSelectDetailWithoutDateItem : outerSelectDetailWithoutDate : typeFilter ? outerSelectDetailItem : outerSelectDetail)
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);
        queryBuilder
                .append(isNotDateDetail && !isBreakdown  ?
                        showBillDate ?
                                selectSumWithoutDateDetailWithBillDate :
                                selectSumWithoutDateDetail :
                        typeFilter ?
                                showBillDate ?
                                        selectSumItemDate :
                                        selectSumItem :
                                showBillDate ?
                                        selectSumDate :
                                        selectSum);
        if (typeFilter)
            queryBuilder
                    .append(showBillDate ? isBreakdown ? "" : selectInnerSumWithoutDateDetailWithBillDateItem :
                            isBreakdown ? "" : selectInnerSumWithoutDateDetailItem);
        else
            queryBuilder
                    .append(showBillDate ?
                            isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetailWithBillDate : ""
                            : isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetail : "");

        queryBuilder
                .append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithBillDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        // Min and Max of Deltas
        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                        || DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                .collect(Collectors.toCollection(ArrayList::new));

        // Range delta columns for each min/max delta filter
        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                            setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());
                    case "cost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(), setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                    case "calculatedCost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(), setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                    case "calculatedDiff" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(), setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                    case "interCompany" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaInterCompany.toString(), setMinLeadDeltaInterCompany.toString(), setMaxDeltaInterCompany.toString(), setMaxLeadDeltaInterCompany.toString());
                    case "domesticCall" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDomesticCall.toString(), setMinLeadDeltaDomesticCall.toString(), setMaxDeltaDomesticCall.toString(), setMaxLeadDeltaDomesticCall.toString());
                    case "domesticSms" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDomesticSms.toString(), setMinLeadDeltaDomesticSms.toString(), setMaxDeltaDomesticSms.toString(), setMaxLeadDeltaDomesticSms.toString());
                    case "domesticInternet" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDomesticInternet.toString(), setMinLeadDeltaDomesticInternet.toString(), setMaxDeltaDomesticInternet.toString(), setMaxLeadDeltaDomesticInternet.toString());
                    case "roamingCall" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaRoamingCall.toString(), setMinLeadDeltaRoamingCall.toString(), setMaxDeltaRoamingCall.toString(), setMaxLeadDeltaRoamingCall.toString());
                    case "roamingSms" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaRoamingSms.toString(), setMinLeadDeltaRoamingSms.toString(), setMaxDeltaRoamingSms.toString(), setMaxLeadDeltaRoamingSms.toString());
                    case "roamingInternet" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaRoamingInternet.toString(), setMinLeadDeltaRoamingInternet.toString(), setMaxDeltaRoamingInternet.toString(), setMaxLeadDeltaRoamingInternet.toString());
                    case "abroadCall" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaAbroadCall.toString(), setMinLeadDeltaAbroadCall.toString(), setMaxDeltaAbroadCall.toString(), setMaxLeadDeltaAbroadCall.toString());
                    case "abroadSms" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaAbroadSms.toString(), setMinLeadDeltaAbroadSms.toString(), setMaxDeltaAbroadSms.toString(), setMaxLeadDeltaAbroadSms.toString());
                    case "itemCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(), setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                    case "itemDiscountedCost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(), setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                }
            }

            queryBuilder
                    .append(fromSelectAll);
        }

        // Detail Value Filters
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (!detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) &&
                        !detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) &&
                        !detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
                    continue;
                switch (detailValueFilters.getColumn()) {
                    case "billCount" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ? setLeadDeltaBillCount : "");
                    case "cost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ? setLeadDeltaBillCost : "");
                    case "calculatedCost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ? setLeadDeltaDiscountedCost : "");
                    case "calculatedDiff" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ? setLeadDeltaCalculatedDiff : "");
                    case "interCompany" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaInterCompany.toString()) == -1 ? setLeadDeltaInterCompany : "");
                    case "domesticCall" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticCall.toString()) == -1 ? setLeadDeltaDomesticCall : "");
                    case "domesticSms" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticSms.toString()) == -1 ? setLeadDeltaDomesticSms : "");
                    case "domesticInternet" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticInternet.toString()) == -1 ? setLeadDeltaDomesticInternet : "");
                    case "roamingCall" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingCall.toString()) == -1 ? setLeadDeltaRoamingCall : "");
                    case "roamingSms" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingSms.toString()) == -1 ? setLeadDeltaRoamingSms : "");
                    case "roamingInternet" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingInternet.toString()) == -1 ? setLeadDeltaRoamingInternet : "");
                    case "abroadCall" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaAbroadCall.toString()) == -1 ? setLeadDeltaAbroadCall : "");
                    case "abroadSms" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaAbroadSms.toString()) == -1 ? setLeadDeltaAbroadSms : "");
                    case "itemCost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ? setLeadDeltaItemBillCost : "");
                    case "itemDiscountedCost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ? setLeadDeltaItemDiscountedCost : "");
                }
            }

        }

        queryBuilder
                .append(fromSelect)
                .append(distinct);

        if (showBillDate)
            queryBuilder
                    .append(fullDate);
        queryBuilder
                .append(selectAndRowNumber)
                .append(billItemTypeFilterColumns)
                .append(typeFilter ? selectAndRowNumberItem : "");

        // Detail Value Filters
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(), setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());
                    case "cost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(), setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                    case "calculatedCost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(), setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                    case "calculatedDiff" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(), setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());
                    case "interCompany" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinInterCompany.toString(), setMaxInterCompany.toString(), setAvgInterCompany.toString(), setDeltaInterCompany.toString());
                    case "domesticCall" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticCall.toString(), setMaxDomesticCall.toString(), setAvgDomesticCall.toString(), setDeltaDomesticCall.toString());
                    case "domesticSms" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticSms.toString(), setMaxDomesticSms.toString(), setAvgDomesticSms.toString(), setDeltaDomesticSms.toString());
                    case "domesticInternet" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticInternet.toString(), setMaxDomesticInternet.toString(), setAvgDomesticInternet.toString(), setDeltaDomesticInternet.toString());
                    case "roamingCall" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingCall.toString(), setMaxRoamingCall.toString(), setAvgRoamingCall.toString(), setDeltaRoamingCall.toString());
                    case "roamingSms" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingSms.toString(), setMaxRoamingSms.toString(), setAvgRoamingSms.toString(), setDeltaRoamingSms.toString());
                    case "roamingInternet" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingInternet.toString(), setMaxRoamingInternet.toString(), setAvgRoamingInternet.toString(), setDeltaRoamingInternet.toString());
                    case "abroadCall" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinAbroadCall.toString(), setMaxAbroadCall.toString(), setAvgAbroadCall.toString(), setDeltaAbroadCall.toString());
                    case "abroadSms" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinAbroadSms.toString(), setMaxAbroadSms.toString(), setAvgAbroadSms.toString(), setDeltaAbroadSms.toString());
                    case "itemCost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinItemBillCost.toString(), setMaxItemBillCost.toString(), setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                    case "itemDiscountedCost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinItemDiscountedCost.toString(), setMaxItemDiscountedCost.toString(), setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());

                }
            }
        }

        queryBuilder
                .append(fromSelect)
                .append(distinct);

        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                queryBuilder
                        .append(fullDate);
            else
                queryBuilder
                        .append(monthDate);
            queryBuilder
                    .append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsShowDateWithItem : selectSumDetailsShowDate);
        } else
            queryBuilder
                    .append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsHideDate : selectSumDetailsHideDateWithItem);
        switch (request.getDetail()) {
            case "Billitemtype_L1" -> {
                queryBuilder
                        .append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1);
            }

            case "Billitemtype_L2" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder
                            .append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    queryBuilder
                            .append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    queryBuilder
                            .append(type2RowDetailWithFilter2);
                } else {
                    queryBuilder
                            .append(type2RowDetail);
                }
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
            }

            case "Billitemtype_L3" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    queryBuilder
                            .append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter13);
                    else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter12);
                    else
                        queryBuilder
                                .append(type3RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter23);
                    queryBuilder
                            .append(type3RowDetailWithFilter2);
                } else {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter3);
                    else
                        queryBuilder
                                .append(type3RowDetail);
                }

                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByType2)
                        .append(innerGroupByType3);
            }

            case "Billitem" -> {
                queryBuilder
                        .append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByLevel3);
            }

            case "linetype" -> {
                queryBuilder
                        .append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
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
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByLineType);
            }

            case "title" -> {
                queryBuilder
                        .append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByTitle);
            }

            case "userType" -> {
                queryBuilder
                        .append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByUserType);
            }

            default -> {
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                    queryBuilder
                            .append(fullBillDate);
                else
                    queryBuilder
                            .append(monthBillDate);
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate);
            }
        }
        queryBuilder
                .append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);

        // Detail Value Filters
        if (request.isHasDetailValueFilters()) {
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                            && !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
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
                        case "calculatedCost" ->
                                handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" ->
                                handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "interCompany" ->
                                handleInterCompanyDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticCall" ->
                                handleDomesticCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticSms" ->
                                handleDomesticSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticInternet" ->
                                handleDomesticInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingCall" ->
                                handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingSms" -> handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingInternet" ->
                                handleRoamingInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadCall" -> handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadSms" -> handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" ->
                                handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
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
                        case "calculatedCost" ->
                                handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" ->
                                handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "interCompany" ->
                                handleInterCompanyDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticCall" ->
                                handleDomesticCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticSms" ->
                                handleDomesticSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticInternet" ->
                                handleDomesticInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingCall" ->
                                handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingSms" -> handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingInternet" ->
                                handleRoamingInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadCall" -> handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadSms" -> handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" ->
                                handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }

                }
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder));
            }
        }

        // Group by and then where function
        queryBuilder
                .append(closeAllDetailFilters)
                .append(isNotDateDetail && !isBreakdown ? " ) K " : "");
        if (showBillDate)
            queryBuilder
                    .append(outerGroupByShowDate);
        else queryBuilder
                .append(outerGroupByHideDate);
        queryBuilder
                .append(typeFilter ? outerGroupByItem : "");
        queryBuilder
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, true))
                .append(closeAll);

        long count = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());
        queryBuilder
                .append(" WHERE DENSERANK BETWEEN ")
                .append(((request.getPage() - 1) * count) + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : count * request.getPage());

        sortDetails(request, queryBuilder, tempSort, showBillDate && isNotDateDetail);
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    //endregion

}
