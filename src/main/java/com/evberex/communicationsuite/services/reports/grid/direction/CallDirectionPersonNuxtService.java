/*
 * Builds the per-person call-direction grid: a summary entity per person group, nested detail rows
 * per call direction, an overall-total row and localized column metadata. getPersonCallList
 * normalizes the request, asks the repository for flat rows carrying row values, group totals and
 * grand totals, and walks them in order. The first row of each dense rank feeds
 * setEntityWithTotalValues, every row feeds setEntityDetails, and the first row overall feeds
 * setEntityGrandTotals. All text comes from the "messages" bundle for the user's locale.
 * setAppLevelAdjustments then localizes, formats, tags and hides metadata columns before the
 * response is assembled.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionPersonNuxtService;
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
 * Holds only injected collaborators, set through the Lombok all-args constructor, and one
 * constant; per-request state lives in locals of getPersonCallList and is passed down as
 * arguments.
 */
@Service
@AllArgsConstructor
public class CallDirectionPersonNuxtService implements ICallDirectionPersonNuxtService, LoggerSupport {

    private IPropertiesService propertiesService;
    /**
     * Property key whose values are comma-joined into the busy list that is set on the request.
     */
    private static final String PKEY = "BusyCauseCodes";
    private CallListUtil callListUtil;
    private ReportUtility reportUtility;
    /**
     * Source of the flat rows; the loop reads group totals from the first row of each dense rank
     * and grand totals from the very first row, so every row must carry those figures.
     */
    private ICallDirectionPersonNuxtRepository callDirectionPersonNuxtRepository;

