/*
 * Builds the grid for the per-number call report broken down by company: one summary row per
 * number, a list of company detail rows under each, grand totals and display metadata. The method
 * resolves messages and report metadata, runs the daily call-table update unless the login type is
 * "vcr", queries the repository and hides columns by direction and flags. One pass over the result
 * rows groups consecutive rows sharing a dense rank, turning the first row of each rank into a
 * summary row and moving any "Other" row to the end of its group. Totals and the row count come
 * from the first result row.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberCompanyCallNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberCompanyCallNuxtService;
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
 * Spring service whose five collaborators arrive through the Lombok all-args constructor in field
 * order; all per-request state lives in local variables of the method.
 */
@Service
@AllArgsConstructor
public class NumberCompanyCallNuxtService implements INumberCompanyCallNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private NumberCallReportUtility numberCallReportUtility;
    private IUpdateCallTablesService updateCallTablesService;
    private IPermissionsRepository permissionsRepository;
    /**
     * Returns rows that pair company values with the number's totals (the sum fields), report-wide
     * grand fields, a dense rank that groups rows and a row count rCount.
     */
    private INumberCompanyCallNuxtRepository numberCompanyCallRepository;


    @Override
    public GridResponse<ReportModel> getCompanyNumberCalls(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {

        // Every label below (Other, Overall_total, the report name) comes from this bundle in the
        // user's locale; getString throws MissingResourceException for a missing key.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<NumberCompanyCallEntity> data = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        // detailList gathers the detail rows of the group being read, rowDetail the finished
        // groups, and others holds the group's Other row until the group closes so it is appended
        // last.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();

        // Phonebook read level for this user; it is consulted only for undefined numbers, where 5
        // or more adds the address-book link.
        final Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");

        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        numberCallReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // The repository switches on the direction, so a missing one defaults to 0.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }

        // Taken from the where clause built for this request; it feeds the table update and
        // decides below whether sumCallCount is hidden.
        final Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        // The daily call-table update runs before the repository query unless the context's login
        // type equals "vcr", ignoring case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, Boolean.FALSE, bundle, "sumCallCount");
        }
        List<NumberCompanyCallEntity> calls = numberCompanyCallRepository.getCompanyCallList(request);
        // rCount of the first row, or 0 with no rows, is passed with top to delegateSizeOfReports
        // and ends up as meta.total.
        Long counts = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(calls) ? 0L : calls.get(0).getRCount(), request.getTop());

        // Visibility 3 hides a column and is read again for the grand-total cost; if no attribute
        // matches, orElseGet makes a fresh Attribute outside the list, so the metadata stays
        // unchanged.
        if (request.isShowInternalCalls() || isCallCountHide) {
            Attribute callCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCallCount")).findFirst().orElseGet(Attribute::new);
            callCount.setVisible(3);
        }

        // Cost stays visible only for direction 1 without internal calls; direction 0 or 2 hides
        // it.
        if (request.isShowInternalCalls() || request.getDirection() != 1) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCost")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }

        // The chart column is hidden for direction 0 or internal calls, so it shows for direction
        // 1 or 2 without them.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("chart")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }

        // p is the previous row's dense rank, empty while no group is open; count lets the loop
        // spot the last row and flush the final group.
        String p = "";
        int count = 0;
        for (NumberCompanyCallEntity numberCompanyCall : calls) {
            // The rank set records which ranks already have a summary row. Grouping relies on rows
            // of one rank arriving together: a rank seen again later opens a new detail group
            // without a new summary row.
            boolean visited = numberCallReportUtility.isVisited(numberCompanyCall.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!visited) {
                // The first row of a rank becomes the summary row; durations and costs follow the
                // request's duration type and decimal digits, and actions stays null unless the
                // number is undefined.
                NumberCompanyCallEntity entity = NumberCompanyCallEntity.builder()
                        .number(numberCompanyCall.getNumber())
                        .sumCallCount(numberCompanyCall.getSumCallCount())
                        .totalCallLeg(numberCompanyCall.getTotalCallLeg())
                        .totalDuration(DateTimeUtility.setDurationOfReports(Long.valueOf(numberCompanyCall.getSumDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .sumCost(Formatter.formatFloatingPoint(numberCompanyCall.getSumTotalCost().toString(), request.getDigitsAfterFloatPoint()))
                        .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                        .actions(Boolean.TRUE.equals(numberCompanyCall.getIsUndefined()) && phoneBookPermission >= 5 ? "<a href=\"#\"><i class=\"far fa-address-book\"></i></a>" : null)
                        .build();
                data.add(entity);
            }
            count++;
            // "DIGER" rows aggregate the remaining companies and are labelled with how many they cover
            detail.add(numberCompanyCall.getCompanyName().equals("DIGER") ? bundle.getString("Other") + " (" + (numberCompanyCall.getDistinctCompanyCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")" : numberCompanyCall.getCompanyName());
            detail.add(numberCompanyCall.getCallCount().toString());
            detail.add(numberCompanyCall.getCallLeg().toString());
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(numberCompanyCall.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(Formatter.formatFloatingPoint(numberCompanyCall.getTotalCost().toString(), request.getDigitsAfterFloatPoint()));
            // The two empty strings pad the detail to seven entries, matching the seven summary
            // fields, with blanks under chart and actions.
            detail.add("");
            detail.add("");
            // A change of rank closes the previous group: its Other row, if any, goes last and the
            // group joins rowDetail. Example: ranks 1, 1, 2 give groups [1a, 1b] and [2a], lined
            // up with two summary rows.
            if (!p.equals("") && !numberCompanyCall.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt to recognise the Other row; distinctCompanyCount 12 with row 6
            // gives "Other (7)" (12 - 5), and with no row "Other (8)" (12 - 4).
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (numberCompanyCall.getDistinctCompanyCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            p = numberCompanyCall.getDenseRank().toString();
            // The last row flushes the open group the same way; with no rows the loop never runs
            // and rowDetail stays empty.
            if (calls.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        List<String> grandTotals = null;

        // Grand values come from the first row; the cost cell is blank when sumCost was hidden
        // above, and the list stays null for an empty result.
        if (!calls.isEmpty()) {
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                    calls.get(0).getGrandCallCount().toString(), calls.get(0).getGrandCallLeg().toString(),
                    DateTimeUtility.setDurationOfReports(calls.get(0).getGrandDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCost")).findFirst().orElseGet(Attribute::new).getVisible().equals(3) ? "" :
                            Formatter.formatFloatingPoint(calls.get(0).getGrandCost().toString(), request.getDigitsAfterFloatPoint())));
        }

        // details is dropped only when row is 0 and grandTotals whenever top is set; fixLeft
        // survives only below the attribute count (3 of 8 stays, 8 of 8 becomes null), and
        // duration type 2 or 3 picks its own style map, anything else the default.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ? rowDetail : null)
                .meta(Meta.builder()
                        .type(NumberCompanyCallEntity.class)
                        .name(bundle.getString("Number_report_by_company"))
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
