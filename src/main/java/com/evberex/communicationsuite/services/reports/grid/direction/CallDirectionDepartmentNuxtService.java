/*
 * Builds the department-level call direction grid: one summary row per department, a nested list
 * of per-direction detail rows for each department, and an overall total row, all as display
 * strings. getDepartmentCallList normalises the request, reads busy cause codes from settings,
 * loads report metadata and runs one repository query whose rows carry a dense rank per
 * department. It walks those rows once: setEntityWithTotalValues runs for each new rank,
 * setEntityDetails for every row, and setEntityGrandTotals for the first row only.
 * setAppLevelAdjustments then translates and restyles the column metadata before the response is
 * assembled. The request object is mutated along the way, and later steps read those changes.
 */
package com.evberex.communicationsuite.services.reports.grid.direction;

import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionDepartmentNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionDepartmentNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose collaborators are supplied through the Lombok-generated constructor over
 * every non-static field. No per-request state lives in fields; all working data is held in local
 * variables of getDepartmentCallList.
 */
@Service
@AllArgsConstructor
public class CallDirectionDepartmentNuxtService implements ICallDirectionDepartmentNuxtService, LoggerSupport {

    private IPropertiesService propertiesService;
    /**
     * Settings key whose values, joined with commas, are put on the request as the busy cause code
     * list.
     */
    private static final String PKEY = "BusyCauseCodes";
    private CallListUtil callListUtil;
    private ReportUtility reportUtility;
    private ICallDirectionDepartmentNuxtRepository callDirectionDepartmentNuxtRepository;

