/*
 * Builds a stacked bar chart of counts grouped by user name, and a pie summary derived from it.
 * getBarChart loads rows from the repository and, when typeOfOrder is 1, replaces the codes "0" to
 * "6" with localized messages. It then groups the rows by name, orders the groups by total count,
 * and writes each group's counts into a zero-filled array that lines up with the column labels
 * from BarChartUtility. The time field used as the array index depends on the request's date type
 * or, for relative dates, on the span computed by DateTimeUtility. Groups past the fifth are
 * merged, so at most six series are returned. getPieChart takes such a response and reduces each
 * of its first six series to a name and a total.
 */
package com.evberex.communicationsuite.services.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportPersonListBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportPersonListBarService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as a service bean. Lombok's all-args constructor is the only constructor,
 * so Spring injects the three fields through it.
 */
@Service
@AllArgsConstructor
public class SentReportPersonListBarService implements ISentReportPersonListBarService {
	
	private BarChartUtility barChartUtility;
	private DateTimeUtility dateTimeUtility;
	private ISentReportPersonListBarRepository sentReportPersonListBarRepository;

	@Override
	public BarReportResponse getBarChart(CallListReportRequest callListReportRequest, User user, int typeOfOrder) {
		// Messages are looked up with the user's locale string. getString throws
		// MissingResourceException if any key used below is missing from the bundle.
		ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean relativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
		// minDiff stays 0 for non-relative date types and is only compared when relativeDate is
		// true.
		Long minDiff = (long) 0;
		if (relativeDate) {
			// The leading + is unary plus, so this line assigns rather than adds. The span is then
			// increased by one, so a span of 1440 becomes 1441 and still passes the first
			// threshold below.
			minDiff = +this.dateTimeUtility.minDfiff(callListReportRequest.getDateStart(),
					callListReportRequest.getDateEnd());
			minDiff += 1;
		}
		// typeOfOrder also goes to the repository. Here, value 1 turns on the relabelling of
		// status codes and value 0 turns on the special handling of the "other" group.
		List<BarChartReportEntity> entities = this.sentReportPersonListBarRepository.getBarChart(callListReportRequest,
				typeOfOrder);


        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
		if(typeOfOrder == 1) {
			for (BarChartReportEntity entity:entities) {
				// Switching on a null String throws NullPointerException, so every row needs a
				// user name here. Names outside "0" to "6" are left unchanged. Relabelling happens
				// before grouping, so rows group and sort by their displayed label.
				switch (entity.getUserName()) {
					case "0":
						entity.setUserName(messages.getString("Pending"));
						break;
					case "1":
						entity.setUserName(messages.getString("In_progress"));
						break;
					case "2":
						entity.setUserName(messages.getString("Try_again_later"));
						break;
					case "3":
						entity.setUserName(messages.getString("Successful"));
						break;
					case "4":
						entity.setUserName(messages.getString("No_data"));
						break;
					case "5":
						entity.setUserName(messages.getString("File_too_big"));
						break;
					case "6":
						entity.setUserName(messages.getString("Error"));
						break;
				}
			}
		}
		// groupingBy builds a HashMap with unspecified iteration order and rejects a null key, so
		// user names must be non-null for every order type. Each grouped list is non-empty, which
		// makes get(0) below safe.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getUserName));

		// Keys are read in reverse keySet order and each group is copied into a new list. For
		// typeOfOrder 0 the "other" group is held back so the sort cannot move it.
		ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();
		for (int i = (entityListGrouped.keySet().size() - 1); i >= 0; i--) {
			if (typeOfOrder == 0 && !entityListGrouped.get(entityListGrouped
					.keySet().toArray()[i]).get(0).getUserName().equals("other")){
				entityListGrouped1.add(entityListGrouped.get(entityListGrouped
						.keySet().toArray()[i]).stream().collect(Collectors.toList()));
			} else if (typeOfOrder != 0) {
				entityListGrouped1.add(entityListGrouped.get(entityListGrouped
						.keySet().toArray()[i]).stream().collect(Collectors.toList()));
			}
		}
		// Sorts groups by total count, largest first; for example totals 40, 90 and 15 become 90,
		// 40, 15. List.sort is stable, so equal totals keep the reverse keySet order.
		entityListGrouped1.sort((v1, v2) -> Integer.compare(sumArrayListElementsBarChart(v2), sumArrayListElementsBarChart(v1)));
		// For typeOfOrder 0, appending "other" after the sort makes it the last group, which is
		// the series the merge step keeps as the catch-all. For any other order value nothing is
		// added here.
		for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			if (typeOfOrder == 0 && entityListGrouped.get(entityListGrouped
					.keySet().toArray()[i]).get(0).getUserName().equals("other")){
				entityListGrouped1.add(entityListGrouped.get(entityListGrouped
						.keySet().toArray()[i]).stream().collect(Collectors.toList()));
			}
		}
		ArrayList<String> columnLabelArray;
		// Labels are built from the grouped map, and their count sets the length of every data
		// array. Each bucket index below must lie between 0 and that count minus one, or
		// ArrayList.set throws.
		columnLabelArray = this.barChartUtility.prepareLabelList(callListReportRequest, messages, entityListGrouped);
		// Branches are tried in order and the first match picks the bucket field: getHourOrder,
		// getHour, getDayOfWeek - 1, getDay - 1, getMonth - 1, getYearOrder, getOrderDays, then
		// getMonthOrder. If none matches, series stays empty while categories are still returned.
		if (relativeDate && minDiff <= 1441){
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// Groups from the sixth on take the localized Other name and accumulate with +=.
				// The top five assign with =, so if one group has two rows for the same bucket,
				// the last row wins.
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						// The current cell is read back through its string form, parsed, and
						// increased by this row's count.
						data.set(entityListGrouped1.get(i).get(j).getHourOrder(),
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					// A top-five series is named after its group's key. For typeOfOrder 0 this can
					// be the raw "other" when there are fewer than six groups in total.
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getHourOrder(),
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			// Fold the series from the sixth on into the last one, then drop them
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					// Example: with eight series at indexes 0 to 7, indexes 5 and 6 are added cell
					// by cell into index 7. With six or fewer series this loop does not run. The
					// (Integer) casts require every cell to hold an Integer.
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			// size is captured first because each removal shrinks the list. Removing index 5 again
			// and again deletes whatever shifts into it, so eight series become the top five plus
			// the merged last series.
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}
		}
		else if(callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2){
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						data.set(entityListGrouped1.get(i).get(j).getHour(),
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour()).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getHour(),
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}
		}
		else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4){
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1,
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek() -1).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() -1,
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}
		}
		else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6){
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						data.set(entityListGrouped1.get(i).get(j).getDay() -1,
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay() -1).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getDay() -1,
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}		}
		else if (callListReportRequest.getDateType() == 7){
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						data.set(entityListGrouped1.get(i).get(j).getMonth() - 1,
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth() -1).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getMonth() -1,
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}
		}
		else if (callListReportRequest.getDateType() == 8 || (relativeDate && minDiff >= 527040)) {
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						data.set(entityListGrouped1.get(i).get(j).getYearOrder(),
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getYearOrder(),
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}		}
		else if ((relativeDate && minDiff <= 44641) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						data.set(entityListGrouped1.get(i).get(j).getOrderDays(),
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getOrderDays(),
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}
		}
		else if (relativeDate && minDiff < 527040) {
			for (int i = 0; i < entityListGrouped1.size() ; i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (i >= 5) {
					entity.setName(messages.getString("Other"));
					for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
						data.set(entityListGrouped1.get(i).get(j).getMonthOrder(),
								Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
					}
				} else {
					entity.setName(entityListGrouped1.get(i).get(0).getUserName());
					for (int j = 0; j < entityListGrouped1.get(i).size() ; j++) {
						data.set(entityListGrouped1.get(i).get(j).getMonthOrder(),
								entityListGrouped1.get(i).get(j).getCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
			for (int i = 5; i < series.size() -1; i++) {
				for (int j = 0; j < series.get(i).getData().size(); j++) {
					int result = (Integer) series.get(series.size()-1).getData().get(j) + (Integer) series.get(i).getData().get(j);
					series.get(series.size()-1).getData().set(j, result);
				}
			}
			int size = series.size();
			for (int i = 5; i < size -1; i++) {
				series.remove(5);
			}		}
		// The report title and the y-axis title both use the Company message.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.series(series)
				.reportTitle(messages.getString("Company"))
				.yAxisTitle(messages.getString("Company"))
				.build();
	}

	/**
	 * Takes the first six series, or fewer if the response has fewer, and turns each into a
	 * two-element list of its name and the sum of its data, kept in series order.
	 */
	@Override
	public Map<String, Object> getPieChart(BarReportResponse barReportResponse, ResourceBundle messages, int typeOfOrder) {
		ArrayList<Object> companyPie = new ArrayList<>();
		// i <= size - 1 is the same test as i < size. An empty series list gives an empty
		// data_chart.
		for (int i = 0; i < 6 && i <= barReportResponse.getSeries().size() - 1; i++) {
			// The name is stored as a StringBuilder, not a String. Appending a null name gives the
			// text null.
			StringBuilder name = new StringBuilder("");
			name.append(barReportResponse.getSeries().get(i).getName());
			// The total is summed over the data cells by ReportUtility, so a merged Other series
			// adds up to its combined count.
			int sum = ReportUtility.sumArrayListElements(barReportResponse.getSeries().get(i).getData());
			companyPie.add(new ArrayList<Object>(Arrays.asList(name, sum)));
		}
		Map<String, Object> pieChart = new HashMap<String, Object>();
		// The pairs are returned under the single key data_chart.
		pieChart.put("data_chart", companyPie);
		return pieChart;
	}

	/**
	 * Gives the sort key for the groups by adding every row's count into an int. An empty list
	 * gives 0, and counts 3, 7 and 5 give 15.
	 */
	private int sumArrayListElementsBarChart( List<BarChartReportEntity> barChartReportEntities) {
		int sum = 0;
		for (int i = 0; i < barChartReportEntities.size(); i++) {
			sum += barChartReportEntities.get(i).getCount();
		}
		return sum;
	}

}
