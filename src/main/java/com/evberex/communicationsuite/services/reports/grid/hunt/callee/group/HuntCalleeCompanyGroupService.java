/*
 * Builds a grid report of hunt groups and the personnel called within them for one user's request,
 * and tells the spreadsheet export how to format its columns. getCallList first settles headers
 * and column visibility, then asks the repository for aggregate counts that fill the grand-total
 * row and record totals, and stops there when the requested length is zero. Otherwise it walks the
 * repository's row list, adding a summary row the first time each hunt group appears and a list of
 * personnel detail rows per run of rows sharing a group, with the "Other" row moved to the end of
 * its group. getExcelColumnFormat maps the same 19-column layout to integer, float or duration
 * cell formats chosen by the request's duration type.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeCompanyGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeCompanyGroupService;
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

@Service
public class HuntCalleeCompanyGroupService implements IHuntCalleeCompanyGroupService {

    /**
     * Collaborators are set once by the constructor and only read afterwards; getCallList uses all
     * four.
     */
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;
    private IReportOptionsService reportOptionsService;
    private IHuntCalleeCompanyGroupRepository huntCalleeCompanyGroupRepository;

    /*Return Report To Client*/
    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {
        ReportResponse result = new ReportResponse();
        List<HuntCalleeEntity> huntCalleeEntityList;
        ArrayList<String> personnel = new ArrayList<String>();

        // Runs before anything reads the request's length, because the early return further down
        // tests getLength and this helper is handed the whole request.
        ReportHelper.setLengthWithTopParameter(request);
        // The user's locale drives every visible label: headers, the title, the "Other" and
        // "Unanswered" personnel labels and the external/internal header matching below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_GROUP_ORG, bundle, request.getDurationType());
        // The same report id string is used for the company default here, for the saved visibility
        // lookup and for setReportId, so the three must stay identical.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-callee-group-company");
        JSONObject columnVisibility = null;
        // Saved visibility is used only when it has exactly one entry per header; a size mismatch
        // is turned into an exception so that it, a null result and any lookup failure all take
        // the same default path.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-callee-group-company");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Default visibility starts from the header count, then hides every column whose
            // header contains one of the twelve localized external or internal labels, so only the
            // name and overall total columns start visible.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains(bundle.getString("External_call_count")) || headers.get(i).contains(bundle.getString("External_answered_call_count")) || headers.get(i).contains(bundle.getString("External_short_duration_count")) || headers.get(i).contains(bundle.getString("External_fault_counts")) || headers.get(i).contains(bundle.getString("External_call_duration")) || headers.get(i).contains(bundle.getString("External_avg_duration")) || headers.get(i).contains(bundle.getString("Internal_call_count")) || headers.get(i).contains(bundle.getString("Internal_answered_call_count")) || headers.get(i).contains(bundle.getString("Internal_short_duration_count")) || headers.get(i).contains(bundle.getString("Internal_fault_counts")) || headers.get(i).contains(bundle.getString("Internal_call_duration")) || headers.get(i).contains(bundle.getString("Internal_avg_duration"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // These aggregate counts feed both the grand-total row and the record counts used for
        // paging.
        CountsOfHuntGroupReport counts = huntCalleeCompanyGroupRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // The order must match the summary rows built below: a label, then six external values,
        // six internal, six total, each group as leg, answered, short-duration and fault counts,
        // duration and average. Averages are truncated to a whole long before formatting, so 12.9
        // becomes 12, and a null average prints "0".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                counts.getExternalLegCount().toString(),
                counts.getExternalAnsweredCount().toString(),
                counts.getExternalShortDurationCount().toString(),
                counts.getExternalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getExternalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getExternalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0",
                counts.getInternalLegCount().toString(),
                counts.getInternalAnsweredCount().toString(),
                counts.getInternalShortDurationCount().toString(),
                counts.getInternalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getInternalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0",
                counts.getTotalLegCount().toString(),
                counts.getTotalAnsweredCount().toString(),
                counts.getTotalShortDurationCount().toString(),
                counts.getTotalFaultCount().toString(),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getTotalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getTotalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0"));

        // Grand totals are returned only when no top limit is set; with a top limit they are null.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // With a length of zero the response carries only record counts and possibly grand totals;
        // no headers, data, visibility or dates are set.
        if(request.getLength().intValue() == 0){
            return result;
        }

        // Rows of one hunt group must be adjacent in this list, because detail grouping below
        // starts a new group whenever the hunt group name changes.
        huntCalleeEntityList = huntCalleeCompanyGroupRepository.getCallList(request);

        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        // One redirect action is shared by all summary rows; its values list is filled in step
        // with the data rows.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // detailList gathers the detail rows of the current hunt group, rowDetail collects one
        // such list per group, and others holds the group's "Other" row until the group closes.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        ArrayList<String> entity;
        ArrayList<String> detail;
        // Previous row's hunt group name; the empty string means no row has been seen yet, so the
        // first row never closes a group.
        String p = "";
        // Counts every row, summarised or not, so the last row can be recognised and close the
        // final group.
        int count = 0;

        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            entity = new ArrayList<>();
            detail = new ArrayList<>();

            // A summary row is added only for a positive hunt id and when visited reports the
            // group name as unseen in personnel; personnel is written nowhere else in this method,
            // so that call alone decides repeats.
            if (Objects.nonNull(huntCalleeEntity.getHuntId()) && huntCalleeEntity.getHuntId()>0 &&
                    Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getHuntGroup(), personnel))) {

                entity.add(huntCalleeEntity.getHuntGroup()); // hunt name
                // Summary columns come from the group-level "overall" fields, in the same order as
                // the grand totals and headers.
                entity.add(huntCalleeEntity.getOverallExternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalAnsweredCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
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

                // Each action value pairs the group's display name with its id, so actionValues
                // stays index-aligned with data, since both are added in this branch only.
                Map<String, String> value = new HashMap<>();
                value.put("text", huntCalleeEntity.getHuntGroup());
                value.put("value", huntCalleeEntity.getHuntId().toString());

                Map<String, Object> values2 = new HashMap<>();
                values2.put("hunt", value);

                actionValues.add(values2);
            }
            // Every row, including those that added no summary, still produces a detail row below.
            count++;

            if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
                detail.add("-"); // personnel name
            } else if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                // The "DIGER" row is labelled "Other (n)" with n = distinct count minus (row − 1),
                // or minus 4 when row is null; for a distinct count of 12 and row 5 that gives 12
                // − 4 = 8, "Other (8)", the same as when row is null.
                detail.add(bundle.getString("Other") + " (" +(huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")"); // personnel name
            } else {
                String personnelName;
                // Empty names print "-"; names containing "0Unanswered" print the localized
                // Unanswered label.
                if(StringUtils.isEmpty(huntCalleeEntity.getPersonnel())){
                    personnelName = "-"; // personnel name
                }else if(huntCalleeEntity.getPersonnel().contains("0Unanswered")){
                    personnelName = bundle.getString("Unanswered");
                }else{
                    // Drops everything from the last hyphen on, so "Agent-101" is shown as
                    // "Agent".
                    personnelName = huntCalleeEntity.getPersonnel().substring(0,huntCalleeEntity.getPersonnel().lastIndexOf("-"));
                }
                detail.add(personnelName); // personnel name

            }

            detail.add(huntCalleeEntity.getExternalLegCount().toString() );
            // Unanswered rows always show 0 answered calls; the same rule applies to the internal
            // and total answered columns.
            detail.add((Objects.isNull(huntCalleeEntity.getPersonnel()) || !huntCalleeEntity.getPersonnel().contains("0Unanswered")) ? huntCalleeEntity.getExternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getExternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getExternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add((Objects.isNull(huntCalleeEntity.getPersonnel()) || !huntCalleeEntity.getPersonnel().contains("0Unanswered")) ? huntCalleeEntity.getInternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getInternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getInternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(huntCalleeEntity.getTotalLegCount().toString());
            detail.add((Objects.isNull(huntCalleeEntity.getPersonnel()) || !huntCalleeEntity.getPersonnel().contains("0Unanswered")) ? huntCalleeEntity.getTotalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getTotalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getTotalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            // When the hunt group changes, the previous group is closed: its pending "Other" row
            // is appended last and its detail list is pushed, giving one rowDetail entry per run
            // of same-group rows.
            if (!p.equals("") && !huntCalleeEntity.getHuntGroup().equals(p)) {
                if (!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The "Other" label is rebuilt with the same formula to recognise the aggregated row;
            // it is held back so it lands after the named personnel, and a later match in the same
            // group replaces it.
            if (detail.get(0).equals(bundle.getString("Other") + " (" +(huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")")){
                others = new ArrayList(detail);
            }else {
                detailList.add(detail);
            }

            p = huntCalleeEntity.getHuntGroup();

            // The last row closes the final group; an empty row list leaves rowDetail empty.
            if (huntCalleeEntityList.size() == count){
                if (!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }

        // One visibility flag per header, keyed in columnVisibility by the index as a string ("0",
        // "1", ...); headers that are just "-" are always hidden.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for(int i = 0; i < headers.size(); i++)
        {
            if(headers.get(i).equals("-"))
            {
                visibility.add(false);
            }
            else visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        /*Actions*/
        routeDetail.setTarget("call-listing-all-call-group-details");
        // The redirect is bound to column 0, the hunt group name, and reads its values in data-row
        // order.
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Hunt_callee_company_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);

        result.setDraw(0);
        result.setReportId("hunt-callee-group-company");
        // Keeps the hunt group name column pinned on the left while the eighteen value columns
        // scroll.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);

        // Row details are attached when row is null or non-zero; only an explicit row of 0 omits
        // them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())){
            result.setRowDetail(new ArrayList<>(rowDetail));
        }

        // The " | " suffix lets the start and end dates be shown side by side as a range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new java.util.Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new java.util.Locale(user.getLocale())));
        return result;
    }

    /**
     * Keys are zero-based column indices of the report layout; column 0, the hunt group name, has
     * no entry. The count columns 1–4, 7–10 and 13–16 are always integers, while the duration and
     * average columns 5, 6, 11, 12, 17 and 18 depend on the duration type.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();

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

        if (Objects.nonNull(request.getDurationType()))
        {
            // Duration type 2 gives float cells, 3 gives seconds shown as hh:mm:ss, and any other
            // value gives integers.
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            }
            else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(11, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(12, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }
            else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        }
        else
        {
            // A null duration type gets the same integer formats as an unrecognised one.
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
     * All four dependencies come in through this single constructor, which Spring uses to build
     * the service.
     */
    public HuntCalleeCompanyGroupService(final HeaderUtility headerUtility,
                                         final HuntGroupReportUtil huntGroupReportUtil,
                                         final IReportOptionsService reportOptionsService,
                                         final IHuntCalleeCompanyGroupRepository huntCalleeCompanyGroupRepository) {
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
        this.reportOptionsService = reportOptionsService;
        this.huntCalleeCompanyGroupRepository = huntCalleeCompanyGroupRepository;
    }
}
