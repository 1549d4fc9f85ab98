package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar-chart data of busy counts per site, with one series per site id and one
 * column per time bucket.
 */
@Service
public class SiteBarReportNuxtService implements ISiteBarReportNuxtService {

	private BarChartUtility barChartUtility;
	private DateTimeUtility dateTimeUtility;
	private ISiteBarReportNuxtRepository siteBarReportRepository;

	/**
	 * Picks a bucket scheme from the date type and range length, then spreads each site's rows
	 * into the matching columns. With no rows, or when no branch matches, it returns the
	 * categories with an empty series list.
	 */
	@Override
	public BarReportResponse getSiteBusyCountData(CallListReportNuxtRequest clrNuxtRequest,
			User user) {

		// Labels come from the "messages" bundle for the user's locale. A missing key such as
		// "Other" or "Busy_count" makes getString throw.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(clrNuxtRequest.getDateType());
		// minDiff carries a +1, so every threshold below is one more than the raw difference it
		// admits; for example, 1441 lets through a raw difference of up to 1440.
		Long minDiff = dateTimeUtility.minDfiff(clrNuxtRequest.getDateStart(), clrNuxtRequest.getDateEnd()) + 1;
		List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(clrNuxtRequest, "bcount");
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
		// All rows with site id -1 fall into one group and become a single "Other" series. Series
		// order follows the map's key order, which groupingBy does not guarantee.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
		// The label list is built from the same grouped data and request, and its size fixes the
		// length of every data list.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(clrNuxtRequest, bundle, entityListGrouped);
		BarChartSeriesEntity entity;
		
		ArrayList<Object> data;
		
		// Branch order decides overlaps. A relative range is tested here before the fixed date
		// types 1 to 7, and the relative year-by-months test comes before dateType 8.
		if (isRelativeDate && (minDiff <= 1441l)) {

			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				// Every series gets the same stack value "1", so the sites are stacked in one bar
				// per column.
				entity.setStack("1");

				// Every series starts as a zero-filled list of the label count, so buckets without
				// rows still show 0 and all series line up with the categories.
				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// site id -1 collects the remaining sites, their counts are added up
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// hourOrder is used directly as a zero-based index and must be below
						// columnLabelArray.size(), or set throws IndexOutOfBoundsException.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					// A named site's row replaces the bucket value. If two rows share a bucket,
					// the last one is kept.
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 1 || clrNuxtRequest.getDateType() == 2) {

			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// getHour is used directly as the index, so hour 0 fills the first column.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 3 || clrNuxtRequest.getDateType() == 4) {

			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// dayOfWeek is one-based; dayOfWeek 1 lands in column 0 and 7 in column 6.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 5 || clrNuxtRequest.getDateType() == 6) {

			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// day is one-based, so day 31 lands in index 30 and needs at least 31
						// labels.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 7) {

			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// month is one-based; month 12 lands in index 11.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if ((isRelativeDate && minDiff <= 44641l) || clrNuxtRequest.getDateType() == 10 || clrNuxtRequest.getDateType() == 11) {

			// MONTH BY DAYS
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// orderDays is already zero-based and is used without adjustment.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (isRelativeDate && minDiff <= 527041l) {

			// YEAR BY MONTHS
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// monthOrder is zero-based, like hourOrder.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 8 || ((isRelativeDate && minDiff >= 525600l))) {

			// BY YEARS
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						// yearOrder is zero-based, like hourOrder.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		}
		// The report title and the y-axis title both use the "Busy_count" label.
		return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Busy_count")).yAxisTitle(bundle.getString("Busy_count")).series(series).build();
	}
}
