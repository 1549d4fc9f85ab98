/*
 * Builds a localized, paged hunt-group call report with one summary row per hunt group and
 * expandable per-personnel detail rows. Column headers and saved column visibility are resolved
 * first, then repository totals fill the grand-total row and record counts. Unless the requested
 * length is zero, the call-list rows are read in order. A summary row is emitted for each group
 * that huntGroupReportUtil.visited reports as unseen. Every row also becomes a detail line, and
 * consecutive rows sharing a hunt group are collected into one detail list.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCompanyGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCompanyGroupService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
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

import static com.evberex.communicationsuite.utilities.DateTimeUtility.setDurationOfReports;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.delegateSizeOfReports;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.getLocalizedDateTime;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.setLengthWithTopParameter;
import static java.lang.Boolean.FALSE;

/**
 * Spring service whose four collaborators are injected through the Lombok-generated all-arguments
 * constructor.
 */
@Service
@AllArgsConstructor
public class HuntExternalCallerCompanyGroupService implements IHuntExternalCallerCompanyGroupService {

    /**
     * Supplies both the totals (getTotal) and the grouped rows (getCallList) from the same request
     * object.
     */
    private IHuntExternalCallerCompanyGroupRepository huntExternalCallerCompanyGroupRepository;

    private IReportOptionsService reportOptionsService;

    private HeaderUtility headerUtility;

    private HuntGroupReportUtil huntGroupReportUtil;


