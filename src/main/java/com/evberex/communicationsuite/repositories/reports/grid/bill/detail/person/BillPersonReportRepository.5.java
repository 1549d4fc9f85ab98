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

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository,LoggerSupport {

	private NamedParameterJdbcTemplate jdbcTemplate;
	

	/**
	 * Lets a branching block run as one expression inside the builder chain. process() declares
	 * SQLException so the block can call ResultSet getters, and the exception passes up through
	 * the row mapper.
	 */
	@FunctionalInterface
	interface ResultSetProcessor {
		Object process() throws SQLException;
	}

	/**
	 * Maps each row to one report line that holds per-bill detail values, per-group totals and
	 * grand totals. showTariff controls whether TARIFFNAMES is read, and showBillDate controls
	 * whether BILLDATE is read.
	 */
	@Override
	public List<BillDetailPersonReport> getBillDetail(final BillListReportRequest request, final ResourceBundle bundle,
			final boolean showBillDate, final boolean showTariff) {

		
		// Bill date handling is on only when the caller asks for bill dates and the detail is not
		// "date" itself. Example: showBillDate=true with detail "date" gives false. When false,
		// billDate is "" and the name and GSM links use the form without a date range.
		final boolean  showDate =(showBillDate && !"date".equals(request.getDetail()))?true:false;
		// Details that count as a breakdown of a person's bills.
		final List<String> subDetails =  List.of("title","linetype","userType","date");
		// True only when detail exactly matches one of subDetails; the match is case-sensitive.
		// hasLength guards a null or empty detail, so it gives false instead of failing on equals.
		// With a type filter and no breakdown, the per-bill cost and limit detail fields are left
		// null.
		final boolean isBreakdown = (StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(detail->request.getDetail().equals(detail)))
				?true:false;
		// Falls back to 0 fraction digits when none is given. This value is used only for the
		// duration fields; the cost and size fields pass getDigitsAfterFloatPoint() as is.
		Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
		// Fills the :discount and :bulkDiscount parameters of the built query with labels from the
		// bundle. ResourceBundle.getString throws MissingResourceException when a key is absent,
		// so both keys must exist in every locale used.
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("discount", bundle.getString("Discount"));
		mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

		// The SQL text is rebuilt for every call from the request flags. The mapper below runs
		// once per row, and each row carries the detail, group total and grand total columns
		// together.
		return jdbcTemplate.query(this.detailQueryBuilder(request, showBillDate, bundle, showTariff).toString(),
				mapParams, (resultSet, rowNum) -> {

					// Checks getObject first because getLong and getInt return 0 for SQL NULL;
					// this keeps a missing value null instead of 0.
					String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
					Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");
					String gsmNo = resultSet.getObject("GSMNO") == null ? null
							: resultSet.getString("GSMNO");
					// "-" marks a shown date that is NULL in the row, and "" means dates are not
					// shown. Computed once here so the link values below use the same text.
					String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
					// There are only five optional slots, so the count is capped at 5, and it is 0
					// without custom definitions. Example: 7 definitions give 5, and 3 definitions
					// leave optional4 and optional5 (and their detail and grand total forms) null.
					int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
					// This object is only a holder for the optional column values; the row
					// returned is a separate one made by the builder below.
					BillDetailPersonReport report = new BillDetailPersonReport();
					// Must run before the builder reads the optional value collectors of report.
					resolveOptionalColumnValues(request, report, resultSet);
					// LinkedHashMap keeps the aliases in the filter's order for the dynamic
					// columns.
					Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
					Map<String, Object> dynamicValues = new LinkedHashMap<>();
					Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
					BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
					// With no item type filter, all three dynamic maps stay empty, not null.
					if (billItemTypeFilter != null) {
						// For alias "x" this reads columns "x", "total_x" and "grand_total_x" from
						// the same row, so the query has to supply all three for every alias.
						for (String alias : billItemTypeFilter.getAliases()) {
							String grandTotalPlaceholder = "grand_total_" + alias;
							String totalPlaceholder = "total_" + alias;
							// Aliases containing "itemBillCount" get the "" format code, and all
							// others get "d".
							Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d",
									request.getDigitsAfterFloatPoint());
							Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d",
									request.getDigitsAfterFloatPoint());
							Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d",
									request.getDigitsAfterFloatPoint());
							dynamicDetailValues.put(alias, detailValue);
							dynamicValues.put(alias, columnValue);
							// Grand totals are keyed by the prefixed name such as "grand_total_x",
							// while the other two maps use the bare alias.
							grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
						}
					}

					return BillDetailPersonReport.builder()
							.firstName(((ResultSetProcessor) () -> {
								// With an export definition the plain name is returned. Otherwise
								// a link object is built for the grid, and value (the user id) may
								// be null here.
								if (Objects.nonNull(request.getExportDefinition())) {
									return name;
								} else {
									if(showDate) {
										// Carries billDate so the link covers that bill's range.
										return MultipleActionableData.builder().text(name).values(ReportUtility
												.buildMultipleActionableDataValueWithCustomRange("organization", "user", name, value, billDate))
												.build();
									}else {
										return ActionableData.builder().text(name)
												.values(ReportUtility.buildActionableDataValue("organization", "user",
														name, value))
												.build();
									}
								}
							}).process())
							.gsmNo(((ResultSetProcessor) () -> {
								// Same rule as firstName: plain text for export, and link objects
								// for the grid.
								if (Objects.nonNull(request.getExportDefinition())) {
									return gsmNo;
								} else {
									if (showDate) {
										return MultipleActionableData.builder().text(gsmNo)
												.values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("gsm-line", "gsmNo", gsmNo, billDate))
												.build();
									} else {
										return ActionableData.builder().text(gsmNo)
												.values(ReportUtility.buildActionableDataValue("gsm-line", "gsmNo",
														gsmNo))
												.build();
									}
								}
							}).process())
							.lineType(
									resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
							.billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1"
									: String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
							.billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1"
									: String.valueOf(resultSet.getInt("BILLCOUNT")))

							// Bill's Detail Level Calculations
							.tariffNames(showTariff
									? (resultSet.getObject("TARIFFNAMES") == null ? null
											: resultSet.getString("TARIFFNAMES"))
									: null)
							.title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
							.organization(resultSet.getObject("ORGANIZATION") == null ? null
									: resultSet.getString("ORGANIZATION"))
							
							.costDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("BILLCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
											request.getDigitsAfterFloatPoint()))
							.itemCostDetail(request.getHasTypeFilter() ? 
									(resultSet.getObject("ITEMBILLCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")),
											request.getDigitsAfterFloatPoint())): null)
							.itemDiscountedCostDetail(request.getHasTypeFilter() ? 
									(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint())): null)							
							.calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("CALCULATEDDIFF") == "-" ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")),
											request.getDigitsAfterFloatPoint()))
							.dataLimitDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DATALIMIT") == null ? null
									: ReportUtility.readableInternetSizeForMbDefault(
											resultSet.getDouble("DATALIMIT"), request.getDataUnit(),
											request.getDigitsAfterFloatPoint()))
							.voiceLimitDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("VOICELIMIT") == "-" ? null
									: DateTimeUtility.setDurationOfBillReports(
											Double.valueOf(Formatter.formatFloatingPoint(
													Double.toString(resultSet.getDouble("VOICELIMIT")), digit)),
											request.getDurationType(), digit))
							.calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint()))
							.interCompanyDetail(resultSet.getObject("INTERCOMPANY") == null
									|| resultSet.getDouble("INTERCOMPANY") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("INTERCOMPANY")),
															digit)),
													request.getDurationType(), digit))
							.domesticCallDetail(resultSet.getObject("DOMESTICCALL") == null
									|| resultSet.getDouble("DOMESTICCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("DOMESTICCALL")),
															digit)),
													request.getDurationType(), digit))
							.domesticSmsDetail(resultSet.getObject("DOMESTICSMS") == null
									|| resultSet.getInt("DOMESTICSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("DOMESTICSMS")))
							.domesticInternetDetail(resultSet.getObject("DOMESTICINTERNET") == null
									|| resultSet.getDouble("DOMESTICINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.roamingCallDetail(resultSet.getObject("ROAMINGCALL") == null
									|| resultSet.getDouble("ROAMINGCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("ROAMINGCALL")),
															digit)),
													request.getDurationType(), digit))
							.itemCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMBILLCOST") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")),
											request.getDigitsAfterFloatPoint())) : null)
							.itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint())) : null)
							.roamingSmsDetail(resultSet.getObject("ROAMINGSMS") == null
									|| resultSet.getInt("ROAMINGSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("ROAMINGSMS")))
							.roamingInternetDetail(resultSet.getObject("ROAMINGINTERNET") == null
									|| resultSet.getDouble("ROAMINGINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.daysAbroadDetail(String.valueOf(resultSet.getInt("DAYSABROAD")))
							.abroadCallDetail(resultSet.getObject("ABROADCALL") == null
									|| resultSet.getDouble("ABROADCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("ABROADCALL")),
															digit)),
													request.getDurationType(), digit))
							.abroadSmsDetail(resultSet.getObject("ABROADSMS") == null
									|| resultSet.getInt("ABROADSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("ABROADSMS")))
							.optional1Detail(numOptionalColumns >= 1 ?  report.getOptionalDetailValueCollector()[0] : null)
							.optional2Detail(numOptionalColumns >= 2 ?  report.getOptionalDetailValueCollector()[1] : null)
							.optional3Detail(numOptionalColumns >= 3 ?  report.getOptionalDetailValueCollector()[2] : null)
							.optional4Detail(numOptionalColumns >= 4 ?  report.getOptionalDetailValueCollector()[3] : null)
							.optional5Detail(numOptionalColumns >= 5 ?  report.getOptionalDetailValueCollector()[4] : null)
							.dynamicValuesDetail(dynamicDetailValues)

							.type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
							.type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
							.billDate(((ResultSetProcessor) () -> {
								// Same rule as billDate above: "-" for a NULL date when dates are
								// shown, and "" when they are not.
								if(showDate) {
									return resultSet.getObject("BILLDATE") == null ? "-"
									: resultSet.getString("BILLDATE");
								}else {
									return "";
								}
							}).process().toString())

							.cost(resultSet.getObject("TOTALBILLCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")),
											request.getDigitsAfterFloatPoint()))
							.domesticCostLimit(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")),
											request.getDigitsAfterFloatPoint()))
							.calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint()))
							.interCompany(resultSet.getObject("TOTALINTERCOMPANY") == null
									|| resultSet.getDouble("TOTALINTERCOMPANY") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")),
															digit)),
													request.getDurationType(), digit))
							.domesticCall(resultSet.getObject("TOTALDOMESTICCALL") == null
									|| resultSet.getDouble("TOTALDOMESTICCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")),
															digit)),
													request.getDurationType(), digit))
							.domesticSms(resultSet.getObject("TOTALDOMESTICSMS") == null
									|| resultSet.getInt("TOTALDOMESTICSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")))
							.domesticInternet(resultSet.getObject("TOTALDOMESTICINTERNET") == null
									|| resultSet.getDouble("TOTALDOMESTICINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("TOTALDOMESTICINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.roamingCall(resultSet.getObject("TOTALROAMINGCALL") == null
									|| resultSet.getDouble("TOTALROAMINGCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALROAMINGCALL")),
															digit)),
													request.getDurationType(), digit))
							.roamingSms(resultSet.getObject("TOTALROAMINGSMS") == null
									|| resultSet.getInt("TOTALROAMINGSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("TOTALROAMINGSMS")))
							.roamingInternet(resultSet.getObject("TOTALROAMINGINTERNET") == null
									|| resultSet.getDouble("TOTALROAMINGINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("TOTALROAMINGINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.daysAbroad(String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
							.abroadCall(resultSet.getObject("TOTALABROADCALL") == null
									|| resultSet.getDouble("TOTALABROADCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALABROADCALL")),
															digit)),
													request.getDurationType(), digit))
							.dataLimit(resultSet.getObject("TOTALDATALIMIT") == "-" ? null
									: resultSet.getDouble("TOTALDATALIMIT"))
							.voiceLimit(resultSet.getObject("TOTALVOICELIMIT") == "-" ? null
									: DateTimeUtility.setDurationOfBillReports(
											Double.valueOf(Formatter.formatFloatingPoint(
													Double.toString(resultSet.getDouble("TOTALVOICELIMIT")), digit)),
											request.getDurationType(), digit))
							.abroadSms(resultSet.getObject("TOTALABROADSMS") == null
									|| resultSet.getInt("TOTALABROADSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("TOTALABROADSMS")))
							.optional1(numOptionalColumns >= 1 ?  report.getOptionalValueCollector()[0] : null)
							.optional2(numOptionalColumns >= 2 ?  report.getOptionalValueCollector()[1] : null)
							.optional3(numOptionalColumns >= 3 ?  report.getOptionalValueCollector()[2] : null)
							.optional4(numOptionalColumns >= 4 ?  report.getOptionalValueCollector()[3] : null)
							.optional5(numOptionalColumns >= 5 ?  report.getOptionalValueCollector()[4] : null)
							.dynamicValues(dynamicValues)
							.distinctCount(resultSet.getInt("DISTINCTCOUNT"))
							.denseRank(resultSet.getInt("DENSERANK"))
							.rCount(resultSet.getLong("RCOUNT"))
							.grandTotalOptional1(numOptionalColumns >= 1 ? report.getGrandTotalOptionalValueCollector()[0] : null)
							.grandTotalOptional2(numOptionalColumns >= 2 ? report.getGrandTotalOptionalValueCollector()[1] : null)
							.grandTotalOptional3(numOptionalColumns >= 3 ? report.getGrandTotalOptionalValueCollector()[2] : null)
							.grandTotalOptional4(numOptionalColumns >= 4 ? report.getGrandTotalOptionalValueCollector()[3] : null)
							.grandTotalOptional5(numOptionalColumns >= 5 ? report.getGrandTotalOptionalValueCollector()[4] : null)
							.grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
							.grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
							.grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
							.grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
							.grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
							.grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))

							.grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
							.grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))
							.grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), request.getDurationType(), digit))
							.grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
							.grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
							.grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
							.grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), request.getDurationType(), digit))
							.grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
							.grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
							.grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), request.getDurationType(), digit))
							
							.grandTotalDynamicValues(grandTotalDynamicValues)
							
							.build();
				});
	}

	 

}
