/*
 * Builds a hunt group callee report in which each hunt group yields one summary row of external,
 * internal and total call figures plus a nested list of detail rows, one per callee person, and
 * maps its columns to spreadsheet cell formats. getCallList first resolves localized headers and
 * per-user column visibility. It then takes grand totals and the record count from the
 * repository's total query, and fetches the row list only when the requested length is nonzero.
 * While walking the rows it fills missing hunt ids, emits a summary row and a redirect action
 * value for each hunt group the report utility has not yet seen, and collects detail rows until
 * the hunt group changes. Both methods rely on the same 20-column layout: label, site and
 * department, then six figures each for external, internal and total calls.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleePersonGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleePersonGroupService;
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
 * Spring service whose four collaborators are injected through the generated constructor; all
 * working lists live inside getCallList rather than in fields, so no row state carries over
 * between requests.
 */
@Service
@AllArgsConstructor
public class HuntCalleePersonGroupService implements IHuntCalleePersonGroupService {

    /**
     * Source of the totals and count (getTotal), the per-person rows (getCallList) and hunt id
     * lookups by group name (getHuntId).
     */
    private IHuntCalleePersonGroupRepository huntCalleePersonGroupRepository;

    /**
     * Supplies the saved column visibility for a user and report id, and a default visibility
     * object sized to a given header count.
     */
    private IReportOptionsService reportOptionsService;

    /**
     * Builds and adjusts the localized header names whose order fixes the column order used by
     * data rows, grand totals and visibility.
     */
    private HeaderUtility headerUtility;

    /**
     * Its visited check decides which entities open a summary row; rearrangeName gives the first
     * cell of summary rows when passed true and the person cell of detail rows when passed false.
     */
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Returns one page of the report: counts and grand totals always, and rows, row details,
     * headers and actions only when the request asks for a nonzero length. The request supplies
     * paging (top, length, row), the duration unit and decimal digits, and the user's locale picks
     * the message bundle used for every label.
     */
    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {
        ReportResponse result = new ReportResponse();
        // Passed unchanged to every visited call, so whatever the helper keeps in it lasts for the
        // whole row loop and decides which entities start a new summary row.
        ArrayList<String> personnel = new ArrayList<>();
        // Runs before the repository calls and the length check, which all read the same request
        // object.
        ReportHelper.setLengthWithTopParameter(request);
        // GET USERS LANGUAGE
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // GET ALL POSSIBLE HEADERS
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_GROUP_PERSON, bundle, request.getDurationType());

        // CHECK IF HEADERS NEED TO BE CLOSE WITH DEFAULT COMPANY
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-callee-group-person");