    /**
     * The result is the same response object at every exit, so an early return still carries
     * totals and record counts.
     */
    @Override
    public ReportResponse getCallList(final CallListReportRequest callListReportRequest, final User user) {
        ReportResponse response = new ReportResponse();
        // Passed to visited for every entity; this method never adds to it itself.
        ArrayList<String> personnel = new ArrayList<String>();
        // Runs before any count or row query, so those queries see the request as adjusted for the
        // top parameter.
        setLengthWithTopParameter(callListReportRequest);
        ResourceBundle properties = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_EXTERNAL_CALLER_GROUP_ORG, properties, callListReportRequest.getDurationType());
        // The same report id string is used for header defaults, saved visibility and the
        // response, so it must stay identical in all three places.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-external-caller-group-company");
        JSONObject columnVisibilities;
        try {
            columnVisibilities = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-external-caller-group-company");
            // A stored visibility map whose size differs from the header count is treated like a
            // failed lookup, which drops into the default branch below.
            if (columnVisibilities.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibilities = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                // In the default layout, every header containing "%" is hidden, so the ratio
                // columns start out invisible.
                if (headers.get(i).contains("%")) {
                    columnVisibilities.put(String.valueOf(i), false);
                }
            }
        }
        CountsOfHuntGroupReport counts = huntExternalCallerCompanyGroupRepository.getTotal(callListReportRequest);
        // This one value is reported as both filtered and total record count.
        Long huntExternalCallerCompanyGroupCount = delegateSizeOfReports(counts.getRCount(), callListReportRequest.getTop());
        // The grand-total values follow the same column order as each summary row built in the
        // loop. Ratios are fractions scaled by 100, so 0.256 becomes "25.6" before formatting to
        // the requested digits and appending "%". A null ratio yields a bare "0" with no percent
        // sign.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                properties.getString("Overall_total"),
                counts.getInternalLegCount().toString(),
                counts.getAnsweredCount().toString(),
                Objects.nonNull(counts.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100), callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0",
                counts.getUnansweredCount().toString(),
                Objects.nonNull(counts.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100), callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0",
                setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()), callListReportRequest.getDurationType(),  callListReportRequest.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getAverageDuration()) ? setDurationOfReports((long) counts.getAverageDuration().doubleValue(), callListReportRequest.getDurationType(),  callListReportRequest.getDigitsAfterFloatPoint()) : "0"
        ));
        // Grand totals are sent only when no top limit is set, because totals over all rows would
        // not match a truncated list.
        response.setGrandTotals(callListReportRequest.getTop() == null ? grandTotals : null);
        response.setRecordsFiltered(huntExternalCallerCompanyGroupCount);
        response.setRecordsTotal(huntExternalCallerCompanyGroupCount);
        // A zero length returns headers-free counts without running the row query.
        if (callListReportRequest.getLength() == 0) {
            return response;
        }

        List<HuntCalleeEntity> huntCalleeEntityList = huntExternalCallerCompanyGroupRepository.getCallList(callListReportRequest);

        /**
         * declare data structures to hold table data and row details.
         */
        Map<String, ArrayList<String>> exMap = new HashMap<String, ArrayList<String>>();
        ArrayList<String> otherGroups = new ArrayList<String>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();
        //Keeping track of previous hunt group. Initially it will be "".
        String prevHuntGroup = "";
        // Counts processed entities so the last one can be recognised and its group flushed. An
        // empty list adds nothing to data or rowDetail.
        int index = 0;
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            ArrayList<String> entry = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            if (FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getHuntGroup(), personnel))) {
                // The summary row's name column. It is kept fixed on the left by
                // setFixedColumnsLeft(1) below.
                entry.add(huntGroupReportUtil.rearrangeName(callListReportRequest, huntCalleeEntity, true));

                entry.add(huntCalleeEntity.getOverallInternalLegCount().toString());

                entry.add(huntCalleeEntity.getOverallAnsweredCount().toString());

                entry.add(Objects.nonNull(huntCalleeEntity.getOverallAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getOverallAnsweredRatio().toString()) * 100), callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0");

                entry.add(huntCalleeEntity.getOverallUnansweredCount().toString());

                entry.add(Objects.nonNull(huntCalleeEntity.getOverallUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getOverallUnansweredRatio().toString()) * 100),callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0");

                entry.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ? setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), callListReportRequest.getDurationType(),  callListReportRequest.getDigitsAfterFloatPoint()) : "0");

                // The average is cast to long, which drops the fraction, so 12.9 becomes 12 before
                // formatting.
                entry.add(Objects.nonNull(huntCalleeEntity.getOverallAverageDuration()) ? setDurationOfReports((long) huntCalleeEntity.getOverallAverageDuration().doubleValue(), callListReportRequest.getDurationType(),  callListReportRequest.getDigitsAfterFloatPoint()) : "0");

                data.add(entry);
            }
            index++;
            if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
                detail.add("-");
            } else if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                detail.add(properties.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - ((Objects.nonNull(callListReportRequest.getRow())) ? callListReportRequest.getRow() - 1 : 4)) + ")");
            } else {
                String personnelName;
                // Empty personnel shows "-" like null personnel. The two substring markers are
                // replaced by localized labels, and any other value is shown as is.
                if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                    personnelName = "-";
                } else if (huntCalleeEntity.getPersonnel().contains("0Unanswered")) {
                    personnelName = properties.getString("Unanswered");
                } else if (huntCalleeEntity.getPersonnel().contains("Undefined_tele_number_company")) {
                    personnelName = properties.getString("Undefined_tele_number_company");
                } else {
                    personnelName = huntCalleeEntity.getPersonnel();
                }
                detail.add(personnelName);
            }

            detail.add(huntCalleeEntity.getInternalLegCount().toString());

            detail.add(huntCalleeEntity.getAnsweredCount().toString());

            detail.add(Objects.nonNull(huntCalleeEntity.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100),callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0");

            detail.add(huntCalleeEntity.getUnansweredCount().toString());

            detail.add(Objects.nonNull(huntCalleeEntity.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100), callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0");

            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(huntCalleeEntity.getAverageDuration()) ? setDurationOfReports((long) huntCalleeEntity.getAverageDuration().doubleValue(), callListReportRequest.getDurationType(),  callListReportRequest.getDigitsAfterFloatPoint()) : "0");

            

            //Checks if iterated hunt group has changed.
            if (!prevHuntGroup.equals("") && !huntCalleeEntity.getHuntGroup().equals(prevHuntGroup)) {
                // The held-back "Other" line is appended last, so it always closes its group's
                // detail list.
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula as above, so only the remainder row, or a
            // personnel name equal to that text, is held aside instead of being added in place.
            if (detail.get(0).equals(properties.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - ((Objects.nonNull(callListReportRequest.getRow())) ? callListReportRequest.getRow() - 1 : 4)) + ")")) {
                othersList = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }

            prevHuntGroup = huntCalleeEntity.getHuntGroup();
            // The last entity has no following group change, so its pending "Other" line and
            // detail list are flushed here.
            if (huntCalleeEntityList.size() == index) {
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        ArrayList<Boolean> visibilities = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            // Headers equal to "-" are always hidden, whatever the stored setting says. Other
            // columns read their flag from the JSON key equal to the column index as a string.
            if (headers.get(i).equals("-")) {
                visibilities.add(false);
            } else {
                visibilities.add(Boolean.parseBoolean(columnVisibilities.get("" + i).toString()));
            }
        }

        response.setReportTitle(properties.getString("Hunt_external_caller_company_group"));
        response.setData(data);
        response.setHeaders(headers);
        response.setActions(actions);
        response.setDraw(0);
        response.setReportId("hunt-external-caller-group-company");
        // Keeps the first column, the group name, pinned while the other columns scroll.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(0);
        response.setNumberOfDigitsAfterFloatPoint(callListReportRequest.getDigitsAfterFloatPoint());
        response.setVisibility(visibilities);


        // The detail rows are attached whenever row is null or non-zero, so a row value of 0
        // switches them off.
        if (((Objects.nonNull(callListReportRequest.getRow()) && callListReportRequest.getRow() != 0) || (Objects.isNull(callListReportRequest.getRow())))) {
            response.setRowDetail(new ArrayList<>(rowDetail));
        }
        /**
         * passing information about filter dates to response object.
         */
        response.setStartDate(getLocalizedDateTime(callListReportRequest.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(getLocalizedDateTime(callListReportRequest.getDateEnd(), new Locale(user.getLocale())));
        return response;
    }
}
