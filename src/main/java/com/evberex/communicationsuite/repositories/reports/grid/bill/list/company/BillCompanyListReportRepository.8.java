package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository for the company-level bill list report.
 */
@Repository
public class BillCompanyListReportRepository
        implements IBillCompanyListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Creates the repository with the {@link NamedParameterJdbcTemplate} used to execute queries.
     *
     * @param jdbcTemplate the JDBC template used by the repository
     */
    public BillCompanyListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        // The template is supplied by Spring through constructor injection and is the only
        // database access this class uses.
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Appends the ORDER BY clause for the company-level rows to the provided query buffer.
     * If the requested sort field is a custom column placeholder or a bill item alias, that
     * column is used for ordering; otherwise the rows are ordered by company name.
     *
     * @param request the report request carrying the sort field, custom columns and bill item filter
     * @param result the buffer being assembled; the ORDER BY clause is appended to it
     * @param tempSort the sort field name; may be a bill item alias or custom column placeholder
     * @param showDate whether a BILLDATE column should be included in sorting
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // Direction comes from the raw request sort, where a leading "-" means descending.
        // tempSort must be the bare field name, since "-cost" would match no case and fall into
        // the default branch. For a sort of "-cost" with tempSort "cost", the result is " ORDER BY
        // TOTALBILLCOST  DESC , COMPANYID ".
        final StringBuilder sorting = new StringBuilder(request.getSort().startsWith("-") ? " DESC " : " ASC ");
        // tempSort must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (tempSort) {
            case "organization":
                // COMPANYID follows the sort column so that rows with equal values come back in a
                // repeatable order. BILLDATE is appended with no direction, so SQL sorts it
                // ascending.
                result.append(" ORDER BY COMPANYNAME ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                // Bill date leads the order only when dates are shown. Otherwise the rows sort by
                // company name in the requested direction.
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ")
                            .append(sorting).append(", COMPANYID ");
                } else {
                    result.append(" ORDER BY COMPANYNAME ")
                            .append(sorting).append(", COMPANYID ");
                }
                break;
            case "lineCount":
                result.append(" ORDER BY TOTALLINECOUNT ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY TOTALBILLCOUNT ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ")
                        .append(sorting).append(", COMPANYID  ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ")
                        .append(sorting).append(", COMPANYID  ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            default:
                // Without custom column definitions, only bill item aliases are considered, and
                // the optional placeholders are never used as sort columns.
                if (request.isHasCustomColumnDefinitions()) {
                    // A placeholder is used only when it is one of optional1 to optional5 and also
                    // appears among the request's custom column definitions. Only these fixed
                    // literals are written into the SQL. Any other name falls through to the bill
                    // item alias check.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ")
                                .append("optional1")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ")
                                .append("optional2")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ")
                                .append("optional3")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ")
                                .append("optional4")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ")
                                .append("optional5")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    }
                    if(request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            // The sort column is "total_" plus the alias. For example, alias "abc"
                            // sorted descending gives " ORDER BY total_abc DESC ,COMPANYID ", so
                            // the query must expose that column.
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ")
                                        .append("total_").append(alias)
                                        .append(sorting)
                                        .append(",COMPANYID ")
                                        .append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // The break inside the alias loop leaves only the loop, not the switch.
                        // This line therefore checks the buffer for "ORDER BY" to learn whether an
                        // alias matched, and adds the company-name fallback only when none did.
                        // The search covers the whole buffer, so it relies on no "ORDER BY" text
                        // being in the query before this call; if there is, the fallback is
                        // skipped.
                        result.append(result.indexOf("ORDER BY") < 0 ? (" ORDER BY COMPANYNAME, COMPANYID" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    }
                    // This fallback ignores a leading "-" and always sorts company name ascending.
                    result
                            .append(" ORDER BY COMPANYNAME ASC")
                            .append(", COMPANYID ")
                            .append(showDate ? ",BILLDATE " : "");
                    break;
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ")
                                        .append("total_").append(alias)
                                        .append(sorting)
                                        .append(",COMPANYID ")
                                        .append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // As in the branch above, the loop's break does not leave the switch. The
                        // fallback is appended only when no alias matched, and only if the buffer
                        // held no "ORDER BY" before this call.
                        result.append(result.indexOf("ORDER BY") < 0 ? (" ORDER BY COMPANYNAME, COMPANYID" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    } else {
                        result
                                .append(" ORDER BY COMPANYNAME ASC")
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    }
                }
        }
    }

    /**
     * Appends the ORDER BY clause for the detail rows to the provided query buffer. Rows are
     * ordered by DENSERANK first, then by the requested sort field; a custom column placeholder
     * or a bill item alias is also accepted as the sort field.
     *
     * @param request the report request carrying the sort field, custom columns and bill item filter
     * @param result the buffer being assembled; the ORDER BY clause is appended to it
     * @param tempSort the sort field name; may be a bill item alias or custom column placeholder
     * @param showDate whether a BILLDATE column should be included in sorting
     */
    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
            case "billDate":
                // DENSERANK stays first so that the rows of one group remain together. It has no
                // direction, so it is ascending. Organization and billDate share this branch, and
                // COMPANYNAME, TYPE and BILLDATE all take the requested direction.
                result.append(" ORDER BY DENSERANK,COMPANYNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                result.append(", COMPANYID ");
                break;
            case "lineCount":
                // Unlike the other totals, line count has no per-row column between the total and
                // COMPANYID.
                result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "billCount":
                // The group total orders the groups, and the per-row value then orders rows within
                // a group. Both take the same direction.
                result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "cost":
                result.append(" ORDER BY DENSERANK, TOTALBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", CALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "itemCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        // The detail column name is the placeholder followed by "DETAIL". For
                        // example, optional3 ascending gives " ORDER BY DENSERANK, optional3 ASC ,
                        // optional3DETAIL ASC , COMPANYID ", so the query must select both
                        // columns.
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional1")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional2")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional3")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional4")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional5")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    }
                    if(request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // The group total "total_" plus the alias comes first, then the
                                // row's own alias column. Alias "abc" descending gives "total_abc
                                // DESC, abc DESC,COMPANYID ".
                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",COMPANYID ");
                                break;
                            }
                        }
                        // The alias loop's break exits only the loop. This fallback is added only
                        // when no alias wrote an ORDER BY, and it assumes the buffer held no
                        // "ORDER BY" text before this call.
                        result.append(result.indexOf("ORDER BY") < 0 ? (" ORDER BY DENSERANK, COMPANYNAME, TYPE" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    }
                    // The fallback takes no direction from the request, so every column here sorts
                    // ascending.
                    result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                    if(showDate) {
                        result.append(", BILLDATE ");
                    }
                    result.append(", COMPANYID ");
                    break;
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",COMPANYID ");
                                break;
                            }
                        }
                        // Same rule as above: the fallback applies only when no alias matched and
                        // the buffer had no earlier "ORDER BY".
                        result.append(result.indexOf("ORDER BY") < 0 ? (" ORDER BY DENSERANK, COMPANYNAME, TYPE" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    } else {
                        // The fallback takes no direction from the request, so every column here
                        // sorts ascending.
                        result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                        if(showDate) {
                            result.append(", BILLDATE ");
                        }
                        result.append(", COMPANYID ");
                        break;
                    }
                }
        }
    }

    /**
     * Reads a column value from the given row and converts it into the representation used by the
     * company-level bill list report. Floating-point values are formatted using the requested number
     * of decimals. Null values become a formatted zero for floating-point columns, an empty string
     * for rows of type "DIGER", and "0" otherwise.
     *
     * @param resultSet the JDBC result set being processed
     * @param columnName the name of the column to read
     * @param dataType the data type indicator; "d" marks a floating-point column
     * @param decimals the number of decimals to preserve for floating-point values
     * @return the formatted value read from the result set
     * @throws SQLException if the column cannot be read from the result set
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, int decimals) throws SQLException {
        // dataType must not be null, because equals is called on it. Only exactly "d" selects
        // floating-point handling, and any other value, including "D", is treated as an integer
        // column.
        Object value = resultSet.getObject(columnName);

        if (value == null) {
            // A null floating-point value is formatted as zero with the same number of decimals as
            // real values, so the column keeps a uniform shape.
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimals);
            }
            Object type = null;
            // TYPE is read inside a try because not every result set carries that column. Any
            // failure counts as having no type, and the value then becomes "0".
            try {
                type = resultSet.getObject("TYPE");
            } catch (Exception ignore) {
            }
            // For rows whose TYPE is DIGER, a null cell is shown blank instead of "0".
            if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                return "";
            }
            return "0";
        } else {
            if (dataType.equals("d")) {
                // The column is read again with getDouble and turned into a String before
                // formatting, so the object fetched above is used only for the null check.
                return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimals);
            } else {
                // Non-null values of non-"d" columns come back as an Integer read through getInt,
                // not as the driver's own object type.
                return resultSet.getInt(columnName);
            }
        }
    }

    /**
     * This interface lets a lambda throw SQLException, which standard functional interfaces such
     * as Supplier do not allow.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }
}
