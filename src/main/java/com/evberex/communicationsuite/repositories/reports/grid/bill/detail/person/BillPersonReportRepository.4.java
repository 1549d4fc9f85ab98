package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<BillDetailPersonReport> getBillList(ResourceBundle bundle, BillListReportRequest request, boolean showBillDate, boolean showTariff) {

        return jdbcTemplate.query(queryBuilder(request, bundle, showBillDate, showTariff).toString(), new MapSqlParameterSource(), (RowMapper<BillDetailPersonReport>) (resultSet, rowNumber) -> {

            String name = (resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME"));
            Long value = (resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID"));
            Integer digit = (Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0);
            String gsmNo = (resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO"));
            String billDate = (showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "");


            int numOptionalColumns = (!request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5));

            BillDetailPersonReport tmp = new BillDetailPersonReport();
            resolveOptionalColumnValues(request, tmp, resultSet);

            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias: billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;

                    Object columnValue =  getFormattedValue(resultSet, alias, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());

                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            return BillDetailPersonReport.builder()
                    .firstName( ((ResultSetProcessor) () -> {



                        if(Objects.nonNull(request.getExportDefinition())) {
                            return  name;
                        }

                        if(showBillDate){
                            return MultipleActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "user", name, value, billDate))
                                    .build();
                        }else{
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                                    .build();
                        }

                    }).process())
                    .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                    .gsmNo(((ResultSetProcessor) () -> {



                        if(Objects.nonNull(request.getExportDefinition())) {
                            return gsmNo;
                        }

                        if(showBillDate){
                            return MultipleActionableData.builder()
                                    .text(gsmNo)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("gsm-line", "gsmNo", gsmNo, billDate))
                                    .build();
                        }else{
                            return ActionableData.builder()
                                    .text(gsmNo)
                                    .values(ReportUtility.buildActionableDataValue("gsm-line", "gsmNo", gsmNo))
                                    .build();
                        }

                    }).process())
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)
                    .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                    .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                    .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .billDate(billDate)
                    .billCount(resultSet.getString("BILLCOUNT"))
                    .itemCost(request.getHasTypeFilter() ? (resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .tariffNames(showTariff ? (resultSet.getObject("TARIFFNAMES") == null ? null : resultSet.getString("TARIFFNAMES")) : null)
                    .domesticCall(resultSet.getObject("DOMESTICCALL") == null || resultSet.getDouble("DOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .domesticSms(resultSet.getObject("DOMESTICSMS") == null || resultSet.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(resultSet.getInt("DOMESTICSMS")))
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") == null || resultSet.getDouble("DOMESTICINTERNET") == 0 ? null : ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("DOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .interCompany(resultSet.getObject("INTERCOMPANY") == null || resultSet.getDouble("INTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .roamingCall(resultSet.getObject("ROAMINGCALL") == null || resultSet.getDouble("ROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .roamingSms(resultSet.getObject("ROAMINGSMS") == null || resultSet.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(resultSet.getInt("ROAMINGSMS")))
                    .roamingInternet(resultSet.getObject("ROAMINGINTERNET") == null || resultSet.getDouble("ROAMINGINTERNET") == 0 ? null : ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("ROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .daysAbroad(String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCall(resultSet.getObject("ABROADCALL") == null || resultSet.getDouble("ABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit))
                    .abroadSms(resultSet.getObject("ABROADSMS") == null || resultSet.getInt("ABROADSMS") == 0 ? null : String.valueOf(resultSet.getInt("ABROADSMS")))
                    .abroadSms(resultSet.getObject("ABROADSMS") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ABROADSMS")), request.getDigitsAfterFloatPoint()))
                    .domesticCostLimit("-".equals(resultSet.getObject("CALCULATEDDIFF")) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .dataLimit(resultSet.getObject("DATALIMIT") == null ? null : resultSet.getDouble("DATALIMIT"))
                    .voiceLimit(resultSet.getObject("VOICELIMIT") == null ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("VOICELIMIT")), digit)), request.getDurationType(), digit))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .rCount(resultSet.getLong("RCOUNT"))
                    .build();
        });
    }


    // Lets a builder argument be computed by a block that may throw SQLException.
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process()  throws SQLException;
    }
}
