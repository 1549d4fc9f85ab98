package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds parts of the person-level bill detail report query and formats its cell values.
 */
@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository, LoggerSupport {
    private NamedParameterJdbcTemplate jdbcTemplate;

    // Appends the ORDER BY clause for the requested sort column; a leading "-" in the sort means descending.
    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate, boolean showTariff) {
        // DENSERANK is always the first sort key, so the requested column only reorders rows
        // inside each rank group. The direction is read from `request.getSort()`, not from
        // `tempSort`, so the sort must be non-null.
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY DENSERANK, GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "firstName":
                result.append(" ORDER BY DENSERANK,FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "title":
                result.append(" ORDER BY DENSERANK,TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Both sort keys order by ORGANIZATION; a bill date sort only adds BILLDATE as a late
            // key when `showDate` is set.
            case "organization":
            case "billDate":
                result.append(" ORDER BY DENSERANK,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "lineType":
                result.append(" ORDER BY DENSERANK,LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // For sort "-cost" with `tempSort` "cost" this yields " ORDER BY
            // DENSERANK,TOTALBILLCOST DESC, GSMNO,ORGANIZATION , BILLCOST DESC". The cost-style
            // cases below never add BILLDATE, even when `showDate` is set.
            case "cost":
                result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "dataLimit":
                result.append(" ORDER BY DENSERANK,TOTALDATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "voiceLimit":
                result.append(" ORDER BY DENSERANK,TOTALVOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", VOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "interCompany":
                result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticSms":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "roamingCall":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "roamingSms":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "roamingInternet":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "abroadCall":
                result.append(" ORDER BY DENSERANK,TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "abroadSms":
                result.append(" ORDER BY DENSERANK,TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "tariffNames":
                // Without the tariff column, ordering by TARIFFNAMES is impossible, so GSMNO and
                // ORGANIZATION take its place and the direction binds to ORGANIZATION only.
                if (showTariff)
                    result.append(" ORDER BY DENSERANK,TARIFFNAMES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
                else
                    result.append(" ORDER BY DENSERANK, GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                result.append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "itemCost":
                // Here both item cost columns come before GSMNO, unlike the other total/detail
                // pairs.
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // A custom column is sortable only when a definition carries the matching
                    // placeholder name. Otherwise control falls through to the bill item aliases,
                    // and then to the default order.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        // The summary column "optionalN" and its "optionalNDETAIL" counterpart are
                        // sorted in the same direction, while GSMNO and ORGANIZATION stay at the
                        // database default.
                        result.append(" ORDER BY DENSERANK, ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional1").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional2").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional3").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional4").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional5").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias: billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // For alias "x" and sort "-x" this yields " ORDER BY DENSERANK,
                                // total_x DESC, x DESC, GSMNO,ORGANIZATION ". The column names are
                                // built from the alias, so an alias must also be a valid column
                                // name in the query.
                                result.append(" ORDER BY DENSERANK, ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", GSMNO,ORGANIZATION ");
                                // This break leaves only the alias loop, not the switch. The first
                                // matching alias wins, and the fallback check below still runs and
                                // then adds nothing.
                                break;
                            }
                        }
                        // The `indexOf` check scans the whole builder, so any "ORDER BY" text
                        // already in it, from this call or earlier, suppresses the fallback. When
                        // nothing matched, rows get the fixed default order with no direction.
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    }
                    else
                        result.append(" ORDER BY DENSERANK, GSMNO ASC, ORGANIZATION ASC, TYPE ASC ").append(showDate ? ", BILLDATE " : "");
                }
                else {
                    // With no custom columns, only the bill item aliases are searched before the
                    // default order.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias: billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY DENSERANK, ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", GSMNO,ORGANIZATION ");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    }
                    else
                        result.append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ").append(showDate ? ", BILLDATE " : "");
                }
                break;
        }
    }

    /**
     * For a null value, type "d" yields a formatted zero and any other type yields "0", or "" on
     * rows whose TYPE is "DIGER". A non-null non-"d" value comes back as an Integer, while the
     * null case gives a String, so callers must not rely on one result class. `type` must be
     * non-null.
     */
    private Object getFormattedValue(ResultSet rs, String column, String type, int currencyValuePrecision) throws SQLException{
        Object obj = rs.getObject(column);
        if (obj == null)
            if (type.equals("d"))
                return Formatter.formatFloatingPoint("0.0",currencyValuePrecision);
            else
            {
                // TYPE is read only to decide how to show a missing value. A result set without
                // that column throws here, and the exception leaves `typeString` null, so the
                // value prints as "0".
                Object typeString = null;
                try {
                    typeString = rs.getObject("TYPE");
                }catch (Exception ex){
                    // Ignore
                }
                if (Objects.nonNull(typeString) && typeString.toString().equals("DIGER"))
                    return "";
                return "0";
            }
        else if (type.equals("d"))
            return Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(column)),currencyValuePrecision);
        else
            return rs.getInt(column);
    }

    public BillPersonReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Unlike `Supplier`, this lets a lambda that reads a `ResultSet` throw `SQLException` without
     * wrapping it.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }
}
