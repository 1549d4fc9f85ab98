/*
 * Builds the call-direction site report grid from grouped repository rows. Each row is formatted
 * three ways: a summary entity when isVisited reports its dense rank as new, a list of detail
 * cells for every row, and, from the first row only, the grand totals row. getSiteCallList drives
 * the flow and groups the detail lists by dense rank. setAppLevelAdjustments then translates the
 * metadata columns, formats them and hides some of them. The request is changed along the way
 * (direction, perPage, busyArrayStr and whatever ReportHelper.setLengthWithTopParameter sets), so
 * those steps must come before the repository query reads it.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionSiteNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionSiteNuxtService;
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

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * All per-call state lives in local variables of getSiteCallList. The instance fields hold only
 * injected collaborators and one constant key, so concurrent calls share no mutable data in this
 * class.
 */
@Service
@RequiredArgsConstructor
public class CallDirectionSiteNuxtService implements ICallDirectionSiteNuxtService, LoggerSupport {
    private final IPropertiesService propertiesService;
    /**
     * Key whose values propertiesService returns; getSiteCallList joins them with commas into the
     * request's busyArrayStr.
     */
    private static final String PKEY = "BusyCauseCodes";
    private final CallListUtil callListUtil;
    private final ReportUtility reportUtility;
    private final ICallDirectionSiteNuxtRepository callDirectionSiteNuxtRepository;
    @Override
    public GridResponse<ReportModel> getSiteCallList(CallListReportNuxtRequest request,User user,boolean onlyMetaData,boolean isExport,String pageId) throws UnprocessableEntityException {
        // Every label, header, grand-total caption and Other text below is looked up in this
        // bundle for the user's locale string. getString on a missing key throws
        // MissingResourceException, and only the attribute loop in setAppLevelAdjustments catches
        // it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // data holds one summary entity per new dense rank, and entities is the seen-rank set
        // handed to isVisited. detailList collects the cell lists of the current rank, rowDetail
        // collects one detailList per rank, and others holds back the Other row of the current
        // rank until its group closes.
        List<CallDirectionNuxtEntity> data = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        boolean isExecutive = false;
        // rcount counts the rows that isVisited reports as new and becomes meta.total, so the
        // total counts summary rows, not repository rows.
        int rcount=0;

        // a missing direction becomes 0 so the direction checks in setAppLevelAdjustments have
        // a value; 0 is not 1, so cost and avgCost end up hidden
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }

        // A perPage of 0 marks the executive case. perPage is widened to Integer.MAX_VALUE and the
        // method returns an empty GridResponse at the check below, before any query runs, although
        // the request has already been changed by then.
        if (request.getPerPage() == 0 ) {
            request.setPerPage(Integer.MAX_VALUE);
            isExecutive = true;
        }