        // Keys are column indices as strings ("0", "1", ...), the form used both when defaults are
        // adjusted and when visibility is read back.
        JSONObject columnVisibility;
        // GET COLUMNS WANTS TO SHOW OR NOT
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-callee-group-person");
            // A saved visibility whose key count differs from the header count is rejected by
            // throwing, which sends it down the same default path as any failure of the lookup
            // itself.
            if (columnVisibility.length() != headers.size())
                throw new Exception();

        } catch (Exception e) {
            // Defaults are built for the current header count; the loop then hides every column
            // whose header text contains one of the twelve localized external or internal labels,
            // leaving the other columns as the defaults set them.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // HIDE EXTERNAL AND INTERNAL COLUMNS BY DEFAULT
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains(bundle.getString("External_call_count")) || headers.get(i).contains(bundle.getString("External_answered_call_count")) || headers.get(i).contains(bundle.getString("External_short_duration_count")) || headers.get(i).contains(bundle.getString("External_fault_counts")) || headers.get(i).contains(bundle.getString("External_call_duration")) || headers.get(i).contains(bundle.getString("External_avg_duration")) || headers.get(i).contains(bundle.getString("Internal_call_count")) || headers.get(i).contains(bundle.getString("Internal_answered_call_count")) || headers.get(i).contains(bundle.getString("Internal_short_duration_count")) || headers.get(i).contains(bundle.getString("Internal_fault_counts")) || headers.get(i).contains(bundle.getString("Internal_call_duration")) || headers.get(i).contains(bundle.getString("Internal_avg_duration"))) {
                        // Matching is by contains, so a header that merely includes one of these
                        // labels is hidden as well.
                        columnVisibility.put(String.valueOf(i), false);
                }
            }

        }

        // One query gives both the matching record count and the grand totals, so both stay
        // available even when no rows are fetched below.
        CountsOfHuntGroupReport counts = huntCalleePersonGroupRepository.getTotal(request);
        // SET RECORD FILTERED NUMBER FOR PAGINATION
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(),request.getTop());
        // SET GRAND TOTALS
        ArrayList<String> grandTotals;

        // Twenty cells in the order used everywhere: 0 label, 1 blank site cell, 2-5 external
        // counts, 6-7 external duration and average, 8-11 internal counts, 12-13 internal
        // durations, 14-17 total counts, 18-19 total durations. Averages are truncated to whole
        // units before formatting, e.g. 12.9 becomes 12, and a null average shows as "0".
        grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                "",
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

        // Grand totals are sent only when no top limit is set; a request with top gets null
        // instead.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // Filtered and total counts are given the same value, as no separate unfiltered count is
        // taken.
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A length of zero asks only for counts and totals; returning here skips the row query and
        // leaves data, headers, visibility and actions unset on the response.
        if (request.getLength() == 0) {
            return result;
        }

        // GET CALL LIST
        List<HuntCalleeEntity> huntCalleeEntityList = huntCalleePersonGroupRepository.getCallList(request);

        // Holds one hunt text/value map per summary row, added in the same step as the row, so
        // entry i belongs to data row i.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();


        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Detail rows of the hunt group currently being read; moved into rowDetail when the group
        // changes or the list ends.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        // One list of detail rows per run of consecutive entities sharing a hunt group, in the
        // order the groups are met.
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // Holds the group's "Other" detail row aside so it is appended after the named rows of
        // that group, whatever position it arrived in.
        ArrayList<String> others = new ArrayList<>();
        // Hunt group of the previous entity; empty before the first one, so the first entity never
        // closes a group.
        String p = "";
        // Counts processed entities to spot the last one, where the open group must be flushed.
        int count = 0;
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {

            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // Done before the summary row and action value read getHuntId, so an entity without an
            // id still gets one from the name lookup.
            controlHuntId(huntCalleeEntity);

            // Only entities that visited reports as unseen produce a summary row and action value;
            // the others add just a detail row.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getHuntGroup(), personnel))) {

                entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true));

                // Keeps the text after the last comma when the name contains ", ": "Sales,
                // Support" becomes " Support" with its leading space, "Sales,Support" stays whole,
                // and an empty name becomes "-".
                String deptName = StringUtils.isEmpty(huntCalleeEntity.getHuntDepartmentName()) ? "-" : huntCalleeEntity.getHuntDepartmentName().contains(", ") ? (huntCalleeEntity.getHuntDepartmentName()).substring((huntCalleeEntity.getHuntDepartmentName()).lastIndexOf(",") + 1) : huntCalleeEntity.getHuntDepartmentName();

                // An empty site gives just "-" and drops the department; otherwise the cell reads
                // like "HQ -  Support".
                entity.add(StringUtils.isEmpty(huntCalleeEntity.getHuntSiteName()) ? "-" : huntCalleeEntity.getHuntSiteName() + " - " + deptName);

                // Overall figures are read from this entity and laid out in the grand totals
                // order, so indices 2 to 19 line up with the headers and Excel formats.
                entity.add(huntCalleeEntity.getOverallExternalLegCount().toString()); //external leg count
                entity.add(huntCalleeEntity.getOverallExternalAnsweredCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                // Average durations are cast to long before formatting, dropping any fraction.
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalAnsweredCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

                entity.add(huntCalleeEntity.getOverallTotalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalAnsweredCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

                data.add(entity);

                Map<String, String> value = new HashMap<>();
                value.put("text", huntCalleeEntity.getHuntGroup());
                // The value is the hunt id as text, or null when the id is still missing after
                // controlHuntId.
                value.put("value", Objects.nonNull(huntCalleeEntity.getHuntId()) ? huntCalleeEntity.getHuntId().toString() : null);

                Map<String, Object> values = new HashMap<>();
                values.put("hunt", value);

                actionValues.add(values);
            }
            // Counted for every entity, summary or not, so it equals the list size exactly on the
            // last one.
            count++;
            // A null personnel gives "-", while an empty one reaches the branch below and also
            // gives "-".
            if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
                detail.add("-");
            } else if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow()-1 : 4)) + ")");
            } else {

                String personnelName;
                if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                    personnelName = "-";
                } else if (huntCalleeEntity.getPersonnel().contains("!Unanswered")) {
                    personnelName = bundle.getString("Unanswered");
                } else {
                    personnelName = huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false);
                }
                detail.add(personnelName);
            }

            // Same department rule as the summary row, applied to the person's own department.
            String deptName = StringUtils.isEmpty(huntCalleeEntity.getDepartmentName()) ? "-" : huntCalleeEntity.getDepartmentName().contains(", ") ? (huntCalleeEntity.getDepartmentName()).substring((huntCalleeEntity.getDepartmentName()).lastIndexOf(",") + 1) : huntCalleeEntity.getDepartmentName();

            // A site value of "0" is shown as "-", like an empty one.
            detail.add(StringUtils.isEmpty(huntCalleeEntity.getSiteName()) || huntCalleeEntity.getSiteName().equals("0") ? "-" : huntCalleeEntity.getSiteName() + " - " + deptName);

            // Detail figures that are null are shown as "0" rather than skipped, so every detail
            // row keeps its 20 cells.
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalLegCount()) ? huntCalleeEntity.getExternalLegCount().toString() : "0");
            // Answered counts are forced to "0" when personnel contains "0Unanswered"; a null
            // personnel keeps the count. The same rule holds for the internal and total answered
            // cells.
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalAnsweredCount()) && (Objects.isNull(huntCalleeEntity.getPersonnel()) || !huntCalleeEntity.getPersonnel().contains("0Unanswered")) ? huntCalleeEntity.getExternalAnsweredCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalShortDurationCount()) ? huntCalleeEntity.getExternalShortDurationCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalFaultCount()) ? huntCalleeEntity.getExternalFaultCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(huntCalleeEntity.getInternalLegCount()) ? huntCalleeEntity.getInternalLegCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalAnsweredCount()) && (Objects.isNull(huntCalleeEntity.getPersonnel()) || !huntCalleeEntity.getPersonnel().contains("0Unanswered")) ? huntCalleeEntity.getInternalAnsweredCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalShortDurationCount()) ? huntCalleeEntity.getInternalShortDurationCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalFaultCount()) ? huntCalleeEntity.getInternalFaultCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(huntCalleeEntity.getTotalLegCount()) ? huntCalleeEntity.getTotalLegCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalAnsweredCount()) && (Objects.isNull(huntCalleeEntity.getPersonnel()) || !huntCalleeEntity.getPersonnel().contains("0Unanswered")) ? huntCalleeEntity.getTotalAnsweredCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalShortDurationCount()) ? huntCalleeEntity.getTotalShortDurationCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalFaultCount()) ? huntCalleeEntity.getTotalFaultCount().toString() : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            // CLOSE THE DETAIL GROUP WHEN THE HUNT GROUP CHANGES
            if (!p.equals("") && !huntCalleeEntity.getHuntGroup().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    // Reset so the held row is not carried into the next group.
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();

            }

            // Recognises the "Other" row by rebuilding its label from the same distinct count and
            // row values; a later such row in the same group replaces an earlier one.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow()-1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            // Updated after the check so the comparison above always uses the previous entity's
            // group.
            p = huntCalleeEntity.getHuntGroup();

            // Flushes the open group on the last entity; with an empty list the loop never runs
            // and rowDetail stays empty.
            if (huntCalleeEntityList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }


        // BUILD COLUMN VISIBILITY
        ArrayList<Boolean> visibility = new ArrayList<>();


        // Headers equal to "-" are always hidden; every other column takes the boolean stored
        // under its index.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
                continue;
            }
            visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
        }

        // A single redirect action on column 0 carries all value maps, one per summary row.
        routeDetail.setTarget("call-listing-all-call-group-details");
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);

        actions.add(routeDetail);

        // Set Report Title
        result.setReportTitle(bundle.getString("Hunt_callee_person_group"));

        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        // Draw is always 0 for this response.
        result.setDraw(0);
        // Same report id as used for the header and visibility lookups above.
        result.setReportId("hunt-callee-group-person");
        // Keeps the first column, holding the group name, fixed at the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Row details are attached unless row is exactly 0; the condition amounts to row being
        // null or nonzero.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(new ArrayList<>(rowDetail));

        // " | " is appended so the start and end dates display as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(),new Locale(user.getLocale()))+" | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Treats a null or zero hunt id as missing and overwrites it on the entity itself with the id
     * found by hunt group name; an existing nonzero id is kept.
     */
    private void controlHuntId(HuntCalleeEntity huntCalleeEntity) {
        // FILL MISSING HUNT ID BY HUNT GROUP NAME
        if (Objects.isNull(huntCalleeEntity.getHuntId()) || huntCalleeEntity.getHuntId() == 0) {
            huntCalleeEntity.setHuntId(huntCalleePersonGroupRepository.getHuntId(huntCalleeEntity.getHuntGroup()));
        }
    }

    /**
     * Maps column indices of the 20-column layout to Excel cell formats: 2-5, 8-11 and 14-17 are
     * counts, while 6-7, 12-13 and 18-19 are durations and averages. Columns 0 and 1 get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();

        // COUNT COLUMNS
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

        // DURATION COLUMNS
        if (Objects.nonNull(request.getDurationType())) {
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
                excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());

            }

        } else {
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
