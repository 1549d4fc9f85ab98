package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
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
 * Spring service that turns per-site unanswered-call rows into one stacked bar series per site,
 * with one bucket per chart column.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {

	private BarChartUtility barChartUtility;
	private DateTimeUtility dateTimeUtility;
	private ISiteBarReportRepository siteBarReportRepository;

	/**
	 * Builds the unanswered-call count bar report for sites: one series per site,
	 * each bucketed according to the requested date type.
	 */
	@Override
	public BarReportResponse getSiteUnansweredCountData(CallListReportRequest callListReportRequest, User user) {
		// Messages are resolved in the user's locale. ResourceBundle falls back to the base
		// "messages" bundle when no locale-specific one exists, and throws
		// MissingResourceException if a key such as "Other" is absent from both.
		ResourceBundle res = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
		// difference between start and end in minutes, inclusive
		Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd())+1l;

		// An empty result gives no groups, so the response still carries labels and titles but no
		// series.
		List<BarChartReportEntity> BarChartReportEntities = siteBarReportRepository.getSiteCosts(callListReportRequest, "unansweredcount");
		
		// Series are added in the key order of the groupingBy map. That order is not defined, so
		// it need not follow site id or site name.
		ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<BarChartSeriesEntity>();

		// group by site
		Map<Object, List<BarChartReportEntity>> groupOrganizedList = 
				BarChartReportEntities.stream()
		                .collect(Collectors.groupingBy(w -> w.getSiteId()));
	
		// column labels of the chart
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, res, groupOrganizedList);


		// This relative check runs before the date-type checks below, so it wins for any relative
		// type when the span is a day or less. 1441 is 24*60 + 1, because minDiff already adds
		// one: a raw difference of 1440 minutes gives 1441 and still uses hour order.
		if (isRelativeDate && minDiff <= 1441l) {
			// relative range up to one day: buckets by hour order
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				// keySet().toArray() is rebuilt on every access. The map is not changed inside the
				// loop, so index i keeps pointing at the same site group throughout one iteration.
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				// The data list is as long as the label list, so each bucket index lines up with
				// one column label. An index at or past that length makes ArrayList.set throw
				// IndexOutOfBoundsException.
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				// Site id -1 rows form a single "Other" group that may hold several rows for the
				// same bucket, so their counts are added to the value already in that bucket.
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHourOrder(),
								Long.parseLong(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHourOrder()).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					// For a real site, each row overwrites its bucket. Two rows for the same
					// bucket keep only the last one's count.
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j)
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHourOrder(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);
			}
		}
		else if (callListReportRequest.getDateType().intValue() == 1 ||
					callListReportRequest.getDateType().intValue() == 2) {
			// buckets by hour of day
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// The hour is used as the index unchanged, so hour 0 goes to column 0.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHour(),
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHour()).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
					
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHour(),
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() == 3 ||
					callListReportRequest.getDateType().intValue() == 4) {
			// buckets by day of week
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Day of week is 1-based and is shifted to a 0-based index: 1 goes to
						// index 0 and 7 goes to index 6.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDayOfWeek()-1,groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() == 5 ||
					callListReportRequest.getDateType().intValue() == 6) {
			// buckets by day of month
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Day of month is shifted to a 0-based index: day 1 goes to index 0 and
						// day 31 goes to index 30.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDay()-1,
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDay()-1).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDay()-1,groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() == 7) {
			// buckets by month
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Month is shifted to a 0-based index: month 1 goes to index 0 and month
						// 12 goes to index 11.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonth()-1,
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonth()-1).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
					
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonth()-1,groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() != 8 && (!isRelativeDate || minDiff < 525600l)) {
			// && binds tighter than ||, so date types 10 and 11 always use day order whatever the
			// span. 44641 is 31*24*60 + 1, which lets a relative range of up to 31 days (plus the
			// inclusive minute) use day order.
			if (isRelativeDate && minDiff <= 44641l || callListReportRequest.getDateType().intValue() == 10 || callListReportRequest.getDateType().intValue() == 11) {
				// buckets by day order
				for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
					BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
					bar.setStack("1");
					ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
					
					if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
						bar.setName(res.getString("Other"));
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							// The day order is used as a 0-based index with no shift.
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getOrderDays(),
									Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getOrderDays()).toString())+
									groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
						}
					}
					else {
						bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getOrderDays(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
						}
					}
					bar.setData(dataArray);
					seriesEntities.add(bar);

				}
			}else if (isRelativeDate && minDiff <= 525601l) {
				// buckets by month order
				for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
					BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
					bar.setStack("1");
					ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
					
					if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
						bar.setName(res.getString("Other"));
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							// The month order is used as a 0-based index with no shift.
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonthOrder(),
									Long.parseLong(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+
									groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
						}
					}
					else {
						bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonthOrder(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
						}
					}
					bar.setData(dataArray);
					seriesEntities.add(bar);

				}
			}
		}else {
			// buckets by year order
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// The year order is used as a 0-based index with no shift.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getYearOrder(),
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getYearOrder()).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getYearOrder(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}
		
		// The report title and the y-axis title come from the same message key.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(res.getString("Missed_call_count"))
				.yAxisTitle(res.getString("Missed_call_count"))
				.series(seriesEntities)
				.build();
	}

}
