package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailDepartmentBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/*
 * Bar chart builders that turn department-level bill detail figures
 * (domestic internet usage and roaming call time) into a BarReportResponse,
 * grouped by department.
 */
@Service
public class BillDetailDepartmentBarReportService {

	private BarChartUtility barChartUtility;
	private DateTimeUtility dateTimeUtility;
	private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

	/**
	 * Builds one bar series per department from the repository rows, with each department's
	 * domestic internet value put in the slot of its period. Rows with department id -1 are pooled
	 * into a single series named "Other", which always comes after every named department. All
	 * series share stack "1", so the bars for one category stack on top of each other.
	 */
	public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User requester) {

		// Labels and titles come from the "messages" bundle for the requester's locale. A key
		// missing from that bundle makes getString throw MissingResourceException.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(requester.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// One is added to the difference before it is compared with the thresholds further down.
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		List<BarChartReportEntity> domesticInternet = billDetailDepartmentBarReportRepository
				.getDepartmentBar(request);
		ArrayList<BarChartSeriesEntity> listSeries = new ArrayList<>();
		// LinkedHashMap keeps departments in the order the repository returned them, and the
		// series follow that order. groupingBy never creates an empty group, so every list has an
		// element at index 0.
		Map<Object, List<BarChartReportEntity>> dataGrouped = domesticInternet.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
		// Every series list below is sized from these labels, so its length always equals the
		// number of categories.
		ArrayList<String> listColumnNames = barChartUtility.prepareLabelList(request, resourceBundle, dataGrouped);

		// For these date types a value's slot comes from its month number rather than from a
		// precomputed order.
		if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
			for (int i = 0; i < dataGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				// The list already has one entry per label, and set() only replaces entries by
				// index. That keeps indexes that no row fills at their initial value.
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				// Checking the first row is enough because all rows in a group share the same
				// department id.
				if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
					barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
					for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
						// A null value is skipped, so its slot keeps the initial value instead of
						// failing in the formatter.
						if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getDomesticInternet() != null) {
							// Month numbers start at 1 and list indexes start at 0. For example,
							// month 3 goes to index 2. A month above the label count makes set()
							// throw IndexOutOfBoundsException.
							int valueMonthOfYear = (dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonth();
							listData.set(valueMonthOfYear - 1, Double.valueOf(Formatter
									.formatFloatingPoint((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j)
											.getDomesticInternet(), request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
			// The -1 group is handled after the loop so that "Other" is always added last, even if
			// -1 came first in the map.
			if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
					if (dataGrouped.get(-1).get(j).getDomesticInternet() != null) {
						int valueMonthOfYear = dataGrouped.get(-1).get(j).getMonth();
						listData.set(valueMonthOfYear - 1,
								Double.valueOf(Formatter.formatFloatingPoint(dataGrouped.get(-1).get(j).getDomesticInternet(),
										request.getDigitsAfterFloatPoint())));
					}
				}
				barChartSeriesEntity.setStack("1");
				barChartSeriesEntity.setName(resourceBundle.getString("Other"));
				barChartSeriesEntity.setData(listData);
				listSeries.add(barChartSeriesEntity);
			}
		} else {
			// Above this threshold, and unless the month difference is exactly 12, rows are placed
			// by getYearOrder. Otherwise they are placed by getMonthOrder. Both orders are used
			// directly as zero-based indexes into the label list.
			if (minDiff > 527041 && monthDiff != 12) {
				if (minDiff >= 527040) {
					for (int i = 0; i < dataGrouped.keySet().size(); i++) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						barChartSeriesEntity.setStack("1");
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
							barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
							for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
								if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getDomesticInternet() != null) {
									// getYearOrder is used unchanged as the index, so it must lie
									// between 0 and the label count minus one.
									listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getYearOrder(),
											Double.valueOf(Formatter.formatFloatingPoint((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j)
													.getDomesticInternet(), request.getDigitsAfterFloatPoint())));
								}
							}
							barChartSeriesEntity.setData(listData);
							listSeries.add(barChartSeriesEntity);
						}
					}
					if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
							if (dataGrouped.get(-1).get(j).getDomesticInternet() != null) {
								listData.set(dataGrouped.get(-1).get(j).getYearOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(dataGrouped.get(-1).get(j).getDomesticInternet(),
												request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setStack("1");
						barChartSeriesEntity.setName(resourceBundle.getString("Other"));
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
			} else {
				for (int i = 0; i < dataGrouped.keySet().size(); i++) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					barChartSeriesEntity.setStack("1");
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
						barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
						for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
							if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getDomesticInternet() != null) {
								// getMonthOrder is used without an offset, unlike getMonth in the
								// date-type branch.
								listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonthOrder(),
										Double.valueOf(Formatter.formatFloatingPoint((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j)
												.getDomesticInternet(), request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
				if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
						if (dataGrouped.get(-1).get(j).getDomesticInternet() != null) {
							listData.set(dataGrouped.get(-1).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(dataGrouped.get(-1).get(j).getDomesticInternet(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setStack("1");
					barChartSeriesEntity.setName(resourceBundle.getString("Other"));
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
		}
		// The report title and the y-axis title both use the same bundle key.
		return BarReportResponse.builder().categories(listColumnNames)
				.reportTitle(resourceBundle.getString("bill_detail_department_header_domestic_internet"))
				.yAxisTitle(resourceBundle.getString("bill_detail_department_header_domestic_internet"))
				.series(listSeries).build();
	}

	/**
	 * Works like getDomesticInternetBar, including the -1 "Other" series and the same slot rules.
	 * The difference is that each roaming call value goes through convertTimeToMinutes with the
	 * request before formatting, so the figures are in whatever unit that conversion produces for
	 * the request.
	 */
	public BarReportResponse getRoamingCallBar(BillListReportRequest request, User requester) {

		ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(requester.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		List<BarChartReportEntity> domesticInternet = billDetailDepartmentBarReportRepository
				.getDepartmentBar(request);
		ArrayList<BarChartSeriesEntity> listSeries = new ArrayList<>();
		Map<Object, List<BarChartReportEntity>> dataGrouped = domesticInternet.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
		ArrayList<String> listColumnNames = barChartUtility.prepareLabelList(request, resourceBundle, dataGrouped);
		// These date types place each value by its month number minus one.
		if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
			for (int i = 0; i < dataGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
					barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
					for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
						// A null roaming value is skipped before conversion, leaving its slot at
						// the initial value.
						if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall() != null) {
							int valueMonthOfYear = (dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonth();
							listData.set(valueMonthOfYear - 1, Double.valueOf(Formatter.formatFloatingPoint(
									DateTimeUtility.convertTimeToMinutes((dataGrouped.get(dataGrouped.keySet().toArray()[i]))
											.get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
			// The pooled -1 rows always become the last series, labelled from the "Other" bundle
			// key.
			if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
					if (dataGrouped.get(-1).get(j).getRoamingCall() != null) {
						int valueMonthOfYear = dataGrouped.get(-1).get(j).getMonth();
						listData.set(valueMonthOfYear - 1, Double.valueOf(Formatter.formatFloatingPoint(
								DateTimeUtility.convertTimeToMinutes(dataGrouped.get(-1).get(j).getRoamingCall(), request),
								request.getDigitsAfterFloatPoint())));
					}
				}
				barChartSeriesEntity.setStack("1");
				barChartSeriesEntity.setName(resourceBundle.getString("Other"));
				barChartSeriesEntity.setData(listData);
				listSeries.add(barChartSeriesEntity);
			}
		} else {
			// The same threshold rule as in the domestic internet chart decides between year-order
			// and month-order placement. Keep both methods in step if it changes.
			if (minDiff > 527041 && monthDiff != 12) {
				if (minDiff >= 527040) {
					for (int i = 0; i < dataGrouped.keySet().size(); i++) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						barChartSeriesEntity.setStack("1");
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
							barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
							for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
								if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall() != null) {
									listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getYearOrder(),
											Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes((dataGrouped
													.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall(), request),
													request.getDigitsAfterFloatPoint())));
								}
							}
							barChartSeriesEntity.setData(listData);
							listSeries.add(barChartSeriesEntity);
						}
					}
					if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
							if (dataGrouped.get(-1).get(j).getRoamingCall() != null) {
								listData.set(dataGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
										DateTimeUtility.convertTimeToMinutes(dataGrouped.get(-1).get(j).getRoamingCall(), request),
										request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setStack("1");
						barChartSeriesEntity.setName(resourceBundle.getString("Other"));
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
			} else {
				for (int i = 0; i < dataGrouped.keySet().size(); i++) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					barChartSeriesEntity.setStack("1");
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
						barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
						for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
							if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall() != null) {
								listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonthOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes((dataGrouped
												.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall(), request),
												request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
				if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
						if (dataGrouped.get(-1).get(j).getRoamingCall() != null) {
							listData.set(dataGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
									DateTimeUtility.convertTimeToMinutes(dataGrouped.get(-1).get(j).getRoamingCall(), request),
									request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setStack("1");
					barChartSeriesEntity.setName(resourceBundle.getString("Other"));
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
		}
		// The title key here is the only other output difference from the domestic internet chart.
		return BarReportResponse.builder().categories(listColumnNames)
				.reportTitle(resourceBundle.getString("bill_detail_department_header_roaming_call"))
				.yAxisTitle(resourceBundle.getString("bill_detail_department_header_roaming_call"))
				.series(listSeries).build();
	}
}
