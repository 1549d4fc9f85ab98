/*
 * Builds the Company Job Order Summary grid for one report page. It first checks the page's read
 * right, then prepares the report metadata and runs two repository queries: one for the
 * per-company rows and one for the grand totals and chart data. The grid response is assembled in
 * steps and can return early at two points. A request for counts and totals only stops before rows
 * are attached. An export stops before charts are built, so neither of those paths needs the chart
 * data.
 */
package com.evberex.communicationsuite.services.joborders;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.SummaryJobOrdersResponseCompany;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.joborders.SummaryCompanyJobOrderRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.JobOrdersReportUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Reports Page -> Company Job Order Summary: the job order counts per company (waiting, sent,
 * cancelled, OİM, delivered, process ended, completed, total), their grand totals and, for users
 * who show graphs, a pie of the top companies and a line chart over time.
 */
@Service
public class SummaryCompanyJobOrderService implements LoggerSupport {

    /**
     * Every collaborator is set only by the constructor below and is not changed afterwards.
     */
    private IPermissionsService permissionsService;
    private ReportUtility reportUtility;
    private JobOrdersReportUtility jobOrdersReportUtility;
    private SummaryCompanyJobOrderRepository summaryCompanyJobOrderRepository;

    /**
     * The suppression covers the casts of the mixed list returned by getJobOrdersGraphAndTotal,
     * whose entries have different types.
     */
    @SuppressWarnings("unchecked")
    public GridResponse<ReportModel> getJobOrdersGroupByCompany(JobOrderReportRequest request, String pageId, boolean isExport)
            throws UnprocessableEntityException {
        // The signed-in user from the request context supplies the locale for messages, the user
        // id for the permission check and the date formatting.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // The check runs before any query, so a user whose read level is below USER causes no
        // database work.
        if (permission.getRead() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // This runs before the metadata and both queries, which all receive the same request
        // object.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // The bundle is passed so the company-specific adjustments to the metadata can use
        // localized texts.
        jobOrdersReportUtility.setAppLevelAdjustmentsCompany(bundle, reportMetaDataEntity);

        // The isExport flag goes to the query as well, so an export can fetch rows differently
        // from the screen grid.
        List<SummaryJobOrdersResponseCompany> jobOrders = summaryCompanyJobOrderRepository.getJobOrdersGroupByCompany(request, isExport);
        // The count is read from the first row's rcount. A null or empty list counts as 0 and is
        // then passed with top to delegateSizeOfReports.
        Long total = ReportHelper.delegateSizeOfReports(
                CollectionUtils.isEmpty(jobOrders) ? 0L : jobOrders.get(0).getRcount(), request.getTop());

        // fixLeft is kept only when it is below the number of attributes. For example, 3 with 5
        // attributes is kept, while 5 with 5 attributes becomes null. A missing
        // digitsAfterFloatPoint becomes 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(SummaryJobOrdersResponseCompany.class)
                        .name(bundle.getString("job_orders_company_report_name"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(JobOrdersReportUtility.JOB_ORDERS_COMPANY_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                                ? request.getDigitsAfterFloatPoint() : 0)
                        .total(total)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // [grand totals row, pie data, line chart]; the charts are there only for users who show
        // graphs and when the totals query found rows.
        List<Object> graphAndTotal = summaryCompanyJobOrderRepository.getJobOrdersGraphAndTotal(request, isExport);
        // Index 0 is read without a size check. Indexes 1 and 2 are read only after the size
        // checks below.
        List<String> grandTotals = (List<String>) graphAndTotal.get(0);
        // Grand totals are left out when top limits the rows.
        gridResponse.setGrandTotals(request.getTop() == null && !grandTotals.isEmpty() ? grandTotals : null);

        // A null flag counts as false. When the flag is true, the response carries the meta total
        // and grand totals but no rows and no chart.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return gridResponse;
        }
        // The rows are copied into a new list so the company rows fit the response's ReportModel
        // data.
        gridResponse.setData(new ArrayList<>(jobOrders));

        // Exports never get a chart. A result with only the totals entry gets none either.
        if (!isExport && graphAndTotal.size() > 1) {
            List<Object> pieChartData = (List<Object>) graphAndTotal.get(1);
            // A missing line-chart entry becomes an empty map. A present entry is copied into a
            // new HashMap before it is passed on.
            HashMap<String, Object> lineChartData = graphAndTotal.size() > 2
                    ? new HashMap<>((Map<String, Object>) graphAndTotal.get(2)) : new HashMap<>();
            gridResponse.setChart(jobOrdersReportUtility.createChartObjectCompany(jobOrders, user, pieChartData, lineChartData));
        }
        return gridResponse;
    }

    /**
     * The constructor takes all dependencies so that Spring injects them when it creates the
     * service.
     */
    public SummaryCompanyJobOrderService(final IPermissionsService permissionsService,
                                         final ReportUtility reportUtility,
                                         final JobOrdersReportUtility jobOrdersReportUtility,
                                         final SummaryCompanyJobOrderRepository summaryCompanyJobOrderRepository) {
        this.permissionsService = permissionsService;
        this.reportUtility = reportUtility;
        this.jobOrdersReportUtility = jobOrdersReportUtility;
        this.summaryCompanyJobOrderRepository = summaryCompanyJobOrderRepository;
    }
}
