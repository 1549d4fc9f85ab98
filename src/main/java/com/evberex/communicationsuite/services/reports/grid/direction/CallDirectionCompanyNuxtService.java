/*
 * Builds the company-level call direction grid: one summary row per organization group, a nested
 * list of per-direction detail rows for each group, and an overall totals row, all as localized,
 * formatted strings. getCompanyCallList prepares the request, reads rows from the repository and
 * walks them once in query order, using each row's dense rank to see where one group ends.
 * setEntityWithTotalValues turns a row with a new rank into the group summary, setEntityDetails
 * turns every row into a detail list, and setEntityGrandTotals reads the overall totals from the
 * first row. setAppLevelAdjustments then localizes and styles the column metadata and hides
 * columns that do not apply. Rows of one group must arrive next to each other, because a group
 * only ends when a rank differs from the one just before it.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionCompanyNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionCompanyNuxtService;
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

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose four collaborators are supplied through the constructor and kept for the
 * life of the bean; the only state shared between calls is in those collaborators, since every
 * working list is local to getCompanyCallList.
 */
@Service
public class CallDirectionCompanyNuxtService implements ICallDirectionCompanyNuxtService, LoggerSupport {
    /**
     * Supplies the busy cause codes that are passed to the query as a comma-separated string.
     */
    private IPropertiesService propertiesService;
    /**
     * Property key whose values are joined into the busy code list; when it has no values the list
     * falls back to "-1".
     */
    private static final String PKEY = "BusyCauseCodes";
    /**
     * Helper for rank tracking, column widths, formats, alignment and duration headers; used both
     * in the grouping loop and in setAppLevelAdjustments.
     */
    private CallListUtil callListUtil;
    private ReportUtility reportUtility;
    /**
     * Runs the grouped query; its rows carry per-direction values, group totals, the group's
     * distinct entity count and grand totals on every row.
     */
    private ICallDirectionCompanyNuxtRepository callDirectionCompanyNuxtRepository;

