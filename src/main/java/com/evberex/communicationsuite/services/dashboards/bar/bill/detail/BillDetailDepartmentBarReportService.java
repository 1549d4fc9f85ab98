package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailDepartmentBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Service that builds department-based bar chart reports for bill details.
 */
@Service
public class BillDetailDepartmentBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

    /**
     * Builds one stacked bar series per department from the optional1 value of each row, plus one
     * "Other" series for rows without a department. Each series has one value per label column.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request,
                                             User user) {

        // new Locale throws NullPointerException when the user's locale is null. getBundle throws
        // MissingResourceException when no "messages" bundle can be found for the base name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The + 1 counts the end minute as part of the range. It shifts every threshold comparison
        // below by one minute.
        var diffInMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        var diffInMonth = dateTimeUtility.getMonthDiff(request);
        // Only the grouping below gives row order any meaning. Rows from different departments may
        // come in any order, but their first appearance decides the series order.
        var billBarReport = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        var series = new ArrayList<BarChartSeriesEntity>();


        // groupingBy with a LinkedHashMap keeps department ids in the order they first appear in
        // the repository rows, so series order follows row order. The keySet().toArray()[i]
        // lookups below depend on that order staying stable. Every group has at least one row, so
        // get(0) never fails. A row whose department id is null makes groupingBy throw
        // NullPointerException, which is why rows with no department carry -1 instead.
        var departmentListGroupedAccCode = billBarReport.
                stream()
                .collect(Collectors.groupingBy(
                                BarChartReportEntity::getDepartmentId,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );
        // The labels are built from the same grouped map. Their count fixes the length of every
        // series list, and each index written below must be smaller than that count.
        var columnLabelArray = barChartUtility.prepareLabelList(request, bundle, departmentListGroupedAccCode);

        // Date types 5, 6 and 7 always use the calendar-month layout, indexed by getMonth() - 1.
        // Other types use the year layout only when the range exceeds 60 * 24 * 366 + 1 = 527,041
        // minutes and does not span exactly 12 months. Otherwise they use the month-order layout.
        // So a range of exactly 12 months stays monthly even when it is longer than 366 days.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            //more than one year selected, unless exactly 12 months are selected
            if (diffInMinutes > 60 * 24 * 366 + 1 && diffInMonth != 12) {
                //at least more than 1 year selected
                if (diffInMinutes >= 60 * 24 * 366) {
                    //loop by departments (account codes)
                    for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                        BarChartSeriesEntity data = new BarChartSeriesEntity();
                        // Every series gets the same stack id "1", so all departments and "Other"
                        // stack into one bar per column.
                        data.setStack("1");
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        //-1 = null department
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                            //series name. taken from entity.
                            data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                            for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                                // A row with a null value is skipped, so its column keeps the
                                // value fillWithZeros put there.
                                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // getYearOrder() is used directly as the column index.
                                    // ArrayList.set only replaces existing slots, so an index at
                                    // or beyond the label count throws IndexOutOfBoundsException.
                                    // When two rows of one department share an index, the later
                                    // row overwrites the earlier one; values are not summed.
                                    percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                            departmentListGroupedAccCode
                                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getOptional1()
                                                                    .toString(),
                                                            request.getDigitsAfterFloatPoint()))
                                    );
                                }
                            }

                            // The list is attached only after all rows are written. A department
                            // whose rows are all null still gets a series, holding only the
                            // initial values.
                            data.setData(percentageBarData);
                            series.add(data);
                        }
                    }

                    //"other" item
                    if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                        var otherData = new BarChartSeriesEntity();
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                            if (departmentListGroupedAccCode.get(-1).get(j).getOptional1() != null) {
                                // "Other" is indexed by getYearOrder(), just like the named
                                // departments in this layout, so its columns match theirs.
                                percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(-1)
                                                        .get(j)
                                                        .getOptional1().toString(),
                                                request.getDigitsAfterFloatPoint())
                                ));
                            }
                        }

                        otherData.setStack("1");
                        // The series name comes from the "Other" key of the messages bundle. If
                        // that key is missing, getString throws MissingResourceException.
                        otherData.setName(bundle.getString("Other"));
                        otherData.setData(percentageBarData);
                        series.add(otherData);
                    }

                }
                //whole diagram for single year.
            } else {
                //loop by departments (account codes)
                for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                    var data = new BarChartSeriesEntity();
                    data.setStack("1");
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    //-1 = null department id
                    if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                            if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // In the single-year layout the column index is getMonthOrder().
                                // It follows the same rules as the year layout: it must be below
                                // the label count, and a later row wins on duplicates.
                                percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                        .get(j)
                                                        .getOptional1().toString(),
                                                request.getDigitsAfterFloatPoint())
                                        )
                                );
                            }
                        }

                        // The department series is added before "Other", so named departments
                        // always come first in the response.
                        data.setData(percentageBarData);
                        series.add(data);
                    }
                }

                //"other" items.
                if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    var otherData = new BarChartSeriesEntity();
                    //data list of each column
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                        if (departmentListGroupedAccCode.get(-1).get(j).getOptional1() != null) {
                            // "Other" is indexed by getMonthOrder(), just like the named
                            // departments in this layout, so its columns match theirs.
                            percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(-1)
                                                    .get(j)
                                                    .getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }

                    otherData.setStack("1");
                    otherData.setName(bundle.getString("Other"));
                    otherData.setData(percentageBarData);
                    series.add(otherData);
                }

            }


            //whole diagram for yearly view.
        } else {
            //loop by departments (account codes)
            for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                var data = new BarChartSeriesEntity();
                data.setStack("1");
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                //-1 = null department id
                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // getMonth() is 1-based here. Month 1 goes to column 0 and month 12 to
                            // column 11, so a month of 0 throws IndexOutOfBoundsException.
                            percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                    .get(j)
                                                    .getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }

                    data.setData(percentageBarData);
                    series.add(data);
                }

            }

            //"other" items.
            if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                var otherData = new BarChartSeriesEntity();
                //data list of each column
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                    if (departmentListGroupedAccCode.get(-1).get(j).getOptional1() != null) {
                        // The "Other" series uses the same month-to-column shift as the named
                        // departments, so both line up under the same labels.
                        percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        departmentListGroupedAccCode
                                                .get(-1)
                                                .get(j)
                                                .getOptional1().toString(),
                                        request.getDigitsAfterFloatPoint())
                                )
                        );
                    }
                }

                otherData.setStack("1");
                otherData.setName(bundle.getString("Other"));
                otherData.setData(percentageBarData);
                series.add(otherData);
            }
        }
        // Both titles come from the custom column whose placeholder name equals the sort key with
        // every "-" removed and surrounding whitespace stripped. For example, " -cost " matches
        // "cost". If nothing matches, both titles are "Unknown". A null sort key throws
        // NullPointerException.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

    /**
     * Same layout and rules as getOptional1Bar, but it reads optional2 instead of optional1. Any
     * change to the branching, indexing or title lookup has to be made in both methods so the two
     * charts stay aligned.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request,
                                             User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        var diffInMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        var diffInMonth = dateTimeUtility.getMonthDiff(request);
        var billBarReport = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        var series = new ArrayList<BarChartSeriesEntity>();


        var departmentListGroupedAccCode = billBarReport.
                stream()
                .collect(Collectors.groupingBy(
                                BarChartReportEntity::getDepartmentId,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );
        var columnLabelArray = barChartUtility.prepareLabelList(request, bundle, departmentListGroupedAccCode);

        // The same three-way split by date type and range length as in getOptional1Bar: year
        // order, month order, or calendar month minus one.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            //more than one year selected, unless exactly 12 months are selected
            if (diffInMinutes > 60 * 24 * 366 + 1 && diffInMonth != 12) {
                //at least more than 1 year selected
                if (diffInMinutes >= 60 * 24 * 366) {
                    //loop by departments (account codes)
                    for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                        BarChartSeriesEntity data = new BarChartSeriesEntity();
                        data.setStack("1");
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        //-1 = null department id
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                            //series name. taken from entity.
                            data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                            for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // Year-order indexing. It must stay below the label count, and
                                    // a later row overwrites an earlier one with the same index.
                                    percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                            departmentListGroupedAccCode
                                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getOptional2().toString(),
                                                            request.getDigitsAfterFloatPoint())
                                            )
                                    );
                                }
                            }

                            data.setData(percentageBarData);
                            series.add(data);
                        }

                    }

                    //"other" item
                    if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                        var otherData = new BarChartSeriesEntity();
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                            if (departmentListGroupedAccCode.get(-1).get(j).getOptional2() != null) {
                                percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(-1)
                                                        .get(j)
                                                        .getOptional2().toString(),
                                                request.getDigitsAfterFloatPoint())
                                        )
                                );
                            }
                        }

                        otherData.setStack("1");
                        otherData.setName(bundle.getString("Other"));
                        otherData.setData(percentageBarData);
                        series.add(otherData);
                    }
                }
                //whole diagram for single year.
            } else {
                //loop by departments (account codes)
                for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                    var data = new BarChartSeriesEntity();
                    data.setStack("1");
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    //-1 = null department id
                    if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                            if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // Month-order indexing. It follows the same bounds and overwrite
                                // rules as the year layout.
                                percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                        .get(j)
                                                        .getOptional2().toString(),
                                                request.getDigitsAfterFloatPoint())
                                        )
                                );
                            }
                        }
                        data.setData(percentageBarData);
                        series.add(data);
                    }

                }

                //"other" items.
                if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    var otherData = new BarChartSeriesEntity();
                    //data list of each column
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                        if (departmentListGroupedAccCode.get(-1).get(j).getOptional2() != null) {
                            percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(-1)
                                                    .get(j)
                                                    .getOptional2()
                                                    .toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }

                    otherData.setStack("1");
                    otherData.setName(bundle.getString("Other"));
                    otherData.setData(percentageBarData);
                    series.add(otherData);
                }
            }

            //whole diagram for yearly view.
        } else {
            //loop by departments (account codes)
            for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                var data = new BarChartSeriesEntity();
                data.setStack("1");
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                //-1 = null department id
                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Calendar month 1..12 maps to columns 0..11.
                            percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                    .get(j).getOptional2().toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }
                    data.setData(percentageBarData);
                    series.add(data);
                }

            }

            //"other" items.
            if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                var otherData = new BarChartSeriesEntity();
                //data list of each column
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                    if (departmentListGroupedAccCode.get(-1).get(j).getOptional2() != null) {
                        percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        departmentListGroupedAccCode
                                                .get(-1)
                                                .get(j)
                                                .getOptional2()
                                                .toString(),
                                        request.getDigitsAfterFloatPoint())
                                )
                        );
                    }
                }

                otherData.setStack("1");
                otherData.setName(bundle.getString("Other"));
                otherData.setData(percentageBarData);
                series.add(otherData);
            }
        }
        // The title lookup is identical to getOptional1Bar: the sort key with hyphens and
        // whitespace removed, falling back to "Unknown".
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

}
