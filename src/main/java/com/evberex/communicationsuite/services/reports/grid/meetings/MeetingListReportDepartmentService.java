/*
 * Builds the department-level meeting list report: it loads per-department meeting rows from the
 * repository, groups them by department name and stamps each group's p2p, multi and total count
 * and duration sums onto every row of that group. The groups are filtered by value ranges, sorted
 * by the requested column, summed into grand totals and then paged into one summary row per
 * department, each with its own detail rows and drill-down values. Column visibility, header order
 * and the drill-down column come from the report options service under the
 * "meeting-list-department" key. The same key appears in every options call, so saved settings
 * must be stored under it. A second method maps the count and duration columns to export cell
 * formats for Excel.
 */
package com.evberex.communicationsuite.services.reports.grid.meetings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportDepartmentService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings(value = "Duplicates")
public class MeetingListReportDepartmentService implements IMeetingListReportDepartmentService {

    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    /**
     * Supplies the raw rows; each row carries a department name and id, a month and date, and the
     * six p2p, multi and total count and duration values.
     */
    private IMeetingListReportDepartmentRepository meetingListReportRepository;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;
    /**
     * Resolves the company of each department on the page, one lookup per department, for the
     * drill-down values.
     */
    private ISettingsCompanyRepository settingsCompanyRepository;

    /**
     * Reads the grouping, filters and sorting from the request and returns either the totals alone
     * or a full page of department rows. The summed fields set on the entities in the first loop
     * are what every later step reads through get(0).
     */
    @Override
    public ReportResponse getMeetingList(CallListReportRequest request, User user) {
        final String locale = user.getLocale();
        // The "messages" bundle for the user's locale supplies the grand total label and the
        // report title. A missing key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Runs before the zero-length check below, so that check sees whatever length this call
        // leaves on the request.
        ReportHelper.setLengthWithTopParameter(request);
        boolean isExecutive = false;
        // A length of zero means only the totals are requested
        if (request.getLength() == 0) {
            // With the maximum length the paging clamp further down falls back to the number of
            // departments, so no group is cut off.
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }
        List<MeetingListReportEntity> calls = meetingListReportRepository.getMeetingList(request);
        ReportResponse result = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        ArrayList<Object> rowDetail = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<Map<String, Map<String, String>>>();

        Long p2pSum = 0L;
        Long p2pDuration = 0L;
        Long multiSum = 0L;
        Long multiDuration = 0L;
        Long totalSum = 0L;
        Long totalDuration = 0L;

        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // Only the part before the first space of each bound is compared; the day count is later
        // passed to every detail row's date label.
        Integer dayDiff = dateTimeUtility.dayDiff(start[0], end[0]);

        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.MEETING_LIST_HEADERS_DEPARTMENT,
                bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,user.getUserId(),"meeting-list-department");


