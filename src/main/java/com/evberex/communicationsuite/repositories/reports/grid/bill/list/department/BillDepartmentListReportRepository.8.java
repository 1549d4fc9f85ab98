package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the ORDER BY clauses for the bill department list report and formats its cells. The sort
 * builders only append to the StringBuilder they are given.
 */
@Repository
public class BillDepartmentListReportRepository implements IBillDepartmentListReportRepository, LoggerSupport {
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Appends the ORDER BY for the dense-rank ordering. Every branch ends with DEPARTMENTID and
     * COMPANYID, so ties on the chosen column are broken the same way each time. In detail mode
     * BILLDATE is added last.
     */
    private void sortDenseRank(BillListReportRequest billDepartmentListReportRequest, StringBuilder queryDenseRank, String tempSort, boolean isDetail) {
        // The direction comes from a leading minus on the raw sort value, so "-cost" gives DESC
        // and "cost" gives ASC. getSort() must be non-null. The case labels carry no minus, so a
        // tempSort that still has one reaches the default branch.
        StringBuilder strSort = new StringBuilder(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ");
        switch (tempSort) {
            case "organization":
                queryDenseRank.append(" ORDER BY DEPARTMENTNAME ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "billDate":
                // In detail mode the bill date leads the order and department and company only
                // break ties. Without detail, a bill-date sort falls back to department name in
                // the requested direction.
                if (isDetail)
                    queryDenseRank.append(" ORDER BY " + "BILLDATE " + strSort).append(", DEPARTMENTID, COMPANYID ");
                else
                    queryDenseRank.append(" ORDER BY DEPARTMENTNAME ").append(strSort).append(", DEPARTMENTID, COMPANYID ");
                break;
            case "lineCount":
                queryDenseRank.append(" ORDER BY " + "TOTALLINECOUNT ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "billCount":
                queryDenseRank.append(" ORDER BY " + "TOTALBILLCOUNT ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "cost":
                queryDenseRank.append(" ORDER BY " + "TOTALBILLCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                queryDenseRank.append(" ORDER BY " + "TOTALDISCOUNTEDCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                queryDenseRank.append(" ORDER BY " + "TOTALCALCULATEDDIFF ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "itemCost":
                queryDenseRank.append(" ORDER BY " + "TOTALITEMBILLCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                queryDenseRank.append(" ORDER BY " + "TOTALITEMDISCOUNTEDCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;


            default:
                if (billDepartmentListReportRequest.isHasCustomColumnDefinitions()) {
                    // A placeholder is used only when one of the request's custom column
                    // definitions declares that name. "optional1" without such a definition drops
                    // through to the alias search or to the department-name order.
                    if (("optional1").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional1").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional2").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional2").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional3").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional3").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional4").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional4").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional5").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional5").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                queryDenseRank.append(" ORDER BY ").append("total_").append(groupByColumn).append(strSort).append(",DEPARTMENTID,COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                                // This break leaves only the alias loop, not the switch. The
                                // fallback line after the loop still runs but adds nothing,
                                // because an ORDER BY is now present.
                                break;
                            }
                        }
                        // fall back to department order when no alias matched the sort column
                        queryDenseRank.append(queryDenseRank.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID".concat(isDetail ? ",BILLDATE " : "") : "");
                    } else {
                        // No direction is taken from the request here, so an unknown sort column
                        // always orders by department name ascending.
                        queryDenseRank.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    }
                } else {
                    if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                queryDenseRank.append(" ORDER BY ").append("total_").append(groupByColumn).append(strSort).append(",DEPARTMENTID,COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // The fallback is added only while the builder holds no "ORDER BY", so the
                        // builder passed in must not already contain that text. Otherwise a sort
                        // that matches no alias gets no ordering at all. The same rule holds for
                        // the custom-column branch above.
                        queryDenseRank.append(queryDenseRank.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID".concat(isDetail ? ",BILLDATE " : "") : "");
                    } else {
                        queryDenseRank.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    }
                }
                break;
        }

    }

    /**
     * Appends the final ORDER BY for the detail query. DENSERANK comes first so rows sharing a
     * rank stay together in the order fixed by sortDenseRank. The later columns only order rows
     * within that block.
     */
    private void sortDetails(BillListReportRequest billDepartmentListReportRequest, StringBuilder query, String tempSort, boolean groupingSelected) {

        switch (tempSort) {
            case "organization":
            case "billDate": {
                // DEPARTMENTNAME and TYPE both follow the requested direction. BILLDATE joins, in
                // the same direction, only when grouping is selected.
                query.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", TYPE ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                if (groupingSelected) {
                    query.append(", BILLDATE ");
                    query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "lineCount": {
                // Line and bill counts sort by their total alone, so only the id tie-breakers
                // follow it.
                query.append(" ORDER BY DENSERANK, TOTALLINECOUNT ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "billCount": {
                query.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "cost": {
                query.append(" ORDER BY DENSERANK,TOTALBILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                // Each cost sort orders first by the total column and then by the row's own value,
                // both in the requested direction.
                query.append(", BILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "calculatedCost": {
                query.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "calculatedDiff": {
                query.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", CALCULATEDDIFF ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "itemCost": {
                query.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", ITEMBILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID  ");

                break;
            }
            case "itemDiscountedCost": {
                query.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", ITEMDISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID  ");
                break;
            }


            default:
                if (billDepartmentListReportRequest.isHasCustomColumnDefinitions()) {
                    if (("optional1").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        // The detail column is the placeholder name with "DETAIL" appended, for
                        // example optional1DETAIL, sorted after the total column optional1.
                        query.append(" ORDER BY DENSERANK, ").append("optional1").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional1").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional2").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional2").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional2").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional3").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional3").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional3").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional4").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional4").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional4").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional5").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional5").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional5").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                // The total column is the alias prefixed with "total_" and the row
                                // column is the alias itself. For example, alias "x" sorts by
                                // total_x and then x. The alias must equal tempSort exactly.
                                query.append(" ORDER BY DENSERANK, ").append("total_").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(", ").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTID,COMPANYID ");
                                break;
                            }
                        }
                        // As in sortDenseRank, the query must contain no "ORDER BY" before this
                        // call, or an unmatched alias adds nothing. This fallback orders by
                        // DENSERANK, DEPARTMENTNAME and TYPE only, with BILLDATE added when
                        // grouping is selected.
                        query.append(query.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(groupingSelected ? ",BILLDATE " : "") : "");
                    } else {
                        // As with the unknown-column case in sortDenseRank, this order takes no
                        // direction from the request.
                        query.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                        query.append(", TYPE ");
                        if (groupingSelected) {
                            query.append(", BILLDATE ");
                        }
                        query.append(", DEPARTMENTID, COMPANYID ");
                    }
                } else {
                    if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                query.append(" ORDER BY DENSERANK, ").append("total_").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(", ").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTID,COMPANYID ");
                                break;
                            }
                        }
                        query.append(query.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(groupingSelected ? ",BILLDATE " : "") : "");
                    } else {
                        query.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                        query.append(", TYPE ");
                        if (groupingSelected) {
                            query.append(", BILLDATE ");
                        }
                        query.append(", DEPARTMENTID, COMPANYID ");
                    }
                }

                break;
        }

    }

    /**
     * Reads one report cell. A fields value of "d" marks a floating-point column formatted to the
     * given decimals, and any other value reads the column as an int. A null cell becomes a
     * formatted "0.0" for "d" columns and "0" otherwise, except on rows whose TYPE is "DIGER".
     */
    private Object getFormattedValue(ResultSet reportResult, String reportColumnFieldName, String fields, int decimals) throws SQLException {
        Object value = reportResult.getObject(reportColumnFieldName);
        if (value == null) {
            if (fields.equals("d"))
                return Formatter.formatFloatingPoint("0.0", decimals);
            else {
                Object type = null;
                try {
                    // Any exception here is swallowed and leaves type null, so the null cell then
                    // falls through to "0".
                    type = reportResult.getObject("TYPE");
                } catch (Exception e) {
                    // the result set may have no TYPE column
                }
                // "DIGER" rows show an empty cell instead of zero
                if (Objects.nonNull(type)) {
                    if (type.toString().equals("DIGER")) {
                        return "";
                    }
                }
                return "0";
            }
        }

        else
            return fields.equals("d")
                    ? Formatter.formatFloatingPoint(String.valueOf(reportResult.getDouble(reportColumnFieldName)), decimals)
                    : reportResult.getInt(reportColumnFieldName);
    }

    /**
     * Spring supplies the template through this single constructor, and the field is set only
     * here.
     */
    public BillDepartmentListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

}
