/*
 * Builds the per-person hourly call report. The result has one grid row per person with a value
 * for each requested hour range, plus a totals row, a per-row status or direction breakdown, chart
 * series and a redirect action. getHourList fetches every row from IHourReportPersonRepository
 * once. It treats RType 0 rows as person rows and RType 1 to 6 rows as breakdown rows, matched to
 * a person by organization id, then reshapes and formats them by display type. getHeaders supplies
 * the hour-range titles and rearrangeName the person label. normalizeOutput pads rows, headers and
 * totals to 25 columns before everything goes into the ReportResponse, with charts delegated to
 * the inherited buildCharts.
 */
package com.evberex.communicationsuite.services.reports.grid.hour;

import com.google.common.collect.Iterables;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportPersonRepository;
import com.evberex.communicationsuite.services.dashboards.bar.hour.HourChartReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportPersonService;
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

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean. getHourList keeps all of its working data in local variables, so calls
 * share nothing except the two collaborators handed to the constructor.
 */
@Service
public class HourReportPersonService extends HourChartReportService implements IHourReportPersonService {

    /**
     * Supplies the user's column settings for the report id call-hours-person-list: the drill-down
     * column index for the redirect action, and the ordered header list that normalizeOutput uses
     * to cut and pad the output.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * Source of every row the report uses. getHourList calls it once per request and afterwards
     * works only on the returned list, including for the per-person breakdown lookups.
     */
    private IHourReportPersonRepository hourReportPersonRepository;

    /**
     * Assembles the response in a fixed order: normalise the request, fetch rows, build breakdown
     * labels, walk each person through hour columns 0 to 23, build totals, trim unused breakdown
     * lists for direction views, convert durations or ratios, then build charts and normalise the
     * grid. Ratios divide breakdown cells by raw grid values, so the breakdown must be converted
     * before the grid is. isExport is only forwarded to buildCharts. The request object is
     * modified in place, its length included.
     */
    @Override
    public ReportResponse getHourList(CallListReportRequest request, User user, boolean isExport) {
        // The user's locale string picks the message bundle for every label built here and is used
        // again for the start and end dates at the end.
        String locale = user.getLocale();
        // Labels come from the messages bundle for that locale. ResourceBundle.getString throws
        // MissingResourceException for an absent key, so every key read below must exist in the
        // bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // A length of 0 is treated as no limit and becomes Integer.MAX_VALUE. This happens before
        // setLengthWithTopParameter and the repository call, so both of them see the replaced
        // value.
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
        }

        // Column titles for the grid: the person column first, then the hour ranges from
        // getHeaders. These unpadded headers go to buildCharts and getColumnOrderedJSONHeader.
        ArrayList<String> headers = new ArrayList<>();
        // One entry per person row, in grid order. Each entry is a list of breakdown string lists,
        // a label followed by per-hour values, and it can become the response's row detail.
        ArrayList<Object> details = new ArrayList<>();
        // Numeric counterpart of details. Per person it holds lists of Double values per hour,
        // without labels, and it is passed to buildCharts for the breakdown chart.
        List<List<List<Double>>> callStatusDetails = new ArrayList<>();
        headers.add(bundle.getString("person"));
        // Worked example: an hour list of [8, 12, 17] yields four ranges, 0:00 - 8:00, 8:00 -
        // 12:00, 12:00 - 17:00 and 17:00 - 0:00, so headers holds five titles counting the person
        // column.
        headers.addAll(getHeaders(request.getHourList()));
        // Runs after the zero-length default, so it sees Integer.MAX_VALUE rather than 0. It runs
        // before the repository query, so whatever it sets on the request applies to the fetched
        // rows.
        ReportHelper.setLengthWithTopParameter(request);
        // One map per person row, appended in the same order as data rows. The redirect action's
        // values therefore line up with grid rows by index.
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();

        // Filled only at the end, after all grid, detail and chart lists have reached their final
        // form.
        ReportResponse result = new ReportResponse();

        // Grid rows as formatted strings. Index 0 is the person label, then one cell per non-null
        // hour column, so a row has one more cell than the person has present hours.
        ArrayList<ArrayList<String>> data = new ArrayList<>();

        // Named bar series, one for each person among the leading rows. Every series is built with
        // stack id 1, so they stack in one column per hour.
        List<BarChartSeriesEntity> series = new ArrayList<>();

        // Unnamed raw hour values for the persons beyond the fifth, collected only when the result
        // holds at least seven persons. It is passed to buildCharts next to the named series.
        ArrayList<ArrayList<Object>> otherSeries = new ArrayList<>();

        // The single repository call. Every later lookup, the RType 1 to 6 breakdown rows
        // included, filters this in-memory list instead of querying again.
        List<HourReportEntity> allEntries = hourReportPersonRepository.getHourList(request);

        // Only RType 0 rows become grid rows. Their order in the repository result becomes the
        // order of the grid, actions, details and series, because all of them are appended in this
        // order.
        List<HourReportEntity> hourReportEntities = allEntries.stream()
                .filter(c -> c.getRType() == 0)
                .collect(Collectors.toList());
        // The record count is the RCount carried on the first person row, or 0 when there are no
        // person rows. It is then passed with the request's top value through
        // delegateSizeOfReports, and the result fills recordsFiltered and recordsTotal.
        Long count = ReportHelper.delegateSizeOfReports(hourReportEntities.size() == 0 ? 0 : hourReportEntities.get(0).getRCount(), request.getTop());

