package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Repository for the site based bill list report.
 */
@Repository
public class BillSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    // SQL fragments used to build the list query
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Di\u011fer' WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");
    /**
     * A USERID of 0 is treated like NULL, meaning no user, and shown as '-'.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");
    /**
     * NOLOCK reads without shared locks, so totals may include uncommitted rows. LEFT JOINs keep
     * bill items that have no line, site or company.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * The site name fallback expression must match the one in the join condition and in the line
     * count join, or sites without a name will not join their line totals.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,CASE WHEN SITENAME IS NULL OR SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME FROM Lines Li WITH (NOLOCK)  LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID  LEFT JOIN Sites S on S.SITEID = Li.SITEID ");
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY SITENAME,COMPANYNAME) linesValue ON linesValue.SITENAME = CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT SITENAME, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN SITENAME IS NULL OR SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY SITENAME, GSMNO) LC ON LC.SITENAME = CASE  WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");
    /**
     * Dates shown: a one-row join on 1=1 supplies a NULL GRANDTOTALLINECOUNT without changing the
     * row count.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    /**
     * Both joins alias Users as U, so a query may include only one of them.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");
    /**
     * GRANDTOTALLINECOUNT comes from the LC join and must be grouped because it is selected.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.SITEID, L.COMPANYID, S.SITENAME,SITECODE, COMPANYNAME,GSMNO, GRANDTOTALLINECOUNT ");
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    /**
     * L.USERID is grouped because the TITLE and TYPENAME CASE expressions reference it.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");
    /**
     * Closes the derived tables A, AB, B, C and D. The parentheses must match the subqueries
     * opened before them.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY SITEID, COMPANYID, SITENAME, SITECODE,TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");
    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO,BILLDATE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST,TOTALBILLCOST, DISTINCTCOUNT ");
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  SITENAME,SITECODE, SITEID,  COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END,CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    /**
     * Runs the site list query and maps each row to a BillListReport. When showBillDate is false,
     * every date-derived field is returned as an empty string.
     */
    @Override
    public List<BillListReport> getBillList(BillListReportRequest request, boolean showBillDate) {
        return jdbcTemplate.query(
                listQueryBuilder(request, showBillDate).toString(),
                new MapSqlParameterSource(),
                (resultSet, rowNum) -> {
                    String billItemDefinition1 = resultSet.getObject("SITENAME") == null ? null
                            : resultSet.getString("SITENAME");
                    // A null SITEID becomes 0, so organizationId and the actionable data never get
                    // a null id.
                    Long billItemDefinition1Id = resultSet.getObject("SITEID") == null ? Long.valueOf(0)
                            : resultSet.getLong("SITEID");
                    // showUnitCode is a nullable Boolean, so null counts as false. With a code,
                    // "North" and "N01" become "North (N01)"; a null name stays null.
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() &&
                            !StringUtils.isEmpty(resultSet.getString("SITECODE"))) {
                        billItemDefinition1 = billItemDefinition1 != null ? billItemDefinition1.concat(" (")
                                .concat(resultSet.getString("SITECODE")).concat(")") : null;
                    }

                    // Empty arrays keep every optional slot null when the request has no custom
                    // columns.
                    Object[] optionalValues = new Object[0];
                    Object[] grandTotalOptionalValues = new Object[0];
                    int numOptionalColumns = 0;

                    if (request.isHasCustomColumnDefinitions()) {
                        // The builder has only five optional slots, so extra definitions are
                        // ignored; with 7 definitions only the first 5 are read.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = ((CustomColumnDefinition) request
                                    .getCustomColumnDefinitions().get(j)).getColumnPlaceholderName();
                            // A column name containing "%" marks a rate and goes through
                            // formatRateValue; all other columns are read as doubles and formatted
                            // with the requested digits.
                            boolean isRate = ((CustomColumnDefinition) request.getCustomColumnDefinitions().get(j))
                                    .getColumnName().contains("%");

                            String cValue;
                            String grandTotalValue;

                            if (isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(
                                        resultSet.getObject(columnPlaceholderName),
                                        request.getDigitsAfterFloatPoint());
                                // Each grand total column is named "GRANDTOTAL" plus the
                                // placeholder, e.g. placeholder "C1" reads "GRANDTOTALC1".
                                grandTotalValue = CustomColumnBuilder.formatRateValue(
                                        resultSet.getObject("GRANDTOTAL" + columnPlaceholderName),
                                        request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null
                                        : Formatter.formatFloatingPoint(
                                                String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet
                                        .getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null
                                                : Formatter.formatFloatingPoint(
                                                        String.valueOf(resultSet
                                                                .getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                                        request.getDigitsAfterFloatPoint());
                            }

                            // A value that reads as exactly 0 is blanked, so zero custom columns
                            // show empty instead of a formatted "0". The non-null check comes
                            // first because getDouble also returns 0 for SQL NULL.
                            optionalValues[j] = Objects.nonNull(cValue)
                                    && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                            grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue)
                                    && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                                            : grandTotalValue;
                        }
                    }

                    // Handle dynamic items
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    if (billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {
                            // Grand totals are read and keyed by "grand_total_" plus the alias, so
                            // the two maps use different keys for the same column.
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // Aliases containing "itemBillCount" pass an empty format, and every
                            // other alias passes "d".
                            Object columnValue = getFormattedValue(resultSet, alias,
                                    alias.contains("itemBillCount") ? ""
                                            : "d",
                                    request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder,
                                    alias.contains("itemBillCount") ? ""
                                            : "d",
                                    request.getDigitsAfterFloatPoint());
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    // With dates on, a missing date shows as "-"; with dates off it is "".
                    String billDate = showBillDate
                            ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")
                            : "";
                    // A separate final copy is needed because billItemDefinition1 is reassigned
                    // above and lambdas only capture effectively final locals.
                    String finalName = billItemDefinition1;
                    return BillListReport.builder()
                            .organization(((ResultSetProcessor) () -> {
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return finalName;
                                }

                                if (showBillDate) {
                                    return MultipleActionableData.builder()
                                            .text(finalName)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                                    "organization",
                                                    "site",
                                                    finalName,
                                                    billItemDefinition1Id,
                                                    billDate))
                                            .build();
                                } else {
                                    return ActionableData.builder()
                                            .text(finalName)
                                            .values(ReportUtility.buildActionableDataValue(
                                                    "organization",
                                                    "site",
                                                    finalName,
                                                    billItemDefinition1Id))
                                            .build();
                                }
                            }).process())
                            .organizationId(billItemDefinition1Id)
                            .lineCount(resultSet.getObject("LINECOUNT") == null ? ""
                                    : String.valueOf(resultSet.getInt("LINECOUNT")))
                            .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1"
                                    : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(
                                            String.valueOf(resultSet.getDouble("ITEMBILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(
                                            String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .cost(resultSet.getObject("BILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(
                                            String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null
                                    || resultSet.getObject("CALCULATEDDIFF").equals(Double.valueOf(0)) ? null
                                            : Formatter.formatFloatingPoint(
                                                    String.valueOf(resultSet.getDouble("CALCULATEDDIFF")),
                                                    request.getDigitsAfterFloatPoint()))
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .billDate(((ResultSetProcessor) () -> {
                                if (showBillDate) {
                                    return resultSet.getObject("BILLDATE") == null ? "-"
                                            : resultSet.getString("BILLDATE");
                                } else {
                                    return "";
                                }
                            }).process().toString())
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .dynamicValues(dynamicValues)
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? ""
                                    : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalItemBillCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                });
    }

    @FunctionalInterface
    interface ResultSetProcessor {
        /**
         * Same as a Supplier, but allowed to throw SQLException from ResultSet reads.
         */
        Object process() throws SQLException;
    }

}