    /**
     * Returns data with one summary entity per distinct dense rank, details with one list of rows
     * per group in repository order, and meta whose total is the number of groups. The request is
     * modified in place (direction, perPage, busy list and length), so the caller sees those
     * changes after return.
     */
    @Override
    public GridResponse<ReportModel> getPersonCallList(CallListReportNuxtRequest request, User user, boolean onlyMetaData,
            boolean isExport, String pageId) throws UnprocessableEntityException {

        // Bundle lookups below throw MissingResourceException for absent keys; only the metadata
        // loop in setAppLevelAdjustments catches it, so a missing label in a detail or totals row
        // propagates out of this method.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Summary entities, one per person group, returned as data.
        List<CallDirectionNuxtEntity> data = new ArrayList<>();
        // Dense ranks already seen, consulted through isVisited.
        Set<String> entities = new HashSet<>();
        // Detail rows of the group currently being collected.
        List<List<String>> detailList = new ArrayList<>();
        // Finished groups; each element is one group's list of rows.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds the current group's "Other" row until the group closes, so it always lands last in
        // that group.
        List<String> others = new ArrayList<>();
        boolean isExecutive = false;
        // Count of distinct groups, reported as meta total.
        int rcount = 0;

        // A missing direction becomes 0, with or without internal calls.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }

        // A page size of 0 marks the request as unpaged: it is widened to Integer.MAX_VALUE and
        // flagged, and the flag ends the call a few steps later with an empty GridResponse.
        if (request.getPerPage() == 0) {
            request.setPerPage(Integer.MAX_VALUE);
            isExecutive = true;
        }

        // Comma-joins the configured values for PKEY, e.g. values 17 and 21 give "17,21"; an empty
        // join is replaced with "-1" so the string set on the request is never empty.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }

        // This return comes after the properties lookup, so that lookup still runs for unpaged
        // requests.
        if (isExecutive) {
            return new GridResponse<>();
        }

        // Set before the selector and the repository read the request.
        request.setBusyArrayStr(busyArray);

        var selector = CallListFilterSelectorNuxt.createWhereClause(request);
        // Passed to setAppLevelAdjustments, whose parameter is a primitive boolean, so the
        // selector must supply a non-null value or unboxing throws NullPointerException.
        Boolean isCallCountHide = selector.getHideCallCount();

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        ReportHelper.setLengthWithTopParameter(request);

        // Grouping below works on consecutive rows, so rows of one dense rank must arrive
        // together; a rank that reappears after another rank opens a second group in rowDetail.
        List<CallDirectionNuxtEntity> callDirectionEntities = callDirectionPersonNuxtRepository.getPersonCallList(request);

        // p holds the previous row's dense rank, with "" meaning no row yet; count is the 1-based
        // row position used to spot the last row.
        boolean isGrandAdded = false;
        ArrayList<String> grandTotals = null;
        String p = "";
        int count = 0;
        for (CallDirectionNuxtEntity c : callDirectionEntities) {

            // Only the first row of each dense rank produces a summary entity and raises rcount;
            // later rows of the same rank still add detail rows.
            boolean visited = callListUtil.isVisited(c.getDenseRank().toString(), entities);

            if (!visited) {
                rcount++;
                setEntityWithTotalValues(request, data, c);
            }

            count++;
            List<String> detail = setEntityDetails(bundle, request, c);
            // Grand totals are read once, from the first row; later rows' grand fields are not
            // consulted.
            if (!isGrandAdded && !callDirectionEntities.isEmpty()) {
                grandTotals = setEntityGrandTotals(request, c, bundle);
                isGrandAdded = true;
            }

            // A change of dense rank closes the previous group: its pending Other row is appended
            // last, then the group joins rowDetail. Trace ranks 1, 1, 2: rows one and two fill a
            // group, row three closes it, and the end check below closes the group holding row
            // three, giving [[r1, r2], [r3]].
            if (!p.equals("") && !c.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // the aggregated "Other" row is held back and appended at the end of its group
            if (Objects.equals(detail.get(0), bundle.getString("Other") + " (" + (c.getDistinctEntityCount() - (Objects.nonNull(request.getRow())
                    ? request.getRow() - 1 : 4)) + ")")) {
                // Matching is by rendered label, which setEntityDetails produces only in its
                // default branch when showDetails is 2. With distinctEntityCount 12 and row 5 the
                // label is "Other (8)" (12 - 4); with row null it is also "Other (8)" (12 - 4).
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }

            // Updated after grouping so the rank comparison above always sees the previous row's
            // rank.
            p = c.getDenseRank().toString();
            // The last row closes the final group because no rank change follows it. With no rows
            // the loop never runs, rowDetail stays empty and grandTotals stays null.
            if (callDirectionEntities.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }

                rowDetail.add(detailList);
            }
        }

        // Mutates reportMetaDataEntity in place before its attributes are used as headers below.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);

        // details is dropped only when row is exactly 0, since the condition reduces to row ==
        // null or row != 0. fixLeft is passed only when below the attribute count, e.g. 3 with 25
        // headers stays 3 while 25 becomes null. digitsAfterFloatPoint defaults to 0, and
        // grandTotals is omitted whenever a top limit is set.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .details(
                        Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()) ? rowDetail : null)
                .meta(Meta.builder()
                        .type(CallDirectionNuxtEntity.class)
                        .name(bundle.getString("report_call_direction"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                        && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                        ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(CallListUtil.getCallDetailsOrgExportStyleMap(request, reportMetaDataEntity))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                               request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total((long) rcount)
                        .build())
                .chart(new HashMap<>())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }

    /**
     * Builds the overall-total row in the same 25-cell layout as setEntityDetails: label, four
     * blanks, nineteen value cells and a trailing blank. Every ratio divides by the grand leg
     * count and falls back to "0" when it is zero; e.g. 150 answered of 200 legs gives 150 / 200 *
     * 100 = 75 before formatting to digitsAfterFloatPoint. Average cost also shows "0" when the
     * grand leg count is zero. Durations go through setDurationOfReports with the request's
     * duration type.
     */
    private ArrayList<String> setEntityGrandTotals(CallListReportNuxtRequest request, CallDirectionNuxtEntity c, ResourceBundle bundle) {
        return new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                "",
                "",
                "",
                "",
                c.getGrandLegCount().toString(),
                c.getGrandAnsweredCall().toString(),
                ((c.getGrandLegCount()) == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) (c.getGrandAnsweredCall())
                        / (c.getGrandLegCount()) * 100)), request.getDigitsAfterFloatPoint()) + "%"),
                DateTimeUtility.setDurationOfReports((c.getGrandAnswer10Call().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                c.getGrandUnanswered().toString(),
                ((c.getGrandLegCount()) == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) (c.getGrandUnanswered()) /
                        (c.getGrandLegCount()
                        )) * 100), request.getDigitsAfterFloatPoint()) + "%"),
                c.getGrandUserUnanswered().toString(),
                ((c.getGrandLegCount()) == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) (c.getGrandUserUnanswered()) /
                        (c.getGrandLegCount()
                        )) * 100), request.getDigitsAfterFloatPoint()) + "%"),
                DateTimeUtility.setDurationOfReports((c.getGrandAvgUnansweredDuration().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                c.getGrandShortAnsweredCount().toString(),
                ((c.getGrandLegCount()) == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) (c.getGrandShortAnsweredCount()
                        ) / (c.getGrandLegCount()
                        )) * 100), request.getDigitsAfterFloatPoint()) + "%"),
                c.getGrandBusyCount().toString(),
                ((c.getGrandLegCount()) == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) (c.getGrandBusyCount()) /
                        (c.getGrandLegCount()
                        )) * 100), request.getDigitsAfterFloatPoint()) + "%"),
                c.getGrandFaultCount().toString(),
                ((c.getGrandLegCount()) == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) (c.getGrandFaultCount()) /
                        (c.getGrandLegCount()
                        )) * 100), request.getDigitsAfterFloatPoint()) + "%"),
                DateTimeUtility.setDurationOfReports((c.getGrandDuration().longValue()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports((c.getGrandAvgDuration().longValue()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(c.getGrandCost().toString(), request.getDigitsAfterFloatPoint()),

                ((c.getGrandLegCount()) == 0L ? "0" : Formatter.formatFloatingPoint(c.getGrandAvgCost().toString(),
                                                                                    request.getDigitsAfterFloatPoint())),
                ""));
    }

    /**
     * Renders one repository row as a detail line whose cells follow the column order of
     * setEntityGrandTotals; both branches below emit the same 25 cells, so a new column needs
     * matching changes in both branches and in the totals row. The first cell is the direction
     * label, or null when the row has no direction.
     */
    private List<String> setEntityDetails(ResourceBundle bundle, CallListReportNuxtRequest request, CallDirectionNuxtEntity c) {
        List<String> detail = new ArrayList<>();

        if (Objects.isNull(c.getCallDirection())) {
            detail.add(null);
        } else if (request.getShowDetails() == 2) {
            String[] callDirection = c.getCallDirection().split(" ");
            switch (callDirection[0].trim()) {
                case "0":
                    detail.add(
                            bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue()));
                    break;
                case "1":
                    detail.add(bundle.getString(callDirection[1]) + " " +
                            bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
                    break;
                case "2":
                    detail.add(
                            bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
                    break;
                case "3":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(
                            CallDirection.MOBILE.getValue()));
                    break;
                case "4":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(
                            CallDirection.INTERNATIONAL.getValue()));
                    break;
                case "5":
                    detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(
                            CallDirection.SERVICE.getValue()));
                    break;
                case "6":
                    detail.add(
                            bundle.getString("Outgoing_Internal"));
                    break;
                case "7":
                    detail.add(
                            bundle.getString("Incoming_Internal"));
                    break;
                // Any code outside 0 to 7 becomes the aggregated Other label, counting
                // distinctEntityCount minus (row - 1), or minus 4 when row is null;
                // getPersonCallList recognizes this row by rebuilding the exact same text.
                default:
                    detail.add(bundle.getString("Other") + " (" + (c.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ?
                        request.getRow() - 1 : 4)) + ")");
                    break;
            }
        } else {
            // Outside detail mode the whole direction string is used as the bundle key.
            detail.add(bundle.getString(c.getCallDirection()));
        }

        // Percentage mode appends each count's share of its group total, e.g. legCount 25 with
        // totalLegCount 200 gives 25 (12.5%) at one digit; a null count or a zero total renders
        // just "0".
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
            // Four blank cells keep the values under the same columns as the totals row.
            detail.add("");
            detail.add("");
            detail.add("");
            detail.add("");

            detail.add(Objects.nonNull(c.getLegCount()) && (c.getTotalLegCount() != 0L) ? c.getLegCount() + " (" +
                    Formatter.formatFloatingPointPercentage(
                            Float.toString(((float) c.getLegCount() / c.getTotalLegCount()) * 100),
                            request.getDigitsAfterFloatPoint()).
                            concat("%") + ")" : "0");

            detail.add(Objects.nonNull(c.getAnsweredCall()) && (c.getTotalAnsweredCall() != 0L) ? c.getAnsweredCall() + " (" +
                    Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getAnsweredCall() / c.getTotalAnsweredCall()) * 100),
                            request.getDigitsAfterFloatPoint())
                            .concat("%") + ")" : "0");

            // Ratio cells use the row's precomputed fraction scaled by 100, e.g. 0.75 becomes 75%,
            // instead of dividing by a group total.
            detail.add(
                    Formatter.formatFloatingPointPercentage(Float.toString(c.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint())
                            .concat("%"));
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports((c.getAnswer10CallSum()).longValue(),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(c.getUnansweredCall()) && (c.getTotalUnansweredCall() != 0L) ?
                    c.getUnansweredCall() + " (" +
                            Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getUnansweredCall() / c.getTotalUnansweredCall())
                                            * 100), request.getDigitsAfterFloatPoint())
                                    .concat("%") + ")" : "0");

            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getMissedCallRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%"));

            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && (c.getTotalUserUnansweredCall() != 0L) ?
                    c.getUserUnansweredCall() + " (" +
                            Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getUserUnansweredCall() /
                                    c.getTotalUserUnansweredCall()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");

            // This ratio is divided here, user-unanswered over legCount, and shows "0" when
            // legCount is 0; comparing with 0L unboxes legCount, so it must be non-null at this
            // point.
            detail.add(c.getLegCount() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getUserUnansweredCall()
                    / c.getLegCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));

            detail.add(
                    Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((c.getAvgUnansweredDuration())
                                    .longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(c.getShortDurationCount()) && (c.getTotalShortDurationCount() != 0L) ?
                    c.getShortDurationCount() + " (" +
                            Formatter.formatFloatingPointPercentage(
                                            Float.toString(((float) c.getShortDurationCount() / c.getTotalShortDurationCount()) * 100),
                                            request.getDigitsAfterFloatPoint())
                                    .concat("%") + ")" : "0");

            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getShortDurationRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%"));

            detail.add(Objects.nonNull(c.getBusyCount()) && (c.getTotalBusyCount() != 0L) ?
                    c.getBusyCount() + " (" +
                            Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getBusyCount() / c.getTotalBusyCount()) * 100),
                                    request.getDigitsAfterFloatPoint())
                                    .concat("%") + ")" : "0");

            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getBusyRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%"));

            detail.add(Objects.nonNull(c.getFaultCount()) && (c.getTotalFaultCount() != 0L) ?
                    c.getFaultCount() + " (" +
                            Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getFaultCount() / c.getTotalFaultCount()) * 100),
                                    request.getDigitsAfterFloatPoint()).
                                    concat("%") + ")" : "0");

            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getFaultRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%"));

            // Duration is carried as text and parsed; its share divides by the group's total
            // duration, e.g. 600 of 2400 gives 25%.
            detail.add(Objects.nonNull(c.getDuration()) && (c.getTotalDuration() != 0L) ? DateTimeUtility.setDurationOfReports(
                    Double.valueOf(c.getDuration()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()) + " (" +
                    Formatter.formatFloatingPointPercentage(
                                    Float.toString(((float) Long.parseLong(c.getDuration()) / c.getTotalDuration()) * 100),
                                    request.getDigitsAfterFloatPoint())
                            .concat("%") + ")" : "0");

            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((c.getAverageDuration().longValue()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(c.getCost()) ? Formatter.formatFloatingPoint(c.getCost().toString(), request.getDigitsAfterFloatPoint()
            ) : "0");

            detail.add(Objects.nonNull(c.getAverageCost()) ? Formatter.formatFloatingPoint(c.getAverageCost().toString(),
                    request.getDigitsAfterFloatPoint()) : "0");
            // Trailing blank completes the 25 cells.
            detail.add("");
        } else {
            // Plain mode shows raw counts without shares but keeps the same blanks and cell order.
            detail.add("");
            detail.add("");
            detail.add("");
            detail.add("");
            detail.add(Objects.nonNull(c.getLegCount()) ? c.getLegCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAnsweredCall()) ? c.getAnsweredCall().toString() : "0");
            detail.add(
                    Formatter.formatFloatingPointPercentage(Float.toString(c.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint())
                            .concat("%"));
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports((c.getAnswer10CallSum()).longValue(),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(c.getUnansweredCall()) ? c.getUnansweredCall().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getMissedCallRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) ? c.getUserUnansweredCall().toString() : "0");
            detail.add(c.getLegCount() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) c.getUserUnansweredCall()
                    / c.getLegCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((c.getAvgUnansweredDuration())
                    .longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(c.getShortDurationCount()) ? c.getShortDurationCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getShortDurationRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getBusyCount()) ? c.getBusyCount().toString() : "0");
            detail.add(
                    Formatter.formatFloatingPointPercentage(Float.toString(c.getBusyRatio() * 100), request.getDigitsAfterFloatPoint())
                            .concat("%"));

            detail.add(Objects.nonNull(c.getFaultCount()) ? c.getFaultCount().toString() : "0");
            detail.add(
                    Formatter.formatFloatingPointPercentage(Float.toString(c.getFaultRatio() * 100), request.getDigitsAfterFloatPoint())
                            .concat("%"));

            // Duration text is parsed with Long.parseLong here, so a non-integer value throws
            // NumberFormatException.
            detail.add(Objects.nonNull(c.getDuration()) ? DateTimeUtility.setDurationOfReports((Long.parseLong(c.getDuration())),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((c.getAverageDuration().longValue()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(Objects.nonNull(c.getCost()) ? Formatter.formatFloatingPoint(c.getCost().toString(), request.getDigitsAfterFloatPoint()
            ) : "0");

            detail.add(Objects.nonNull(c.getAverageCost()) ? Formatter.formatFloatingPoint(c.getAverageCost().toString(),
                    request.getDigitsAfterFloatPoint()) : "0");
            detail.add("");
        }

        return detail;
    }

    /**
     * Copies the person's identity fields and the group-level Total and Sum figures from the first
     * row of a dense rank into a new summary entity appended to data. Counts are copied as numbers
     * while ratios and durations are stored as formatted text; e.g. a sumAnsweredRatio of 0.5 is
     * scaled to 50 and formatted with a percent sign. The ratio and response-time getters are used
     * without null checks.
     */
    private void setEntityWithTotalValues(CallListReportNuxtRequest request, List<CallDirectionNuxtEntity> data, CallDirectionNuxtEntity c) {
        CallDirectionNuxtEntity callDirectionEntity = new CallDirectionNuxtEntity();
        callDirectionEntity.setOrganization(c.getOrganization());
        callDirectionEntity.setOrganizationId(c.getOrganizationId());
        callDirectionEntity.setEmployeeRecordNo(c.getEmployeeRecordNo());
        callDirectionEntity.setTitle(c.getTitle());
        callDirectionEntity.setDepartment(c.getDepartment());
        callDirectionEntity.setSite(c.getSite());
        callDirectionEntity.setLegCount(c.getTotalLegCount());
        callDirectionEntity.setAnsweredCallCount(c.getTotalAnsweredCall());
        callDirectionEntity
                .setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumAnsweredRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setAvgResponseTime(
                DateTimeUtility.setDurationOfReports((c.getSumAnswer10CallSum()).longValue(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
        callDirectionEntity.setMissedCallCount(c.getTotalUnansweredCall());
        callDirectionEntity
                .setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumMissedCallRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setUnansweredCallCount(c.getTotalUserUnansweredCall());
        callDirectionEntity
                .setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumUserMissedCallRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
        // Taken from the row's avgUnansweredDuration; null gives "0".
        callDirectionEntity.setAvgUnansweredTime(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(
                (c.getAvgUnansweredDuration())
                        .longValue(), request.getDurationType(),
                request.getDigitsAfterFloatPoint()) : "0");

        callDirectionEntity.setShortDurationCallCount(c.getTotalShortDurationCount());
        callDirectionEntity
                .setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumShortDurationRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setBusyCount(c.getTotalBusyCount());
        callDirectionEntity
                .setBusyRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumBusyRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setFaultCount(c.getTotalFaultCount());
        callDirectionEntity
                .setFaultRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumFaultRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setDuration(Objects.nonNull(c.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(
                c.getTotalDuration(), request.getDurationType(),
                request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setAvgDuration(Objects.nonNull(c.getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports(
                c.getTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        // Cost and average cost are formatted, then parsed back with Double.valueOf, so the stored
        // Double holds only what the formatted text carries; a null total becomes 0.0.
        callDirectionEntity.setCost(Double.valueOf(
                Objects.nonNull(c.getTotalCost()) ? Formatter.formatFloatingPoint(c.getTotalCost().toString(), request
                        .getDigitsAfterFloatPoint()) : "0"));

        callDirectionEntity.setAvgCost(Double.valueOf(
                Objects.nonNull(c.getTotalAvgCost()) ? Formatter.formatFloatingPoint(c.getTotalAvgCost()
                        .toString(), request.getDigitsAfterFloatPoint()) : "0"));

        data.add(callDirectionEntity);
    }

    /**
     * Tags known metadata columns with the filter group they open. Each lookup uses findAny with
     * orElse(new Attribute()), so a column absent from this report sets its filter on a discarded
     * object and nothing changes. If several attributes share a value only one of them is tagged,
     * and an attribute with a null value makes equals throw.
     */
    private void settingFilterConnections(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("note")).findAny().orElse(new Attribute()).setFilter(
                "content");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("extension")).findAny().orElse(new Attribute())
                .setFilter("extension");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("nameSurname")).findAny().orElse(new Attribute())
                .setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("employeeRecordNo")).findAny().orElse(new Attribute())
                .setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("title")).findAny().orElse(new Attribute())
                .setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("department")).findAny().orElse(new Attribute())
                .setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("siteName")).findAny().orElse(new Attribute())
                .setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startDate")).findAny().orElse(new Attribute())
                .setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startTime")).findAny().orElse(new Attribute())
                .setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endDate")).findAny().orElse(new Attribute())
                .setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endTime")).findAny().orElse(new Attribute())
                .setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("number")).findAny().orElse(new Attribute())
                .setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("description")).findAny().orElse(new Attribute())
                .setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callTypeString")).findAny().orElse(new Attribute())
                .setFilter("call-direction-directory");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("duration")).findAny().orElse(new Attribute())
                .setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("usageDuration")).findAny().orElse(new Attribute())
                .setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("ringDuration")).findAny().orElse(new Attribute())
                .setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callId")).findAny().orElse(new Attribute())
                .setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("statusStr")).findAny().orElse(new Attribute())
                .setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("prefix")).findAny().orElse(
                new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callIdObj")).findAny().orElse(
                new Attribute()).setFilter(
                "source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("pbx")).findAny().orElse(
                new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("causeCode")).findAny().orElse(new Attribute())
                .setFilter("cause-code");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("termination")).findAny().orElse(new Attribute())
                .setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("videoCodec")).findAny().orElse(new Attribute())
                .setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("huntGroup")).findAny().orElse(new Attribute())
                .setFilter("hunt-group");
    }

    /**
     * The value-filter activation runs first, then text and tooltip become translations, then
     * column width, format and alignment, then filter groups; visibility runs last, so it has the
     * final say on which columns show.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity,
            CallListReportNuxtRequest request, boolean isCallCountHide) {

        CallListUtil.avtivateValueFilterDetailsOrg(request, reportMetaDataEntity);

        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // Tooltip is translated before text, so when only the text key is missing the
                // tooltip is already translated, the text key stays as is, and the warning prints
                // the translated tooltip.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // strip() lets an organization value with surrounding spaces match; orElseGet supplies a
        // throwaway attribute when the column is absent, so the action assignment then has no
        // effect.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("organization"))
                .findAny()
                .orElseGet(Attribute::new);
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());

        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_ALL_COLUMN_WIDTHS);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);

        settingFilterConnections(reportMetaDataEntity);

        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // With internal calls shown, the call-count column is hidden, and for the "vcr" login
            // type its header becomes "-".
            if (request.isShowInternalCalls() && attribute.getValue().equals("callCount")) {
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }

            // Cost columns stay visible only when direction is 1 and internal calls are hidden;
            // e.g. direction 0, the default set in getPersonCallList, hides both, with header "-"
            // for the "vcr" login type.
            if ((request.isShowInternalCalls() || request.getDirection() != 1) &&
                (attribute.getValue().equals("cost") || attribute.getValue().equals("avgCost"))) {
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }

            // Selector-driven hiding of call count applies on its own, whatever the internal-call
            // setting.
            if (isCallCountHide && attribute.getValue().equals("callCount")) {
                attribute.setVisible(0);
            }
            if (request.isShowInternalCalls() || request.getDirection() != 1) {
                if (attribute.getValue().equals("cost")) {
                    attribute.setVisible(0);
                } else if (attribute.getValue().equals("avgCost")) {
                    attribute.setVisible(0);
                }
            }
        });
    }

}
