/*
 * Builds the company-level hunt callee list report: one summary row per personnel value with
 * external, internal and total call figures, a group of per-hunt-group detail rows under each
 * summary row, grand totals, column visibility and a redirect action on the first column.
 * getCallList reads a totals record and a row list from the repository for the same request,
 * formats durations through DateTimeUtility by the request's duration type, and fills a
 * ReportResponse. getExcelColumnFormat gives export cell formats for the same column order: a
 * label, then external, internal and total blocks of six values each. Detail grouping relies on
 * the repository returning all rows of one personnel value next to each other.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeCompanyListRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.list.IHuntCalleeCompanyListService;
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
 * Spring service whose collaborators all arrive through the constructor and are only assigned
 * there.
 */
@Service
public class HuntCalleeCompanyListService implements IHuntCalleeCompanyListService {

    /**
     * Supplies both the totals record and the row list, each read from the same
     * CallListReportRequest.
     */
    private IHuntCalleeCompanyListRepository huntCalleeCompanyListRepository;
    /**
     * Gives the user's saved column visibility for this report id, or a default map sized to the
     * header count.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    public HuntCalleeCompanyListService(final IHuntCalleeCompanyListRepository huntCalleeCompanyListRepository,
                                        final IReportOptionsService reportOptionsService,
                                        final HeaderUtility headerUtility,
                                        final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntCalleeCompanyListRepository = huntCalleeCompanyListRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }

    @Override
    public ReportResponse getCallList(final CallListReportRequest callListReportRequest, final User user) {
        ReportResponse resultList = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();

        // Runs before anything reads the request's length, top or row values below.
        ReportHelper.setLengthWithTopParameter(callListReportRequest);

        // The bundle supplies headers and labels, and also the text used to find the columns that
        // are hidden by default, so all three follow the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_LIST_ORG, bundle, callListReportRequest.getDurationType());
        // The report id "hunt-callee-list-company" is used for header defaults, saved visibility
        // and the response's reportId; these strings must match for saved settings to apply.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-callee-list-company");

        JSONObject columns;

        // A saved setting is used only if it has one entry per header; a mismatch is thrown on
        // purpose so it takes the same default path as a failed lookup.
        try {
            columns = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-callee-list-company");
            if (columns.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columns = reportOptionsService.getDefaultVisibility(headers.size());
            // In the default, every header that contains one of the twelve localized external or
            // internal labels is hidden, so the label and total columns keep the default
            // visibility.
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
                    columns.put(String.valueOf(i), false);

            }
        }

        // Totals for the whole filter, not just the current page.
        CountsOfHuntGroupReport entity = huntCalleeCompanyListRepository.getTotal(callListReportRequest);
        // The record count comes from the row count combined with the request's top value, and is
        // used for both filtered and total counts.
        Long totals = ReportHelper.delegateSizeOfReports(entity.getRCount(), callListReportRequest.getTop());
        // Order is the localized label, then leg count, answered, short duration, fault, duration
        // and average for external, internal and total. Averages are doubles cut toward zero
        // before formatting (12.9 gives 12), and a null average becomes "0".
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Overall_total"),
                        entity.getExternalLegCount().toString(), entity.getExternalAnsweredCount().toString(), entity.getExternalShortDurationCount().toString(), entity.getExternalFaultCount().toString(),
                        DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getExternalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()),
                        Objects.nonNull(entity.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) entity.getExternalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0",
                        entity.getInternalLegCount().toString(), entity.getInternalAnsweredCount().toString(), entity.getInternalShortDurationCount().toString(), entity.getInternalFaultCount().toString(),
                        DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getInternalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()),
                        Objects.nonNull(entity.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) entity.getInternalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0",
                        entity.getTotalLegCount().toString(), entity.getTotalAnsweredCount().toString(), entity.getTotalShortDurationCount().toString(), entity.getTotalFaultCount().toString(),
                        DateTimeUtility.setDurationOfReports(Long.valueOf(entity.getTotalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()),
                        Objects.nonNull(entity.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) entity.getTotalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0"));
        // Grand totals are sent only when no top limit is set.
        resultList.setGrandTotals(callListReportRequest.getTop() == null ? grandTotals : null);

        resultList.setRecordsFiltered(totals);
        resultList.setRecordsTotal(totals);

        // A zero length means only the counts are wanted, so the row query is skipped.
        if (callListReportRequest.getLength() == 0) return resultList;

        List<HuntCalleeEntity> hunts = huntCalleeCompanyListRepository.getCallList(callListReportRequest);

        // One entry per summary row, in the same order as mdata, so the redirect action can find a
        // row's company by index.
        ArrayList<Map<String, Object>> callArgumentList = new ArrayList<>();

        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();

        ArrayList<ActionRouteDetail> mActions = new ArrayList<>();
        ArrayList<ArrayList<String>> mdata = new ArrayList<>();
        // Detail rows of the personnel group being built; each finished group becomes one element
        // of rowDetails.
        ArrayList<ArrayList<String>> rowDetailsList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetails = new ArrayList<>();
        String personnelName;
        // Personnel value of the previous entity; empty before the first one, which keeps the
        // first row from closing a group.
        String holdType = "";
        // Holds the current group's "Other" detail row aside so it can be appended after the named
        // rows when the group closes.
        ArrayList<String> messages = new ArrayList<>();
        // Counts every processed entity, not only summary rows, so comparing it to hunts.size()
        // finds the last entity.
        int i = 0;

        // Each entity gives one detail row; the first entity of a personnel value also gives the
        // summary row and its company action value.
        for (HuntCalleeEntity hunt : hunts) {
            ArrayList<String> row = new ArrayList<>();
            ArrayList<String> rowDetail = new ArrayList<>();

            // A summary row is built only when the visited helper reports this personnel value as
            // not yet seen in the personnel list.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(hunt.getPersonnel(), personnel))) {
                if (StringUtils.isEmpty(hunt.getPersonnel()))
                    personnelName = "-";
                else if (hunt.getPersonnel().contains("0Unanswered")) {
                    // Personnel values containing "0Unanswered" stand for unanswered calls and get
                    // a localized label instead of a name.
                    personnelName = bundle.getString("Unanswered");
                } else
                    personnelName = hunt.getPersonnel().substring(0, hunt.getPersonnel().lastIndexOf("-"));
                row.add(personnelName);
                row.add(hunt.getOverallExternalLegCount().toString());
                // Unanswered rows always show 0 answered, whatever the entity holds; the internal,
                // total and detail answered columns follow the same rule.
                row.add(!hunt.getPersonnel().contains("0Unanswered") ? hunt.getOverallExternalAnsweredCount().toString() : "0");
                row.add(hunt.getOverallExternalShortDurationCount().toString());
                row.add(hunt.getOverallExternalFaultCount().toString());
                // A null duration shows as "0"; otherwise its string form is parsed to a Long and
                // formatted by the request's duration type and decimal digits.
                row.add(Objects.nonNull(hunt.getOverallExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(hunt.getOverallExternalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                // The average is a double cut toward zero before formatting, for example 7.6
                // becomes 7.
                row.add(Objects.nonNull(hunt.getOverallExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) hunt.getOverallExternalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                row.add(hunt.getOverallInternalLegCount().toString());
                row.add(!hunt.getPersonnel().contains("0Unanswered") ? hunt.getOverallInternalAnsweredCount().toString() : "0");
                row.add(hunt.getOverallInternalShortDurationCount().toString());
                row.add(hunt.getOverallInternalFaultCount().toString());
                row.add(Objects.nonNull(hunt.getOverallInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(hunt.getOverallInternalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                row.add(Objects.nonNull(hunt.getOverallInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) hunt.getOverallInternalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                row.add(hunt.getOverallTotalLegCount().toString());
                row.add(!hunt.getPersonnel().contains("0Unanswered") ? hunt.getOverallTotalAnsweredCount().toString() : "0");
                row.add(hunt.getOverallTotalShortDurationCount().toString());
                row.add(hunt.getOverallTotalFaultCount().toString());
                row.add(Objects.nonNull(hunt.getOverallTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(hunt.getOverallTotalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                row.add(Objects.nonNull(hunt.getOverallTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) hunt.getOverallTotalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                mdata.add(row);
                // The unanswered row gets "-1" as both text and value, since it has no company;
                // other rows carry the company name and id.
                Map<String, String> company = new HashMap<>();
                company.put("text", hunt.getPersonnel().contains("0Unanswered") ? "-1" : hunt.getCompanyName());
                company.put("value", hunt.getPersonnel().contains("0Unanswered") ? "-1" : hunt.getCompanyId().toString());
                Map<String, Object> mValue = new HashMap<>();
                mValue.put("company", company);
                callArgumentList.add(mValue);
            }

            // Counted before the group logic so that the last-entity check below sees the final
            // count.
            i++;
            // The label is picked in this order: null hunt group "-", then "DIGER" as "Other (N)",
            // then the outgoing and non-hunt-group types, otherwise the group name. N is
            // distinctCount minus (row - 1), or minus 4 when row is null: distinctCount 12 with
            // row 5 gives "Other (8)".
            if (Objects.isNull(hunt.getHuntGroup())) {
                rowDetail.add("-");
            } else if (hunt.getHuntGroup().equals("DIGER")) {
                // Aggregated remainder beyond the requested number of detail rows
                rowDetail.add(bundle.getString("Other") + " (" + (hunt.getDistinctCount() - (Objects.nonNull(callListReportRequest.getRow()) ? callListReportRequest.getRow() - 1 : 4)) + ")");
            } else if (hunt.getHuntType().equals("0OUTGOING")) {
                // The hunt type is checked only when the hunt group is neither null nor "DIGER".
                rowDetail.add(bundle.getString("Outgoing"));
            } else if (hunt.getHuntType().equals("1NON-HUNT-GROUP")) {
                rowDetail.add(bundle.getString("Excluding_hunt_group_incoming"));
            } else {
                rowDetail.add(hunt.getHuntGroup());
            }
            // Detail columns follow the summary layout but use the per-hunt-group values instead
            // of the overall ones.
            rowDetail.add(hunt.getExternalLegCount().toString());
            rowDetail.add(!hunt.getPersonnel().contains("0Unanswered") ? hunt.getExternalAnsweredCount().toString() : "0");
            rowDetail.add(hunt.getExternalShortDurationCount().toString());
            rowDetail.add(hunt.getExternalFaultCount().toString());
            rowDetail.add(Objects.nonNull(hunt.getExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(hunt.getExternalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
            rowDetail.add(Objects.nonNull(hunt.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) hunt.getExternalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
            rowDetail.add(hunt.getInternalLegCount().toString());
            rowDetail.add(!hunt.getPersonnel().contains("0Unanswered") ? hunt.getInternalAnsweredCount().toString() : "0");
            rowDetail.add(hunt.getInternalShortDurationCount().toString());
            rowDetail.add(hunt.getInternalFaultCount().toString());
            rowDetail.add(Objects.nonNull(hunt.getInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(hunt.getInternalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
            rowDetail.add(Objects.nonNull(hunt.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) hunt.getInternalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
            rowDetail.add(hunt.getTotalLegCount().toString());
            rowDetail.add(!hunt.getPersonnel().contains("0Unanswered") ? hunt.getTotalAnsweredCount().toString() : "0");
            rowDetail.add(hunt.getTotalShortDurationCount().toString());
            rowDetail.add(hunt.getTotalFaultCount().toString());
            rowDetail.add(Objects.nonNull(hunt.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(hunt.getTotalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");
            rowDetail.add(Objects.nonNull(hunt.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (double) hunt.getTotalAverageDuration()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");

            // A change of personnel value closes the previous group: its pending "Other" row goes
            // last, then the group is added to rowDetails and a new one starts.
            if (!holdType.equals("")) {
                if (!hunt.getPersonnel().equals(holdType)) {
                    if (!CollectionUtils.isEmpty(messages)) {
                        rowDetailsList.add(messages);
                        messages = new ArrayList<>();
                    }
                    rowDetails.add(rowDetailsList);
                    rowDetailsList = new ArrayList<>();
                }
            }

            // An "Other" row is recognized by building the same label again and comparing it to
            // the first cell; it is held in messages instead of being added, and a later one in
            // the same group replaces it.
            if (rowDetail.get(0).equals((bundle.getString("Other") + " (" + (hunt.getDistinctCount() - (Objects.nonNull(callListReportRequest.getRow()) ? callListReportRequest.getRow() - 1 : 4)) + ")")))
                messages = new ArrayList<>(rowDetail);
            else
                rowDetailsList.add(rowDetail);

            // Recorded after the boundary check so the next entity is compared with this one.
            holdType = hunt.getPersonnel();

            // The last entity closes the final group the same way a personnel change does; with no
            // entities rowDetails stays empty.
            if (hunts.size() == i) {
                if (!CollectionUtils.isEmpty(messages)) {
                    rowDetailsList.add(messages);
                    messages = new ArrayList<>();
                }
                rowDetails.add(rowDetailsList);
            }
        }

        ArrayList<Boolean> visibility = new ArrayList<>();

        // One flag per header: headers that are exactly "-" are always hidden, the rest read the
        // column map by index key such as "0" or "5".
        for (int k = 0; k < headers.size(); k++) {
            if (headers.get(k).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columns.get("" + k).toString()));
        }

        // Clicking column 0 of a summary row redirects to the all-call list details with that
        // row's company entry from callArgumentList.
        actionRouteDetail.setTarget("call-listing-all-call-list-details");
        actionRouteDetail.setColumn(0);
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setValues(callArgumentList);
        mActions.add(actionRouteDetail);

        resultList.setReportTitle(bundle.getString("Hunt_callee_company_list"));
        resultList.setData(mdata);
        resultList.setHeaders(headers);
        resultList.setActions(mActions);
        resultList.setDraw(0);
        resultList.setReportId("hunt-callee-list-company");
        // Keeps the name column fixed on the left while the count columns scroll.
        resultList.setFixedColumnsLeft(1);
        resultList.setFixedColumnsRight(0);
        resultList.setNumberOfDigitsAfterFloatPoint(callListReportRequest.getDigitsAfterFloatPoint());
        resultList.setVisibility(visibility);

        // Detail rows are left out only when row is exactly 0; a null or non-zero row includes
        // them.
        if ((Objects.nonNull(callListReportRequest.getRow()) && callListReportRequest.getRow() != 0) || Objects.isNull(callListReportRequest.getRow()))
            resultList.setRowDetail(new ArrayList<>(rowDetails));

        // The " | " suffix makes the start and end dates read as one range when shown together.
        resultList.setStartDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateStart(), new Locale(user.getLocale()))
                + " | ");
        resultList.setEndDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateEnd(), new Locale(user.getLocale())));
        return resultList;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest) {

        // Keys are column indexes in the row layout; column 0, the label, gets no format entry.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        // Indexes 1-4, 7-10 and 13-16 are the leg, answered, short duration and fault counts of
        // each block, always integers.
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


        // The duration and average columns 5, 6, 11, 12, 17 and 18 follow the duration type: 2
        // gives FLOAT, 3 gives DURATION_SEC_TO_HH_MM_SS, any other value gives INTEGER.
        if (Objects.nonNull(callListReportRequest.getDurationType())) {
            if (callListReportRequest.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());

            } else if (callListReportRequest.getDurationType().equals(3)) {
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
            // With no duration type, the duration columns use the same INTEGER format as an
            // unmatched type.
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        }

        return excelFormat;
    }

}
