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
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportRepository departmentBarReportRepository;

    // Builds the department cost bar report: cost entities are grouped by department and each
    // series is filled with values placed by the date granularity of the request.
    @Override
    public BarReportResponse getDepartmentCostData(CallListReportRequest request, User user) {
        // The user's locale string is passed as the Locale language argument. The "messages"
        // bundle must hold the keys "Other" and "Bar_call_cost", since getString throws
        // MissingResourceException for a missing key.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is applied before every threshold check below. A minDfiff result of 1440 compares
        // as 1441 and still takes the first branch. On the same scale, 44641 is 31 × 1440 + 1 and
        // 527040 is 366 × 1440.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> barChartReportEntities = departmentBarReportRepository.getDepartmentCosts(request, "cost");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy gives no guaranteed iteration order, so the order of series in the response
        // follows map key order, not repository row order. Every keySet().toArray() call below
        // sees the same order because the map is not changed after this line.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels are built before the branches because their count fixes the length of every data
        // array. A row whose slot index falls outside 0 to size minus 1 makes data.set throw
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Branch order decides which field picks the slot. This relative check runs first, then
        // the fixed date types 1 to 8, and only then the remaining relative ranges. A relative
        // date type numbered 1 to 7 with a range above 1441 would therefore take one of the
        // fixed-type branches.
        if (isRelativeDateType && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                // Every series gets the same stack value "1" in every branch.
                singleSeries.setStack("1");
                // Slots with no matching row keep the zero placed here.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department id -1 is shown as "Other"; its costs are summed per slot
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Each row's cost is added to the value already in the slot, so several
                        // "Other" rows in one slot accumulate. The running sum is reformatted to
                        // digitsAfterFloatPoint after every addition, not once at the end. Every
                        // row's cost is parsed here, so none may be null.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    // The series name comes from the group's first row only. Named departments
                    // overwrite the slot rather than add to it, so if two rows map to the same
                    // slot the later row wins.
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Unlike most branches, named departments here take every row's cost
                        // without a null check.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHour is used directly as the 0-based slot index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null cost are skipped, and their slot keeps its zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is 1-based, so subtracting 1 maps day 1 to slot 0 and day 7
                        // to slot 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDay is 1-based. Day 31 goes to slot 30, so the labels for this branch
                        // must number at least as many as the highest day present.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth is narrowed with shortValue and shifted by one, so month 1 goes
                        // to slot 0 and month 12 to slot 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (request.getDateType() == 8 || (isRelativeDateType && minDiff >= 527040L)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getYearOrder is used directly as the 0-based slot index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if ((isRelativeDateType && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getOrderDays is used directly as the 0-based slot index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        } else if (isRelativeDateType && minDiff <= 527041L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity singleSeries = new BarChartSeriesEntity();
                singleSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    singleSeries.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonthOrder is used directly as the 0-based slot index. Unlike most
                        // branches, named departments here take every row's cost without a null
                        // check.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                    }
                } else {
                    singleSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                singleSeries.setData(data);
                series.add(singleSeries);
            }
        }

        // If no branch matched, or the repository returned no rows, the series list stays empty
        // while the labels are still returned. Report title and y-axis title share the same bundle
        // key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Bar_call_cost"))
                .yAxisTitle(resourceBundle.getString("Bar_call_cost"))
                .series(series).build();
    }
}
