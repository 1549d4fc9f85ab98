/*
 * Builds the department call list report grouped by country. It loads country cost rows from the
 * repository, groups them by country name, drops groups outside the request's value ranges, sorts
 * the countries by the chosen column and pages them into grid rows with per-country detail lines.
 * Each country's summed figures are read from the first row of its group, while every row of the
 * group becomes one detail line. Grand totals cover all filtered countries and page totals cover
 * only the returned rows; both are left out when a top limit is set. getExcelColumnFormat gives
 * the matching export cell formats.
 */
package com.evberex.communicationsuite.services.reports.grid.country;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryDepartmentRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryDepertmentService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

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

/**
 * Spring bean whose four collaborators are set only in the constructor and are then shared by
 * every call.
 */
@Service
public class CountryDepartmentService implements ICountryDepertmentService {

	/**
	 * Key under which column visibility, header defaults and column order are stored; it is also
	 * returned as the report id.
	 */
	private static final String REPORT_NAME = "country-call-list-department";

	private ICountryDepartmentRepository  countryDepartmentRepository;

	private IReportOptionsService reportOptionsService;
	
	private HeaderUtility headerUtility;

	private IUpdateCallTablesService updateCallTablesService;

	/**
	 * Steps run in a fixed order: headers and visibility, daily table update, query, filter, sort,
	 * grand totals, paging, detail rows, page totals, then the response fields.
	 */
	@Override
	public ReportResponse getDepartmentListData(CallListReportRequest request) {
		ReportResponse result = new ReportResponse();
		// These accumulate over every filtered country and feed the "Overall_total" row.
		long totalDuration = 0;
		long totalCallCount = 0;
		long totalLegCount = 0;
		long totalUnansweredCount = 0;
		double totalCost = 0;

		// These accumulate over the current page only and feed the "Total" row.
		long sumTotalDuration = 0;
		long sumTotalCount = 0;
		long sumTotalLegCount = 0;
		long sumTotalUnansweredCount = 0;
		double sumTotalCost = 0;

		User userInfo = ContextManager.get().getUser();

		// The bundle follows the user's locale and localizes the headers, total labels, the
		// "Other" label and the title.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));
		ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COUNTRY_HEADER_NAMES,
				resourceBundle, request.getDurationType());

		headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), REPORT_NAME);

		// Read from the where-clause builder and used both by the daily update and to hide the
		// call count column.
		Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();

		JSONObject columnVisibility;
		// A saved setting whose entry count differs from the header count is treated as stale; the
		// thrown exception, like any failure of the lookup, falls back to defaults sized to the
		// headers.
		try {
			columnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
			if (columnVisibility.length() != headers.size())
				throw new Exception();
		} catch (Exception e) {
			columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
		}

		// The daily call table update is skipped only for the "vcr" login type; the match ignores
		// case.
		if(!ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) {
			updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, resourceBundle);

		}

		// Runs before the repository query and before start and length are read for paging, so
		// both see the request as this helper leaves it.
		ReportHelper.setLengthWithTopParameter(request);

		ArrayList<Object> details = new ArrayList<Object>();
		ArrayList<CountryCustomCost> values = this.countryDepartmentRepository.getTopIntDepartmentCosts(request);

		ArrayList<Map<String, Object>> actionValues = new ArrayList<Map<String, Object>>();
		ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();

		// groupingBy yields a map with no defined order, so the sort below alone decides row
		// order.
		Map<Object, List<CountryCustomCost>> entityListGrouped = values.stream()
				.collect(Collectors.groupingBy(w -> w.getCountryName()));

		Set<Entry<Object, List<CountryCustomCost>>> entries = entityListGrouped.entrySet();

		// Column 0 compares country names with a Turkish-locale Collator; columns 1 to 4 compare
		// the first row's sums, and any other index compares cost. For example, order index 6
		// sorts by sum cost.
		Comparator<Entry<Object, List<CountryCustomCost>>> valueComparator = (e1, e2) -> {
			Double v1 = null, v2 = null;

			if (request.getOrderColumnIndex() == 0)
				return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(),
						e2.getKey().toString());
			if (request.getOrderColumnIndex() == 1)
			{
				// Each sum is turned into text and parsed as a Double so every column goes through
				// the same compareTo.
				v1 = Double.valueOf(e1.getValue().get(0).getSumCallCount() + "");
				v2 = Double.valueOf(e2.getValue().get(0).getSumCallCount() + "");
			} else if (request.getOrderColumnIndex() == 2)
			{
				v1 = Double.valueOf(e1.getValue().get(0).getSumCallLegCount() + "");
				v2 = Double.valueOf(e2.getValue().get(0).getSumCallLegCount() + "");
			} else if (request.getOrderColumnIndex() == 3)
			{
				v1 = Double.valueOf(e1.getValue().get(0).getSumUnansweredCallsCount() + "");
				v2 = Double.valueOf(e2.getValue().get(0).getSumUnansweredCallsCount() + "");
			} else if (request.getOrderColumnIndex() == 4) {
				v1 = Double.valueOf(e1.getValue().get(0).getSumDuration() + "");
				v2 = Double.valueOf(e2.getValue().get(0).getSumDuration() + "");
			} else {
				v1 = Double.valueOf(e1.getValue().get(0).getSumCost() + "");
				v2 = Double.valueOf(e2.getValue().get(0).getSumCost() + "");
			}
			return v1.compareTo(v2);
		};

		List<Entry<Object, List<CountryCustomCost>>> listOfEntries = new ArrayList<Entry<Object, List<CountryCustomCost>>>(
				entries);

		// Filtering runs before sorting, totals and paging, so removed countries affect neither
		// the grand totals nor the record counts.
		listOfEntries = applyValueFilters(request, listOfEntries);

		// Only the exact lowercase "desc" reverses the order; null or any other keyword sorts
		// ascending.
		if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc"))
			Collections.sort(listOfEntries, valueComparator.reversed());
		else
			Collections.sort(listOfEntries, valueComparator);

		// A LinkedHashMap keeps the sorted order, and the array copy below makes the entries
		// reachable by index for paging.
		LinkedHashMap<Object, List<CountryCustomCost>> sortedByValue = new LinkedHashMap<Object, List<CountryCustomCost>>(
				listOfEntries.size());

		for (Entry<Object, List<CountryCustomCost>> entry : listOfEntries) {
			sortedByValue.put(entry.getKey(), entry.getValue());
		}

		List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

		Integer endIndex = 0;

		// The end is clipped to the list size. For example, start 20 and length 10 give end 25 for
		// 25 countries and end 30 for 40 countries.
		if ((request.getStart() + request.getLength()) > valuesAsArray.size())
			endIndex = valuesAsArray.size();
		else
			endIndex = request.getLength() + request.getStart();

		Entry call;
		// Runs over every filtered country, not just the page, so the grand totals do not change
		// with paging.
		for (int i = 0; i < valuesAsArray.size(); i++) {
			call = (Entry) valuesAsArray.get(i);
			totalDuration += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumDuration();
			totalCallCount += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCallCount();
			totalLegCount += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCallLegCount();
			totalUnansweredCount += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumUnansweredCallsCount();
			totalCost += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCost();
		}

		ArrayList<String> grandTotals = new ArrayList<String>();
		ArrayList<Boolean> visibility = new ArrayList<Boolean>();

		// These overrides work on the loaded visibility object keyed by column index text:
		// internal calls hide columns 1, 5 and 6, a direction other than 1 hides 5, direction 0
		// hides 6, and a hidden call count hides 1.
		if (request.isShowInternalCalls())
			columnVisibility.put("1", false);
		if (request.getDirection() != 1 || request.isShowInternalCalls())
			columnVisibility.put("5", false);
		if (request.isShowInternalCalls() ||request.getDirection() == 0)
			columnVisibility.put("6", false);
		if (isCallCountHide)
			columnVisibility.put("1", false);

		for (int i = 0; i < headers.size(); i++) {
			// A "-" header is always hidden, whatever its stored visibility.
			if (headers.get(i).equals("-"))
				visibility.add(false);
			else
				visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
			// Grand totals line up with the header positions: label, counts, formatted duration,
			// formatted cost, and blanks for any further columns.
			if (i == 0)
				grandTotals.add(resourceBundle.getString("Overall_total"));
			else if (i == 1)
				grandTotals.add(String.valueOf(totalCallCount));
			else if (i == 2)
				grandTotals.add(String.valueOf(totalLegCount));
			else if (i == 3)
				grandTotals.add(String.valueOf(totalUnansweredCount));
			else if (i == 4)
				grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(),
						request.getDigitsAfterFloatPoint()));
			else if (i == 5)
				grandTotals.add(Formatter.formatFloatingPoint(Double.toString(totalCost),
						request.getDigitsAfterFloatPoint()));
			else
				grandTotals.add("");
		}

		// The record count is the filtered country count passed through the helper together with
		// the top value.
		Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())),
				request.getTop());

		result.setRecordsFiltered(count);
		result.setRecordsTotal(count);
		// With a top value set, grand totals are sent as null.
		result.setGrandTotals(request.getTop() == null ? grandTotals : null);

		// A zero length returns only the counts and grand totals, without rows, headers or
		// visibility.
		if (request.getLength() == 0)
			return result;

		// Index i runs from start up to the clipped end, so a start beyond the list size builds no
		// rows.
		for (int i = request.getStart(); i < endIndex; i++) {

			call = (Entry) valuesAsArray.get(i);

			ArrayList<String> entity = new ArrayList();

			// Each row holds seven cells in header order: country name, call count, leg count,
			// unanswered count, duration, cost and a chart icon link.
			entity.add(call.getKey().toString());
			entity.add(String.valueOf(((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCallCount()));
			entity.add(String.valueOf(((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCallLegCount()));
			entity.add(String
					.valueOf(((CountryCustomCost) ((List) call.getValue()).get(0)).getSumUnansweredCallsCount()));
			entity.add(DateTimeUtility.setDurationOfReports(
					((CountryCustomCost) ((List) call.getValue()).get(0)).getSumDuration(), request.getDurationType(),
					request.getDigitsAfterFloatPoint()));
			entity.add(Formatter.formatFloatingPoint(
					Double.toString(((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCost()),
					request.getDigitsAfterFloatPoint()));
			entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

			list.add(entity);

			// actionValues stays parallel to the data rows: entry n holds the first row's id under
			// "country" for row n.
			ArrayList<Object> country = new ArrayList<>();
			Map<String, Object> countryAction = new HashMap<String, Object>();

			country.add(((CountryCustomCost) ((List) call.getValue()).get(0)).getId());
			countryAction.put("country", country);

			actionValues.add(countryAction);

			// Page totals sum the same first-row figures as the row cells, but only for the
			// countries shown on this page.
			sumTotalDuration += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumDuration();
			sumTotalCount += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCallCount();
			sumTotalLegCount += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCallLegCount();
			sumTotalUnansweredCount += ((CountryCustomCost) ((List) call.getValue()).get(0))
					.getSumUnansweredCallsCount();
			sumTotalCost += ((CountryCustomCost) ((List) call.getValue()).get(0)).getSumCost();

			ArrayList<Object> entityDetail = new ArrayList<Object>();

			// The row count defaults to 5 when the request gives none.
			Integer rowCount = request.getRow() == null ? 5 : request.getRow();
			// Gives the number of companies folded into the "Other" line. For example, a distinct
			// company count of 12 with 5 rows gives 12 - 5 + 1 = 8, shown as "Other (8)".
			Integer othersCount = ((CountryCustomCost) ((List) call.getValue()).get(0)).getDistinctCompanyCount()
					.intValue() - rowCount.intValue() + 1;

			// Detail lines use the same column and direction as the country list, with the "DIGER"
			// row moved last.
			List<CountryCustomCost> callEntity = orderDetails(call, request.getOrderColumnIndex(),
					request.getOrderSortKeyword());
			for (int j = 0; j < callEntity.size(); j++) {
				ArrayList<Object> detail = new ArrayList<Object>();
				// The "DIGER" name is replaced by the localized "Other" label plus the folded
				// count; every other name is shown as stored.
				detail.add(callEntity.get(j).getName().equals("DIGER")
						? resourceBundle.getString("Other") + " (" + othersCount + ")" : callEntity.get(j).getName());
				detail.add(String.valueOf(callEntity.get(j).getCallCount()));
				detail.add(String.valueOf(callEntity.get(j).getCallLegCount()));
				detail.add(String.valueOf(callEntity.get(j).getUnansweredCallsCount()));
				detail.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getDuration(),
						request.getDurationType(), request.getDigitsAfterFloatPoint()));
				detail.add(Formatter.formatFloatingPoint(Double.toString(callEntity.get(j).getCost()),
						request.getDigitsAfterFloatPoint()));
				// Detail lines leave the chart cell empty, so only country rows carry the link.
				detail.add("");

				entityDetail.add(detail);
			}

			details.add(entityDetail);

		}

		// Same layout as the grand totals, but built from the page sums and labelled "Total".
		ArrayList<String> totals = new ArrayList<String>();
		for (int i = 0; i < headers.size(); i++) {
			if (i == 0)
				totals.add(resourceBundle.getString("Total"));
			else if (i == 1)
				totals.add(String.valueOf(sumTotalCount));
			else if (i == 2)
				totals.add(String.valueOf(sumTotalLegCount));
			else if (i == 3)
				totals.add(String.valueOf(sumTotalUnansweredCount));
			else if (i == 4)
				totals.add(DateTimeUtility.setDurationOfReports(sumTotalDuration, request.getDurationType(),
						request.getDigitsAfterFloatPoint()));
			else if (i == 5)
				totals.add(Formatter.formatFloatingPoint(Double.toString(sumTotalCost),
						request.getDigitsAfterFloatPoint()));
			else
				totals.add("");
		}

		// Both actions share the same per-row values; column 0 redirects to the call details
		// report, and the chart icon in column 6 redirects to the outgoing country dashboard.
		ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();
		ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
		actionRouteDetail.setValues(actionValues);
		actionRouteDetail.setAction("redirect");
		actionRouteDetail.setTarget("call-details-report-all");
		actionRouteDetail.setColumn(0);

		actions.add(actionRouteDetail);

		actionRouteDetail = new ActionRouteDetail();
		actionRouteDetail.setValues(actionValues);
		actionRouteDetail.setAction("redirect-country");
		actionRouteDetail.setTarget("dashboard-outgoing-country");
		actionRouteDetail.setColumn(6);

		actions.add(actionRouteDetail);

		result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listintdepartment_List"));
		result.setData(list);
		result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
		result.setVisibility(visibility);
		result.setReportId(REPORT_NAME);
		result.setDraw(0);
		result.setActions(actions);
		// Only the country name column is pinned on the left.
		result.setFixedColumnsLeft(1);
		result.setFixedColumnsRight(0);
		result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());

		// The start date carries a " | " suffix so it reads as a range next to the end date.
		result.setStartDate(
				ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
		result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));

		// Detail rows are attached when row is null or non-zero; a row value of 0 leaves them out.
		if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || request.getRow() == null)
			result.setRowDetail(details);
		// With a top value set, page totals are sent as null, as the grand totals are.
		result.setTotals(request.getTop() == null ? totals : null);

		return result;
	}

	/**
	 * Sorts one country's detail entries by the requested column, 0-5. Any other index sorts by
	 * cost, like the country list. A null orderColumn fails on unboxing in the switch.
	 */
	private List<CountryCustomCost> orderDetails(Entry entry, Integer orderColumn, String orderKey) {
		List<CountryCustomCost> result = new ArrayList<CountryCustomCost>();

		switch (orderColumn) {
		case 0:
			if ("desc".equalsIgnoreCase(orderKey))

				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getName).reversed())
						.collect(Collectors.toList());
			else
				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getName)).collect(Collectors.toList());
			break;
		case 1:
			if ("desc".equalsIgnoreCase(orderKey))

				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallCount).reversed())
						.collect(Collectors.toList());
			else
				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallCount)).collect(Collectors.toList());
			break;
		case 2:
			if ("desc".equalsIgnoreCase(orderKey))

				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallLegCount).reversed())
						.collect(Collectors.toList());
			else
				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallLegCount)).collect(Collectors.toList());
			break;
		case 3:
			if ("desc".equalsIgnoreCase(orderKey))

				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount).reversed())
						.collect(Collectors.toList());
			else
				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount))
						.collect(Collectors.toList());
			break;
		case 4:
			if ("desc".equalsIgnoreCase(orderKey))

				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getDuration).reversed())
						.collect(Collectors.toList());
			else
				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getDuration)).collect(Collectors.toList());
			break;
		case 5:
		default:
			if ("desc".equalsIgnoreCase(orderKey))

				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCost).reversed())
						.collect(Collectors.toList());
			else
				result = (List) ((List) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCost)).collect(Collectors.toList());
			break;
		}
		// move the "DIGER" (others) row to the end
		for (int i = 0; i < result.size(); i++) {
			if (result.get(i).getName().equals("DIGER")) {
				result.add(result.get(i));
				result.remove(i);
			}
		}
		return result;
	}

	/**
	 * Applies each value filter in turn, so several filters combine as AND. Ids 1 to 4 keep
	 * countries whose call count, leg count, unanswered count or duration lies within the
	 * inclusive integer range [min, max], and id 5 does the same for cost as a double. Any other
	 * id is ignored. The list passed in is changed in place through its iterator and then
	 * returned. Bounds that do not parse make parseInt or parseDouble throw NumberFormatException.
	 */
	private List<Entry<Object, List<CountryCustomCost>>> applyValueFilters(CallListReportRequest request,
			List<Entry<Object, List<CountryCustomCost>>> listOfEntries) {

		if (request.getValueFilters() != null) {

			for (int i = 0; i < request.getValueFilters().size(); i++) {
				// A null list of value filters skips filtering, and an empty list removes nothing.
				if (request.getValueFilters().get(i).getId() == 1) {
					Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<CountryCustomCost>> tmp = it.next();
						if (tmp.getValue().get(0).getSumCallCount() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax())

								&& tmp.getValue().get(0).getSumCallCount() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())) {
							continue;
						} else {
							it.remove();
						}

					}
				} else if (request.getValueFilters().get(i).getId() == 2) {
					Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<CountryCustomCost>> tmp = it.next();
						if (tmp.getValue().get(0).getSumCallLegCount() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax())

								&& tmp.getValue().get(0).getSumCallLegCount() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())) {
							continue;
						} else {
							it.remove();
						}

					}
				} else if (request.getValueFilters().get(i).getId() == 3) {
					Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<CountryCustomCost>> tmp = it.next();
						if (tmp.getValue().get(0).getSumUnansweredCallsCount() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax())

								&& tmp.getValue().get(0).getSumUnansweredCallsCount() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())) {
							continue;
						} else {
							it.remove();
						}

					}
				} else if (request.getValueFilters().get(i).getId() == 4) {
					Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<CountryCustomCost>> tmp = it.next();
						if (tmp.getValue().get(0).getSumDuration() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax())

								&& tmp.getValue().get(0).getSumDuration() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())) {
							continue;
						} else {
							it.remove();
						}

					}

				} else if (request.getValueFilters().get(i).getId() == 5) {
					Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<CountryCustomCost>> tmp = it.next();
						// The negated out-of-range test keeps the same inclusive bounds as the
						// integer filters. For example, min 1.5 and max 3 keep a cost of 3.0 and
						// remove 3.01.
						if (!(tmp.getValue().get(0).getSumCost() > Double
								.parseDouble(request.getValueFilters().get(i).getMax())

								|| tmp.getValue().get(0).getSumCost() < Double
										.parseDouble(request.getValueFilters().get(i).getMin()))) {
							continue;
						} else {
							it.remove();
						}

					}
				}

			}
		}

		return listOfEntries;
	}

	/**
	 * Maps grid column index to an export cell format; column 0, the country name, and the chart
	 * column get no entry.
	 */
	@Override
	public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {

		HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();

		excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());

		// Duration type 2 gives a float format and type 3 a seconds-to-HH:MM:SS format; any other
		// type, or null, gives an integer format.
		if (Objects.nonNull(request.getDurationType())) {
			if (request.getDurationType().equals(2))
				excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
			else if (request.getDurationType().equals(3))
				excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
			else
				excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
		} else
			excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());

		excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());

		return excelFormat;
	}

	/**
	 * Constructor injection; as the only constructor it is the one Spring uses to supply the four
	 * collaborators.
	 */
	public CountryDepartmentService(final ICountryDepartmentRepository countryDepartmentRepository,final IReportOptionsService reportOptionsService,
			final HeaderUtility headerUtility,final IUpdateCallTablesService updateCallTablesService) {
		this.countryDepartmentRepository = countryDepartmentRepository;
		this.reportOptionsService = reportOptionsService;
		this.headerUtility = headerUtility;
		this.updateCallTablesService = updateCallTablesService;

	}

}
