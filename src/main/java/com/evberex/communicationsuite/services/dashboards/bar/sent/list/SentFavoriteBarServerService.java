/*
 * Builds a stacked bar chart of counts grouped by a label held in each row's userName, and
 * pie-chart data derived from that chart. getBarChart fetches rows from the repository and
 * rewrites each userName into a display label according to typeOfOrder. It then groups rows by
 * label, orders the groups by total count with the catch-all group placed last, and fills one
 * series per group, indexing cells by a time bucket chosen from the date type and span. The five
 * leading groups keep their own series and the rest fold into one "Other" series. The two pie
 * methods read the BarReportResponse that getBarChart returns, so getBarChart has to run first.
 */
package com.evberex.communicationsuite.services.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentFavouriteReportServerBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentFavoriteBarServerService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service whose only constructor receives the three collaborators, so the fields are set
 * once at creation and never reassigned.
 */
@Service
public class SentFavoriteBarServerService implements ISentFavoriteBarServerService {

    /**
     * Supplies the category labels and the zero-initialised cell list that every series starts
     * from.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used only to measure the request's date span for relative date types.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of the raw rows, each carrying a label, a count and several time-bucket indexes.
     */
    private ISentFavouriteReportServerBarRepository iSentFavouriteReportServerBarRepository;

    /**
     * Each branch below builds series the same way and differs only in which row field picks the
     * cell, so a change to the series or folding logic has to be repeated in every branch.
     */
    @Override
    public BarReportResponse getBarChart(CallListReportRequest request, User authentication, int typeOfOrder) {

        // Labels, the "Other" name and the titles are all localized through this bundle, so
        // missing keys surface as MissingResourceException at the getString calls.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(authentication.getLocale()));
        // Only relative date types get a span in minutes; for the others minDiff stays 0 and the
        // span thresholds below are never met.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // diff in minutes
        Long minDiff = 0L;
        if (isRelativeDate) {
            // The +1 moves every threshold below up by one: a span the helper reports as 1440
            // becomes 1441 and still takes the hourly branch.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }

        // typeOfOrder is passed through unchanged, so the repository and the relabelling below
        // must agree on what each value means.
        List<BarChartReportEntity> entityList = iSentFavouriteReportServerBarRepository.getBarChart(request, authentication, typeOfOrder);
        ArrayList<BarChartSeriesEntity> resultSeries = new ArrayList<BarChartSeriesEntity>();

        // Mode 0 only swaps the "-1" placeholder for "-" and keeps every other label as returned.
        if (typeOfOrder == 0) {
            for (BarChartReportEntity exportListDto : entityList) {
                // Calls equals on the label itself, so this path expects the repository never to
                // return a null userName.
                if (exportListDto.getUserName().equals("-1")) {
                    exportListDto.setUserName("-");
                }
            }
        } else if (typeOfOrder == 1) {
            // Mode 1 derives the label from the schedule type first and falls back to the export
            // type, so two rows with different raw names can end up in the same group.
            for (BarChartReportEntity exportListDto : entityList) {
                if ("-1".equals(exportListDto.getUserName())) {
                    // A positive schedule type wins over the raw name: the label becomes the
                    // localized schedule-type key followed by a space and the localized "Report".
                    if (Objects.nonNull(exportListDto.getScheduleType()) && exportListDto.getScheduleType() > 0) {
                        exportListDto.setUserName(
                                bundle.getString(ReportHelper.scheduleType(exportListDto.getScheduleType()))
                                        .concat(" ").concat(bundle.getString("Report")));
                    } else {
                        exportListDto.setUserName(bundle.getString("Other"));
                    }
                } else {
                    // Same schedule-type rule as above, applied to rows that carry a real name.
                    if (Objects.nonNull(exportListDto.getScheduleType()) && exportListDto.getScheduleType() > 0) {
                        exportListDto.setUserName(
                                bundle.getString(ReportHelper.scheduleType(exportListDto.getScheduleType()))
                                        .concat(" ").concat(bundle.getString("Report")));
                    } else {
                        // A null name, which the "-1".equals check above lets through, becomes the
                        // literal "e-mail"; otherwise the name is mapped to a bundle key by
                        // ReportHelper.exportTypeListDate.
                        exportListDto.setUserName(Objects.nonNull(exportListDto.getUserName())
                                ? bundle.getString(ReportHelper.exportTypeListDate(exportListDto.getUserName()))
                                : "e-mail");
                    }
                }
            }
        } else {
            // Any other typeOfOrder treats the raw name as a bundle key, with "-2" shown as "-".
            for (BarChartReportEntity exportListDto : entityList) {
                if (exportListDto.getUserName().equals("-2")) {
                    exportListDto.setUserName("-");
                } else {
                    // Each such name must exist as a key in the bundle, or getString throws.
                    exportListDto.setUserName(bundle.getString(exportListDto.getUserName()));
                }
            }
        }

        // groupingBy gathers rows that share a final label; the map is unordered, so the order of
        // its keys cannot be relied on.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserName));
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<List<BarChartReportEntity>>();

        // First pass collects every group except the catch-all, so the sort below ranks only real
        // labels. Each group's first row carries the same label as its key.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            // In mode 0 the catch-all is the group labelled with the literal lowercase "other";
            // rows relabelled "-" are not matched and are ranked like any other label.
            if (typeOfOrder == 0 && !entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            } else if (typeOfOrder == 1 && !entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals(bundle.getString("Other"))) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            } else if (typeOfOrder != 0 && typeOfOrder != 1) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }
        // Sorts by descending total count: totals 10, 30 and 20 give the order 30, 20, 10. Ties
        // keep the map's arbitrary order.
        entityListGrouped1.sort((o1, o2) -> Integer.compare(sumArrayListElementsBarChart(o2), sumArrayListElementsBarChart(o1)));

