package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Appends ORDER BY clauses for the site-level bill list report. Every clause ends with SITEID and
 * COMPANYID, so sites that tie on the chosen column still come back in a fixed order.
 */
@Repository
public class BillSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;


    /**
     * Builds the ORDER BY for the grouped (dense-rank) query. The request's sort must be non-null,
     * because its leading "-" picks DESC. Each column name written here is a literal or an alias
     * that has passed isColumnAlias, never raw request text.
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // A sort of "-cost" gives " DESC" and "cost" gives " ASC ". The spaces keep the direction
        // apart from the column name appended before it.
        StringBuilder sorting = new StringBuilder(request.getSort()
                .startsWith("-") ? " DESC" : " ASC ");
        switch (tempSort) {
            case "organization":
                result
                        .append(" ORDER BY SITENAME ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                // BILLDATE is ordered on only when showDate is set; otherwise a date sort falls
                // back to the site name.
                if (showDate) {
                    result
                            .append(" ORDER BY BILLDATE ")
                            .append(sorting)
                            .append(", SITEID, COMPANYID ");
                } else {
                    result
                            .append(" ORDER BY SITENAME ")
                            .append(sorting)
                            .append(", SITEID, COMPANYID ");
                }
                break;
            case "lineCount":
                result
                        .append(" ORDER BY TOTALLINECOUNT ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result
                        .append(" ORDER BY TOTALBILLCOUNT ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result
                        .append(" ORDER BY TOTALBILLCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY TOTALDISCOUNTEDCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result
                        .append(" ORDER BY TOTALCALCULATEDDIFF ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result
                        .append(" ORDER BY TOTALITEMBILLCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result
                        .append(" ORDER BY TOTALITEMDISCOUNTEDCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;

            // Order of checks: a declared custom column, then a bill item type alias, then the
            // site name. A request that matches none of them still gets an ORDER BY.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // optionalN is honoured only when a custom column definition uses that
                    // placeholder. Only the fixed literal reaches the SQL, not the request value.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional1")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional2")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional3")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional4")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional5")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if (request.getBillItemTypeFilter() != null) {
                        // The alias is spliced into SQL as part of an identifier, so it must match
                        // tempSort and pass isColumnAlias. An alias of "roaming" gives " ORDER BY
                        // total_roaming ASC ,SITEID,COMPANYID ".
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort) && isColumnAlias(alias)) {
                                result
                                        .append(" ORDER BY ")
                                        .append("total_")
                                        .append(alias)
                                        .append(sorting)
                                        .append(",SITEID,COMPANYID ")
                                        .append(showDate ? ",BILLDATE " : "");
                                // Stops at the first matching alias, so a repeated alias cannot
                                // add a second ORDER BY.
                                break;
                            }
                        }
                        // This looks for "ORDER BY" in the whole builder. The text passed in must
                        // not hold one of its own before this point, or the site-name fallback is
                        // skipped.
                        result
                                .append(result.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID"
                                        .concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        // This fallback is always ascending and ignores the requested direction.
                        result
                                .append(" ORDER BY SITENAME ASC")
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    // Same alias handling as above, for requests that have no custom column
                    // definitions.
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort) && isColumnAlias(alias)) {
                            result
                                    .append(" ORDER BY ")
                                    .append("total_")
                                    .append(alias)
                                    .append(sorting)
                                    .append(",SITEID,COMPANYID ")
                                    .append(showDate ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    result
                            .append(result.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID"
                                    .concat(showDate ? ",BILLDATE " : "") : "");
                } else {
                    result
                            .append(" ORDER BY SITENAME ASC")
                            .append(", SITEID, COMPANYID ")
                            .append(showDate ? ",BILLDATE " : "");
                }
                break;

        }
    }

    /**
     * Builds the ORDER BY for the detail rows. DENSERANK comes first so each group's rows stay
     * together in the grouped order. The columns after it order rows within a group. The direction
     * again comes from a leading "-" on the request's sort.
     */
    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
            case "billDate":
                // Organization and date sorts share one clause. Site name, TYPE and, with
                // showDate, BILLDATE all follow the requested direction.
                result
                        .append(" ORDER BY DENSERANK,SITENAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result
                            .append(", BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                result.append(", SITEID, COMPANYID ");
                break;
            case "lineCount":
                // Count sorts order only by the group total; rows within a group then fall to
                // SITEID, COMPANYID.
                result
                        .append(" ORDER BY DENSERANK,TOTALLINECOUNT ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            case "billCount":
                result
                        .append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            case "cost":
                // Cost-type sorts add the row's own value after the group total. A descending sort
                // then lists the most expensive rows first within each group.
                result
                        .append(" ORDER BY DENSERANK,TOTALBILLCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", DISCOUNTEDCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            case "calculatedDiff":
                result
                        .append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", CALCULATEDDIFF ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;

            case "itemCost":
                result
                        .append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SITEID, COMPANYID  ");
                break;
            case "itemDiscountedCost":
                result
                        .append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SITEID, COMPANYID  ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        // The row-level column is the placeholder plus "DETAIL", so "optional1"
                        // orders by optional1 and then optional1DETAIL.
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional1")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional2")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional3")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional4")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional5")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort) && isColumnAlias(alias)) {
                                // The group column is "total_" plus the alias and the row column
                                // is the bare alias. For example, "roaming" orders by
                                // total_roaming and then roaming.
                                result
                                        .append(" ORDER BY DENSERANK, ")
                                        .append("total_")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",SITEID,COMPANYID ");
                                break;
                            }
                        }
                        // Applied only when no alias matched. The same whole-builder "ORDER BY"
                        // check as in sortDenseRank applies here.
                        result
                                .append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE"
                                        .concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        // The default detail order has no direction keyword, so the database
                        // default (ascending) applies.
                        result
                                .append(" ORDER BY DENSERANK,SITENAME ")
                                .append(", TYPE ");
                        if (showDate) {
                            result
                                    .append(", BILLDATE ");
                        }
                        result
                                .append(", SITEID, COMPANYID ");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    // Same alias handling for requests without custom column definitions.
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort) && isColumnAlias(alias)) {
                            result
                                    .append(" ORDER BY DENSERANK, ")
                                    .append("total_")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(", ")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",SITEID,COMPANYID ");
                            break;
                        }
                    }
                    result
                            .append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE"
                                    .concat(showDate ? ",BILLDATE " : "") : "");
                } else {
                    result
                            .append(" ORDER BY DENSERANK,SITENAME ")
                            .append(", TYPE ");
                    if (showDate) {
                        result
                                .append(", BILLDATE ");
                    }
                    result
                            .append(", SITEID, COMPANYID ");
                }
                break;

        }
    }

    /**
     * Only non-empty names made of letters, digits and '_' are accepted, because the alias becomes
     * part of a column name in SQL. "voice_2" passes; "a b", "x;y" and null do not.
     * Character.isLetterOrDigit also admits non-ASCII letters.
     */
    private static boolean isColumnAlias(String alias) {
        return alias != null && !alias.isEmpty()
                && alias.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_');
    }

    /**
     * Reads one report cell. The result is a formatted String for type "d" and for SQL NULL, and
     * an Integer for any other non-null value.
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, int decimalPlaces) throws SQLException {
        // getObject is read first only to detect SQL NULL. The typed getters below return 0 for
        // NULL, which would hide it.
        Object value = resultSet.getObject(columnName);
        if (value == null) {
            // A NULL decimal is shown as zero with the requested number of decimal places.
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimalPlaces);
            } else {
                Object type = null;
                // A result set without a TYPE column throws here. The exception is dropped and the
                // type stays null, so the cell becomes "0".
                try {
                    type = resultSet.getObject("TYPE");
                } catch (Exception e){

                }
                // On rows whose TYPE is "DIGER", a NULL non-decimal cell is left blank instead of
                // showing "0".
                if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                return "";
                } else {
                return "0";
                }
            }
        } else {
            if (dataType.equals("d")) {
                // The double goes through its String form so Formatter applies the same rounding
                // path as the NULL case.
                return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces);
            } else {
                // Any fractional part of a non-decimal column is dropped by getInt.
                return resultSet.getInt(columnName);
            }
        }
    }

    /**
     * The template is supplied by Spring constructor injection.
     */
    public BillSiteListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Lets a lambda that reads from a ResultSet throw SQLException, which
     * java.util.function.Supplier does not allow.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }


}
