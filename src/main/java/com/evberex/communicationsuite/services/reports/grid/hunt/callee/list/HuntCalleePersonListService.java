/*
 * Builds the per-person hunt-group callee grid report and, separately, the cell formats used when
 * it is exported to a spreadsheet. getCallList reads the stored column visibility, falling back to
 * defaults when it is missing or does not match the headers. It then reads the summary counts for
 * the grand-total row and record counts. It stops there when the requested length is zero;
 * otherwise it loads the rows and turns them into summary rows, per-person detail lists and click
 * actions. It relies on the rows for one person arriving next to each other, since a person's
 * detail list is closed when the personnel key changes. getExcelColumnFormat assigns export
 * formats to the same twenty column positions the grid rows use.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleePersonListRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.list.IHuntCalleePersonListService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose four collaborators are supplied through the Lombok-generated all-arguments
 * constructor; it keeps no per-request state in fields, so every list and map below is local to a
 * call.
 */
@Service
@AllArgsConstructor
public class HuntCalleePersonListService implements IHuntCalleePersonListService {

    private IHuntCalleePersonListRepository huntCalleePersonListRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Produces a ReportResponse in three stages: visibility and headers, totals from getTotal,
     * then rows from getCallList. Each row has 20 cells: name, site-department, then six external,
     * six internal and six total figures (leg count, answered, short duration, fault, duration,
     * average duration). Both the grand-total list and each detail list follow this same column
     * order.
     */
    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {
        ReportResponse result = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();
        // Runs before the request is read anywhere else, so the length check and both repository
        // calls see the request as this helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);
        // Every label below, including the header texts matched in the visibility fallback, comes
        // from this bundle for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_LIST_PERSON, bundle, request.getDurationType());
        // The report id used here must match the one given to getColumnVisibility and setReportId,
        // or saved preferences would not line up with these headers.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-callee-list-person");
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-callee-list-person");
            // Throwing routes a size mismatch into the same fallback as a failed lookup; e.g.
            // preferences saved for 18 columns against 20 headers are thrown away. A null result
            // also lands in the catch, through the NullPointerException from length().
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Fall back to defaults, hiding the external and internal breakdown columns
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // Matching uses contains on the localized text, so any header that includes one of
            // these labels is hidden by default; the other columns keep what getDefaultVisibility
            // returned.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains(bundle.getString("External_call_count")) || headers.get(i).contains(bundle.getString("External_answered_call_count"))
                        || headers.get(i).contains(bundle.getString("External_short_duration_count"))
                        || headers.get(i).contains(bundle.getString("External_fault_counts"))
                        || headers.get(i).contains(bundle.getString("External_call_duration"))
                        || headers.get(i).contains(bundle.getString("External_avg_duration"))
                        || headers.get(i).contains(bundle.getString("Internal_call_count"))
                        || headers.get(i).contains(bundle.getString("Internal_answered_call_count"))
                        || headers.get(i).contains(bundle.getString("Internal_short_duration_count"))
                        || headers.get(i).contains(bundle.getString("Internal_fault_counts"))
                        || headers.get(i).contains(bundle.getString("Internal_call_duration"))
                        || headers.get(i).contains(bundle.getString("Internal_avg_duration"))
                ) {
                    // Keys are the column index as a string ("0", "1", ...), the same form the
                    // visibility loop at the end reads back.
                    columnVisibility.put(String.valueOf(i), false);
                }

            }
        }


        // Summary counts are fetched before any row data so the total and grand totals are
        // available even when no rows are requested.
        CountsOfHuntGroupReport counts = huntCalleePersonListRepository.getTotal(request);

        // The record count is derived from the raw count and the top limit and then used for both
        // recordsFiltered and recordsTotal.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

        // The second cell is blank because the site-department column has no grand total. Duration
        // sums go through toString and Long.valueOf, so they must be whole numbers. Averages are
        // truncated toward zero before formatting, e.g. 12.9 becomes 12, and a null average shows
        // "0".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"), "",
                counts.getExternalLegCount().toString(),
                counts.getExternalAnsweredCount().toString(),
                counts.getExternalShortDurationCount().toString(),
                counts.getExternalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",
                counts.getInternalLegCount().toString(),
                counts.getInternalAnsweredCount().toString(),
                counts.getInternalShortDurationCount().toString(),
                counts.getInternalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",
                counts.getTotalLegCount().toString(),
                counts.getTotalAnsweredCount().toString(),
                counts.getTotalShortDurationCount().toString(),
                counts.getTotalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"));

        // Grand totals are returned only when no top limit is set; with a top limit the field is
        // null.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero length returns only the counts and grand totals; headers, data, visibility and
        // the title are never set on this path, and the row query is skipped.
        if (request.getLength() == 0) {
            return result;
        }

        List<HuntCalleeEntity> huntCalleeEntityList = huntCalleePersonListRepository.getCallList(request);

        // actionValues gets one entry per summary row, in the same order as data, so the redirect
        // on column 0 can be matched to the clicked row by position.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        // rowDetail holds one detail list per person, appended in the order people first appear.
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // others holds back the "Other" detail row of the current person until that person's list
        // is closed.
        ArrayList<String> others = new ArrayList<>();
        // An empty string marks "no previous row yet", so the first row never closes a detail
        // list.
        String previousPersonnel = "";
        // count tracks rows processed so the last one can be recognised and the final person's
        // list flushed.
        int count = 0;
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Only the first row for a personnel key produces a summary row; later rows for the
            // same key add only detail. The personnel list is not touched anywhere else in this
            // method.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getPersonnel(), personnel))) {
                String personnelName;
                if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                    // Empty or null personnel is shown as "-".
                    personnelName = "-";
                } else if (huntCalleeEntity.getPersonnel().contains("0Unanswered")) {
                    // Rows whose personnel contains the "0Unanswered" marker are the unanswered
                    // bucket and get the localized label instead of a name.
                    personnelName = bundle.getString("Unanswered");
                } else {
                    personnelName = huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false);
                }
                entity.add(personnelName);

                // When the department contains ", " only the text after the last comma is kept,
                // leading space included; e.g. "A, B, C" gives " C".
                String deptName = StringUtils.isEmpty(huntCalleeEntity.getDepartmentName()) ? "-" :
                        huntCalleeEntity.getDepartmentName().contains(", ") ? huntCalleeEntity.getDepartmentName().substring(huntCalleeEntity.getDepartmentName().lastIndexOf(",") + 1) : huntCalleeEntity.getDepartmentName();
                // The site is shown with the department only when it is non-empty and not "0";
                // otherwise the whole cell is "-".
                entity.add(!StringUtils.isEmpty(huntCalleeEntity.getSiteName()) && !huntCalleeEntity.getSiteName().equals("0") ? huntCalleeEntity.getSiteName() + " - " + deptName : "-");

                entity.add(huntCalleeEntity.getOverallExternalLegCount().toString());
                // For the unanswered bucket every answered count is forced to "0", here and in the
                // matching internal, total and detail cells.
                entity.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getOverallExternalAnsweredCount().toString() : "0");
                entity.add(huntCalleeEntity.getOverallExternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalFaultCount().toString());
                // Null durations and averages show "0" rather than a formatted value; averages are
                // truncated to whole units first.
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getOverallInternalAnsweredCount().toString() : "0");
                entity.add(huntCalleeEntity.getOverallInternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(huntCalleeEntity.getOverallTotalLegCount().toString());
                entity.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getOverallTotalAnsweredCount().toString() : "0");
                entity.add(huntCalleeEntity.getOverallTotalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                // The summary row is added only in this first-occurrence branch, so data has one
                // row per person.
                data.add(entity);

                // The action text is "-1" for the unanswered bucket. Otherwise, when the key
                // contains "-", everything from its last "-" is dropped, e.g. "abc-7" gives "abc";
                // if not, the key is used whole.
                Map<String, String> value = new HashMap<>();
                value.put("text",
                        huntCalleeEntity.getPersonnel().contains("0Unanswered") ? "-1" : Objects.nonNull(huntCalleeEntity.getPersonnel())
                                && huntCalleeEntity.getPersonnel().contains("-") ? huntCalleeEntity.getPersonnel().substring(0, huntCalleeEntity.getPersonnel().lastIndexOf("-")) : Objects.nonNull(huntCalleeEntity.getPersonnel()) ? huntCalleeEntity.getPersonnel() : ""
                );
                // The action value is the user id, or "-1" for the unanswered bucket, matching the
                // text sentinel above.
                value.put("value",
                        huntCalleeEntity.getPersonnel().contains("0Unanswered") ? "-1" : huntCalleeEntity.getUserId().toString()
                );
                Map<String, Object> values = new HashMap<>();
                values.put("user", value);
                actionValues.add(values);
            }
            // Incremented for every row, not just summary rows, so it can be compared with the
            // list size to detect the last row.
            count++;
            // The first detail cell names the hunt group; a null group is shown as "-".
            if (Objects.isNull(huntCalleeEntity.getHuntGroup())) {
                detail.add("-");
            } else {
                if (huntCalleeEntity.getHuntGroup().equals("DIGER")) {
                    // The "DIGER" group is the overflow bucket. Its label counts the groups not
                    // shown, as distinctCount minus (row - 1), or minus 4 when row is null; e.g.
                    // distinctCount 12 and row 5 give "Other (8)".
                    detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")");
                } else {
                    // Hunt-type markers pick fixed labels for outgoing and for incoming outside
                    // hunt groups; any other type shows the hunt group name.
                    if (huntCalleeEntity.getHuntType().equals("0OUTGOING")) {
                        detail.add(bundle.getString("Outgoing"));
                    } else {
                        if (huntCalleeEntity.getHuntType().equals("1NON-HUNT-GROUP")) {
                            detail.add(bundle.getString("Excluding_hunt_group_incoming"));
                        } else {
                            detail.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true));
                        }

                    }

                }
            }
            // Same last-comma trimming and "-" fallback as the summary row, applied to the hunt
            // group's own department and site.
            String deptName = StringUtils.isEmpty(huntCalleeEntity.getHuntDepartmentName()) ? "-" :
                    huntCalleeEntity.getHuntDepartmentName().contains(", ") ? huntCalleeEntity.getHuntDepartmentName().substring(huntCalleeEntity.getHuntDepartmentName().lastIndexOf(",") + 1) : huntCalleeEntity.getHuntDepartmentName();

            detail.add(!StringUtils.isEmpty(huntCalleeEntity.getHuntSiteName()) && !huntCalleeEntity.getHuntSiteName().equals("0") ? huntCalleeEntity.getHuntSiteName() + " - " + deptName : "-");
            // Detail figures use the per-group fields, while the summary row used the Overall
            // fields, so a person's summary and their detail lines come from different counters on
            // the same entity.
            detail.add(huntCalleeEntity.getExternalLegCount().toString());
            detail.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getExternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getExternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getExternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getInternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getInternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getInternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(huntCalleeEntity.getTotalLegCount().toString());
            detail.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getTotalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getTotalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getTotalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            // When the personnel key changes, the previous person's detail list is closed: the
            // held "Other" row is appended last, then the list goes into rowDetail. E.g. for rows
            // A, A, B, A's list is closed when the first B row arrives.
            if (!previousPersonnel.equals("") && !huntCalleeEntity.getPersonnel().equals(previousPersonnel)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }

                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The "Other" row is held back so it ends up last in the person's detail list
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            // Stored after the change check so the next row is compared with this one.
            previousPersonnel = huntCalleeEntity.getPersonnel();
            // At the last row the current person's list is flushed, with its held "Other" row,
            // since no later key change will trigger it. An empty row list never reaches this,
            // leaving rowDetail empty.
            if (huntCalleeEntityList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Visibility is built per header position. A header of exactly "-" is always hidden; the
        // rest read their flag from columnVisibility by index string, so columnVisibility must
        // have a key for every index.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // One redirect action on column 0 carries all the per-row values collected above.
        routeDetail.setTarget("call-listing-all-call-list-details");
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Hunt_callee_person_list"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-callee-list-person");
        // Only the first column, the person name, is frozen on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Row details are attached unless row is explicitly 0; a null row counts as attached.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date ends with " | " so the start and end dates read as a range when they are
        // shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Maps export column index to a format code. The count columns are always INTEGER; the six
     * duration and average columns (6, 7, 12, 13, 18, 19) depend on the duration type. Columns 0
     * and 1 are left out of the map.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        // Indices 2-5, 8-11 and 14-17 are the leg, answered, short-duration and fault counts of
        // the external, internal and total blocks.
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            // Duration type 2 gives FLOAT cells for the duration columns.
            if (request.getDurationType().equals(2)) {
                excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(7, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(13, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(19, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(7, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(12, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(13, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(19, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                // Any other duration type falls back to INTEGER, the same as when no duration type
                // is given.
                excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            // A null duration type is handled separately so equals is never called on null.
            excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
        }
        return excelFormat;
    }

}
