/*
 * Builds per-site stacked bar-chart responses, one metric per public method. Each method fetches
 * rows from ISiteBarBreakdownReportRepository.getSiteCosts using a selector string such as "cost",
 * "duration" or "missedcount", and reads the matching getter from each row. Every method follows
 * the same path: load the "messages" bundle for the user's locale, test whether the date type is
 * relative, measure the range with DateTimeUtility.minDfiff, group the rows by type, get the
 * x-axis labels from BarChartUtility, then pick one bucket index from the date type and range and
 * fill one zero-initialised list per group. The "Other" group adds up every row that lands in a
 * slot, while each other group writes its rows straight into their slots. The only shared state is
 * the three collaborators passed to the constructor, which no method changes, so calls do not
 * depend on one another or on their order.
 */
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

@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {
    /**
     * Supplies both the x-axis labels (prepareLabelList) and the zero-filled data lists
     * (fillWithZeros). Each data list is sized from the label list of the same call, so slot count
     * and label count always match.
     */
    private BarChartUtility barChartUtility;
	/**
	 * Used only for minDfiff, whose result plus one picks the bucketing branch in every method.
	 * The duration method calls DateTimeUtility.setDurationOfReports statically instead of through
	 * this field.
	 */
	private DateTimeUtility dateTimeUtility;
	/**
	 * The only data source here. Every call to getSiteCosts passes the request plus a metric
	 * selector string. The rows it returns carry the type, several bucket indexes and the metric
	 * value that the chosen branch reads.
	 */
	private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;

	/**
	 * Builds the site cost bar chart report: groups the cost entities by type,
	 * lays each group's costs out on the axis chosen by the request's date type, and returns
	 * the labels and series as a bar report response.
	 */
	@Override
	public BarReportResponse getSiteCostData(CallListReportNuxtRequest request, User user) {
		// The "messages" bundle is resolved for a Locale built from the user's locale string.
		// getString later throws MissingResourceException for any key the resolved bundle chain
		// lacks, such as "Other" or "Bar_call_cost".
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		// True only when the request's date type is listed in
		// Constants.Headers.RELATIVE_DATE_TYPES. Only then do the minute limits below take part in
		// choosing the branch; a non-relative type is routed by its number alone.
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// minDfiff's result is raised by one so both ends of the range count. The limits 1441,
		// 44641 and 527041 below equal 24*60+1, 31*24*60+1 and 366*24*60+1, as
		// getSiteMissedCountData spells them out. With minDfiff counting minutes, 00:00 to 23:59
		// of one day gives 1439 + 1 = 1440, which takes the hourly branch.
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		// Fetches the cost rows. Each row carries a type, several bucket indexes (hour order,
		// hour, day of week, day, month, order days, month order, year order) and a cost. Only the
		// index read by the branch chosen below matters for a given row.
		List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(request, "cost");
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
		// Groups rows by type. Every list in the map is non-empty because groupingBy only creates
		// a key for a row that produced it, so get(0) below never meets an empty list. A row with
		// a null type makes groupingBy throw NullPointerException.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
				.collect(Collectors.groupingBy(w -> w.getType()));
		// The label list fixes the length of every data list below. A row whose bucket index lies
		// outside 0..size-1 makes ArrayList.set throw IndexOutOfBoundsException, so the
		// repository's indexes must agree with the labels built here for the same request.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
		// Branches are tested in order and the first match wins. A relative range of at most 1441
		// is bucketed by each row's hour order, used directly as a zero-based slot. With no rows
		// the map has no keys, every loop is skipped, and the response carries the labels with an
		// empty series list.
		if (isRelativeDate && minDiff <= 1441) {
			// Groups are visited by position, and key i is fetched each time through
			// keySet().toArray()[i]. That returns the same key throughout because the map is not
			// changed during the loop. Series come out in the map's key order, which groupingBy
			// does not promise to be sorted.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				// Every series built anywhere in this class gets the stack id "1", so all groups
				// of one chart share a single stack.
				barChartSeriesEntity.setStack("1");
				// Slots that no row touches keep the zero placed here. A group with rows in only a
				// few buckets still yields exactly one value per label.
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// The group key equals each row's type, so the first row decides for the whole
				// group. Since keys are distinct, at most one group per chart can be "Other".
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					// The "Other" series takes its name from the bundle, so its legend follows the
					// user's locale. Every other series keeps its raw type text as its name.
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// "Other" rows with a null cost are skipped, so the slot keeps whatever
						// total it already held.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Adds this row's cost onto its slot. The current value is read back
							// through its text and summed as doubles. The sum is rounded by
							// Formatter.formatFloatingPoint to the request's digit count and
							// stored as a Double. With two digits, a slot of 1.25 plus a cost of
							// 2.5 becomes 3.75, and a further 0.5 in the same hour order makes
							// 4.25. Rounding is applied after every addition, not once at the end.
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
					}
				} else {
					// A regular group is named by its raw type text; no bundle lookup is made for
					// it.
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Regular groups write each row's formatted cost into its slot instead of
						// adding. When two rows of one group share an hour order, the later row's
						// value is the one kept.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
										.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),
										request.getDigitsAfterFloatPoint())));
					}
				}
				// The filled list is attached to its series, which is then appended. The series
				// list ends with exactly one entry per group, in key order.
				barChartSeriesEntity.setData(data);
				series.add(barChartSeriesEntity);

			}
		} else if (request.getDateType() == 1 || request.getDateType() == 2) {
			// Date types 1 and 2 bucket by the row's hour, used directly as a zero-based slot:
			// hour 0 fills slot 0 and hour 14 fills slot 14. No offset is subtracted here, unlike
			// the day, weekday and month branches.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Same summing as in the hour-order branch, keyed by hour. Two "Other"
							// rows in hour 9 costing 3.10 and 0.40 leave slot 9 at 3.5 once
							// formatted to two digits and parsed back.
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
					}
				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Regular groups here skip rows with a null cost, leaving that slot at
						// zero or at an earlier row's value.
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
			// Date types 3 and 4 bucket by day of week, which rows carry one-based, so one is
			// subtracted. Day 1 fills slot 0 and day 7 fills slot 6. A day of week of 0 would give
			// index -1 and make set throw IndexOutOfBoundsException.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// The minus one is applied both where the slot is written and where
							// its old value is read, so both refer to the same slot. For day of
							// week 3, the cost is added onto slot 2.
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
					}

				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Regular groups overwrite the weekday slot with each non-null row in
							// turn. Two rows for day 5 costing 4 and then 6 leave slot 4 at 6.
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
			// Date types 5 and 6 bucket by day of month, shifted from one-based to zero-based. Day
			// 1 fills slot 0 and day 31 fills slot 30, so the labels need 31 entries whenever a
			// row carries day 31.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Adds "Other" costs per day. Rows for day 15 costing 2 and 3 leave
							// slot 14 at 5.0 after formatting.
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
			// Date type 7 buckets by month, shifted from one-based: month 1 fills slot 0 and month
			// 12 fills slot 11.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Sums "Other" costs per month. Rows for month 4 costing 10 and 2.5
							// leave slot 3 at 12.5.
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
			// && binds tighter than ||, so this reads as (relative and range at most 44641) or
			// date type 10 or 11. Order days are used directly as a zero-based slot. A relative
			// range of 10080 minutes (seven days) fails the 1441 test and, unless its date type is
			// one of 1 to 7, lands here.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// "Other" rows sharing an order-day slot add up. Two rows at order day
							// 0 costing 1 each leave slot 0 at 2.0.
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
					}

				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Regular groups take the formatted cost of the last non-null row for
							// each order-day slot; earlier rows for that slot are replaced.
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
			// Reached only by a relative range above 44641 and at most 527041 whose date type is
			// none of 1 to 7, 10 or 11. Month order is used directly as a zero-based slot.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Adds "Other" costs by month order. Costs of 7 and 1 at month order 2
							// leave slot 2 at 8.0.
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
					}

				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						// Regular groups write the formatted cost per month order, and the last
						// row for each slot decides its value.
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
			// Taken for date type 8 or a relative range of at least 527040. Any relative request
			// reaching this test already failed the 527041 limit above, so its range is larger.
			// Year order is used directly as a zero-based slot.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
						"Other")) {
					barChartSeriesEntity.setName(bundle.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// "Other" costs add per year order. Costs of 100 and 20.55 at year
							// order 1 leave slot 1 at 120.55 with two digits.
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
					}
				} else {
					barChartSeriesEntity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
							// Regular groups overwrite the year-order slot row by row, so the last
							// non-null cost per slot is what the chart shows.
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
		// Title and y-axis title both use the "Bar_call_cost" text. A date type that matched no
		// branch still returns the labels, with an empty series list.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(bundle.getString("Bar_call_cost"))
				.yAxisTitle(bundle.getString("Bar_call_cost"))
				.series(series).build();

	}

    /**
     * Builds the count chart from rows fetched with "COUNT", filling slots with each row's
     * getCount value by the same branch rules as the cost chart, without any rounding. Before
     * filling, it also builds a list of the non-"Other" groups ordered by their summed counts,
     * with "Other" appended last.
     */
    @Override
    public BarReportResponse getSiteCountData(CallListReportNuxtRequest request, User authenticatedUser) {
        // Same bundle lookup as the other methods. A locale without its own bundle falls back
        // through ResourceBundle's usual candidate chain.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(authenticatedUser.getLocale()));
        // Relative-date flag, under another name but with the same role as in the other methods.
        boolean getRelativeDay = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Inclusive span, compared below with the same 1441, 44641, 527041 and 527040 limits as
        // the cost chart.
        Long minDiffDate = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The selector is passed as "COUNT" in upper case, while other methods pass their own
        // spellings. The repository receives it exactly as written.
        List<BarChartReportEntity> dbSiteCostsData = this.siteBarBreakdownReportRepository.getSiteCosts(request, "COUNT");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouped with a method reference instead of a lambda. The result is the same: one
        // non-empty list per distinct type.
        Map<Object, List<BarChartReportEntity>> reportEntityGroupedBySite = dbSiteCostsData.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType));

        // Sites ordered by total count descending, with the "Other" group appended last
        ArrayList<List<BarChartReportEntity>> arrListReportEntityGroupedBySite = new ArrayList<>();

        // Walks the keys from the last position down to the first and copies each non-"Other"
        // group. stream().toList() yields an unmodifiable copy, so the later sort reorders only
        // the outer list, never the rows inside a group.
        for(int i = reportEntityGroupedBySite.keySet().size() - 1; i >= 0; i--){
            if(!Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                arrListReportEntityGroupedBySite.add(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).stream().toList());
            }
        }

        // The comparator passes b before a, so the largest total comes first; totals of 12 and 30
        // put the 30 group ahead. List.sort is stable, so groups with equal totals keep the
        // reversed key order from the loop above.
        arrListReportEntityGroupedBySite.sort((a, b) -> Integer.compare(sumArrayListElementsBarChart(b), sumArrayListElementsBarChart(a)));

        // Adds the "Other" group after sorting, so its place does not depend on its total. With no
        // "Other" key, nothing is appended.
        for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
            if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                arrListReportEntityGroupedBySite.add(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).stream().toList());
            }
        }

        // Labels are built from the grouping map, the same kind of input every other method
        // passes.
        ArrayList<String> columnLabels = barChartUtility.prepareLabelList(request, rb, reportEntityGroupedBySite);

        // Hourly branch for relative ranges of at most 1441; the hour order is used directly as
        // the slot.
        if(getRelativeDay && minDiffDate <= 1441) {
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // "Other" counts add up: the slot's text is parsed as a long and the row's
                        // count is added. A slot at 4 with a count of 3 becomes 7, and a further
                        // count of 2 makes 9.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Regular groups store each row's count directly, so the last row for an
                        // hour order wins.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHourOrder(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2 bucket by hour, zero-based with no offset.
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Integer.parseInt reads the slot back, so its text must be a whole number
                        // within int range, or NumberFormatException is thrown. Counts of 5 and 6
                        // in hour 8 leave slot 8 at 11.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHour()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getHour(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4 bucket by day of week minus one, so weekday 1 fills slot 0.
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // "Other" counts for the same weekday add up: counts of 1 and 4 on weekday
                        // 2 leave slot 1 at 5.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6 bucket by day of month minus one, so day 10 fills slot 9.
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Adds "Other" counts per day; counts of 2, 2 and 3 on day 1 leave slot 0
                        // at 7.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getDay() - 1, reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }

        } else if (request.getDateType() == 7) {
            // Date type 7 buckets by month minus one, so month 6 fills slot 5.
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Adds "Other" counts per month; counts of 8 and 12 in month 11 leave slot
                        // 10 at 20.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonth() - 1, reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 10 || request.getDateType() == 11 || (getRelativeDay && minDiffDate <= 44641)) {
            // The numbered types 10 and 11 are tested before the relative range here, but because
            // || is evaluated left to right without side effects, the branch accepts the same
            // requests as in the cost chart.
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Adds "Other" counts per order day; counts of 3 and 3 at order day 6
                        // leave slot 6 at 6.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getOrderDays(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (getRelativeDay && minDiffDate <= 527041) {
            // Relative ranges above 44641 and up to 527041 bucket by month order, zero-based.
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Parses the slot as a long before adding, so totals beyond int range can
                        // still be read back here. Counts of 40 and 2 at month order 0 give 42.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getMonthOrder(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 8 || (getRelativeDay && minDiffDate >= 527040)) {
            // Date type 8, or a relative range of at least 527040, buckets by year order.
            for(int i = 0; i < reportEntityGroupedBySite.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabels.size());
                if(Objects.equals(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        // Adds "Other" counts per year order through Integer.parseInt; counts of
                        // 100 and 250 at year order 3 leave slot 3 at 350.
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeriesEntity.setName(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(0).getType());
                    for(int j = 0; j < reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).size(); j++){
                        data.set(reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getYearOrder(), reportEntityGroupedBySite.get(reportEntityGroupedBySite.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Title and y-axis title both come from the "Bar_call_legcount" key.
        return BarReportResponse.builder()
                .categories(columnLabels)
                .reportTitle(rb.getString("Bar_call_legcount"))
                .yAxisTitle(rb.getString("Bar_call_legcount"))
                .series(series)
                .build();
    }

    /**
     * Builds the call-count chart from rows fetched with "callCount", reading getCallCount per
     * row. The branch order, slot indexes and the "Other" summing match the cost chart, without
     * rounding.
     */
    @Override
    public BarReportResponse getSiteCallCountData(CallListReportNuxtRequest request, User user) {
        // Builds the locale from the user's string; the extra parentheses around user.getLocale()
        // do not change the call.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale((user.getLocale())));

        // Same relative-date test as the other methods.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // span of the requested range in minutes, counted inclusively
        long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // The selector "callCount" chooses which metric the repository returns for each row.
        List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(request, "callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));

        // Every data list in this method is sized from these labels.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Hourly branch: each row's hour order is its zero-based slot.
        if (isRelativeDate && minDiff <= 1441) {
            // one day
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getCallCount().intValue() narrows the count to an int before adding it
                        // to the long parsed from the slot, so the sum is stored as a Long. Counts
                        // of 2 and 3 at hour order 5 leave slot 5 at 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups store the call-count object as the row returns it, so the
                        // slot holds that value unchanged, and the last row per hour order wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2 bucket by hour with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Reads the slot back with Integer.parseInt and adds the count narrowed to
                        // int, so the total is an Integer. Counts of 7 and 1 in hour 22 leave slot
                        // 22 at 8.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4 bucket by weekday minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums "Other" counts per weekday; counts of 10 and 5 on weekday 7 leave
                        // slot 6 at 15.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6 bucket by day of month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums "Other" counts per day; counts of 1 and 1 on day 28 leave slot 27
                        // at 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 7) {
            // Date type 7 buckets by month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Sums "Other" counts per month; counts of 30 and 12 in month 2 leave slot
                        // 1 at 42.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);

                series.add(entity);
            }

        } else if (request.getDateType() == 10 || request.getDateType() == 11 || (isRelativeDate && minDiff <= 44641)) {
            // Order-day branch for date types 10 and 11, or a relative range up to 44641.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per order day as ints; counts of 4 and 9 at order
                        // day 3 leave slot 3 at 13.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }


        } else if (isRelativeDate && minDiff <= 527041) {
            // Month-order branch for relative ranges above 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Parses the slot as a long and adds the int count; counts of 6 and 6 at
                        // month order 11 leave slot 11 at 12.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // The relative limit here is 525600 rather than 527040. A relative request reaching
            // this test has already failed 527041, so it passes either limit and the outcome is
            // the same.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per year order; counts of 500 and 20 at year order 0
                        // leave slot 0 at 520.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }

        // Title and y-axis title both come from the "Bar_call_count" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_count"))
                .yAxisTitle(bundle.getString("Bar_call_count"))
                .series(series).build();
    }

    /**
     * Builds the duration chart from rows fetched with "duration". Raw durations are turned into
     * display values by DateTimeUtility.setDurationOfReports. Regular groups format each row on
     * its own, while the "Other" group keeps raw totals in rawDurations and formats each new total
     * again.
     */
    @Override
    public BarReportResponse getSiteDurationData(CallListReportNuxtRequest request, User principal) {
        //Read Locale
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(principal.getLocale()));

        // Relative-date test that, together with the span below, picks the bucketing branch.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Inclusive span used with the 1441, 44641, 527041 and 525600 limits.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Fetches rows carrying a raw duration per bucket, chosen by the "duration" selector.
        List<BarChartReportEntity> entities = this.siteBarBreakdownReportRepository.getSiteCosts(request, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // One list per type; "Other" is the only group whose rows are added together.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                entities.stream().collect(Collectors.groupingBy(w -> w.getType()));

        //get BarChart Label for X Axis
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // One raw long total per label slot, indexed exactly like the data lists. It is created
        // once per call. Only "Other" rows add to it, and at most one "Other" group exists, so its
        // totals never mix with another group's values.
        long[] rawDurations = new long[columnLabelArray.size()];
        // Hourly branch: the hour order is the slot index for both data and rawDurations.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Example with "Other" rows at hour order 4 lasting 60 and 90: the first sets
                // rawDurations[4] to 60 and stores its formatted form, the second raises it to 150
                // and replaces the slot with 150 formatted.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows of type "Other" add up within a slot. The raw total of the slot
                        // in rawDurations is increased by this row's duration and formatted again.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The duration type passed on is mapped first: null becomes 1, 3 becomes
                        // 2, and any other value passes through unchanged, so 1 stays 1 and 2
                        // stays 2. The same mapping appears in every call below.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2 bucket by hour, used for both data and rawDurations.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds the row's duration to the raw total for its hour and formats the
                        // new total. Because the compound assignment yields the updated value, the
                        // slot always shows the running total.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4 bucket by weekday minus one, in both data and rawDurations.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Weekday 1 raises rawDurations[0] and replaces slot 0; the raw sum is
                        // kept apart from the formatted value, so no formatted value is ever
                        // parsed back.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6 bucket by day of month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day 31 raises rawDurations[30] and replaces slot 30 with the formatted
                        // total.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Date type 7 buckets by month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" rows for month 3 lasting 120 and 30 leave rawDurations[2] at 150
                        // and slot 2 at that total formatted.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 10 || request.getDateType() == 11 || (isRelativeDate && minDiff <= 44641)) {
            // Order-day branch for date types 10 and 11, or a relative range up to 44641.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Raw "Other" totals grow per order day, and the slot is replaced with the
                        // formatted total each time.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only this branch's regular loop skips rows whose duration is null,
                        // leaving the slot at zero or an earlier row's formatted value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Month-order branch for relative ranges above 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month order 5 raises rawDurations[5]; the slot shows the formatted
                        // running total.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Year-order branch for date type 8, or a relative range above the earlier limits.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" durations add per year order in rawDurations; year order 1 with
                        // rows of 3600 and 1800 ends at 5400 before formatting.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType() == 3 ? 2 : request.getDurationType()), request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Title and y-axis title both come from the "Bar_call_duration" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

    // Builds the answered-call-count bar report: entities are grouped by type and each group
    // becomes one stacked series, bucketed by hour, weekday, day, month or year per date range.
    @Override
    public BarReportResponse getSiteAnsweredCountData(CallListReportNuxtRequest request, User user) {
        // Bundle resolved from the user's locale string, used for the "Other" name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adds 1L so the span stays a long before boxing into minDiff.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Selector "answeredcount" picks the answered-count metric per row.
        List<BarChartReportEntity> entities = this.siteBarBreakdownReportRepository.getSiteCosts(request, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Block-bodied lambda returning the type; it groups exactly like the one-line lambdas
        // elsewhere.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy((w) -> {
            return w.getType();
        }));
        // Labels size every data list created below.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // data, i and j are declared once and reused across branches. data is reassigned to a
        // fresh zero list for every group, so no two series share one list.
        ArrayList<Object> data;
        int i;
        int j;
        // Hourly branch for relative ranges of at most 1441.
        if (isRelativeDate && minDiff <= 1441L) {
            for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        // The slot is read with getHourOrder().intValue() and written with the
                        // auto-unboxed getHourOrder(), which is the same index. Long.parseLong
                        // plus the int count stores a Long; counts of 3 and 4 at hour order 2
                        // leave slot 2 at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        // Regular groups store the answered-count object as returned, and the last
                        // row per hour order wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            // Reached by any date type other than 1 or 2 that did not take the hourly branch;
            // types 3 and 4 fall to this test's else.
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                // Types 5 and 6 fall to this test's else, bucketed by day of month.
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Date type 7 buckets by month minus one.
                    if (request.getDateType().intValue() == 7) {
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    // getMonth().shortValue() narrows to short before subtracting
                                    // one, which leaves months 1 to 12 unchanged, so month 1 fills
                                    // slot 0. Counts of 5 and 5 in month 9 leave slot 8 at 10.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    // Regular groups overwrite the month slot with each row's
                                    // answered count.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
                        // Order-day branch for a relative range up to 44641, or date type 10 or
                        // 11.
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    // Adds "Other" counts per order day through Integer.parseInt;
                                    // counts of 2 and 8 at order day 1 leave slot 1 at 10.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        // Month-order branch for relative ranges above 44641 and up to 527041.
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    // Parses the slot as a long and adds the count; counts of 9
                                    // and 1 at month order 4 give 10.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        // Year-order branch for date type 8 or a relative range of at least 525600
                        // that no earlier test took.
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    // Adds "Other" counts per year order; counts of 60 and 40 at
                                    // year order 2 leave slot 2 at 100.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Date types 5 and 6 land here through the innermost else and bucket by day of
                    // month minus one.
                    for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(bundle.getString("Other"));

                            for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                // getDay().shortValue() - 1 maps day 20 to slot 19, and "Other"
                                // counts of 1 and 2 there sum to 3.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Date types 3 and 4 land here through the middle else and bucket by weekday minus
                // one.
                for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(bundle.getString("Other"));

                        for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            // Weekday 4 maps to slot 3; "Other" counts of 6 and 7 there give 13.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Date types 1 and 2 land in this outermost else and bucket by hour with no offset.
            for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        // Hour 13 fills slot 13; "Other" counts of 2 and 2 there give 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }

        // Title and y-axis title both come from the "Answered_call_count" key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Answered_call_count")).yAxisTitle(bundle.getString("Answered_call_count")).series(series).build();
    }

    // Builds the unanswered-call count bar chart for a site: groups the fetched entities by type,
    // fills each series by the date granularity of the request, and returns the response.
    @Override
    public BarReportResponse getSiteUnansweredCountData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale; supplies the "Other" name and the "Missed_call_count"
        // titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The lowercase suffix in 1l still makes a long literal, so the span is computed as a
        // long.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1l;

        // Selector "unansweredcount" picks the metric read through getUnansweredCount.
        List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(request, "unansweredcount");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Agrupar el resultado por tipo
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));

        // Label count fixes the length of every data list in this method.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Hourly branch for relative ranges of at most 1441; the hour order is the slot.
        if (isRelativeDate && minDiff <= 1441l) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Parses the slot as a long and adds the row's count; counts of 1 and 3 at
                        // hour order 7 leave slot 7 at 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups store each row's count, and the last row per hour order
                        // wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2 bucket by hour with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt needs the slot's text to be a whole number within int
                        // range. Counts of 2 and 5 in hour 0 leave slot 0 at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4 bucket by weekday minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per weekday; counts of 3 and 3 on weekday 6 leave
                        // slot 5 at 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6 bucket by day of month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per day; counts of 4 and 1 on day 2 leave slot 1 at
                        // 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Date type 7 buckets by month minus one.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per month; counts of 11 and 9 in month 10 leave slot
                        // 9 at 20.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641l) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Parenthesised relative test or date type 10 or 11; order days are the zero-based
            // slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per order day; counts of 5 and 5 at order day 29
                        // leave slot 29 at 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041l) {
            // Month-order branch for relative ranges above 44641 and up to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long parse of the slot plus the count; counts of 12 and 3 at month order
                        // 8 give 15.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600l)) {
            // Year-order branch for date type 8 or a larger relative range.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per year order; counts of 7 and 13 at year order 0
                        // leave slot 0 at 20.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }

        // Title and y-axis title both come from the "Missed_call_count" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

    /**
     * Builds the short-answered count chart from rows fetched with "shortansweredcount", reading
     * getShortAnsweredCount. Branch order, slot indexes and "Other" summing follow the same rules
     * as the other count charts.
     */
    @Override
    public BarReportResponse getSiteShortAnsweredCountData(CallListReportNuxtRequest requestModel, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The relative test uses the request passed in as requestModel; the name differs but the
        // role is the same.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestModel.getDateType());
        // Inclusive span as a long, compared with the 1441, 44641, 527041 and 525600 limits.
        Long minDiff = dateTimeUtility.minDfiff(requestModel.getDateStart(), requestModel.getDateEnd()) + 1L;
        // Selector "shortansweredcount" chooses the metric returned for each row.
        List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(requestModel, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // One non-empty list per type; at most one of them is "Other".
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Labels built from the request and the grouped rows.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestModel, bundle, entityListGrouped);

        // First branch taken for short relative ranges; later branches are not tested once it
        // matches.
        if (isRelativeDate && minDiff <= 1441) {
            // by hour order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The first row's type stands for the whole group, since the group key is that
                // type.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds the row's count to the slot parsed as a long; counts of 2 and 6 at
                        // hour order 3 leave slot 3 at 8.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups store each row's count directly at its hour order; a
                        // repeated hour order keeps the last row.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 1 || requestModel.getDateType() == 2) {
            // by hour
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date types 1 and 2: the hour itself is the zero-based slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt reads the slot back before adding; counts of 1 and 1 in
                        // hour 10 leave slot 10 at 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups write each count into its hour slot, and the last row
                        // wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 3 || requestModel.getDateType() == 4) {
            // by day of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date types 3 and 4: weekday minus one is the slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The minus one is applied both where the slot is read and where it is
                        // written; counts of 3 and 2 on weekday 1 leave slot 0 at 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups overwrite the weekday slot with each row's count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 5 || requestModel.getDateType() == 6) {
            // by day of month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date types 5 and 6: day of month minus one is the slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per day; counts of 8 and 2 on day 5 leave slot 4 at
                        // 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups write each row's count into its day slot, replacing
                        // earlier rows for that day.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 7) {
            // by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date type 7: month minus one is the slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per month; counts of 4 and 4 in month 7 leave slot 6
                        // at 8.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups overwrite the month slot with each row's count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || requestModel.getDateType() == 10 || requestModel.getDateType() == 11) {
            // by order days
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Relative range up to 44641, or date type 10 or 11: order days are the slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per order day; counts of 1 and 9 at order day 14
                        // leave slot 14 at 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups write counts by order day, and the last row per slot
                        // wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // by month order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Relative ranges above 44641 and up to 527041 that no numbered type claimed.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long parse plus count; counts of 20 and 5 at month order 1 give 25.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups write counts by month order, last row per slot winning.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestModel.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // by year order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date type 8, or a relative range past the earlier limits.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // to set zeros in data to fill empty data
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0)
                        .getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" counts per year order; counts of 30 and 70 at year order 4
                        // leave slot 4 at 100.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(0)
                            .getType());


                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups write counts by year order, last row per slot winning.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Title and y-axis title both come from the "Short_duration_count" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();
    }

    /**
     * Builds the fault-count chart from rows fetched with "isfault", reading getFaultCount. The
     * loops use j for groups and k for rows, but the branch order and slot rules match the other
     * count charts.
     */
    @Override
    public BarReportResponse getSiteFaultCountData(CallListReportNuxtRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is computed in two steps, the raw difference then plus one, ending with the
        // same inclusive value the other methods compute in one expression.
        Long minDiff;
        minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd());
        minDiff = minDiff + 1;
        // Selector "isfault" chooses the fault-count metric per row.
        List<BarChartReportEntity> entities = siteBarBreakdownReportRepository.getSiteCosts(request, "isfault");
        // The raw ArrayList constructor is typed by the declared variable and only ever receives
        // series entities.
        ArrayList<BarChartSeriesEntity> series = new ArrayList();
        //Grouping of sites--------------------------------------------------------------------------------------------
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> (w.getType())));
        // Labels sized once and reused for every data list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Hourly branch for relative ranges of at most 1441.
        if (isRelativeDate && minDiff <= 1441) {
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Group index is j here, so the row loop inside uses k.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Long parse of the slot plus the fault count; counts of 1 and 2 at hour
                        // order 0 leave slot 0 at 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Regular groups store each fault count at its hour order, and the last
                        // row wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Date types 1 and 2: each row's hour is its zero-based slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Integer.parseInt reads the slot before adding; counts of 3 and 3 in hour
                        // 11 leave slot 11 at 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            //Chiamate per giorno settimana--------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Date types 3 and 4: weekday minus one is the slot, so weekday 7 fills slot 6.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Adds "Other" fault counts per weekday; counts of 2 and 1 on weekday 3
                        // leave slot 2 at 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            //Chiamate per giorno --------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Date types 5 and 6: day of month minus one is the slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Adds "Other" fault counts per day; counts of 5 and 2 on day 12 leave
                        // slot 11 at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            //Chiamate per mese --------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Date type 7: month minus one is the slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Adds "Other" fault counts per month; counts of 9 and 1 in month 1 leave
                        // slot 0 at 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Relative range up to 44641, or date type 10 or 11: order days are the slot.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Adds "Other" fault counts per order day; counts of 6 and 4 at order day
                        // 2 leave slot 2 at 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            //Chiamate per mese --------------------------------------------------------------------------------------
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Relative ranges above 44641 and up to 527041 bucket by month order.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Long parse plus fault count; counts of 15 and 15 at month order 6 give
                        // 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            //Grouping of sites--------------------------------------------------------------------------------------------
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Date type 8, or a relative range past the earlier limits, buckets by year order.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        // Adds "Other" fault counts per year order; counts of 50 and 25 at year
                        // order 1 leave slot 1 at 75.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        // Title and y-axis title both come from the "Fault_counts" key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Fault_counts")).yAxisTitle(bundle.getString("Fault_counts")).series(series).build();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public BarReportResponse getSiteBusyCountData(CallListReportNuxtRequest request, User user) {
        // The bundle variable is named labels here; it serves the "Other" name and the
        // "Busy_count" titles.
        ResourceBundle labels = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Inclusive span, compared with 1441, 44641, 527041 and 525600.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Selector "bcount" chooses the busy-count metric read through getBusyCount.
        List<BarChartReportEntity> siteBusyCount = siteBarBreakdownReportRepository.getSiteCosts(request, "bcount");

        // Raw constructor typed by the declared variable.
        ArrayList<BarChartSeriesEntity> series = new ArrayList();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = siteBusyCount.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Labels computed once; every data list below takes their size.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,labels,entityListGrouped);

        // Hourly branch for relative ranges of at most 1441.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long parse of the slot plus the busy count narrowed to int, stored as a
                        // Long; counts of 2 and 2 at hour order 6 leave slot 6 at 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups store the busy-count object as returned, and the last row
                        // per hour order wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().equals(1) || request.getDateType().equals(2)) {
            // equals compares the boxed date type with the boxed literal by value, choosing the
            // same branches as the == tests used in the other methods.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Int parse plus int count gives an Integer; counts of 1 and 3 in hour 16
                        // leave slot 16 at 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().equals(3) || request.getDateType().equals(4)) {

            // Date types 3 and 4: weekday minus one is the slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" busy counts per weekday; counts of 2 and 5 on weekday 5
                        // leave slot 4 at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((request.getDateType().equals(5) || request.getDateType().equals(6))) {
            // Date types 5 and 6: day of month minus one is the slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" busy counts per day; counts of 1 and 6 on day 9 leave slot
                        // 8 at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().equals(7)) {
            // Date type 7: month minus one is the slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" busy counts per month; counts of 3 and 3 in month 8 leave
                        // slot 7 at 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 44641 || request.getDateType().equals(10) || request.getDateType().equals(11)) {
            // && binds tighter than ||, so this is (relative and range up to 44641) or date type
            // 10 or 11; order days are the slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" busy counts per order day; counts of 2 and 2 at order day 4
                        // leave slot 4 at 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Relative ranges above 44641 and up to 527041 bucket by month order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long parse plus int count; counts of 10 and 10 at month order 3 give 20.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().equals(8) || isRelativeDate && minDiff >= 525600) {
            // Date type 8, or a relative range past the earlier limits, buckets by year order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" busy counts per year order; counts of 40 and 60 at year
                        // order 2 leave slot 2 at 100.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }


        // Builds the response into a local before returning it; the effect is the same as
        // returning the builder chain directly.
        BarReportResponse barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(labels.getString("Busy_count"))
                .yAxisTitle(labels.getString("Busy_count"))
                .series(series)
                .build();

        return barReportResponse;
    }

    // Builds the missed-call count bar series for the site breakdown report,
    // grouping entities by type and filling each series by the chosen date granularity.
    @Override
    public BarReportResponse getSiteMissedCountData(final CallListReportNuxtRequest request,
                                                    final User user) {
        // Bundle for the user's locale; every local in this method is final and assigned once.
        final ResourceBundle bundle = ResourceBundle.
                getBundle("messages", new Locale(user.getLocale()));
        // Relative-date flag, evaluated once and reused by every branch test below.
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Inclusive span, compared below with limits written as minute arithmetic.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // Selector "missedcount" chooses the metric read through getMissedCount.
        final List<BarChartReportEntity> entities = this.siteBarBreakdownReportRepository.
                getSiteCosts(request, "missedcount");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // One list per type; only the "Other" group's rows add up.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.
                stream().collect(Collectors.groupingBy(w -> (w.getType())));
        // Every data list below is sized from these labels.
        final ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // 24 * 60 + 1 equals 1441, the hourly limit the other methods write as a literal.
        if ((isRelativeDate && minDiff <=  24 * 60 + 1) ){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.
                        keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).size(); j++) {
                        // The (int) cast unboxes the hour order used as the slot. A slot of 5 plus
                        // a missed count of 2 becomes 7.
                        data.set((int)entityListGrouped.get(
                                entityListGrouped.keySet().toArray()[i]).
                                get(j).getHourOrder(), Long.parseLong(data.get(
                                (int)entityListGrouped.get(entityListGrouped.
                                        keySet().toArray()[i]).get(j).getHourOrder()).
                                toString())+ entityListGrouped.get(
                                entityListGrouped.keySet().toArray()[i]).get(j).
                                getMissedCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.
                            get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups store each missed count at its hour order, and the last
                        // row wins.
                        data.set((int)entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped .
                                        get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMissedCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else{
            // Every non-hourly case is nested inside this else. The tests run in the same order as
            // the flat else-if chains in the other methods.
            if (request.getDateType() == 1 || request.getDateType() == 2){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Int parse plus missed count at the row's hour; counts of 4 and 4 in
                            // hour 5 leave slot 5 at 8.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getHour(),
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getHour()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Regular groups overwrite the hour slot with each row's missed count.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getHour(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 3 || request.getDateType() == 4){
                // Date types 3 and 4: weekday minus one is the slot.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Adds "Other" missed counts per weekday; counts of 1 and 2 on weekday
                            // 2 leave slot 1 at 3.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getDayOfWeek()-1). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 5 || request.getDateType() == 6){
                // Date types 5 and 6: day of month minus one is the slot.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Adds "Other" missed counts per day; counts of 3 and 7 on day 30
                            // leave slot 29 at 10.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getDay()-1,
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getDay()-1). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getDay()-1,
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 7 ){
                // Date type 7: month minus one is the slot.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Adds "Other" missed counts per month; counts of 6 and 6 in month 12
                            // leave slot 11 at 12.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMonth()-1,
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getMonth()-1). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getMonth()-1,
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (isRelativeDate && minDiff <=  31 * 24 * 60 + 1 || request.getDateType() == 10 || request.getDateType() == 11){
                // 31 * 24 * 60 + 1 equals 44641. As elsewhere, && binds before ||, so date types
                // 10 and 11 enter regardless of the range.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Adds "Other" missed counts per order day; counts of 2 and 3 at order
                            // day 10 leave slot 10 at 5.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getOrderDays(),
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getOrderDays()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getOrderDays(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (isRelativeDate && minDiff <=  366 * 24 * 60 + 1){
                // 366 * 24 * 60 + 1 equals 527041, the month-order limit written as a literal in
                // the other methods.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Long parse plus missed count; counts of 8 and 2 at month order 9
                            // give 10.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Long.parseLong(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getMonthOrder()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getMonthOrder(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }

            }
            else if (request.getDateType() == 8 ||(isRelativeDate && minDiff >=  365 * 24 * 60)){
                // 365 * 24 * 60 equals 525600. A relative request reaching this test already
                // exceeds 527041, so it always passes.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Adds "Other" missed counts per year order; counts of 90 and 10 at
                            // year order 0 leave slot 0 at 100.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getYearOrder(),
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getYearOrder()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getYearOrder(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }

            }
        }

        // Title and y-axis title both come from the "User_unanswered_call_count" key.
        return BarReportResponse.builder().categories(columnLabelArray).
                reportTitle(bundle.getString("User_unanswered_call_count")).
                yAxisTitle(bundle.getString("User_unanswered_call_count")).series(series).build();
    }

    /**
     * Builds the unique personnel count bar report for a site.
     *
     * @param callListReportNuxtRequest the report request
     * @param user the user whose locale is used for the labels
     * @return the bar report
     */
    @Override
    public BarReportResponse getSitePersonnalData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {

        // get loacle of user
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // handle relative date
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // minutes between start and end
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;
        //get the report data
        List<BarChartReportEntity> entity = siteBarBreakdownReportRepository.getSiteCosts(callListReportNuxtRequest, "UNIQUEPERSONCOUNTBYORGANIZATION");

        // new object for Bar Chart SeriesEntity
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        //group data by type
        Map<Object, List<BarChartReportEntity>> entityListGrouped = (Map) entity.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // prepare column - labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages, entityListGrouped);
        //fill the data
        // handle relative date , by hour.
        if (isRelativeDate && minDiff <= 1441) {
            // The grouping map came through a raw Map cast, but its keys and lists are used
            // exactly as in the typed methods.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");
                // Raw ArrayList, so set accepts any value without a compile-time type check. Each
                // group still gets its own fresh zero list.
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long parse of the slot plus the unique personnel count; counts of 3 and
                        // 1 at hour order 9 leave slot 9 at 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Regular groups store each row's personnel count at its hour order, and
                        // the last row wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // Date types 1 and 2: the hour is the zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Int parse plus count; counts of 2 and 2 in hour 18 leave slot 18 at 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);


            }

        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // day of week ...
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Weekday branch: slot is weekday minus one.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" personnel counts per weekday; counts of 5 and 1 on weekday
                        // 1 leave slot 0 at 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            //day of month...
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Day-of-month branch: slot is day minus one.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Adds "Other" personnel counts per day; counts of 4 and 3 on day 3 leave
                        // slot 2 at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                tempObject.setData(data);
                series.add(tempObject);
            }


        } else if (callListReportNuxtRequest.getDateType() == 7) {
            // month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Month branch: slot is month minus one.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" personnel counts per month; counts of 7 and 3 in month 5
                        // leave slot 4 at 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11 || (isRelativeDate && minDiff <= 44641)) {
            // by day order, handle relative date ...
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Order-day branch: order days are the slot.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Adds "Other" personnel counts per order day; counts of 1 and 1 at order
                        // day 20 leave slot 20 at 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // handle relative date , by month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Month-order branch for relative ranges above 44641 and up to 527041.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long parse plus count; counts of 25 and 5 at month order 10 give 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            //year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Year-order branch for date type 8 or a larger relative range.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Adds "Other" personnel counts per year order; counts of 12 and 8 at year
                        // order 1 leave slot 1 at 20.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {

                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        }

        // Title and y-axis title both come from the "Unique_personnel_count" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Unique_personnel_count"))
                .yAxisTitle(messages.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }

    /**
     * Totals one group's counts for the descending sort in getSiteCountData. An empty list returns
     * 0. Counts of 4, 5 and 3 return 12.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> b) {
        int sum = 0;
        // The compound += narrows each count to int, so a total beyond int range wraps around
        // instead of failing.
        for (int i = 0; i < b.size(); i++)
            sum += b.get(i).getCount();
        return sum;
    }

    /**
     * Sole constructor, so Spring injects the three collaborators through it. They are assigned
     * once here and only read afterwards.
     */
    public SiteBarBreakdownReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.siteBarBreakdownReportRepository = siteBarBreakdownReportRepository;
    }


}
