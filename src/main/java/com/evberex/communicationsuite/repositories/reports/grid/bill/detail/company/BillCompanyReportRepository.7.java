package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository that runs the company-level bill detail query and maps each result row to a
 * BillDetailReport. Grid display fields get rounding, duration, data-unit and count formatting,
 * while the grand totals repeat on every row.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Lets a block that calls ResultSet getters, which throw SQLException, be written as a lambda
     * and invoked on the spot inside the builder chain, so a branching value can be computed
     * inline.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    /**
     * SQL column name fragments padded with spaces on both sides so they can be concatenated into
     * query text without extra separators. They are shared by every call of this singleton bean,
     * so append them into a new builder rather than calling append on the field itself.
     */
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    private final StringBuilder columnMaxInterCompany = new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");
    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");
    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");
    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");
    private final StringBuilder columnAvgDomesticSms = new StringBuilder(" AVGDOMESTICSMS ");
    private final StringBuilder columnDeltaDomesticSms = new StringBuilder(" DELTADOMESTICSMS ");
    private final StringBuilder columnLeadDeltaDomesticSms = new StringBuilder(" LEADDELTADOMESTICSMS ");
    private final StringBuilder columnMinDomesticInternet = new StringBuilder(" MINDOMESTICINTERNET ");
    private final StringBuilder columnMaxDomesticInternet = new StringBuilder(" MAXDOMESTICINTERNET ");
    private final StringBuilder columnAvgDomesticInternet = new StringBuilder(" AVGDOMESTICINTERNET ");
    private final StringBuilder columnDeltaDomesticInternet = new StringBuilder(" DELTADOMESTICINTERNET ");
    private final StringBuilder columnLeadDeltaDomesticInternet = new StringBuilder(" LEADDELTADOMESTICINTERNET ");
    private final StringBuilder columnMinAbroadCall = new StringBuilder(" MINABROADCALL ");
    private final StringBuilder columnMaxAbroadCall = new StringBuilder(" MAXABROADCALL ");
    private final StringBuilder columnAvgAbroadCall = new StringBuilder(" AVGABROADCALL ");
    private final StringBuilder columnDeltaAbroadCall = new StringBuilder(" DELTAABROADCALL ");
    private final StringBuilder columnLeadDeltaAbroadCall = new StringBuilder(" LEADDELTAABROADCALL ");
    private final StringBuilder columnMinAbroadSms = new StringBuilder(" MINABROADSMS ");
    private final StringBuilder columnMaxAbroadSms = new StringBuilder(" MAXABROADSMS ");
    private final StringBuilder columnAvgAbroadSms = new StringBuilder(" AVGABROADSMS ");
    private final StringBuilder columnDeltaAbroadSms = new StringBuilder(" DELTAABROADSMS ");
    private final StringBuilder columnLeadDeltaAbroadSms = new StringBuilder(" LEADDELTAABROADSMS ");
    private final StringBuilder columnMinRoamingCall = new StringBuilder(" MINROAMINGCALL ");
    private final StringBuilder columnMaxRoamingCall = new StringBuilder(" MAXROAMINGCALL ");
    private final StringBuilder columnAvgRoamingCall = new StringBuilder(" AVGROAMINGCALL ");
    private final StringBuilder columnDeltaRoamingCall = new StringBuilder(" DELTAROAMINGCALL ");
    private final StringBuilder columnLeadDeltaRoamingCall = new StringBuilder(" LEADDELTAROAMINGCALL ");
    private final StringBuilder columnMinRoamingSms = new StringBuilder(" MINROAMINGSMS ");
    private final StringBuilder columnMaxRoamingSms = new StringBuilder(" MAXROAMINGSMS ");
    private final StringBuilder columnAvgRoamingSms = new StringBuilder(" AVGROAMINGSMS ");
    private final StringBuilder columnDeltaRoamingSms = new StringBuilder(" DELTAROAMINGSMS ");
    private final StringBuilder columnLeadDeltaRoamingSms = new StringBuilder(" LEADDELTAROAMINGSMS ");
    private final StringBuilder columnMinRoamingInternet = new StringBuilder(" MINROAMINGINTERNET ");
    private final StringBuilder columnMaxRoamingInternet = new StringBuilder(" MAXROAMINGINTERNET ");
    private final StringBuilder columnAvgRoamingInternet = new StringBuilder(" AVGROAMINGINTERNET ");
    private final StringBuilder columnDeltaRoamingInternet = new StringBuilder(" DELTAROAMINGINTERNET ");
    private final StringBuilder columnLeadDeltaRoamingInternet = new StringBuilder(" LEADDELTAROAMINGINTERNET ");
    /**
     * Closing parenthesis plus derived-table alias E. With the ones below, the aliases run E
     * through J, and every ")" appended must match a "(" opened earlier in the same query text.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes two nested derived tables at once, named F and G.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,COMPANYNAME,COMPANYCODE, COMPANYID,BILLDATE, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,  RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Same grouping as the date variant but without any BILLDATE term, so all bill dates of a
     * company fall into the same groups.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Starts with a comma, so it is valid only when appended directly after one of the GROUP BY
     * lists above. It adds the item cost totals that the mapper reads only when a type filter is
     * on.
     */
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");
    /**
     * Closes the grouped derived table and names it H.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    @Override
    public List<BillDetailReport> getBillList(BillListReportRequest request, boolean isBillDate) {

        // The parameter source is empty, so the built SQL text must carry every value inline, and
        // no :name placeholders may appear in it.
        var billList = jdbcTemplate.query(
                queryBuilder(request, isBillDate).toString(), new MapSqlParameterSource(), (rs, rowNum) -> {
                    // A NULL company id becomes 0. That id is still passed into the actionable
                    // link values below.
                    Long entityId = rs.getObject("COMPANYID") == null ? 0L : rs.getLong("COMPANYID");
                    // The name stays null when the column is NULL. Both the export cell and the
                    // link text then carry null.
                    var organizationName = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");

                    // Defaults to 0 decimals when the request gives none. Only the duration fields
                    // use this defaulted value. The other formatters receive
                    // request.getDigitsAfterFloatPoint() as is, which may be null.
                    int digitsAfterFloatPoint =
                            Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
                    // In date mode a NULL bill date shows as "-". Without date mode it is the
                    // empty string. The value also becomes the custom range of the multi-link
                    // organization cell.
                    String billDate = (isBillDate) ?
                            (rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE"))
                            : "";

                    // At most five custom columns are mapped because only optional1 to optional5
                    // exist. For example, 7 definitions give 5, and 0 is used when custom
                    // definitions are off.
                    int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
                    // Scratch report used only as a holder. resolveOptionalColumnValues fills its
                    // collectors from this row, and indexes 0 to 4 are read back into the real
                    // builder below.
                    BillDetailReport tmp = new BillDetailReport();
                    resolveOptionalColumnValues(request, tmp, rs);
                    // Insertion order is kept so dynamic columns appear in the order of the
                    // filter's aliases.
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
                    // DYNAMIC VALUES HANDLE
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    // Without a type filter both dynamic maps stay empty rather than null.
                    if (billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {

                            // Each alias has a matching grand-total column, so alias "x" reads
                            // "grand_total_x". Both columns must exist in the result set.
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // Aliases containing "itemBillCount" are formatted with an empty type
                            // instead of "d". The other aliases use "d".
                            Object columnValue = getFormattedValue(rs, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(rs, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }
                    // Per-row usage fields (calls, SMS, internet) become null when the column is
                    // NULL or exactly 0, so zero usage shows as an empty cell. daysAbroad and most
                    // grand totals are read without a NULL check. Because JDBC getInt and
                    // getDouble return 0 for SQL NULL, those fields show as "0" or a formatted
                    // zero instead. Durations are first rounded by formatFloatingPoint, parsed
                    // back to Double, and only then converted by setDurationOfBillReports. Item
                    // cost fields are filled only when the request has a type filter and are null
                    // otherwise.
                    return BillDetailReport.builder()
                            .organization(((ResultSetProcessor) () -> {

                                // An export gets the plain organization name. The grid gets a link
                                // object, which in date mode also carries the bill date as its
                                // range.
                                if (Objects.nonNull(request.getExportDefinition()))
                                    return organizationName;
                                else if (isBillDate)
                                    return MultipleActionableData.builder()
                                            .text(organizationName)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                                    "organization",
                                                    "company",
                                                    organizationName,
                                                    entityId,
                                                    billDate)
                                            )
                                            .build();
                                else
                                    return ActionableData.builder()
                                            .text(organizationName)
                                            .values(ReportUtility.buildActionableDataValue(
                                                    "organization",
                                                    "company",
                                                    organizationName,
                                                    entityId))
                                            .build();
                            }).process())
                            .organizationId(entityId)
                            .lineCount((rs.getObject("LINECOUNT") == null ? "" : String.valueOf(rs.getInt("LINECOUNT"))))
                            .organizationCode((rs.getObject("COMPANYCODE") == null ? "" : rs.getString("COMPANYCODE")))
                            .billCount(
                                    (rs.getObject("BILLCOUNT") == null) ?
                                            null : String.valueOf(rs.getInt("BILLCOUNT"))
                            )
                            .cost(
                                    (rs.getObject("BILLCOST") == null) ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("BILLCOST")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .billDate(
                                    (((ResultSetProcessor) () -> {
                                        // Repeats the billDate rule above: "-" for a NULL date in
                                        // date mode, empty otherwise.
                                        if (isBillDate) return rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE");
                                        return "";
                                    }).process()).toString()

                            )
                            .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

                            .dynamicValues(dynamicValues)
                            .interCompany(
                                    (rs.getObject("INTERCOMPANY") == null
                                            || rs.getDouble("INTERCOMPANY") == 0) ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(
                                            Double.toString(rs.getDouble("INTERCOMPANY")),
                                            digitsAfterFloatPoint
                                    )), request.getDurationType(), digitsAfterFloatPoint)
                            )
                            .domesticCall(
                                    (rs.getObject("DOMESTICCALL") == null
                                            || rs.getDouble("DOMESTICCALL") == 0) ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(
                                            Double.toString(rs.getDouble("DOMESTICCALL")),
                                            digitsAfterFloatPoint
                                    )), request.getDurationType(), digitsAfterFloatPoint)
                            )
                            .domesticSms(
                                    (rs.getObject("DOMESTICSMS") == null || rs.getInt("DOMESTICSMS") == 0) ?
                                            null : String.valueOf(rs.getInt("DOMESTICSMS"))
                            )
                            .domesticInternet(
                                    (rs.getObject("DOMESTICINTERNET") == null
                                            || rs.getDouble("DOMESTICINTERNET") == 0) ?
                                            null : ReportUtility.readableInternetSize(
                                            Double.valueOf(rs.getDouble("DOMESTICINTERNET")),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint())
                            )
                            .itemCost(request.getHasTypeFilter() ?
                                    (rs.getObject("ITEMBILLCOST") == null ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("ITEMBILLCOST")),
                                            request.getDigitsAfterFloatPoint())) : null
                            )
                            .itemDiscountedCost(request.getHasTypeFilter() ?
                                    (rs.getObject("ITEMDISCOUNTEDCOST") == null ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("ITEMDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint())) : null
                            )
                            .roamingCall(
                                    rs.getObject("ROAMINGCALL") == null
                                            || rs.getDouble("ROAMINGCALL") == 0 ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ROAMINGCALL")),
                                            digitsAfterFloatPoint)),
                                            request.getDurationType(), digitsAfterFloatPoint
                                    )
                            )
                            .roamingSms(
                                    rs.getObject("ROAMINGSMS") == null || rs.getInt("ROAMINGSMS") == 0 ?
                                            null : String.valueOf(rs.getInt("ROAMINGSMS"))
                            )
                            .roamingInternet(
                                    rs.getObject("ROAMINGINTERNET") == null
                                            || rs.getDouble("ROAMINGINTERNET") == 0 ?
                                            null : ReportUtility.readableInternetSize(
                                            Double.valueOf(rs.getDouble("ROAMINGINTERNET")),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .daysAbroad(
                                    String.valueOf(rs.getInt("DAYSABROAD"))
                            )
                            .abroadCall(
                                    rs.getObject("ABROADCALL") == null || rs.getDouble("ABROADCALL") == 0 ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ABROADCALL")),
                                            digitsAfterFloatPoint)),
                                            request.getDurationType(), digitsAfterFloatPoint
                                    )
                            )
                            .abroadSms(
                                    rs.getObject("ABROADSMS") == null || rs.getInt("ABROADSMS") == 0 ?
                                            null : String.valueOf(rs.getInt("ABROADSMS"))
                            )
                            .calculatedDiff(
                                    (rs.getObject("CALCULATEDDIFF") == null) ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("CALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .calculatedCost(
                                    (rs.getObject("DISCOUNTEDCOST") == null) ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("DISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .type1NullCheck(rs.getInt("TYPE1NULLCHECK"))
                            .rCount(rs.getLong("RCOUNT"))

                            .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                            .grandTotalLineCount((rs.getObject("GRANDTOTALLINECOUNT") == null ? ""
                                    : String.valueOf(rs.getInt("GRANDTOTALLINECOUNT"))))
                            .grandTotalBillCount(rs.getString("GRANDTOTALBILLCOUNT"))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(
                                    String.valueOf(rs.getDouble("GRANDTOTALBILLCOST")),
                                    request.getDigitsAfterFloatPoint()
                            ))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(
                                    String.valueOf(rs.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()
                            ))
                            .grandTotalCalculatedDiff(
                                    Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .grandTotalInternationalSms(String.valueOf(rs.getInt("GRANDTOTALABROADSMS")))
                            .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALABROADCALL")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALROAMINGCALL")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalRoamingSms(String.valueOf(rs.getInt("GRANDTOTALROAMINGSMS")))
                            .grandTotalRoamingInternet(
                                    ReportUtility.readableInternetSize(
                                            rs.getDouble("GRANDTOTALROAMINGINTERNET"),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint())
                            )
                            .grandTotalDaysAbroad(String.valueOf(rs.getInt("GRANDTOTALDAYSABROAD")))
                            .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALDOMESTICCALL")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMBILLCOST")),
                                    request.getDigitsAfterFloatPoint()) : null)
                            .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()) : null)
                            .grandTotalDomesticSms(String.valueOf(rs.getInt("GRANDTOTALDOMESTICSMS")))
                            .grandTotalDomesticInternet(
                                    ReportUtility.readableInternetSize(
                                            rs.getDouble("GRANDTOTALDOMESTICINTERNET"),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint())
                            )
                            .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALINTERCOMPANY")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                }
        );
        return billList;
    }

}
