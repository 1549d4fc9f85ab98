package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Builds ORDER BY clauses for the company bill report. Both methods only append to the caller's
 * StringBuilder, and each call adds one ORDER BY clause. ASC or DESC comes from a leading "-" on
 * the request sort.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

    /**
     * tempSort is the key matched against the cases. The request sort is read separately, only for
     * its leading "-".
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // The cast makes the literal box to Short, so equals can match the Short returned by
        // getSubscribers; an Integer would never compare equal. In the no-data case every sort key
        // collapses to company name. hasLength keeps a null or empty sort from throwing there and
        // gives ASC.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue())) {
            result.append(" ORDER BY COMPANYNAME ")
                    .append(StringUtils.hasLength(request.getSort()) && request.getSort().startsWith("-") ? "DESC" : "ASC");
        } else {
            // Switching on a String throws NullPointerException when tempSort is null. Every named
            // case also calls getSort().startsWith, so both values must be non-null on this path.
            // A leading "-" in sort selects DESC, and anything else selects ASC.
            switch (tempSort) {
                case "organization":
                    // COMPANYNAME is the first key here. The other cases add it after their main
                    // column as a tie-breaker, so rows with equal values keep a fixed order, and
                    // BILLDATE follows when dates are shown. For example, sort "-cost" with
                    // showDate gives " ORDER BY BILLCOST DESC,COMPANYNAME ,BILLDATE ".
                    result.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(showDate ? ",BILLDATE " : "");
                    break;
                case "organizationCode":
                    result.append(" ORDER BY COMPANYCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "lineCount":
                    result.append(" ORDER BY LINECOUNT ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "billCount":
                    result.append(" ORDER BY BILLCOUNT ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "billDate":
                    // Without dates there is no BILLDATE to order by, so the requested direction
                    // is applied to company name instead.
                    if (showDate) {
                        result.append(" ORDER BY BILLDATE ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
                    } else {
                        result.append(" ORDER BY COMPANYNAME ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    break;
                case "cost":
                    result.append(" ORDER BY BILLCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "calculatedCost":
                    result.append(" ORDER BY DISCOUNTEDCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "calculatedDiff":
                    result.append(" ORDER BY CALCULATEDDIFF ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "interCompany":
                    result.append(" ORDER BY INTERCOMPANY ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "domesticCall":
                    result.append(" ORDER BY DOMESTICCALL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "domesticSms":
                    result.append(" ORDER BY DOMESTICSMS ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "domesticInternet":
                    result.append(" ORDER BY DOMESTICINTERNET ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "roamingCall":
                    result.append(" ORDER BY ROAMINGCALL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "roamingSms":
                    result.append(" ORDER BY ROAMINGSMS ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "roamingInternet":
                    result.append(" ORDER BY ROAMINGINTERNET ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "daysAbroad":
                    result.append(" ORDER BY DAYSABROAD ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "abroadCall":
                    result.append(" ORDER BY ABROADCALL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "abroadSms":
                    result.append(" ORDER BY ABROADSMS ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "itemCost":
                    result.append(" ORDER BY ITEMBILLCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "itemDiscountedCost":
                    result.append(" ORDER BY ITEMDISCOUNTEDCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;

                default:
                    if (request.isHasCustomColumnDefinitions()) {
                        // Each optional column is used only when one of the request's custom
                        // column definitions has that placeholder name. A definition whose
                        // placeholder name is null would throw here, since equals is called on it.
                        // The direction strings carry a leading space because the column name has
                        // none after it.
                        if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                            result.append(" ORDER BY ").append("optional1").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional2".equals(tempSort) &&
                                request.getCustomColumnDefinitions().stream()
                                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                                        .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                            result.append(" ORDER BY ").append("optional2").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional3".equals(tempSort)
                                && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                            result.append(" ORDER BY ").append("optional3").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional4".equals(tempSort)
                                && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                            result.append(" ORDER BY ").append("optional4").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional5".equals(tempSort)
                                && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                            result.append(" ORDER BY ").append("optional5").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            for (String alias : billItemTypeFilter.getAliases()) {
                                // tempSort reaches the SQL text only when it equals one of the
                                // filter's aliases, so values not listed there are never appended.
                                // The break leaves only the loop, not the switch.
                                if (alias.equals(tempSort)) {
                                    result.append(" ORDER BY ").append(alias)
                                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            // no alias matched: fall back to ordering by company name
                            result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            // Unknown keys always sort by company name ascending, ignoring any "-"
                            // in sort.
                            result.append(" ORDER BY COMPANYNAME ASC").append(showDate ? ",BILLDATE " : "");
                        }
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // no alias matched: fall back to ordering by company name
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        // This is the same ascending company-name default as above, used when
                        // neither custom columns nor an item-type filter are present.
                        result.append(" ORDER BY COMPANYNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                    break;
            }
        }
    }

    /**
     * This variant orders by the TOTAL-prefixed aggregate columns and uses COMPANYID instead of
     * COMPANYNAME as the tie-breaker for equal values. Unlike sort it has no no-data branch, so
     * getSort() must be non-null for every named case.
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
                result.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                result.append(" ORDER BY COMPANYCODE ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                // As in sort, without dates the direction applies to company name, still followed
                // by COMPANYID.
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                } else {
                    result.append(" ORDER BY COMPANYNAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                }
                break;
            case "lineCount":
                result.append(" ORDER BY TOTALLINECOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY TOTALBILLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY TOTALINTERCOMPANY ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                result.append(" ORDER BY TOTALDOMESTICCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY TOTALDOMESTICSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY TOTALDOMESTICINTERNET ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY TOTALROAMINGCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY TOTALROAMINGSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY TOTALROAMINGINTERNET ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY TOTALDAYSABROAD ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY TOTALABROADCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY TOTALABROADSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;

            default:
                // Custom columns keep their plain optionalN names here, with no TOTAL prefix,
                // unlike the fixed columns and the bill item aliases.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream()
                                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // Aliases get a "total_" prefix here, so the query must expose a
                                // total_ column for each alias. For example, sort "-fee" with
                                // alias "fee" yields " ORDER BY total_fee DESC ,COMPANYID ".
                                result.append(" ORDER BY ").append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",COMPANYID ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // no alias matched: fall back to ordering by company name
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME, COMPANYID".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        // Unmatched keys sort by company name ascending, then COMPANYID,
                        // regardless of the "-" prefix.
                        result.append(" ORDER BY COMPANYNAME ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            result.append(" ORDER BY ").append("total_").append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",COMPANYID ").append(showDate ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    // no alias matched: fall back to ordering by company name
                    result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME, COMPANYID".concat(showDate ? ",BILLDATE " : "") : "");
                } else {
                    // This is the same default as above, used when there are no custom columns and
                    // no item-type filter.
                    result.append(" ORDER BY COMPANYNAME ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                }
                break;
        }
    }

}