        // Columns 2, 4 and 6 hold durations, so each gets the short unit name of the requested
        // duration type. The headers list must therefore have at least seven entries.
        headers.set(2, headers.get(2) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
        headers.set(4, headers.get(4) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
        headers.set(6, headers.get(6) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));

        // groupingBy builds a HashMap keyed by department name, so groups start in no defined
        // order until the sort below. A null department name makes the collector throw
        // NullPointerException.
        Map<Object, List<MeetingListReportEntity>> entityListGrouped =
                calls.stream().collect(Collectors.groupingBy(w -> w.getDepartmentName()));

        // First pass sums each group; second pass copies the sums onto every entity. For example,
        // two rows with p2p counts 3 and 5 both end up with sumP2pCount 8, so any single entity,
        // index 0 by convention, can stand for the whole department.
        for (Map.Entry<Object, List<MeetingListReportEntity>> entry : entityListGrouped.entrySet()) {
            Long rowP2pSum = 0L;
            Long rowP2pDuration = 0L;
            Long rowMultiSum = 0L;
            Long rowMultiDuration = 0L;
            Long rowTotalSum = 0L;
            Long rowTotalDuration = 0L;

            for (int i = 0; i < entry.getValue().size(); ++i) {
                rowP2pSum = rowP2pSum.longValue() + entry.getValue().get(i).getP2pCount();
                rowP2pDuration = rowP2pDuration.longValue() + entry.getValue().get(i).getP2pDuration();
                rowMultiSum = rowMultiSum.longValue() + entry.getValue().get(i).getMultiCount();
                rowMultiDuration = rowMultiDuration.longValue() + entry.getValue().get(i).getMultiDuration();
                rowTotalSum = rowTotalSum.longValue() + entry.getValue().get(i).getTotalCount();
                rowTotalDuration = rowTotalDuration.longValue() + entry.getValue().get(i).getTotalDuration();
            }

            for (int j = 0; j < entry.getValue().size(); ++j) {
                entry.getValue().get(j).setSumP2pCount(rowP2pSum);
                entry.getValue().get(j).setSumP2pDuration(rowP2pDuration);
                entry.getValue().get(j).setSumMultiCount(rowMultiSum);
                entry.getValue().get(j).setSumMultiDuration(rowMultiDuration);
                entry.getValue().get(j).setSumTotalCount(rowTotalSum);
                entry.getValue().get(j).setSumTotalDuration(rowTotalDuration);
            }
        }
        Set<Map.Entry<Object, List<MeetingListReportEntity>>> entries = entityListGrouped.entrySet();
        // Column 0 sorts by department name with a Turkish collator, columns 1 to 5 by the
        // matching group sum, and any other index by total duration. For example, index 3 orders
        // groups by sumMultiCount, so sums 4, 9 and 2 sort ascending as 2, 4, 9.
        Comparator<Map.Entry<Object, List<MeetingListReportEntity>>> valueComparator =
                (e1, e2) -> {
                    Long v1;
                    Long v2;
                    if (request.getOrderColumnIndex() == 0) {
                        return Collator.getInstance(new Locale("tr", "TR")).
                                compare(e1.getKey().toString(), e2.getKey().toString());
                    } else if (request.getOrderColumnIndex() == 1) {
                        v1 = e1.getValue().get(0).getSumP2pCount();
                        v2 = e2.getValue().get(0).getSumP2pCount();
                    } else if (request.getOrderColumnIndex() == 2) {
                        v1 = e1.getValue().get(0).getSumP2pDuration();
                        v2 = e2.getValue().get(0).getSumP2pDuration();
                    } else if (request.getOrderColumnIndex() == 3) {
                        v1 = e1.getValue().get(0).getSumMultiCount();
                        v2 = e2.getValue().get(0).getSumMultiCount();
                    } else if (request.getOrderColumnIndex() == 4) {
                        v1 = e1.getValue().get(0).getSumMultiDuration();
                        v2 = e2.getValue().get(0).getSumMultiDuration();
                    } else if (request.getOrderColumnIndex() == 5) {
                        v1 = e1.getValue().get(0).getSumTotalCount();
                        v2 = e2.getValue().get(0).getSumTotalCount();
                    } else {
                        v1 = e1.getValue().get(0).getSumTotalDuration();
                        v2 = e2.getValue().get(0).getSumTotalDuration();
                    }
                    return v1.compareTo(v2);
                };
        List<Map.Entry<Object, List<MeetingListReportEntity>>> listOfEntries = new ArrayList<>(entries);
        // Filtering happens before sorting, the grand totals and the record count, so all three
        // reflect only the departments that pass every filter.
        listOfEntries = applyValueFilters(request, listOfEntries);

        // Only the exact string "desc" reverses the order; any other value sorts ascending, and a
        // null keyword throws NullPointerException.
        if(request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }
        // The LinkedHashMap keeps the sorted order; group keys are unique, so no entry overwrites
        // another.
        LinkedHashMap<Object, List<MeetingListReportEntity>> sortedByValue
                = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<MeetingListReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        List valuesAsArray = Arrays.asList(
                sortedByValue.entrySet().toArray());
        // Clamps the page end to the number of departments. For example, start 20 and length 10
        // with 25 departments gives endIndex 25, so the page shows 5 rows.
        Integer endIndex;
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }
        // Grand totals run over every filtered department, not just the current page, so they stay
        // the same while paging.
        for (int j = 0; j < valuesAsArray.size(); ++j) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(j);
            p2pSum += ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumP2pCount();
            p2pDuration += ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumP2pDuration();
            multiSum += ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumMultiCount();
            multiDuration += ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumMultiDuration();
            totalSum += ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumTotalCount();
            totalDuration += ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumTotalDuration();
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();
        JSONObject columnVisibility;
        // A saved visibility whose entry count differs from the header count is treated like a
        // failed read. Any exception falls back to the default visibility for that many columns.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "meeting-list-department");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // A header of "-" is hidden whatever the saved setting says; otherwise the flag is looked
        // up under the column index as a string key. Grand total cells are filled only for the
        // first seven columns.
        for (int i = 0; i < headers.size(); ++i) {
            if(headers.get(i).equals("-")){
                visibility.add(false);
            }else{
                visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
            }
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(p2pSum.toString());
            } else if (i == 2) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(p2pDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 3) {
                grandTotals.add(multiSum.toString());
            } else if (i == 4) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(multiDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 5) {
                grandTotals.add(totalSum.toString());
            } else if (i == 6) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            }
        }
        // The number of filtered departments goes through the helper together with the top
        // parameter, and the result is used as both the filtered and the total record count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top parameter is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // The totals-only case returns here, with counts, and when no top parameter is set grand
        // totals, but without data, headers, actions or visibility.
        if (isExecutive) {
            return result;
        }

        // Builds one summary row per department on the page. Its detail rows go into rowDetail and
        // its drill-down values into actionValues at the same index as the row in data.
        for (int i = request.getStart(); i < endIndex; ++i) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            List<MeetingListReportEntity> callEntity = (List<MeetingListReportEntity>) call.getValue();
            ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();
            for (int j = 0; j < callEntity.size(); ++j) {
                ArrayList<String> row = new ArrayList<>();
                // The date label is built from the row's month, its date parsed as an int, and the
                // day span of the request. A date that is not an integer string throws
                // NumberFormatException.
                row.add(dateReportUtility.setDateString(
                        locale,
                        callEntity.get(j).getMonth(),
                        Integer.parseInt(callEntity.get(j).getDate().toString()),
                        dayDiff));
                row.add(callEntity.get(j).getP2pCount().toString());
                row.add(DateTimeUtility.setDurationOfReports(
                        callEntity.get(j).getP2pDuration(),
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                row.add(callEntity.get(j).getMultiCount().toString());
                row.add(DateTimeUtility.setDurationOfReports(
                        callEntity.get(j).getMultiDuration(),
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                row.add(callEntity.get(j).getTotalCount().toString());
                row.add(DateTimeUtility.setDurationOfReports(
                        callEntity.get(j).getTotalDuration(),
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                rowDetailLine.add(row);
            }
            rowDetail.add(rowDetailLine);
            ArrayList<String> rowHeader = new ArrayList<>();
            // The summary row repeats the group sums in the column order of the headers: name, p2p
            // count, p2p duration, multi count, multi duration, total count, total duration.
            rowHeader.add(call.getKey().toString());
            rowHeader.add(((List<MeetingListReportEntity>) call.getValue()).get(0).getSumP2pCount().toString());
            rowHeader.add(DateTimeUtility.setDurationOfReports(
                    ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumP2pDuration(),
                    request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            rowHeader.add(((List<MeetingListReportEntity>) call.getValue()).get(0).getSumMultiCount().toString());
            rowHeader.add(DateTimeUtility.setDurationOfReports(
                    ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumMultiDuration(),
                    request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            rowHeader.add(((List<MeetingListReportEntity>) call.getValue()).get(0).getSumTotalCount().toString());
            rowHeader.add(DateTimeUtility.setDurationOfReports(
                    ((List<MeetingListReportEntity>) call.getValue()).get(0).getSumTotalDuration(),
                    request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            data.add(rowHeader);
            Long departmentId = ((List<MeetingListReportEntity>) call.getValue()).get(0).getDepartmentId();
            Map<String, String> department = new HashMap<>();
            Map<String, String> companyInfo = new HashMap<>();

            // The department id is narrowed to an Integer through its string form, so an id
            // outside the int range throws NumberFormatException.
            Company company = settingsCompanyRepository.findCompanyByDepartmentId(Integer.valueOf(departmentId.toString()));

            // Each page row gets a map with "department" and "company" entries, each holding the
            // display text and the id as value. The user report target receives these values on
            // redirect.
            Map<String, Map<String, String>> actions = new HashMap<>();
            department.put("text", call.getKey().toString());
            department.put("value", departmentId.toString());
            companyInfo.put("text", company.getName());
            companyInfo.put("value", company.getId().toString());

            actions.put("department", department);
            actions.put("company", companyInfo);
            actionValues.add(actions);
        }

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        // A single redirect action sends all page rows to the "meeting-list-user" report. Its
        // column comes from the order settings, with 0 as the value passed along.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("meeting-list-user");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user,"meeting-list-department",0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Meeting_department_title"));
        result.setData(data);
        // Detail rows are attached when row is null or non-zero, so only an explicit zero leaves
        // them out.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()))
            result.setRowDetail(rowDetail);
        result.setActions(actions);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "meeting-list-department"));
        result.setDraw(0);
        result.setReportId("meeting-list-department");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        // Both dates are cut to their first ten characters, so each request date string must be at
        // least that long. The start date carries the " / " separator that joins it to the end
        // date.
        result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setEndDate(request.getDateEnd().substring(0, 10));
        result.setVisibility(visibility);
        return result;
    }

    /**
     * Applies each value filter in turn to the summed column its id selects: ids 1 to 6 map to p2p
     * count, p2p duration, multi count, multi duration, total count and total duration. A group
     * stays only when its sum lies within min and max inclusive. For example, with id 1, min "2"
     * and max "10", a p2p sum of 8 stays and 12 is removed. Several filters therefore narrow the
     * list together. Unknown ids are ignored, a null filter list leaves the list as it is, and
     * non-numeric bounds throw NumberFormatException. The given list is changed in place and also
     * returned.
     */
    private List<Map.Entry<Object, List<MeetingListReportEntity>>> applyValueFilters(
            CallListReportRequest request,
            List<Map.Entry<Object, List<MeetingListReportEntity>>> listOfEntries) {
        if (request.getValueFilters() != null) {
            Iterator<Map.Entry<Object, List<MeetingListReportEntity>>> it;
            Map.Entry<Object, List<MeetingListReportEntity>> tmp;
            for (int i = 0; i < request.getValueFilters().size(); ++i) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        tmp = it.next();
                        if (tmp.getValue().get(0).getSumP2pCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumP2pCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        tmp = it.next();
                        if (tmp.getValue().get(0).getSumP2pDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumP2pDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        tmp = it.next();
                        if (tmp.getValue().get(0).getSumMultiCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumMultiCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        tmp = it.next();
                        if (tmp.getValue().get(0).getSumMultiDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumMultiDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        tmp = it.next();
                        if (tmp.getValue().get(0).getSumTotalCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumTotalCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        tmp = it.next();
                        if (tmp.getValue().get(0).getSumTotalDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumTotalDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                }
            }
        }
        return listOfEntries;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(2, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(2, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        }
        return excelFormat;
    }


    /**
     * Spring injects all six collaborators through this constructor; none of them is replaced
     * afterwards.
     */
    public MeetingListReportDepartmentService(
            final HeaderUtility headerUtility,
            final IReportOptionsService reportOptionsService,
            final IMeetingListReportDepartmentRepository meetingListReportRepository,
            final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility,
            final ISettingsCompanyRepository settingsCompanyRepository) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.meetingListReportRepository = meetingListReportRepository;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
    }
}