        // 1-based position of the current person row. It is used only to decide whether the row
        // becomes a named series or goes into otherSeries.
        int top5counter = 0;

        // Row labels for the breakdown lists. Their count decides how many breakdown lists the
        // trimming after the loop keeps for direction views, and the list is passed to
        // buildCharts.
        List<String> callStatusNames = new ArrayList<>();
        // Internal calls get breakdown rows of their own only when the request asks for them and
        // ReportHelper.includeInternalForEntry also returns true. Otherwise each direction gets a
        // single label.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Every display type other than direction_count and direction_duration, compared without
        // regard to case, gets the six answer-status labels. Label i names the list filled from
        // breakdown rows with RType i.
        if (!((request.getDisplayType().equalsIgnoreCase("direction_count")) || (request.getDisplayType().equalsIgnoreCase("direction_duration")))) {

            // The order here must match RType 1 to 6. The loop copies callStatusNames.get(i) into
            // the detail list that is filled from RType i+1 rows.
            callStatusNames.add(bundle.getString("answered_call"));
            callStatusNames.add(bundle.getString("total_missed_calls"));
            callStatusNames.add(bundle.getString("extension_didnt_answer"));
            callStatusNames.add(bundle.getString("busy_count"));
            callStatusNames.add(bundle.getString("error_count"));
            callStatusNames.add(bundle.getString("Short_duration_count"));
        } else if (request.getDirection().equals(2)) {
            if (includeInternal) {
                callStatusNames.add(bundle.getString("Incoming_external"));
                callStatusNames.add(bundle.getString("Incoming_Internal"));
            } else {
                callStatusNames.add(bundle.getString("Incoming"));
            }
        } else if (request.getDirection().equals(1)) {
            if (includeInternal) {
                callStatusNames.add(bundle.getString("Outgoing_external"));
                callStatusNames.add(bundle.getString("Outgoing_Internal"));
            } else {
                callStatusNames.add(bundle.getString("Outgoing"));
            }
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

        // Each person row produces exactly one grid row, one action map, one details entry, one
        // callStatusDetails entry and one series entry. All are appended in step, so they share
        // the same index everywhere downstream.
        for (HourReportEntity hourReportEntity : hourReportEntities) {
            // Counted before the series decision at the end of the body, so the first person is 1
            // and the sixth person is the first one that can land in otherSeries.
            top5counter++;
            // Formatted grid row for this person. The label goes first, so when every earlier hour
            // is present, hour column k sits at index k+1.
            ArrayList<String> entity = new ArrayList<>();
            // Raw Double hour values for the chart, in the same order as the grid cells after the
            // label, and without any formatting or unit conversion.
            ArrayList<Object> seriesData = new ArrayList<>();

            // The label depends on the showTitle and showRecordNo flags and on which of title and
            // record number the row carries; see rearrangeName.
            entity.add(rearrangeName(request, hourReportEntity));

            // The action map uses the plain organization name and id, not the rearranged label.
            // The redirect therefore carries the raw identifier whatever the display flags are.
            Map<String, String> person = new HashMap<>();
            Map<String, Map<String, String>> actions = new HashMap<>();
            person.put("text", hourReportEntity.getOrganizationName());
            // The id is stored as its toString form, so the action values are always strings.
            person.put("value", hourReportEntity.getOrganizationId().toString());
            actions.put("person", person);
            actionValues.add(actions);

            // Collects this person's six detail lists after the hour loop. It is added to details
            // for every display type, even for those that never put row detail on the response.
            ArrayList<Object> rowDetail = new ArrayList<>();
            // Numeric breakdown for this person, built from the callStatusDetail lists once all
            // hour columns are processed.
            List<List<Double>> callStatusRowDetail = new ArrayList<>();
            // detailN is the string breakdown for RType N: a label at index 0 when one applies,
            // then one formatted value or 0 per hour column.
            ArrayList<String> detail1 = new ArrayList<>();
            ArrayList<String> detail2 = new ArrayList<>();
            ArrayList<String> detail3 = new ArrayList<>();
            ArrayList<String> detail4 = new ArrayList<>();
            ArrayList<String> detail5 = new ArrayList<>();
            ArrayList<String> detail6 = new ArrayList<>();
            // callStatusDetailN holds the same breakdown as Double values, without a label. It
            // gets 0.0 where the person has no breakdown row of that RType.
            List<Double> callStatusDetail1 = new ArrayList<>();
            List<Double> callStatusDetail2 = new ArrayList<>();
            List<Double> callStatusDetail3 = new ArrayList<>();
            List<Double> callStatusDetail4 = new ArrayList<>();
            List<Double> callStatusDetail5 = new ArrayList<>();
            List<Double> callStatusDetail6 = new ArrayList<>();

            // This repeats the display-type test used to build callStatusNames. The status branch
            // therefore always finds six names, and the direction branches find at least one name
            // whenever their direction matched above.
            if (!((request.getDisplayType().equalsIgnoreCase("direction_count")) || (request.getDisplayType().equalsIgnoreCase("direction_duration")))) {

                detail1.add(callStatusNames.get(0));
                detail2.add(callStatusNames.get(1));
                detail3.add(callStatusNames.get(2));
                detail4.add(callStatusNames.get(3));
                detail5.add(callStatusNames.get(4));
                detail6.add(callStatusNames.get(5));
            } else if ((request.getDirection().equals(2)) || (request.getDirection().equals(1))) {

                detail1.add(callStatusNames.get(0));

                if (includeInternal) {
                    detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
                }
            } else if (request.getDirection().equals(0)) {

                detail1.add(callStatusNames.size() >= 1 ? callStatusNames.get(0) : "");
                detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
                if (includeInternal) {
                    detail3.add(callStatusNames.size() >= 3 ? callStatusNames.get(2) : "");
                    detail4.add(callStatusNames.size() >= 4 ? callStatusNames.get(3) : "");
                }
            }

            // Column 0 is the first requested hour range. Unlike later columns, its breakdown is
            // collected only for the five display types listed below. A null column 0 adds nothing
            // to the detail lists, so for other display types every detail value sits one position
            // earlier than its grid cell.
            if (hourReportEntity.getColumn0() != null) {
                seriesData.add(hourReportEntity.getColumn0());
                // Values are formatted by Formatter.formatFloatingPoint with digitsAfterFloatPoint
                // decimals when isSpecialHours is set, and with 0 otherwise. Every formatted value
                // in this method follows the same rule, and the later parsers strip commas before
                // reading these strings back.
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // The five qualifying types are answer_status, direction_count,
                // direction_duration, answer_status_ratio and answer_status_ratio_cr, compared
                // without regard to case. They are the same types for which the response later
                // receives row detail.
                if (request.getDisplayType().equalsIgnoreCase("answer_status") || request.getDisplayType().equalsIgnoreCase("direction_count") || request.getDisplayType().equalsIgnoreCase("direction_duration") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) {

                    // Finds this person's RType 1 breakdown row by organization id. Objects.equals
                    // lets a null id match only another null id instead of throwing.
                    List<HourReportEntity> row1 = allEntries.stream()
                            .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());

                    // With no matching breakdown row, the slot is filled with 0.0 and "0", so the
                    // list keeps one value per hour and stays aligned with the grid.
                    if (row1.isEmpty()) {
                        callStatusDetail1.add(0.0);
                        detail1.add("0");
                    } else {
                        // Only the first match is read. Further rows with the same RType and
                        // organization id are ignored.
                        callStatusDetail1.add(row1.get(0).getColumn0());
                        detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // RType 2 feeds the second list, under the same first-match and zero-fill
                    // rules as RType 1.
                    List<HourReportEntity> row2 = allEntries.stream()
                            .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());

                    if (row2.isEmpty()) {
                        callStatusDetail2.add(0.0);
                        detail2.add("0");
                    } else {
                        callStatusDetail2.add(row2.get(0).getColumn0());
                        detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // RType 3 feeds the third list. For direction views, whether this list
                    // survives depends on the trimming after the loop.
                    List<HourReportEntity> row3 = allEntries.stream()
                            .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());

                    if (row3.isEmpty()) {
                        callStatusDetail3.add(0.0);
                        detail3.add("0");
                    } else {
                        callStatusDetail3.add(row3.get(0).getColumn0());
                        detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // RType 4 feeds the fourth list, the last one kept for direction 0 with
                    // internal calls split out.
                    List<HourReportEntity> row4 = allEntries.stream()
                            .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());

                    if (row4.isEmpty()) {
                        callStatusDetail4.add(0.0);
                        detail4.add("0");
                    } else {
                        callStatusDetail4.add(row4.get(0).getColumn0());
                        detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // RType 5 feeds the fifth list. Direction views always remove this list after
                    // the loop, so only the status types show it.
                    List<HourReportEntity> row5 = allEntries.stream()
                            .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());

                    if (row5.isEmpty()) {
                        callStatusDetail5.add(0.0);
                        detail5.add("0");
                    } else {
                        callStatusDetail5.add(row5.get(0).getColumn0());
                        detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                    // RType 6 feeds the sixth list, the last answer-status label. Like the fifth,
                    // it is dropped for every direction view.
                    List<HourReportEntity> row6 = allEntries.stream()
                            .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                            .collect(Collectors.toList());

                    if (row6.isEmpty()) {
                        callStatusDetail6.add(0.0);
                        detail6.add("0");
                    } else {
                        callStatusDetail6.add(row6.get(0).getColumn0());
                        detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                    }

                }
            }
            // From column 1 onward the breakdown is collected whenever the hour column is
            // non-null, whatever the display type. The direction trimming and the row-detail
            // condition on the response decide later what is shown.
            if (hourReportEntity.getColumn1() != null) {
                seriesData.add(hourReportEntity.getColumn1());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // The six lookups repeat for every present hour column. Each one returns the same
                // rows for this person, and only the column read from them differs from block to
                // block.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    // Reading getColumn1 from the breakdown row keeps each breakdown value on the
                    // same hour as the grid cell built just above.
                    callStatusDetail1.add(row1.get(0).getColumn1());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn1());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn1());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn1());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn1());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn1());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // A null hour adds no grid cell and no series value, yet each of the six detail
                // lists still receives "0" for it.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 2 is the third hour range. When columns 0 and 1 are present, its value lands
            // at index 3 of the grid row and index 3 of each labelled detail list.
            if (hourReportEntity.getColumn2() != null) {
                seriesData.add(hourReportEntity.getColumn2());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Reads getColumn2 from each breakdown row, so breakdown index k and grid index k
                // refer to the same hour. The ratio conversion later depends on this alignment.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn2());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn2());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn2());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn2());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn2());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn2());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 2; the detail lists grow by one value, while the
                // grid row and series data do not.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }


            // Column 3, the fourth range. With the [8, 12, 17] example it would be 17:00 - 0:00,
            // the last of four ranges.
            if (hourReportEntity.getColumn3() != null) {
                seriesData.add(hourReportEntity.getColumn3());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Same RType 1 lookup as in every block. The rescans of allEntries grow with the
                // number of persons times the number of present hours.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn3());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn3());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn3());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn3());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn3());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn3());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 3, keeping the six detail lists the same length
                // as each other.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 4, the fifth range. Its grid value sits at index 5 when columns 0 to 3 are
            // all present.
            if (hourReportEntity.getColumn4() != null) {
                seriesData.add(hourReportEntity.getColumn4());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                // An empty RType 1 result means the person has no row of that type at all, not a
                // zero for this hour alone. Every hour block sees the same empty result.
                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn4());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn4());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn4());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn4());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn4());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn4());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 4.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 5, the sixth range. The person's chart series also gains one value here,
            // since seriesData mirrors the grid cells after the label.
            if (hourReportEntity.getColumn5() != null) {
                seriesData.add(hourReportEntity.getColumn5());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 5 follow the same first-match and zero-fill rules
                // as column 1.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn5());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn5());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn5());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn5());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn5());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn5());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 5.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 6, the seventh range. It is formatted with the same digit rule as every other
            // hour cell.
            if (hourReportEntity.getColumn6() != null) {
                seriesData.add(hourReportEntity.getColumn6());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // RType 1 row lookup again, reading getColumn6 from whichever breakdown row is
                // found first.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn6());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn6());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn6());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn6());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn6());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn6());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 6.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 7, the eighth range. Each present column adds one cell to the grid row, one
            // value to seriesData and one value to every detail list.
            if (hourReportEntity.getColumn7() != null) {
                seriesData.add(hourReportEntity.getColumn7());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 7. A missing breakdown row becomes 0.0 in the
                // numeric list and "0" in the string list.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn7());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn7());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn7());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn7());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn7());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn7());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 7.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 8, the ninth range. Its grid index is 9 when all earlier columns are present.
            if (hourReportEntity.getColumn8() != null) {
                seriesData.add(hourReportEntity.getColumn8());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 8, matched by organization id only, with no check
                // on any other field of the breakdown row.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn8());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn8());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn8());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn8());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn8());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn8());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 8.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 9, the tenth range. Only non-null hour columns add grid cells, so the grid
            // width follows how many columns the repository filled.
            if (hourReportEntity.getColumn9() != null) {
                seriesData.add(hourReportEntity.getColumn9());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 9.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn9());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn9());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn9());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn9());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn9());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn9());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 9.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 10, the eleventh range, grid index 11 when every earlier column is present.
            if (hourReportEntity.getColumn10() != null) {
                seriesData.add(hourReportEntity.getColumn10());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 10.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn10());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn10());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn10());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn10());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn10());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn10());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 10.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 11, the twelfth range. From here on, a request with only a few hour
            // boundaries usually leaves these columns null, though that depends on what the
            // repository returns.
            if (hourReportEntity.getColumn11() != null) {
                seriesData.add(hourReportEntity.getColumn11());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 11.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn11());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn11());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn11());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn11());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn11());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn11());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 11.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 12, the thirteenth range, grid index 13 when every earlier column is present.
            if (hourReportEntity.getColumn12() != null) {
                seriesData.add(hourReportEntity.getColumn12());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 12.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn12());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn12());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn12());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn12());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn12());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn12());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 12.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 13, the fourteenth range.
            if (hourReportEntity.getColumn13() != null) {
                seriesData.add(hourReportEntity.getColumn13());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 13.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn13());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn13());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn13());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn13());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn13());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn13());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 13.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 14, the fifteenth range, grid index 15 when every earlier column is present.
            if (hourReportEntity.getColumn14() != null) {
                seriesData.add(hourReportEntity.getColumn14());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 14.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn14());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn14());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn14());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn14());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn14());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn14());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 14.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 15, the sixteenth range.
            if (hourReportEntity.getColumn15() != null) {
                seriesData.add(hourReportEntity.getColumn15());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 15.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn15());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn15());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn15());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn15());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn15());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn15());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 15.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 16, the seventeenth range, grid index 17 when every earlier column is
            // present.
            if (hourReportEntity.getColumn16() != null) {
                seriesData.add(hourReportEntity.getColumn16());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 16.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn16());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn16());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn16());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn16());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn16());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn16());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 16.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 17, the eighteenth range.
            if (hourReportEntity.getColumn17() != null) {
                seriesData.add(hourReportEntity.getColumn17());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 17.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn17());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn17());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn17());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn17());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn17());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn17());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 17.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 18, the nineteenth range, grid index 19 when every earlier column is present.
            if (hourReportEntity.getColumn18() != null) {
                seriesData.add(hourReportEntity.getColumn18());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 18.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn18());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn18());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn18());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn18());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn18());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn18());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 18.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 19, the twentieth range.
            if (hourReportEntity.getColumn19() != null) {
                seriesData.add(hourReportEntity.getColumn19());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 19.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn19());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn19());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn19());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn19());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn19());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn19());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 19.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 20, the twenty-first range, grid index 21 when every earlier column is
            // present.
            if (hourReportEntity.getColumn20() != null) {
                seriesData.add(hourReportEntity.getColumn20());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 20.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn20());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn20());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn20());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn20());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn20());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn20());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 20.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 21, the twenty-second range.
            if (hourReportEntity.getColumn21() != null) {
                seriesData.add(hourReportEntity.getColumn21());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 21.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn21());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn21());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn21());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn21());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn21());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn21());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 21.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 22, the twenty-third range, grid index 23 when every earlier column is
            // present.
            if (hourReportEntity.getColumn22() != null) {
                seriesData.add(hourReportEntity.getColumn22());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 22.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn22());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn22());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn22());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn22());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn22());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn22());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 22.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // Column 23 is the last hour column the code reads. With all 24 columns present, the
            // grid row holds 25 cells, exactly the width normalizeOutput pads to.
            if (hourReportEntity.getColumn23() != null) {
                seriesData.add(hourReportEntity.getColumn23());
                entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

                // Breakdown lookups for column 23, the final hour block of each person.
                List<HourReportEntity> row1 = allEntries.stream()
                        .filter(c -> (c.getRType() == 1) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row1.isEmpty()) {
                    callStatusDetail1.add(0.0);
                    detail1.add("0");
                } else {
                    callStatusDetail1.add(row1.get(0).getColumn23());
                    detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row2 = allEntries.stream()
                        .filter(c -> (c.getRType() == 2) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row2.isEmpty()) {
                    callStatusDetail2.add(0.0);
                    detail2.add("0");
                } else {
                    callStatusDetail2.add(row2.get(0).getColumn23());
                    detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row3 = allEntries.stream()
                        .filter(c -> (c.getRType() == 3) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row3.isEmpty()) {
                    callStatusDetail3.add(0.0);
                    detail3.add("0");
                } else {
                    callStatusDetail3.add(row3.get(0).getColumn23());
                    detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row4 = allEntries.stream()
                        .filter(c -> (c.getRType() == 4) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row4.isEmpty()) {
                    callStatusDetail4.add(0.0);
                    detail4.add("0");
                } else {
                    callStatusDetail4.add(row4.get(0).getColumn23());
                    detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row5 = allEntries.stream()
                        .filter(c -> (c.getRType() == 5) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row5.isEmpty()) {
                    callStatusDetail5.add(0.0);
                    detail5.add("0");
                } else {
                    callStatusDetail5.add(row5.get(0).getColumn23());
                    detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }

                List<HourReportEntity> row6 = allEntries.stream()
                        .filter(c -> (c.getRType() == 6) && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId()))
                        .collect(Collectors.toList());

                if (row6.isEmpty()) {
                    callStatusDetail6.add(0.0);
                    detail6.add("0");
                } else {
                    callStatusDetail6.add(row6.get(0).getColumn23());
                    detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
                }
            }
            else {
                // Zero-fill for a missing column 23, completing the six detail lists for this
                // person.
                detail1.add("0");
                detail2.add("0");
                detail3.add("0");
                detail4.add("0");
                detail5.add("0");
                detail6.add("0");
            }

            // The six lists are added in RType order. The trimming after the loop removes lists by
            // position, so this order has to stay as it is.
            rowDetail.add(detail1);
            rowDetail.add(detail2);
            rowDetail.add(detail3);
            rowDetail.add(detail4);
            rowDetail.add(detail5);
            rowDetail.add(detail6);

            // The person's breakdown goes into details at the same index as their grid row, which
            // the ratio conversion relies on.
            details.add(rowDetail);

            // For the answer-status types, the numeric breakdown takes lists 1, 3, 4, 5 and 6, and
            // no trimming follows for these types.
            if (!(request.getDisplayType().equalsIgnoreCase("direction_count")) && !(request.getDisplayType().equalsIgnoreCase("direction_duration"))) {
                callStatusRowDetail.add(callStatusDetail1);
                callStatusRowDetail.add(callStatusDetail3);
                callStatusRowDetail.add(callStatusDetail4);
                callStatusRowDetail.add(callStatusDetail5);
                callStatusRowDetail.add(callStatusDetail6);
                callStatusDetails.add(callStatusRowDetail);
            } else {
                // Direction types keep all six numeric lists here, so the positional removals
                // below act on matching lists in details and callStatusDetails.
                callStatusRowDetail.add(callStatusDetail1);
                callStatusRowDetail.add(callStatusDetail2);
                callStatusRowDetail.add(callStatusDetail3);
                callStatusRowDetail.add(callStatusDetail4);
                callStatusRowDetail.add(callStatusDetail5);
                callStatusRowDetail.add(callStatusDetail6);
                callStatusDetails.add(callStatusRowDetail);
            }

            // Added after the breakdown so data, details and callStatusDetails grow together, one
            // entry per person.
            data.add(entity);

            // Worked example: with 10 persons, persons 1 to 5 become named series and persons 6 to
            // 10 go into otherSeries. With 6 persons the size test fails, so all six are named
            // series.
            if (top5counter >= 6 && hourReportEntities.size() >= 7)
                otherSeries.add(seriesData);
            else
                series.add(BarChartSeriesEntity.builder().data(seriesData).name(hourReportEntity.getOrganizationName()).stack("1").build());
        }
        // The totals row mirrors a grid row: a label, then one value per non-null sum column.
        ArrayList<String> totalList = new ArrayList<>();
        // With no person rows, the label is followed by headers.size() - 2 zeros; five headers
        // give the label plus three zeros. normalizeOutput then returns empty lists, because it
        // walks the grid rows.
        if (hourReportEntities.size() == 0) {
            totalList.add(bundle.getString("Overall_total"));
            for (int i = 1; i < headers.size() - 1; i++) {
                totalList.add("0");
            }
        } else {
            // Sums are read from the first person row only; the sum fields of later rows are not
            // read.
            totalList.add(bundle.getString("Overall_total"));
            // A null sum adds no cell, the same way a null hour column adds no grid cell.
            if (hourReportEntities.get(0).getSumColumn0() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn1() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn2() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn3() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn4() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn5() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn6() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn7() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn8() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn9() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn10() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn11() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn12() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn13() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn14() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn15() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn16() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn17() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn18() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn19() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn20() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn21() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            if (hourReportEntities.get(0).getSumColumn22() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
            // Sum column 23 closes the totals row, which then has one cell more than the number of
            // present sum columns.
            if (hourReportEntities.get(0).getSumColumn23() != null) {
                totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
            }
        }

        // For the two direction types, each person's six breakdown lists are cut down to the
        // number of direction labels. Removal is by position, in details and callStatusDetails
        // together.
        if ((request.getDisplayType().equalsIgnoreCase("direction_count")) || (request.getDisplayType().equalsIgnoreCase("direction_duration"))) {


            // Directions 1 and 2 share their trimming, because both have one label without
            // internal calls split out and two with.
            if ((request.getDirection().equals(2)) || (request.getDirection().equals(1))) {

                if (includeInternal) {
                    // Removing index 2 four times leaves indices 0 and 1, so [L1..L6] becomes [L1,
                    // L2], matching two labels. The loop variable only counts the removals.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 2; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(2);
                            callStatusDetails.get(i).remove(2);
                        }
                    }
                } else {
                    // Removing index 1 five times leaves only the first list, which matches the
                    // single label.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 1; j <= 5; j++) {

                            ((ArrayList) details.get(i)).remove(1);
                            callStatusDetails.get(i).remove(1);
                        }
                    }
                }
            } else if (request.getDirection().equals(0)) {
                if (includeInternal) {
                    // Removing index 4 twice keeps the first four lists, one for each of the four
                    // direction-0 labels.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 4; j <= 5; j++) {
                            ((ArrayList) details.get(i)).remove(4);
                            callStatusDetails.get(i).remove(4);
                        }
                    }
                } else {
                    // Removing index 2 four times keeps the two lists labelled Incoming and
                    // Outgoing.
                    for (int i = 0; i < details.size(); i++) {
                        for (int j = 2; j <= 5; j++) {

                            ((ArrayList) details.get(i)).remove(2);
                            callStatusDetails.get(i).remove(2);
                        }
                    }
                }
            }
        }

        // For duration, every grid cell after the label and every total after the label is
        // rewritten as a duration string. Commas are stripped, the value is parsed as a long and
        // passed to DateTimeUtility.setDurationOfReports with the request's duration type and
        // digits. Breakdown lists are left untouched.
        if (request.getDisplayType().equalsIgnoreCase("duration")) {
            for (ArrayList<String> datum : data) {
                for (int i = 1; i < datum.size(); i++) {
                    // Written back in place, so the row keeps its length and indices still match
                    // the headers.
                    datum.set(i, DateTimeUtility.setDurationOfReports(Long.parseLong(datum.get(i).replaceAll(",", "")), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                }
            }

            // The totals start at index 1, leaving the Overall_total label as it is.
            for (int i = 1; i < totalList.size(); i++) {
                totalList.set(i, DateTimeUtility.setDurationOfReports(Long.parseLong(totalList.get(i).replaceAll(",", "")), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            }
        }


        // direction_duration converts the grid and totals like duration and also the breakdown
        // lists. It runs after the trimming, so only the kept direction lists are converted.
        if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
            for (ArrayList<String> datum : data) {
                for (int i = 1; i < datum.size(); i++) {
                    datum.set(i, DateTimeUtility.setDurationOfReports(Long.parseLong(datum.get(i).replaceAll(",", "")), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                }
            }

            for (int i = 1; i < totalList.size(); i++) {
                totalList.set(i, DateTimeUtility.setDurationOfReports(Long.parseLong(totalList.get(i).replaceAll(",", "")), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            }

            // Breakdown values are converted from index 1, leaving each label at index 0. Values
            // are read through toString because details holds untyped lists.
            for (Object detail : details) {
                for (int j = 0; j < ((ArrayList) detail).size(); j++) {
                    for (int i = 1; i < ((ArrayList)((ArrayList) detail).get(j)).size(); i++) {
                        ((ArrayList)((ArrayList) detail).get(j)).set(i, DateTimeUtility.setDurationOfReports(Long.parseLong(((ArrayList)((ArrayList) detail).get(j)).get(i).toString().replaceAll(",", "")), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    }
                }
            }
        }

        // answer_status_ratio is matched case-sensitively, unlike the earlier tests. Breakdown
        // cells become shares of the person's grid value for the same hour. They are converted
        // before the grid because the division needs the raw grid numbers.
        if ((Objects.equals(request.getDisplayType(), "answer_status_ratio"))) {

            for (int i = 0; i < details.size(); i++) {
                for (int j = 0; j < ((ArrayList) details.get(i)).size(); j++) {
                    // k also covers index 0, the label. Parsing it fails, the exception is caught
                    // below and the label stays unchanged.
                    for (int k = 0; k < (((ArrayList) ((ArrayList) details.get(i)).get(j))).size(); k++) {
                        try {
                            String cellValue = (String) ((ArrayList) ((ArrayList) details.get(i)).get(j)).get(k);
                            // Worked example: a breakdown value of "3" against a grid value of
                            // "12" gives 3 * 100 / 12 = 25.0. That goes to Formatter.formatRate
                            // with the request's digits, and "%" is appended.
                            float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
                            // Index k in a detail list and index k in the grid row refer to the
                            // same hour, because both hold one leading non-value and then receive
                            // one value per present hour.
                            float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));
                            String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";

                            ((ArrayList) ((ArrayList) details.get(i)).get(j)).set(k, value);
                        } catch (Exception e) {
                            // A failed parse is printed and the cell keeps its previous text. One
                            // bad cell does not stop the remaining cells.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Grid cells become shares of the column total: 30 out of a total of 120 gives 25.0,
            // formatted as a rate with "%" appended. The label at index 0 is skipped.
            for (int i = 0; i < data.size(); i++) {
                for (int j = 1; j < data.get(i).size(); j++) {
                    try {
                        float dataValue = Float.parseFloat(data.get(i).get(j).replaceAll(",", ""));
                        // totalList index j matches grid index j, because both lists start with
                        // one label cell.
                        float totalValue = Float.parseFloat(totalList.get(j).replaceAll(",", ""));
                        String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";
                        data.get(i).set(j, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // answer_status_ratio_cr keeps each raw value and appends its share in parentheses. For
        // example, "3" against a grid value of "12" becomes "3 (" plus the formatted 25.0 plus
        // "%)".
        if ((Objects.equals(request.getDisplayType(), "answer_status_ratio_cr"))) {
            for (int i = 0; i < details.size(); i++) {
                for (int j = 0; j < ((ArrayList) details.get(i)).size(); j++) {
                    for (int k = 0; k < (((ArrayList) ((ArrayList) details.get(i)).get(j))).size(); k++) {
                        try {
                            String cellValue = (String) ((ArrayList) ((ArrayList) details.get(i)).get(j)).get(k);
                            float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
                            float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));
                            String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";
                            // rawValue is read before the cell is set, so the original figure
                            // stays in front of the percentage.
                            Object rawValue = ((ArrayList) ((ArrayList) details.get(i)).get(j)).get(k);
                            ((ArrayList) ((ArrayList) details.get(i)).get(j)).set(k, rawValue + " (" + value + ")");
                        } catch (Exception e) {
                            // Label cells and unparsable values end up here and are left as they
                            // were.
                            e.printStackTrace();
                        }
                    }
                }
            }

            for (int i = 0; i < data.size(); i++) {
                // This loop starts at j = 0, so the name cell is also tried; its parse fails and
                // it stays unchanged.
                for (int j = 0; j < data.get(i).size(); j++) {
                    try {
                        float dataValue = Float.parseFloat(data.get(i).get(j).replaceAll(",", ""));
                        // Each cell is divided by the column total at the same index, the same as
                        // in the plain ratio branch.
                        float totalValue = Float.parseFloat(totalList.get(j).replaceAll(",", ""));
                        String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";
                        // The raw grid text is kept in front, so a value of 30 with a total of 120
                        // reads "30 (" plus the formatted 25.0 plus "%)".
                        String rowValue = data.get(i).get(j);
                        data.get(i).set(j, rowValue + " (" + value + ")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // One redirect action per response. Its values list holds one person map per grid row, in
        // grid order.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        // The target is the company call-details report, and the person map's value carries the
        // organization id for it.
        routeDetail.setTarget("call-details-report-company");
        // Asks reportOptionsService for the user's column under call-hours-person-list, passing 0
        // as the third argument.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-hours-person-list", 0));
        // These values were collected before any ratio or duration conversion, so they hold the
        // original organization names and ids.
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // Called before normalizeOutput, so buildCharts receives the unpadded headers, the trimmed
        // callStatusDetails and the labels used for them.
        Map<String, Object> charts = buildCharts(request, user, headers, callStatusDetails, series, otherSeries, callStatusNames, isExport);
        // The chart is set only when there is at least one grid row and buildCharts returned
        // entries; otherwise an empty list is set.
        result.setChart((!CollectionUtils.isEmpty(data) && !charts.isEmpty()) ? charts : new ArrayList<>());
        // getColumnOrderedJSONHeader supplies the header list for the user's order.
        // normalizeOutput keeps that many cells from each row and from the totals, then pads
        // everything to 25.
        List<Object> normalizedOutput = normalizeOutput(data, totalList, reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-hours-person-list"));
        result.setActions(actions);
        // normalizeOutput returns its four lists in the order visibility, data, totals, headers.
        // They are read back here by index with unchecked casts.
        result.setGrandTotals((ArrayList<String>) normalizedOutput.get(2));
        result.setReportTitle(bundle.getString("call_hours_person_list"));
        result.setHeaders((List<String>) normalizedOutput.get(3));
        // The same report id string is used for getOrderColumn and getColumnOrderedJSONHeader, so
        // all three must change together.
        result.setReportId("call-hours-person-list");
        result.setData((List<ArrayList<String>>) normalizedOutput.get(1));
        // Row detail is attached only for the five breakdown display types, and only when row is
        // null or non-zero. A row value of 0 suppresses it.
        if (((request.getDisplayType().equalsIgnoreCase("answer_status")) || (request.getDisplayType().equalsIgnoreCase("direction_count")) || (request.getDisplayType().equalsIgnoreCase("direction_duration")) || (request.getDisplayType().equalsIgnoreCase("answer_status_ratio")) || (request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr"))) &&
                ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())))
            result.setRowDetail(details);
        // Visibility is true for each real column and false for each padding column added by
        // normalizeOutput.
        result.setVisibility((ArrayList<Boolean>) normalizedOutput.get(0));
        // The start date ends with " | " so that it and the end date read as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setDraw(0);
        // Filtered and total record counts both use the count derived from the first person row's
        // RCount.
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        return result;
    }

    /**
     * Turns the sorted hour boundaries into range titles, always starting at 0:00 and ending at
     * 0:00. Worked example: [8, 12] gives "0:00 - 8:00", "8:00 - 12:00" and "12:00 - 0:00", one
     * title more than there are boundaries. An empty list makes Iterables.getLast throw
     * NoSuchElementException.
     */
    public ArrayList<String> getHeaders(List<Integer> list) {
        ArrayList<String> data = new ArrayList<>();
        StringBuilder time = new StringBuilder("0:00 - ");
        for (Integer value : list) {
            // Completes the open range with this boundary, for example "0:00 - " becomes "0:00 -
            // 8:00".
            time.append(value.toString()).append(":00");
            data.add(time.toString());
            // Starts the next range at the boundary just used, so consecutive titles share their
            // end and start hour.
            time = new StringBuilder(value.toString() + ":00 - ");
        }
        // The last boundary opens the final range, which always closes at 0:00.
        Integer lastElement = Iterables.getLast(list);
        data.add(lastElement + ":00 - 0:00");
        return data;
    }

    /**
     * Builds the person label from the organization name plus optional record number and title.
     * Worked example with name "A", record number "12" and title "Mgr": both flags on gives "A (12
     * - Mgr)", only showTitle gives "A (Mgr)", only showRecordNo gives "A (12)". Null flags count
     * as off.
     */
    private String rearrangeName(CallListReportRequest request, HourReportEntity entity) {
        // With both flags on, this branch decides every case, including when neither value is
        // present, which yields the plain name.
        if ((Objects.nonNull(request.getShowTitle()) && request.getShowTitle()) && (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo())) {
            // StringUtils.isEmpty treats both null and "" as empty, so a blank record number or
            // title is never shown.
            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getOrganizationName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
            } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getOrganizationName().concat(" (").concat(entity.getTitle()).concat(")");
            } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getOrganizationName().concat(" (").concat(entity.getRecordNo()).concat(")");
            } else {
                return entity.getOrganizationName();
            }
        } else if ((Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) && (!StringUtils.isEmpty(entity.getRecordNo())))
            return entity.getOrganizationName().concat(" (").concat(entity.getRecordNo()).concat(")");
        else if ((Objects.nonNull(request.getShowTitle()) && request.getShowTitle()) && (!StringUtils.isEmpty(entity.getTitle())))
            return entity.getOrganizationName().concat(" (").concat(entity.getTitle()).concat(")");
        // Falls back to the plain organization name when no flag applies or the flagged value is
        // empty.
        return entity.getOrganizationName();
    }

    /**
     * Cuts every grid row and the totals to headers.size() cells, then pads to 25 columns with "0"
     * cells, "-" headers and false visibility. The four lists are returned in the order
     * visibility, data, totals, headers. With no grid rows, all four come back empty.
     */
    public List<Object> normalizeOutput(List<ArrayList<String>> data, List<String> totalList, List<String> headers) {
        List<Object> normalized = new ArrayList<>();
        ArrayList<Boolean> normalizedVisibility = new ArrayList<>();
        ArrayList<ArrayList<String>> normalizedData = new ArrayList<>();
        ArrayList<String> normalizedHeaders = new ArrayList<>();
        ArrayList<String> normalizedTotalList = new ArrayList<>();
        // Headers, visibility and totals are copied only while handling the first row, so they are
        // built once even though the loop visits every row.
        for (int j = 0; j < data.size(); j++) {
            ArrayList<String> tmp = new ArrayList<>();
            for (int i = 0; i < headers.size(); i++) {
                if (j == 0) {
                    normalizedVisibility.add(true);
                    normalizedHeaders.add(headers.get(i));
                    // totalList must hold at least headers.size() entries, or get(i) throws
                    // IndexOutOfBoundsException.
                    normalizedTotalList.add(totalList.get(i));
                }
                // Each row must also have at least headers.size() cells. Cells beyond that count
                // are dropped.
                tmp.add(data.get(j).get(i));
            }
            normalizedData.add(tmp);
        }
        for (int j = 0; j < normalizedData.size(); j++) {
            // Worked example: a row of 5 cells runs i from 6 to 25, adding 20 "0" cells for a
            // final width of 25. A row already at 25 or more gets no padding.
            for (int i = normalizedData.get(j).size() + 1; i <= 25; i++) {
                if (j == 0) {
                    normalizedVisibility.add(false);
                    normalizedTotalList.add("0");
                    normalizedHeaders.add("-");
                }
                normalizedData.get(j).add("0");
            }
        }
        // The caller reads these back by position, so this order is part of the method's contract
        // with getHourList.
        normalized.add(normalizedVisibility);
        normalized.add(normalizedData);
        normalized.add(normalizedTotalList);
        normalized.add(normalizedHeaders);
        return normalized;
    }

    /**
     * Constructor injection sets both collaborators. They are the only fields, and nothing in the
     * class reassigns them.
     */
    public HourReportPersonService(final IReportOptionsService reportOptionsService, final IHourReportPersonRepository hourReportPersonRepository) {
        this.reportOptionsService = reportOptionsService;
        this.hourReportPersonRepository = hourReportPersonRepository;
    }
}
