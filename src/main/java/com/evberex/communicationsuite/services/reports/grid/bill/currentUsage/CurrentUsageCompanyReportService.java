/*
 * Serves a company-level current usage grid. It checks the caller's page read permission, may
 * force data recency to 3, validates the numeric request fields, then prepares the report metadata
 * and loads rows from the company repository. Separately, it looks up bill days for the requested
 * companies and uses them to decide whether a single last bill date can be shown. When only counts
 * and totals are requested, it returns meta, headers and a count without rows; otherwise it adds
 * grand totals and the data.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsage;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageCompanyReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.currentUsage.ICurrentUsageCompanyReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CurrentUsageUtility;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CurrentUsageCompanyReportService extends BaseService
        implements ICurrentUsageCompanyReportService, LoggerSupport {

    /**
     * These are set only by the constructor and shared by all requests; no per-request state is
     * kept in fields.
     */
    private ReportUtility reportUtility;
    private IPermissionsService permissionsService;
    private CurrentUsageUtility currentUsageUtility;
    private ICurrentUsageCompanyReportRepository currentUsageCompanyReportRepository;
    private ICurrentUsageReportRepository currentUsageReportRepository;

    /**
     * The permission check comes first. The recency override and validation run before the query,
     * which receives the request in whatever state these steps leave it.
     */
    @Override
    public GridResponse<ReportModel> getCurrentUsageCompany(CurrentUsageReportRequest request, String pageId)
            throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Read levels whose value is below USER's are rejected.
        if (permission.getRead() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        /* If the data recency has to be overridden, set it to 3 */
        if (currentUsageUtility.dataRecencyOverrideCheck(request)) {
            request.setDataRecency(3);
        }

        // Since && binds tighter than ||, a bad top or a bad digit count alone triggers the
        // exception. For example, "-1" fails the pattern and "4" passes.
        if (Objects.nonNull(request.getTop()) && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$") ||
                Objects.nonNull(request.getDigitsAfterFloatPoint()) && !request.getDigitsAfterFloatPoint()
                        .toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) {
            throw new InvalidParameterException("Please enter positive and numeric value");
        }

        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        currentUsageUtility.setAppLevelAdjustmentsCompany(bundle, reportMetaDataEntity, request);

        List<Integer> companyIds = request.getCompanies();
        List<Integer> tcellBillDays = new ArrayList<>();

        // Bill days are only fetched when companies are given; a null or empty list leaves an
        // empty list, so no mismatch is seen.
        if (companyIds != null && !companyIds.isEmpty()) {
            tcellBillDays = currentUsageReportRepository.findTcellBillDaysByCompanyIds(companyIds);
        }

        // A mismatch means more than one distinct bill day. The flag is true when there is no
        // company filter at all, or when several companies have differing days. For example, days
        // [5, 20] give true and [5, 5] give false.
        boolean tcellBillDayMismatch = tcellBillDays.stream().distinct().count() > 1;
        boolean nonDisctinctCompany = companyIds!=null && companyIds.size()>1 && tcellBillDayMismatch || companyIds == null;

        List<CurrentUsage> data = currentUsageCompanyReportRepository.getCurrentUsageCompany(bundle, request);

        // This path counts rows the same way as the full path, but the response it returns has
        // neither data nor grand totals.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            final Long count = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(data) ? 0L
                    : data.get(0).getRCount(), request.getTop());
            return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count);
        }

        // The per-row internet column formatting is applied only when a row limit is present.
        if (Objects.nonNull(request.getRowLimit())) {
            for (CurrentUsage cu : data) {
                ReportUtility.setInternetFormatEmbeddedMail(request, cu, CurrentUsage.class, CurrentUsageUtility.CURRENT_USAGE_INTERNET_COLUMN);
            }
        }

        List<String> grandTotals;
        // With no rows, the zero-filled list keeps the same eight positions as the populated one.
        if (data.isEmpty()) {
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"), "", "", "", "0", "0", "0", "0"));
        } else {
            // The counts come from the first row, with null shown as "".
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"), "", "", "",
                    data.get(0).getGrandTotalUsedCount() == null ? "" : data.get(0).getGrandTotalUsedCount().toString(),
                    data.get(0).getGrandTotalUnusedCount() == null ? "" : data.get(0).getGrandTotalUnusedCount().toString(),
                    data.get(0).getGrandTotalPassiveCount() == null ? "" : data.get(0).getGrandTotalPassiveCount().toString(),
                    data.get(0).getGrandTotalGsmCount() == null ? "" : data.get(0).getGrandTotalGsmCount().toString()
            ));
        }

        // lastBillDate is set from the first row only when rows exist and the companies are not
        // flagged as having differing or unknown bill days.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(CurrentUsage.class).name(bundle.getString("Current_usage_company"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft()
                                < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(CurrentUsageUtility.getCurrentUsageExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() : 0)
                        .lastBillDate(!nonDisctinctCompany && !data.isEmpty() ? data.get(0).getLastBillDate() : null)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null) /* hide grand totals from top reports */
                .build();

        // The total is the first row's getRCount, or 0 when there are no rows, adjusted by top
        // through the helper.
        Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(data) ? 0L
                : data.get(0).getRCount(), request.getTop());
        gridResponse.getMeta().setTotal(totalCount);
        gridResponse.setData(new ArrayList<>(data));
        return gridResponse;
    }

    /**
     * Builds a response whose meta includes the given count as its total, plus headers; it sets no
     * data and no grand totals.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CurrentUsageReportRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount) {
        return GridResponse.builder()
                .meta(Meta.builder()
                        .type(CurrentUsage.class).name(bundle.getString("Current_usage_company"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft()
                                < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(CurrentUsageUtility.getCurrentUsageExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() : 0)
                        .total(rCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * All dependencies are supplied through this constructor.
     */
    public CurrentUsageCompanyReportService(
            final ReportUtility reportUtility,
            final IPermissionsService permissionsService,
            final CurrentUsageUtility currentUsageUtility,
            final ICurrentUsageCompanyReportRepository currentUsageCompanyReportRepository,
            final ICurrentUsageReportRepository currentUsageReportRepository) {
        this.reportUtility = reportUtility;
        this.permissionsService = permissionsService;
        this.currentUsageUtility = currentUsageUtility;
        this.currentUsageCompanyReportRepository = currentUsageCompanyReportRepository;
        this.currentUsageReportRepository = currentUsageReportRepository;
    }
}
