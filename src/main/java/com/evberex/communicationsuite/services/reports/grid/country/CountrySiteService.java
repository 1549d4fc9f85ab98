/*
 * Builds the country/site call-list grid, where each country row carries summed call, leg,
 * unanswered, duration and cost figures plus its own detail rows. getSiteListData reads flat cost
 * rows from the repository and groups them by country name. It then filters the countries with
 * applyValueFilters, sorts them by the requested column and computes grand totals over every
 * remaining country. Next it slices one page, and each page row gets detail rows sorted by
 * orderDetails. Column visibility, headers and click actions are settled per request from the
 * user's stored options, and getExcelColumnFormat tells an export which cell format each numeric
 * column uses.
 */
package com.evberex.communicationsuite.services.reports.grid.country;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountrySiteRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountrySiteService;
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
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class CountrySiteService implements ICountrySiteService {

	/**
	 * Key used for header defaults, stored column visibility and column order, and also returned
	 * as the report id, so all these lookups must use the same string.
	 */
	private static final String REPORT_NAME = "country-call-list-site";

	/**
	 * Spring supplies all four collaborators through the constructor at the end of the class.
	 */
	private ICountrySiteRepository countrySiteRepository;
	private IReportOptionsService reportOptionsService;
	private HeaderUtility headerUtility;
	private IUpdateCallTablesService updateCallTablesService;

	/**
	 * Builds one page of the grid, but counts and grand totals are computed over every country
	 * that passes the value filters, not just the shown page.
	 */
	@Override
	public ReportResponse getSiteListData(CallListReportRequest request) {

		ReportResponse result = new ReportResponse();

		long totalDuration = 0;
		long totalCallCount = 0;
		long totalLegCount = 0;
		long totalUnansweredCount = 0;
		double totalCost = 0;
		long sumTotalDuration = 0;
		long sumTotalCount = 0;
		long sumTotalLegCount = 0;
		long sumTotalUnansweredCount = 0;
		double sumTotalCost = 0;

		User userInfo = ContextManager.get().getUser();
		// Labels, header names and the "Other" and "Total" texts all come from this bundle in the
		// user's locale.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));
		ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COUNTRY_HEADER_NAMES,
				resourceBundle, request.getDurationType());
		headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), REPORT_NAME);
		// Read once here and used twice: it is passed to the call table update and later forces
		// column 1 hidden.
		Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();

		JSONObject columnVisibility;
		try {
			// Stored visibility is only usable when it has exactly one entry per header; on a
			// mismatch or any lookup failure the default visibility for that header count is used
			// instead.
			columnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);

			if (columnVisibility.length() != headers.size()) {
				throw new Exception();
			}
		} catch (Exception e) {
			columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
		}
		// The call table update is skipped only when the login type is "vcr", compared
		// case-insensitively.
		if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
			updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false,
					resourceBundle);
		}

		// Runs before start and length are read for paging below, so the page window uses the
		// values left in the request afterwards.
		ReportHelper.setLengthWithTopParameter(request);

		ArrayList<Object> details = new ArrayList<Object>();
		// Each row is one detail line of a country, and the country-level sums are read only from
		// the first row of each group (get(0)) throughout this method.
		ArrayList<CountryCustomCost> values = countrySiteRepository.getTopIntSiteCosts(request);

        ArrayList<java.util.Map<String, Object>> actionValues = new ArrayList<java.util.Map<String, Object>>();

		ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
		// groupingBy gives no defined key order, so the entries are copied into a list and sorted
		// explicitly below.
		Map<Object, List<CountryCustomCost>> entityListGrouped = values.stream()
				.collect(Collectors.groupingBy(w -> w.getCountryName()));
		Set<java.util.Map.Entry<Object, List<CountryCustomCost>>> entries = entityListGrouped.entrySet();

		@SuppressWarnings("unchecked")
		Comparator<java.util.Map.Entry<Object, List<CountryCustomCost>>> valueComparator = (e1, e2) -> {
			Double v1 = null;
			Double v2 = null;
			if (request.getOrderColumnIndex() == 0) {
				// A new collator is obtained on every comparison, and it compares the key's
				// toString form.
				return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(),
						e2.getKey().toString());
			}

			if (request.getOrderColumnIndex() == 1) {
				// Concatenating with "" and parsing lets every sum, whatever its numeric type, be
				// compared as a Double.
				v1 = Double.valueOf(e1.getValue().get(0).getSumCallCount() + "");
				v2 = Double.valueOf(e2.getValue().get(0).getSumCallCount() + "");
			} else if (request.getOrderColumnIndex() == 2) {
				v1 = Double.valueOf(e1.getValue().get(0).getSumCallLegCount() + "");
				v2 = Double.valueOf(e2.getValue().get(0).getSumCallLegCount() + "");
			} else if (request.getOrderColumnIndex() == 3) {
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

		List<Map.Entry<Object, List<CountryCustomCost>>> listOfEntries = new ArrayList<>(entries);

		// Filtering happens before sorting and totalling, so filtered-out countries affect neither
		// the row count nor the grand totals.
		listOfEntries = applyValueFilters(request, listOfEntries);

		// Only the exact lowercase "desc" reverses the order; null or any other keyword sorts
		// ascending.
		if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
			Collections.sort(listOfEntries, valueComparator.reversed());
		} else {
			Collections.sort(listOfEntries, valueComparator);
		}

		// LinkedHashMap keeps the sorted insertion order; keys cannot collide because they are the
		// group keys.
		LinkedHashMap<Object, List<CountryCustomCost>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
		for (Map.Entry<Object, List<CountryCustomCost>> entry : listOfEntries) {
			sortedByValue.put(entry.getKey(), entry.getValue());
		}

		// Turned into a list so rows can be picked by position for paging.
		List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

		Integer endIndex;

		// Clamps the page end to the list size, e.g. start 20, length 10 and 25 countries give
		// endIndex 25 rather than 30.
		if (request.getStart() + request.getLength() > valuesAsArray.size())
			endIndex = valuesAsArray.size();
		else
			endIndex = request.getLength() + request.getStart();

		// Sums across all filtered countries, feeding the overall totals row.
		for (int i = 0; i < valuesAsArray.size(); i++) {
			@SuppressWarnings("unchecked")
			java.util.Map.Entry<Object, List<CountryCustomCost>> call = (Map.Entry<Object, List<CountryCustomCost>>) valuesAsArray
					.get(i);

			totalDuration += call.getValue().get(0).getSumDuration();
			totalCallCount += call.getValue().get(0).getSumCallCount();
			totalLegCount += call.getValue().get(0).getSumCallLegCount();
			totalUnansweredCount += call.getValue().get(0).getSumUnansweredCallsCount();
			totalCost += call.getValue().get(0).getSumCost();
		}

		ArrayList<String> grandTotals = new ArrayList<String>();
		ArrayList<Boolean> visibility = new ArrayList<Boolean>();

		// Internal-call mode hides columns 1, 5 and 6. Column 5 is also hidden for any direction
		// other than 1, and column 6 for direction 0. These overrides win over the stored
		// preference.
		if (request.isShowInternalCalls()) {
			columnVisibility.put("1", false);
		}
		if ((request.getDirection() != 1) || request.isShowInternalCalls()) {
			columnVisibility.put("5", false);
		}
		if (request.isShowInternalCalls() || request.getDirection() == 0) {
			columnVisibility.put("6", false);
		}
		if (isCallCountHide) {
			columnVisibility.put("1", false);
		}

		// Builds one visibility flag per header; a header literally "-" is always hidden whatever
		// the stored setting says.
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).equals("-")) {
				visibility.add(false);
			} else {
				visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
			}

			// Cells 0–5 follow the row layout (label, call, leg, unanswered, duration, cost), and
			// any further columns stay blank.
			if (i == 0) {
				grandTotals.add(resourceBundle.getString("Overall_total"));
			} else if (i == 1) {
				grandTotals.add(String.valueOf(totalCallCount));
			} else if (i == 2) {
				grandTotals.add(String.valueOf(totalLegCount));
			} else if (i == 3) {
				grandTotals.add(String.valueOf(totalUnansweredCount));
			} else if (i == 4) {
				grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
			} else if (i == 5) {
				grandTotals.add(Formatter.formatFloatingPoint(Double.toString(totalCost), request.getDigitsAfterFloatPoint()));
			} else {
				grandTotals.add("");
			}
		}

		// Both record counts are set to the same value, derived from the filtered country count
		// and the top parameter.
		Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())),
				request.getTop());
		
		result.setRecordsFiltered(count);
		result.setRecordsTotal(count);

		// With a top limit set, neither grand totals here nor page totals later are returned.
		result.setGrandTotals(request.getTop() == null ? grandTotals : null);

		// A zero-length request returns only counts and grand totals: no rows, headers,
		// visibility, actions or title.
		if (request.getLength() == 0) {
			return result;
		}

		// Visits only the page window [start, endIndex).
		for (int i = request.getStart(); i < endIndex; i++) {
			@SuppressWarnings("unchecked")
			java.util.Map.Entry<Object, List<CountryCustomCost>> call = (Map.Entry<Object, List<CountryCustomCost>>) valuesAsArray
					.get(i);
			ArrayList<String> entity = new ArrayList<String>();

			entity.add(call.getKey().toString());
			entity.add(String.valueOf(call.getValue().get(0).getSumCallCount()));
			entity.add(String.valueOf(call.getValue().get(0).getSumCallLegCount()));
			entity.add(String.valueOf(call.getValue().get(0).getSumUnansweredCallsCount()));
			entity.add(DateTimeUtility.setDurationOfReports(call.getValue().get(0).getSumDuration(),
					request.getDurationType(), request.getDigitsAfterFloatPoint()));
			entity.add(Formatter.formatFloatingPoint(Double.toString(call.getValue().get(0).getSumCost()), request.getDigitsAfterFloatPoint()));
			// Column 6 holds a chart icon, which the second action below targets.
			entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
			list.add(entity);

			// One entry per page row, in row order, so index i of actionValues matches row i of
			// the data; the value is the first detail row's id under "country".
			ArrayList<Object> country = new ArrayList<Object>();
            java.util.Map<String, Object> countryAction = new HashMap<String, Object>();
            country.add(call.getValue().get(0).getId());
            countryAction.put("country", country);
			actionValues.add(countryAction);

			// These page sums feed the "Total" row, separate from the overall totals computed
			// earlier.
			sumTotalDuration += call.getValue().get(0).getSumDuration();
			sumTotalCount += call.getValue().get(0).getSumCallCount();
			sumTotalLegCount += call.getValue().get(0).getSumCallLegCount();
			sumTotalUnansweredCount += call.getValue().get(0).getSumUnansweredCallsCount();
			sumTotalCost += call.getValue().get(0).getSumCost();

			ArrayList<Object> entityDetail = new ArrayList<Object>();
			// Without a row setting, 5 detail rows are assumed.
			Integer rowCount = request.getRow() == null ? 5 : request.getRow();
			// Example: 12 distinct companies with 5 rows shown leaves 12 - 5 + 1 = 8 companies
			// folded into the others row.
			Integer othersCount = call.getValue().get(0).getDistinctCompanyCount() - rowCount + 1;
			List<CountryCustomCost> callEntity = orderDetails(call, request.getOrderColumnIndex(),
					request.getOrderSortKeyword());
			for (int j = 0; j < callEntity.size(); j++) {
				ArrayList<Object> detail = new ArrayList<Object>();
				// A detail named "DIGER" is shown as the localized "Other" label with that count,
				// e.g. "Other (8)".
				detail.add(callEntity.get(j).getName().equals("DIGER") ? (resourceBundle.getString("Other") + " ("
						+ othersCount + ")") : callEntity.get(j).getName());
				detail.add(String.valueOf(callEntity.get(j).getCallCount()));
				detail.add(String.valueOf(callEntity.get(j).getCallLegCount()));
				detail.add(String.valueOf(callEntity.get(j).getUnansweredCallsCount()));
				detail.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
				detail.add(Formatter.formatFloatingPoint(Double.toString(callEntity.get(j).getCost()), request.getDigitsAfterFloatPoint()));
				// Blank seventh cell keeps detail rows the same width as country rows, which have
				// the icon column.
				detail.add("");
				entityDetail.add(detail);
			}
			details.add(entityDetail);
		}

		// Same column layout as the grand totals, but summed over the current page only.
		ArrayList<String> totals = new ArrayList<String>();
		for (int i = 0; i < headers.size(); i++) {
			if (i == 0) {
				totals.add(resourceBundle.getString("Total"));
			} else if (i == 1) {
				totals.add(String.valueOf(sumTotalCount));
			} else if (i == 2) {
				totals.add(String.valueOf(sumTotalLegCount));
			} else if (i == 3) {
				totals.add(String.valueOf(sumTotalUnansweredCount));
			} else if (i == 4) {
				totals.add(DateTimeUtility.setDurationOfReports(sumTotalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
			} else if (i == 5) {
				totals.add(Formatter.formatFloatingPoint(Double.toString(sumTotalCost), request.getDigitsAfterFloatPoint()));
			} else {
				totals.add("");
			}
		}

		// Both actions share the same actionValues list: clicking column 0 opens the call details
		// report, and clicking the icon column 6 opens the country dashboard.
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

		result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listintsite_List"));
		result.setData(list);
		result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
		result.setVisibility(visibility);
		result.setReportId(REPORT_NAME);
		result.setDraw(0);
		result.setActions(actions);
		result.setFixedColumnsLeft(1);
		result.setFixedColumnsRight(0);
		result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
		// The separator is appended to the start date so the two dates display together as a
		// range.
		result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
		result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));
		
		// The condition reduces to "row is null or non-zero"; only an explicit 0 suppresses the
		// detail rows.
		if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
			result.setRowDetail(details);
		}
		result.setTotals(request.getTop() == null ? totals : null);

		return result;
	}

	/**
	 * Sorts one country's detail rows by the same column and direction as the main grid. Here the
	 * direction keyword is compared case-insensitively. An orderColumn outside 0–5 sorts by cost,
	 * like the country list.
	 */
	private List<CountryCustomCost> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
		List<CountryCustomCost> result = new ArrayList<CountryCustomCost>();
		// Null becomes an empty string so the equalsIgnoreCase checks below cannot throw and the
		// sort falls back to ascending.
		orderKey = Objects.toString(orderKey, "");
		switch (orderColumn) {
		case 0:
			if (orderKey.equalsIgnoreCase("desc")) {
				// Names use plain String ordering here, not the Turkish collator used for country
				// names.
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getName).reversed())
						.collect(Collectors.toList());
			} else {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getName)).collect(Collectors.toList());
			}
			break;
		case 1:
			if (orderKey.equalsIgnoreCase("desc")) {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallCount).reversed())
						.collect(Collectors.toList());
			} else {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallCount)).collect(Collectors.toList());
			}
			break;
		case 2:
			if (orderKey.equalsIgnoreCase("desc")) {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallLegCount).reversed())
						.collect(Collectors.toList());
			} else {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCallLegCount)).collect(Collectors.toList());
			}
			break;
		case 3:
			if (orderKey.equalsIgnoreCase("desc")) {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount).reversed())
						.collect(Collectors.toList());
			} else {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount))
						.collect(Collectors.toList());
			}
			break;
		case 4:
			if (orderKey.equalsIgnoreCase("desc")) {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getDuration).reversed())
						.collect(Collectors.toList());
			} else {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getDuration)).collect(Collectors.toList());
			}
			break;
		case 5:
		default:
			if (orderKey.equalsIgnoreCase("desc")) {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCost).reversed())
						.collect(Collectors.toList());
			} else {
				result = ((List<CountryCustomCost>) entry.getValue()).stream()
						.sorted(Comparator.comparing(CountryCustomCost::getCost)).collect(Collectors.toList());
			}
			break;
		}

		// move the "DIGER" (others) row to the end of the list
		for (int i = 0; i < result.size(); i++) {
			if (result.get(i).getName().equals("DIGER")) {
				// Appending before removing keeps the size the same. For [A, DIGER, B], the pass
				// at 1 gives [A, B, DIGER]; the pass at 2 finds DIGER again and moves it onto
				// itself, leaving the order unchanged.
				result.add(result.get(i));
				result.remove(i);
			}
		}

		return result;
	}

	/**
	 * Removes countries whose sum lies outside a filter's [min, max], with both bounds inclusive.
	 * Filters run in turn, so all of them must pass. Ids 1–5 mean call count, leg count,
	 * unanswered count, duration and cost; other ids are ignored. The list is changed in place
	 * through its iterator and also returned.
	 */
	private List<java.util.Map.Entry<Object, List<CountryCustomCost>>> applyValueFilters(CallListReportRequest request, List<java.util.Map.Entry<Object, List<CountryCustomCost>>> listOfEntries) {
		if (request.getValueFilters() != null) {
			for (int i = 0; i < request.getValueFilters().size(); i++) {
				if (request.getValueFilters().get(i).getId() == 1) {
					Iterator<java.util.Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						java.util.Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
						// Bounds are parsed as int for every checked row; a non-numeric min or max
						// throws NumberFormatException out of the whole request.
						if (!((tmp.getValue().get(0).getSumCallCount() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax()))
								&& (tmp.getValue().get(0).getSumCallCount() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())))) {
							it.remove();
						}
					}
				} else if (request.getValueFilters().get(i).getId() == 2) {
					Iterator<java.util.Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						java.util.Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
						if (!((tmp.getValue().get(0).getSumCallLegCount() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax()))
								&& (tmp.getValue().get(0).getSumCallLegCount() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())))) {
							it.remove();
						}
					}
				} else if (request.getValueFilters().get(i).getId() == 3) {
					Iterator<java.util.Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						java.util.Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
						if (!((tmp.getValue().get(0).getSumUnansweredCallsCount() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax()))
								&& (tmp.getValue().get(0).getSumUnansweredCallsCount() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())))) {
							it.remove();
						}
					}
				} else if (request.getValueFilters().get(i).getId() == 4) {
					Iterator<java.util.Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						java.util.Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
						if (!((tmp.getValue().get(0).getSumDuration() <= Integer
								.parseInt(request.getValueFilters().get(i).getMax()))
								&& (tmp.getValue().get(0).getSumDuration() >= Integer
										.parseInt(request.getValueFilters().get(i).getMin())))) {
							it.remove();
						}
					}
				} else if (request.getValueFilters().get(i).getId() == 5) {
					Iterator<java.util.Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						java.util.Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
						// Cost bounds are parsed as double and written as the negated test, which
						// keeps both bounds inclusive like the other filters.
						if ((tmp.getValue().get(0).getSumCost() > Double
								.parseDouble(request.getValueFilters().get(i).getMax()))
								|| (tmp.getValue().get(0).getSumCost() < Double
										.parseDouble(request.getValueFilters().get(i).getMin()))) {
							it.remove();
						}
					}
				}
			}
		}

		return listOfEntries;
	}
	
	/**
	 * Maps column index to export cell format: columns 1–3 are integers and 5 is a float, column 4
	 * depends on the duration type, and columns 0 and 6 get no entry.
	 */
	@Override
	public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
		HashMap<Integer, Integer> excelFormat = new HashMap<>();
		excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
		// Duration type 2 exports as a float and 3 as seconds shown in hours:minutes:seconds form;
		// any other value, or null, exports as an integer.
		if (Objects.nonNull(request.getDurationType())) {
			if (request.getDurationType().equals(2)) {
				excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
			} else {
				if (request.getDurationType().equals(3)) {
					excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
				} else {
					excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
				}				
			}
		} else {
			excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
		}
		excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
		return excelFormat;
	}
	
	/**
	 * Sole constructor, so Spring uses it for injection; the fields are only assigned here.
	 */
	public CountrySiteService(final ICountrySiteRepository countrySiteRepository, final IReportOptionsService reportOptionsService, 
			final HeaderUtility headerUtility, final IUpdateCallTablesService updateCallTablesService) {
		this.countrySiteRepository = countrySiteRepository;
		this.reportOptionsService = reportOptionsService;
		this.headerUtility = headerUtility;
		this.updateCallTablesService = updateCallTablesService;
	}
	
}
