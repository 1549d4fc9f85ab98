package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailPersonBarReportRepository;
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
 * Builds the person-based bar chart reports for discounted cost and
 * calculated difference, grouping the bill entities per user and filling
 * monthly or yearly series.
 */
@Service
public class BillDetailPersonBarReportService {

	private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;
	private DateTimeUtility dateTimeUtility;
	private BarChartUtility barChartUtility;

	/**
	 * Builds the stacked bar chart of discounted cost per user. Each user becomes one series, and
	 * rows with user id -1 are merged into one "Other" series that always comes after every named
	 * user. With no rows, the response has the labels but no series.
	 */
	public BarReportResponse getDiscountedCostBar(BillListReportRequest request, User user) {
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		// The +1 is kept in every threshold comparison below, so changing it moves the border
		// between the yearly and monthly layouts.
		final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		List<BarChartReportEntity> entities =
				billDetailPersonBarReportRepository.getPersonBar(request);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		// LinkedHashMap keeps the users in the order the repository first returns them, which
		// fixes the order of the series. Every group has at least one row, so get(0) below cannot
		// fail on an empty list.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

		// The label count sets the length of every data array. Any month or order index produced
		// by the rows must stay below it, or data.set throws IndexOutOfBoundsException.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

		// For date types 5, 6 and 7, slots are calendar months. Month 1 goes to slot 0 and month
		// 12 to slot 11.
		if (request.getDateType() == 7 || request.getDateType() == 6 || request.
				getDateType() == 5) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				// Every series shares stack "1", so all users pile up in one column per label
				// instead of standing side by side.
				entity.setStack("1");
				// Slots start at zero, so a label with no row for this user shows a zero bar.
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// The -1 group is skipped here and added once after this loop as "Other".
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Rows with a null cost leave their slot at zero. Two rows for the same
						// slot do not add up; the later row overwrites the earlier one.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					if (entityListGrouped.get(-1).get(j).getCalculatedCost() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		} else if ((minDiff > 527041L) && (monthDiff != 12)) {
			if (minDiff >= 527040L) {
				for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					entity.setStack("1");
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
						entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
						for (int j = 0;
						     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(
												entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
						}
						entity.setData(data);
						series.add(entity);
					}
				}
				if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						if (entityListGrouped.get(-1).get(j).getCalculatedCost() != null)
							data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(-1).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setStack("1");
					entity.setName(bundle.getString("Other"));
					entity.setData(data);
					series.add(entity);
				}
			}
		} else {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					if (entityListGrouped.get(-1).get(j).getCalculatedCost() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		}
		// The title and the y-axis use the same message key.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(bundle.getString("bill_detail_person_header_discounted_cost"))
				.yAxisTitle(bundle.getString("bill_detail_person_header_discounted_cost"))
				.series(series)
				.build();
	}

	/**
	 * Mirrors getDiscountedCostBar step for step, reading getCalculatedDiff instead of
	 * getCalculatedCost and using a different title key. Changes to grouping, slot indexing or the
	 * "Other" handling must be made in both methods, or the two charts stop lining up.
	 */
	public BarReportResponse getCalculatedDiffBar(BillListReportRequest request, User user) {
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		List<BarChartReportEntity> entities =
				billDetailPersonBarReportRepository.getPersonBar(request);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

		if (request.getDateType() == 7 || request.getDateType() == 6 || request.
				getDateType() == 5) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// User id -1 rows are left out here and collected into the single "Other" series
				// below.
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// A null difference leaves the zero in place. A later row for the same
						// month replaces an earlier one rather than adding to it.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			// "Other" is appended last, so it always sits on top of the stack and at the end of
			// the legend.
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					if (entityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		} else if ((minDiff > 527041L) && (monthDiff != 12)) {
			if (minDiff >= 527040L) {
				for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					entity.setStack("1");
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
						entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
						for (int j = 0;
						     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(
												entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
						}
						entity.setData(data);
						series.add(entity);
					}
				}
				if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						if (entityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
							data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setStack("1");
					entity.setName(bundle.getString("Other"));
					entity.setData(data);
					series.add(entity);
				}
			}
		} else {
			// Slots come from getMonthOrder, which has to match the positions of
			// prepareLabelList's labels.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					if (entityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		}
		// The same message key serves as both the title and the y-axis text.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(bundle.getString("bill_detail_person_header_diff"))
				.yAxisTitle(bundle.getString("bill_detail_person_header_diff"))
				.series(series)
				.build();
	}
}
