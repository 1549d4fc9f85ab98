/*
 * Builds the site-level access-log grid for the Nuxt client in one of two modes: per-site summary,
 * or per-site drill-down by HTTP status or URL. The current user from ContextManager sets the
 * locale bundle, the permission lookup and the report metadata. The metadata gets its widths, site
 * filter action, format, alignment and localized headers before any log data is read. Summary mode
 * takes rows from getLogList and totals from getCount, deriving an Other column per row.
 * Drill-down mode reads getLogDetail and regroups its flat rows by dense rank into nested details.
 */
package com.evberex.communicationsuite.services.reports.log;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.log.SiteReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ISiteReportLogsNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.ISiteReportLogsNuxtService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ReportLogsReportsUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose four collaborators come only through the constructor; the shown code never
 * reassigns them.
 */
@Service
public class SiteReportLogsNuxtService implements ISiteReportLogsNuxtService, LoggerSupport {

    private ReportLogsReportsUtility logsReportsUtility;
    private ReportUtility reportUtility;
    private ISiteReportLogsNuxtRepository siteReportLogsRepository;
    private IPermissionsService permissionsService;

    /**
     * Throws AuthorizedException before any metadata or log query when isAuthorized fails. When
     * request.getDetail() is null the response carries flat per-site rows and null details.
     * Otherwise data holds the rows picked per rank and details holds one list of detail rows per
     * rank group.
     */
    @Override
    public GridResponse<ReportModel> getReportLogs(ReportLogsReportNuxtRequest request, String pageId)
            throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        // Shared with ReportUtility.isVisited across the whole drill-down loop, so each row's
        // dense rank is checked against every rank seen before it.
        Set<String> entities = new HashSet<>();
        List<SiteReportLogsReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds the pending DIGER row of the current rank group so it can be appended after that
        // group's other rows.
        List<String> others = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));

        Permission userPermission = this.permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (!isAuthorized(request, userPermission)) {
            throw new AuthorizedException();
        }

        // Runs before the metadata lookup and the repository reads, which all receive this same
        // request object.
        ReportHelper.setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(
                request, pageId, user);

        setAppLevelAdjustments(bundle, reportMetaDataEntity);
        logsReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);

        // Only httpStatus and url, in any case, are drill-downs. Any other value is cleared, so
        // the request runs in summary mode and the response also treats it as summary.
        if (Objects.nonNull(request.getDetail())
                && !request.getDetail().equalsIgnoreCase("httpStatus")
                && !request.getDetail().equalsIgnoreCase("url")) {
            request.setDetail(null);
        }

        List<SiteReportLogsReport> logs;
        List<String> grandTotals;
        Integer rCount;

        if (Objects.isNull(request.getDetail())) {
            logs = this.siteReportLogsRepository.getLogList(request);
            SiteReportLogsReport count = this.siteReportLogsRepository.getCount(request);
            // Eleven columns: label, users, the seven action categories, Other, and total. Here
            // Other comes straight from the count query and is not recomputed like the per-row
            // values below.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                    count.getUserCount().toString(),
                    count.getLoginCount().toString(), count.getReportCount().toString(),
                    count.getExportCount().toString(), count.getSettingsCount().toString(),
                    count.getUpdateCount().toString(), count.getInsertCount().toString(),
                    count.getDeleteCount().toString(), count.getOtherCount().toString(),
                    count.getTotal().toString()));
            rCount = count.getRCount();

            logs.forEach(log -> {
                int otherCount = 0;
                // Other is whatever part of the total the seven categories do not cover. With
                // total 10 and categories summing to 7, Other is 3. With total 5 and a sum of 7,
                // Other stays 0 and total is raised to 7.
                int subTotal = log.getLoginCount() + log.getReportCount() + log.getExportCount()
                        + log.getSettingsCount() + log.getUpdateCount() + log.getInsertCount()
                        + log.getDeleteCount();
                if (log.getTotal() - subTotal > 0) {
                    otherCount = log.getTotal() - subTotal;
                } else {
                    // Adds the shortfall, which leaves total equal to subTotal, so a row's total
                    // is never below the sum of its categories.
                    log.setTotal(log.getTotal() + (subTotal - log.getTotal()));
                }
                log.setOtherCount(otherCount);
            });
        } else {
            logs = this.siteReportLogsRepository.getLogDetail(request);

            if (!logs.isEmpty()) {
                // In detail mode the grand totals repeat on each row and are read from the first
                // one. The user column is left blank.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                        "",
                        logs.get(0).getLoginCountGrand().toString(),
                        logs.get(0).getReportCountGrand().toString(),
                        logs.get(0).getExportCountGrand().toString(),
                        logs.get(0).getSettingsCountGrand().toString(),
                        logs.get(0).getUpdateCountGrand().toString(),
                        logs.get(0).getInsertCountGrand().toString(),
                        logs.get(0).getDeleteCountGrand().toString(),
                        logs.get(0).getOtherCountGrand().toString(),
                        logs.get(0).getTotalGrand().toString()));

                rCount = logs.get(0).getRCount();
            } else {
                // No detail rows gives the same eleven-column layout, filled with zeros, and a
                // record count of 0.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                        "", "0", "0","0","0",
                        "0", "0", "0", "0","0"));

                rCount = 0;
            }

            // An empty previousRank marks the first row, so no group is closed before it.
            String previousRank = "";

            int count = 0;
            for (SiteReportLogsReport log : logs) {

                List<String> detail = new ArrayList<>();

                // "DIGER" rows aggregate the remaining details of a rank and are listed last as "Other"
                if (!log.getDetail().equals("DIGER") &&
                        Boolean.FALSE.equals(ReportUtility.isVisited(log.getDenseRank().toString(), entities))) {
                    // Rows that pass both checks become top-level rows; DIGER rows never do.
                    data.add(log);
                }

                ++count;

                if (log.getDetail().equals("DIGER")) {
                    // The count subtracts request row minus 1, or 4 when row is null. With
                    // distinctCount 12 and row 3, the label is "Other (10)"; with row null, it is
                    // "Other (8)".
                    detail.add(bundle.getString("Other") + " (" + (log.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                } else {
                    detail.add(log.getDetail());
                }
                // The user column stays blank for the DIGER remainder row.
                detail.add(!log.getDetail().equals("DIGER") ? log.getUserCountDetail().toString() : "");
                detail.add(log.getLoginCountDetail().toString());
                detail.add(log.getReportCountDetail().toString());
                detail.add(log.getExportCountDetail().toString());
                detail.add(log.getSettingsCountDetail().toString());
                detail.add(log.getUpdateCountDetail().toString());
                detail.add(log.getInsertCountDetail().toString());
                detail.add(log.getDeleteCountDetail().toString());
                detail.add(log.getOtherCountDetail().toString());
                detail.add(log.getTotalDetail().toString());

                // A change of dense rank closes the current group. Any held DIGER row goes last,
                // then the group is pushed to rowDetail before the current row starts a new one.
                if (!previousRank.equals("") && !log.getDenseRank().toString().equals(previousRank)) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }

                // Recognises the DIGER row by rebuilding its label the same way as above. That row
                // is held in others instead of being added in place; a second DIGER row in the
                // same rank would replace the first.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (log.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                    others = new ArrayList<>(detail);

                } else {
                    detailList.add(detail);
                }

                previousRank = log.getDenseRank().toString();

                // The last row has no following rank change, so its group and any held DIGER row
                // are flushed here.
                if (logs.size() == count) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                }
            }
        }

        // The grid's left-frozen column count is used only when it is smaller than the number of
        // attributes. The digit count defaults to 0, and the report name depends on whether api is
        // 0.
        return GridResponse.<ReportModel>builder()
                .data(Objects.isNull(request.getDetail())
                        ? new ArrayList<>(logs)
                        : new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(Meta.builder()
                        .type(SiteReportLogsReport.class)
                        .name(request.getApi().shortValue() == (short) 0
                                ? bundle.getString("Page_Access_Log_Report_Site")
                                : bundle.getString("Api_Access_Log_Report_Site"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                ? reportMetaDataEntity.getFixLeft()
                                : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                                ? request.getDigitsAfterFloatPoint()
                                : 0)
                        .rowDetail(Attribute.builder()
                                .text(this.logsReportsUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .styleMap(ReportLogsReportsUtility.REPORT_LOGS_ORG_EXPORT_STYLE_MAP)
                        .total(Long.valueOf(rCount))
                        .build())
                .grandTotals(grandTotals)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Order of steps: column widths, the site column's filter action, formats, alignments, and
     * finally header localization of text and tooltip keys.
     */
    private void setAppLevelAdjustments(ResourceBundle resourceBundle, ReportMetaDataEntity reportMetaData) {
        logsReportsUtility.setReportColumnWidth(reportMetaData, ReportLogsReportsUtility.REPORT_LOGS_SITE_COLUMN_WIDTHS);

        // When no attribute has the value site, a new detached Attribute receives the action,
        // which leaves the metadata unchanged.
        Attribute siteAttr = reportMetaData.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("site"))
                .findAny().orElseGet(Attribute::new);

        siteAttr.setAction(ActionAttr.builder()
                        .type("filter")
                        .scopeRedirect(true)
                        .build()
                );

        logsReportsUtility.setReportColumnFormat(reportMetaData);
        logsReportsUtility.setReportColumnAlign(reportMetaData,
                ReportLogsReportsUtility.ALL_REPORT_COLUMN_ALIGN);


        // Replaces each tooltip and text key with its bundle value. If the tooltip key is missing,
        // the exception skips the text line, so the text stays an unresolved key. If only the text
        // key is missing, the tooltip is already localized.
        reportMetaData.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(resourceBundle.getString(attribute.getTooltip()));
                attribute.setText(resourceBundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                this.getLogger().warn(String.format("Either %s or %s resource missing.",
                        attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Non-API requests (api other than 1) always pass. API requests need a read permission value
     * of exactly 6.
     */
    private boolean isAuthorized(ReportLogsReportNuxtRequest request,  Permission permission) {
        return !request.getApi().equals((short) 1) || permission.getRead() == 6;
    }

    /**
     * All dependencies are injected through this constructor.
     */
    public SiteReportLogsNuxtService(final ReportLogsReportsUtility logsReportsUtility,
            final ReportUtility reportUtility, final ISiteReportLogsNuxtRepository siteReportLogsRepository,
            final IPermissionsService permissionsService) {
        this.logsReportsUtility = logsReportsUtility;
        this.reportUtility = reportUtility;
        this.siteReportLogsRepository = siteReportLogsRepository;
        this.permissionsService = permissionsService;
    }
}
