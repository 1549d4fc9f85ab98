package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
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
public class CompanyBarReportService implements ICompanyBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ICompanyBarReportRepository companyCountBarReportRepository;

    /**
     * Builds a stacked cost chart with one series per company, or one Other series for id -1. The
     * time bucket used as the column index depends on the date type and, for relative types, on
     * diff.
     */
    @Override
    public BarReportResponse getCompanyCostData(CallListReportRequest callListReportRequest, User user) {
        // getString throws MissingResourceException if "Other" or "Bar_call_cost" is missing from
        // the messages bundle for this locale and its fallbacks.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only for date types in RELATIVE_DATE_TYPES does diff choose the bucketing; for the
        // others the date type alone decides.
        boolean relativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // diff is one more than minDfiff's result. The thresholds below are built from 24*60, for
        // example 1441 = 24*60 + 1 and 44641 = 24*60*31 + 1.
        Long diff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1L;
        List<BarChartReportEntity> barChartReportEntityData = companyCountBarReportRepository.getCompanyCosts(callListReportRequest, "cost");
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();
        // groupingBy throws NullPointerException if any row has a null company id. The map has no
        // defined key order, so series follow the map's iteration order, not the repository's row
        // order. The repeated keySet().toArray()[i] lookups below stay consistent only because the
        // map is not modified during the loops.
        Map<Object, List<BarChartReportEntity>> resultGroupedByCompany = barChartReportEntityData.stream()
                .collect(Collectors.groupingBy(w -> w.getCompanyId()));
        ArrayList<String> columnLabels = barChartUtility.prepareLabelList(callListReportRequest, bundle, resultGroupedByCompany);
        // Company id -1 groups the remaining companies; their costs are summed into one "Other" series.
        if (relativeDateType && diff <= 1441) {
            // Branches are tested in order and the first match wins, so a relative range of at
            // most 1441 is bucketed by hourOrder even if its date type also matches a later
            // branch. Each company gets one series of columnLabels.size() slots from
            // fillWithZeros, and every index used below must be smaller than that or ArrayList.set
            // throws.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all companies stack into one bar per category.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                // Groups built by groupingBy are never empty, so get(0) always exists. Its company
                // id and name stand for the whole group.
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        // The Other series accumulates. Each row's cost is added to what the slot
                        // already holds, and the running total is re-formatted after every
                        // addition, so rounding to getDigitsAfterFloatPoint() happens at each step
                        // rather than once. The slot is read back through toString() and
                        // Double.valueOf, so it must already hold a numeric value, and a null cost
                        // throws here.
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        // Named companies overwrite rather than add. If two rows of one company
                        // share an hourOrder, the later row replaces the earlier one.
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            // Date types 1 and 2 bucket by getHour(), which is used directly as the slot index, so
            // hour 0 lands in slot 0.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHour().shortValue(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        // Null costs are skipped, leaving the slot as fillWithZeros set it.
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHour().shortValue(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            // Day of week is one-based, so day 1 lands in slot 0 and day 7 in slot 6.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            // Day of month is one-based. Day 31 goes to slot 30, which needs at least 31 labels.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 7) {
            // Month is one-based, so month 12 goes to slot 11 and needs twelve labels.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);

            }
        }
        else if (callListReportRequest.getDateType() == 8 || (relativeDateType && diff >= (24 * 60 * 366))) {
            // Date type 8 and relative ranges of 527040 or more bucket by yearOrder, which is used
            // directly as the slot index.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if ((relativeDateType && diff <= (24 * 60 * 31 + 1)) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            // Relative ranges up to 44641 and date types 10 and 11 bucket by getOrderDays(), which
            // is used directly as the slot index.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (relativeDateType && diff <= (24 * 60 * 366 + 1)) {
            // Because the yearly branch before this one already takes relative ranges of 24*60*366
            // = 527040 and more, this branch only receives relative diffs from 44642 to 527039.
            // Its upper bound of 527041 is never reached.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // Relative ranges always match one branch, because the diff bounds cover every value. A
        // non-relative date type other than 1 to 8, 10 or 11 matches none, and the response then
        // carries the labels with an empty series list. The chart title and the y-axis title use
        // the same bundle key.
        return BarReportResponse.builder().categories(columnLabels).reportTitle(bundle.getString("Bar_call_cost")).yAxisTitle(bundle.getString("Bar_call_cost")).series(barChartSeriesEntityArrayList).build();
    }
}
