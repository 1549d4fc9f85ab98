/*
 * Builds the per-department hourly grid report from one repository query. Each row it returns is
 * either a summary row (RType 0), carrying a department's value for each of 24 hour columns plus
 * column sums, or a breakdown row (RType 1 to 6), carrying the same hour columns for one status or
 * direction of that department. getHourList turns the summary rows into grid lines, chart series
 * and a totals line, and attaches each department's breakdown lists as row detail. It then prunes
 * those lists and converts values to durations or percentages by display type. getHeaders supplies
 * the hour range titles, and normalizeOutput pads the grid to 25 columns before the response is
 * filled.
 */
package com.evberex.communicationsuite.services.reports.grid.hour;

import com.google.common.collect.Iterables;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportDepartmentRepository;
import com.evberex.communicationsuite.services.dashboards.bar.hour.HourChartReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportDepartmentService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose two collaborators are set through the Lombok all-arguments constructor and
 * are not reassigned in the code here. Every list that getHourList works on is created inside the
 * call. The chart assembly comes from the inherited buildCharts.
 */
@Service
@AllArgsConstructor
public class HourReportDepartmentService extends HourChartReportService implements IHourReportDepartmentService {
    /**
     * Used twice per report: for the order column of the redirect action, and for the ordered
     * header list passed to normalizeOutput. Both calls use the report id
     * call-hours-department-list.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * Returns every row of the report in one call. Summary and breakdown rows arrive mixed and are
     * told apart only by getRType. The order in which it returns them decides which breakdown row
     * is used when a department has several of one type.
     */
    private IHourReportDepartmentRepository hourReportDepartmentRepository;

