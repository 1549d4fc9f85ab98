package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Stateless apart from its injected collaborators. Each call reads its cost rows from the
 * repository and builds a new response.
 */
@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {
	private BarChartUtility barChartUtility;
	private DateTimeUtility dateTimeUtility;
	private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;

	/**
	 * Builds the site cost bar chart report: groups the cost entities by type,
	 * lays each group's costs out on the axis chosen by the request's date type, and returns
	 * the labels and series as a bar report response.
	 */
	@Override
	public BarReportResponse getSiteCostData(CallListReportNuxtRequest request, User user) {
		// The bundle must contain the keys "Other" and "Bar_call_cost". If either is missing,
		// getString throws MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// The +1 is added before any threshold test, so the limits 1441, 44641 and 527041 below
		// are compared against the incremented difference.
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(request, "cost");
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
		// Collectors.groupingBy builds a HashMap, so the order of the series follows that map's
		// iteration order, not the order the repository returned. Every group holds at least one
		// entity, so get(0) below never meets an empty list. A null type makes groupingBy throw a
		// NullPointerException.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
				.collect(Collectors.groupingBy(w -> w.getType()));
		// The labels are prepared from the grouped map. Each series' data list is sized to the
		// label count, so every index used below must be less than that count, or ArrayList.set
		// throws IndexOutOfBoundsException.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
		// The branches are tried in order and the first match wins. A relative date whose
		// difference is at most 1441 therefore uses hour-order buckets, whatever its date type. If
		// no branch matches, the response still carries the labels but an empty series list.
		if (isRelativeDate && minDiff <= 1441) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				// Every series gets the same stack id, so the series are stacked into a single bar
				// per category.
				barChartSeriesEntity.setStack("1");
				// Starting at zero lets buckets with no entity show as zero-height bars instead of
				// gaps.
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// Every entity in a group shares the group's type, so the first entity's type
				// decides the branch. The "Other" series is named from the message bundle, while
				// every other series uses its raw type as the name.
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					// "Other" entries that fall on the same index are summed into that bucket. The
					// running total goes through Formatter.formatFloatingPoint after each
					// addition, so any rounding it applies happens once per entry, not once on the
					// final sum.
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The hour-order value is used directly as the index, so it must already
						// start at 0.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(
										String.valueOf(
												Double.valueOf(data
														.get(entityListGrouped.get(entityListGrouped.keySet()
																.toArray()[i]).get(j).getHourOrder())
														.toString()) + Double.valueOf(entityListGrouped
																.get(entityListGrouped.keySet().toArray()[i]).get(j)
																.getCost()).doubleValue()),
										request.getDigitsAfterFloatPoint())));
					}
				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					// Non-"Other" groups overwrite the bucket instead of adding to it. If two
					// entries share an index, the last one in the list wins.
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
										.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
										request.getDigitsAfterFloatPoint())));
					}
				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);

			}
		} else if (request.getDateType() == 1 || request.getDateType() == 2) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The hour is used directly as the index, so hour 0 fills the first
						// bucket.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
								Double.valueOf(Formatter.formatFloatingPoint(
										String.valueOf(
												Double.valueOf(data
														.get(entityListGrouped.get(entityListGrouped.keySet()
																.toArray()[i]).get(j).getHour())
														.toString()) + Double.valueOf(entityListGrouped
																.get(entityListGrouped.keySet().toArray()[i]).get(j)
																.getCost()).doubleValue()),
										request.getDigitsAfterFloatPoint())));
					}
				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Entries with a null cost are skipped, and their bucket keeps the zero
						// from fillWithZeros.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							data.set(
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
									Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
											.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
											request.getDigitsAfterFloatPoint())));
						}
					}
				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);
			}
		} else if (request.getDateType() == 3 || request.getDateType() == 4) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The day of week is shifted down by one to become the list index, for
						// example day 1 goes to index 0 and day 7 to index 6.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
								Double.valueOf(Formatter.formatFloatingPoint(
										String.valueOf(
												Double.valueOf(data
														.get(entityListGrouped.get(entityListGrouped.keySet()
																.toArray()[i]).get(j).getDayOfWeek() - 1)
														.toString()) + Double.valueOf(entityListGrouped
																.get(entityListGrouped.keySet().toArray()[i]).get(j)
																.getCost()).doubleValue()),
										request.getDigitsAfterFloatPoint())));
					}

				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							data.set(
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
											.getDayOfWeek() - 1,
									Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
											.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
											request.getDigitsAfterFloatPoint())));
						}
					}
				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);
			}
		} else if (request.getDateType() == 5 || request.getDateType() == 6) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The day is shifted down by one to become the list index, for example day
						// 1 goes to index 0 and day 31 to index 30.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
								Double.valueOf(Formatter.formatFloatingPoint(
										String.valueOf(
												Double.valueOf(data
														.get(entityListGrouped.get(entityListGrouped.keySet()
																.toArray()[i]).get(j).getDay() - 1)
														.toString()) + Double.valueOf(entityListGrouped
																.get(entityListGrouped.keySet().toArray()[i]).get(j)
																.getCost()).doubleValue()),
										request.getDigitsAfterFloatPoint())));
					}

				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
									Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
											.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
											request.getDigitsAfterFloatPoint())));
						}
					}
				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);
			}
		} else if (request.getDateType() == 7) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The month is shifted down by one to become the list index, for example
						// month 1 goes to index 0 and month 12 to index 11.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
								Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double
										.valueOf(data.get(
												entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
														- 1)
										.toString())
										+ Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
												.get(j).getCost())
										.doubleValue()), request.getDigitsAfterFloatPoint())));
					}
				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							data.set(
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
											- 1,
									Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
											.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
											request.getDigitsAfterFloatPoint())));
						}
					}
				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);
			}
		} else if (isRelativeDate && minDiff <= 44641 || request.getDateType() == 10 || request.getDateType() == 11) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The order-days value is used directly as the index, with no shift, so it
						// must already start at 0.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
								Double.valueOf(Formatter.formatFloatingPoint(String
										.valueOf(Double.valueOf(data
												.get(entityListGrouped.get(entityListGrouped.keySet()
														.toArray()[i]).get(j).getOrderDays())
												.toString())
												+ Double.valueOf(entityListGrouped
														.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())
														.doubleValue()),
										request.getDigitsAfterFloatPoint())));
					}

				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							data.set(
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
											.getOrderDays(),
									Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
											.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
											request.getDigitsAfterFloatPoint())));
						}
					}
				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);
			}
		} else if (isRelativeDate && minDiff <= 527041) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The month-order value is used directly as the index, so it must already
						// start at 0.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(String
										.valueOf(Double.valueOf(data
												.get(entityListGrouped.get(entityListGrouped.keySet()
														.toArray()[i]).get(j).getMonthOrder())
												.toString())
												+ Double.valueOf(entityListGrouped
														.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())
														.doubleValue()),
										request.getDigitsAfterFloatPoint())));
					}

				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						data.set(
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
										.getMonthOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
										.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
										request.getDigitsAfterFloatPoint())));

					}
				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);
			}
		} else if (request.getDateType() == 8 || isRelativeDate && minDiff >= 527040) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The year-order value is used directly as the index, so it must already
						// start at 0.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(String
										.valueOf(Double.valueOf(data
												.get(entityListGrouped.get(entityListGrouped.keySet()
														.toArray()[i]).get(j).getYearOrder())
												.toString())
												+ Double.valueOf(entityListGrouped
														.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())
														.doubleValue()),
										request.getDigitsAfterFloatPoint())));
					}
				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							data.set(
									entityListGrouped.get(entityListGrouped.keySet()
											.toArray()[i]).get(j).getYearOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
											.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
											request.getDigitsAfterFloatPoint())));
						}
					}

				}
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);
			}

		}
		// The same bundle key supplies both the report title and the y-axis title.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(bundle.getString("Bar_call_cost"))
				.yAxisTitle(bundle.getString("Bar_call_cost"))
				.series(series).build();

	}


}
