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
 * Builds a stacked bar chart of unique personnel counts per department. The time bucket is chosen
 * from dateType and the span of the requested range.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    @Override
    public BarReportResponse getDepartmentPersonnalData(CallListReportNuxtRequest request, User user) {
        // The "Other" and "Unique_personnel_count" keys must exist in the bundle for the user's
        // locale, or getString throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The branches below use isRelativeDate to choose the bucket from the span length rather
        // than from dateType alone.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is why the thresholds below sit one above a round count: 1441 = 1440 + 1, 44641 =
        // 31 * 1440 + 1 and 527041 = 366 * 1440 + 1. Changing either side alone moves every
        // boundary by one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // All rows come back in one call and are split per department below. An empty result gives
        // no series but still the full label list.
        List<BarChartReportEntity> entities = this.departmentBarReportRepository.getDepartmentCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // groupingBy uses a HashMap, so the order of the series does not follow department id. A
        // null department id makes groupingBy throw NullPointerException. Every group holds at
        // least one row, so get(0) below cannot fail on an empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));

        // The label count sets the length of every series built below, and every row index must
        // fall inside it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        
        //IF dateType is in relative dates and difference is at most 1440 minutes then the data is indexed by [hour order]
        if (isRelativeDate && minDiff <= 1441) {
            // Each grouped department id becomes one series. keySet().toArray() is rebuilt on
            // every access, and it keeps the same order because the map is not changed inside the
            // loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack value, so all departments are stacked into one
                // bar per column.
                entity.setStack("1");
                // Slots with no row keep zero, so each series has exactly one value per label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department id -1 collects rows with no real department. It is shown under the
                // localized "Other" label instead of a department name.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows for department id -1 are summed into the slot, because several rows
                        // can share one slot in that group. The slot is read back through toString
                        // and parsed so the sum works whatever numeric type fillWithZeros stored.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(Integer.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    // The name comes from the first row of the group. All rows in a group share
                    // the id, and the name is assumed to match.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named departments overwrite the slot, so if two rows share a slot, only
                        // the last one counts.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 1 or 2 then the data is indexed by [hour]
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(Integer.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 3 or 4 then the data is indexed by [day of the week]
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // dayOfWeek is 1-based, so day 1 goes to index 0. A value above
                        // columnLabelArray.size() throws IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().toString()) - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 5 or 6 then the data is indexed by [day of the month]
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // day is 1-based, so day 31 goes to index 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().toString()) - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                     }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 7 then the data is indexed by [month of the year]
        else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // month is 1-based, so month 12 goes to index 11 of a twelve-slot list.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().toString()) - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } 
        //ELSE IF dateType is in relative dates and the difference is at most 31 days, or dateType is 10 or 11, then the data is indexed by [day order]
        else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } 
        //ELSE IF dateType is in relative dates and the difference is at most 366 days then the data is indexed by [month order]
        else if (isRelativeDate && minDiff <= 527041) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } 
        //ELSE IF dateType is 8, or relative dates span at least 525600 minutes, then the data is indexed by [year order]
        else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(Integer.parseInt(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().toString())).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Unique_personnel_count")).yAxisTitle(bundle.getString("Unique_personnel_count")).series(series).build();
    }

    /**
     * All collaborators come in through the constructor, which is the one Spring uses to inject
     * them.
     */
    public DepartmentBarReportNuxtService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final IDepartmentBarReportNuxtRepository departmentBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.departmentBarReportRepository = departmentBarReportRepository;
    }
}
