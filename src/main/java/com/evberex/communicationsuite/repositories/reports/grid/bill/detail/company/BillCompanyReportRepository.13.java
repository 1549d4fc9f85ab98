package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the ordering and cell formatting for the company-level bill report, using the injected
 * NamedParameterJdbcTemplate for queries.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

	private NamedParameterJdbcTemplate jdbcTemplate;

    public BillCompanyReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

    /**
     * Appends exactly one ORDER BY clause for the company bill report to result, chosen by the
     * column name in tempSort. Direction always comes from request.getSort(): a leading "-" gives
     * DESC, anything else ASC. For example, a sort of "-cost" with tempSort "cost" orders by
     * TOTALBILLCOST DESC, BILLCOST DESC.
     */
    private void sortDetails(final BillListReportRequest request, final StringBuilder result,
            final String tempSort, boolean showDate) {
        switch (tempSort) {
        case "organizationCode":
            // DENSERANK always comes first, so the requested column only orders rows within the
            // same rank. COMPANYID is the last key in every branch, which gives a repeatable order
            // when the other values tie.
            result.append(" ORDER BY DENSERANK,COMPANYCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", COMPANYID ");
            break;
        case "organization":
        // Sorting by bill date shares the organization ordering. BILLDATE is added only when
        // showDate is set, and it comes after name and type rather than first.
        case "billDate":
            result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            if (showDate) {
                result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            result.append(", COMPANYID ");
            break;
        case "lineCount":
            result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "billCount":
            result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", BILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "cost":
            result.append(" ORDER BY DENSERANK,TOTALBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", BILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "calculatedCost":
            result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "calculatedDiff":
            result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", CALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "interCompany":
            result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", INTERCOMPANY ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "domesticCall":
            result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "domesticSms":
            result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "domesticInternet":
            result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "roamingCall":
            result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "roamingSms":
            result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "roamingInternet":
            result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "daysAbroad":
            result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DAYSABROAD ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "abroadCall":
            result.append(" ORDER BY DENSERANK,TOTALABROADCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "abroadSms":
            result.append(" ORDER BY DENSERANK,TOTALABROADSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "itemCost":
            result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "itemDiscountedCost":
            result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        default:
            if (request.isHasCustomColumnDefinitions()) {
                // A custom column is sortable only when a definition uses that placeholder.
                // Otherwise the request drops through to the default company/type ordering below,
                // as if no custom columns were defined. The secondary key is the same placeholder
                // with "DETAIL" appended.
                if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional1")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional1").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional2")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional2").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional3")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional3").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional4")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional4").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional5")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional5").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else {
                    // With no item type filter and no matching custom column, the default order
                    // has no direction keyword, so SQL sorts it ascending whatever the "-" prefix
                    // says.
                    if (request.getBillItemTypeFilter() == null) {
                        result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                        if (showDate) {
                            result.append(", BILLDATE ");
                        }
                        result.append(", COMPANYID ");
                    } else {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // Orders by the "total_" column of the matching alias, then by the
                                // alias column itself. The break leaves only the for loop, not the
                                // switch, so the fallback check below still runs.
                                result.append(" ORDER BY DENSERANK, ").append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(", ")
                                        .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",COMPANYID ");
                                break;
                            }
                        }
                        // The fallback is added only when the builder holds no "ORDER BY"
                        // anywhere, which here means no alias matched tempSort. The check scans
                        // the whole builder, so any "ORDER BY" text it held on entry would also
                        // suppress the fallback.
                        result.append(result.indexOf("ORDER BY") < 0
                                ? " ORDER BY DENSERANK, COMPANYNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    }
                }
            } else if (request.getBillItemTypeFilter() == null) {
                result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                if (showDate) {
                    result.append(", BILLDATE ");
                }
                result.append(", COMPANYID ");
            } else {
                final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                for (final String alias : billItemTypeFilter.getAliases()) {
                    if (alias.equals(tempSort)) {
                        result.append(" ORDER BY DENSERANK, ").append("total_").append(alias)
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(", ")
                                .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",COMPANYID ");
                        break;
                    }
                }
                result.append(result.indexOf("ORDER BY") < 0
                        ? " ORDER BY DENSERANK, COMPANYNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
            }
            break;
        }
    }

    /**
     * Reads one column from the current row and converts it for display. columnType "d" marks a
     * decimal column, and any other value is read as an integer.
     */
    private Object getFormattedValue(final ResultSet resultSet, final String columnName, final String columnType,
                                     final int decimalPosition) throws SQLException {
        final Object columnValue = resultSet.getObject(columnName);
        // A NULL in a decimal column ("d") becomes a formatted zero with decimalPosition decimals
        // instead of null.
        if (columnValue == null) {
            if (columnType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimalPosition);
            } else {
                Object type = null;
                // Any failure to read TYPE is swallowed, so such a row is treated as having no
                // type.
                try {
                    type = resultSet.getObject("TYPE");
                } catch (final Exception e) {
                    // the result set may have no TYPE column
                }
                // A missing non-decimal value shows as an empty string on rows whose TYPE is
                // "DIGER" and as "0" everywhere else. This includes result sets where TYPE could
                // not be read.
                return (Objects.nonNull(type) && type.toString().equals("DIGER")) ? "" : "0";
            }

        }

        if (columnType.equals("d")) {
            // Decimal values are read as double and formatted as a string, while every other type
            // is returned as an Integer. Callers therefore get mixed value types.
            return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPosition);
        } else {
            return resultSet.getInt(columnName);
        }
    }

    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

}
