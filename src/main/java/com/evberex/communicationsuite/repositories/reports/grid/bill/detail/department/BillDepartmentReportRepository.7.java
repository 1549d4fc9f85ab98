package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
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
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    // Lets a block that may throw SQLException be evaluated inline inside the row mapper.
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME, COMPANYID,DEPARTMENTCODE, DEPARTMENTNAME,DEPARTMENTID, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");


    @Override
    public List<BillDetailReport> getBillList(BillListReportRequest request, boolean isBillDate) {
        return this.jdbcTemplate.query(queryBuilder(request, isBillDate).toString(), new MapSqlParameterSource(), (resultSet, rowNum) -> {
            String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
            Long value = resultSet.getObject("DEPARTMENTID") == null ? 0 : resultSet.getLong("DEPARTMENTID");
            Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0;
            String billDate =
                    isBillDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "";

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            BillDetailReport tmp = new BillDetailReport();
            resolveOptionalColumnValues(request, tmp, resultSet);


            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    Object columnValue = getFormattedValue(resultSet,
                            alias,
                            alias.contains("itemBillCount") ? "" : "d",
                            request.getDigitsAfterFloatPoint()
                    );
                    Object grandTotalValue = getFormattedValue(
                            resultSet,
                            grandTotalPlaceholder,
                            alias.contains("itemBillCount") ? "" : "d",
                            request.getDigitsAfterFloatPoint()
                    );
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }
            return BillDetailReport.builder()
                    .organization(((ResultSetProcessor) () -> {
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return name;
                        } else if (isBillDate) {
                            return MultipleActionableData.builder()
                                    .text(name).values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                            "organization",
                                            "department",
                                            name,
                                            value,
                                            billDate))
                                    .build();
                        } else {
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                                    .build();
                        }
                    }).process())
                    .organizationId(value)
                    .organizationCode(resultSet.getObject("DEPARTMENTCODE") == null ? "" : resultSet.getString("DEPARTMENTCODE"))
                    .lineCount(resultSet.getObject("LINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? null : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .cost(resultSet.getObject("BILLCOST") == null ? null :
                            Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .billDate(((ResultSetProcessor) () -> isBillDate ?
                            resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "").process().toString())
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)
                    .interCompany(resultSet.getObject("INTERCOMPANY") != null && resultSet.getDouble("INTERCOMPANY") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit))), request.getDurationType(), digit) : null)
                    .domesticCall(resultSet.getObject("DOMESTICCALL") != null && resultSet.getDouble("DOMESTICCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit))), request.getDurationType(), digit) : null)
                    .domesticSms(resultSet.getObject("DOMESTICSMS") != null && resultSet.getInt("DOMESTICSMS") != 0 ? String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") != null && resultSet.getDouble("DOMESTICINTERNET") != 0 ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("DOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .roamingCall(resultSet.getObject("ROAMINGCALL") != null && resultSet.getDouble("ROAMINGCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit))), request.getDurationType(), digit) : null)
                    .roamingSms(resultSet.getObject("ROAMINGSMS") != null && resultSet.getInt("ROAMINGSMS") != 0 ? String.valueOf(resultSet.getInt("ROAMINGSMS")) : null)
                    .itemCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .roamingInternet(resultSet.getObject("ROAMINGINTERNET") != null && resultSet.getDouble("ROAMINGINTERNET") != 0 ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("ROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroad(String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCall(resultSet.getObject("ABROADCALL") != null && resultSet.getDouble("ABROADCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit))), request.getDurationType(), digit) : null)
                    .abroadSms(resultSet.getObject("ABROADSMS") != null && resultSet.getInt("ABROADSMS") != 0 ? String.valueOf(resultSet.getInt("ABROADSMS")) : null)
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(resultSet.getString("GRANDTOTALBILLCOUNT"))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf
                            (resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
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
                    .build();
        });
    }

}
