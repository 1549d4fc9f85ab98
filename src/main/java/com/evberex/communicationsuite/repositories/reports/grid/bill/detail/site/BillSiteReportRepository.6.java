package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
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

@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport
{

    private NamedParameterJdbcTemplate jdbcTemplate;

    @FunctionalInterface
    interface ResultSetProcessor
    {
        //Process the result set to determine the field value
        Object process() throws SQLException;
    }

    @Override
    public List<BillDetailReport> getBillList(BillListReportRequest request, boolean isBillDate)
    {
        String query = queryBuilder(request, isBillDate).toString();
        return this.jdbcTemplate.query(query, new MapSqlParameterSource(), (rs, order) ->
        {

            String organizationName = rs.getObject("SITENAME") == null ? null : rs.getString("SITENAME");
            Long organizationId = rs.getObject("SITEID") == null ? 0L : rs.getLong("SITEID");
            Integer digits = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0;
            //Bill date can be added
            String billDate = isBillDate ?
                    rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE") : "";
            //Make sure we don't mark out of scope columns
            int optionalCount = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

            BillDetailReport billDetailReport = new BillDetailReport();

            //Update the optional fields on the report
            resolveOptionalColumnValues(request, billDetailReport, rs);
            
            //Collect dynamic values keyed by the type filter's aliases
            Map<String, Object> dynamicValuesMap = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValuesMap = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String dynamicType: billItemTypeFilter.getAliases()) {
                    String grandTotal = "grand_total_" + dynamicType;
                    //Count aliases are not formatted as decimals
                    String dynamicKind = dynamicType.contains("itemBillCount") ? ""  : "d";
                    Object dynamicValue = getFormattedValue(rs, dynamicType, dynamicKind, request.getDigitsAfterFloatPoint());
                    Object grandTotalDynamicValue = getFormattedValue(rs, grandTotal, dynamicKind, request.getDigitsAfterFloatPoint());
                    dynamicValuesMap.put(dynamicType, dynamicValue);
                    grandTotalDynamicValuesMap.put(grandTotal, grandTotalDynamicValue);
                }
            }

            return BillDetailReport.builder()
                    //Plain name for exports, actionable data otherwise
                    .organization
                            (((ResultSetProcessor) () ->
                    {
                        if(Objects.nonNull(request.getExportDefinition()))
                            return organizationName;
                        return
                                isBillDate ?
                                        //Bill date is passed as the custom range
                                        MultipleActionableData.builder()
                                                .text(organizationName)
                                                .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                                        "organization", "site", organizationName, organizationId, billDate
                                                ))
                                                .build() :
 
                                        ActionableData.builder()
                                                .text(organizationName)
                                                .values(ReportUtility.buildActionableDataValue("organization", "site", organizationName, organizationId))
                                                .build();
                    }).process())
                    .lineCount(rs.getObject("LINECOUNT") == null ? "" : String.valueOf(rs.getInt("LINECOUNT")))
                    .organizationCode(rs.getObject("SITECODE") == null ? "" : rs.getString("SITECODE"))
                    .billCount(rs.getObject("BILLCOUNT") == null ? null : String.valueOf(rs.getInt("BILLCOUNT")))
                    .cost(rs.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .billDate(((ResultSetProcessor) () ->
                    {
                        if(isBillDate)
                            return rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE");
                            return "";
                    }).process().toString())
                    .organizationId(organizationId)
                    //Custom column values, null when out of scope
                    .optional1(optionalCount >= 1 ? billDetailReport.getOptionalValueCollector()[0] : null)
                    .optional2(optionalCount >= 2 ? billDetailReport.getOptionalValueCollector()[1] : null)
                    .optional3(optionalCount >= 3 ? billDetailReport.getOptionalValueCollector()[2] : null)
                    .optional4(optionalCount >= 4 ? billDetailReport.getOptionalValueCollector()[3] : null)
                    .optional5(optionalCount >= 5 ? billDetailReport.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValuesMap)
                    .interCompany(rs.getObject("INTERCOMPANY") == null || rs.getDouble("INTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("INTERCOMPANY")), digits)), request.getDurationType(), digits))
                    .domesticCall(rs.getObject("DOMESTICCALL") == null || rs.getDouble("DOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("DOMESTICCALL")), digits)), request.getDurationType(), digits))
                    .domesticSms(rs.getObject("DOMESTICSMS") == null || rs.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(rs.getInt("DOMESTICSMS")))
                    .domesticInternet(rs.getObject("DOMESTICINTERNET") == null || rs.getDouble("DOMESTICINTERNET") == 0 ? null :
                            ReportUtility.readableInternetSize(rs.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .roamingCall(rs.getObject("ROAMINGCALL") == null || rs.getDouble("ROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ROAMINGCALL")), digits)), request.getDurationType(), digits))
                    .roamingSms(rs.getObject("ROAMINGSMS") == null || rs.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(rs.getInt("ROAMINGSMS")))
                    .roamingInternet(rs.getObject("ROAMINGINTERNET") == null || rs.getDouble("ROAMINGINTERNET") == 0 ? null :
                            ReportUtility.readableInternetSize(rs.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    //Item costs are only set when a type filter is applied
                    .itemCost(request.getHasTypeFilter() ?
                            (rs.getObject("ITEMBILLCOST") == null ? null :
                                    Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ?
                            (rs.getObject("ITEMDISCOUNTEDCOST") == null ? null :
                                    Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .daysAbroad(String.valueOf(rs.getInt("DAYSABROAD")))
                    .abroadCall(rs.getObject("ABROADCALL") == null || rs.getDouble("ABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ABROADCALL")), digits)), request.getDurationType(), digits))
                    .abroadSms(rs.getObject("ABROADSMS") == null || rs.getInt("ABROADSMS") == 0 ? null : String.valueOf(rs.getInt("ABROADSMS")))
                    .calculatedDiff(rs.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(rs.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .type1NullCheck(rs.getInt("TYPE1NULLCHECK"))
                    .rCount(rs.getLong("RCOUNT"))
                    .grandTotalOptional1(optionalCount >= 1 ? billDetailReport.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(optionalCount >= 2 ? billDetailReport.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(optionalCount >= 3 ? billDetailReport.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(optionalCount >= 4 ? billDetailReport.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(optionalCount >= 5 ? billDetailReport.getGrandTotalOptionalValueCollector()[4] : null)
                    //Grand total fields
                    .grandTotalLineCount(rs.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(rs.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(rs.getString("GRANDTOTALBILLCOUNT"))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(rs.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALABROADCALL")), digits)), request.getDurationType(), digits))
                    .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALROAMINGCALL")), digits)), request.getDurationType(), digits))
                    .grandTotalRoamingSms(String.valueOf(rs.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(ReportUtility.readableInternetSize(rs.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    //Grand total item fields, null without a type filter
                    .grandTotalItemBillCost(request.getHasTypeFilter() ?
                            Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ?
                            Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalDaysAbroad(String.valueOf(rs.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALDOMESTICCALL")), digits)), request.getDurationType(), digits))
                    .grandTotalDomesticSms(String.valueOf(rs.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(ReportUtility.readableInternetSize(rs.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALINTERCOMPANY")), digits)), request.getDurationType(), digits))
                    //Grand totals of the type filter's dynamic aliases
                    .grandTotalDynamicValues(grandTotalDynamicValuesMap)
                    .build();


        });

    }

    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");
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

    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");

    //Row group by containing the date data field
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, COMPANYNAME,BILLDATE," +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,SITECODE, " +
            " SITENAME,SITEID, COMPANYID, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            " RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, " +
            "TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, " +
            "TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, " +
            "TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, " +
            "DISTINCTCOUNT ");

    //Row group by hiding the date data field
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME, " +
            "COMPANYID, SITENAME,SITECODE, SITEID, " +
            "TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END," +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END , " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, " +
            "TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, " +
            "TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, " +
            "TOTALBILLCOST, DISTINCTCOUNT ");

    //Extra group by columns for type filtering
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");

    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");


    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");


}
