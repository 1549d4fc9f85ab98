package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Builds the ORDER BY part of bill site report queries. Each sort key maps to a fixed column name,
 * and unknown keys fall back to ordering by site name.
 */
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    /**
     * Appends one ORDER BY clause to sqlQuery. tempSort picks the column and must be non-null,
     * because a switch on a null String throws. The direction comes from request.getSort(): a
     * leading "-" means DESC, anything else ASC, so getSort() must be non-null on every path that
     * reads it. Example: sort "-cost", tempSort "cost", denseRank true gives " ORDER BY BILLCOST
     * DESC,SITENAME ,BILLDATE ".
     */
    private void sort(BillListReportRequest request, StringBuilder sqlQuery, String tempSort, boolean denseRank) {
        switch (tempSort) {
            case "organization":
                // organization needs no SITENAME tie-breaker, since it already sorts by SITENAME.
                // Every other named key below adds SITENAME, plus BILLDATE when denseRank is set.
                sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                sqlQuery.append(" ORDER BY SITECODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "lineCount":
                sqlQuery.append(" ORDER BY LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billCount":
                sqlQuery.append(" ORDER BY BILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billDate":
                // billDate only orders by BILLDATE in the ranked form. Otherwise it orders by
                // SITENAME, still honouring the requested direction, and adds no BILLDATE
                // tie-breaker.
                if (denseRank) {
                    sqlQuery.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                sqlQuery.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                sqlQuery.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                sqlQuery.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "cost":
                sqlQuery.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "interCompany":
                sqlQuery.append(" ORDER BY INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                sqlQuery.append(" ORDER BY ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                sqlQuery.append(" ORDER BY ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                sqlQuery.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;

            case "daysAbroad":
                sqlQuery.append(" ORDER BY DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                sqlQuery.append(" ORDER BY ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                sqlQuery.append(" ORDER BY ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                sqlQuery.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                sqlQuery.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemCost":
                sqlQuery.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                sqlQuery.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            default:
                // A custom column key is honoured only when a definition with that placeholder
                // name exists. Otherwise control drops to the alias lookup. The SQL receives the
                // fixed literal "optional1".."optional5", not the request text.
                if (request.isHasCustomColumnDefinitions()) {
                    // Check if there is a sort request for a custom column
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional1"))) {
                        // The direction keyword carries its own leading space because it follows
                        // the column name with no trailing space. This break exits the whole
                        // switch.
                        sqlQuery.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional2"))) {
                        sqlQuery.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional3"))) {
                        sqlQuery.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional4"))) {
                        sqlQuery.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith(
                                "-") ? " DESC" : " ASC").append(",SITENAME ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional5"))) {
                        sqlQuery.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith(
                                "-") ? " DESC" : " ASC").append(",SITENAME ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else {
                        // Any key not matched by name or by custom column is looked up among the
                        // bill item aliases. With no filter at all, ordering falls back to
                        // SITENAME ASC, and the requested direction is ignored.
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                            // The alias appended comes from the filter's own list and is equal to
                            // tempSort, so only names the filter already knows reach the SQL.
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    sqlQuery.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                            denseRank ? ",BILLDATE " : "");
                                    // This break leaves only the alias loop, not the switch, so
                                    // execution always reaches the fallback check below. If two
                                    // aliases matched, only the first one writes a clause.
                                    break;
                                }
                            }
                            // The fallback is written only when no "ORDER BY" appears anywhere in
                            // the builder, so the loop above decides the outcome. This relies on
                            // the builder holding no earlier "ORDER BY" text before the call. One
                            // inside a window or subquery clause would also suppress the fallback
                            // and leave the query with no final ordering.
                            sqlQuery.append(sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME ASC".concat(
                                    denseRank ? ",BILLDATE " : "") : "");
                        } else
                            sqlQuery.append(" ORDER BY SITENAME ASC").append(denseRank ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            sqlQuery.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                    denseRank ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    // See the fallback rule above: an "ORDER BY" already present anywhere in the
                    // builder suppresses this default.
                    sqlQuery.append(sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME ASC".concat(
                            denseRank ? ",BILLDATE " : "") : "");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ASC").append(denseRank ? ",BILLDATE " : "");
                break;
        }


    }

    /**
     * Appends an ORDER BY for the ranked query shape. Named keys map to the TOTAL* columns here
     * and aliases to "total_" columns. Every branch adds SITEID and COMPANYID as tie-breakers, so
     * rows with equal sort values still come back in one fixed order. Example: sort "lineCount",
     * denseRank false gives " ORDER BY TOTALLINECOUNT ASC, SITEID, COMPANYID ".
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder sqlQuery, String tempSort, boolean denseRank) {
        switch (tempSort) {
            case "organization":
                // Unlike every other ranked branch, the organization key itself is SITENAME, so
                // the only tie-breakers are SITEID and COMPANYID.
                sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billDate":
                // The ranked billDate form orders by BILLDATE first. The non-ranked form keeps
                // site order, with SITEID and COMPANYID after it.
                if (denseRank) {
                    sqlQuery.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                            denseRank ? ",BILLDATE " : "");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                            denseRank ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                sqlQuery.append(" ORDER BY SITECODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "lineCount":
                sqlQuery.append(" ORDER BY TOTALLINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billCount":
                sqlQuery.append(" ORDER BY TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "cost":
                sqlQuery.append(" ORDER BY TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                sqlQuery.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                sqlQuery.append(" ORDER BY TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "interCompany":
                sqlQuery.append(" ORDER BY TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                sqlQuery.append(" ORDER BY TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                sqlQuery.append(" ORDER BY TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                sqlQuery.append(" ORDER BY TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                sqlQuery.append(" ORDER BY TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                sqlQuery.append(" ORDER BY TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                sqlQuery.append(" ORDER BY TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                sqlQuery.append(" ORDER BY TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                sqlQuery.append(" ORDER BY TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                sqlQuery.append(" ORDER BY TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemCost":
                sqlQuery.append(" ORDER BY TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID, COMPANYID  ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                sqlQuery.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID, COMPANYID  ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            default:
                // Custom columns follow the same existence check as in sort(), but here they carry
                // the SITEID, COMPANYID tie-breakers.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional1"))) {
                        sqlQuery.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                ", SITEID, COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional2"))) {
                        sqlQuery.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                ", SITEID, COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional3"))) {
                        sqlQuery.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                ", SITEID, COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional4"))) {
                        sqlQuery.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith(
                                "-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional5"))) {
                        sqlQuery.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith(
                                "-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    // In this ranked variant an alias is ordered through its
                                    // "total_" prefixed column, not the bare alias. For alias "x"
                                    // sorted "-x" the clause is " ORDER BY total_x DESC
                                    // ,SITEID,COMPANYID ".
                                    sqlQuery.append(" ORDER BY ").append("total_").append(alias).append(
                                            request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                            ",SITEID,COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            // Same rule as the non-ranked method: the fallback runs only when the
                            // builder has no "ORDER BY" yet. Unlike the other fallbacks it writes
                            // no direction keyword, so the database default (ascending) applies.
                            sqlQuery.append(
                                    sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID" + (
                                            denseRank ? ",BILLDATE " : "") : "");
                        } else
                            sqlQuery.append(" ORDER BY SITENAME ASC").append(", SITEID, COMPANYID ").append(
                                    denseRank ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    // With no custom columns, aliases are still resolved to their "total_"
                    // columns. Unknown keys fall back to site order.
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            sqlQuery.append(" ORDER BY ").append("total_").append(alias).append(
                                    request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                    ",SITEID,COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    // Fallback is SITENAME, SITEID, COMPANYID, with BILLDATE appended only for the
                    // ranked form.
                    sqlQuery.append(
                            sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID" + (denseRank ? ",BILLDATE " : "") : "");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ASC").append(", SITEID, COMPANYID ").append(
                            denseRank ? ",BILLDATE " : "");
                break;
        }


    }

}
