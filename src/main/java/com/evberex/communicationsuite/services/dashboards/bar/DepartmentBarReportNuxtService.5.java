package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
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
 * Service that builds the department bar reports. Answered-call entities are
 * grouped by department and the series data is filled according to the
 * requested date type.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {

	private IDepartmentBarReportNuxtRepository departmentBarReportRepository;
	
	private BarChartUtility barChartUtility;
	
	private DateTimeUtility dateTimeUtility;	
	
	/**
	 * Builds one stacked series per department from the "answeredcount" rows, laid out on the
	 * buckets from prepareLabelList. If no date branch matches, the series list stays empty but
	 * the categories are still returned. An empty repository result gives no series.
	 */
	@Override
	public BarReportResponse getDepartmentAnsweredCountData(CallListReportNuxtRequest request, User user) {
		// The user's locale string becomes the bundle locale. A missing "Other" or
		// "Answered_call_count" key throws MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// The +1 is added before every threshold below is checked. Changing it moves the boundary
		// between the branches.
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1l;
		List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "answeredcount");
		ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
		// Rows are grouped by department id. Key order is not specified, so the order of the
		// series follows the map's iteration order. Each keySet().toArray() call builds a new
		// array, and index i picks the same group only because the map is not changed while it is
		// read.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
		// Branches are tested top to bottom and the first match wins. A relative range that fails
		// this check falls through to the dateType tests before the later minDiff limits are
		// tried.
		if ((isRelativeDate && minDiff <= 1441l)) {
			 // The body is the same in every branch. Only the row field used as the bucket index
			 // and the parse type change.
			 for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				 BarChartSeriesEntity entity = new BarChartSeriesEntity();
				 // Every series shares stack "1", so departments are drawn stacked in one bar per
				 // bucket.
				 entity.setStack("1");
				 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				 // Department id -1 collects rows under the localized "Other" name. Its rows are
				 // summed into the bucket, because several of them can map to the same index.
				 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
					 entity.setName(bundle.getString("Other"));
					 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						 // The current slot is read back through toString and parsed, so it works
						 // with whatever numeric zero fillWithZeros stores. hourOrder must be
						 // 0-based and below the label count, or set throws
						 // IndexOutOfBoundsException.
						 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong((data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					 }
				 } else {
					 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						// Named departments overwrite the slot. If a department has two rows for
						// one bucket, only the last row is kept.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
						}			
				}
				 entity.setData(data);
				 series.add(entity);
				 }
			}else if (request.getDateType() == 1 || request.getDateType() == 2) {
		    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			 BarChartSeriesEntity entity = new BarChartSeriesEntity();
			 entity.setStack("1");
			 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
			 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
				 entity.setName(bundle.getString("Other"));
				 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					 // This branch sums with Integer.parseInt. A running sum beyond int range
					 // makes the next parse throw NumberFormatException.
					 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
				}
			 } else {
				 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
				 for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

					data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}			
			}
			 entity.setData(data);
			 series.add(entity);
			 }

		} else if (request.getDateType() == 3 || request.getDateType() == 4) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				 BarChartSeriesEntity entity = new BarChartSeriesEntity();
				 entity.setStack("1");
				 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
					 entity.setName(bundle.getString("Other"));
					 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						 // dayOfWeek is 1-based, so 1 lands in slot 0.
						 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1)).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				 } else {
					 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
						}			
				}
				 entity.setData(data);
				 series.add(entity);
				 }
			}else if (request.getDateType() == 5 || request.getDateType() == 6) {
				for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					 BarChartSeriesEntity entity = new BarChartSeriesEntity();
					 entity.setStack("1");
					 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
						 entity.setName(bundle.getString("Other"));
						 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							 // day is 1-based. For example, day 31 goes to slot 30, which needs at
							 // least 31 labels.
							 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1)).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
						}
					 } else {
						 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
						for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							}			
					}
					 entity.setData(data);
					 series.add(entity);
					 }
				}else if (request.getDateType() == 7) {
					for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
						 BarChartSeriesEntity entity = new BarChartSeriesEntity();
						 entity.setStack("1");
						 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
						 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
							 entity.setName(bundle.getString("Other"));
							 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
								 // month is 1-based, so 12 needs 12 labels.
								 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1)).toString())) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
							}
						 } else {
							 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
							 for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
								}			
						}
						 entity.setData(data);
						 series.add(entity);
						 }
			}else if ((isRelativeDate && minDiff <=44641l) || request.getDateType() == 10 || request.getDateType() == 11) {
		for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			 BarChartSeriesEntity entity = new BarChartSeriesEntity();
			 entity.setStack("1");
			 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
			 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
				 entity.setName(bundle.getString("Other"));
				 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()))).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
					}
			 } else {
				 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
				for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

					data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}			
			}
			 entity.setData(data);
			 series.add(entity);
			 }
			} else if (isRelativeDate && minDiff <= 527041l) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			 BarChartSeriesEntity entity = new BarChartSeriesEntity();
			 entity.setStack("1");
			 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
			 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
				 entity.setName(bundle.getString("Other"));
				 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong((data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
					}
			 } else {
				 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
				 for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
					data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}			
			}
			 entity.setData(data);
			 series.add(entity);
			 }
				 } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600l)) {
					for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					 BarChartSeriesEntity entity = new BarChartSeriesEntity();
					 entity.setStack("1");
					 ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					 if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1)) {
						 entity.setName(bundle.getString("Other"));
						 for (int j=0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							 data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt((data.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()))).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());						 
							}
					 } else {
						 entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
						for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							}			
					}
					 entity.setData(data);
					 series.add(entity);
					 }
				} 

		// The title and the y-axis share one bundle key.
		BarReportResponse barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count"))
                .series(series)
                .build();
		return barReportResponse;
	}

}
