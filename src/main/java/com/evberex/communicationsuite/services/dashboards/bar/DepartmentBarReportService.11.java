package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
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
 * Builds stacked bar chart data of unique personnel counts per department. Which time slot a row
 * fills depends on the request's date type and on the length of the requested range.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportRepository departmentBarReportRepository;

    /**
     * Builds the unique personnel count bar report: fetches the department data,
     * groups it by department and fills each series according to the requested date type.
     *
     * @return BarReportResponse
     */
    @Override
    public BarReportResponse getDepartmentPersonnalData(CallListReportRequest model, User currentUser) {

        // The bundle follows the user's locale. The keys "Other" and "Unique_personnel_count" must
        // exist in it, or getString throws MissingResourceException.
        ResourceBundle rbundle = ResourceBundle.getBundle("messages",new Locale(currentUser.getLocale() ));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(model.getDateType());

        // The one added here counts in every threshold comparison below. Changing it moves all the
        // relative-range branch boundaries.
        Long minDiff = dateTimeUtility.minDfiff(model.getDateStart(), model.getDateEnd()) + 1;
        List<BarChartReportEntity> departmentCosts = departmentBarReportRepository.getDepartmentCosts(model,"UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> serieModelList = new ArrayList<BarChartSeriesEntity>();

        // groupingBy guarantees no map ordering, so the series order need not follow the
        // repository's row order. A row with a null department ID makes groupingBy throw
        // NullPointerException. Every group holds at least one row, so get(0) below always finds
        // an element.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = departmentCosts.stream()
                .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels are built before any branch runs, from the request and the grouped rows. Their
        // count fixes the length of every series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(model, rbundle, entityListGrouped);

        // The branches are tested in order, and only the first match runs. A relative range with
        // minDiff up to 1441 always lands here. The year branch catches relative ranges with
        // minDiff of 525600 or more before the relative-year test is reached, so that test only
        // sees values from 44642 to 525599. If no branch matches, the response carries the labels
        // with an empty series list.
        if (isRelativeDate && minDiff <= 1441L) { // for hour

            // The key array is rebuilt on each access, but the map is not changed here, so index i
            // names the same department throughout one iteration.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                // All series share stack "1", so the departments stack into one bar per column.
                serieModel.setStack("1");
                // Every series has as many cells as there are column labels. A row whose slot
                // index falls outside that range makes set throw IndexOutOfBoundsException.
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Rows with department ID -1 are shown under the localized "Other" name. Only this
                // group sums rows that share a slot. For named departments, a later row for the
                // same slot replaces the earlier value.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell is read back through toString and parsed, so every cell must
                        // print as an integer.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()));
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if (model.getDateType() == 1 || model.getDateType() == 2) { // by hour of day


            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt is used here and in the day-of-week, day and month
                        // branches. A running total beyond the int range therefore throws
                        // NumberFormatException. The hour-order and relative-year branches parse
                        // as long.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if (model.getDateType() == 3 || model.getDateType() == 4) { // by day of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The day of week arrives 1-based and is shifted to a 0-based slot. A
                        // value of 0 gives index -1 and throws.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()));
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }
        } else if (model.getDateType() == 5 || model.getDateType() == 6) { // by day of month

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The day arrives 1-based, so day 1 fills slot 0.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }
        } else if (model.getDateType() == 7) { // by month

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The month arrives 1-based, so month 1 fills slot 0.
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }
        } else if (model.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) { // by year

            // Entered either for date type 8 or for a relative range with minDiff of 525600 or
            // more. Both cases place rows by year order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if ((isRelativeDate && minDiff <= 44641L) || model.getDateType() == 10 || model.getDateType() == 11) { // relative month - day

            // Shared by relative ranges with minDiff up to 44641 and by date types 10 and 11. Rows
            // are placed by their day order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        } else if ((isRelativeDate && minDiff <= 525601L)) { // relative year

            // Reached only by relative ranges with minDiff from 44642 to 525599. Rows are placed
            // by month order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity serieModel = new BarChartSeriesEntity();
                serieModel.setStack("1");
                ArrayList<Object> valueList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    serieModel.setName(rbundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(valueList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    serieModel.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName()));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        valueList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                serieModel.setData(valueList);
                serieModelList.add(serieModel);
            }

        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rbundle.getString("Unique_personnel_count"))
                .yAxisTitle(rbundle.getString("Unique_personnel_count"))
                .series(serieModelList).build();
    }

    /**
     * Spring injects the dependencies through this single public constructor.
     */
    public DepartmentBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final IDepartmentBarReportRepository departmentBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.departmentBarReportRepository = departmentBarReportRepository;
    }

}
