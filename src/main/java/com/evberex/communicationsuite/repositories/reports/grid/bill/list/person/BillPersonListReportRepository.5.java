package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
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
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {

	private NamedParameterJdbcTemplate jdbcTemplate;

	private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");

	private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");

	private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");

	private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");


	private final StringBuilder outerCountSelect =
		new StringBuilder("WITH DATA AS( SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");

	private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");

	private final StringBuilder lineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");

	private final StringBuilder lineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");

	private final StringBuilder lineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");

	private final StringBuilder lineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

	private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");

	private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");

	// Lets a value that reads the result set be computed inline
	@FunctionalInterface
	interface ResultSetProcessor {
		Object process() throws SQLException;
	}


	@Override
	public List<BillListPersonReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
		boolean showDate = showBillDate && !"date".equals(request.getDetail());
		boolean isBillDateDetail = Objects.nonNull(request.getDetail()) && request.getDetail().equals("date");
		MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("discount", bundle.getString("Discount"));
		mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

		return jdbcTemplate.query(detailQueryBuilder(request, showDate, bundle).toString(), mapParams, (RowMapper<BillListPersonReport>) (resultSet, rowNum) -> {
			// Read user name and id
			String name = (resultSet.getObject("FIRSTNAME")) == null ? null : resultSet.getString("FIRSTNAME");
			Long value = (resultSet.getObject("USERID")) == null ? null : Long.valueOf(resultSet.getLong("USERID"));
			Object[] optionalValues = new Object[0];
			Object[] optionalDetailValues = new Object[0];
			Object[] grandTotalOptionalValues = new Object[0];
			int numOptionalColumns = 0;
			if(request.isHasCustomColumnDefinitions()) {
				numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
				optionalValues = new Object[numOptionalColumns];
				optionalDetailValues = new Object[numOptionalColumns];
				grandTotalOptionalValues = new Object[numOptionalColumns];
				for(int j = 0; j < numOptionalColumns; j++) {
					String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
					// Check If It's Calculated Rate
					boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
					String cValue, dValue, grandTotalValue;
					if(isRate) {
						cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
						dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
						grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
					} else {
						cValue = (resultSet.getObject(columnPlaceholderName) == null) ?
							null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
						dValue = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null) ?
							null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
						grandTotalValue = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null) ?
							null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
					}
					optionalValues[j] = (Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0) ? null : cValue;
					optionalDetailValues[j] = (Objects.nonNull(dValue) && resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0) ? null : dValue;
					grandTotalOptionalValues[j] = (Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0) ? null : grandTotalValue;
				}
			}

			Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
			Map<String, Object> dynamicValues = new LinkedHashMap<>();
			Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

			BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
			if(billItemTypeFilter != null){
				for (String alias : billItemTypeFilter.getAliases()) {
					String grandTotalPlaceholder = "grand_total_" + alias;
					String totalPlaceholder = "total_" + alias;

					Object detailValue = getFormattedValue(
						resultSet,
						alias,
						alias.contains("itemBillCount") ? "" : "d",
						request.getDigitsAfterFloatPoint()
					);

					Object columnValue = getFormattedValue(
						resultSet,
						totalPlaceholder,
						alias.contains("itemBillCount") ? "" : "d",
						request.getDigitsAfterFloatPoint()
					);

					Object grandTotalValue = getFormattedValue(
						resultSet,
						grandTotalPlaceholder,
						alias.contains("itemBillCount") ? "" : "d",
						request.getDigitsAfterFloatPoint()
					);

					dynamicDetailValues.put(alias, detailValue);
					dynamicValues.put(alias, columnValue);
					grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
				}
			}

			String gsmNo = (resultSet.getObject("GSMNO")) == null ? null : resultSet.getString("GSMNO");
			String billDate = showDate ? ((resultSet.getObject("BILLDATE")) == null ? "-" : resultSet.getString("BILLDATE")) : "";
			return BillListPersonReport.builder()
				.organization((resultSet.getObject("ORGANIZATION")) == null ? null : resultSet.getString("ORGANIZATION"))
				.organizationId(value)
				.firstName(
					// Set first name
					((ResultSetProcessor) () -> {
						if (Objects.nonNull(request.getExportDefinition()))
							return name;
						if (showDate) {
							return MultipleActionableData
								.builder()
								.text(name)
								.values(
									ReportUtility.buildMultipleActionableDataValueWithCustomRange(
										"organization", "user", name, value, billDate
									)
								).build();
						} else
							return ActionableData
								.builder()
								.text(name)
								.values(
									ReportUtility.buildActionableDataValue("organization", "user", name, value)
								).build();
					}).process()
				).lineType((resultSet.getObject("LINETYPE")) == null ? null : resultSet.getString("LINETYPE"))
				.gsmNo(
					// Set GSM No
					((ResultSetProcessor) () -> {
						if (Objects.nonNull(request.getExportDefinition()))
							return gsmNo;
						if (showDate) {
							return MultipleActionableData
								.builder()
								.text(gsmNo)
								.values(
									ReportUtility.buildMultipleActionableDataValueWithCustomRange(
										"gsm-line", "gsmNo", gsmNo, billDate
									)
								).build();
						} else
							return ActionableData
								.builder()
								.text(gsmNo)
								.values(
									ReportUtility.buildActionableDataValue("gsm-line", "gsmNo", gsmNo)
								).build();
					}).process()
				).title((resultSet.getObject("TITLE")) == null ? null : resultSet.getString("TITLE"))
				.billCountDetail((resultSet.getObject("BILLCOUNT")) == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
				.itemCostDetail((resultSet.getObject("ITEMBILLCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
				.itemDiscountedCostDetail((resultSet.getObject("ITEMDISCOUNTEDCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.costDetail((request.getHasTypeFilter() && !isBillDateDetail) ? null : ((resultSet.getObject("BILLCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())))
				.calculatedDiffDetail((request.getHasTypeFilter() && !isBillDateDetail) ? null : ((resultSet.getObject("CALCULATEDDIFF")) == null ? "-" :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
				.calculatedCostDetail((request.getHasTypeFilter() && !isBillDateDetail) ? null : ((resultSet.getObject("DISCOUNTEDCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
				.optional1Detail((numOptionalColumns >= 1) ? optionalDetailValues[0] : null)
				.optional2Detail((numOptionalColumns >= 2) ? optionalDetailValues[1] : null)
				.optional3Detail((numOptionalColumns >= 3) ? optionalDetailValues[2] : null)
				.optional4Detail((numOptionalColumns >= 4) ? optionalDetailValues[3] : null)
				.optional5Detail((numOptionalColumns >= 5) ? optionalDetailValues[4] : null)
				.dynamicValuesDetail(dynamicDetailValues)
				.type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
				.type((resultSet.getObject("TYPE")) == null ? "-" : resultSet.getString("TYPE"))
				.billDate(billDate)
				.itemCost((resultSet.getObject("TOTALITEMBILLCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
				.itemDiscountedCost((resultSet.getObject("TOTALITEMDISCOUNTEDCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.billCount((resultSet.getObject("TOTALBILLCOUNT")) == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
				.cost((resultSet.getObject("TOTALBILLCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
				.domesticCostLimit((resultSet.getObject("TOTALCALCULATEDDIFF")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
				.calculatedCost((resultSet.getObject("TOTALDISCOUNTEDCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.optional1((numOptionalColumns >= 1) ? optionalValues[0] : null)
				.optional2((numOptionalColumns >= 2) ? optionalValues[1] : null)
				.optional3((numOptionalColumns >= 3) ? optionalValues[2] : null)
				.optional4((numOptionalColumns >= 4) ? optionalValues[3] : null)
				.optional5((numOptionalColumns >= 5) ? optionalValues[4] : null)
				.dynamicValues(dynamicValues)
				.distinctCount(resultSet.getInt("DISTINCTCOUNT"))
				.denseRank(resultSet.getInt("DENSERANK"))
				.rCount(resultSet.getLong("RCOUNT")) // Number of Records
				.grandTotalOptional1((numOptionalColumns >= 1) ? grandTotalOptionalValues[0] : null)
				.grandTotalOptional2((numOptionalColumns >= 2) ? grandTotalOptionalValues[1] : null)
				.grandTotalOptional3((numOptionalColumns >= 3) ? grandTotalOptionalValues[2] : null)
				.grandTotalOptional4((numOptionalColumns >= 4) ? grandTotalOptionalValues[3] : null)
				.grandTotalOptional5((numOptionalColumns >= 5) ? grandTotalOptionalValues[4] : null)
				.grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
				.grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
				.grandTotalDynamicValues(grandTotalDynamicValues)
				.build();
		});
	}

	private StringBuilder queryBuilder(BillListReportRequest request, ResourceBundle bundle, boolean showDate) {
		BillReportsFilter filter = new BillReportsFilter();
		StringBuilder result = new StringBuilder();
		String tempSort = request.getSort();
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customColumnNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();
		if(request.isHasCustomColumnDefinitions()) {
			for(CustomColumnDefinition customColumnDefinition: request.getCustomColumnDefinitions()) {
				customColumnFormulasAndNames
					.append(", ")
					.append(customColumnDefinition.getColumnFormula())
					.append(" ")
					.append(customColumnDefinition.getColumnPlaceholderName());
				customColumnNames
					.append(", ")
					.append(customColumnDefinition.getColumnPlaceholderName());
				customGrandTotalColumnNames
					.append(", ")
					.append(customColumnDefinition.getGrandTotalColumnFormula())
					.append(" GRANDTOTAL")
					.append(customColumnDefinition.getColumnPlaceholderName());
			}
		}

		StringBuilder billItemTypeFilterColumns = new StringBuilder();
		StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
		StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
		StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
		StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();

		BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
		if(billItemTypeFilter != null) {
			for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
				billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
				billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
				billItemTypeFilterSumPartitionByOrgDate
					.append(billItemTypeFilter.getAggregations().get(idx))
					.append(" OVER (PARTITION BY GSMNO, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
				billItemTypeFilterSumPartitionByOrg
					.append(billItemTypeFilter.getAggregations().get(idx))
					.append(" OVER (PARTITION BY GSMNO, ORGANIZATION) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
				billItemTypeFilterGrandTotal
					.append(", ")
					.append(billItemTypeFilter.getAggregations().get(idx))
					.append(" OVER () ")
					.append("grand_total_")
					.append(billItemTypeFilter.getAliases().get(idx));
			}
		}

		result.append(outerCountSelect);
		result.append(showDate ? (CharSequence) outerSelect : (CharSequence) outerSelect.toString().replace("BILLDATE,", ""))
			.append(billItemTypeFilterColumns)
			.append(selectDistinct);

		if (showDate) {
			if (Objects.nonNull(request.getFullDate()) &&
				request.getFullDate().equals(1)) result.append(fullDate);
			else result.append(monthDate);
			result.append(billItemTypeFilterSumPartitionByOrgDate)
				.append(queryUpToLineType1ShowBillDate);
		} else {
			result.append(billItemTypeFilterSumPartitionByOrg)
				.append(queryUpToLineType1HideBillDate);
		}

		result
			.append(bundle.getString("Voice"))
			.append(lineType2)
			.append(bundle.getString("Data_Line"))
			.append(lineType3)
			.append(bundle.getString("M2M"))
			.append(lineType4)
			.append(bundle.getString("Pos_Line"))
			.append(lineType5)
			.append(bundle.getString("FCT_Line"))
			.append(closeLineTypes)
			.append(remainingQuery)
			.append(billItemTypeFilterInnerColumns)
			.append(queryFromTable)
			.append(filter.getWhereClause(request))
			.append(groupBy)
			.append(closeSelect)
			.append(closeCountQuery);

		result
			.append(
				BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)
					.append(grandTotal)
					.append(billItemTypeFilterGrandTotal)
					.append(customGrandTotalColumnNames)
					.append(selectDistinct)
			);

		if (showDate) {
			if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
				result.append(fullDate);
			} else result.append(monthDate);
			result
				.append(selectedColumns)
				.append(billItemTypeFilterColumns)
				.append(customColumnFormulasAndNames)
				.append(grandTotalCont)
				.append(billItemTypeFilterColumns)
				.append(closeGrandTotal);
		} else {
			result
				.append(selectedColumns)
				.append(billItemTypeFilterColumns)
				.append(customColumnFormulasAndNames)
				.append(grandTotalContWithoutBillDate)
				.append(billItemTypeFilterColumns)
				.append(closeGrandTotal);
		}

		if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
			tempSort = request.getSort().substring(1);
		}

		// Sort
		sort(request, result, tempSort, showDate);

		// Pagination
		long RECORD_SET_SIZE = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop()).longValue();
		boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
			&& request.getPerPage() * request.getPage() > request.getTop();
		result.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
			.append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
			.append(" ROWS ONLY");
		getLogger().debug("QUERY:: " + result);
		return result;
	}

}
