/*
 * Builds the per-user meeting list grid report and the spreadsheet cell formats for its columns.
 * getMeetingList loads meeting rows from the repository and groups them by user name. It writes
 * each group's sums back onto every row of that group, then filters the groups by value ranges and
 * sorts them by the requested column. It computes grand totals over all groups that pass the
 * filters, then pages the groups into summary rows, per-row detail lines and redirect actions that
 * carry the user's department and company. applyValueFilters and rearrangeName work only on the
 * group sums and the first row of each group, so they rely on those sums being written first.
 */
package com.evberex.communicationsuite.services.reports.grid.meetings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportPersonRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportPersonService;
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
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MeetingListReportPersonService implements IMeetingListReportPersonService {

    /**
     * Every collaborator is set once through the constructor; the service keeps no other state, so
     * calls share nothing beyond these references.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IMeetingListReportPersonRepository meetingListReportRepository;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private ISettingsDepartmentRepository departmentRepository;

    @Override
    public ReportResponse getMeetingList(CallListReportRequest request, User user) {
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

        // After this helper runs, a length of zero selects the summary-only mode; the length is
        // then widened to Integer.MAX_VALUE so that no group is cut before the totals are
        // computed.
        ReportHelper.setLengthWithTopParameter(request);
        boolean isExecutive = false;
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }

        List<MeetingListReportEntity> calls = meetingListReportRepository.getMeetingList(request);

        ReportResponse result = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();

        // Grand-total accumulators cover every group that passes the value filters, not just the
        // visible page.
        Long p2pSum = 0L, p2pDuration = 0L, multiSum = 0L, multiDuration = 0L, totalSum = 0L, totalDuration = 0L;

        // Only the date part before the first space is used for the day difference; dayDiff later
        // decides how setDateString labels each detail row.
        String start[] = request.getDateStart().split(" ");
        String end[] = request.getDateEnd().split(" ");
        Integer dayDiff = dateTimeUtility.dayDiff(start[0], end[0]);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.MEETING_LIST_HEADERS_PERSON,
                bundle, request.getDurationType());
        // The header list is read below by position (3, 5, 7 and 0 to 7 for totals), so the column
        // layout must keep the durations at 3, 5 and 7.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "meeting-list-user");

        // Columns 3, 5 and 7 hold durations, so each header gets a space and the short name for
        // the requested duration type appended to it.
        headers.set(3, headers.get(3) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
        headers.set(5, headers.get(5) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
        headers.set(7, headers.get(7) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
        // groupingBy returns a HashMap, so the group order here is unspecified until the sort
        // below; each group holds at least one row, which makes get(0) valid everywhere later. A
        // null user name would make groupingBy throw.
        Map<Object, List<MeetingListReportEntity>> entityListGrouped = calls.stream()
                .collect(Collectors.groupingBy(w -> w.getUserName()));

        //Set sum calls of client
        for (Map.Entry<Object, List<MeetingListReportEntity>> entry : entityListGrouped.entrySet()) {
            // Per-group running sums, reset for each user. Example: two rows with P2P counts 3 and
            // 4 give rowP2pSum 7.
            Long rowP2pSum = 0L, rowP2pDuration = 0L, rowMultiSum = 0L, rowMultiDuration = 0L,
                    rowTotalSum = 0L, rowTotalDuration = 0L;
            for (int i = 0; i < entry.getValue().size(); i++) {
                rowP2pSum += entry.getValue().get(i).getP2pCount();
                rowP2pDuration += entry.getValue().get(i).getP2pDuration();
                rowMultiSum += entry.getValue().get(i).getMultiCount();
                rowMultiDuration += entry.getValue().get(i).getMultiDuration();
                rowTotalSum += entry.getValue().get(i).getTotalCount();
                rowTotalDuration += entry.getValue().get(i).getTotalDuration();
            }
            // The group sums are stored on every row of the group so that the comparator,
            // applyValueFilters, the totals loop and the summary row can all read them from get(0)
            // alone.
            for (int j = 0; j < entry.getValue().size(); j++) {
                entry.getValue().get(j).setSumP2pCount(rowP2pSum);
                entry.getValue().get(j).setSumP2pDuration(rowP2pDuration);
                entry.getValue().get(j).setSumMultiCount(rowMultiSum);
                entry.getValue().get(j).setSumMultiDuration(rowMultiDuration);
                entry.getValue().get(j).setSumTotalCount(rowTotalSum);
                entry.getValue().get(j).setSumTotalDuration(rowTotalDuration);
            }
        }

        //Sort for main table rows
        Set<Map.Entry<Object, List<MeetingListReportEntity>>> entries = entityListGrouped.entrySet();
        // Column 0 sorts by user name and column 1 by the first row's location, with null treated
        // as "-". Both use a Turkish-locale Collator so accented letters sort in that alphabet.
        // Columns 2 to 7 compare the stored Long sums, and any other index falls through to total
        // duration.
        Comparator<Entry<Object, List<MeetingListReportEntity>>> valueComparator = (e1, e2) -> {
            if (request.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            } else if (request.getOrderColumnIndex() == 1) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(
                        (e1.getValue().get(0).getLocation() == null ) ? "-" : e1.getValue().get(0).getLocation(),
                        (e2.getValue().get(0).getLocation() == null ) ? "-" : e2.getValue().get(0).getLocation()
                );
            } else {
                Long v1, v2;
                if (request.getOrderColumnIndex() == 2) {
                    v1 = e1.getValue().get(0).getSumP2pCount();
                    v2 = e2.getValue().get(0).getSumP2pCount();
                } else if (request.getOrderColumnIndex() == 3) {
                    v1 = e1.getValue().get(0).getSumP2pDuration();
                    v2 = e2.getValue().get(0).getSumP2pDuration();
                } else if (request.getOrderColumnIndex() == 4) {
                    v1 = e1.getValue().get(0).getSumMultiCount();
                    v2 = e2.getValue().get(0).getSumMultiCount();
                } else if (request.getOrderColumnIndex() == 5) {
                    v1 = e1.getValue().get(0).getSumMultiDuration();
                    v2 = e2.getValue().get(0).getSumMultiDuration();
                } else if (request.getOrderColumnIndex() == 6) {
                    v1 = e1.getValue().get(0).getSumTotalCount();
                    v2 = e2.getValue().get(0).getSumTotalCount();
                } else {
                    v1 = e1.getValue().get(0).getSumTotalDuration();
                    v2 = e2.getValue().get(0).getSumTotalDuration();
                }
                return v1.compareTo(v2);
            }
        };
        // The entries are copied into a mutable ArrayList because applyValueFilters removes
        // entries through an iterator and Collections.sort sorts in place.
        List<Map.Entry<Object, List<MeetingListReportEntity>>> listOfEntries =
                new ArrayList<>(entries);
        listOfEntries =applyValueFilters(request,listOfEntries);
        // The word "desc" reverses the whole comparator; any other keyword gives ascending order.
        // Collections.sort is stable, so groups that compare equal keep their filtered order.
        if (request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // A LinkedHashMap keeps the sorted order when the entries are copied and then turned back
        // into an indexable list for paging.
        LinkedHashMap<Object, List<MeetingListReportEntity>> sortedByValue =
                new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<MeetingListReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        // The page end is capped at the group count. Example: start 10, length 25 and 30 groups
        // give 35 > 30, so endIndex is 30 and the page shows positions 10 to 29. In summary-only
        // mode the method returns before endIndex is used.
        Integer endIndex;
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        //Set for Totals
        for (int j = 0; j < valuesAsArray.size(); j++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(j);
            p2pSum += ((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumP2pCount();
            p2pDuration += ((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumP2pDuration();
            multiSum += ((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumMultiCount();
            multiDuration += ((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumMultiDuration();
            totalSum += ((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumTotalCount();
            totalDuration += ((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumTotalDuration();
        }


        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        ArrayList<String> grandTotals = new ArrayList<>();
        // A missing, failing or wrongly sized saved visibility setting makes the method use the
        // default visibility for the current header count. The exception thrown on a size mismatch
        // routes that case to the same fallback.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "meeting-list-user");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }


        for (int i = 0; i < headers.size(); i++) {
            // A header of "-" is always hidden. Otherwise the flag comes from the JSON key equal
            // to the column index as a string, for example "3" for column 3.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
            // The grand-total row follows the grid layout: a localized label in column 0, an empty
            // location cell in column 1, counts in 2, 4 and 6, and durations formatted with the
            // request's duration type and decimals in 3, 5 and 7.
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add("");
            } else if (i == 2) {
                grandTotals.add(p2pSum.toString());
            } else if (i == 3) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(p2pDuration, request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
            } else if (i == 4) {
                grandTotals.add(multiSum.toString());
            } else if (i == 5) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(multiDuration, request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
            } else if (i == 6) {
                grandTotals.add(totalSum.toString());
            } else if (i == 7) {
                grandTotals.add(
                        DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
            }
        }

        // The filtered group count goes to the helper as a Long together with the top parameter;
        // its result is used both as the total and as the filtered record count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top parameter is given.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);


        // Summary-only requests stop here, with counts and totals set but no rows, headers,
        // actions or visibility.
        if (isExecutive) {
            return result;
        }

        //rowDetail
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            List<MeetingListReportEntity> callEntity = (List<MeetingListReportEntity>) call.getValue();
            ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();

            // Each row of the group becomes one detail line: a date label, organization, P2P count
            // and duration, multi count and duration, and total count and duration. This keeps the
            // detail lines in the same column order as the headers.
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> row = new ArrayList<>();
                // getDate() is turned into its string form and parsed as an int, so it must hold
                // plain digits or parseInt throws.
                row.add(dateReportUtility.setDateString(locale, callEntity.get(j).getMonth(),
                        Integer.valueOf(Integer.parseInt(callEntity.get(j).getDate().toString())), dayDiff));
                row.add(callEntity.get(j).getOrganization());
                row.add(callEntity.get(j).getP2pCount().toString());
                row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getP2pDuration(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));

                row.add(callEntity.get(j).getMultiCount().toString());
                row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getMultiDuration(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));

                row.add(callEntity.get(j).getTotalCount().toString());
                row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getTotalDuration(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));

                rowDetailLine.add(row);
            }
            rowDetail.add(rowDetailLine);

            //main table
            ArrayList<String> rowHeader = new ArrayList<>();
            rowHeader.add(rearrangeName(request, call));
            rowHeader.add("");
            rowHeader.add(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumP2pCount().toString());
            rowHeader.add(DateTimeUtility.setDurationOfReports(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumP2pDuration(),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()));

            rowHeader.add(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumMultiCount().toString());
            rowHeader.add(DateTimeUtility.setDurationOfReports(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumMultiDuration(),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()));

            rowHeader.add(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumTotalCount().toString());
            rowHeader.add(DateTimeUtility.setDurationOfReports(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getSumTotalDuration(),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()));
            data.add(rowHeader);

            //Actions
            Map<String, Map<String, String>> actions = new HashMap<>();
            Map<String, String> departmentInfo = new HashMap<>();
            Map<String, String> companyInfo = new HashMap<>();
            Map<String, String> userInfo = new HashMap<>();
            Long userId = ((MeetingListReportEntity) ((List) call.getValue()).get(0)).getUserId();
            // The user id must fit in an int for Integer.valueOf to parse it. The company is then
            // looked up from the department found here, so each row costs two repository calls.
            DepartmentEntity department = departmentRepository.getDepartmentByUserId(Integer.valueOf(userId.toString()));
            departmentInfo.put("text", department.getDepartmentFullName());
            departmentInfo.put("value", department.getDepartmentId().toString());
            Company company = settingsCompanyRepository.findCompanyByDepartmentId(department.getDepartmentId());
            companyInfo.put("text", company.getName());
            companyInfo.put("value", company.getId().toString());
            // The user's text is the plain group key, without the record number or title that
            // rearrangeName may add to the visible cell.
            userInfo.put("text", call.getKey().toString());
            userInfo.put("value", userId.toString());
            actions.put("company", companyInfo);
            actions.put("department", departmentInfo);
            actions.put("user", userInfo);
            actionValues.add(actions);
        }

        // A single redirect action to the "list-meetings-all" target serves every row. Its column
        // comes from the stored column order for this report, with 0 given to getOrderColumn, and
        // its values are the per-row maps built above.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("list-meetings-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "meeting-list-user", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);


        result.setReportTitle(bundle.getString("Meeting_user_title"));
        result.setData(data);
        // The condition holds when row is null or non-zero, so row details are left out only when
        // the request sends row 0.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(rowDetail);
        }
        result.setActions(actions);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "meeting-list-user"));
        result.setDraw(0);
        result.setReportId("meeting-list-user");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        // Both dates must be at least 10 characters long for substring. The start date ends with "
        // / " so that the start and end dates read as a range when placed side by side.
        result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
        result.setEndDate(request.getDateEnd().substring(0, 10));
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);

        return result;
    }

    /**
     * Applies each value filter in turn, so several filters combine as AND. Ids 1 to 6 pick P2P
     * count, P2P duration, multi count, multi duration, total count and total duration, which is
     * one less than their grid column index. Other ids are ignored, and null filters return the
     * list unchanged. The given list is changed in place and also returned.
     */
    private List<Entry<Object, List<MeetingListReportEntity>>> applyValueFilters(
            CallListReportRequest request, List<Entry<Object, List<MeetingListReportEntity>>> listOfEntries) {
        if(request.getValueFilters()!= null){
            for(int i=0;i<request.getValueFilters().size();i++){
                if(request.getValueFilters().get(i).getId()==1){
                    Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()){
                        Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
                        // Bounds are inclusive: with min "5" and max "10", a sum of 5 or 10 stays
                        // and a sum of 12 is removed. A min or max that is not an integer makes
                        // parseInt throw NumberFormatException.
                        if(tmp.getValue().get(0).getSumP2pCount()>Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumP2pCount()<Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId()==2) {
                    Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumP2pDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumP2pDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId()==3) {
                    Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumMultiCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumMultiCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId()==4) {
                    Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumMultiDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumMultiDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId()==5) {
                    Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumTotalCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumTotalCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId()==6) {
                    Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumTotalDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumTotalDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Builds the text of the summary row's name cell from the group key, using the record number
     * and title of the group's first row. StringUtils.isEmpty treats both null and "" as missing.
     */
    private String rearrangeName(CallListReportRequest request, Map.Entry call) {
        // With both flags on, the name gets "(record - title)" when both values exist. If only one
        // value exists it gets just that one in parentheses, and if neither exists the plain name
        // is used.
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() &&
                Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getTitle())
                    && !StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getRecordNo())) {
                return call.getKey().toString().concat(" (").concat(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getRecordNo())
                        .concat(" - ").concat(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getTitle()).concat(")");
            } else if (!StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getTitle())
                    && StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getRecordNo())) {
                return call.getKey().toString().concat(" (").concat(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getTitle()).concat(")");
            } else if (StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getTitle())
                    && !StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getRecordNo())) {
                return call.getKey().toString().concat(" (").concat(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getRecordNo()).concat(")");
            } else {
                return call.getKey().toString();
            }
        } else {
            // With only one flag on, or neither, the record number is checked before the title.
            // For example, showRecordNo false, showTitle true and a title present give "name
            // (title)".
            if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()
                    && !StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getRecordNo())) {
                return call.getKey().toString().concat(" (").concat(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getRecordNo()).concat(")");
            } else if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle()
                    && !StringUtils.isEmpty(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getTitle())) {
                return call.getKey().toString().concat(" (").concat(((MeetingListReportEntity) ((List) call.getValue()).get(0)).getTitle()).concat(")");
            } else {
                return call.getKey().toString();
            }
        }
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());

        // Duration type 2 gives float cells and type 3 gives a seconds-to-HH:MM:SS format. A null
        // type or any other value gives integer cells.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(7, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(7, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }else{
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        }
        return excelFormat;
    }

    /**
     * Spring injects all seven collaborators through this constructor; none of them is checked for
     * null here.
     */
    public MeetingListReportPersonService(final HeaderUtility headerUtility,
                                          final IReportOptionsService reportOptionsService,
                                          final IMeetingListReportPersonRepository meetingListReportRepository,
                                          final DateTimeUtility dateTimeUtility,
                                          final DateReportUtility dateReportUtility,
                                          final ISettingsCompanyRepository settingsCompanyRepository,
                                          final ISettingsDepartmentRepository departmentRepository

    ) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.meetingListReportRepository = meetingListReportRepository;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.departmentRepository = departmentRepository;
    }
}
