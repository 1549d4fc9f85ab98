/*
 * Turns per-company report rows into stacked bar-chart responses, with one public method per
 * metric. Each method fetches rows for its metric string through the repository and groups them by
 * company id. It gets column labels from BarChartUtility, then picks which time field of a row
 * becomes the column index, based on the request's date type and the span that
 * DateTimeUtility.minDfiff reports. Company id -1 becomes one localized Other series whose rows
 * are summed per column, while a named company's rows overwrite their column. All per-call data
 * lives in locals; only the three injected collaborators are shared between calls.
 */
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
import lombok.AllArgsConstructor;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Instances hold nothing but the three collaborators set in the constructor. Every report call
 * builds its own bundle, maps and lists, so concurrent calls never see each other's intermediate
 * data.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {
    /**
     * Each report calls this twice. prepareLabelList yields the column labels whose count sizes
     * every series, and fillWithZeros gives each series its starting list of that length. The
     * summing paths read those starting entries back as numbers.
     */
    private BarChartUtility barChartUtility;
    /**
     * Only minDfiff is reached through this field, to measure the request's start-to-end span. The
     * duration report also calls the static DateTimeUtility.setDurationOfReports, which does not
     * go through this instance.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Every report goes through getCompanyCosts, whatever its metric, and the string passed as the
     * second argument picks the metric. The returned rows must fill the company id, the company
     * name, the slot field the chosen branch reads and the value getter for that metric.
     */
    private ICompanyBarReportRepository companyCountBarReportRepository;

    /**
     * Builds the cost chart. Costs arrive as strings, and every stored value is the Double parsed
     * from Formatter.formatFloatingPoint's output with getDigitsAfterFloatPoint() digits, so these
     * series hold Doubles where the count reports hold whole numbers. Its year bound is 24 * 60 *
     * 366 = 527040 and its month-order bound 527041, not the 525600 and 525601 used by most
     * sibling reports. So a relative diff of 526000 whose date type matches none of the fixed
     * values gets month order here but year order in getCompanyCallCountData.
     */
    @Override
    public BarReportResponse getCompanyCostData(CallListReportRequest callListReportRequest, User user) {
        // Loads the messages bundle for a Locale built from the user's locale string. A null
        // string makes the Locale constructor throw NullPointerException, and a key missing from
        // the resolved bundle, such as Other or Bar_call_cost, makes getString throw
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Membership in RELATIVE_DATE_TYPES is what lets diff steer the branch choice below. Every
        // relative type reaches some branch, because the span tests together cover all values. A
        // non-relative type can only match the fixed values 1 to 8, 10 and 11; if it matches none,
        // the series list stays empty.
        boolean relativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // Adding 1 turns each threshold into an inclusive bound on minDfiff: diff <= 1441 holds
        // exactly when minDfiff returns at most 1440. The sum is boxed into a Long, and each
        // comparison below unboxes it again.
        Long diff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1L;
        // The "cost" metric string asks the repository for cost rows. Each row's getCost() is a
        // string that the summing path parses with Double.valueOf and both paths hand to
        // formatFloatingPoint; the null checks below skip rows whose cost is null.
        List<BarChartReportEntity> barChartReportEntityData = companyCountBarReportRepository.getCompanyCosts(callListReportRequest, "cost");
        // Series are appended in the order the loops visit company groups. If no branch matches,
        // this list stays empty and the response carries only labels and titles.
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();
        // groupingBy without a map factory collects into a HashMap, so groups are visited in that
        // map's key order, not the order of the returned rows. A null company id makes groupingBy
        // throw NullPointerException. A group exists only once a row for it arrives, so get(0)
        // never meets an empty list, and all rows with id -1 share one group, giving at most one
        // Other series.
        Map<Object, List<BarChartReportEntity>> resultGroupedByCompany = barChartReportEntityData.stream()
                .collect(Collectors.groupingBy(w -> w.getCompanyId()));
        // The labels come from the same grouped map, and their count sets the length of every
        // series list. Any slot index computed below must fall between 0 and columnLabels.size() -
        // 1, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabels = barChartUtility.prepareLabelList(callListReportRequest, bundle, resultGroupedByCompany);
        // Company id -1 groups the remaining companies; their costs are summed into one "Other" series.
        if (relativeDateType && diff <= 1441) {
            // Relative types with diff up to 1441 index by getHourOrder(). This test runs before
            // any dateType comparison, so such a request lands here whatever its date type value.
            // Example: minDfiff of 90 gives diff 91, so a row with hour order 3 writes into slot
            // 3.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                // The loop index i is mapped to a key through keySet().toArray()[i]. That names
                // the same key on every call within one pass, because nothing inside the loop
                // changes the map.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series in every branch of every report gets the same stack value "1", so
                // all companies share a single stack per column.
                barChartSeriesEntity.setStack("1");
                // Each company gets a fresh list sized from the label count. A slot that no row of
                // this company reaches keeps its initial entry from fillWithZeros.
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                // Grouping is by company id, so the first row's id speaks for the whole group. An
                // id of -1 selects the localized Other name and the summing path; any other id
                // selects the company-name path.
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    // The pooled group's name comes from the bundle key Other, so it follows the
                    // user's locale rather than any company name the rows carry.
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        // The Other series accumulates. Each row's cost is added to what the slot
                        // already holds, and the running total is re-formatted after every
                        // addition, so rounding to getDigitsAfterFloatPoint() happens at each step
                        // rather than once. The slot is read back through toString() and
                        // Double.valueOf, so it must already hold a numeric value. A row with a
                        // null cost is skipped.
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // A named company takes its series name from the first row of its group; the
                    // grouping key itself never reaches the response.
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite: if two rows of one company carry the same hour
                        // order, the later row's formatted cost replaces the earlier one instead
                        // of adding to it. The string from formatFloatingPoint is parsed back with
                        // Double.valueOf, so the slot ends up holding a Double.
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                // The filled list is attached as is; no later step revisits a series once it has
                // been added.
                barChartSeriesEntity.setData(arrayList);
                // Appending after filling makes the response's series order equal the order in
                // which keys were visited.
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            // Date types 1 and 2 index by getHour(). shortValue() narrows the boxed value before
            // it is widened back to an int index, which leaves an hour such as 13 in slot 13.
            // getDateType() is unboxed by ==, so a null date type throws NullPointerException once
            // the first branch has been passed over.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                // The Other test is repeated in each branch with the same meaning: the first row's
                // company id decides for the whole group.
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Worked example for the Other group: a first row costing "1.5" at
                            // hour 9 turns slot 9 into the formatted 1.5. A second row costing
                            // "2.25" at the same hour adds onto that stored value, so the slot
                            // ends with whatever formatFloatingPoint yields for 3.75.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHour().shortValue(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Rows with a null cost are skipped, so their hour keeps its current
                            // entry; otherwise the latest row for the hour wins.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getHour().shortValue(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            // Date types 3 and 4 index by getDayOfWeek() - 1, treating the field as 1-based: 1
            // goes to slot 0 and 7 to slot 6. A value of 0 gives index -1, and a value above the
            // label count runs past the list; both make ArrayList.set throw.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The read and the write both use getDayOfWeek() - 1, so the slot read
                            // is the slot written. Changing one offset without the other would add
                            // a day's total into a neighbouring slot.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Day-of-week overwrite: a company with rows for days 2 and 5 fills
                            // slots 1 and 4, and its other slots keep their initial entries.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            // Date types 5 and 6 index by getDay() - 1, so day 1 is slot 0 and day 31 is slot 30.
            // A row for day 31 therefore needs at least 31 labels from prepareLabelList.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // With overwriting, a company with two rows on day 14 keeps only the
                            // later row's formatted cost in slot 13.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (callListReportRequest.getDateType() == 7) {
            // Date type 7 indexes by getMonth() - 1, so month 1 fills slot 0 and month 12 fills
            // slot 11. Unlike the pairs 1-2, 3-4 and 5-6, only the single value 7 selects this
            // branch.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Month overwrite: rows for months 3 and 3 of one company leave slot 2
                            // with the second row's formatted cost.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);

            }
        }
        else if (callListReportRequest.getDateType() == 8 || (relativeDateType && diff >= (24 * 60 * 366))) {
            // Reached for date type 8, or for relative spans with diff of at least 24 * 60 * 366 =
            // 527040; date types 1 to 7 were taken earlier. getYearOrder() is used as a slot
            // without any offset, so year order 0 is the first column.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Year-order overwrite for named companies: one stored value per year
                            // order, taken from the last row carrying it.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if ((relativeDateType && diff <= (24 * 60 * 31 + 1)) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            // Relative spans with diff up to 24 * 60 * 31 + 1 = 44641, and date types 10 and 11,
            // index by getOrderDays(). A relative date type 10 or 11 whose diff is 527040 or more
            // never gets here, because the year test above matches first.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            // getOrderDays() is a 0-based slot used without an offset, so
                            // order-day 0 fills the first column and order-day 30 the 31st.
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (relativeDateType && diff <= (24 * 60 * 366 + 1)) {
            // Remaining relative spans index by getMonthOrder(). Any span reaching this test has
            // already failed diff >= 527040, so the 527041 bound always holds. In effect this
            // branch covers relative diffs from 44642 to 527039.
            for (int i = 0; i < resultGroupedByCompany.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabels.size());
                if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        if (resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost() != null) {
                            arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(arrayList.get(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.valueOf(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost())), callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    barChartSeriesEntity.setName(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).size(); j++) {
                        // Named companies store the formatted cost at their month order, and a
                        // repeated month order keeps only the last row's value.
                        arrayList.set(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(resultGroupedByCompany.get(resultGroupedByCompany.keySet().toArray()[i]).get(j).getCost(), callListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        // Both the report title and the y-axis title use the Bar_call_cost key. The categories are
        // the labels even when no branch filled any series.
        return BarReportResponse.builder().categories(columnLabels).reportTitle(bundle.getString("Bar_call_cost")).yAxisTitle(bundle.getString("Bar_call_cost")).series(barChartSeriesEntityArrayList).build();
    }

    /**
     * The get company count data.
     *
     * @param callListReportRequest the call list report request
     * @param user                  the user
     * @return bar report response
     */
    @Override
    public BarReportResponse getCompanyCountData(CallListReportRequest callListReportRequest, User user) {

        // Builds the per-company count chart from rows requested with metric "COUNT". Other rows
        // are summed with getCount() and named companies overwrite per slot. Its thresholds
        // 527040L, 44641L and 527041L are the literal values of the expressions getCompanyCostData
        // spells out, so both methods split spans alike. Summing uses Long.parseLong in the
        // hour-order and month-order branches and Integer.parseInt elsewhere. In the
        // Integer.parseInt branches, a stored total beyond the int range throws
        // NumberFormatException on the next read.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Decides whether the span, and not only the date type value, may select a branch. Four of
        // the eight branch tests below use it.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The value is minDfiff(...) + 1, in whatever unit minDfiff returns. It is compared
        // against 1441L, 44641L, 527040L and 527041L below.
        Long dayDifference = dateTimeUtility.minDfiff(
                callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1L;
        // Holds the company rows returned for the "COUNT" metric; getCount() on each row is the
        // charted value.
        List<BarChartReportEntity> releaseCodeReportEntities = companyCountBarReportRepository.getCompanyCosts
                (callListReportRequest, "COUNT");

        // Series are collected here in the order the branch loops visit company groups.
        ArrayList<BarChartSeriesEntity> barChartSeriesArray = new ArrayList<>();

        // Keyed by company id through a HashMap, as in the sibling reports. The series loops below
        // index this map, so its key order is the series order of the response.
        Map<Object, List<BarChartReportEntity>> groupByCompany = releaseCodeReportEntities.stream()
                .collect(Collectors.groupingBy(t -> t.getCompanyId()));

        ArrayList<List<BarChartReportEntity>> OrderedGroupByCompany = new ArrayList<>();
        for (int i = groupByCompany.keySet().size() - 1; i >= 0; i--) {
            if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() != -1) {
                OrderedGroupByCompany.add(groupByCompany.get(groupByCompany.keySet().toArray()[i]).stream().toList());
            }
        }

        //Ordering Company Groups by sum of related calls count
        OrderedGroupByCompany.sort((o1, o2) -> Integer.compare(sumArrayListElementsBarChart(o2), sumArrayListElementsBarChart(o1)));

        for (int i = 0; i < groupByCompany.keySet().size(); i++) {
            if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                OrderedGroupByCompany.add(groupByCompany.get(groupByCompany.keySet().toArray()[i]).stream().toList());
            }
        }

        // The labels are derived from the grouped rows; their count is the length of each intArray
        // below.
        ArrayList<String> labelsArray = barChartUtility.prepareLabelList(callListReportRequest, resourceBundle, groupByCompany);
        // Hour-order branch for relative spans with dayDifference at most 1441L. Example: two
        // Other rows with counts 4 and 6 at hour order 2 leave slot 2 at 10, while a named company
        // with the same two rows keeps 6.
        if (isRelativeDate && dayDifference <= 1441L) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // Reading and writing both use getHourOrder(), so the running total stays
                        // in one slot; the slot's initial entry is the first addend.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // Named companies store getCount() as returned, so a later row with the
                        // same hour order replaces an earlier one instead of adding to it.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHourOrder(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }

        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            // Date types 1 and 2 use getHour() as the index without the shortValue() narrowing
            // seen in the cost report. For an hour that fits a short, both give the same slot.
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt here means an Other total stored in a slot must stay
                        // within the int range, or the next read throws NumberFormatException.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHour(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            // Date types 3 and 4 use getDayOfWeek() - 1 as the index, so a row with day of week 1
            // fills slot 0 and one with 7 fills slot 6.
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // Named day-of-week rows overwrite, so at most one count per company per
                        // day survives.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            // Date types 5 and 6 use getDay() - 1, so day 15 fills slot 14.
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDay() - 1,
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 7) {
            // Date type 7 uses getMonth() - 1, so month 3 fills slot 2.
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonth() - 1,
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 8
                || (isRelativeDate && dayDifference >= 527040L)) {
            // Year branch: date type 8, or relative spans with dayDifference of at least 527040L.
            // getYearOrder() indexes directly with no offset.
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getYearOrder(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if ((isRelativeDate && dayDifference <= 44641L)
                || callListReportRequest.getDateType() == 10
                || callListReportRequest.getDateType() == 11) {
            // Day-order branch: relative spans up to 44641L, or date types 10 and 11. A relative
            // span of 527040L or more was already taken by the year branch.
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getOrderDays(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (isRelativeDate && dayDifference <= 527041L) {
            // Month-order branch. Spans reaching it have already fallen below 527040L, so the
            // 527041L bound always holds and the branch covers relative dayDifference values from
            // 44642 to 527039. Other totals here are read with Long.parseLong, as in the
            // hour-order branch.
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonthOrder(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        }

        // The title and the y-axis title use the Bar_call_legcount key, which differs from the
        // Bar_call_count key of getCompanyCallCountData.
        return BarReportResponse.builder()
                .categories(labelsArray)
                .reportTitle(resourceBundle.getString("Bar_call_legcount"))
                .yAxisTitle(resourceBundle.getString("Bar_call_legcount"))
                .series(barChartSeriesArray)
                .build();
    }

    /**
     * Builds the bar-chart report of call counts per company, grouping the retrieved entities by company
     * and filling each series by the chosen date granularity.
     */
    @Override
    public BarReportResponse getCompanyCallCountData(CallListReportRequest request, User user) {
        // Requests rows with metric "callCount" and charts getCallCount(). The Other path narrows
        // each count with intValue() before adding, while the named path stores getCallCount() as
        // returned, so named slots hold the repository's own number type and Other slots hold the
        // summed value. The year and month-order thresholds here are 525600 and 525601, lower than
        // the 527040 and 527041 of getCompanyCostData and getCompanyCountData.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A relative date type lets the span choose among the hour-order, day-order, month-order
        // and year branches; other date types are matched only by their value.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The lowercase l suffix still makes 1 a long literal, so this equals the minDfiff(...) +
        // 1L of the sibling reports.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1l;
        // The "callCount" metric: rows must provide getCallCount() and, per branch, the slot field
        // read below.
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(request, "callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // The explicit <BarChartReportEntity, Object> type witness makes the key type Object to
        // match the declaration. The result is still a HashMap keyed by company id, with at most
        // one Other group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =  entities.stream().collect(Collectors.<BarChartReportEntity, Object>groupingBy(w -> w.getCompanyId()));
        // The labels are computed from the grouped rows, and their count is the length of every
        // data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);
        // Hour-order branch for relative spans up to 1441l. It is checked before any date type
        // comparison.
        if(isRelativeDate && minDiff <= 1441l){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // getHourOrder().intValue() picks the slot to read, and the boxed
                            // getHourOrder() picks the slot to write; both resolve to the same
                            // int. Example: Other rows with call counts 2 and 5 at hour order 7
                            // leave slot 7 at 7.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For named companies the raw getCallCount() object is stored, and the
                        // last row per hour order wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else if ((request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2)){
            // Date types 1 and 2 index by getHour().shortValue(). The same expression picks both
            // the read slot and the write slot in the Other path.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Integer.parseInt limits a stored Other total to the int range before
                            // the next addition.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if ((request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4)){
            // Date types 3 and 4: a day of week d lands in slot d - 1, so 7 lands in slot 6.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named day-of-week rows overwrite their slot, so two rows for day 2 leave
                        // the later count in slot 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }  else if ((request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6 )){
            // Date types 5 and 6: a day of month d lands in slot d - 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if ((request.getDateType().intValue() == 7)){
            // Date type 7: month m lands in slot m - 1, so month 12 fills slot 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if ((request.getDateType().intValue() == 8 || (isRelativeDate && minDiff >= 525600l))){
            // Year branch for date type 8, or relative spans with minDiff of at least 525600l.
            // This bound is lower than the cost report's 527040, so relative spans between the two
            // are charted by year order here and by month order there.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if ((isRelativeDate && minDiff <=44641l) || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11){
            // Day-order branch: relative spans up to 44641l, or date types 10 and 11. The year
            // test above has already taken relative spans of 525600l or more.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate && minDiff <= 525601l){
            // Month-order branch. It is reached only with minDiff between 44642 and 525599, so the
            // 525601l bound never rejects a span that gets this far.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Long.parseLong here, unlike the Integer.parseInt of the day, month
                            // and year branches, lets the month-order total exceed the int range
                            // without a parse failure. Each addend is still narrowed with
                            // intValue().
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The Bar_call_count key supplies both the title and the y-axis title.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_count")).yAxisTitle(bundle.getString("Bar_call_count")).series(series).build();
    }

    /**
     * Charts call durations for the "duration" metric. Each value goes through
     * DateTimeUtility.setDurationOfReports with the mapped duration type and the request's digit
     * count, and that result passes through Double.valueOf. Named companies convert each row's own
     * duration. The Other group keeps raw sums in rawDurations and converts the running raw total,
     * so its slot never holds a sum of already-converted pieces. Thresholds match
     * getCompanyCallCountData: 1441, 525600, 44641 and 525601.
     */
    @Override
    public BarReportResponse getCompanyDurationData(CallListReportRequest request, User user) {

        // Used for the Other series name and the Bar_call_duration titles.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Compared against 1441, 44641, 525600 and 525601 in the branch tests below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // The "duration" metric string: rows carry getDuration(). For the Other group it is added
        // into a long array, so a null duration there throws NullPointerException on unboxing.
        List<BarChartReportEntity> callFormCallList = companyCountBarReportRepository.getCompanyCosts(request, "duration");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        // Uses the method reference BarChartReportEntity::getCompanyId as the classifier. The
        // result is the same HashMap grouping that the lambda-based reports build.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = callFormCallList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId));

        // The label count here sizes both each series list and rawDurations, so the two share
        // their index range.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);
        // One raw-total accumulator per column, allocated once per call and zero-initialised by
        // Java. Only Other rows add into it, and there is at most one Other group, so no second
        // company's durations mix into these totals. Only one branch runs per call, so its entries
        // are never reused across slot schemes.
        long[] rawDurations = new long[columnLabelArray.size()];

        // Hour-order branch for relative spans up to 1441, checked before any date type
        // comparison.
        if (isRelativeDate && minDiff <= 1441) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");

                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The int value of the company id decides the Other path; -1 pools the rows into
                // rawDurations.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // The raw durations are summed per slot in rawDurations, and the slot gets
                        // that raw total converted once. The duration type is mapped as null →
                        // 1, 3 → 2, and any other value unchanged; every branch repeats this same
                        // mapping.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j).getHourOrder()]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    // A named company takes its name from the first row of its group.
                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Each named row's duration is converted on its own and overwrites the
                        // slot, so two rows for the same hour order keep only the later
                        // conversion.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {

            // Date types 1 and 2 index both the rawDurations entry and the series slot by
            // getHour(), so the two stay aligned.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Example: Other rows at hour 10 with raw durations 60 and 90 first set
                        // slot 10 to the converted 60. Then rawDurations[10] becomes 150 and the
                        // slot is replaced by the converted 150.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Named hourly rows are converted one by one; the last row per hour
                        // decides the slot.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4: getDayOfWeek() - 1 indexes both rawDurations and the list, so
            // day 1 uses index 0 in both.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // A named company's day-of-week slot holds the conversion of its last row
                        // for that day.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            // Date types 5 and 6: getDay() - 1 indexes both arrays, so day 31 needs at least 31
            // labels.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Named day rows overwrite; each value is converted with the same mapped
                        // duration type and digit count.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 7) {

            // Date type 7: getMonth() - 1 is the index for both arrays, so month 12 uses index 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Named month rows overwrite, keeping the last converted duration per
                        // month.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {

            // Year branch: date type 8, or relative spans of 525600 or more. getYearOrder()
            // indexes both arrays with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Named year-order rows overwrite, one converted duration per year order.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if ((isRelativeDate && minDiff <= 44641)  || request.getDateType() == 10 || request.getDateType() == 11) {

            // Day-order branch: relative spans up to 44641, or date types 10 and 11. The year
            // branch above has already taken relative spans of 525600 or more.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only in this branch, named companies skip rows whose duration is null, which
                        // leaves that slot at its initial value. The "Other" group above does not
                        // apply this check.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration() != null) {

                            list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1
                                                    : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if (isRelativeDate && minDiff <= 525601) {

            // Month-order branch. Relative spans that get here lie between 44642 and 525599, so
            // the 525601 bound always holds.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet() .toArray()[i]).get(j).getMonthOrder()]
                                                += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Named month-order rows are converted one by one, and the last row per
                        // month order wins.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        }

        // The Bar_call_duration key supplies both titles; categories are the labels even if no
        // series was built.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Bar_call_duration"))
                .yAxisTitle(resourceBundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

    /**
     * Charts answered counts for the "answeredcount" metric. The branches are nested else blocks
     * instead of an else-if chain, but the tests, their order and the thresholds 1441L, 525600,
     * 44641 and 525601 match getCompanyCallCountData. The Other path adds getAnsweredCount() to
     * the parsed slot value, using Long.parseLong in the hour-order and month-order branches and
     * Integer.parseInt in the rest.
     */
    @Override
    public BarReportResponse getCompanyAnsweredCountData(CallListReportRequest model, User user) {
        // The bundle supplies the Other series name and the Answered_call_count titles for the
        // user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(model.getDateType());
        // The extra parentheses change nothing; the value is minDfiff(...) + 1L.
        Long minDiff = (dateTimeUtility.minDfiff(model.getDateStart(), model.getDateEnd()))+(1L);
        // Requests the "answeredcount" metric; each row's getAnsweredCount() is the charted value.
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(model, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // HashMap grouping by company id; the series order follows its key order, and there is at
        // most one Other group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(model, bundle, entityListGrouped);

        // Hour-order branch, tested before any date type comparison, so a relative type with a
        // span of at most 1441L is charted by hour order whatever its value.
        if (relativeDate && minDiff <= (1441L)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                dentity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    dentity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Apart from the parentheses, this reads slot getHourOrder(), parses it as
                        // a long, adds getAnsweredCount() and writes the sum back. Other rows with
                        // counts 1, 1 and 3 at one hour order leave 5 there.
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()),
                                ((Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()))) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                    }
                } else {
                    dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite, so the last answered count per hour order is kept.
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                dentity.setData(data);
                series.add(dentity);
            }
        } else {
            // Entered only when the hour-order test failed. Each nested else that follows plays
            // the role of the next else-if in the sibling reports.
            if (model.getDateType() == 1 ||
                    model.getDateType() == 2) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                    dentity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                        dentity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Integer.parseInt limits each Other total per hour to the int range.
                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()),
                                    ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()))) +
                                            (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                        }
                    } else {
                        dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Named hourly rows store getAnsweredCount() as returned, and the last
                            // row per hour wins.
                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }
                    dentity.setData(data);
                    series.add(dentity);
                }
            } else {
                // Date types 3 and 4, inside the second nested else: a day of week d goes to slot
                // d - 1.
                if (model.getDateType() == 3 ||
                        model.getDateType() == 4) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                        dentity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                            dentity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1),
                                        ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()))) +
                                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));

                            }
                        } else {
                            dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Named day-of-week rows overwrite their slot.
                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        dentity.setData(data);
                        series.add(dentity);
                    }
                } else {
                    // Date types 5 and 6: a day of month d goes to slot d - 1, so day 1 fills slot
                    // 0.
                    if (model.getDateType() == 5 ||
                            model.getDateType() == 6) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                            dentity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                dentity.setName(bundle.getString("Other"));
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1),
                                            ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()))) +
                                                    (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                }
                            } else {
                                dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

                                }
                            }
                            dentity.setData(data);
                            series.add(dentity);
                        }
                    } else {
                        // Date type 7: month m goes to slot m - 1.
                        if (model.getDateType() == 7) {
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                dentity.setStack("1");
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                    dentity.setName(bundle.getString("Other"));
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1),
                                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString()) +
                                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount())));
                                    }
                                } else {
                                    dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1),
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                    }
                                }
                                dentity.setData(data);
                                series.add(dentity);
                            }
                        }
                        else {
                            // Date type 8, or relative spans of 525600 or more, use getYearOrder()
                            // as the slot without an offset.
                            if (model.getDateType() == 8 ||
                                    (relativeDate && minDiff >= (525600))) {
                                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                    BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                    dentity.setStack("1");
                                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                        dentity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()),
                                                    ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()))) +
                                                            (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                        }
                                    } else {
                                        dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()),
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                        }
                                    }
                                    dentity.setData(data);
                                    series.add(dentity);
                                }
                            } else {
                                // Relative spans up to 44641, or date types 10 and 11, use
                                // getOrderDays() as the slot.
                                if ((relativeDate && minDiff <= (44641)) ||
                                        model.getDateType() == 10||
                                        model.getDateType() == 11){
                                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                        BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                        dentity.setStack("1");
                                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                            dentity.setName(bundle.getString("Other"));
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()),
                                                        ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()))) +
                                                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                            }
                                        } else {
                                            dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()),
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                            }
                                        }
                                        dentity.setData(data);
                                        series.add(dentity);
                                    }
                                } else {
                                    // Last test: relative spans from 44642 to 525599 reach it and
                                    // pass. A non-relative date type that matched none of the
                                    // values above falls through every nested else, leaving the
                                    // series list empty.
                                    if(relativeDate && minDiff <= (525601)){
                                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                            BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                            dentity.setStack("1");
                                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                                dentity.setName(bundle.getString("Other"));
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // Long.parseLong, as in the hour-order branch, lets
                                                    // the month-order total grow past the int range.
                                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()),
                                                            ((Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()))) +
                                                                    (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                                }
                                            } else {
                                                dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()),
                                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                                }
                                            }
                                            dentity.setData(data);
                                            series.add(dentity);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        // The Answered_call_count key supplies both the title and the y-axis title.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(series).build();
    }

    /*
     * This method is used to extract data for bar chart widget for unanswered call count
     *
     * @params CallListReportRequest, User
     * @return BarReportResponse
     * */
    @Override
    public BarReportResponse getCompanyUnansweredCountData(CallListReportRequest reportRequest, User user) {

        //To decide which locale is chosen
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //to check the requested data is for which date format
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());

        //Start and end date Interval for the requested data
        Long minDifference = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1L;

        //to get data
        List<BarChartReportEntity> companyCostReportEntityList = companyCountBarReportRepository.getCompanyCosts(reportRequest, "unansweredcount");

        //To create data element
        ArrayList<BarChartSeriesEntity> seriesDataList = new ArrayList<BarChartSeriesEntity>();

        //to group data to every company(element of the data)
        Map<Object, List<BarChartReportEntity>> resultList = companyCostReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));

        //to prepared label elements
        ArrayList<String> labelArray = barChartUtility.prepareLabelList(reportRequest, messages, resultList);

        // Handles the "unansweredcount" metric with the same branch order and thresholds as
        // getCompanyCallCountData: 1441, then date types 1 to 7, then 525600, 44641 and 525601.
        // This first test runs before any date type comparison.
        if (isRelativeDate && minDifference <= 1441) {
            //to fill every company(every element in stacked bar)
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                //to fill data for every label(fill every line) and for initialize that should be equal zero With the label
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                //company id -1 is grouped as "Other"
                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    //type of label = other
                    entity.setName(messages.getString("Other"));

                    //fill value for every label data in a company(every element-stacked bar)
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        //this is summation of two data = current value at the index + unanswered count of the entity
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    //type of label = name of companies
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());

                    //fill value for every label data in a company(every element-stacked bar)
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        //fill data(lines) in every element( one bar)
                        //first parameter for id of every line(data)
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHourOrder(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                //to insert data to requested data
                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 2) {
            // Date types 1 and 2: getHour().shortValue() picks the slot for both the read and the
            // write.
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt keeps the Other total within the int range. Example:
                        // unanswered counts 2 and 3 at hour 8 leave slot 8 at 5.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // Named rows store the getUnansweredCount() object as returned, and the
                        // last row per hour wins.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHour().shortValue(), resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 3 || reportRequest.getDateType() == 4) {
            // Date types 3 and 4: a day of week d fills slot d - 1; a d of 0 would give index -1
            // and make set throw.
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // Named day-of-week rows overwrite their slot.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 5 || reportRequest.getDateType() == 6) {
            // Date types 5 and 6: a day of month d fills slot d - 1.
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 7) {
            // Date type 7: a month m fills slot m - 1, so month 6 fills slot 5.
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 8 || (isRelativeDate && minDifference >= 525600)) {
            // Date type 8, or relative spans of at least 525600: getYearOrder() is the slot.
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // The slot read uses getYearOrder().intValue() and the write uses the
                        // boxed getYearOrder(); both resolve to the same index.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getYearOrder(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if ((isRelativeDate && minDifference <= 44641) || reportRequest.getDateType() == 10 || reportRequest.getDateType() == 11) {
            // Relative spans up to 44641, or date types 10 and 11: getOrderDays() is the slot.
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getOrderDays(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (isRelativeDate && minDifference <= 525601) {
            // Month-order branch, reached only by relative spans from 44642 to 525599.
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong lets the month-order Other total exceed the int range.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonthOrder(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                seriesDataList.add(entity);
            }
        }
        //return created dataElement(Data of widget), data label(categories), name of report, ... (texts from messages.properties)
        return BarReportResponse.builder().categories(labelArray).reportTitle(messages.getString("Missed_call_count")).yAxisTitle(messages.getString("Missed_call_count")).series(seriesDataList).build();
    }

    // Builds the company short-answered-count bar report: it fetches the grouped rows, then fills
    // one series per company with values placed by the chosen date granularity.
    @Override
    public BarReportResponse getCompanyShortAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        // Resolves the bundle for the Other name and the Short_duration_count titles from the
        // user's locale string.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The + 1 is an int literal widened to long in the addition; the result equals the + 1L of
        // the sibling reports.
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;
        // The "shortansweredcount" metric; each row's getShortAnsweredCount() is the charted
        // value.
        List<BarChartReportEntity> myReportEntityArray = companyCountBarReportRepository.getCompanyCosts(callListReportRequest, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> mySeriesEntityArray = new ArrayList<>();
        // Groups by company id into a HashMap, so the series order follows its key order; id -1
        // forms at most one group.
        Map<Object, List<BarChartReportEntity>> myElementsByCompanyId =
                myReportEntityArray.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));
        // The label count sets the length of every dataArray below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messages, myElementsByCompanyId);

        // 24 * 60 + 1 evaluates to 1441, the same hour-order bound the sibling reports write as a
        // literal.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {

            //Hour order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");

                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));
                    // The for loops in this method have no braces, so each covers only the single
                    // set call after it; a second statement added to a loop body needs braces to
                    // stay inside the loop.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHourOrder(),
                            Long.parseLong(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    // Named rows overwrite: for two rows at one hour order, the later
                    // short-answered count stays.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHourOrder(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            //Hour of day
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {
                // Date types 1 and 2: getHour() indexes both the read and the write.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");

                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));
                    // Integer.parseInt keeps each Other total per hour within the int range.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHour(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            //Day of week
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                // Date types 3 and 4: a day of week d goes to slot d - 1.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() ==-1) {
                    series.setName(messages.getString("Other"));

                    // Example: Other rows with counts 1 and 4 on day of week 2 leave slot 1 at 5.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            //Day of month
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                // Date types 5 and 6: a day of month d goes to slot d - 1.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));

                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDay() - 1,
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 7) {
            //Month of year
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                // Date type 7: a month m goes to slot m - 1.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonth() - 1,
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {

            //Year order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {
                // Date type 8, or relative spans of at least 525600, index by getYearOrder().
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));

                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getYearOrder(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if ((isRelativeDate && minDiff <= 44641) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            //Day order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                // Relative spans up to 44641, or date types 10 and 11, index by getOrderDays().
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));

                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getOrderDays(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (isRelativeDate && minDiff <= 525601) {
            //Month order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                // Month-order branch for relative spans from 44642 to 525599; its 525601 bound
                // never rejects one of them.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    series.setName(messages.getString("Other"));

                    // Long.parseLong lets the month-order total of the Other group go beyond the
                    // int range.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {

                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonthOrder(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }

        // The Short_duration_count key supplies both titles; categories are always the labels.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Short_duration_count"))
                .yAxisTitle(messages.getString("Short_duration_count"))
                .series(mySeriesEntityArray)
                .build();
    }

    /**
     * Gets the fault count data for the Company Bar Chart
     *
     * @param request details of the request payload
     * @param user    details of the logged in user
     * @return series for the chart
     */
    @Override
    public BarReportResponse getCompanyFaultCountData (final CallListReportRequest request, final User user) {
        // Builds the fault chart from the "isfault" metric, charting getFaultCount(). The tests
        // and thresholds match getCompanyCallCountData: 1441L, date types 1 to 7, then 525600L,
        // 44641L and 525601L.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Lets the span, not only the date type value, choose among the hour-order, year,
        // day-order and month-order branches.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDfiff(...) + 1L, compared inclusively against the thresholds below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // The "isfault" metric string; rows must carry getFaultCount().
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(request, "isfault");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // HashMap grouping by company id, so get(0) of any group is safe and id -1 forms a single
        // group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));

        // The label count fixes the length of each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Checked first, so relative spans of at most 1441L never reach the date type tests.
        if (isRelativeDate && minDiff <= 1441L) { // relative date up to one day, by hour order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {// hour
                        // The Other path adds getFaultCount().intValue() to the slot parsed as a
                        // long. Two rows with 1 and 2 faults at one hour order leave 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows store the raw fault count, so the last row per hour order
                        // wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // hourly
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // getHour() is the slot here without the shortValue() narrowing that other reports
            // apply.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {// hour
                        // Integer.parseInt keeps each Other total within the int range.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // by day of week
            // A day of week d goes to slot d - 1, so day 1 is the first column.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) { // by day of month
            // A day of month d goes to slot d - 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) { // by month
            // A month m goes to slot m - 1, so month 12 fills slot 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) { // by year order
            // getYearOrder() is the slot with no offset.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            //日のとき
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // getOrderDays() is the slot with no offset.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 525601L) {//1ヶ月以上　　年
            // by month order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Reached only by relative spans from 44642 to 525599, so the 525601L bound always
                // holds here.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong, as in the hour-order branch, lets this Other total
                        // exceed the int range.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The Fault_counts key supplies both the title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Fault_counts"))
                .yAxisTitle(bundle.getString("Fault_counts"))
                .series(series).build();

    }

    /**
     * Charts busy counts for the "bcount" metric with the same branch order and thresholds as
     * getCompanyCallCountData. The Other path narrows getBusyCount() with intValue() before
     * adding. The label list is declared first and assigned once grouping is done, and the
     * response is built into a local before being returned.
     */
    @Override
    public BarReportResponse getCompanyBusyCountData(CallListReportRequest callListReportRequest, User user) {

        // The bundle supplies the Other name and the Busy_count titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The int + 1 is widened, so this equals minDfiff(...) + 1L.
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;
        // The "bcount" metric string; each row's getBusyCount() is the charted value.
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(callListReportRequest, "bcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Assigned exactly once, after the rows are grouped, so every branch and the response see
        // the same label list.
        ArrayList<String> columnLabelArray;

        // HashMap grouping by company id; the series order follows its key order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                    .stream()
                    .collect(Collectors.groupingBy(w -> w.getCompanyId()));
            columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, bundle, entityListGrouped);

            // Each company gets one series; its counts are placed by the time unit the date type or range spans,
            // and company id -1 collects the remaining companies under "Other"
            if (isRelativeDate && minDiff <= 1441L) {
                // Hour-order branch for relative spans up to 1441L, checked before any date type.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Example: Other rows with busy counts 3 and 2 at hour order 5 leave
                            // slot 5 at 5; the read uses getHourOrder().intValue().
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Named rows store getBusyCount() as returned, and the last row per
                            // hour order wins.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 1 || callListReportRequest.getDateType().intValue() == 2) {
                // intValue() makes the unboxing of the date type explicit; a null date type still
                // throws NullPointerException here.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Integer.parseInt keeps the Other total per hour within the int
                            // range.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 3 || callListReportRequest.getDateType().intValue() == 4) {
                // Date types 3 and 4: a day of week d fills slot d - 1.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 5 || callListReportRequest.getDateType().intValue() == 6) {
                // Date types 5 and 6: a day of month d fills slot d - 1.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 7) {
                // Date type 7: a month m fills slot m - 1.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 8 || (isRelativeDate && minDiff >= 525600L)) {
                // Date type 8, or relative spans of at least 525600L, use getYearOrder().
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if ((isRelativeDate && minDiff <= 44641L) || callListReportRequest.getDateType().intValue() == 10 || callListReportRequest.getDateType().intValue() == 11) {
                // Relative spans up to 44641L, or date types 10 and 11, use getOrderDays().
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (isRelativeDate && minDiff <= 525601L) {
                // Month-order branch for relative spans from 44642 to 525599.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Long.parseLong lets the month-order Other total go past the int
                            // range.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        // The Busy_count key supplies both titles; with no matching branch the series list is
        // empty.
        BarReportResponse response = BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Busy_count"))
                .yAxisTitle(bundle.getString("Busy_count"))
                .series(series)
                .build();
        return response;
    }

    /**
     * Charts missed counts for the "missedcount" metric with the same branch order and thresholds
     * as getCompanyCallCountData. The Other path adds getMissedCount() without narrowing it. The
     * title key is User_unanswered_call_count, while getCompanyUnansweredCountData uses
     * Missed_call_count.
     */
    @Override
    public BarReportResponse getCompanyMissedCountData(CallListReportRequest request, User user) {
        // The bundle supplies the Other name and the User_unanswered_call_count titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The int + 1 is widened to long, matching + 1L elsewhere.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The "missedcount" metric string; rows must carry getMissedCount().
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(request, "missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // HashMap grouping by company id, with at most one Other group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));

        // The label count fixes the length of every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Hour-order branch for relative spans up to 1441, checked before any date type.
        if (isRelativeDate && minDiff <= 1441) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Example: Other rows with missed counts 2 and 2 at hour order 0 leave
                        // slot 0 at 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Named rows overwrite, so one company's last row per hour order decides
                        // the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 1 || request.getDateType() == 2) {

            // Date types 1 and 2: getHour() is the slot for both the read and the write.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Integer.parseInt keeps each Other total within the int range.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {

            // Date types 3 and 4: a day of week d fills slot d - 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            // Date types 5 and 6: a day of month d fills slot d - 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 7) {

            // Date type 7: a month m fills slot m - 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {

            // Date type 8, or relative spans of at least 525600, use getYearOrder() directly.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {

            // Relative spans up to 44641, or date types 10 and 11, use getOrderDays() directly.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (isRelativeDate && minDiff <= 525601) {

            // Month-order branch for relative spans from 44642 to 525599.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Long.parseLong lets this Other total exceed the int range.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        }


        // The User_unanswered_call_count key supplies both titles.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series).build();

    }

    /**
     * Charts getUniquePersonnalCount() per company for the "UNIQUEPERSONCOUNTBYORGANIZATION"
     * metric with the same branch order and thresholds as getCompanyCallCountData. An Other slot
     * holds the plain sum of its rows' values; it does not recount distinct persons across rows.
     * Several loops here use a boxed Integer counter, which behaves like an int counter.
     */
    @Override
    public BarReportResponse getCompanyPersonnalData(CallListReportRequest request, User userOfHeader) {

        // The bundle comes from userOfHeader's locale string and supplies the Other name and the
        // Unique_personnel_count titles.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(userOfHeader.getLocale()));
        // Lets the span, not only the date type value, choose among the hour-order, year,
        // day-order and month-order branches.
        boolean relativeQuickDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDfiff(...) + 1L, compared inclusively against 1441, 44641, 525600 and 525601.
        Long dateGap = (dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L);

        // The metric string selects unique-person counts by organization; rows must carry
        // getUniquePersonnalCount().
        List<BarChartReportEntity> companyCountList = companyCountBarReportRepository.getCompanyCosts(
                request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> resultSeries = new ArrayList<>();
        // HashMap grouping by company id, so the series order follows its key order.
        Map<Object, List<BarChartReportEntity>> companyCountListGrouping = companyCountList.stream()
                .collect(Collectors.groupingBy(w -> w.getCompanyId()));
        // The label count fixes the length of every countArrayTemp.
        ArrayList<String> labelList = barChartUtility.prepareLabelList(request, messages, companyCountListGrouping);

        // If date gapped day, then just take data hourly-based
        if (relativeQuickDate && dateGap <= 1441) {
            // With an Integer counter, i < size and toArray()[i] unbox i and i++ reboxes it, so
            // the loop runs exactly like an int loop.
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // Example: Other rows with unique counts 3 and 4 at hour order 1 leave
                        // slot 1 at 7, the sum of the two row values.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite their hour-order slot, and the last row wins.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHourOrder(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type is just about a day, then just take data hourly-based
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2: getHour() is the slot for both the read and the write.
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt keeps each Other total within the int range.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHour(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type is just about a week, then take data by day of week
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4: a day of week d fills slot d - 1; this loop uses an int counter.
            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type is just about a month, then take data by day of month
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6: a day of month d fills slot d - 1.
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDay() - 1,
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // Date type 7 takes data monthly-based
        else if (request.getDateType() == 7) {

            // Date type 7: a month m fills slot m - 1.
            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonth() - 1,
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type 8 or the relative range spans a year or more, then take data yearly-based
        else if (request.getDateType() == 8 || (relativeQuickDate && dateGap >= 525600)) {

            // Date type 8, or relative spans of at least 525600, use getYearOrder() directly.
            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getYearOrder(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // Relative ranges up to about a month, and date types 10 and 11, take data by day order
        else if ((relativeQuickDate && dateGap <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Relative spans up to 44641, or date types 10 and 11, use getOrderDays() directly.
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getOrderDays(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // Longer relative ranges up to a year take data by month order
        else if (relativeQuickDate && dateGap <= 525601) {

            // Month-order branch for relative spans from 44642 to 525599; the 525601 bound never
            // rejects them.
            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong lets this Other total exceed the int range.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonthOrder(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }

        // The Unique_personnel_count key supplies both titles; categories are the labels in every
        // case.
        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(messages.getString("Unique_personnel_count"))
                .yAxisTitle(messages.getString("Unique_personnel_count"))
                .series(resultSeries)
                .build();
    }

    /**
     * Sums getCount() over the rows of one group into an int. Compound assignment casts each
     * addend to int, and a sum past the int range wraps. An empty list gives 0, and counts 3, 4
     * and 5 give 12. A null count throws NullPointerException on unboxing.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> list) {
        int value = 0;
        // The loop body is empty: the addition sits in the update clause before i++, so each row
        // is added exactly once before the bound check.
        for (int i = 0; i < list.size(); value += list.get(i).getCount(), i++) ;
        return value;
    }

    /**
     * The only constructor, so Spring supplies the three collaborators through it. None of them is
     * checked for null here.
     */
    public CompanyBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final ICompanyBarReportRepository companyCountBarReportRepository) {
        // Stored once and only read afterwards by every report method.
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.companyCountBarReportRepository = companyCountBarReportRepository;
    }
}