    /**
     * Returns the grid for one request: the summary rows go in data, the per-group detail lists in
     * details, and the totals row in grandTotals. The request is changed along the way (direction,
     * page size, busy codes, length), so callers should not reuse it expecting its original
     * values. onlyMetaData and isExport are accepted but not read here.
     */
    @Override
    public GridResponse<ReportModel> getCompanyCallList(CallListReportNuxtRequest request, User user, boolean onlyMetaData, boolean isExport, String pageId) throws UnprocessableEntityException {

        // new Locale(String) treats the user's locale string as a language code; every label
        // below, including the "Other" label, is looked up in this bundle, so a missing key throws
        // MissingResourceException except where setAppLevelAdjustments catches it.
        ResourceBundle bundle=ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        List<CallDirectionNuxtEntity> data = new ArrayList<>();
        // Dense ranks already seen, handed to callListUtil.isVisited so each group yields at most
        // one summary row.
        Set<String> entities = new HashSet<>();
        // Detail rows of the group being built; a new list is started each time the rank changes.
        List<List<String>> detailList = new ArrayList<>();
        // One entry per group, each the list of that group's detail rows, in query order.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds the "Other (N)" row of the current group aside so it can be appended after all
        // named directions of that group.
        List<String> others=new ArrayList<>();
        boolean isExecutive=false;
        // Counts groups with a new rank; sent back as the meta total, so paging counts groups, not
        // detail rows.
        int rcount=0;
        // Without an explicit direction, direction defaults to 0, with or without internal calls.
        if(Objects.isNull(request.getDirection()))
        {
            request.setDirection(0);
        }

        // A page size of 0 means no paging: it is widened to Integer.MAX_VALUE and flagged, which
        // makes the method return an empty response a few steps later.
        if(request.getPerPage()==0) {
            request.setPerPage(Integer.MAX_VALUE);
            isExecutive=true;
        }
        // Values are joined with commas, so values a, b, c become "a,b,c"; an empty join result is
        // replaced by "-1" so the query still gets a non-empty list.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if(StringUtils.isEmpty(busyArray))
            busyArray = "-1";

        // The empty response is returned before the busy codes are stored on the request and
        // before any metadata or query work.
        if(isExecutive) {
           return new GridResponse<>();
        }

        // Must be set before createWhereClause and the repository call, both of which read the
        // request.
        request.setBusyArrayStr(busyArray);
        // Only the hide-call-count flag is kept from the where clause built here; it is applied to
        // the callCount column in setAppLevelAdjustments.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        // Metadata is loaded before setLengthWithTopParameter changes the request, so it sees the
        // request as it was before that step.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        ReportHelper.setLengthWithTopParameter(request);
        List<CallDirectionNuxtEntity> callDirectionEntities = callDirectionCompanyNuxtRepository.getCompanyCallList(request);

        // Grand totals are read once, from the first row, and not recomputed from the other rows.
        boolean isGrandAdded = false;
        ArrayList<String> grandTotals = null;
        // Dense rank of the previous row; empty before the first row, so no group is closed on the
        // first pass.
        String p="";
        int count =0;
        for (CallDirectionNuxtEntity c : callDirectionEntities) {
            // A row whose rank isVisited reports as new adds a summary entry built from its group
            // total columns; later rows of the same rank only add detail rows.
            boolean visited=callListUtil.isVisited(c.getDenseRank().toString(),entities);
            if(!visited){
                rcount++;
                setEntityWithTotalValues(request, data, c);
            }
            count++;
            // Built for every row, including the row that also produced the group summary.
            List<String> detail =setEntityDetails(bundle, request, c);
            if (!isGrandAdded && !callDirectionEntities.isEmpty()) {
                grandTotals = setEntityGrandTotals(request, c, bundle);
                isGrandAdded = true;
            }
            // A rank change closes the previous group: its held "Other" row goes last, then the
            // group's list goes into rowDetail and a fresh list starts. For ranks 1,1,2 this
            // closes group 1 when the third row arrives.
            if(!p.equals("") && !c.getDenseRank().toString().equals(p)){
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others=new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList=new ArrayList<>();
            }
            // Recognizes the "Other" row by rebuilding the exact label setEntityDetails makes; N
            // is the group's distinct entity count minus (row - 1), or minus 4 when row is null.
            // With 12 entities and row 5 both cases give "Other (8)". If the two formulas drift
            // apart, the row is no longer held back and lands in its query position. A second
            // match in one group replaces the first.
            if((bundle.getString("Other")
                    +" ("+(c.getDistinctEntityCount()-(Objects.nonNull(request.getRow())?request.getRow()-1:4))+")").equals(detail.get(0)))
                others=new ArrayList<>(detail);
            else
                detailList.add(detail);
            // Remembered only after the rank comparison above, so the comparison always sees the
            // previous row's rank.
            p=c.getDenseRank().toString();
            // The last row has no following rank change, so its group is flushed here, with its
            // held "Other" row appended first.
            if(callDirectionEntities.size()==count)
            {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others=new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Adjusts headers after the loop; the headers do not depend on the row data.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);
        // details is returned when row is null or non-zero, and is null only when row is 0.
        // grandTotals is dropped whenever a top limit is set. fixLeft is passed only when it is
        // smaller than the number of attributes, and digitsAfterFloatPoint defaults to 0 when
        // unset.
        return GridResponse.<ReportModel>builder().data(new ArrayList<>(data))
                .details(Objects.nonNull(request.getRow())&& request.getRow()!=0 || Objects.isNull(request.getRow())?rowDetail:null)
                .meta(Meta.builder()
                        .type(CallDirectionNuxtEntity.class)
                        .name(bundle.getString("report_call_direction"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft()<reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(CallListUtil.getCallDirectionOrgExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())?request.getDigitsAfterFloatPoint():0)
                        .rowDetail(Attribute.builder().text("grid-call-direction").value("rowDetail").build())
                        .total((long)rcount)
                        .build())
                .chart(new HashMap<>())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ?grandTotals :null)
                .warnings(null)
                .build();
    }


    /**
     * Builds the 24-cell totals row in the same column order as setEntityDetails, starting with
     * the localized "Overall_total" label and ending with an empty cell. Most percentages are
     * shares of the grand leg count and print "0" when that count is 0. For example, 30 answered
     * of 120 legs gives Float.toString(25.0f), "25.0", which Formatter rounds to the requested
     * digits before "%" is added. The call count cell is "0" whenever internal calls are shown.
     */
    private ArrayList<String> setEntityGrandTotals(CallListReportNuxtRequest request, CallDirectionNuxtEntity c, ResourceBundle bundle) {
        return new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                request.isShowInternalCalls() ? "0" : c.getGrandCallCount().toString(),
                c.getGrandLegCount().toString(), c.getGrandAnsweredCall().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((float) c.getGrandAnsweredCall() / c.getGrandLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                c.getGrandAnswer10Call() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((Float.valueOf(c.getGrandAnswer10Call().toString()) / c.getGrandLegCount()) * 100), request.getDigitsAfterFloatPoint()) + "%",
                c.getGrandUnanswered().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((float) c.getGrandUnanswered() / c.getGrandLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                c.getGrandUserUnanswered().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((float) c.getGrandUserUnanswered() / c.getGrandLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(c.getGrandAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                c.getGrandShortAnsweredCount().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((float) c.getGrandShortAnsweredCount() / c.getGrandLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                c.getGrandBusyCount().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((float) c.getGrandBusyCount() / c.getGrandLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                c.getGrandFaultCount().toString(),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString((float) c.getGrandFaultCount() / c.getGrandLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports((long) c.getGrandDuration().floatValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(c.getGrandAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                c.getGrandTotalUniquePersonnelCount().toString(),
                DateTimeUtility.setDurationOfReports(c.getGrandTotalAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(c.getGrandCost().toString(),request.getDigitsAfterFloatPoint()),
                c.getGrandLegCount() == 0 ? "0" :
                        Formatter.formatFloatingPoint(c.getGrandAvgCost().toString(),request.getDigitsAfterFloatPoint()), ""));
    }

    /**
     * Builds one detail row of 24 cells: the direction label, the call count, then 22 value cells
     * that end in an empty string. Both branches produce the same count so the rows line up with
     * the headers and the totals row. Null counts and durations print "0", while the ratio cells
     * are read without a null check.
     */
    private List<String> setEntityDetails(ResourceBundle bundle, CallListReportNuxtRequest request, CallDirectionNuxtEntity c) {
        List<String> detail = new ArrayList<>();
        // A null direction gives a null label, which never equals the "Other" label in the caller,
        // so such a row is added to the group in place.
        if (Objects.isNull(c.getCallDirection())) {
            detail.add(null);
        } else {
            // With showDetails 2 the direction arrives as "code key": the code before the first
            // space picks a CallDirection type, and the key after it is itself a bundle key. So "3
            // K" shows the bundle text for K, a space, then the MOBILE text. Codes 6 and 7 use
            // fixed internal-call labels and ignore the key, and any other code becomes "Other
            // (N)".
            if(request.getShowDetails() == 2) {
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
                        // Must match the label the caller builds when it holds back the "Other"
                        // row; with 12 distinct entities and no row limit, N is 12 - 4 = 8.
                        detail.add(bundle.getString("Other")
                                + " ("+(c.getDistinctEntityCount()-(Objects.nonNull(request.getRow())?request.getRow()-1:4))+")");
                        break;
                }
            } else{
                // Otherwise the whole direction value is used as one bundle key.
                detail.add(bundle.getString(c.getCallDirection()));
            }

        }
        // With internal calls hidden, the call count is shown raw when showPercentages is null, or
        // with its share of the group's total call count when showPercentages is 1. With internal
        // calls shown or any other setting, the cell is "0".
        if (!request.isShowInternalCalls() && Objects.isNull(request.getShowPercentages())) detail.add(Objects.nonNull(c.getCallCount()) ? c.getCallCount().toString() : "0");
        else if (!request.isShowInternalCalls() && request.getShowPercentages() == 1) detail.add(Objects.nonNull(c.getCallCount()) && c.getTotalCallCount() != 0 ? c.getCallCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getCallCount() / c.getTotalCallCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
        else detail.add("0");
        // In percentage mode each count is followed by its share of the matching group total. For
        // example, 40 legs of a 160 total gives "40 (" + formatted "25.0" + "%)". A null count or
        // a zero total prints a plain "0".
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
            detail.add(Objects.nonNull(c.getLegCount()) && c.getTotalLegCount() != 0 ? c.getLegCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getLegCount() / c.getTotalLegCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Objects.nonNull(c.getAnsweredCall()) && c.getTotalAnsweredCall() != 0 ? c.getAnsweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getAnsweredCall() / c.getTotalAnsweredCall() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(c.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUnansweredCall()) && c.getTotalUnansweredCall() != 0 ? c.getUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getUnansweredCall() / c.getTotalUnansweredCall() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && c.getTotalUserUnansweredCall() != 0 ? c.getUserUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getUserUnansweredCall() / c.getTotalUserUnansweredCall() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            // Unlike the other shares, the user-unanswered ratio is taken against this row's own
            // leg count, not a group total, and prints "0" when legs are 0 or null.
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && Objects.nonNull(c.getLegCount()) && c.getLegCount() != 0L ? Formatter.formatFloatingPointPercentage(Float.toString(c.getUserUnansweredCall() / (float) c.getLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(c.getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getShortDurationCount()) && c.getTotalShortDurationCount() != 0 ? c.getShortDurationCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getShortDurationCount() / c.getTotalShortDurationCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getBusyCount()) && c.getTotalBusyCount() != 0 ? c.getBusyCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getBusyCount() / c.getTotalBusyCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getFaultCount()) && c.getTotalFaultCount() != 0 ? c.getFaultCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((float) c.getFaultCount() / c.getTotalFaultCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // The duration arrives as a string of whole time units; it is parsed for both the
            // formatted duration and its share of the group's total duration.
            detail.add(Objects.nonNull(c.getDuration()) && c.getTotalDuration() != 0 ? DateTimeUtility.setDurationOfReports(Long.valueOf(c.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()) +" (" + Formatter.formatFloatingPointPercentage(Float.toString((float) Long.parseLong(c.getDuration()) / c.getTotalDuration() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports(c.getAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUniquePersonnelCount())? c.getUniquePersonnelCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAvgDurationPerPersonnel())? DateTimeUtility.setDurationOfReports(c.getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getCost())? Formatter.formatFloatingPoint(c.getCost().toString(),request.getDigitsAfterFloatPoint())  : "0");
            detail.add(Objects.nonNull(c.getAverageCost())? Formatter.formatFloatingPoint(c.getAverageCost().toString(),request.getDigitsAfterFloatPoint())  : "0");
            detail.add("");
        } else {
            // Without percentage mode the same columns are filled with plain counts, and ratio
            // cells come from the entity's ratio times 100.
            detail.add(Objects.nonNull(c.getLegCount()) ? c.getLegCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAnsweredCall()) ? c.getAnsweredCall().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(c.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUnansweredCall()) ? c.getUnansweredCall().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) ? c.getUserUnansweredCall().toString() : "0");
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && Objects.nonNull(c.getLegCount()) && c.getLegCount() != 0L ? Formatter.formatFloatingPointPercentage(Float.toString(c.getUserUnansweredCall() / (float) c.getLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(c.getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getShortDurationCount()) ? c.getShortDurationCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getBusyCount()) ? c.getBusyCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getFaultCount()) ? c.getFaultCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(c.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports(c.getAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUniquePersonnelCount())? c.getUniquePersonnelCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAvgDurationPerPersonnel())? DateTimeUtility.setDurationOfReports(c.getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getCost())? Formatter.formatFloatingPoint(c.getCost().toString(),request.getDigitsAfterFloatPoint())  : "0");
            detail.add(Objects.nonNull(c.getAverageCost())? Formatter.formatFloatingPoint(c.getAverageCost().toString(),request.getDigitsAfterFloatPoint())  : "0");
            detail.add("");
        }
        return detail;
    }
    /**
     * Creates the group summary row from the row's group-level fields (total and sum values), not
     * from its per-direction values, and appends it to data. Ratio fields are multiplied by 100
     * and formatted with "%"; durations go through the report duration formatter, and a null
     * duration prints "0".
     */
    private void setEntityWithTotalValues(CallListReportNuxtRequest request, List<CallDirectionNuxtEntity> data, CallDirectionNuxtEntity c) {
        CallDirectionNuxtEntity callDirectionEntity = new CallDirectionNuxtEntity();

        callDirectionEntity.setOrganization(c.getOrganization());
        callDirectionEntity.setOrganizationId(c.getOrganizationId());
        callDirectionEntity.setCallCount(c.getTotalCallCount());
        callDirectionEntity.setLegCount(c.getTotalLegCount());
        callDirectionEntity.setAnsweredCallCount(c.getTotalAnsweredCall());
        callDirectionEntity.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumAnsweredRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setAvgResponseTime(DateTimeUtility.setDurationOfReports(c.getSumAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
        callDirectionEntity.setMissedCallCount(c.getTotalUnansweredCall());
        callDirectionEntity.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setUnansweredCallCount(c.getTotalUserUnansweredCall());
        callDirectionEntity.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumUserMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setAvgUnansweredTime(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(c.getAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setShortDurationCallCount(c.getTotalShortDurationCount());
        callDirectionEntity.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumShortDurationRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setBusyCount(c.getTotalBusyCount());
        callDirectionEntity.setBusyRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumBusyRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setFaultCount(c.getTotalFaultCount());
        callDirectionEntity.setFaultRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setDuration(Objects.nonNull(c.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(c.getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setAvgDuration(Objects.nonNull(c.getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports(c.getTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setUniquePersonnelCount(c.getUniquePersonnelCountByOrganization());
        callDirectionEntity.setAvgDurationPerPerson(Objects.nonNull(c.getAvgDurationPerPersonnelMain()) ? DateTimeUtility.setDurationOfReports(c.getAvgDurationPerPersonnelMain().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

        // Cost is rounded by the formatter to the requested digits and parsed back into a Double,
        // so the stored number keeps only that precision; a null total cost becomes 0.0.
        callDirectionEntity.setCost(Double.valueOf(Objects.nonNull(c.getTotalCost()) ? Formatter.formatFloatingPoint(c.getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0"));
        callDirectionEntity.setAvgCost(Double.valueOf(Objects.nonNull(c.getTotalAvgCost()) ? Formatter.formatFloatingPoint(c.getTotalAvgCost().toString(), request.getDigitsAfterFloatPoint()) : "0"));
        data.add(callDirectionEntity);
    }

    /**
     * Links each known column value to a filter category used by the grid. When no attribute has
     * that value, setFilter lands on a throwaway new Attribute and nothing changes. When several
     * attributes share a value, findAny updates just one of them.
     */
    private void settingFilterConnections(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("note"))
                .findAny().orElse(new Attribute()).setFilter("content");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("extension"))
                .findAny().orElse(new Attribute()).setFilter("extension");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("nameSurname"))
                .findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("employeeRecordNo"))
                .findAny().orElse(new Attribute()).setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("title"))
                .findAny().orElse(new Attribute()).setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("department"))
                .findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("siteName"))
                .findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startDate"))
                .findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startTime"))
                .findAny().orElse(new Attribute()).setFilter("date-time");

        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endDate"))
                .findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endTime"))
                .findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("number"))
                .findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("description"))
                .findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callTypeString"))
                .findAny().orElse(new Attribute()).setFilter("call-direction-directory");

        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("duration"))
                .findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("usageDuration"))
                .findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("ringDuration"))
                .findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callId"))
                .findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("statusStr"))
                .findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("prefix"))
                .findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callIdObj"))
                .findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("pbx"))
                .findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("causeCode"))
                .findAny().orElse(new Attribute()).setFilter("cause-code");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("termination"))
                .findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("videoCodec"))
                .findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("huntGroup"))
                .findAny().orElse(new Attribute()).setFilter("hunt-group");
    }

    /**
     * Finishes the column metadata for this response. Filter details are activated first, then
     * text and tooltip are swapped for localized strings, then width, format and alignment are
     * set, followed by filter links and duration header formatting. Visibility rules run last so
     * they act on the final labels.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, boolean isCallCountHide) {
        CallListUtil.avtivateValueFilterDetailsOrg(request,reportMetaDataEntity);
        reportMetaDataEntity.getAttributes().stream().forEach(attribute -> {
            try {
                // The tooltip is translated before the text, so if only the text key is missing,
                // the tooltip stays translated and the warning logs the translated tooltip.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException e) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // The organization column gets a filter action with scope redirect; when no column has
        // that value, the action goes to a throwaway Attribute and has no effect.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("organization"))
                .findAny().orElseGet(Attribute::new);
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_ALL_COLUMN_WIDTHS);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
        settingFilterConnections(reportMetaDataEntity);
        callListUtil.formatDurationCallDirection(request, bundle, reportMetaDataEntity);
        reportMetaDataEntity.getAttributes().stream().forEach(attribute -> {
            // Shown internal calls hide the callCount column; for the "vcr" login type its text is
            // also replaced by "-".
            if (request.isShowInternalCalls() && attribute.getValue().equals("callCount")) {
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-": attribute.getText());
            }
            // Cost and average cost stay visible only when direction is 1 and internal calls are
            // hidden; otherwise they are hidden, and for the "vcr" login type their text becomes
            // "-".
            if ((request.getDirection() != 1 || request.isShowInternalCalls()) && (attribute.getValue().equals("cost") || attribute.getValue().equals("avgCost"))) {
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-": attribute.getText());
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-": attribute.getText());
            }
            // The where clause's hide-call-count flag hides callCount regardless of the
            // internal-calls setting.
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


    /**
     * The container injects all four collaborators here; none is checked for null, so each must be
     * present before getCompanyCallList runs.
     */
    public CallDirectionCompanyNuxtService(final IPropertiesService propertiesService,
                                           final CallListUtil callListUtil,
                                           final ReportUtility reportUtility,
                                           final ICallDirectionCompanyNuxtRepository callDirectionCompanyNuxtRepository) {
        this.propertiesService = propertiesService;
        this.callListUtil = callListUtil;
        this.reportUtility = reportUtility;
        this.callDirectionCompanyNuxtRepository = callDirectionCompanyNuxtRepository;
    }

}
