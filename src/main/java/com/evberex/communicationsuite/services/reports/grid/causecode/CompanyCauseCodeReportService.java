/*
 * Builds the company-level cause-code grid report: it loads call-leg rows, groups them by
 * formatted cause code and applies value filters, sorts and pages the groups, and turns each group
 * into a main row plus detail rows. Percentages are measured against totals from a second query
 * that runs with the selected filters removed, or against the unfiltered groups when no such query
 * applies. The response also carries grand totals, column visibility, a redirect action for each
 * row and, when the user has graphs on, bar and pie chart data. getCompanyCalls drives the whole
 * flow and calls orderDetails and applyValueFilters as it goes; getExcelColumnFormat gives the
 * cell types for export.
 */
package com.evberex.communicationsuite.services.reports.grid.causecode;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.CompanyCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.ICompanyCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.options.ICauseCodeRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.ICompanyCauseCodeReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IReportGridBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.ICompanyCauseCodeReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring builds this service through the constructor below, so all collaborators are set before
 * any report call.
 */
@Service
public class CompanyCauseCodeReportService implements ICompanyCauseCodeReportService {

	/**
	 * Queried twice per report: once with the request as given, and once with the selected filters
	 * removed to get percentage denominators.
	 */
	private ICompanyCauseCodeReportRepository companyRepository;
	private HeaderUtility headerUtility;
	private IReportOptionsService reportOptionsService;
	private IUpdateCallTablesService updateCallTablesService;
	private ICauseCodeRepository causeCodeRepository;
	/**
	 * Produces the request with the selected filters removed, or null, which decides where the
	 * percentage denominators come from.
	 */
	private CauseCodeReportUtility causeCodeReportUtility;
	private IReportGridBarService iReportGridBarService;
	/**
	 * Used only when the status pie chart is built, which happens when sorting by column 0 or 9.
	 */
	private ICompanyCauseCodeBarRepository iCompanyCauseCodeBarRepository;

	/**
	 * Length 0 means only counts and grand totals are wanted. In that case the method returns
	 * before building any rows, actions, charts or visibility.
	 */
	@Override
	public ReportResponse getCompanyCalls(CallListReportRequest request, User user, boolean isExport) {
		ReportResponse result = new ReportResponse();
		boolean isExecutive = false;
		// Setting the length to Integer.MAX_VALUE makes the later paging bound cover every group.
		if (request.getLength() == 0) {
			request.setLength(Integer.MAX_VALUE);
			isExecutive = true;
		}
		Long totalIncoming = 0L, totalOutgoing = 0L, totalInternal = 0L, total = 0L;

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CAUSE_CODE_COMPANY_HEADERS,
				bundle, request.getDurationType());
		// The report id "grid-cause-code-list-Company" appears several times below. Header,
		// visibility and order-column lookups all key on it, so it must stay the same in each
		// place.
		headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-cause-code-list-Company");
		ArrayList<Object> details = new ArrayList<>();

