/*
 * Builds a per-number call grid broken down by person. Each number gets one summary row, plus a
 * nested list of per-person detail rows. The request is first prepared: its length is set from
 * top, direction gets a default and a filter is built. Call tables may then be refreshed, and the
 * ranked rows are read from the repository. Cost and chart columns are marked hidden for some
 * direction settings. The rows are then walked in order, grouped by dense rank. A group closes
 * whenever the dense rank changes, so rows of one number must arrive together. Totals and grand
 * totals are read from the first row.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberPersonCallNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberPersonCallNuxtService;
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
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.setLengthWithTopParameter;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.util.CollectionUtils.isEmpty;

/**
 * Lombok's constructor over all five fields is how Spring injects this service's collaborators. No
 * field is assigned anywhere else in the class.
 */
@AllArgsConstructor
@Service
public class NumberPersonCallNuxtService implements INumberPersonCallNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private NumberCallReportUtility numberCallReportUtility;
    private IPermissionsRepository permissionsRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private INumberPersonCallNuxtRepository numberPersonCallNuxtRepository;

    /**
     * Builds the grid in two parallel parts. data holds one summary entity per distinct dense
     * rank. details holds one list of person rows per rank, in the same order. The request object
     * is changed in place: its length is set, and its direction is defaulted to 0 when null.
     * Callers see those changes after the call returns.
     */
    @Override
    public GridResponse<ReportModel> getPersonNumberCalls(
            CallListReportNuxtRequest request,
            User user,
            String pageId
    ) throws UnprocessableEntityException {

        // Every label below comes from this bundle in the user's locale, including Other,
        // Overall_total and the report name. A missing key makes getString throw
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<NumberPersonCallEntity> data = new ArrayList<>();
        // Dense ranks are passed to isVisited, which decides whether a summary row is built for
        // them.
        Set<String> entities = new HashSet<>();
        // detailList gathers the person lines of the current dense-rank group, and rowDetail
        // collects each finished group. others holds back the group's Other line so it can be
        // appended last.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();

        // This read level is later compared with 5 to decide whether undefined numbers get the
        // phonebook link.
        Integer phoneBookPermission = this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");

        // This runs before the metadata lookup and the query, so both see the request as this
        // helper leaves it.
        setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(request, pageId, user);

        this.numberCallReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // The default is set before the where clause is built. The later checks `!= 1` and `== 0`
        // unbox this Integer, so it must hold a value.
        if(isNull(request.getDirection())){
            request.setDirection(0);
        }

        var callListFilterSelectorNuxt = CallListFilterSelectorNuxt.createWhereClause(request);

        Boolean isCallCountHide = callListFilterSelectorNuxt.getHideCallCount();

        // The refresh runs for every login type except vcr. It is told whether call counts are
        // hidden and is given sumCallCount as the column name.
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))){
            this.updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "sumCallCount");
        }

        List<NumberPersonCallEntity> calls = this.numberPersonCallNuxtRepository.getPersonCalls(request);
        // Every row carries the total row count as RCount, so the first row supplies it. With no
        // rows, 0 is passed on before the top limit is applied.
        Long counts = ReportHelper.delegateSizeOfReports(isEmpty(calls) ? 0L : calls.get(0).getRCount().longValue(), request.getTop());

        // Visibility 3 is the value the grand total checks later to blank the cost. Cost keeps its
        // setting only when direction is 1 and internal calls are off. If no attribute matches,
        // orElseGet returns a detached Attribute, so the change touches nothing.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCost")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }
        // The chart column is marked the same way when internal calls are shown or direction is 0,
        // the default set above.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            Attribute chart = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("chart")).findFirst().orElseGet(Attribute::new);
            chart.setVisible(3);
        }

        // count detects the last row. p holds the previous row's dense rank and is empty before
        // the first row, so no group is flushed then.
        int count = 0;
        String p = "";
        for (NumberPersonCallEntity numberPersonCall : calls) {

            // Several rows share a dense rank, one per person of the same number. A summary row is
            // built only when isVisited reports the rank as unseen, but every row still yields a
            // detail line.
            boolean visited = this.numberCallReportUtility.isVisited(numberPersonCall.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();

            if (!visited) {

                // The summary uses number-wide sums (sumDuration, sumTotalCost), whereas detail
                // lines use per-person values. The duration is turned into a Long through its
                // string form, then formatted by durationType and digits.
                NumberPersonCallEntity entity =
                        NumberPersonCallEntity.builder().
                        number(numberPersonCall.getNumber()).
                        totalCallLeg(numberPersonCall.getTotalCallLeg()).
                        totalDuration(DateTimeUtility.setDurationOfReports(Long.valueOf(numberPersonCall.getSumDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())).
                        sumCost(Formatter.formatFloatingPoint(numberPersonCall.getSumTotalCost().toString(), request.getDigitsAfterFloatPoint())).
                        chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>").
                        actions((Boolean.TRUE.equals(numberPersonCall.getIsUndefined()) && phoneBookPermission >= 5) ? "<a href=\"#\"><i class=\"far fa-address-book\"></i></a>" : null).
                        build();

                data.add(entity);
            }

            count = count+1;
            // A detail line has six columns, matching the summary: name, legs, duration, cost, and
            // blanks under chart and actions. A first name of DIGER marks the remaining persons.
            // It is shown as Other with distinctPersonCount minus (row - 1), or minus 4 when row
            // is null. For example, 12 persons with row 5 give "Other (8)".
            detail.add(numberPersonCall.getFirstName().equals("DIGER") ? (bundle.getString("Other") + " (" + (numberPersonCall.getDistinctPersonCount() - (nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")") : numberPersonCall.getFirstName());
            detail.add(numberPersonCall.getLegCount().toString());
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(numberPersonCall.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(Formatter.formatFloatingPoint(numberPersonCall.getTotalCost().toString(), request.getDigitsAfterFloatPoint()));
            detail.add("");
            detail.add("");
            // A change of dense rank closes the previous group. Its pending Other line is appended
            // last, the group is added to rowDetail, and a new group starts.
            if(!p.equals("") && !numberPersonCall.getDenseRank().toString().equals(p)){
                if(!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The label is rebuilt as above to recognise the Other line. That line is held back
            // rather than appended, so it ends up after the named persons even if it arrives
            // first.
            if(detail.get(0).equals(bundle.getString("Other") + " (" + (numberPersonCall.getDistinctPersonCount() - (nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")){
                others = new ArrayList<>(detail);
            }
            else{
                detailList.add(detail);
            }
            p = numberPersonCall.getDenseRank().toString();

            // At the last row the open group is flushed the same way, giving one list per dense
            // rank. For example, ranks 1,1,1,2 with DIGER first give [[A, B, Other], [C]]. With no
            // rows, rowDetail stays empty.
            if (calls.size() == count) {
                if(!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Grand totals stay null for an empty result. Otherwise they come from the first row's
        // grand fields, with cost left blank when sumCost was marked 3.
        List<String> grandTotals = null;
        if (!calls.isEmpty()) {
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), calls.get(0).getGrandLegCount().toString(), DateTimeUtility.setDurationOfReports(calls.get(0).getGrandDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("sumCost")).findFirst().orElseGet(Attribute::new).getVisible().equals(3) ? "" : Formatter.formatFloatingPoint(calls.get(0).getGrandCost().toString(), request.getDigitsAfterFloatPoint())));
        }

        // Grand totals are sent only when top is null. Duration types 2 and 3 select their own
        // person style maps, and null or any other type uses the default map. Digits default to 0
        // when the request leaves them null.
        return  GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .details(nonNull(request.getRow()) && request.getRow()!= 0 || isNull(request.getRow()) ? rowDetail : null) // Row details are omitted when row is 0
                .meta(
                        Meta.builder()
                        .type(NumberCompanyCallEntity.class).name(bundle.getString("Number_report_by_person"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(nonNull(reportMetaDataEntity.getFixLeft()) &&  reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null) // Check has fixed left column or not
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(
                        isNull(request.getDurationType()) ? NumberCallReportUtility.NUMBER_CALL_PERSON_LIST_EXPORT_STYLE_MAP :
                        request.getDurationType().equals(2) ? NumberCallReportUtility.NUMBER_CALL2_PERSON_LIST_EXPORT_STYLE_MAP :
                        request.getDurationType().equals(3) ? NumberCallReportUtility.NUMBER_CALL3_PERSON_LIST_EXPORT_STYLE_MAP :
                        NumberCallReportUtility.NUMBER_CALL_PERSON_LIST_EXPORT_STYLE_MAP
                        )
                        .digitsAfterFloatPoint(nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(counts)
                        .build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }
}