        // Second pass appends the catch-all group after the sorted ones, so it is always the last
        // list and becomes the target of the folding below. For other typeOfOrder values nothing
        // is appended here.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            if (typeOfOrder == 0 && entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            } else if (typeOfOrder == 1 && entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals(bundle.getString("Other"))) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // The number of labels fixes the length of every series' data, so every bucket index used
        // below must be smaller than it, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Relative spans of at most one day bucket by getHourOrder.
        if (isRelativeDate && minDiff <= 1441) { // 1 day 1441min
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // From the sixth group on, series are named "Other" and cells accumulate, because
                // several rows can share a cell once groups are merged.
                if (i >= 5) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // Reads the current cell as text, parses it and adds this row's count, so
                        // repeated buckets sum instead of overwriting.
                        dataArray.set(entityListGrouped1.get(i).get(j).getHourOrder(), (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    // The first five groups keep their own label, taken from the group's first
                    // row.
                    series.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // Plain assignment: if two rows of one group share a bucket, the later
                        // row's count replaces the earlier one.
                        dataArray.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                series.setData(dataArray);
                resultSeries.add(series);
            }
            // Adds every series from index 5 up to the second-to-last into the last one, cell by
            // cell. Example: with 8 series, those at 5 and 6 are added into 7.
            for (int i = 5; i < resultSeries.size() - 1; i++) {
                for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                    int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                    resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                }
            }
            int sizeOfResultSeries = resultSeries.size();
            // Removing index 5 repeatedly shifts later series down. The size is captured first so
            // the loop runs a fixed number of times: 8 series lose two, leaving indexes 0 to 4
            // plus the folded last series. With exactly 6 series nothing is removed and the sixth
            // keeps its own data under the "Other" name.
            for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                resultSeries.remove(5);
            }
        } else if (request.getDateType() != 1 && request.getDateType() != 2) {
            if (request.getDateType() != 3 && request.getDateType() != 4) {
                if (request.getDateType() != 5 && request.getDateType() != 6) {
                    // Date type 7 buckets by month, treating the field as 1-based, so month 1
                    // lands in cell 0.
                    if (request.getDateType() == 7) {
                        for (int i = 0; i < entityListGrouped1.size(); i++) {
                            BarChartSeriesEntity series = new BarChartSeriesEntity();
                            series.setStack("1");
                            ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (i >= 5) {
                                series.setName(bundle.getString("Other"));
                                for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                    // Same accumulate-into-"Other" rule as the hourly branch, with
                                    // the month shifted to a 0-based index.
                                    dataArray.set(entityListGrouped1.get(i).get(j).getMonth() - 1, (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getMonth() - 1).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                                }
                            } else {

                                series.setName(entityListGrouped1.get(i).get(0).getUserName());
                                for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                    dataArray.set(entityListGrouped1.get(i).get(j).getMonth() - 1, entityListGrouped1.get(i).get(j).getCount());
                                }

                            }
                            series.setData(dataArray);
                            resultSeries.add(series);
                        }
                        for (int i = 5; i < resultSeries.size() - 1; i++) {
                            for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                                int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                                resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                            }
                        }
                        int sizeOfResultSeries = resultSeries.size();
                        for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                            resultSeries.remove(5);
                        }
                    } else if (request.getDateType() != 8 && !(isRelativeDate && minDiff >= 527040)) {
                        // 44641 is 31 × 1440 + 1, matching the +1 on minDiff. Date types 10 and 11
                        // always use getOrderDays, whatever their span.
                        if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) { // up to 31 days
                            for (int i = 0; i < entityListGrouped1.size(); i++) {
                                BarChartSeriesEntity series = new BarChartSeriesEntity();
                                series.setStack("1");
                                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if (i >= 5) {
                                    series.setName(bundle.getString("Other"));
                                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                        // getOrderDays is used directly as a 0-based cell index,
                                        // with no shift.
                                        dataArray.set(entityListGrouped1.get(i).get(j).getOrderDays(), (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                                    }
                                } else {
                                    series.setName(entityListGrouped1.get(i).get(0).getUserName());
                                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                        dataArray.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());
                                    }
                                }
                                series.setData(dataArray);
                                resultSeries.add(series);
                            }
                            for (int i = 5; i < resultSeries.size() - 1; i++) {
                                for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                                    int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                                    resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                                }
                            }
                            int sizeOfResultSeries = resultSeries.size();
                            for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                                resultSeries.remove(5);
                            }
                        } else if (isRelativeDate && minDiff < 527040) { // less than 1 year
                            for (int i = 0; i < entityListGrouped1.size(); i++) {
                                BarChartSeriesEntity series = new BarChartSeriesEntity();
                                series.setStack("1");
                                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if (i >= 5) {
                                    series.setName(bundle.getString("Other"));
                                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                        // getMonthOrder is used as a 0-based cell index, summing
                                        // into "Other" like the other branches.
                                        dataArray.set(entityListGrouped1.get(i).get(j).getMonthOrder(), (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                                    }
                                } else {
                                    series.setName(entityListGrouped1.get(i).get(0).getUserName());
                                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                        dataArray.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());
                                    }
                                }
                                series.setData(dataArray);
                                resultSeries.add(series);
                            }
                            for (int i = 5; i < resultSeries.size() - 1; i++) {
                                for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                                    int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                                    resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                                }
                            }
                            int sizeOfResultSeries = resultSeries.size();
                            for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                                resultSeries.remove(5);
                            }
                        }
                    } else {
                        // Yearly bucketing for date type 8 and for relative spans of at least
                        // 527040 minutes.
                        for (int i = 0; i < entityListGrouped1.size(); i++) {
                            BarChartSeriesEntity series = new BarChartSeriesEntity();
                            series.setStack("1");
                            ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (i >= 5) {
                                series.setName(bundle.getString("Other"));
                                for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                    // getYearOrder is used as a 0-based cell index, with the same
                                    // folding rules as the other branches.
                                    dataArray.set(entityListGrouped1.get(i).get(j).getYearOrder(), (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                                }
                            } else {
                                series.setName(entityListGrouped1.get(i).get(0).getUserName());
                                for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                    dataArray.set(entityListGrouped1.get(i).get(j).getYearOrder(), entityListGrouped1.get(i).get(j).getCount());
                                }
                            }
                            series.setData(dataArray);
                            resultSeries.add(series);
                        }
                        for (int i = 5; i < resultSeries.size() - 1; i++) {
                            for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                                int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                                resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                            }
                        }
                        int sizeOfResultSeries = resultSeries.size();
                        for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                            resultSeries.remove(5);
                        }
                    }
                } else {
                    // Date types 5 and 6 bucket by getDay, treated as 1-based: day 1 lands in cell
                    // 0.
                    for (int i = 0; i < entityListGrouped1.size(); i++) {
                        BarChartSeriesEntity series = new BarChartSeriesEntity();
                        series.setStack("1");
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (i >= 5) {
                            series.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                // Day values must lie between 1 and the label count, or the
                                // shifted index falls outside the list.
                                dataArray.set(entityListGrouped1.get(i).get(j).getDay() - 1, (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getDay() - 1).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                            }
                        } else {
                            series.setName(entityListGrouped1.get(i).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                                dataArray.set(entityListGrouped1.get(i).get(j).getDay() - 1, entityListGrouped1.get(i).get(j).getCount());
                            }
                        }
                        series.setData(dataArray);
                        resultSeries.add(series);
                    }
                    for (int i = 5; i < resultSeries.size() - 1; i++) {
                        for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                            int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                            resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                        }
                    }
                    int sizeOfResultSeries = resultSeries.size();
                    for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                        resultSeries.remove(5);
                    }
                }
            } else {
                // Date types 3 and 4 bucket by getDayOfWeek, also shifted down by one.
                for (int i = 0; i < entityListGrouped1.size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (i >= 5) {
                        series.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            // Days of week are treated as 1-based, so value 1 fills cell 0.
                            dataArray.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                        }
                    } else {
                        series.setName(entityListGrouped1.get(i).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                            dataArray.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, entityListGrouped1.get(i).get(j).getCount());
                        }
                    }
                    series.setData(dataArray);
                    resultSeries.add(series);
                }
                for (int i = 5; i < resultSeries.size() - 1; i++) {
                    for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                        int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                        resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                    }
                }
                int sizeOfResultSeries = resultSeries.size();
                for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                    resultSeries.remove(5);
                }
            }
        } else {
            // Date types 1 and 2 bucket by getHour, used directly as a 0-based index.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // Hour values index cells directly, so each must be below the label count.
                        dataArray.set(entityListGrouped1.get(i).get(j).getHour(), (Integer.parseInt(dataArray.get(entityListGrouped1.get(i).get(j).getHour()).toString())) + (entityListGrouped1.get(i).get(j).getCount()));
                    }
                } else {
                    series.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        dataArray.set(entityListGrouped1.get(i).get(j).getHour(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                series.setData(dataArray);
                resultSeries.add(series);
            }
            for (int i = 5; i < resultSeries.size() - 1; i++) {
                for (int y = 0; y < resultSeries.get(i).getData().size(); y++) {
                    int result = ((Integer) resultSeries.get(resultSeries.size() - 1).getData().get(y) + (Integer) resultSeries.get(i).getData().get(y));
                    resultSeries.get(resultSeries.size() - 1).getData().set(y, result);
                }
            }
            int sizeOfResultSeries = resultSeries.size();
            for (int i = 5; i < sizeOfResultSeries - 1; i++) {
                resultSeries.remove(5);
            }
        }

        // The report title and the y-axis title both use the bundle's "Server" entry, and the
        // categories are the same labels used to size each series.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .series(resultSeries)
                .reportTitle(bundle.getString("Server"))
                .yAxisTitle(bundle.getString("Server"))
                .build();
    }

    /**
     * Turns the chart's series into pie slices of name and total; the bundle and typeOfOrder
     * parameters are not read.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public Map<String, Object> getPieChart(CallListReportRequest request, BarReportResponse response, ResourceBundle bundle, int typeOfOrder) {
        ArrayList<Object> serverPie = new ArrayList<>();
        // Takes at most six series, which covers the five named series plus the folded "Other"
        // series that getBarChart leaves at the end; fewer series simply give fewer slices.
        for (int i = 0; i < 6 && i <= response.getSeries().size() - 1; i++) {
            StringBuilder name = new StringBuilder("");
            name.append(response.getSeries().get(i).getName());
            // The slice value is the sum of all cells of the series, which is the series' total
            // count across every time bucket.
            int sum = ReportUtility.sumArrayListElements(response.getSeries().get(i).getData());
            if ((request.getOrderColumnIndex() == 2 && request.getOrderColumnIndex() == 1 && request.getOrderColumnIndex() == 0 && request.getSendStatus() == null)) {
                serverPie.add(new ArrayList<Serializable>(Arrays.asList(name, sum)));
            } else if (sum != 0) {
                serverPie.add(new ArrayList<Serializable>(Arrays.asList(name, sum)));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        // Callers read the slices under the "data_chart" key.
        pieChart.put("data_chart", serverPie);
        return pieChart;
    }

    /**
     * Same slice building as getPieChart; it differs only in testing the request's sort field
     * instead of the order column index.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public Map<String, Object> getPieChartNuxt(CallListReportRequest request, BarReportResponse response, ResourceBundle bundle, int typeOfOrder) {
        ArrayList<Object> serverPie = new ArrayList<>();
        for (int i = 0; i < 6 && i <= response.getSeries().size() - 1; i++) {
            StringBuilder name = new StringBuilder("");
            name.append(response.getSeries().get(i).getName());
            int sum = ReportUtility.sumArrayListElements(response.getSeries().get(i).getData());
            // Calls equals on getSort(), so this method expects the request to carry a sort value.
            if ((request.getSort().equals("reportType") && request.getSort().equals("queueTime") && request.getSort().equals("reportName") && request.getSendStatus() == null)) {
                serverPie.add(new ArrayList<Serializable>(Arrays.asList(name, sum)));
            } else if (sum != 0) {
                serverPie.add(new ArrayList<Serializable>(Arrays.asList(name, sum)));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", serverPie);
        return pieChart;
    }

    /**
     * Total count of one label group, used only as the sort key that ranks groups before the top
     * five are chosen. An empty group sums to 0.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> entities) {
        int sum = 0;
        for (int i = 0; i < entities.size(); i++) {
            int item = entities.get(i).getCount();
            sum += item;
        }
        return sum;
    }

    /**
     * Being the only constructor, Spring uses it to inject the three collaborators.
     */
    public SentFavoriteBarServerService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final ISentFavouriteReportServerBarRepository iSentFavouriteReportServerBarRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.iSentFavouriteReportServerBarRepository = iSentFavouriteReportServerBarRepository;
    }
}
