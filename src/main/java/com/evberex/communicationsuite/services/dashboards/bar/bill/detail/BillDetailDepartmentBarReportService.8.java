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

/**
 * Builds stacked bar charts with one series per department and one bar per period, for abroad call
 * time and abroad SMS. Department id -1 is pooled into a localized "Other" series, which always
 * comes last.
 */
@Service
public class BillDetailDepartmentBarReportService {

	private BarChartUtility barChartUtility;

	private DateTimeUtility dateTimeUtility;

	private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

	/**
	 * Abroad call values go through DateTimeUtility.convertTimeToMinutes with the request before
	 * formatting. The abroad SMS method formats its values directly.
	 */
	public BarReportResponse getAbroadCallBar(BillListReportRequest r, User user) {
		// The "Other" label and the title keys are read from the "messages" bundle in the user's
		// locale. A missing key throws MissingResourceException.
		ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(r.getDateType());
		// Adds one to the difference so the span counts both ends. This count decides which
		// per-row order field is used as the bar index.
		Long minDiff = dateTimeUtility.minDfiff(r.getDateStart(), r.getDateEnd()) + 1L;
		int monthDiff = dateTimeUtility.getMonthDiff(r);
		List<BarChartReportEntity> result;
		result = billDetailDepartmentBarReportRepository.getDepartmentBar(r);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		// LinkedHashMap keeps departments in the order the repository returns them, so series
		// order follows row order. Rows of one department may be spread out in the result and are
		// still gathered under one key.
		Map<Object, List<BarChartReportEntity>> list = result.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

		// Every series is sized to this label list. An index taken from a row must fall inside it,
		// or ArrayList.set throws IndexOutOfBoundsException.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(r, rb, list);

		// Date types 5, 6 and 7 place values by calendar month. For example, month 1 goes to slot
		// 0 and month 12 goes to slot 11.
		if (r.getDateType() == 7 || r.getDateType() == 6 || r.getDateType() == 5) {
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				// Every series uses stack "1", so departments stack into a single column per
				// category.
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				// The department is read from the first row of its group. Groupings are never
				// empty, so get(0) exists. Id -1 is skipped here and added after the loop.
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// A null value leaves that slot as filled by fillWithZeros. If two rows
						// map to the same slot, the later row overwrites the earlier one.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadCall() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double
									.valueOf(Formatter.formatFloatingPoint(
											DateTimeUtility.convertTimeToMinutes(list.get(list.keySet().toArray()[i]).get(j).getAbroadCall(), r),
											r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			// equals(-1) compares against a boxed Integer, so "Other" is added only when a key
			// equals Integer -1.
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					if (list.get(-1).get(j).getAbroadCall() != null)
						dt.set(list.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
								DateTimeUtility.convertTimeToMinutes(list.get(-1).get(j).getAbroadCall(), r), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff <= 527041 || monthDiff == 12) {
			// Uses getMonthOrder as the slot. The condition before this branch is tested first, so
			// it takes spans up to 527041 and any request with a monthDiff of 12.
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadCall() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											DateTimeUtility.convertTimeToMinutes(list.get(list.keySet().toArray()[i]).get(j).getAbroadCall(), r),
											r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					if (list.get(-1).get(j).getAbroadCall() != null)
						dt.set(list.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
								DateTimeUtility.convertTimeToMinutes(list.get(-1).get(j).getAbroadCall(), r), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff >= 527040) {
			// Uses getYearOrder as the slot. This branch runs only when the span is above 527041
			// and monthDiff is not 12, because smaller spans were taken by the branch above.
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadCall() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getYearOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											DateTimeUtility.convertTimeToMinutes(list.get(list.keySet().toArray()[i]).get(j).getAbroadCall(), r),
											r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					if (list.get(-1).get(j).getAbroadCall() != null)
						dt.set(list.get(-1).get(j).getYearOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(
										DateTimeUtility.convertTimeToMinutes(list.get(-1).get(j).getAbroadCall(), r),
										r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		}
		// If the repository returns no rows, the series list is empty while the categories still
		// hold every label.
		return BarReportResponse.builder().categories(columnLabelArray)
				.reportTitle(rb.getString("bill_detail_department_header_abroad_call"))
				.yAxisTitle(rb.getString("bill_detail_department_header_abroad_call")).series(series).build();
	}

	/**
	 * Same layout and branch rules as getAbroadCallBar, but built from getAbroadSms.
	 */
	public BarReportResponse getAbroadSmsBar(BillListReportRequest r, User user) {
		ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(r.getDateType());
		Long minDiff = dateTimeUtility.minDfiff(r.getDateStart(), r.getDateEnd()) + 1L;
		int monthDiff = dateTimeUtility.getMonthDiff(r);
		List<BarChartReportEntity> result;
		result = billDetailDepartmentBarReportRepository.getDepartmentBar(r);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		Map<Object, List<BarChartReportEntity>> list = result.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(r, rb, list);

		if (r.getDateType() == 7 || r.getDateType() == 6 || r.getDateType() == 5) {
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// SMS values are formatted as stored, with no minute conversion, unlike
						// the call chart.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadSms() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
									Double.valueOf(
											Formatter.formatFloatingPoint(list.get(list.keySet().toArray()[i]).get(j).getAbroadSms(),
													r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					if (list.get(-1).get(j).getAbroadSms() != null)
						dt.set(list.get(-1).get(j).getMonth().shortValue() - 1, Double
								.valueOf(Formatter.formatFloatingPoint(list.get(-1).get(j).getAbroadSms(), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff <= 527041 || monthDiff == 12) {
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadSms() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(
											Formatter.formatFloatingPoint(list.get(list.keySet().toArray()[i]).get(j).getAbroadSms(),
													r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					if (list.get(-1).get(j).getAbroadSms() != null)
						dt.set(list.get(-1).get(j).getMonthOrder(), Double
								.valueOf(Formatter.formatFloatingPoint(list.get(-1).get(j).getAbroadSms(), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff >= 527040) {
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadSms() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getYearOrder(),
									Double.valueOf(
											Formatter.formatFloatingPoint(list.get(list.keySet().toArray()[i]).get(j).getAbroadSms(),
													r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					if (list.get(-1).get(j).getAbroadSms() != null)
						dt.set(list.get(-1).get(j).getYearOrder(), Double
								.valueOf(Formatter.formatFloatingPoint(list.get(-1).get(j).getAbroadSms(), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		}
		return BarReportResponse.builder().categories(columnLabelArray)
				.reportTitle(rb.getString("bill_detail_department_header_abroad_sms"))
				.yAxisTitle(rb.getString("bill_detail_department_header_abroad_sms")).series(series).build();
	}
}
