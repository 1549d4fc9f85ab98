/*
 * Builds the hunt-group callee report grouped by department, and separately gives the spreadsheet
 * cell format for each of its columns. getCallList first reads the totals and then the row list
 * from the repository, turning every value into a string and formatting durations by the request's
 * duration type. Each department bucket gets one summary row and a nested list of per-hunt-group
 * detail rows. The nesting relies on the repository returning entities with the same personnel
 * value next to each other, because a group is closed whenever that value changes. The summary
 * rows, the totals row and getExcelColumnFormat share one 19-column layout: a name column, then
 * external, internal and total blocks of six (leg count, answered, short duration, fault,
 * duration, average duration).
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeDepartmentListRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.list.IHuntCalleeDepartmentListService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.HuntGroupReportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose four collaborators all arrive through the constructor at the end of the
 * class.
 */
@Service
public class HuntCalleeDepartmentListService implements IHuntCalleeDepartmentListService {

    /**
     * Supplies both the totals query and the row query; both receive the request after
     * setLengthWithTopParameter has run on it.
     */
    private IHuntCalleeDepartmentListRepository huntCalleeDepartmentListRepository;

    /**
     * Gives the per-user column visibility stored under the report id, and a default map sized by
     * the header count.
     */
    private IReportOptionsService reportOptionsService;

    /**
     * Builds the localized header names and applies the company default header set.
     */
    private HeaderUtility headerUtility;

