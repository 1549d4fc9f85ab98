/*
 * Builds the site-level hunt callee list report and its export column formats. getCallList reads
 * localized headers and saved column visibility, pulls a totals record and a page of rows from the
 * repository, and turns them into string rows. Those rows are main rows, per-personnel detail
 * sub-rows, a grand-totals row and one redirect action value per main row, keyed by site. Main,
 * detail and grand-totals rows share one 19-column layout: a label, then six external, six
 * internal and six combined values, each block ordered as leg count, answered, short duration,
 * fault, duration and average duration. getExcelColumnFormat assigns export cell formats to those
 * same column indexes. The four collaborators arrive through the constructor and are the only
 * state the service keeps.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeSiteListRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.list.IHuntCalleeSiteListService;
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
public class HuntCalleeSiteListService implements IHuntCalleeSiteListService {
    /**
     * Supplies both the totals record and the page of entity rows; getCallList queries it with the
     * same request object.
     */
    private IHuntCalleeSiteListRepository huntCalleeSiteListRepository;
    /**
     * Source of the user's saved per-column visibility for this report id, and of the default
     * visibility used when the saved one cannot be used.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    /**
     * Decides whether a personnel value already has a main row, using the personnel list that
     * getCallList owns for the duration of one call.
     */
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Builds one page of the report in a fixed order: headers and visibility, then totals and
     * grand totals, then, unless the requested length is 0, the rows. In the rows step each new
     * personnel value yields a main row and an action value, and every entity yields a detail
     * sub-row grouped under its personnel.
     */
    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {
        ReportResponse result = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();
        // Runs before anything reads the request, so the length check and both repository queries
        // below see the request as this helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);
        // Every localized label used below (headers, grand-total label, personnel and hunt-group
        // names) comes from this bundle, chosen by the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_LIST_ORG,bundle, request.getDurationType());
        // The id "hunt-callee-list-site" is used here, for the saved visibility lookup and as the
        // result's report id; the three must match for saved settings to apply.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,user.getUserId(),"hunt-callee-list-site");
        JSONObject columnVisibility;
        // Saved visibility is kept only when it has exactly one entry per header. A mismatch is
        // turned into an exception on purpose, so it and any lookup failure take the same fallback
        // path.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(),"hunt-callee-list-site");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // The fallback starts from default visibility and then hides every column whose header
            // contains one of the twelve external or internal labels, leaving the label and
            // combined-total columns as shown. Keys are column indexes as strings, e.g. "7".
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains(bundle.getString("External_call_count")) ||
                        headers.get(i).contains(bundle.getString("External_answered_call_count")) ||
                        headers.get(i).contains(bundle.getString("External_short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("External_fault_counts")) ||
                        headers.get(i).contains(bundle.getString("External_call_duration")) ||
                        headers.get(i).contains(bundle.getString("External_avg_duration")) ||
                        headers.get(i).contains(bundle.getString("Internal_call_count")) ||
                        headers.get(i).contains(bundle.getString("Internal_answered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Internal_short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Internal_fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Internal_call_duration")) ||
                        headers.get(i).contains(bundle.getString("Internal_avg_duration")))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }
        CountsOfHuntGroupReport counts = huntCalleeSiteListRepository.getTotal(request);
        // The derived count goes into both recordsFiltered and recordsTotal, so paging sees no
        // difference between filtered and total counts.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Averages are truncated to a whole long before formatting; for example 12.8 becomes 12. A
        // null average prints "0", while a null count or duration here would fail on toString.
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
                Objects.nonNull(counts.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getTotalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0"
        ));
        // Grand totals are sent only when no top limit is requested.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        // A zero length returns only counts and grand totals, without the rows query.
        if (request.getLength() == 0)
            return result;
        List<HuntCalleeEntity> huntCalleeEntityList = huntCalleeSiteListRepository.getCallList(request);
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // Holds back the "Other" detail row so it is appended after the other detail rows of its
        // group; it holds at most one row at a time.
        ArrayList<String> others = new ArrayList<>();
        // An empty string means no personnel group has started yet, so the first entity never
        // triggers a group flush.
        String previousPersonnel = "";
        // Counts every entity, not just main rows, so it equals the list size exactly at the last
        // entity and triggers the final flush.
        int count = 0;
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Only an exact FALSE result adds a main row and an action value, so each personnel
            // value gets one main row at its first appearance.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getPersonnel(), personnel))) {
                String personnelName;
                // Empty personnel shows "-", unanswered shows the localized label, otherwise the
                // text before the last hyphen is kept; e.g. "ops-desk-7" becomes "ops-desk".
                if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel()))
                    personnelName = "-";
                else if (huntCalleeEntity.getPersonnel().contains("0Unanswered"))
                    personnelName = bundle.getString("Unanswered");
                else
                    personnelName = huntCalleeEntity.getPersonnel().substring(0, huntCalleeEntity.getPersonnel().lastIndexOf("-"));
                entity.add(personnelName);
                entity.add(huntCalleeEntity.getOverallExternalLegCount().toString());
                // Unanswered personnel always report 0 answered, regardless of the stored value;
                // the same holds for the internal and total answered columns.
                entity.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getOverallExternalAnsweredCount().toString() : "0");
                entity.add(huntCalleeEntity.getOverallExternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallExternalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallExternalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getOverallInternalAnsweredCount().toString() : "0");
                entity.add(huntCalleeEntity.getOverallInternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallInternalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                entity.add(huntCalleeEntity.getOverallTotalLegCount().toString());
                entity.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getOverallTotalAnsweredCount().toString() : "0");
                entity.add(huntCalleeEntity.getOverallTotalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallTotalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalAverageDuration())? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallTotalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                data.add(entity);
                // Action values are added in the same order as data rows, so index i describes
                // main row i. The unanswered row gets "-1" for both the site text and the site
                // value.
                Map<String, String> value = new HashMap<>();
                value.put("text", huntCalleeEntity.getPersonnel().contains("0Unanswered") ? "-1" : huntCalleeEntity.getSiteName());
                value.put("value", huntCalleeEntity.getPersonnel().contains("0Unanswered") ? "-1" : huntCalleeEntity.getSiteId().toString());
                Map<String, Object> values = new HashMap<>();
                values.put("site", value);
                actionValues.add(values);
            }
            count++;
            // Picks the detail label in order: null group "-", the "DIGER" group as "Other (n)",
            // the two hunt types by localized label, otherwise the group name itself.
            if (Objects.isNull(huntCalleeEntity.getHuntGroup()))
                detail.add("-");
            else if (huntCalleeEntity.getHuntGroup().equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")");
            else if (huntCalleeEntity.getHuntType().equals("0OUTGOING"))
                detail.add(bundle.getString("Outgoing"));
            else if (huntCalleeEntity.getHuntType().equals("1NON-HUNT-GROUP"))
                detail.add(bundle.getString("Excluding_hunt_group_incoming"));
            else
                detail.add(huntCalleeEntity.getHuntGroup());
            // Detail columns follow the main row's order, but use per-group values instead of the
            // overall ones.
            detail.add(huntCalleeEntity.getExternalLegCount().toString());
            detail.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getExternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getExternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getExternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getExternalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getExternalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getInternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getInternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getInternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getInternalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            detail.add(huntCalleeEntity.getTotalLegCount().toString());
            detail.add(!huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity.getTotalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getTotalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getTotalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getTotalDuration().toString()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getTotalAverageDuration().doubleValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            // A personnel change closes the previous group: its held "Other" row goes last, then
            // the group's list is added to rowDetail. Groups are runs of equal consecutive
            // personnel values, so rowDetail lines up with the data rows only if each personnel's
            // rows arrive contiguously.
            if (!previousPersonnel.equals("") && !huntCalleeEntity.getPersonnel().equals(previousPersonnel)) {
                if(!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Rebuilds the "Other (n)" label with the same formula to recognize that row; any
            // detail whose label equals it is held back instead of listed.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);
            previousPersonnel = huntCalleeEntity.getPersonnel();
            // The last entity closes the final group the same way; an empty list never reaches
            // here, leaving rowDetail empty.
            if (huntCalleeEntityList.size() == count) {
                if(!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Headers that are exactly "-" are always hidden; every other column takes the stored flag
        // for its index string.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        // Clicking column 0 of a main row redirects to the call-listing details report, passing
        // that row's site entry from actionValues.
        routeDetail.setTarget("call-listing-all-call-list-details");
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        result.setReportTitle(bundle.getString("Hunt_callee_site_list"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-callee-list-site");
        // Only the label column stays fixed while scrolling.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Detail rows are omitted only when row is exactly 0; a null row still sends them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || (Objects.isNull(request.getRow())))
            result.setRowDetail(new ArrayList<>(rowDetail));
        // The " | " suffix lets the start and end dates read as one range when shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Maps export column indexes to cell formats using the row layout built by getCallList.
     * Columns 1 to 4, 7 to 10 and 13 to 16 hold counts and are always integers. Column 0, the name
     * label, gets no entry.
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
        // Duration columns 5, 6, 11, 12, 17 and 18 follow the duration type: 2 gives FLOAT, 3
        // gives seconds shown as HH:MM:SS, and any other value gives INTEGER.
        if (Objects.nonNull(request.getDurationType())){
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
            else{
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        }
        else{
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
     * All four collaborators come in through this single constructor and are stored once; none is
     * replaced afterwards.
     */
    public HuntCalleeSiteListService(final IHuntCalleeSiteListRepository huntCalleeSiteListRepository,
                                     final IReportOptionsService reportOptionsService,
                                     final HeaderUtility headerUtility,
                                     final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntCalleeSiteListRepository = huntCalleeSiteListRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }
}
