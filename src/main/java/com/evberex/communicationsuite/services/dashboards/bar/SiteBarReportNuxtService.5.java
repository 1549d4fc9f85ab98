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
 * Service that turns per-site answered call rows into stacked bar chart series.
 */
@Service
public class SiteBarReportNuxtService implements ISiteBarReportNuxtService  {


	private  ISiteBarReportNuxtRepository siteBarReportRepository;
	private  BarChartUtility barChartUtility;
	private DateTimeUtility dateTimeUtility;


	/**
	 * Builds one series per site; the date type and the range length choose which time field
	 * indexes the columns.
	 */
	@Override
	public BarReportResponse getSiteAnsweredCountData(CallListReportNuxtRequest request,User user )  {
		// Labels, including "Other" and the titles, come from the messages bundle for the user's
		// locale.
		ResourceBundle props = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// One is added to the difference before it is compared with the thresholds below.
		Long minDiff=dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		List<BarChartReportEntity> entities= siteBarReportRepository.getSiteCosts(request,"answeredcount");	
		ArrayList<BarChartSeriesEntity> series= new ArrayList<>();
		// Grouping by site id makes each site one series.
		Map<Object, List<BarChartReportEntity>> entityListGrouped= entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
		ArrayList<String> columnLabelArray= barChartUtility.prepareLabelList(request, props, entityListGrouped);
		// Branches are tested in this order and only the first match runs, so a relative range up
		// to 1441 uses hour order even if its type is also 1 or 2. 1441, 44641 and 527041 are
		// 1440, 44640 and 527040 plus the 1 added to minDiff.
		if(isRelativeDate && minDiff<=1441) {
			// Series follow the map's key order, which groupingBy does not sort.
			// keySet().toArray() is rebuilt on each use but gives the same order while the map is
			// unchanged, so index i names one site throughout.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				// Every series gets the same stack value so the sites stack in one bar per column.
				entity.setStack("1");
				// Every slot starts at zero so periods without rows still plot. The size comes
				// from the label list so data and categories stay the same length.
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// groupingBy never produces an empty list, so get(0) always has a row, and every
				// row in a group has the same site id. Site -1 is shown under the localized
				// "Other" label.
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// The Other series adds each row onto its slot, so rows landing in one
						// slot are summed; for example, 3 then 4 in slot 2 leaves 7.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
								Long.parseLong(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Named sites overwrite the slot, so when a slot repeats only the last
						// row's count is kept. The rows are expected to be one per site and slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}
				}
				entity.setData(data);
				series.add(entity);

			}
		}else if(request.getDateType()==1 || request.getDateType()==2) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Hour is used as a slot index without an offset, so hour 0 fills the
						// first column.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}
				}
				entity.setData(data);
				series.add(entity);

			
			}
		}else if(request.getDateType()==3 || request.getDateType()==4) {	
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Day of week is 1-based, so 1 maps to slot 0 and 7 to slot 6. Every index
						// must be below columnLabelArray.size(), or set throws
						// IndexOutOfBoundsException.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1)
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}else if(request.getDateType()==5 || request.getDateType()==6) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			BarChartSeriesEntity entity = new BarChartSeriesEntity();
			entity.setStack("1");
			ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
			if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1) {
			    entity.setName(props.getString("Other"));	
			    for(int j=0;j <entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)	{	  
			    	// Day of month 1 lands in slot 0 and day 31 in slot 30.
			    	data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, 
			    			Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							
			    }
			  
			}else {
			    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());	
			    for(int j=0;j <entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)	{	  
			    	data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, 
			    			entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							
			    }
			}
			entity.setData(data);
			series.add(entity);
			
			}
		}else if(request.getDateType()==7) {	
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Month 1 lands in slot 0 and month 12 in slot 11.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1)
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}else if((isRelativeDate && minDiff<=44641) || request.getDateType()==10 || request.getDateType()==11) {		
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}	
		}else if(isRelativeDate && minDiff<=527041) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
								Long.parseLong(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}
		else if(request.getDateType()==8 || (isRelativeDate && minDiff>=525600)) {		
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}
		BarReportResponse result= BarReportResponse.builder()
		.categories(columnLabelArray)
		.reportTitle(props.getString("Answered_call_count"))
		.yAxisTitle(props.getString("Answered_call_count"))
		.series(series)
		.build();	
					
		return result;
	}

}