    /**
     * Its visited check decides whether an entity opens a new summary row.
     */
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Returns one page of the report: counts and grand totals, then the summary rows with their
     * action values, then the nested detail rows, column visibility and the localized date range.
     */
    @Override
    public ReportResponse getCallList(CallListReportRequest reportRequest, User reportOwner) {
        ReportResponse reportResponse = new ReportResponse();
        // Passed to visited and not changed anywhere else in this method, so any record of
        // personnel values already seen is kept through that call.
        ArrayList<String> callerPersonnel = new ArrayList<>();
        // Runs before both repository queries, so they see the adjusted request; the length
        // checked for the early return below is read after this call.
        ReportHelper.setLengthWithTopParameter(reportRequest);
        // Every label, including the strings that header text is matched against, comes from the
        // report owner's locale.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(reportOwner.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_LIST_ORG,
                resourceBundle, reportRequest.getDurationType());
        // The same report id string is used here, in the visibility lookup and in setReportId;
        // these must stay equal for stored settings to match.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, reportOwner.getUserId(),
                "hunt-callee-list-department");
        JSONObject columnVisibility;

        try {
            columnVisibility = reportOptionsService.getColumnVisibility(reportOwner.getUserId(),
                    "hunt-callee-list-department");
            // A stored map whose entry count differs from the header count (for example 17 flags
            // against 19 headers) is treated as a failed lookup by throwing into the catch below.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception ex) {
            // Fallback path, also taken on any lookup error: starting from the default map, every
            // external and internal breakdown column is switched off, and the name and total
            // columns keep their default flags.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                // Matches on substrings of the localized header text, so any header containing one
                // of these labels is hidden as well.
                if (headers.get(i).contains(resourceBundle.getString("External_call_count"))
                        || headers.get(i).contains(resourceBundle.getString("External_answered_call_count"))
                        || headers.get(i).contains(resourceBundle.getString("External_short_duration_count"))
                        || headers.get(i).contains(resourceBundle.getString("External_fault_counts"))
                        || headers.get(i).contains(resourceBundle.getString("External_call_duration"))
                        || headers.get(i).contains(resourceBundle.getString("External_avg_duration"))
                        || headers.get(i).contains(resourceBundle.getString("Internal_call_count"))
                        || headers.get(i).contains(resourceBundle.getString("Internal_answered_call_count"))
                        || headers.get(i).contains(resourceBundle.getString("Internal_short_duration_count"))
                        || headers.get(i).contains(resourceBundle.getString("Internal_fault_counts"))
                        || headers.get(i).contains(resourceBundle.getString("Internal_call_duration"))
                        || headers.get(i).contains(resourceBundle.getString("Internal_avg_duration"))) {
                    // Keys are string indexes, matching the get("" + i) reads when the visibility
                    // list is built.
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        CountsOfHuntGroupReport countsOfHuntGroupReport = huntCalleeDepartmentListRepository.getTotal(reportRequest);
        // Row count reported to the grid, computed from the repository count and the request's top
        // limit.
        Long totalCount = ReportHelper.delegateSizeOfReports(countsOfHuntGroupReport.getRCount(), reportRequest.getTop());
        // Same order as a summary row, with the localized total label in the name column. Averages
        // are cut to whole units before formatting (12.9 becomes 12); a null average becomes "0",
        // while the duration sums are converted without a null check.
        ArrayList<String> totals = new ArrayList<>(Arrays.asList(resourceBundle.getString("Overall_total"),
                countsOfHuntGroupReport.getExternalLegCount().toString(),
                countsOfHuntGroupReport.getExternalAnsweredCount().toString(),
                countsOfHuntGroupReport.getExternalShortDurationCount().toString(),
                countsOfHuntGroupReport.getExternalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(countsOfHuntGroupReport.getExternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()),
                Objects.nonNull(countsOfHuntGroupReport.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) countsOfHuntGroupReport.getExternalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0",
                countsOfHuntGroupReport.getInternalLegCount().toString(),
                countsOfHuntGroupReport.getInternalAnsweredCount().toString(),
                countsOfHuntGroupReport.getInternalShortDurationCount().toString(),
                countsOfHuntGroupReport.getInternalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(countsOfHuntGroupReport.getInternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()),
                Objects.nonNull(countsOfHuntGroupReport.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) countsOfHuntGroupReport.getInternalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0",
                countsOfHuntGroupReport.getTotalLegCount().toString(),
                countsOfHuntGroupReport.getTotalAnsweredCount().toString(),
                countsOfHuntGroupReport.getTotalShortDurationCount().toString(),
                countsOfHuntGroupReport.getTotalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(countsOfHuntGroupReport.getTotalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()),
                Objects.nonNull(countsOfHuntGroupReport.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) countsOfHuntGroupReport.getTotalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0"));
        // Grand totals are sent only when no top limit is set.
        reportResponse.setGrandTotals(reportRequest.getTop() == null ? totals : null);
        reportResponse.setRecordsFiltered(totalCount);
        reportResponse.setRecordsTotal(totalCount);
        // With length 0 the response carries only counts and totals; headers, data, actions,
        // visibility and dates stay unset.
        if (reportRequest.getLength().intValue() == 0) {
            return reportResponse;
        }
        List<HuntCalleeEntity> huntCalleeEntityList =
                huntCalleeDepartmentListRepository.getCallList(reportRequest);
        // Filled in the same branch as data, so entry i holds the redirect values for summary row
        // i.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Detail rows of the personnel group being built; one of these lists is added to rowDetail
        // for each group.
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // Holds the group's "Other" row apart, so it can be appended last when the group is
        // closed.
        ArrayList<String> otherRow = new ArrayList<>();
        // Personnel value of the previous entity; an empty string means no group has been started
        // yet.
        String temp = "";
        // Counts every entity, not just summary rows, so the last iteration can be recognised.
        int counter = 0;
        for (HuntCalleeEntity entity : huntCalleeEntityList) {
            ArrayList<String> record = new ArrayList<>();
            ArrayList<String> details = new ArrayList<>();
            // Summary rows are added only when visited returns false; the detail row further down
            // is built for every entity.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(entity.getPersonnel(), callerPersonnel))) {
                String callerPerson;
                // The summary name is "-" for an empty personnel value, the localized "Unanswered"
                // label for the unanswered bucket, and otherwise the text before the last hyphen.
                if (StringUtils.isEmpty(entity.getPersonnel())) {
                    callerPerson = "-";
                } else if (entity.getPersonnel().contains("0Unanswered")) {
                    callerPerson = resourceBundle.getString("Unanswered");
                } else {
                    // Cuts at the last hyphen, so "North-East-7" becomes "North-East".
                    callerPerson = entity.getPersonnel().substring(0, entity.getPersonnel().lastIndexOf("-"));
                }
                record.add(callerPerson);
                record.add(entity.getOverallExternalLegCount().toString());
                // For the unanswered bucket the answered count is shown as "0" in the external,
                // internal and total blocks, whatever the entity holds.
                record.add(!entity.getPersonnel().contains("0Unanswered") ? entity.getOverallExternalAnsweredCount().toString() : "0");
                record.add(entity.getOverallExternalShortDurationCount().toString());
                record.add(entity.getOverallExternalFaultCount().toString());
                // Null durations and averages print "0"; averages are truncated to whole units
                // before formatting.
                record.add(Objects.nonNull(entity.getOverallExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getOverallExternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
                record.add(Objects.nonNull(entity.getOverallExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) entity.getOverallExternalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
                record.add(entity.getOverallInternalLegCount().toString());
                record.add(!entity.getPersonnel().contains("0Unanswered") ? entity.getOverallInternalAnsweredCount().toString() : "0");
                record.add(entity.getOverallInternalShortDurationCount().toString());
                record.add(entity.getOverallInternalFaultCount().toString());
                record.add(Objects.nonNull(entity.getOverallInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getOverallInternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
                record.add(Objects.nonNull(entity.getOverallInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) entity.getOverallInternalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
                record.add(entity.getOverallTotalLegCount().toString());
                record.add(!entity.getPersonnel().contains("0Unanswered") ? entity.getOverallTotalAnsweredCount().toString() : "0");
                record.add(entity.getOverallTotalShortDurationCount().toString());
                record.add(entity.getOverallTotalFaultCount().toString());
                record.add(Objects.nonNull(entity.getOverallTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getOverallTotalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
                record.add(Objects.nonNull(entity.getOverallTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) entity.getOverallTotalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
                data.add(record);

                Map<String, String> valueList = new HashMap<>();
                // The unanswered bucket gets "-1" for both the text and the value of its redirect
                // target.
                valueList.put("text", entity.getPersonnel().contains("0Unanswered") ? "-1" : entity.getDepartmentName());
                valueList.put("value", entity.getPersonnel().contains("0Unanswered") ? "-1" : entity.getDepartmentId().toString());
                Map<String, Object> jsonValues = new HashMap<>();
                jsonValues.put("department", valueList);
                actionValues.add(jsonValues);

            }

            counter++;

            // The first matching case labels the row: a missing hunt group, the "DIGER" bucket,
            // outgoing calls, incoming calls outside a hunt group, and otherwise the hunt group
            // name.
            if (Objects.isNull(entity.getHuntGroup())) {
                details.add("-");
            } else if (entity.getHuntGroup().equals("DIGER")) {
                // The count in brackets is distinctCount minus (row - 1), or minus 4 when no row
                // is given; distinctCount 10 with row 5 gives "Other (6)", the same as a missing
                // row.
                details.add(resourceBundle.getString("Other") +
                        " (" + (entity.getDistinctCount().intValue() - (Objects.nonNull(reportRequest.getRow()) ? reportRequest.getRow().intValue() - 1 : 4)) + ")");
            } else if (entity.getHuntType().equals("0OUTGOING")) {
                details.add(resourceBundle.getString("Outgoing"));
            } else if (entity.getHuntType().equals("1NON-HUNT-GROUP")) {
                details.add(resourceBundle.getString("Excluding_hunt_group_incoming"));
            } else {
                details.add(entity.getHuntGroup());
            }

            details.add(entity.getExternalLegCount().toString());
            details.add(!entity.getPersonnel().contains("0Unanswered") ? entity.getExternalAnsweredCount().toString() : "0");
            details.add(entity.getExternalShortDurationCount().toString());
            details.add(entity.getExternalFaultCount().toString());
            details.add(Objects.nonNull(entity.getExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getExternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
            details.add(Objects.nonNull(entity.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) entity.getExternalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
            details.add(entity.getInternalLegCount().toString());
            details.add(!entity.getPersonnel().contains("0Unanswered") ? entity.getInternalAnsweredCount().toString() : "0");
            details.add(entity.getInternalShortDurationCount().toString());
            details.add(entity.getInternalFaultCount().toString());
            details.add(Objects.nonNull(entity.getInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getInternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
            details.add(Objects.nonNull(entity.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) entity.getInternalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
            details.add(entity.getTotalLegCount().toString());
            details.add(!entity.getPersonnel().contains("0Unanswered") ? entity.getTotalAnsweredCount().toString() : "0");
            details.add(entity.getTotalShortDurationCount().toString());
            details.add(entity.getTotalFaultCount().toString());
            details.add(Objects.nonNull(entity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getTotalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
            details.add(Objects.nonNull(entity.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) entity.getTotalAverageDuration().doubleValue()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");

            // A change of personnel closes the previous group: its "Other" row is appended last,
            // the list goes into rowDetail and a fresh list is started.
            if (!temp.equals("") && !entity.getPersonnel().equals(temp)) {
                if (!CollectionUtils.isEmpty(otherRow)) {
                    list.add(otherRow);
                    otherRow = new ArrayList<>();
                }
                rowDetail.add(list);
                list = new ArrayList<>();
            }

            // Rebuilds the same "Other (n)" label and compares it with the first cell to recognise
            // the row held back in otherRow.
            if (details.get(0).equals(resourceBundle.getString("Other") +
                    " (" + (entity.getDistinctCount().intValue() - (Objects.nonNull(reportRequest.getRow()) ? reportRequest.getRow().intValue() - 1 : 4)) + ")")) {
                otherRow = new ArrayList<>(details);
            } else {
                list.add(details);
            }

            // Updated after the group check, so the comparison above always sees the previous
            // entity's value.
            temp = entity.getPersonnel();

            // On the last entity the open group is closed the same way; with no entities the loop
            // never runs and rowDetail stays empty.
            if (huntCalleeEntityList.size() == counter) {
                if (!CollectionUtils.isEmpty(otherRow)) {
                    list.add(otherRow);
                    otherRow = new ArrayList<>();
                }

                rowDetail.add(list);
            }

        }
        ArrayList<Boolean> visibility = new ArrayList<>();

        // A header equal to "-" is always hidden; every other column takes the flag stored under
        // its index in the visibility map.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.valueOf(Boolean.parseBoolean(columnVisibility.get("" + i).toString())));
            }
        }
        // A single redirect action on column 0, with per-row values taken from actionValues by row
        // index.
        actionRouteDetail.setTarget("call-listing-all-call-list-details");
        actionRouteDetail.setColumn(0);
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setValues(actionValues);
        actions.add(actionRouteDetail);
        reportResponse.setReportTitle(resourceBundle.getString("Hunt_callee_department_list"));
        reportResponse.setData(data);
        reportResponse.setHeaders(headers);
        reportResponse.setActions(actions);
        reportResponse.setDraw(0);
        reportResponse.setReportId("hunt-callee-list-department");
        // Keeps the name column fixed when the grid scrolls.
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setFixedColumnsRight(0);
        reportResponse.setNumberOfDigitsAfterFloatPoint(reportRequest.getDigitsAfterFloatPoint());
        reportResponse.setVisibility(visibility);
        // Row details are left out only when row is explicitly 0; they are sent when row is null
        // or non-zero.
        if ((Objects.nonNull(reportRequest.getRow()) && reportRequest.getRow().intValue() != 0) || Objects.isNull(reportRequest.getRow()))
            reportResponse.setRowDetail(new ArrayList<>(rowDetail));
        // The " | " suffix lets the start and end dates be shown as one range.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(reportRequest.getDateStart(), new Locale(reportOwner.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(reportRequest.getDateEnd(), new Locale(reportOwner.getLocale())));
        return reportResponse;
    }

    /**
     * Maps column index to export cell format using the 19-column layout; column 0, the name, has
     * no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest reportRequest) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        // Columns 1-4, 7-10 and 13-16 are the counts of the three blocks and are always exported
        // as integers.
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
        // Only the duration and average columns (5, 6, 11, 12, 17, 18) depend on the duration
        // type: 2 gives FLOAT, 3 gives DURATION_SEC_TO_HH_MM_SS, and any other value gives
        // INTEGER.
        if (Objects.nonNull(reportRequest.getDurationType())) {
            if (reportRequest.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            } else if (reportRequest.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(11, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(12, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            // A null duration type is handled like an unrecognised one, so the duration columns
            // are exported as integers.
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        }
        return excelFormat;
    }

    /**
     * Constructor injection; all four fields are set here and read by getCallList.
     */
    public HuntCalleeDepartmentListService(final IHuntCalleeDepartmentListRepository huntCalleeDepartmentListRepository,
                                           final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility,
                                           final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntCalleeDepartmentListRepository = huntCalleeDepartmentListRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }
}