    /**
     * Produces the full report response for one request, in a fixed order: labels and limits, one
     * repository fetch, and a loop that builds grid lines, chart data and breakdown lists per
     * department. Then come the totals line, pruning of unused breakdown lists, value conversion
     * by display type, and finally normalization and filling of the response. The conversions
     * depend on that order, because the percentage steps read grid and total cells that must still
     * hold raw numbers at that point. isExport is only passed through to buildCharts.
     */
    @Override
    public ReportResponse getHourList(CallListReportRequest request, User user, boolean isExport) {
        // The user's locale string selects the messages bundle used for every label below.
        // ResourceBundle.getString throws MissingResourceException for an absent key, so each key
        // read here must exist in that bundle or its fallback.
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

        // A length of zero means no limit and is widened to Integer.MAX_VALUE on the request
        // object itself. The caller therefore also sees the new length, and the helper call below
        // starts from it.
        if (request.getLength() == 0)
            request.setLength(Integer.MAX_VALUE);

        // Grid headers in column order: the department label first, then one title per hour range.
        // For an hour list of [8, 17] this gives Department, 0:00 - 8:00, 8:00 - 17:00 and 17:00 -
        // 0:00. That is four headers, for a grid line of a name plus three values.
        ArrayList<String> headers = new ArrayList<>();
        // One entry per summary row, in row order; each entry is a list of the six breakdown
        // string lists. It is typed as Object, so the pruning and conversion steps cast it back to
        // ArrayList before changing it.
        ArrayList<Object> details = new ArrayList<>();
        // Numeric counterpart of details for the chart: per summary row, a list of Double lists.
        // It holds six lists in the direction modes and five in the other display types.
        List<List<List<Double>>> callStatusDetails = new ArrayList<>();
        headers.add(bundle.getString("department"));
        headers.addAll(getHeaders(request.getHourList()));
        // Runs after the zero-length default and before the repository call, so whatever length it
        // derives from the top parameter is the one the query receives.
        ReportHelper.setLengthWithTopParameter(request);
        // One map per summary row, in the same order as the grid lines, holding the department
        // name under text and its id under value. The redirect action carries the whole list.
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        // Grid lines as strings, name first. The duration and ratio steps later replace their
        // cells in place, so the list passed to normalizeOutput may no longer hold the formatted
        // numbers.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Chart series for the leading summary rows, each named after its department and placed in
        // stack 1. Later rows may go to otherSeries instead, as decided by the split at the end of
        // the loop.
        List<BarChartSeriesEntity> series = new ArrayList<>();
        // Raw chart data of the rows past the fifth, collected only when there are seven or more
        // summary rows. These lists carry no department name and are passed to buildCharts as they
        // are.
        ArrayList<ArrayList<Object>> otherSeries = new ArrayList<>();

        // A single fetch for the whole report. The full list is kept because the breakdown lookups
        // in the loop scan it again for every department and hour column.
        List<HourReportEntity> allEntries = hourReportDepartmentRepository.getHourList(request);
        // RType 0 marks the summary rows that become grid lines, kept in repository order. The
        // first of them also supplies the record count and every column sum for the totals line.
        List<HourReportEntity> hourReportEntities = allEntries.stream()
                .filter(c -> c.getRType() == 0).collect(Collectors.toList());

        // The record count is the first summary row's RCount, or zero when there are no summary
        // rows, and it is passed together with top to the helper. The result fills both
        // recordsTotal and recordsFiltered.
        Long count = ReportHelper.delegateSizeOfReports(
                hourReportEntities.size() == 0 ? 0 : hourReportEntities.get(0).getRCount(), request.getTop());
        // Number of summary rows handled so far. It is incremented at the top of each pass, so it
        // is 1 for the first row, and it decides which rows become named chart series.
        int top5counter = 0;

        // Breakdown labels in list order: entry 0 becomes the first cell of detail1, entry 1 the
        // first cell of detail2, and so on. The same list is handed to buildCharts alongside the
        // numeric breakdowns.
        List<String> callStatusNames = new ArrayList<>();
        // Internal calls are shown separately only when the request asks for them and the helper
        // also allows it for this request. The flag doubles the number of labels in the direction
        // modes and changes how many breakdown lists survive pruning.
        boolean includeInternal = request.isShowInternalCalls() &&
                ReportHelper.includeInternalForEntry(request);
        // Direction modes choose labels by getDirection: 2 gives the incoming label, 1 the
        // outgoing label, and 0 both. With internal calls, each one splits into an external and an
        // internal label. The list therefore holds one or two entries for directions 2 and 1, two
        // or four for direction 0, and stays empty for any other direction.
        if (request.getDisplayType().equalsIgnoreCase("direction_count") ||
                request.getDisplayType().equalsIgnoreCase("direction_duration")) {

            if (request.getDirection().equals(2)) {
                if (includeInternal) {
                    callStatusNames.add(bundle.getString("Incoming_external"));
                    callStatusNames.add(bundle.getString("Incoming_Internal"));
                } else
                    callStatusNames.add(bundle.getString("Incoming"));
            } else if (request.getDirection().equals(1)) {
                if (includeInternal) {
                    callStatusNames.add(bundle.getString("Outgoing_external"));
                    callStatusNames.add(bundle.getString("Outgoing_Internal"));
                } else
                    callStatusNames.add(bundle.getString("Outgoing"));
            } else if (request.getDirection().equals(0)) {
                if (includeInternal) {
                    callStatusNames.add(bundle.getString("Incoming_external"));
                    callStatusNames.add(bundle.getString("Incoming_Internal"));
                    callStatusNames.add(bundle.getString("Outgoing_external"));
                    callStatusNames.add(bundle.getString("Outgoing_Internal"));
                } else {
                    callStatusNames.add(bundle.getString("Incoming"));
                    callStatusNames.add(bundle.getString("Outgoing"));
                }
            }

        } else {
            // Every other display type uses six fixed status labels, which keeps the unguarded
            // get(0) to get(5) calls inside the loop in range.
            callStatusNames.add(bundle.getString("answered_call"));
            callStatusNames.add(bundle.getString("total_missed_calls"));
            callStatusNames.add(bundle.getString("extension_didnt_answer"));
            callStatusNames.add(bundle.getString("busy_count"));
            callStatusNames.add(bundle.getString("error_count"));
            callStatusNames.add(bundle.getString("Short_duration_count"));
        }
        // Handles one department per pass, adding one grid line, one chart data list, one action
        // map and one set of breakdown lists. For each hour column that is looked up, the
        // breakdown values come from allEntries by RType 1 to 6 and the same organization id. Each
        // pass can therefore scan allEntries up to 144 times (24 columns times six types).
        for (HourReportEntity hourReportEntity : hourReportEntities) {
            top5counter++;

            // Grid line: department name in cell 0, then one formatted value per non-null hour
            // column. A null column adds no cell, so later values shift one place left against the
            // headers.
            ArrayList<String> entity = new ArrayList<>();
            // Raw hour values in column order, with nulls skipped, used as this department's chart
            // data.
            ArrayList<Object> seriesData = new ArrayList<>();

            entity.add(hourReportEntity.getOrganizationName());

            Map<String, String> department = new HashMap<>();
            Map<String, Map<String, String>> actions = new HashMap<>();

            // The id is stored as text through toString, so each summary row is expected to carry
            // a non-null organization id. Each row's action map holds this pair under the single
            // key department.
            department.put("text", hourReportEntity.getOrganizationName());
            department.put("value", hourReportEntity.getOrganizationId().toString());

            actions.put("department", department);

            actionValues.add(actions);

            // Receives the six breakdown lists in order detail1 to detail6 once all hour columns
            // are processed. The pruning after the loop removes lists by position, so this order
            // must not change.
            ArrayList<Object> rowDetail = new ArrayList<>();
            List<List<Double>> callStatusRowDetail = new ArrayList<>();
            // Breakdown strings for types 1 to 6. Index 0 holds the label when one is set below,
            // followed by one formatted value or "0" per hour column. The duration and ratio steps
            // treat index 0 as the label cell.
            ArrayList<String> detail1 = new ArrayList<>();
            ArrayList<String> detail2 = new ArrayList<>();
            ArrayList<String> detail3 = new ArrayList<>();
            ArrayList<String> detail4 = new ArrayList<>();
            ArrayList<String> detail5 = new ArrayList<>();
            ArrayList<String> detail6 = new ArrayList<>();

            // The numeric breakdown values, without labels: one Double per hour column that was
            // looked up. The chart receives these instead of the strings.
            List<Double> callStatusDetail1 = new ArrayList<>();
            List<Double> callStatusDetail2 = new ArrayList<>();
            List<Double> callStatusDetail3 = new ArrayList<>();
            List<Double> callStatusDetail4 = new ArrayList<>();
            List<Double> callStatusDetail5 = new ArrayList<>();
            List<Double> callStatusDetail6 = new ArrayList<>();

            // Places the label at index 0 of the breakdown lists that survive pruning in each
            // direction mode. Directions 2 and 1 label detail1, plus detail2 with internal calls.
            // Direction 0 labels detail1 and detail2, plus detail3 and detail4 with internal
            // calls. For these three directions, the unlabeled lists are exactly the ones removed
            // after the loop, so each kept list has its label lined up under the department name.
            if (request.getDisplayType().equalsIgnoreCase("direction_count") ||
                    request.getDisplayType().equalsIgnoreCase("direction_duration")) {
                if (request.getDirection().equals(2)) {
                    detail1.add(callStatusNames.get(0));
                    if (includeInternal) {
                        // The size guard gives an empty label instead of throwing. When
                        // includeInternal is true the labels list already holds two entries here,
                        // so the guard picks the real second label.
                        detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
                    }
                } else if (request.getDirection().equals(1)) {
                    detail1.add(callStatusNames.get(0));
                    if (includeInternal) {
                        detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
                    }
                } else if (request.getDirection().equals(0)) {
                    // Direction 0 always has at least two labels, so both guards pick real labels.
                    // The guards for detail3 and detail4 do the same once internal calls add the
                    // third and fourth labels.
                    detail1.add(callStatusNames.size() >= 1 ? callStatusNames.get(0) : "");
                    detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
                    if (includeInternal) {
                        detail3.add(callStatusNames.size() >= 3 ? callStatusNames.get(2) : "");
                        detail4.add(callStatusNames.size() >= 4 ? callStatusNames.get(3) : "");
                    }
                }
            } else {
                // All six lists are labeled in the order of the six status labels. So detail2
                // carries the total_missed_calls text, even though its numeric twin is later left
                // out of the chart data.
                detail1.add(callStatusNames.get(0));
                detail2.add(callStatusNames.get(1));
                detail3.add(callStatusNames.get(2));
                detail4.add(callStatusNames.get(3));
                detail5.add(callStatusNames.get(4));
                detail6.add(callStatusNames.get(5));
            }

            // Hour column 0. Its formatted value joins the grid line and its raw value joins the
            // chart data. Its breakdown lookups run only for the five display types checked just
            // below, while the later columns do their lookups for every display type.
            if (hourReportEntity.getColumn0() != null) {
                seriesData.add(hourReportEntity.getColumn0());
                // Digits after the decimal point come from the request only when special hours are
                // on; otherwise zero digits are used. Every formatted cell in this method follows
                // the same rule.
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn0().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Only these five display types carry breakdown values for column 0. For any other
                // type, the breakdown lists get no entry for this column.
                if (request.getDisplayType().equalsIgnoreCase("answer_status") ||
                        request.getDisplayType().equalsIgnoreCase("direction_count") ||
                        request.getDisplayType().equalsIgnoreCase("direction_duration") ||
                        request.getDisplayType().equalsIgnoreCase("answer_status_ratio") ||
                        request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) {

                    // Picks the type-1 breakdown row of this department. Objects.equals compares
                    // the ids without throwing when either is null. When several rows match, the
                    // first one in repository order is used and the rest are ignored.
                    List<HourReportEntity> row1 = allEntries.stream()
                            .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    // A missing breakdown row counts as zero: 0 goes to the numeric list and "0"
                    // to the string list, so both lists still gain exactly one entry for this
                    // column.
                    if (row1.isEmpty()) {
                        callStatusDetail1.add(0d);
                        detail1.add("0");
                    } else {
                        // The raw Double goes to the chart list. The string copy is formatted with
                        // the same digit rule as the grid cell, so the ratio step parses both
                        // sides the same way.
                        callStatusDetail1.add(row1.get(0).getColumn0());

                        detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn0().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // Type 2 fills detail2. Outside the direction modes, its numeric list is the
                    // one left out of the chart data, although the grid breakdown keeps it.
                    List<HourReportEntity> row2 = allEntries.stream()
                            .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row2.isEmpty()) {
                        callStatusDetail2.add(0d);
                        detail2.add("0");
                    } else {
                        callStatusDetail2.add(row2.get(0).getColumn0());
                        detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn0().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // Types 3 and 4 fill detail3 and detail4. In the direction modes, these
                    // survive pruning only for direction 0 with internal calls.
                    List<HourReportEntity> row3 = allEntries.stream()
                            .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row3.isEmpty()) {
                        callStatusDetail3.add(0d);
                        detail3.add("0");
                    } else {
                        callStatusDetail3.add(row3.get(0).getColumn0());
                        detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn0().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    List<HourReportEntity> row4 = allEntries.stream()
                            .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row4.isEmpty()) {
                        callStatusDetail4.add(0d);
                        detail4.add("0");
                    } else {
                        callStatusDetail4.add(row4.get(0).getColumn0());
                        detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn0().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // Types 5 and 6 fill detail5 and detail6, which every direction-mode pruning
                    // removes. They reach the output only for the display types with six status
                    // labels.
                    List<HourReportEntity> row5 = allEntries.stream()
                            .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row5.isEmpty()) {
                        callStatusDetail5.add(0d);
                        detail5.add("0");
                    } else {
                        callStatusDetail5.add(row5.get(0).getColumn0());
                        detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn0().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    List<HourReportEntity> row6 = allEntries.stream()
                            .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row6.isEmpty()) {
                        callStatusDetail6.add(0d);
                        detail6.add("0");
                    } else {
                        callStatusDetail6.add(row6.get(0).getColumn0());
                        detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn0().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }
                }
            } if(hourReportEntity.getColumn1() != null) {
                    seriesData.add(hourReportEntity.getColumn1());
                    entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn1().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                    // Suppose columns 0 and 1 are both non-null and the list is labeled. This
                    // value then lands at index 2 of detail1, the same index as the column-1 cell
                    // of the grid line, and the ratio step divides one by the other.
                    List<HourReportEntity> row1 = allEntries.stream()
                            .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row1.isEmpty()) {
                        callStatusDetail1.add(0d);
                        detail1.add("0");
                    } else {
                        callStatusDetail1.add(row1.get(0).getColumn1());

                        detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn1().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }


                    List<HourReportEntity> row2 = allEntries.stream()
                            .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row2.isEmpty()) {
                        callStatusDetail2.add(0d);
                        detail2.add("0");
                    } else {
                        // Each block reads the same-numbered column from both the summary row and
                        // the breakdown row, so getColumn1 here pairs with the summary's
                        // getColumn1 above.
                        callStatusDetail2.add(row2.get(0).getColumn1());
                        detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn1().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }
                    List<HourReportEntity> row3 = allEntries.stream()
                            .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row3.isEmpty()) {
                        callStatusDetail3.add(0d);
                        detail3.add("0");
                    } else {
                        callStatusDetail3.add(row3.get(0).getColumn1());
                        detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn1().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    List<HourReportEntity> row4 = allEntries.stream()
                            .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row4.isEmpty()) {
                        callStatusDetail4.add(0d);
                        detail4.add("0");
                    } else {
                        callStatusDetail4.add(row4.get(0).getColumn1());
                        detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn1().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }


