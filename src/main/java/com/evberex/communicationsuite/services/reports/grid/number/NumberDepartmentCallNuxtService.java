/*
 * Builds the grid for the per-number call report broken down by department: a summary row per
 * number, the department rows beneath it, grand totals and metadata for display and export. After
 * loading messages, metadata and the phonebook permission, the method may refresh the daily call
 * tables, fetches the rows and hides the call count, cost or chart columns depending on flags and
 * direction. A single loop walks rows grouped by dense rank, emitting a summary row for each new
 * rank and collecting department rows per rank with the "Other" row placed last. The first row
 * also supplies the grand totals and the row count.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service built by the Lombok all-args constructor from its five fields; it holds no
 * per-request state, everything lives in the method's locals.
 */
@Service
@AllArgsConstructor
public class NumberDepartmentCallNuxtService implements INumberDepartmentCallNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private NumberCallReportUtility numberCallReportUtility;
    private IUpdateCallTablesService updateCallTablesService;
    private IPermissionsRepository permissionsRepository;
    /**
     * Rows combine department values with the number's summed totals, report-wide grand fields, a
     * dense rank used for grouping and the row count rCount.
     */
    private INumberDepartmentCallNuxtRepository numberDepartmentCallRepository;

    @Override
    public GridResponse<ReportModel> getDepartmentNumberCalls(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Locale for all labels built below; a key missing from the bundle makes getString throw
        // MissingResourceException.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<NumberDepartmentCallEntity> data = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        // detailList holds the open group's department rows, rowDetail every closed group, and
        // others the open group's Other row, kept aside so it is always appended after the named
        // departments.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();

        // Read level on the phonebook page; only undefined numbers check it, and 5 or more adds
        // the address-book link to actions.
        final Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");

        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        numberCallReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // The repository switches on the direction, so a missing one defaults to 0.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }

        // Comes from the where clause built for this request and is used both by the call-table
        // update and to hide sumCallCount.
        final Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();

        // Runs the daily call-table update before the query for every login type except "vcr",
        // compared ignoring case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, Boolean.FALSE, bundle, "sumCallCount");
        }
        List<NumberDepartmentCallEntity> calls = numberDepartmentCallRepository.getDepartmentCallList(request);
        // Row count for paging: rCount from the first row, or 0 with an empty result, passed
        // through delegateSizeOfReports with top; reported as meta.total.
        Long counts = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(calls) ? 0L : calls.get(0).getRCount(), request.getTop());

        // Setting visibility 3 hides the column; an attribute value missing from the metadata
        // makes orElseGet return a new Attribute not in the list, so the call has no effect.
        if (request.isShowInternalCalls() || isCallCountHide) {
            Attribute callCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCallCount")).findFirst().orElseGet(Attribute::new);
            callCount.setVisible(3);
        }

        // Cost is kept only when direction is 1 and internal calls are off; direction 0 or 2 hides
        // it.
        if (request.isShowInternalCalls() || request.getDirection() != 1) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCost")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }

        // Chart is hidden for direction 0 or internal calls, so for example direction 1 without
        // internal calls keeps it.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("chart")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }
        // p tracks the dense rank of the previous row, empty before the first row; count
        // identifies the last row so the final group is flushed.
        String p = "";
        int count = 0;
        for (NumberDepartmentCallEntity numberDepartmentCall : calls) {
            // The rank set tells whether this rank already has a summary row; rows of one rank
            // must come together, or a repeated rank later would start a new detail group with no
            // summary row.
            boolean visited = numberCallReportUtility.isVisited(numberDepartmentCall.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!visited) {
                // Only the first row of a rank builds a summary row, using the number's summed
                // values formatted by duration type and decimal digits; actions is null unless the
                // number is undefined and the permission suffices.
                NumberDepartmentCallEntity entity = NumberDepartmentCallEntity.builder()
                        .number(numberDepartmentCall.getNumber())
                        .sumCallCount(numberDepartmentCall.getSumCallCount())
                        .totalCallLeg(numberDepartmentCall.getTotalCallLeg())
                        .totalDuration(DateTimeUtility.setDurationOfReports(Long.valueOf(numberDepartmentCall.getSumDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .sumCost(Formatter.formatFloatingPoint(numberDepartmentCall.getSumTotalCost().toString(), request.getDigitsAfterFloatPoint()))
                        .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                        .actions(Boolean.TRUE.equals(numberDepartmentCall.getIsUndefined()) && phoneBookPermission >= 5 ? "<a href=\"#\"><i class=\"far fa-address-book\"></i></a>" : null)
                        .build();
                data.add(entity);
            }
            count++;
            // "DIGER" rows aggregate the remaining departments and are labelled with how many they cover
            detail.add(numberDepartmentCall.getDepartmentName().equals("DIGER") ? bundle.getString("Other") + " (" + (numberDepartmentCall.getDistinctDepartmentCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")" : numberDepartmentCall.getDepartmentName());
            detail.add(numberDepartmentCall.getCallCount().toString());
            detail.add(numberDepartmentCall.getCallLeg().toString());
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(numberDepartmentCall.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(Formatter.formatFloatingPoint(numberDepartmentCall.getTotalCost().toString(), request.getDigitsAfterFloatPoint()));
            // The two blanks bring the detail to seven entries, aligned with the seven summary
            // fields, leaving chart and actions empty.
            detail.add("");
            detail.add("");
            // When the rank differs from the previous one the open group is closed, its Other row
            // appended last and the group pushed to rowDetail; ranks 4, 4, 5 yield [4a, 4b] then
            // [5a].
            if (!p.equals("") && !numberDepartmentCall.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Rebuilds the Other label to pick out that row; distinctDepartmentCount 9 with row 4
            // gives "Other (6)" (9 - 3), with no row "Other (5)" (9 - 4).
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (numberDepartmentCall.getDistinctDepartmentCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            p = numberDepartmentCall.getDenseRank().toString();
            // On the final row the open group is flushed the same way; an empty result skips the
            // loop and leaves rowDetail empty.
            if (calls.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        List<String> grandTotals = null;

        // Grand totals use the first row's grand columns; cost is blank when sumCost was hidden
        // above, and the list stays null when there are no rows.
        if (!calls.isEmpty()) {
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                    calls.get(0).getGrandCallCount().toString(), calls.get(0).getGrandCallLeg().toString(),
                    DateTimeUtility.setDurationOfReports(calls.get(0).getGrandDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCost")).findFirst().orElseGet(Attribute::new).getVisible().equals(3) ? "" :
                            Formatter.formatFloatingPoint(calls.get(0).getGrandCost().toString(), request.getDigitsAfterFloatPoint())));
        }

        // details is omitted only when row equals 0, grandTotals whenever top is set; fixLeft is
        // kept only if smaller than the attribute count, and the style map follows duration type 2
        // or 3, otherwise the default.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ? rowDetail : null)
                .meta(Meta.builder()
                        .type(NumberCompanyCallEntity.class)
                        .name(bundle.getString("Number_report_by_department"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                                                .styleMap(
                                Objects.isNull(request.getDurationType()) ? NumberCallReportUtility.NUMBER_CALL_ORG_LIST_EXPORT_STYLE_MAP
                                        : request.getDurationType().equals(2) ?
                                        NumberCallReportUtility.NUMBER_CALL2_ORG_LIST_EXPORT_STYLE_MAP :
                                        request.getDurationType().equals(3) ?
                                                NumberCallReportUtility.NUMBER_CALL3_ORG_LIST_EXPORT_STYLE_MAP : NumberCallReportUtility.NUMBER_CALL_ORG_LIST_EXPORT_STYLE_MAP
                        )
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .value("rowDetail")
                                .build())
                        .total(counts)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }
}
