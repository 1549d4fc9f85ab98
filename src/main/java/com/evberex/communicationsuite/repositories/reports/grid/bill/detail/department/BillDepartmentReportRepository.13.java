package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the ORDER BY part of the bill department detail report and turns result set columns into
 * display values. Every ordering starts with DENSERANK, so the chosen column only orders rows
 * inside each rank group.
 */
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    //region Private Fields

    private NamedParameterJdbcTemplate jdbcTemplate;

    //endregion

    //region Private Methods

    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // tempSort picks the column and request.getSort() picks the direction: a leading "-" means
        // DESC, anything else ASC. For tempSort "cost" and sort "-cost" this appends " ORDER BY
        // DENSERANK,TOTALBILLCOST DESC, BILLCOST DESC, DEPARTMENTID, COMPANYID ". The builder must
        // not already hold an ORDER BY.
        switch (tempSort) {
            case "organization":
            case "billDate":
                result.append(" ORDER BY DENSERANK,DEPARTMENTNAME ").append(
                        request.getSort().startsWith("-") ? "DESC" : "ASC");
                result.append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // BILLDATE is an ordering key only when the date is shown.
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // DEPARTMENTID and COMPANYID come last as tie-breakers so that rows with equal
                // sort values keep a stable order.
                result.append(", DEPARTMENTID, COMPANYID ");
                break;
            case "lineCount":
                result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID, COMPANYID ");
                break;
            case "organizationCode":
                result.append(" ORDER BY DENSERANK,DEPARTMENTCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID, COMPANYID ");
                break;
            case "billCount":
                result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID, COMPANYID ");
                break;
            case "cost":
                // Cost-like columns sort first by the group total, then by the row's own value,
                // both in the requested direction.
                result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", CALCULATEDDIFF ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "interCompany":
                result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", INTERCOMPANY ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "domesticCall":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "domesticSms":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "roamingCall":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "roamingSms":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "roamingInternet":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DAYSABROAD ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "abroadCall":
                result.append(" ORDER BY DENSERANK,TOTALABROADCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "abroadSms":
                result.append(" ORDER BY DENSERANK,TOTALABROADSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "itemCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMBILLCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID  ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMDISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID  ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // A custom column is sortable only when its placeholder is among the request's
                    // definitions. Otherwise the request falls through to the bill item type
                    // filter, or to the default order.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

                        // Sorts by the group column, then by its "DETAIL" column in the same
                        // direction. For "optional1" that gives optional1 and optional1DETAIL.
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional1")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");

                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional2")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");


                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {


                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional3")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");


                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {


                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional4")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");


                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {


                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional5")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");

                    } else if (request.getBillItemTypeFilter() != null) {

                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                        // sort result requested doesn't belongs to the existing item type filter, apply default
                        for (String alias : billItemTypeFilter.getAliases()) {

                            if (alias.equals(tempSort)) {

                                // For alias "x" and sort "x" this appends " ORDER BY DENSERANK,
                                // total_x ASC, x ASC,DEPARTMENTID,COMPANYID ". The alias text goes
                                // into the SQL as is, and only when it equals tempSort.
                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",DEPARTMENTID,COMPANYID ");
                                // Leaves only the alias loop, not the switch, so the fallback
                                // check below still runs.
                                break;
                            }
                        }

                        // Adds the fallback only if no alias matched, which is checked by looking
                        // for "ORDER BY" already in the builder. This fallback has no direction
                        // and no DEPARTMENTID, COMPANYID keys.
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        // Default order when the sort key matches nothing, all ascending.
                        result.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                        result.append(", TYPE ");
                        if (showDate)
                            result.append(", BILLDATE ");
                        result.append(", DEPARTMENTID, COMPANYID ");
                    }
                } else if (request.getBillItemTypeFilter() != null) {

                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                    // sort result requested doesn't belongs to the existing item type filter, apply default
                    for (String alias : billItemTypeFilter.getAliases()) {

                        if (alias.equals(tempSort)) {

                            result.append(" ORDER BY DENSERANK, ")
                                    .append("total_")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(", ")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",DEPARTMENTID,COMPANYID ");
                            break;
                        }
                    }

                    result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                } else {

                    // Default order used when there are neither custom columns nor an item type
                    // filter.
                    result.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                    result.append(", TYPE ");
                    if (showDate)
                        result.append(", BILLDATE ");
                    result.append(", DEPARTMENTID, COMPANYID ");
                }
                break;
        }
    }

    /**
     * Reads one column and returns a display value. Type "d" gives a formatted string with
     * decimalPlaces digits. Any other type gives the column as an int, or a string for null.
     */
    private Object getFormattedValue(final ResultSet resultSet,
                                     final String columnName,
                                     final String dataType,
                                     final int decimalPlaces) throws SQLException {

        // getObject is read first so that SQL NULL can be told apart from a real zero. getDouble
        // and getInt both return 0 for NULL.
        Object value = resultSet.getObject(columnName);
        if (value == null) {
            // A null decimal shows as zero formatted to decimalPlaces, not as an empty cell.
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimalPlaces);
            }
            Object type = null;
            // Not every result set has a TYPE column. Any failure to read it is ignored and the
            // cell shows "0".
            try {
                type = resultSet.getObject("TYPE");
            } catch (Exception ex) {

            }
            // rows of type DIGER show an empty cell instead of zero
            if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                return "";
            } else {
                return "0";
            }
        } else if (dataType.equals("d")) {
            // Goes through String.valueOf of the double so that Formatter does the rounding to
            // decimalPlaces.
            return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces);
        } else {
            // Non-decimal columns are read with getInt, so any fraction is cut off. The return is
            // an Integer here but a String on the null path.
            return resultSet.getInt(columnName);
        }
    }
    //endregion

    //region Constructor
    public BillDepartmentReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        // The JDBC template is supplied by constructor injection and used for the named-parameter
        // queries.
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Lets a lambda that reads from a result set throw SQLException, which a plain Supplier cannot
     * do.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

}
