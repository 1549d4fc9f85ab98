package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository, LoggerSupport {

    private void sort(BillListReportRequest request, StringBuilder result, String tempSort,
                      boolean showDate, boolean showTariff){
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "firstName":
                result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "title":
                result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "organization":
                result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else {
                    result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "domesticCall":
                result.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "lineType":
                result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCostLimit":
                result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "dataLimit":
                result.append(" ORDER BY DATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "voiceLimit":
                result.append(" ORDER BY VOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "tariffNames":
                if (showTariff) {
                    result.append(" ORDER BY TARIFFNAMES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                } else {
                    result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                }
                break;
            case "itemCost":
                result.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",FIRSTNAME ").append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                        }
                    }
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",FIRSTNAME ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                }
        }
    }




    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort,
                               boolean showDate, boolean showTariff){
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ");
                } else {
                    result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO ");
                }
                break;
            case "firstName":
                result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "title":
                result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "organization":
                result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO ").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "dataLimit":
                result.append(" ORDER BY TOTALDATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "voiceLimit":
                result.append(" ORDER BY TOTALVOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                result.append(" ORDER BY TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "tariffNames":
                if (showTariff) {
                    result.append(" ORDER BY TARIFFNAMES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                } else {
                    result.append(" ORDER BY GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                }
                break;
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate ? ",BILLDATE " : "");
                        }
                    }
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate ? ",BILLDATE " : "");
                    }
                }
        }
    }

}