    /**
     * Returns the grid for one request. Executive mode (perPage of 0) yields an empty response.
     * Otherwise data holds the department summary rows, details holds one list of detail rows per
     * department, and meta.total is the number of distinct departments seen, not the number of
     * query rows. ResourceBundle.getString throws MissingResourceException if a label key looked
     * up here or in the row builders is absent from the messages bundle.
     */
    @Override
    public GridResponse<ReportModel> getDepartmentCallList(CallListReportNuxtRequest request, User user, boolean onlyMetaData, boolean isExport, String pageId) throws UnprocessableEntityException {

        // All labels and column titles come from the messages bundle; user.getLocale() is passed
        // as the language argument of the Locale constructor.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Summary rows, one per new dense rank, copied into the response's data list at the end.
        List<CallDirectionNuxtEntity> data = new ArrayList<>();
        // Dense ranks already passed to isVisited; together with rcount this keeps a single
        // summary row per department.
        Set<String> entities = new HashSet<>();
        // Detail rows of the department currently being read; moved into rowDetail when the rank
        // changes or the last row is reached.
        List<List<String>> detailList = new ArrayList<>();
        // Finished groups, one list of detail rows per department, in the order the ranks first
        // appear.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds back a department's "Other" row so it is appended after that department's other
        // detail rows.
        List<String> others = new ArrayList<>();
        boolean isExecutive = false;
        int rcount = 0;
        // A missing direction defaults to 0, with or without internal calls.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }
        // A page size of 0 marks executive mode. perPage is widened to Integer.MAX_VALUE on the
        // caller's request, and the method returns an empty response a few lines below. That
        // return comes after the busy codes are read, so both the request change and the settings
        // lookup still happen in executive mode.
        if (request.getPerPage() == 0) {
            request.setPerPage(Integer.MAX_VALUE);
            isExecutive = true;
        }
        // Busy cause codes are joined into one comma-separated string; values A and B give "A,B".
        // With no values configured the string becomes "-1" instead of being empty.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) busyArray = "-1";
        if (isExecutive)
            return new GridResponse<>();
        // Set before the where clause is built and before the repository query, since both receive
        // this request.
        request.setBusyArrayStr(busyArray);
        // The where clause is built here only to read its hide-call-count flag, which later hides
        // the callCount column.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Runs before the query so the repository sees the adjusted request. Separately,
        // grandTotals are left out of the response whenever top is set.
        ReportHelper.setLengthWithTopParameter(request);
        // Rows of one department are expected to be adjacent and to share a dense rank, because
        // the grouping below closes a group only when the rank differs from the previous row's
        // rank.
        List<CallDirectionNuxtEntity> callDirectionEntities = callDirectionDepartmentNuxtRepository.getDepartmentCallList(request);
        boolean isGrandAdded = false;
        // Stays null when the query returns no rows, so the response then carries no grand totals.
        ArrayList<String> grandTotals = null;
        // Dense rank of the previous row. It is empty before the first row, so no group is closed
        // before anything has been collected.
        String p = "";
        int count = 0;
        for (CallDirectionNuxtEntity c : callDirectionEntities) {
            // When isVisited reports the rank as new, one summary row is built from the department
            // totals and rcount rises; rcount becomes meta.total. Later rows of the same rank add
            // only detail rows.
            boolean visited = callListUtil.isVisited(c.getDenseRank().toString(), entities);
            if (!visited) {
                rcount++;
                setEntityWithTotalValues(request, data, c);
            }
            count++;
            // Every row gives a detail row, including the row that also produced the department
            // summary.
            List<String> detail = setEntityDetails(bundle, request, c);
            //grandTotal
            if (!isGrandAdded && (callDirectionEntities.size() != 0)) {
                grandTotals = setEntityGrandTotals(request, c, bundle);
                isGrandAdded = true;
            }
            if (!p.equals("")) {
                // On a rank change, any held "Other" row is appended after the other rows of the
                // finished group. The group is then pushed to rowDetail and a fresh list is
                // started.
                if (!c.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }
            // Rebuilds the label that setEntityDetails gives unrecognised direction codes, so the
            // "Other" row can be recognised. The number is distinctEntityCount minus (row - 1), or
            // minus 4 when row is null. With distinctEntityCount 12 and row 6 the label is "Other
            // (7)"; with row null it is "Other (8)". A later match in the same group replaces the
            // held row.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (c.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);
            // Remembered so the next row can tell whether it starts a new department.
            p = c.getDenseRank().toString();
            // The last row has no following rank change, so its group and any held "Other" row are
            // flushed here. With an empty result the loop never runs and rowDetail stays empty.
            if (callDirectionEntities.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Column metadata is translated and adjusted only after all rows are built, and before it
        // goes into the response.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);
        // details is left out only when row is exactly 0; it is kept when row is null or any other
        // value. fixLeft passes through only when it is below the number of columns.
        // digitsAfterFloatPoint defaults to 0, and grandTotals are included only when top is null.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .details(Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()) ? rowDetail : null)
                .meta(Meta.builder()
                        .type(CallDirectionNuxtEntity.class)
                        .name(bundle.getString("report_call_direction"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(CallListUtil.getCallDirectionOrgExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .value("rowDetail")
                                .build())
                        .total((long) rcount)
                        .build())
                .chart(new HashMap<>())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }

    /**
     * Builds the overall total row: a localised label followed by 23 cells, giving the same
     * 24-cell length as each detail row, ending in an empty cell. Most percentages divide by the
     * grand leg count and show "0" when that count is 0; 30 answered of 120 legs gives 25.0 to the
     * formatter, then a "%" suffix. The call count cell is "0" whenever internal calls are shown.
     * Durations pass through long casts, which drop any fractional part before formatting.
     */
    private ArrayList<String> setEntityGrandTotals(CallListReportNuxtRequest request, CallDirectionNuxtEntity c, ResourceBundle bundle) {
        return new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                request.isShowInternalCalls() ? "0" : c.getGrandCallCount().toString(),
                c.getGrandLegCount().toString(),
                c.getGrandAnsweredCall().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getGrandAnsweredCall() / c.getGrandLegCount()) * 100),
                                request.getDigitsAfterFloatPoint())
                                + "%",
                c.getGrandAnswer10Call() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((Float.valueOf(c.getGrandAnswer10Call().toString()) / c.getGrandLegCount()) * 100)
                                , request.getDigitsAfterFloatPoint())
                                + "%",
                c.getGrandUnanswered().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getGrandUnanswered() / c.getGrandLegCount()) * 100),
                                request.getDigitsAfterFloatPoint())
                                + "%",
                c.getGrandUserUnanswered().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getGrandUserUnanswered() / c.getGrandLegCount()) * 100),
                                request.getDigitsAfterFloatPoint())
                                + "%",
                DateTimeUtility.setDurationOfReports((long) (double) c.getGrandAvgUnansweredDuration(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                c.getGrandShortAnsweredCount().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getGrandShortAnsweredCount() / c.getGrandLegCount()) * 100),
                                request.getDigitsAfterFloatPoint())
                                + "%",
                c.getGrandBusyCount().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getGrandBusyCount() / c.getGrandLegCount()) * 100),
                                request.getDigitsAfterFloatPoint())
                                + "%",
                c.getGrandFaultCount().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getGrandFaultCount() / c.getGrandLegCount()) * 100),
                                request.getDigitsAfterFloatPoint())
                                + "%",
                DateTimeUtility.setDurationOfReports((long) (float) c.getGrandDuration(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(((long) (double) c.getGrandAvgDuration()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                c.getGrandTotalUniquePersonnelCount().toString(),
                DateTimeUtility.setDurationOfReports(((long) (double) c.getGrandTotalAvgDurationPerPersonnel()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(c.getGrandCost().toString(), request.getDigitsAfterFloatPoint()),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPoint(c.getGrandAvgCost().toString(), request.getDigitsAfterFloatPoint()), ""));
    }

    /**
     * Builds one detail row of 24 cells: a direction label, the call count, then 22 metric cells
     * ending with an empty cell. Both formatting branches below produce the same cell order, so
     * columns stay aligned. When showDetails is not 2, the direction text itself is used as the
     * message key.
     */
    private List<String> setEntityDetails(ResourceBundle bundle, CallListReportNuxtRequest request, CallDirectionNuxtEntity c) {
        List<String> detail = new ArrayList<>();
        // A row with no direction gets a null label, which can never equal the "Other" label the
        // caller compares against.
        if (Objects.isNull(c.getCallDirection())) {
            detail.add(null);
        } else if (request.getShowDetails() == 2) {
            String[] callDirection = c.getCallDirection().split(" ");
            switch (callDirection[0].trim()) {
                case "0":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue()));
                    break;
                case "1":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
                    break;
                case "2":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
                    break;
                case "3":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.MOBILE.getValue()));
                    break;
                case "4":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()));
                    break;
                case "5":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SERVICE.getValue()));
                    break;
                case "6":
                    detail.add(bundle.getString("Outgoing_Internal"));
                    break;
                case "7":
                    detail.add(bundle.getString("Incoming_Internal"));
                    break;
                default:
                    detail.add(bundle.getString("Other") + " (" + (c.getDistinctEntityCount() - (Objects.nonNull (request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                    break;
            }
        } else detail.add(bundle.getString(c.getCallDirection()));

        // Call count cell. It shows the raw count when internal calls are hidden and no percentage
        // mode is set. It shows the count plus its share of totalCallCount in percentage mode 1.
        // It shows "0" when internal calls are shown or for any other mode. The null check comes
        // first, so the == 1 comparison is never reached with a null mode while internal calls are
        // hidden.
        if (!request.isShowInternalCalls() && Objects.isNull(request.getShowPercentages()))
            detail.add(Objects.nonNull(c.getCallCount()) ? c.getCallCount().toString() : "0");
        else if (!request.isShowInternalCalls() && request.getShowPercentages() == 1) {
            detail.add(Objects.nonNull(c.getCallCount()) && c.getTotalCallCount() != 0 ? c.getCallCount() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getCallCount() / c.getTotalCallCount()) * 100),
                            request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
        } else detail.add("0");
        // In percentage mode each count is followed by its share of the matching department total
        // in brackets. legCount 15 with totalLegCount 60 yields "15 (" plus the formatted 25.0
        // plus "%)". A null count or a zero total gives "0" instead of dividing.
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
            detail.add(Objects.nonNull(c.getLegCount()) && c.getTotalLegCount() != 0 ?
                    c.getLegCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getLegCount() / c.getTotalLegCount()) * 100),
                            request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Objects.nonNull(c.getAnsweredCall()) && c.getTotalAnsweredCall() != 0 ? c.getAnsweredCall() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getAnsweredCall() / c.getTotalAnsweredCall()) * 100), request.getDigitsAfterFloatPoint())
                            .concat("%") + ")" : "0");
            // Ratio cells are read from the row as fractions and only scaled by 100 here; 0.4
            // becomes 40.0 before formatting.
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getAnsweredRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            // The answer-within-10 value is shown here as a duration, truncated to a long, while
            // the total row shows it as a percentage of legs.
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports((long) (double) c.getAnswer10CallSum(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUnansweredCall()) && c.getTotalUnansweredCall() != 0 ? c.getUnansweredCall() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getUnansweredCall() / c.getTotalUnansweredCall()) * 100),
                            request.getDigitsAfterFloatPoint())
                            .concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getMissedCallRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && c.getTotalUserUnansweredCall() != 0 ? c.getUserUnansweredCall() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getUserUnansweredCall() / c.getTotalUserUnansweredCall()) * 100),
                            request.getDigitsAfterFloatPoint())
                            .concat("%") + ")" : "0");
            // The share of legs left unanswered by the user is computed from the two counts rather
            // than read from the row. 3 of 12 legs gives 25.0 before formatting, and the cell is
            // "0" when either count is null or legCount is 0.
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && Objects.nonNull(c.getLegCount()) && c.getLegCount() != 0L ? Formatter.formatFloatingPointPercentage(Float.toString(c.getUserUnansweredCall() / (float) c.getLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(c.getAvgUnansweredDuration()) ?
                    DateTimeUtility.setDurationOfReports((long) (double) c.getAvgUnansweredDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getShortDurationCount()) && c.getTotalShortDurationCount() != 0 ? c.getShortDurationCount() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getShortDurationCount() / c.getTotalShortDurationCount()) * 100),
                            request.getDigitsAfterFloatPoint())
                            .concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getShortDurationRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            detail.add(Objects.nonNull(c.getBusyCount()) && c.getTotalBusyCount() != 0 ? c.getBusyCount() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getBusyCount() / c.getTotalBusyCount()) * 100),
                            request.getDigitsAfterFloatPoint())
                            .concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getBusyRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            detail.add(Objects.nonNull(c.getFaultCount()) && c.getTotalFaultCount() != 0 ? c.getFaultCount() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getFaultCount() / c.getTotalFaultCount()) * 100),
                            request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getFaultRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            // Duration arrives as numeric text and is parsed to long, both for display and for its
            // share of totalDuration. Parsing throws NumberFormatException if the text is not a
            // whole number.
            detail.add(Objects.nonNull(c.getDuration()) && c.getTotalDuration() != 0 ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf(c.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()) + " (" +
                            Formatter.formatFloatingPointPercentage(Float.toString(((float) Long.parseLong(c.getDuration()) / c.getTotalDuration()) * 100)
                                    , request.getDigitsAfterFloatPoint())
                                    .concat("%") + ")" : "0");
            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) c.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUniquePersonnelCount()) ? c.getUniquePersonnelCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports((long) (double) c.getAvgDurationPerPersonnel(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getCost()) ? Formatter.formatFloatingPoint(c.getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getAverageCost()) ? Formatter.formatFloatingPoint(c.getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            // Trailing empty cell keeps the row the same length as the grand total row.
            detail.add("");
        } else {
            // Plain mode shows counts without bracketed shares. Ratios, durations and costs are
            // formatted the same way as in percentage mode.
            detail.add(Objects.nonNull(c.getLegCount()) ? c.getLegCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAnsweredCall()) ? c.getAnsweredCall().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getAnsweredRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports((long) (double) c.getAnswer10CallSum(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUnansweredCall()) ? c.getUnansweredCall().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getMissedCallRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) ? c.getUserUnansweredCall().toString() : "0");
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && Objects.nonNull(c.getLegCount()) && c.getLegCount() != 0L ? Formatter.formatFloatingPointPercentage(Float.toString(c.getUserUnansweredCall() / (float) c.getLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) c.getAvgUnansweredDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getShortDurationCount()) ? c.getShortDurationCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getShortDurationRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            detail.add(Objects.nonNull(c.getBusyCount()) ? c.getBusyCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getBusyRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            detail.add(Objects.nonNull(c.getFaultCount()) ? c.getFaultCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString((c.getFaultRatio() * 100)), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            // Long.valueOf throws NumberFormatException here too if the duration text is not a
            // whole number.
            detail.add(Objects.nonNull(c.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(c.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) (double) c.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUniquePersonnelCount()) ? c.getUniquePersonnelCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports((long) (double) c.getAvgDurationPerPersonnel(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getCost()) ? Formatter.formatFloatingPoint(c.getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getAverageCost()) ? Formatter.formatFloatingPoint(c.getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add("");
        }
        return detail;
    }

    /**
     * Adds one summary row for a department, built from the department-wide total and sum fields
     * of the given row rather than its per-direction values.
     */
    private void setEntityWithTotalValues(CallListReportNuxtRequest request, List<CallDirectionNuxtEntity> data, CallDirectionNuxtEntity c) {
        CallDirectionNuxtEntity callDirectionEntity = new CallDirectionNuxtEntity();
        callDirectionEntity.setOrganization(c.getOrganization());
        callDirectionEntity.setOrganizationId(c.getOrganizationId());
        callDirectionEntity.setCallCount(c.getTotalCallCount());
        callDirectionEntity.setLegCount(c.getTotalLegCount());
        callDirectionEntity.setAnsweredCallCount(c.getTotalAnsweredCall());
        // Ratio sums are scaled by 100 and formatted as percentage text; 0.25 gives 25.0 before
        // formatting.
        callDirectionEntity.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumAnsweredRatio() * 100),
                request.getDigitsAfterFloatPoint()).concat("%"));
        // The summed answer-within-10 value is shown as a duration; the long cast drops any
        // fraction.
        callDirectionEntity.setAvgResponseTime(DateTimeUtility.setDurationOfReports((long) (double) c.getSumAnswer10CallSum(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
        // missedCallCount takes totalUnansweredCall and unansweredCallCount takes
        // totalUserUnansweredCall. This follows the detail rows, where unanswered comes before
        // user-unanswered.
        callDirectionEntity.setMissedCallCount(c.getTotalUnansweredCall());
        callDirectionEntity.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumMissedCallRatio() * 100),
                request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setUnansweredCallCount(c.getTotalUserUnansweredCall());
        callDirectionEntity.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumUserMissedCallRatio() * 100),
                request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setAvgUnansweredTime(Objects.nonNull(c.getTotalAvgUnansweredDuration()) ?
                DateTimeUtility.setDurationOfReports((long) (double) c.getTotalAvgUnansweredDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setShortDurationCallCount(c.getTotalShortDurationCount());
        callDirectionEntity.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumShortDurationRatio() * 100),
                request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setBusyCount(c.getTotalBusyCount());
        callDirectionEntity.setBusyRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumBusyRatio() * 100),
                request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setFaultCount(c.getTotalFaultCount());
        callDirectionEntity.setFaultRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumFaultRatio() * 100),
                request.getDigitsAfterFloatPoint()).concat("%"));
        // Total and average durations are formatted directly from the row; a null value gives "0".
        callDirectionEntity.setDuration(Objects.nonNull(c.getTotalDuration()) ?
                DateTimeUtility.setDurationOfReports(c.getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setAvgDuration(Objects.nonNull(c.getTotalAvgDuration()) ?
                DateTimeUtility.setDurationOfReports(c.getTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setUniquePersonnelCount(c.getUniquePersonnelCountByOrganization());
        callDirectionEntity.setAvgDurationPerPerson(Objects.nonNull(c.getAvgDurationPerPersonnelMain()) ?
                DateTimeUtility.setDurationOfReports((long) (double) c.getAvgDurationPerPersonnelMain(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        // Costs are formatted to the requested number of decimals and parsed back into a Double,
        // so the stored value is whatever the formatted text parses to. A null total gives 0.0,
        // and Double.valueOf throws NumberFormatException if the formatted text is not a plain
        // decimal number.
        callDirectionEntity.setCost(Double.valueOf(Objects.nonNull(c.getTotalCost()) ? Formatter.formatFloatingPoint(c.getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0"));
        callDirectionEntity.setAvgCost(Double.valueOf((Objects.nonNull(c.getTotalAvgCost()) ? Formatter.formatFloatingPoint(c.getTotalAvgCost().toString(), request.getDigitsAfterFloatPoint()) : "0")));
        data.add(callDirectionEntity);
    }

    /**
     * Links columns to filter types by their value key, and several keys share one type; all four
     * date and time columns map to date-time. Each lookup sets the filter on a matching column.
     * When no column has that key, the filter goes to a new Attribute that is discarded, so absent
     * columns are skipped without error.
     */
    private void settingFilterConnections(ReportMetaDataEntity reportMetaDataEntity) {

        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("note")).findAny().orElse(new Attribute()).setFilter("content");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("extension")).findAny().orElse(new Attribute()).setFilter("extension");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("nameSurname")).findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("employeeRecordNo")).findAny().orElse(new Attribute()).setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("title")).findAny().orElse(new Attribute()).setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("department")).findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("siteName")).findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startDate")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startTime")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endDate")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endTime")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("number")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("description")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callTypeString")).findAny().orElse(new Attribute()).setFilter("call-direction-directory");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("duration")).findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("usageDuration")).findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("ringDuration")).findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callId")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("statusStr")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("prefix")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callIdObj")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("pbx")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("causeCode")).findAny().orElse(new Attribute()).setFilter("cause-code");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("termination")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("videoCodec")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("huntGroup")).findAny().orElse(new Attribute()).setFilter("hunt-group");
    }

    /**
     * Prepares column metadata in a fixed order: value filters, translation of texts and tooltips,
     * the organization column's filter action, widths, formats, alignment, filter types and
     * duration headers. Visibility rules run last.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request
            , boolean isCallCountHide) {
        CallListUtil.avtivateValueFilterDetailsOrg(request, reportMetaDataEntity);
        // The tooltip is translated before the text. A missing text key therefore leaves the
        // tooltip already translated, while a missing tooltip key leaves both untouched. In either
        // case processing continues with the next column, and a warning logs the values as they
        // stand.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        // The organization column, matched after stripping whitespace from its value, gets a
        // filter action with scope redirect. With no such column, the action goes to a discarded
        // Attribute.
        final Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("organization")).findAny().orElseGet(Attribute::new);
        orgAttr.setAction(ActionAttr.builder()
                .type("filter")
                .scopeRedirect(true)
                .build());
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_ALL_COLUMN_WIDTHS);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
        settingFilterConnections(reportMetaDataEntity);
        callListUtil.formatDurationCallDirection(request, bundle, reportMetaDataEntity);

        // Visibility runs after translation, so a "-" text set for the vcr login type is never
        // passed to the bundle lookup above. With internal calls shown, the callCount column is
        // hidden, and for vcr logins its text becomes "-".
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (request.isShowInternalCalls() && attribute.getValue().equals("callCount")) {
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
            // Cost columns remain visible only for direction 1 with internal calls hidden. Because
            // a missing direction was set to 0 earlier, they stay hidden unless direction 1 is
            // requested explicitly.
            if (request.getDirection() != 1 || request.isShowInternalCalls()) {
                if (attribute.getValue().equals("cost") || attribute.getValue().equals("avgCost")) {
                    attribute.setVisible(0);
                    attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
                    attribute.setVisible(0);
                    attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
                }
            }
            // The where-clause flag hides callCount even when internal calls are hidden; it
            // changes visibility only, not the column text.
            if (isCallCountHide && attribute.getValue().equals("callCount")) {
                attribute.setVisible(0);
            }
            if (request.getDirection() != 1 || request.isShowInternalCalls()) {
                if (attribute.getValue().equals("cost"))
                    attribute.setVisible(0);
                else if (attribute.getValue().equals("avgCost"))
                    attribute.setVisible(0);
            }
        });
    }
}