		JSONObject columnVisibility;
		try {
			columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(),
					"grid-cause-code-list-Company");
			// Saved visibility is only usable when it has one key per header. A mismatch, or any
			// lookup failure, is sent to the catch block so the defaults are used instead.
			if (columnVisibility.length() != headers.size()) {
				throw new Exception();
			}
		} catch (Exception e) {
			// Default visibility hides every header that contains "%", so by default only count
			// columns show.
			columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
			for (int i = 0; i < headers.size(); i++) {
				if (headers.get(i).contains("%")) {
					columnVisibility.put(String.valueOf(i), false);
				}
			}

		}
		// The daily call-table update runs for every login type except "vcr", compared ignoring
		// case. It runs before the data queries so they see the updated tables.
		if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
			updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, bundle);
		}

		ReportHelper.setLengthWithTopParameter(request);
		// Each group's totals are read from its first row (get(0)) throughout this method. The
		// legs totals are treated as group-level values, while the per-row LegCount values feed
		// the detail rows.
		List<CompanyCauseCodeReportEntity> timeDepartmentCallEntities = companyRepository.getCallList(request);

		Map<Object, List<CompanyCauseCodeReportEntity>> entityListGrouped = timeDepartmentCallEntities.stream()
				.collect(Collectors.groupingBy((CompanyCauseCodeReportEntity w) -> w.getCauseCodeWithFormat()));

		Set<Entry<Object, List<CompanyCauseCodeReportEntity>>> entries = entityListGrouped.entrySet();

		// Column 0 sorts by cause code text using a Turkish-locale Collator. Columns 1–2 sort by
		// incoming totals, 3–4 by outgoing, 5–6 by internal, and any other index by total legs.
		// Each count/percentage pair shares one key because the percentage follows from the count.
		Comparator<Entry<Object, List<CompanyCauseCodeReportEntity>>> valueComparator = (e1, e2) -> {

			if (request.getOrderColumnIndex() == 0) {
				return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(),
						e2.getKey().toString());
			}

			Double v1, v2;
			if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
				v1 = (double) e1.getValue().get(0).getIncomingTotalLegs();
				v2 = (double) e2.getValue().get(0).getIncomingTotalLegs();
			} else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
				v1 = Double.valueOf(e1.getValue().get(0).getOutgoingTotalLegs().toString());
				v2 = Double.valueOf(e2.getValue().get(0).getOutgoingTotalLegs().toString());

			} else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
				v1 = Double.valueOf(e1.getValue().get(0).getInternalTotalLegs().toString());
				v2 = Double.valueOf(e2.getValue().get(0).getInternalTotalLegs().toString());
			} else {
				v1 = Double.valueOf(e1.getValue().get(0).getTotalLegs().toString());
				v2 = Double.valueOf(e2.getValue().get(0).getTotalLegs().toString());
			}

			return v1.compareTo(v2);
		};

		Long incomingTotalLegsRemoved = 0L, internalTotalLegsRemoved = 0L, outgoingTotalLegsRemoved = 0L,
				totalLegsRemoved = 0L;

		// The denominators come from the query without the user's selected filters. With a request
		// that has no removable filters the utility returns null, and the else branch sums the
		// groups already loaded.
		CallListReportRequest reportRequest = causeCodeReportUtility.removeSelectedFilters(request);

		if (Objects.nonNull(reportRequest)) {
			List<CompanyCauseCodeReportEntity> companyCauseCodeReportEntityList = companyRepository
					.getCallList(reportRequest);

			Map<Object, List<CompanyCauseCodeReportEntity>> entitiesGrouped = companyCauseCodeReportEntityList.stream()
					.collect(Collectors.groupingBy((CompanyCauseCodeReportEntity w) -> w.getCauseCodeWithFormat()));

			Set<Entry<Object, List<CompanyCauseCodeReportEntity>>> entriesWithRemovedFilters = entitiesGrouped
					.entrySet();

			for (Entry<Object, List<CompanyCauseCodeReportEntity>> entry : entriesWithRemovedFilters) {
				incomingTotalLegsRemoved += entry.getValue().get(0).getIncomingTotalLegs();
				internalTotalLegsRemoved += entry.getValue().get(0).getInternalTotalLegs();
				outgoingTotalLegsRemoved += entry.getValue().get(0).getOutgoingTotalLegs();
				totalLegsRemoved += entry.getValue().get(0).getTotalLegs();
			}
		} else {
			for (Entry<Object, List<CompanyCauseCodeReportEntity>> entry : entries) {
				incomingTotalLegsRemoved += entry.getValue().get(0).getIncomingTotalLegs();
				internalTotalLegsRemoved += entry.getValue().get(0).getInternalTotalLegs();
				outgoingTotalLegsRemoved += entry.getValue().get(0).getOutgoingTotalLegs();
				totalLegsRemoved += entry.getValue().get(0).getTotalLegs();
			}
		}

		// The list order is incoming, internal, outgoing, total. applyValueFilters relies on this:
		// it uses index 0 for incoming, 1 for internal, 2 for outgoing and 3 for total.
		List<Long> overallTotal = new ArrayList<Long>(
				Arrays.asList(incomingTotalLegsRemoved, internalTotalLegsRemoved, outgoingTotalLegsRemoved,
						totalLegsRemoved));

		List<Entry<Object, List<CompanyCauseCodeReportEntity>>> listOfEntries = new ArrayList<>(entries);

		// Filters run before sorting and paging, so the record count, the page and the grand
		// totals all reflect only the groups that pass.
		listOfEntries = applyValueFilters(request, listOfEntries, overallTotal);

		if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
			Collections.sort(listOfEntries, valueComparator.reversed());
		} else {
			Collections.sort(listOfEntries, valueComparator);
		}

		// The LinkedHashMap keeps the sorted order, which positional paging depends on below.
		LinkedHashMap<Object, List<CompanyCauseCodeReportEntity>> sortedByValue = new LinkedHashMap<>(
				listOfEntries.size());
		for (Entry<Object, List<CompanyCauseCodeReportEntity>> entry : listOfEntries) {
			sortedByValue.put(entry.getKey(), entry.getValue());
		}

		List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
		Integer endIndex = 0;
		// endIndex is start + length, capped at the group count. For example, with 25 groups,
		// start 20 and length 10, endIndex is 25 and the page shows groups 20–24.
		if (request.getStart() + request.getLength() > valuesAsArray.size())
			endIndex = valuesAsArray.size();
		else
			endIndex = request.getLength() + request.getStart();

		// Grand totals add up every filtered group, not just the current page.
		for (int i = 0; i < valuesAsArray.size(); i++) {
			Entry<Object, List<CompanyCauseCodeReportEntity>> call = (Entry<Object, List<CompanyCauseCodeReportEntity>>) valuesAsArray
					.get(i);
			totalIncoming += call.getValue().get(0).getIncomingTotalLegs();
			totalOutgoing += call.getValue().get(0).getOutgoingTotalLegs();
			totalInternal += call.getValue().get(0).getInternalTotalLegs();
			total += call.getValue().get(0).getTotalLegs();
		}

		// The grand-total row mirrors the grid columns: label, then count and percentage for
		// incoming, outgoing, internal and total. For example, 30 incoming legs against a
		// denominator of 120 gives 25, formatted to the requested decimals with "%" appended. A
		// zero denominator gives a bare "0" with no sign.
		ArrayList<String> grandTotals = new ArrayList<>(
				Arrays.asList(bundle.getString("Overall_total"), totalIncoming.toString(),
						incomingTotalLegsRemoved == 0 ? "0"
								: Formatter.formatFloatingPointPercentage(
										String.valueOf((double) totalIncoming / incomingTotalLegsRemoved * 100),
										request.getDigitsAfterFloatPoint()) + "%",
						totalOutgoing.toString(),
						outgoingTotalLegsRemoved == 0 ? "0"
								: Formatter.formatFloatingPointPercentage(
										String.valueOf((double) totalOutgoing / outgoingTotalLegsRemoved * 100),
										request.getDigitsAfterFloatPoint()) + "%",
						totalInternal.toString(),
						internalTotalLegsRemoved == 0 ? "0"
								: Formatter.formatFloatingPointPercentage(
										String.valueOf((double) totalInternal / internalTotalLegsRemoved * 100),
										request.getDigitsAfterFloatPoint()) + "%",
						total.toString(),
						totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(
								String.valueOf((double) total / totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%"));

		// The filtered group count is passed through the top parameter, and the result is used for
		// both recordsFiltered and recordsTotal.
		Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
		result.setRecordsFiltered(count);
		result.setRecordsTotal(count);
		// Grand totals are omitted when a top limit is set.
		result.setGrandTotals(request.getTop() == null ? grandTotals : null);
		if (isExecutive) {
			return result;
		}
		ArrayList<ActionRouteDetail> actions = new ArrayList<>();
		ArrayList<ArrayList<String>> data = new ArrayList<>();
		ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
		causeCodeRepository.findAll();
		// Only groups from start up to endIndex become rows; earlier groups are skipped.
		for (int i = request.getStart(); i < endIndex; i++) {
			Entry<Object, List<CompanyCauseCodeReportEntity>> call = (Entry<Object, List<CompanyCauseCodeReportEntity>>) valuesAsArray
					.get(i);
			ArrayList<String> entity = new ArrayList<>();
			// The raw value "Unknown" is replaced by its localized bundle label. Any other cause
			// code is shown as formatted.
			entity.add("Unknown".equals(call.getValue().get(0).getCauseCodeWithFormat())
					? bundle.getString("Unknown")
					: call.getValue().get(0).getCauseCodeWithFormat());
			entity.add(String.valueOf(call.getValue().get(0).getIncomingTotalLegs()));
			// Percentage cells follow the same rule as the grand totals: count divided by the
			// matching denominator times 100, or "0" when that denominator is zero.
			entity.add(incomingTotalLegsRemoved == 0 ? "0"
					: Formatter.formatFloatingPointPercentage(String.valueOf(
							call.getValue().get(0).getIncomingTotalLegs() / (double) incomingTotalLegsRemoved * 100),
							request.getDigitsAfterFloatPoint()) + "%");
			entity.add(String.valueOf(call.getValue().get(0).getOutgoingTotalLegs()));
			entity.add(outgoingTotalLegsRemoved == 0 ? "0"
					: Formatter.formatFloatingPointPercentage(String.valueOf(
							call.getValue().get(0).getOutgoingTotalLegs() / (double) outgoingTotalLegsRemoved * 100),
							request.getDigitsAfterFloatPoint()) + "%");
			entity.add(String.valueOf(call.getValue().get(0).getInternalTotalLegs()));
			entity.add(internalTotalLegsRemoved == 0 ? "0"
					: Formatter.formatFloatingPointPercentage(String.valueOf(
							call.getValue().get(0).getInternalTotalLegs() / (double) internalTotalLegsRemoved * 100),
							request.getDigitsAfterFloatPoint()) + "%");
			entity.add(String.valueOf(call.getValue().get(0).getTotalLegs()));
			entity.add(totalLegsRemoved == 0 ? "0"
					: Formatter.formatFloatingPointPercentage(String
							.valueOf(call.getValue().get(0).getTotalLegs() / (double) totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");
			data.add(entity);

			// Each row's action carries a cause_code filter with except "0" and one {text, value}
			// entry. The target report can then open the calls for that cause code.
			Map<String, Object> cCodeMap = new HashMap<>();
			Map<String, String> cCode = new HashMap<>();
			List<Object> list = new ArrayList<>();
			cCode.put("text", call.getValue().get(0).getCauseCodeWithFormat());
			cCode.put("value", String.valueOf(call.getValue().get(0).getCauseCodeID()));
			list.add(cCode);
			Map<String, Object> causeCode = new HashMap<>();
			causeCode.put("except", "0");
			causeCode.put("cause_code", list);
			cCodeMap.put("cause_code", causeCode);
			// A null entry is added when the cause code id is missing. This keeps actionValues
			// aligned by index with the data rows.
			actionValues.add(Objects.nonNull(call.getValue().get(0).getCauseCodeID()) ? cCodeMap : null);

			ArrayList<Object> entityDetail = new ArrayList<>();
			// Detail rows are sorted on the same column and direction as the main grid.
			List<CompanyCauseCodeReportEntity> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());
			for (int j = 0; j < callEntity.size(); j++) {
				ArrayList<String> detail = new ArrayList<>();
				if (Objects.isNull(callEntity.get(j).getEntityName())) {
					detail.add("-");
				} else if (callEntity.get(j).getEntityName().equals("DIGER")) {
					detail.add(bundle.getString("Other") + " (" + (callEntity.get(j).getTotalCauseCode()
							- (Objects.nonNull(request.getRow()) ? request.getRow() : 4))
							+ ")");
				} else {
					detail.add(callEntity.get(j).getEntityName());
				}

				// A null count becomes "0" in both its count cell and its percentage cell, so
				// every detail row keeps nine cells.
				detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount())
						? callEntity.get(j).getIncomingTotalLegCount().toString()
						: "0");
				detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount())
						? incomingTotalLegsRemoved == 0 ? "0"
								: Formatter.formatFloatingPointPercentage(
										String.valueOf(
												callEntity.get(j).getIncomingTotalLegCount() / (double) incomingTotalLegsRemoved * 100),request.getDigitsAfterFloatPoint())
										+ "%"
						: "0");
				detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount())
						? callEntity.get(j).getOutgoingTotalLegCount().toString()
						: "0");
				detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount())
						? outgoingTotalLegsRemoved == 0 ? "0"
								: Formatter.formatFloatingPointPercentage(
										String.valueOf(
												callEntity.get(j).getOutgoingTotalLegCount() / (double) outgoingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint())
										+ "%"
						: "0");
				detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount())
						? callEntity.get(j).getInternalTotalLegCount().toString()
						: "0");
				detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount())
						? internalTotalLegsRemoved == 0 ? "0"
								: Formatter.formatFloatingPointPercentage(
										String.valueOf(
												callEntity.get(j).getInternalTotalLegCount() / (double) internalTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint())
										+ "%"
						: "0");
				detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount())
						? callEntity.get(j).getTotalLegCount().toString()
						: "0");
				detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount()) ? totalLegsRemoved == 0 ? "0"
						: Formatter.formatFloatingPointPercentage(String.valueOf(
								callEntity.get(j).getTotalLegCount() / (double) totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%"
						: "0");

				entityDetail.add(detail);
			}
			details.add(entityDetail);
		}
		ArrayList<Boolean> visibility = new ArrayList<>();
		for (int i = 0; i < headers.size(); i++) {
			// Headers equal to "-" are always hidden. The others read their flag from
			// columnVisibility, keyed by column index as a string.
			if (headers.get(i).equals("-")) {
				visibility.add(false);
			} else {
				visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
			}
		}

		ActionRouteDetail routeDetail = new ActionRouteDetail();
		routeDetail.setAction("redirect");
		routeDetail.setTarget("call-details-report-all");
		// The redirect goes to the call-details report, and its column comes from the user's saved
		// order-column option for this report, defaulting to 0.
		routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-cause-code-list-Company", 0));
		routeDetail.setValues(actionValues);
		actions.add(routeDetail);

		Map<String, Object> charts = new HashMap<>();
		// Charts are built only for on-screen reports, and only when showGraph is exactly 1.
		if (!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
			final BarReportResponse b = this.iReportGridBarService.getBarChart(request,user,"company");
			// The status pie chart is requested only when sorting by column 0 or 9. Otherwise rep
			// and gridStatusPieChart stay null and only the grid pie chart goes into the list.
			final List<BarChartReportEntity> rep = (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) ?
				this.iCompanyCauseCodeBarRepository.getStatusPieChart(request, "company") : null;
			final Map<String, Object> gridPieChart = this.iReportGridBarService.getPieChart(b,bundle);
			final Map<String, Object> gridStatusPieChart = (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) ?
					this.iReportGridBarService.getPieChartStatus(rep, bundle) : null;
			final List<Object> pieChartList = new ArrayList<>();
			pieChartList.add(gridPieChart);
			if(request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) {
				pieChartList.add(gridStatusPieChart);
			}
			charts.put("pieChart", pieChartList);
			charts.put("barChart", b);
		}

		// An empty grid, or no charts, sends an empty list instead of the chart map.
		result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList<>());
		result.setReportTitle("Cause_Code_Company_call");
		result.setData(data);
		result.setHeaders(headers);
		result.setActions(actions);
		result.setDraw(0);
		result.setReportId("grid-cause-code-list-Company");
		result.setFixedColumnsLeft(1);
		result.setVisibility(visibility);
		// Row details are attached unless row is exactly 0. A page with no groups sets them to
		// null instead of an empty list.
		if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
			result.setRowDetail(details.size() > 0 ? details : null);
		}

		// The " | " suffix joins the start date to the end date when the two are displayed
		// together.
		result.setStartDate(
				ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
		result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
		return result;

	}

	/**
	 * Returns the group's rows sorted for the detail table, with any "DIGER" row moved to the end.
	 * Columns outside 0–8 match no case, so the new empty list is returned and that group shows no
	 * detail rows.
	 */
	private List<CompanyCauseCodeReportEntity> orderDetails(Entry<Object, List<CompanyCauseCodeReportEntity>> entry, Integer orderColumn, String orderKey) {

		List<CompanyCauseCodeReportEntity> result = new ArrayList<>();

			switch(orderColumn) {
				case 0:
					if("desc".equalsIgnoreCase(orderKey)) {
						// Column 0 sorts the group's own list in place by the entity's natural
						// ordering, and result then points at that same list. The later DIGER move
						// therefore also changes the grouped list.
						Collections.sort(entry.getValue(), Collections.reverseOrder());
					} else {
						Collections.sort(entry.getValue());
					}

					result = entry.getValue();
					break;
				case 1:
				case 2:
					if("desc".equalsIgnoreCase(orderKey)) {

						// Ascending order puts null counts first; the reversed comparator used for
						// "desc" puts them last. The sort direction is matched ignoring case here,
						// while the main grid's sort requires exactly "desc".
						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
								.collect(Collectors.toList());
					} else {
						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
								.collect(Collectors.toList());
					}

					break;
				case 3:
				case 4:
					if("desc".equalsIgnoreCase(orderKey)) {

						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
								.collect(Collectors.toList());
					} else {
						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
								.collect(Collectors.toList());
					}

					break;
				case 5:
				case 6:
					if("desc".equalsIgnoreCase(orderKey)) {

						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
								.collect(Collectors.toList());
					} else {
						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
								.collect(Collectors.toList());
					}

					break;
				case 7:
				case 8:
					if("desc".equalsIgnoreCase(orderKey)) {

						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
								.collect(Collectors.toList());
					} else {
						result = entry.getValue().stream()
								.sorted(Comparator.comparing(CompanyCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
								.collect(Collectors.toList());
					}

					break;

			}
			// the "other" group always goes to the end
			for (int i = 0; i < result.size(); i++) {
				// Appending the DIGER reference and then removing index i keeps the list size
				// unchanged. The element that followed shifts into index i, so the loop does not
				// examine it.
				if ("DIGER".equals(result.get(i).getEntityName())) {
					result.add(result.get(i));
					result.remove(i);

				}
			}

		return result;
	}

	/**
	 * Applies each value filter in turn, removing entries in place, so an entry must pass every
	 * filter to remain. Odd ids check a raw count range; even ids check a percentage of the
	 * matching overallTotal slot. Min and max are inclusive. Bounds that do not parse as numbers
	 * throw NumberFormatException to the caller.
	 */
	private List<Entry<Object, List<CompanyCauseCodeReportEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> listOfEntries, List<Long> overallTotal) {

		if(request.getValueFilters() != null){
			for(int i = 0; i < request.getValueFilters().size(); i++) {
				// Id 1 keeps groups whose incoming legs fall between min and max. For example,
				// with min "5" and max "50", 60 legs is removed and 50 is kept.
				if(request.getValueFilters().get(i).getId() == 1) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();
						if(tmp.getValue().get(0).getIncomingTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
								tmp.getValue().get(0).getIncomingTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				} else if(request.getValueFilters().get(i).getId() == 2) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();
						// Id 2 compares incoming legs as a percentage of overallTotal index 0. For
						// example, 30 of 120 is 25%, which is kept for min 10 and max 50. A zero
						// denominator gives NaN (for 0/0), which fails both comparisons and is
						// kept, or Infinity, which exceeds any max.
						if(((double)tmp.getValue().get(0).getIncomingTotalLegs()/overallTotal.get(0).longValue()*100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) ||
								((double)tmp.getValue().get(0).getIncomingTotalLegs()/overallTotal.get(0).longValue()*100) < Double.parseDouble(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				} else if(request.getValueFilters().get(i).getId() == 3) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();
						if(tmp.getValue().get(0).getOutgoingTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
								tmp.getValue().get(0).getOutgoingTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				} else if(request.getValueFilters().get(i).getId() == 4) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();
						// Id 4 uses index 2, the outgoing slot, following the incoming, internal,
						// outgoing, total order of overallTotal.
						if(((double)tmp.getValue().get(0).getOutgoingTotalLegs()/overallTotal.get(2).longValue()*100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) ||
								((double)tmp.getValue().get(0).getOutgoingTotalLegs()/overallTotal.get(2).longValue()*100) < Double.parseDouble(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				} else if(request.getValueFilters().get(i).getId() == 5) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();

						if(tmp.getValue().get(0).getInternalTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
								tmp.getValue().get(0).getInternalTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				} else if(request.getValueFilters().get(i).getId() == 6) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();
						// Id 6 uses index 1, the internal slot of overallTotal.
						if(((double)tmp.getValue().get(0).getInternalTotalLegs()/overallTotal.get(1).longValue()*100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) ||
								((double)tmp.getValue().get(0).getInternalTotalLegs()/overallTotal.get(1).longValue()*100) < Double.parseDouble(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				} else if(request.getValueFilters().get(i).getId() == 7) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();
						if(tmp.getValue().get(0).getTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
								tmp.getValue().get(0).getTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				} else if(request.getValueFilters().get(i).getId() == 8) {

					Iterator<Map.Entry<Object, List<CompanyCauseCodeReportEntity>>> it = listOfEntries.iterator();
					while(it.hasNext()) {
						Entry<Object, List<CompanyCauseCodeReportEntity>> tmp = it.next();
						// Id 8 uses index 3, the overall total-legs denominator.
						if(((double)tmp.getValue().get(0).getTotalLegs()/overallTotal.get(3).longValue()*100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) ||
								((double)tmp.getValue().get(0).getTotalLegs()/overallTotal.get(3).longValue()*100) < Double.parseDouble(request.getValueFilters().get(i).getMin())){
							it.remove();
						}
					}

				}
			}
		}

		// This is the same list object that was passed in, now shortened by any filters that
		// matched.
		return listOfEntries;
	}

	/**
	 * Maps export columns 1–8 to alternating integer and percentage cell formats, matching the
	 * count/percentage pairs of the grid. Column 0, the cause code text, gets no entry. The
	 * request argument is not read.
	 */
	@Override
	public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
		HashMap<Integer, Integer> excelFormat = new HashMap<>();
		excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(2, ExportCellFormatEnums.PERCENTAGE.getValue());
		excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
		excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(6, ExportCellFormatEnums.PERCENTAGE.getValue());
		excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());
		return excelFormat;
	}

	/**
	 * Spring uses this constructor to inject each collaborator. Each field is assigned once here
	 * and is not reassigned anywhere in the class.
	 */
	public CompanyCauseCodeReportService(final ICompanyCauseCodeReportRepository companyRepository,
			final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService,
			final IUpdateCallTablesService updateCallTablesService, final ICauseCodeRepository causeCodeRepository,
			final CauseCodeReportUtility causeCodeReportUtility, final IReportGridBarService iReportGridBarService,
			final ICompanyCauseCodeBarRepository iCompanyCauseCodeBarRepository) {
		super();
		this.companyRepository = companyRepository;
		this.headerUtility = headerUtility;
		this.reportOptionsService = reportOptionsService;
		this.updateCallTablesService = updateCallTablesService;
		this.causeCodeRepository = causeCodeRepository;
		this.causeCodeReportUtility = causeCodeReportUtility;
		this.iReportGridBarService = iReportGridBarService;
		this.iCompanyCauseCodeBarRepository = iCompanyCauseCodeBarRepository;
	}

}