        // With no property values the join is empty and becomes "-1", so busyArrayStr is never set
        // to an empty string.
        String busyArray=String.join(",",propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)){
            busyArray="-1";
        }
        if (isExecutive){
            return new GridResponse<>();
        }
        // busyArrayStr must be set before createWhereClause and the repository query, which both
        // receive this request. Only the hideCallCount flag of the built clause is used here.
        request.setBusyArrayStr(busyArray);
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        ReportMetaDataEntity reportMetaDataEntity =reportUtility.getReportMetaDataEntity(request,pageId,user);
        // Runs on the request before the repository query so that the query sees whatever this
        // sets. getTop is also read at the end to decide whether grand totals are returned.
        ReportHelper.setLengthWithTopParameter(request);
        List<CallDirectionNuxtEntity> callDirectionEntities =callDirectionSiteNuxtRepository.getSiteCallList(request);
        // p is the previous row's dense rank as a string and is empty before the first row. count
        // is the number of rows seen so far and is used to detect the last row.
        boolean isGrandAdded=false;
        ArrayList<String> grandTotals=null;
        String p="";
        int count=0;
        // Grouping relies on rows of the same dense rank arriving next to each other. A rank that
        // reappears after a different rank starts a second detail group, while isVisited keeps it
        // from adding a second summary.
        for(CallDirectionNuxtEntity c : callDirectionEntities) {
            // Only a row whose rank isVisited reports as new adds a summary entity and counts
            // toward total. Every row, new rank or not, still yields a detail list.
            boolean visited = callListUtil.isVisited(c.getDenseRank().toString(), entities);
            if (!visited) {
                rcount++;
                setEntityWithTotalValues(request, data, c);
            }
            count++;
            List<String> detail = setEntityDetails(bundle, request, c);

            // Grand totals are read from the first row only; the grand fields of any later row are
            // ignored.
            if (!isGrandAdded && !callDirectionEntities.isEmpty()){
                grandTotals=setEntityGrandTotals(request,c,bundle);
                isGrandAdded =true;
            }

            // a new dense rank starts a new row; flush the collected details of the previous one
            if(!p.equals("") && !c.getDenseRank().toString().equals(p)) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // the "Other" bucket is held back so it always ends up last in its row
             if ((bundle.getString("Other") + " (" + (c.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")").equals(detail.get(0))){
                // Only one Other row is kept per rank; a second match in the same rank replaces
                // the first.
                others = new ArrayList<>(detail);
            }else {
                detailList.add(detail);
            }
            // p is updated only after the flush and the Other check, so the comparison above
            // always sees the previous row's rank.
            p = c.getDenseRank().toString();
            // On the last row, the pending Other row and the open group are flushed because no
            // later rank change will do it. With no rows at all, rowDetail stays empty and
            // grandTotals stays null.
            if (callDirectionEntities.size() == count) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Column visibility is decided after the data is built, so hidden columns still have cells
        // in every detail list and in grandTotals.
        setAppLevelAdjustments(bundle,reportMetaDataEntity,request,isCallCountHide);
        // details are dropped only when row is exactly 0; a null or non-zero row returns
        // rowDetail. fixLeft is passed only when it is below the number of attributes, grandTotals
        // only when top is null, and total is rcount.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .details(Objects.nonNull(request.getRow()) && request.getRow()!= 0 || Objects.isNull(request.getRow())? rowDetail : null)
                .meta(Meta.builder()
                        .type(CallDirectionNuxtEntity.class)
                        .name(bundle.getString("report_call_direction"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(CallListUtil.getCallDirectionOrgExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().text("grid-call-direction").value("rowDetail").build())
                        .total((long) rcount)
                        .build())
                .chart(new HashMap<>())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop()==null?grandTotals:null)
                .warnings(null)
                .build();

    }
    /**
     * Builds the Overall_total row as 24 strings in column order, the same count as each list from
     * setEntityDetails. Rates divide a grand count by grandLegCount and multiply by 100. For
     * example, 45 answered of 60 legs gives Float.toString(75.0) = "75.0", which Formatter formats
     * with digitsAfterFloatPoint before "%" is appended. A zero leg count gives "0" for those
     * rates. The Answer10 rate is "0" when its own count is 0, the call count is "0" whenever
     * internal calls are shown, and durations are cast to long before setDurationOfReports formats
     * them.
     */
    private ArrayList<String> setEntityGrandTotals(CallListReportNuxtRequest request, CallDirectionNuxtEntity c, ResourceBundle bundle) {
        return new ArrayList<>(Arrays.asList(bundle.getString("Overall_total")
                    ,request.isShowInternalCalls() ?"0": c.getGrandCallCount().toString()
                    ,c.getGrandLegCount().toString()
                    ,c.getGrandAnsweredCall().toString(),(c.getGrandLegCount() == 0L) ? "0" :
                    Formatter.formatFloatingPointPercentage((Float.toString(c.getGrandAnsweredCall()/(float)c.getGrandLegCount().longValue()*100f)), request.getDigitsAfterFloatPoint()) + "%",
                    (c.getGrandAnswer10Call() == 0L) ? "0" :
                            Formatter.formatFloatingPointPercentage((Float.toString(Float.valueOf(String.valueOf(c.getGrandAnswer10Call())).floatValue()/(float)c.getGrandLegCount().longValue()*100f)), request.getDigitsAfterFloatPoint()) + "%",
                    c.getGrandUnanswered().toString()
                    ,(Float.compare((float)c.getGrandLegCount(), 0f) == 0) ? "0" :
                    Formatter.formatFloatingPointPercentage((Float.toString(c.getGrandUnanswered()/(float)c.getGrandLegCount().longValue()*100f)), request.getDigitsAfterFloatPoint()) + "%",
                    c.getGrandUserUnanswered().toString()

                    ,(c.getGrandLegCount() == 0L) ? "0" :
                    Formatter.formatFloatingPointPercentage((Float.toString(c.getGrandUserUnanswered()/(float)c.getGrandLegCount().longValue()*100f)), request.getDigitsAfterFloatPoint()) + "%",
                    DateTimeUtility.setDurationOfReports((long)(double) c.getGrandAvgUnansweredDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint())
                    ,c.getGrandShortAnsweredCount().toString(),(Float.compare((float) c.getGrandLegCount(), 0f) == 0) ? "0" :
                    Formatter.formatFloatingPointPercentage((Float.toString(c.getGrandShortAnsweredCount() / (float)c.getGrandLegCount().longValue() * 100f)), request.getDigitsAfterFloatPoint()) + "%",
                    c.getGrandBusyCount().toString(),(Float.compare((float) c.getGrandLegCount(), 0f) == 0) ? "0" :
                    Formatter.formatFloatingPointPercentage((Float.toString(c.getGrandBusyCount()/(float)c.getGrandLegCount().longValue()*100f)), request.getDigitsAfterFloatPoint()) + "%",
                    c.getGrandFaultCount().toString(),c.getGrandLegCount() == 0L ? "0" :
                    Formatter.formatFloatingPointPercentage((Float.toString(c.getGrandFaultCount()/(float)c.getGrandLegCount().longValue()*100f)), request.getDigitsAfterFloatPoint()) + "%",
                    DateTimeUtility.setDurationOfReports((long)(float) c.getGrandDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint())
                    ,DateTimeUtility.setDurationOfReports((long)(double) c.getGrandAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    c.getGrandTotalUniquePersonnelCount().toString(),DateTimeUtility.setDurationOfReports((long) c.getGrandTotalAvgDurationPerPersonnel().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(c.getGrandCost().toString(), request.getDigitsAfterFloatPoint()),
                    (Float.compare((float) c.getGrandLegCount(), 0f) == 0) ? "0" :
                    Formatter.formatFloatingPoint(c.getGrandAvgCost().toString(), request.getDigitsAfterFloatPoint()),
                    ""));
    }
    /**
     * Builds one detail list of 24 cells for a repository row: a label, the call count, 21 metric
     * cells and a trailing empty cell, in the same order in both branches. Null count, duration
     * and cost fields print as "0". A null callDirection gives a null label, which the Other check
     * in getSiteCallList never matches.
     */
    private List<String> setEntityDetails(ResourceBundle bundle, CallListReportNuxtRequest request, CallDirectionNuxtEntity c) {
        List<String> detail = new ArrayList<>();
        if (Objects.isNull(c.getCallDirection())) {
            detail.add(null);
        } else if (request.getShowDetails() == 2) {
            // call direction comes as "<type code> <resource key>"
            String[] callDirection = c.getCallDirection().split(" ");
            switch (callDirection[0].trim()) {
                case "0":
                    detail.add(
                            bundle.getString(callDirection[1]) +
                                    ' ' +
                                    bundle.getString(CallDirection.UNKNOWN.getValue())
                    );
                    break;
                case "1":
                    detail.add(
                            bundle.getString(callDirection[1]) +
                                    ' ' +
                                    bundle.getString(CallDirection.SHORT_DISTANCE.getValue())
                    );
                    break;
                case "2":
                    detail.add(
                            bundle.getString(callDirection[1]) +
                                    ' ' +
                                    bundle.getString(CallDirection.LONG_DISTANCE.getValue())
                    );
                    break;
                case "3":
                    detail.add(
                            bundle.getString(callDirection[1]) +
                                    ' ' +
                                    bundle.getString(CallDirection.MOBILE.getValue())
                    );
                    break;
                case "4":
                    detail.add(
                            bundle.getString(callDirection[1]) +
                                    ' ' +
                                    bundle.getString(CallDirection.INTERNATIONAL.getValue())
                    );
                    break;
                case "5":
                    detail.add(
                            bundle.getString(callDirection[1]) +
                                    ' ' +
                                    bundle.getString(CallDirection.SERVICE.getValue())
                    );
                    break;
                case "6":
                    detail.add(bundle.getString("Outgoing_Internal"));
                    break;
                case "7":
                    detail.add(bundle.getString("Incoming_Internal"));
                    break;
                default:
                    // The Other count is distinctEntityCount minus (row - 1), or minus 4 without a
                    // row. For example, 12 entities and row 6 give "Other (7)".
                    detail.add(bundle.getString("Other") + " (" + (c.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                    break;
            }
        }
        else {
            // Outside showDetails 2, the whole callDirection string is itself the resource key.
            detail.add(bundle.getString(c.getCallDirection()));
        }

        // The call count cell is the raw count when showPercentages is null, and "count (share%)"
        // against totalCallCount when it is 1. It is "0" in every other case, including whenever
        // internal calls are shown. For example, 12 of 48 gives 12 / 48 * 100 = 25.0 before
        // formatting.
        if (!request.isShowInternalCalls() && Objects.isNull(request.getShowPercentages())){ detail.add(Objects.nonNull(c.getCallCount()) ?  c.getCallCount().toString() : "0");}
        else if (!request.isShowInternalCalls() &&  request.getShowPercentages() == 1) { detail.add(Objects.nonNull(c.getCallCount()) && c.getTotalCallCount() != 0L ?  c.getCallCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getCallCount() / (float)c.getTotalCallCount().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");}
        else {detail.add("0");}

        // With showPercentages 1, each count cell shows the count followed by its share of the
        // matching total field, and falls back to "0" when the count is null or that total is 0. A
        // null showPercentages takes the plain branch, and ratio cells in both branches multiply
        // the stored ratio by 100.
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
            detail.add(Objects.nonNull(c.getLegCount()) && c.getTotalLegCount() != 0L ? c.getLegCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getLegCount() / (float)c.getTotalLegCount().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Objects.nonNull(c.getAnsweredCall()) && c.getTotalAnsweredCall() != 0L ? c.getAnsweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getAnsweredCall() / (float)c.getTotalAnsweredCall().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getAnsweredRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            // The Answer10 sum is formatted as a duration here, in both branches.
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports((long) c.getAnswer10CallSum().doubleValue(),request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUnansweredCall()) && c.getTotalUnansweredCall() != 0L  ? c.getUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getUnansweredCall() / (float)c.getTotalUnansweredCall().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && c.getTotalUserUnansweredCall() != 0L ? c.getUserUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getUserUnansweredCall() / (float)c.getTotalUserUnansweredCall().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            // This rate is computed here as userUnansweredCall over legCount rather than read from
            // a stored ratio. For example, 3 of 60 legs gives 5.0 before formatting.
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && Objects.nonNull(c.getLegCount()) && c.getLegCount() != 0L ? Formatter.formatFloatingPointPercentage(Float.toString(c.getUserUnansweredCall() / (float)c.getLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long)(double) c.getAvgUnansweredDuration(),request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getShortDurationCount()) && c.getTotalShortDurationCount() != 0L ? c.getShortDurationCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getShortDurationCount() / (float)c.getTotalShortDurationCount().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getBusyCount()) && c.getTotalBusyCount() != 0L ? c.getBusyCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getBusyCount() / (float)c.getTotalBusyCount().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getFaultCount()) && c.getTotalFaultCount() != 0L ?  c.getFaultCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString((c.getFaultCount() / (float)c.getTotalFaultCount().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            // duration is a numeric string, parsed with Long.valueOf for the duration text and
            // with Long.parseLong for its share, so a string that is not an integer throws
            // NumberFormatException.
            detail.add(Objects.nonNull(c.getDuration()) && c.getTotalDuration() != 0L ? (DateTimeUtility.setDurationOfReports(Long.valueOf(c.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()))+ " (" +Formatter.formatFloatingPointPercentage(Float.toString((Long.parseLong(c.getDuration()) / (float)c.getTotalDuration().longValue()) * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long) c.getAverageDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUniquePersonnelCount())  ? c.getUniquePersonnelCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports((long) c.getAvgDurationPerPersonnel().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getCost()) ? Formatter.formatFloatingPoint(c.getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getAverageCost()) ?
                    Formatter.formatFloatingPoint(c.getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            // The trailing empty cell matches the trailing empty entry of the grand totals row,
            // keeping both lists at 24 entries.
            detail.add("");
        }

        else {
            // The plain branch has the same cells in the same order as the percentage branch, but
            // with no share percentages.
            detail.add(Objects.nonNull(c.getLegCount()) ? c.getLegCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAnsweredCall()) ? c.getAnsweredCall().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getAnsweredRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports((long) c.getAnswer10CallSum().doubleValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUnansweredCall()) ? c.getUnansweredCall().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) ? c.getUserUnansweredCall().toString() : "0");
            detail.add(Objects.nonNull(c.getUserUnansweredCall()) && Objects.nonNull(c.getLegCount()) && c.getLegCount() != 0L ? Formatter.formatFloatingPointPercentage(Float.toString(c.getUserUnansweredCall() / (float)c.getLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(c.getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long)(double) c.getAvgUnansweredDuration(),request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getShortDurationCount()) ? c.getShortDurationCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getBusyCount()) ? c.getBusyCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getFaultCount()) ? c.getFaultCount().toString() : "0");
            detail.add(Formatter.formatFloatingPointPercentage(Float.toString(c.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(c.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(c.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getAverageDuration()) ? DateTimeUtility.setDurationOfReports((long)(double) c.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getUniquePersonnelCount())  ? c.getUniquePersonnelCount().toString() : "0");
            detail.add(Objects.nonNull(c.getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports((long)(double) c.getAvgDurationPerPersonnel(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getCost()) ?  Formatter.formatFloatingPoint(c.getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(c.getAverageCost()) ?
                    Formatter.formatFloatingPoint(c.getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add("");
        }
        return detail;
    }
    /**
     * Creates the summary entity for a new rank from the row's organization, Total and Sum fields.
     * The exception is avgUnansweredDuration, which is read from the row itself. Ratios are
     * multiplied by 100 and given a percent sign, durations go through setDurationOfReports, and
     * null durations print as "0".
     */
    private void setEntityWithTotalValues(CallListReportNuxtRequest request, List<CallDirectionNuxtEntity> data, CallDirectionNuxtEntity c) {
        CallDirectionNuxtEntity callDirectionEntity = new CallDirectionNuxtEntity();
        callDirectionEntity.setOrganization(c.getOrganization());
        callDirectionEntity.setOrganizationId(c.getOrganizationId());
        callDirectionEntity.setCallCount(c.getTotalCallCount());
        callDirectionEntity.setLegCount(c.getTotalLegCount());
        callDirectionEntity.setAnsweredCallCount(c.getTotalAnsweredCall());
        callDirectionEntity.setAnsweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumAnsweredRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setAvgResponseTime(DateTimeUtility.setDurationOfReports((long)(double) c.getSumAnswer10CallSum(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
        callDirectionEntity.setMissedCallCount(c.getTotalUnansweredCall());
        callDirectionEntity.setMissedCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setUnansweredCallCount(c.getTotalUserUnansweredCall());
        callDirectionEntity.setUnansweredCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumUserMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setAvgUnansweredTime(Objects.nonNull(c.getAvgUnansweredDuration())? DateTimeUtility.setDurationOfReports((long)(double) c.getAvgUnansweredDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setShortDurationCallCount(c.getTotalShortDurationCount());
        callDirectionEntity.setShortDurationCallRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setBusyCount(c.getTotalBusyCount());
        callDirectionEntity.setBusyRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setFaultCount(c.getTotalFaultCount());
        callDirectionEntity.setFaultRatioStr(Formatter.formatFloatingPointPercentage(Float.toString(c.getSumFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
        callDirectionEntity.setDuration(Objects.nonNull(c.getTotalDuration()) ? DateTimeUtility.setDurationOfReports(c.getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setAvgDuration(Objects.nonNull(c.getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports(c.getTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
        callDirectionEntity.setUniquePersonnelCount(c.getUniquePersonnelCountByOrganization());
        callDirectionEntity.setAvgDurationPerPerson(Objects.nonNull(c.getAvgDurationPerPersonnelMain()) ?
                DateTimeUtility.setDurationOfReports((long) c.getAvgDurationPerPersonnelMain().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint())
                : "0");
        // Cost values are formatted with digitsAfterFloatPoint and parsed back with
        // Double.valueOf. The stored Double is therefore whatever Formatter's text parses to, and
        // a null total stores 0.0.
        callDirectionEntity.setCost(Double.valueOf(Objects.nonNull(c.getTotalCost()) ?Formatter.formatFloatingPoint(c.getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0"));
        callDirectionEntity.setAvgCost(Double.valueOf(Objects.nonNull(c.getTotalAvgCost()) ?Formatter.formatFloatingPoint(c.getTotalAvgCost().toString(), request.getDigitsAfterFloatPoint()) : "0"));
        data.add(callDirectionEntity);
    }
    /**
     * Assigns each known column value its filter group name. When no attribute has that value,
     * findAny is empty and setFilter goes to a fresh Attribute that is then discarded, so absent
     * columns are skipped. When several attributes share a value, findAny marks only one of them.
     */
    private void settingFilterConnections(ReportMetaDataEntity reportMetaDataEntity) {

        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("note")).findAny().orElse(new Attribute()).setFilter("content");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("extension")).findAny().orElse(new Attribute()).setFilter("extension");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("nameSurname")).findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("employeeRecordNo")).findAny().orElse(new Attribute()).setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("title")).findAny().orElse(new Attribute()).setFilter("personal-info");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("department")).findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("siteName")).findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("startDate")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("startTime")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("endDate")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("endTime")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("number")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("description")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("callTypeString")).findAny().orElse(new Attribute()).setFilter("call-direction-directory");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("duration")).findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("usageDuration")).findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("ringDuration")).findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("callId")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("statusStr")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("prefix")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("callIdObj")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("pbx")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("causeCode")).findAny().orElse(new Attribute()).setFilter("cause-code");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("termination")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("videoCodec")).findAny().orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x->x.getValue().equals("huntGroup")).findAny().orElse(new Attribute()).setFilter("hunt-group");

    }

    /**
     * Finishes the report columns after the data is built. Tooltips and texts are translated
     * first. Widths, formats, alignment, filter groups and the duration formatting step come next,
     * and the visibility rules run last.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity,CallListReportNuxtRequest request,boolean isCallCountHide){
        CallListUtil.avtivateValueFilterDetailsOrg(request,reportMetaDataEntity);
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is replaced before the text. If the tooltip key is missing, the text
                // is left untranslated as well; if only the text key is missing, the tooltip stays
                // translated. Either way a warning is logged and the loop goes on to the next
                // attribute.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException mre) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // The organization column, matched after strip(), gets a filter action with scopeRedirect.
        // When there is no such column, the action is set on a discarded Attribute.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("organization")).findAny().orElseGet(Attribute::new);
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_ALL_COLUMN_WIDTHS);
        callListUtil.setReportColumnFormat(reportMetaDataEntity,request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
        settingFilterConnections(reportMetaDataEntity);
        callListUtil.formatDurationCallDirection(request,bundle,reportMetaDataEntity);

        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // When internal calls are shown, callCount is hidden, and for a vcr login type,
            // compared ignoring case, its text becomes "-".
            if (request.isShowInternalCalls() && attribute.getValue().equals("callCount")){
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
            // cost and avgCost stay visible only for direction 1 with internal calls off; in every
            // other case they are hidden and take the same vcr text rule as callCount.
            if((request.isShowInternalCalls() || request.getDirection()!=1) && (attribute.getValue().equals("cost") || attribute.getValue().equals("avgCost"))){
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
            // The hideCallCount flag from the where clause hides callCount without changing its
            // text.
            if (isCallCountHide && attribute.getValue().equals("callCount")){
                attribute.setVisible(0);
            }
            if(request.isShowInternalCalls() || request.getDirection()!=1){
                if(attribute.getValue().equals("cost")){
                    attribute.setVisible(0);
                }else if ((attribute.getValue().equals("avgCost"))) {
                    attribute.setVisible(0);
                }
            }
        });
    }
}
