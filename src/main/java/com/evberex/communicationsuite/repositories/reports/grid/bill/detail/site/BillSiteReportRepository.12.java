package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository for the per-site bill report. This part holds the ORDER BY builder and the cell
 * formatting used when reading rows.
 */
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Appends one ORDER BY clause to result. The sort key chooses the columns, and a leading "-"
     * on the request's own sort string chooses DESC for every ranked column. DENSERANK always
     * comes first so rows in the same rank stay together. SITEID and COMPANYID close most branches
     * so ties come out in a fixed order. Both sort and the request's sort must be non-null: switch
     * on a null String throws NullPointerException.
     */
    private void sortDetails(BillListReportRequest billListReportRequest, StringBuilder result, String sort, final boolean showDate) {
        switch (sort) {
            case "organization":
            // These two keys share one ordering. The direction applies to SITENAME, TYPE and, when
            // showDate is set, BILLDATE.
            case "billDate":
                result.append(" ORDER BY DENSERANK, SITENAME ")
                        .append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result.append(", BILLDATE ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                result.append(", SITEID, COMPANYID ");
                break;
            case "lineCount":
                result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "organizationCode":
                result.append(" ORDER BY DENSERANK,SITECODE ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "billCount":
                result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "cost":
                // Like the other measure keys, this sorts by the group total first and then the
                // row's own value, both in the same direction.
                result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", CALCULATEDDIFF ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "interCompany":
                result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", INTERCOMPANY ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "domesticCall":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DOMESTICCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "domesticSms":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DOMESTICSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DOMESTICINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "roamingCall":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ROAMINGCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "roamingSms":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ROAMINGSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "roamingInternet":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ROAMINGINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DAYSABROAD ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "abroadCall":
                result.append(" ORDER BY DENSERANK,TOTALABROADCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ABROADCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "abroadSms":
                result.append(" ORDER BY DENSERANK,TOTALABROADSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ABROADSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "itemCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMBILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID  ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMDISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID  ");
                break;
            default:
                if (billListReportRequest.isHasCustomColumnDefinitions()) {
                    // A custom column is sortable only if a definition declares its placeholder.
                    // Otherwise the key falls through to the bill item alias check and then the
                    // default order. Rows sort on the total column first, then its DETAIL column,
                    // for example optional1 then optional1DETAIL.
                    if ("optional1".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional1").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional2".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional2").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional3".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional3").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional4".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional4").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional5".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional5").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if (billListReportRequest.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = billListReportRequest.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(sort)) {
                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_").append(alias)
                                        .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ").append(alias)
                                        .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",SITEID,COMPANYID ");
                                // This break leaves only the alias loop. The switch is left by the
                                // break after the fallback line.
                                break;
                            }
                        }
                        // The fallback is added only if the whole builder holds no "ORDER BY" text
                        // yet. That includes anything written before this method ran, not just the
                        // loop above. The fallback has no ASC/DESC and no SITEID, COMPANYID tail.
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                        break;
                    } else {
                        // Unknown key with no alias filter. The order falls back to site name,
                        // type and, if shown, bill date, with no explicit direction.
                        result.append(" ORDER BY DENSERANK,SITENAME ").append(", TYPE ");
                        if (showDate) {
                            result.append(", BILLDATE ");
                        }
                        result.append(", SITEID, COMPANYID ");
                        break;
                    }
                } else if (billListReportRequest.getBillItemTypeFilter() != null) {
                    final BillItemTypeFilter billItemTypeFilter = billListReportRequest.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(sort)) {
                            result.append(" ORDER BY DENSERANK, ")
                                    .append("total_").append(alias)
                                    .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(", ").append(alias)
                                    .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",SITEID,COMPANYID ");
                            // Leaves only the alias loop, not the switch.
                            break;
                        }
                    }
                    // Same rule as the other fallback: the whole builder is searched for "ORDER
                    // BY", not just what the loop appended.
                    result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    break;
                } else {
                    result.append(" ORDER BY DENSERANK,SITENAME ").append(", TYPE ");
                    if (showDate) {
                        result.append(", BILLDATE ");
                    }
                    result.append(", SITEID, COMPANYID ");
                    break;
                }
        }
    }

    /**
     * Reads one cell as display text or a number. Type "d" is formatted as a floating point value
     * to limit digits. Any other type is read as an int. Note the return type differs by case: a
     * non-null non-"d" value comes back as an Integer, while a null one comes back as the String
     * "0" or "".
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String columnType, int limit) throws SQLException {

        final Object obj = resultSet.getObject(columnName);

        // SQL NULL never reaches getDouble or getInt. Those calls would return 0 and hide the
        // null, so nulls are handled here first.
        if (obj == null) {
            if (columnType.equals("d")) {
                // A null decimal cell still shows a formatted zero with the same limit as real
                // values.
                return Formatter.formatFloatingPoint("0.0", limit);
            } else {
                Object type = null;
                // TYPE is read by name and any failure is swallowed, so a missing TYPE column
                // makes this behave as if type were null.
                try {
                    type = resultSet.getObject("TYPE");
                } catch (Exception ex) {
                    // the result set may have no TYPE column
                }
                // Rows whose TYPE is "DIGER" show an empty cell instead of "0" for null
                // non-decimal values.
                if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                    return "";
                }
                return "0";
            }
        } else {
            if (columnType.equals("d")) {
                // The double goes through String.valueOf so Formatter receives the same string
                // form as the null case.
                return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), limit);
            } else {
                return resultSet.getInt(columnName);
            }
        }
    }

    /**
     * The JDBC template is supplied by the caller and kept as is.
     */
    public BillSiteReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * A callback that reads from a result set and may throw SQLException. The standard functional
     * interfaces cannot throw checked exceptions.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

}