                    List<HourReportEntity> row5 = allEntries.stream()
                            .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row5.isEmpty()) {
                        callStatusDetail5.add(0d);
                        detail5.add("0");
                    } else {
                        callStatusDetail5.add(row5.get(0).getColumn1());
                        detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn1().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    List<HourReportEntity> row6 = allEntries.stream()
                            .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());
                    if (row6.isEmpty()) {
                        callStatusDetail6.add(0d);
                        detail6.add("0");
                    } else {
                        callStatusDetail6.add(row6.get(0).getColumn1());
                        detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn1().toString(),
                                request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }


                } else {

                    // Placeholder branch: the six string lists get "0" regardless of display type,
                    // and no Double is added to the numeric lists.
                    detail1.add("0");
                    detail2.add("0");
                    detail3.add("0");
                    detail4.add("0");
                    detail5.add("0");
                    detail6.add("0");
                }

            // Hour column 2. With no null columns before it, its value is cell 3 of the grid line,
            // under the third hour-range title, and entry 2 of the chart data list. The six
            // lookups follow, with RType n filling detail n and its numeric twin.
            if (hourReportEntity.getColumn2() != null) {
                seriesData.add(hourReportEntity.getColumn2());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn2().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Each lookup streams the whole allEntries list again and collects a new list, of
                // which only the first element is read.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn2());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn2().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }


                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn2());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn2().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn2());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn2().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn2());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn2().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }


                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn2());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn2().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                // Type 6 fills detail6, which outside the direction modes is the list labeled with
                // the Short_duration_count bundle text.
                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn2());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn2().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }


            } else {
                // For the duration steps, a placeholder "0" parses as 0 and is converted like a
                // real zero value.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");

            }
            // Hour column 3, cell 4 of the grid line when no earlier column is null. The duration
            // steps strip commas from this text and then need a whole number for Long.parseLong.
            // So with zero digits the formatter output must be digits plus optional grouping
            // commas.
            if (hourReportEntity.getColumn3() != null) {
                seriesData.add(hourReportEntity.getColumn3());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn3().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn3());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn3().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn3());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn3().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn3());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn3().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn3());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn3().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn3());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn3().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn3());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn3().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                // Like the other placeholder branches, this keeps each string list growing by one
                // entry per hour column 1 to 23, whether or not that column has data.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 4. The chart data receives the raw value, not the formatted string, so
            // it keeps the unrounded number whatever the digit setting is.
            if (hourReportEntity.getColumn4() != null) {
                seriesData.add(hourReportEntity.getColumn4());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn4().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn4());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn4().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn4());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn4().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn4());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn4().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn4());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn4().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn4());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn4().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn4());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn4().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                // The numeric lists get nothing here, so after a null column a numeric breakdown
                // list is one entry shorter than its string twin.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 5. The lookups for it read getColumn5 from each breakdown row, so a
            // breakdown value always comes from the same hour column as the summary value beside
            // it.
            if (hourReportEntity.getColumn5() != null) {
                seriesData.add(hourReportEntity.getColumn5());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn5().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn5());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn5().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn5());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn5().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn5());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn5().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn5());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn5().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn5());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn5().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn5());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn5().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                // Placeholders do not depend on the display type, so the six string lists grow
                // here even for display types that never attach row detail.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Hour column 6. Every non-null column costs six full scans of allEntries. For 50
            // departments with all 24 columns set, the loop performs 50 × 24 × 6 = 7,200 scans.
            if (hourReportEntity.getColumn6() != null) {
                seriesData.add(hourReportEntity.getColumn6());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn6().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn6());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn6().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn6());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn6().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn6());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn6().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn6());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn6().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn6());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn6().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn6());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn6().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Hour column 7. A department with no breakdown row of some type gets "0" for that
            // type at every non-null hour. Its lists therefore keep the same length as those of a
            // department that has the row.
            if (hourReportEntity.getColumn7() != null) {
                seriesData.add(hourReportEntity.getColumn7());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn7().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn7());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn7().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn7());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn7().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn7());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn7().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn7());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn7().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn7());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn7().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn7());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn7().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Hour column 8. When the request has special hours, this grid cell and its breakdown
            // cells use the request's digit count; otherwise both are formatted with zero digits.
            if (hourReportEntity.getColumn8() != null) {
                seriesData.add(hourReportEntity.getColumn8());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn8().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn8());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn8().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn8());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn8().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn8());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn8().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn8());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn8().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn8());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn8().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn8());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn8().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 9. In answer_status_ratio mode, the breakdown cell for this hour is
            // later divided by the grid cell at the same list index. A department with 30 of one
            // type out of 120 in this hour gets 25 percent there.
            if (hourReportEntity.getColumn9() != null) {
                seriesData.add(hourReportEntity.getColumn9());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn9().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn9());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn9().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn9());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn9().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn9());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn9().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn9());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn9().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn9());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn9().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn9());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn9().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 10. In duration mode, this grid cell is later replaced by
            // DateTimeUtility.setDurationOfReports applied to its whole-number value. In
            // direction_duration mode, the breakdown cells are converted the same way.
            if (hourReportEntity.getColumn10() != null) {
                seriesData.add(hourReportEntity.getColumn10());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn10().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn10());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn10().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn10());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn10().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn10());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn10().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn10());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn10().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn10());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn10().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn10());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn10().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 11. The summary value and its six breakdown values come from separate
            // rows of the same query. Only the ratio modes relate them, by dividing each breakdown
            // value by this summary value.
            if (hourReportEntity.getColumn11() != null) {
                seriesData.add(hourReportEntity.getColumn11());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn11().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn11());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn11().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn11());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn11().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn11());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn11().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn11());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn11().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn11());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn11().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn11());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn11().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 12, which is cell 13 of the grid line when no earlier column is null.
            // normalizeOutput keeps only as many grid cells as there are headers, so whether this
            // cell reaches the response depends on the header count.
            if (hourReportEntity.getColumn12() != null) {
                seriesData.add(hourReportEntity.getColumn12());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn12().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn12());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn12().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn12());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn12().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn12());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn12().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn12());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn12().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn12());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn12().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn12());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn12().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 13. The chart data list grows only when this column is non-null, so its
            // entries follow the non-null columns only. A department with nulls has a shorter list
            // than one without.
            if (hourReportEntity.getColumn13() != null) {
                seriesData.add(hourReportEntity.getColumn13());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn13().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn13());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn13().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn13());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn13().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn13());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn13().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn13());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn13().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn13());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn13().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn13());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn13().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 14. Rows past the fifth are still built in full here, even when their
            // chart data ends up in otherSeries instead of a named series.
            if (hourReportEntity.getColumn14() != null) {
                seriesData.add(hourReportEntity.getColumn14());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn14().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn14());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn14().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn14());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn14().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn14());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn14().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn14());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn14().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn14());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn14().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn14());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn14().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Hour column 15. If allEntries holds two type-1 rows for this department with 7 and 9
            // in this column, the breakdown gets 7, because the first match in repository order is
            // taken.
            if (hourReportEntity.getColumn15() != null) {
                seriesData.add(hourReportEntity.getColumn15());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn15().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn15());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn15().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn15());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn15().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn15());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn15().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn15());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn15().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn15());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn15().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn15());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn15().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 16. In direction_count mode, these breakdown values stay as formatted
            // counts. direction_duration converts them to durations after pruning.
            if (hourReportEntity.getColumn16() != null) {
                seriesData.add(hourReportEntity.getColumn16());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn16().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn16());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn16().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn16());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn16().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn16());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn16().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn16());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn16().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn16());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn16().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn16());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn16().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 17. answer_status_ratio_cr keeps this count and appends its percentage
            // in parentheses instead of replacing it.
            if (hourReportEntity.getColumn17() != null) {
                seriesData.add(hourReportEntity.getColumn17());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn17().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn17());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn17().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn17());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn17().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn17());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn17().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn17());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn17().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn17());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn17().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn17());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn17().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 18. The total for this hour is not summed here; it is read from
            // getSumColumn18 of the first summary row when the totals line is built.
            if (hourReportEntity.getColumn18() != null) {
                seriesData.add(hourReportEntity.getColumn18());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn18().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn18());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn18().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn18());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn18().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn18());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn18().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn18());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn18().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn18());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn18().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn18());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn18().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 19. In answer_status_ratio mode, the grid cell is divided by the total
            // at the same index, so 50 calls of a 400-call column total becomes 12.5 before
            // formatting.
            if (hourReportEntity.getColumn19() != null) {
                seriesData.add(hourReportEntity.getColumn19());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn19().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn19());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn19().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn19());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn19().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn19());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn19().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn19());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn19().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn19());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn19().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn19());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn19().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 20. The breakdown lists become row detail only when the request's row is
            // null or non-zero; otherwise the numeric values gathered here reach only the chart.
            if (hourReportEntity.getColumn20() != null) {
                seriesData.add(hourReportEntity.getColumn20());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn20().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn20());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn20().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn20());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn20().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn20());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn20().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn20());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn20().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn20());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn20().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn20());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn20().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 21. The organization id matched in these lookups is the same one stored
            // as value in this row's action map.
            if (hourReportEntity.getColumn21() != null) {
                seriesData.add(hourReportEntity.getColumn21());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn21().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn21());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn21().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn21());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn21().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn21());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn21().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn21());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn21().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn21());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn21().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn21());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn21().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Hour column 22. After this block and the next, each string list holds 23 entries for
            // columns 1 to 23, plus possibly a column-0 entry and a label, so 23 to 25 entries in
            // all.
            if (hourReportEntity.getColumn22() != null) {
                seriesData.add(hourReportEntity.getColumn22());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn22().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn22());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn22().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn22());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn22().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn22());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn22().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn22());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn22().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn22());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn22().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn22());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn22().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }
            // Hour column 23, the last one. A grid line can hold at most 25 cells (the name plus
            // 24 values), which matches the 25-column width that normalizeOutput pads to.
            if (hourReportEntity.getColumn23() != null) {
                seriesData.add(hourReportEntity.getColumn23());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn23().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0d);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn23());

                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn23().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row2.isEmpty()) {
                    callStatusDetail2.add(0d);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn23());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn23().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row3.isEmpty()) {
                    callStatusDetail3.add(0d);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn23());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn23().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row4.isEmpty()) {
                    callStatusDetail4.add(0d);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn23());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn23().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row5.isEmpty()) {
                    callStatusDetail5.add(0d);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn23());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn23().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());
                if (row6.isEmpty()) {
                    callStatusDetail6.add(0d);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn23());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn23().toString(),
                            request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

            } else {
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Each breakdown list enters rowDetail at a fixed position, detail1 at 0 through
            // detail6 at 5. The pruning after the loop counts on those positions.
            rowDetail.add(detail1);
            rowDetail.add(detail2);
            rowDetail.add(detail3);
            rowDetail.add(detail4);
            rowDetail.add(detail5);
            rowDetail.add(detail6);
            // The row detail is stored by reference, so the pruning and conversion steps after the
            // loop change it in place through details.
            details.add(rowDetail);
            // Direction modes hand the chart all six numeric lists, indexed like the breakdown
            // lists, so the pruning below removes the same positions from both. The other display
            // types hand over five lists, without callStatusDetail2.
            if (request.getDisplayType().equalsIgnoreCase("direction_count") ||
                    request.getDisplayType().equalsIgnoreCase("direction_duration")) {
                callStatusRowDetail.add(callStatusDetail1);
                callStatusRowDetail.add(callStatusDetail2);
                callStatusRowDetail.add(callStatusDetail3);
                callStatusRowDetail.add(callStatusDetail4);
                callStatusRowDetail.add(callStatusDetail5);
                callStatusRowDetail.add(callStatusDetail6);
                callStatusDetails.add(callStatusRowDetail);
            } else {
                callStatusRowDetail.add(callStatusDetail1);
                callStatusRowDetail.add(callStatusDetail3);
                callStatusRowDetail.add(callStatusDetail4);
                callStatusRowDetail.add(callStatusDetail5);
                callStatusRowDetail.add(callStatusDetail6);
                callStatusDetails.add(callStatusRowDetail);
            }

            // The grid line is added in the same pass as its breakdown lists, so data, details,
            // actionValues and callStatusDetails share one row index. The ratio steps rely on this
            // when they pair data.get(i) with details.get(i).
            data.add(entity);

            // With eight summary rows, rows 1 to 5 become named series and rows 6 to 8 go to
            // otherSeries. With six rows, the counter reaches 6 but the size is below 7, so all
            // six are named. A single row past the fifth thus gets its own named series.
            if (top5counter >= 6 && hourReportEntities.size() >= 7)
                otherSeries.add(seriesData);
            else
                series.add(BarChartSeriesEntity.builder()
                        .data(seriesData)
                        .name(hourReportEntity.getOrganizationName())
                        .stack("1")
                        .build());

        }

        // Totals line, laid out like a grid line: a label first, then one cell per hour column.
        ArrayList<String> totalList = new ArrayList<>();
        // With no summary rows, the line is the label plus one "0" per hour boundary. For hours
        // [8, 17], with four headers, the loop runs for i = 1 and 2 and gives label, 0, 0.
        // normalizeOutput then copies none of it, because it reads totals only while handling the
        // first grid line.
        if (hourReportEntities.size() == 0) {
            totalList.add(bundle.getString("Overall_total"));

            for (int i = 1; i < headers.size() - 1; i++)
                totalList.add("0");

        } else {
            // Totals are read from the first summary row only. A null sum adds no cell and shifts
            // later totals left, just as null hour columns do in the grid lines.
            totalList.add(bundle.getString("Overall_total"));
            if (hourReportEntities.get(0).getSumColumn0() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn0().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            // Each sum uses the same digit rule as the grid cells, so the duration and ratio steps
            // parse totals and grid cells alike.
            if (hourReportEntities.get(0).getSumColumn1() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn1().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn2() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn2().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn3() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn3().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn4() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn4().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn5() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn5().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }

            if (hourReportEntities.get(0).getSumColumn6() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn6().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn7() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn7().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn8() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn8().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn9() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn9().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }

            if (hourReportEntities.get(0).getSumColumn10() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn10().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn11() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn11().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn12() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn12().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn13() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn13().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn14() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn14().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn15() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn15().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }

            if (hourReportEntities.get(0).getSumColumn16() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn16().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn17() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn17().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn18() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn18().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }

            if (hourReportEntities.get(0).getSumColumn19() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn19().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn20() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn20().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn21() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn21().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn22() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn22().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }

            // After the last sum, the totals line holds at most 25 cells, the same width as a full
            // grid line.
            if (hourReportEntities.get(0).getSumColumn23() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn23().toString(),
                        request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }

        }

        // Pruning for the direction modes keeps exactly one breakdown list per label. Directions 2
        // and 1 keep two lists with internal calls and one without; direction 0 keeps four or two.
        // Any other direction keeps all six lists.
        if(request.getDisplayType().equalsIgnoreCase("direction_count") ||
                request.getDisplayType().equalsIgnoreCase("direction_duration")) {


            if (request.getDirection().equals(2)) {
                if (includeInternal) {
                    // Removing repeatedly at one index shifts the next list into that place, so
                    // four removals at index 2 drop detail3 to detail6 and keep detail1 and
                    // detail2. The loop variable j only counts removals. The numeric lists lose
                    // the same positions, so both stay aligned.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 2; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(2);
                            callStatusDetails.get(i).remove(2);
                        }
                    }
                } else {
                    // Five removals at index 1 leave only detail1, matching the single incoming
                    // label.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 1; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(1);
                            callStatusDetails.get(i).remove(1);
                        }
                    }
                }

            } else if (request.getDirection().equals(1)) {
                // Outgoing with internal calls keeps the external and internal outgoing lists,
                // detail1 and detail2, through four removals at index 2.
                if (includeInternal) {
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 2; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(2);
                            callStatusDetails.get(i).remove(2);
                        }
                    }
                } else {
                    // Without internal calls, five removals at index 1 keep only detail1, the
                    // outgoing list.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 1; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(1);
                            callStatusDetails.get(i).remove(1);
                        }
                    }
                }

            } else if (request.getDirection().equals(0)) {
                // Both directions with internal calls keep four lists; two removals at index 4
                // drop detail5 and detail6.
                if (includeInternal) {
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 4; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(4);
                            callStatusDetails.get(i).remove(4);
                        }
                    }
                } else {
                    // Both directions without internal calls keep detail1 and detail2, the
                    // incoming and outgoing lists, through four removals at index 2.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 2; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(2);
                            callStatusDetails.get(i).remove(2);
                        }
                    }
                }
            }
        }
        // Duration mode turns every grid cell after the name into duration text. Commas are
        // stripped, the rest is parsed with Long.parseLong, and
        // DateTimeUtility.setDurationOfReports formats it by the request's duration type and
        // digits. For example, "1,234" becomes 1234 before conversion. Long.parseLong throws
        // NumberFormatException for any cell that is not a whole number after stripping, and
        // nothing here catches it.
        if (request.getDisplayType().equalsIgnoreCase("duration")) {
            for (ArrayList<String> datum : data) {
                for (int i = 1; i < datum.size(); i++) {
                    datum.set(i,
                            DateTimeUtility.setDurationOfReports(Long.parseLong(datum.get(i).replaceAll(",", "")),
                                    request.getDurationType(), request.getDigitsAfterFloatPoint()));
                }
            }

            // Totals get the same conversion from index 1, leaving the label at index 0.
            for (int i = 1; i < totalList.size(); i++) {
                totalList.set(i, DateTimeUtility.setDurationOfReports(Long.parseLong(totalList.get(i).replaceAll(",", "")),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
            }
        }
        // direction_duration repeats the grid and totals conversion and also converts the
        // breakdown strings. Because it runs after pruning, only the kept lists are converted.
        if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
            for (ArrayList<String> datum : data) {
                for (int i = 1; i < datum.size(); i++) {
                    datum.set(i,
                            DateTimeUtility.setDurationOfReports(Long.parseLong(datum.get(i).replaceAll(",", "")),
                                    request.getDurationType(), request.getDigitsAfterFloatPoint()));
                }
            }
            for (int i = 1; i < totalList.size(); i++) {
                totalList.set(i, DateTimeUtility.setDurationOfReports(Long.parseLong(totalList.get(i).replaceAll(",", "")),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
            }

            // Index 0 of each breakdown list is skipped because it holds the label. The cells are
            // read back through toString because the lists are handled as raw ArrayList here.
            for (Object detail : details) {
                for (int j = 0; j < ((ArrayList) detail).size(); j++) {
                    for (int i = 1; i < ((ArrayList) ((ArrayList) detail).get(j)).size(); i++) {
                        ((ArrayList) ((ArrayList) detail).get(j)).set(i, DateTimeUtility.setDurationOfReports(
                                Long.parseLong(((ArrayList) ((ArrayList) detail).get(j)).get(i).toString().replaceAll(",", "")),
                                request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    }
                }
            }
        }

        // This is an exact, case-sensitive comparison, unlike the equalsIgnoreCase checks
        // elsewhere, so only the spelling answer_status_ratio reaches this conversion.
        if (Objects.equals(request.getDisplayType(), "answer_status_ratio")) {

            // Breakdown percentages are computed before the grid cells are replaced, because each
            // one divides by the grid cell at the same index. Once data holds text ending in "%",
            // those denominators would no longer parse as floats.
            for (int i = 0; i < details.size(); i++) {
                for (int j = 0; j < ((ArrayList) details.get(i)).size(); j++) {
                    // k starts at 0, so each list's label goes through the same parse. When the
                    // label does not parse, the exception is caught below and the label stays
                    // unchanged.
                    for (int k = 0; k < ((ArrayList) ((ArrayList) details.get(i)).get(j)).size(); k++) {
                        try {

                            // Cells here are the formatted strings set in the loop, read with an
                            // unchecked cast through raw ArrayList.
                            String cellValue = (String) ((ArrayList) ((ArrayList) details.get(i)).get(j)).get(k);
                            float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
                            // The denominator is this department's grid cell at index k: index 0
                            // pairs the label with the name, and index 1 pairs the first hour
                            // value with its breakdown value. For a breakdown of 30 against a grid
                            // cell of 120, 30 × 100 / 120 gives 25.0, which Formatter.formatRate
                            // formats with the requested digits before "%" is appended.
                            float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));
                            // Float division by zero does not throw. A zero grid cell yields
                            // Infinity, or NaN when the breakdown is also zero, and that text is
                            // passed to formatRate like any other value.
                            String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue),
                                    request.getDigitsAfterFloatPoint()) + "%";
                            ((ArrayList) ((ArrayList) details.get(i)).get(j)).set(k, value);

                        } catch (Exception empty) {
                            // Any failure on a cell is printed and the cell is left as it was,
                            // then the loop moves on to the next cell.
                            empty.printStackTrace();
                        }
                    }
                }

            }

            // Grid percentages start at index 1 to skip the department name. Each hour cell is
            // divided by the totals cell at the same index, so 40 against a column total of 200
            // becomes 20.0 before formatting.
            for (int i = 0; i < data.size(); i++) {
                for (int j = 1; j < data.get(i).size(); j++) {
                    try {

                        float dataValue = Float.parseFloat((data.get(i)).get(j).replaceAll(",", ""));
                        // A totals line shorter than the grid line makes get(j) throw
                        // IndexOutOfBoundsException. The catch below prints it and leaves that
                        // grid cell unchanged.
                        float totalValue = Float.parseFloat((totalList).get(j).replaceAll(",", ""));
                        String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue),
                                request.getDigitsAfterFloatPoint()) + "%";
                        (data.get(i)).set(j, value);

                    } catch (Exception empty) {
                        empty.printStackTrace();
                    }
                }
            }

        }

        // Same exact-match rule as the plain ratio mode. This variant keeps each original value
        // and adds its percentage in parentheses after it.
        if (Objects.equals(request.getDisplayType(), "answer_status_ratio_cr")) {

            for (int i = 0; i < details.size(); i++) {
                for (int j = 0; j < ((ArrayList) details.get(i)).size(); j++) {
                    for (int k = 0; k < ((ArrayList) ((ArrayList) details.get(i)).get(j)).size(); k++) {
                        try {

                            String cellValue = (String) ((ArrayList) ((ArrayList) details.get(i)).get(j)).get(k);

                            float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
                            float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));

                            String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue),
                                    request.getDigitsAfterFloatPoint()) + "%";


                            // rawValue is the same cell read again, so the new text is the
                            // original formatted count, a space, then the formatted percentage
                            // with "%" in parentheses.
                            Object rawValue = ((ArrayList) ((ArrayList) details.get(i)).get(j)).get(k);
                            ((ArrayList) ((ArrayList) details.get(i)).get(j)).set(k, rawValue + " (" + value + ")");

                        } catch (Exception empty) {
                            empty.printStackTrace();
                        }
                    }
                }

            }

            // This loop starts at index 0, so the department name goes through the parse too; when
            // it is not numeric, the exception is caught and the name stays. Grid cells still hold
            // raw counts here, because the breakdown loop above reads data but never changes it.
            for (int i = 0; i < data.size(); i++) {
                for (int j = 0; j < data.get(i).size(); j++) {
                    try {

                        float dataValue = Float.parseFloat((data.get(i)).get(j).replaceAll(",", ""));
                        float totalValue = Float.parseFloat((totalList).get(j).replaceAll(",", ""));
                        String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue),
                                request.getDigitsAfterFloatPoint()) + "%";

                        String rowValue = data.get(i).get(j);
                        data.get(i).set(j, rowValue + " (" + value + ")");

                    } catch (Exception empty) {
                        empty.printStackTrace();
                    }
                }
            }

        }

        // A single redirect action covers the whole grid and targets call-hours-department-list.
        // Its values are the per-row maps from actionValues, in grid line order.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-hours-department-list");
        // The order column comes from the user's report options for this report id, with 0 passed
        // as the third argument.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-hours-department-list", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        // Chart building is inherited. It receives the headers, the pruned numeric breakdowns, the
        // named series, the overflow series, the labels and the export flag.
        Map<String, Object> charts = buildCharts(request, user, headers, callStatusDetails, series, otherSeries, callStatusNames, isExport);
        // When the grid has no lines or buildCharts returns an empty map, the chart is set to an
        // empty list instead of the map.
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);

        // The header list passed in comes from the report options for this user and report.
        // normalizeOutput returns visibility, data, totals and headers at indexes 0 to 3, which
        // the setters below read by position with unchecked casts.
        List<Object> normalizedOutput = normalizeOutput(data, totalList,
                reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-hours-department-list"));


        result.setActions(actions);
        result.setGrandTotals((ArrayList<String>) normalizedOutput.get(2));
        result.setReportTitle(bundle.getString("call_hours_department_list"));
        result.setHeaders((List<String>) normalizedOutput.get(3));
        result.setReportId("call-hours-department-list");
        result.setData((List<ArrayList<String>>) normalizedOutput.get(1));
        // Row detail is attached only for the five breakdown-bearing display types, and only when
        // the request's row is null or non-zero. The row condition reduces to row == null || row
        // != 0, so a row of 0 leaves the detail unset even though the breakdowns were built.
        if ((request.getDisplayType().equalsIgnoreCase("answer_status") ||
                request.getDisplayType().equalsIgnoreCase("direction_count") ||
                request.getDisplayType().equalsIgnoreCase("direction_duration") ||
                request.getDisplayType().equalsIgnoreCase("answer_status_ratio") ||
                request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr"))
                && (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())))
            result.setRowDetail(details);
        result.setVisibility((ArrayList<Boolean>) normalizedOutput.get(0));
        // Both dates are localized with the user's locale. The start date text is followed by " |
        // ", while the end date is set without a separator.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // Draw is fixed at 0, and both record counts take the value derived from the first summary
        // row's RCount.
        result.setDraw(0);
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        return result;

    }

    //region getHeaders

    /**
     * Gets specific headers for this table
     *
     * @param list the hour list
     * @return the headers for the table
     */
    public ArrayList<String> getHeaders(List<Integer> list) {
        // One title per hour range; n boundaries in the list give n + 1 titles.
        ArrayList<String> data = new ArrayList<>();
        // The first range always starts at midnight, written 0:00.
        StringBuilder time = new StringBuilder("0:00 - ");

        // Each boundary closes the current range and opens the next. For [8, 17], the loop adds
        // "0:00 - 8:00" and "8:00 - 17:00" and leaves "17:00 - " pending. Boundaries are used as
        // given, without sorting or range checks.
        for (Integer value : list) {
            time.append(value.toString()).append(":00");
            data.add(time.toString());
            // A fresh builder starts the next range at this boundary, so the pending text never
            // carries more than one open range.
            time = new StringBuilder(value.toString() + ":00 - ");
        }

        // Iterables.getLast throws NoSuchElementException on an empty list, so at least one
        // boundary is required. The pending builder is dropped, and the last title is rebuilt from
        // the final boundary back to 0:00, here "17:00 - 0:00".
        Integer lastElement = Iterables.getLast(list);
        data.add(lastElement + ":00 - 0:00");
        return data;
    }
    //endregion

    //region normalizeOutput
    public List<Object> normalizeOutput(List<ArrayList<String>> data, List<String> totalList, List<String> headers) {

        // Returns four lists by position: visibility at 0, grid lines at 1, totals at 2 and
        // headers at 3.
        List<Object> normalized = new ArrayList<>();
        ArrayList<Boolean> normalizedVisibility = new ArrayList<>();
        ArrayList<ArrayList<String>> normalizedData = new ArrayList<>();
        ArrayList<String> normalizedHeaders = new ArrayList<>();
        ArrayList<String> normalizedTotalList = new ArrayList<>();
        // Only the first headers.size() cells of each grid line and of the totals line are copied,
        // and any cells beyond that are dropped. A line shorter than the header list throws
        // IndexOutOfBoundsException.
        for (int j = 0; j < data.size(); j++) {
            ArrayList<String> tmp = new ArrayList<>();
            for (int i = 0; i < headers.size(); i++) {
                // Headers, totals and visibility are filled only while copying the first grid
                // line. With no grid lines, all four returned lists are empty, whatever the header
                // and totals lists hold.
                if (j == 0) {
                    normalizedVisibility.add(true);
                    normalizedHeaders.add(headers.get(i));
                    normalizedTotalList.add(totalList.get(i));
                }
                // Cells are taken by position i, not looked up by header, so the i-th header
                // labels whatever cell sits at index i of each line.
                tmp.add(data.get(j).get(i));
            }
            normalizedData.add(tmp);
        }
        // Pads every line to 25 columns: a line of 4 cells runs i from 5 to 25 and adds 21 "0"
        // cells. Each padded column gets "-" as its header, "0" as its total and false visibility,
        // which marks it hidden.
        for (int j = 0; j < normalizedData.size(); j++) {
            // The loop start is read once from the current size, so a line that already has 25 or
            // more cells gets no padding at all.
            for (int i = normalizedData.get(j).size() + 1; i <= 25; i++) {
                if (j == 0) {
                    normalizedVisibility.add(false);
                    normalizedTotalList.add("0");
                    normalizedHeaders.add("-");
                }
                normalizedData.get(j).add("0");
            }
        }
        normalized.add(normalizedVisibility);
        normalized.add(normalizedData);
        normalized.add(normalizedTotalList);
        normalized.add(normalizedHeaders);
        return normalized;
    }
    //endregion
}
