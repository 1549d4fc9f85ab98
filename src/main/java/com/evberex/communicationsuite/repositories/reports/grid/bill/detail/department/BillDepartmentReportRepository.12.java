package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Builds the ORDER BY tail of the bill department report queries by appending to a StringBuilder
 * the caller owns. Apart from fixed column names, the only text written is an "optional1" to
 * "optional5" literal or an alias from the request's bill item type filter, each used only when it
 * equals the sort key.
 */
@Repository
public class BillDepartmentReportRepository implements
        IBillDepartmentReportRepository, LoggerSupport {

    /**
     * Maps a sort key to a detail-row column. Direction comes from request.getSort(), not
     * tempSort: a leading "-" means DESC, anything else ASC, so getSort() must be non-null
     * whenever a branch appends. Ties break on DEPARTMENTNAME and then, when showDate is set, on
     * BILLDATE. For example, sort "-cost", key "cost" and showDate true give " ORDER BY BILLCOST
     * DESC,DEPARTMENTNAME ,BILLDATE ".
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
                // DEPARTMENTNAME is already the primary key here, so it is not repeated as a
                // tie-breaker.
                result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                result.append(" ORDER BY DEPARTMENTCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "lineCount":
                result.append(" ORDER BY LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY BILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                // Without a date column there is nothing to sort by date, so the requested
                // direction is applied to DEPARTMENTNAME instead.
                if (showDate)
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ");
                else
                    result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                result.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            // Keys with no fixed column land here. Custom columns are tried first, then bill item
            // aliases, then department name in ascending order, whatever direction was requested.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // A placeholder key counts only if some custom column definition declares that
                    // placeholder name. Otherwise it falls through to the alias and default
                    // handling. Each placeholder name must be non-null, since equals is called on
                    // it.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        // Returning here keeps the alias fallback below from appending a second
                        // ORDER BY.
                        return;
                    }
                    if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    // A null filter skips the alias search and goes straight to the department
                    // name default.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                                // Only the first matching alias is used. The break leaves the
                                // loop, not the switch.
                                break;
                            }
                        }
                        // The default is added only if "ORDER BY" appears nowhere in result. That
                        // includes text appended before this call, so an earlier ORDER BY in the
                        // builder also stops the default.
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME ASC" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                } else {
                    // Same alias and default handling as the custom column branch, for requests
                    // without custom column definitions.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME ASC" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                }
                break;
        }
    }

    /**
     * Counterpart of sort() for the dense rank ordering. It uses the TOTAL-prefixed aggregate
     * columns and breaks ties on DEPARTMENTID and COMPANYID instead of the name. DENSE_RANK gives
     * equal ranks only to rows equal on every ORDER BY key, so departments sharing a name or a
     * total still rank apart. For example, sort "cost" with showDate false gives " ORDER BY
     * TOTALBILLCOST ASC, DEPARTMENTID, COMPANYID ".
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
                // Here DEPARTMENTNAME stays the primary key. The id tie-breakers follow it, with
                // BILLDATE last when dates are shown.
                result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                // With dates shown, BILLDATE leads, so it is not appended again after the id
                // tie-breakers.
                if (showDate)
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID");
                else
                    result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "organizationCode":
                result.append(" ORDER BY DEPARTMENTCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "lineCount":
                result.append(" ORDER BY TOTALLINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                result.append(" ORDER BY TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                // Unlike most cases there is no space after COMPANYID, so with dates the tail
                // reads "COMPANYID,BILLDATE ". That is still a valid list.
                result.append(" ORDER BY TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTID, COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTID, COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;
            default:
                // Placeholder resolution matches sort(), with the same declared-name check and the
                // same early return.
                if (request.isHasCustomColumnDefinitions()) {
                    // " DESC " and " ASC " carry their own spaces because the placeholder literal
                    // has none after it.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    // Aliases are written with a "total_" prefix to match the aggregate columns.
                    // Sort "-fee1" with alias "fee1" gives " ORDER BY total_fee1 DESC
                    // ,DEPARTMENTID,COMPANYID ".
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",DEPARTMENTID,COMPANYID ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // This fallback omits ASC, which SQL treats as the default. It is skipped
                        // when "ORDER BY" already occurs anywhere in result, as in sort().
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        // Without a filter, an unknown key sorts by department name ascending,
                        // with the id tie-breakers after it.
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    }
                } else {
                    // Same "total_"-prefixed alias handling for requests without custom column
                    // definitions.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",DEPARTMENTID,COMPANYID ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    }
                }
                break;
        }
    }
}
