package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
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
 * Repository for the company-level bill list report. It keeps SQL fragments as fields and maps
 * each result row to a BillListReport with values formatted as strings.
 */
@Repository
public class BillCompanyListReportRepository implements IBillCompanyListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    // Computes a row value inline where the calculation may throw SQLException.
    @FunctionalInterface
    interface ResultSetProcessor {
        /**
         * Returns Object, so callers either pass the result on as it is or call toString on it. It
         * lets an anonymous class read the ResultSet inline inside the builder chain while still
         * throwing SQLException.
         */
        Object process() throws SQLException;
    }

    /**
     * Maps each numeric TYPE2 code to a display label. Codes 0, 1, 2, 3, 4 and 6 are listed. Any
     * other value, 5 included, yields '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' " +
            "WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' " +
            "ELSE '?' END                           AS TYPE2 ");

    /**
     * Codes 7 and 8 take their labels from the named parameters :discount and :bulkDiscount. Any
     * query that uses this fragment must bind both.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' " +
            "WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");

    /**
     * A USERID of 0 is treated the same as NULL and shows '-'. The U alias comes from joinTitle or
     * joinUserType, so one of them must be in the same query.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    /**
     * A constant NULL column, so the outer GROUP BY on TYPE1NULLCHECK resolves. JDBC getInt
     * returns 0 for SQL NULL, so the mapped type1NullCheck becomes 0.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * Company is joined with a plain JOIN on L.COMPANYID. Bill items with no matching line, or
     * lines with no company, are therefore dropped despite the LEFT JOIN on Lines.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID " +
            "JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Opens a per-company sum of line costs. Any filters go after this fragment, and
     * remainingInnerSelectGroupBy closes it as linesValue.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,COMPANYID FROM Lines Li  WITH (NOLOCK) ");

    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY COMPANYID ) linesValue ON linesValue.COMPANYID =L.COMPANYID");



    /**
     * COUNT(GSMNO) OVER () runs after the outer GROUP BY COMPANYID, GSMNO. It therefore counts
     * every (company, GSMNO) group across all companies. Example: company 1 with two numbers and
     * company 2 with one gives GRANDTOTALLINECOUNT 3 on every row. closeTotalLineCountJoin closes
     * this join.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT COMPANYID,  COUNT(GSMNO) OVER () " +
            "GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, L.COMPANYID, SITEID, DEPARTMENTID, USERID " +
            "      FROM Lines L WITH (NOLOCK) ");

    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");

    /**
     * When dates are shown, the line total is a constant NULL, and the mapping then emits "" for
     * grandTotalLineCount.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");


    /**
     * joinTitle and joinUserType both declare alias U, so only one of them can appear in a single
     * query.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    /**
     * The innerGroupBy* fragments below start with a comma and are appended after this one.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE, GSMNO, GRANDTOTALLINECOUNT ");
    /**
     * Use this variant when the linesValue join is present. innerGroupByLinesDate groups on the
     * per-line columns instead.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    /**
     * L.USERID is grouped too because the title and user-type CASE expressions read it.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");
    /**
     * Each ')' closes one derived table, in the order A, AB, B, C, D, so exactly five must be open
     * before this.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, " +
            "TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");

    /**
     * The column fragments carry their own spaces, so they can be appended directly after an
     * expression as an alias.
     */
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
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");

    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");

    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, " +
            "COMPANYNAME,COMPANYCODE, COMPANYID,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,BILLDATE,  RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, DISTINCTCOUNT ");


    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST,TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST,  TOTALCALCULATEDDIFF, TOTALBILLCOST, DISTINCTCOUNT ");

    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    /**
     * Runs the assembled SQL with an empty parameter source and maps each row to one report entry.
     * Every numeric value goes through Formatter using the requested number of decimal digits.
     */
    @Override
    public List<BillListReport> getBillList(BillListReportRequest request, boolean showBillDate) {
        return jdbcTemplate.query(listQueryBuilder(request, showBillDate).toString(), new MapSqlParameterSource(), (resultSet, rowNum) -> {
            // Checks getObject first because getLong returns 0 for NULL, and organizationId must
            // stay null rather than become 0.
            String organization = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            Long organizationId = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");

            // Appends the code only when showUnitCode is TRUE and the code is non-empty. For
            // example, "Name" with code "01" becomes "Name (01)".
            if(Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()
                    && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE")))
                organization = organization != null ? organization.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;

            Object[] optionalValues = new Object[]{};
            Object[] grandTotalOptionalValues = new Object[]{};
            int numOptionalColumns = 0;

            if(request.isHasCustomColumnDefinitions()) {
                // Capped at 5 because the report only has optional1 to optional5. Extra
                // definitions are ignored.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Object[numOptionalColumns];
                grandTotalOptionalValues = new Object[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A column name containing '%' marks a rate, which is formatted by
                    // CustomColumnBuilder instead of Formatter.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");

                    String cValue = null;
                    String grandTotalValue = null;

                    if (isRate) {
                        cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        // The grand-total column for a custom column is named "GRANDTOTAL" plus
                        // its placeholder name.
                        grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {
                        cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                    }

                    // A value that reads as 0 is replaced by null, so zero cells render empty. A
                    // NULL column already gave a null cValue.
                    optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ?  null : grandTotalValue;
                }
            }

            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    // Aliases containing "itemBillCount" are passed an empty format flag and all
                    // others "d", so counts and amounts are formatted differently. Grand totals
                    // here use the prefix "grand_total_", not "GRANDTOTAL".
                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // Returns "" when dates are hidden and "-" when the row's date is NULL.
            String billDate = showBillDate ? resultSet.getObject("BILLDATE") == null ? "-" :
                    resultSet.getString("BILLDATE") : "";

            // These copies exist because organization is reassigned above, and the anonymous
            // classes below can only capture effectively final locals.
            String finalOrganization = organization;
            String finalBillDate = billDate;

            return BillListReport.builder()
                    .organization(new ResultSetProcessor() {
                        @Override
                        public Object process() throws SQLException {
                            // Exports get the plain organization text. On screen it is wrapped as
                            // actionable data, with the bill date attached when dates are shown.
                            if(Objects.nonNull(request.getExportDefinition())) {
                                return finalOrganization;
                            } else {
                                return showBillDate
                                        ? MultipleActionableData.builder()
                                            .text(finalOrganization).values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "company", finalOrganization, organizationId, finalBillDate))
                                            .build()
                                        : ActionableData.builder()
                                            .text(finalOrganization).values(ReportUtility.buildActionableDataValue("organization", "company", finalOrganization, organizationId))
                                            .build();
                            }
                        }
                    }.process())
                    .organizationId(organizationId)
                    .lineCount(resultSet.getObject("LINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                    .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(Objects.nonNull(resultSet.getObject("DISCOUNTEDCOST")) &&
                            !resultSet.getObject("DISCOUNTEDCOST").equals(0D) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .billDate(new ResultSetProcessor() {
                        @Override
                        public Object process() throws SQLException {
                            if (showBillDate) {
                                return resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE");
                            }

                            return "";
                        }
                    }.process().toString())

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

                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }
}
