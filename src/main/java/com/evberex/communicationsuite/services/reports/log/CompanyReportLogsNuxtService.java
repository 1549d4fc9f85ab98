/*
 * Builds the access-log grid for a page from the current user, request and page id. It first
 * checks permission, then prepares report metadata: widths, formats, alignment, a filter action
 * and localized labels. Next it queries the repository in one of two modes. Summary mode returns
 * one row per log record, deriving each row's "other" count. Detail mode, used when detail is
 * "httpStatus" or "url", returns per-detail rows grouped into nested lists by dense rank. Both
 * modes end in one GridResponse carrying data, optional row details, grand totals, headers and
 * metadata.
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
import com.evberex.communicationsuite.models.entities.reports.grid.log.CompanyReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ICompanyReportLogsNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.ICompanyReportLogsNuxtService;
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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@AllArgsConstructor
public class CompanyReportLogsNuxtService implements ICompanyReportLogsNuxtService, LoggerSupport {

    private IPermissionsService permissionsService;
    private ReportLogsReportsUtility logsReportsUtility;
    private ReportUtility reportUtility;
    private ICompanyReportLogsNuxtRepository companyReportLogsRepository;

    @Override
    public GridResponse<ReportModel> getReportLogs(ReportLogsReportNuxtRequest request,
                                                      String pageId) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        // Receives the dense rank of each detail row through ReportUtility.isVisited, so that data
        // gets at most one entry per rank.
        Set<String> entities = new HashSet<>();
        List<CompanyReportLogsReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        // One inner list per dense-rank group; each group holds that rank's detail rows as
        // eleven-cell string lists.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds the pending "Other" row of the current group, so it can be appended after that
        // group's regular rows.
        List<String> others = new ArrayList<>();
        List<String> grandTotals;

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Only requests with api equal to 1 are checked against the page permission; any other api
        // value passes regardless of permission.
        if (!isAuthorized(request, userPermission))
            throw new AuthorizedException();

        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        setAppLevelAdjustments(request, bundle, reportMetaDataEntity);
        logsReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);

        List<CompanyReportLogsReport> logs;
        Integer rCount;

        // Any detail value other than "httpStatus" or "url" (case-insensitive) is cleared, which
        // sends the request down the summary path.
        if (request.getDetail() != null && !request.getDetail().equalsIgnoreCase("httpStatus") && !request.getDetail().equalsIgnoreCase("url"))
            request.setDetail(null);

        if (request.getDetail() == null) {
            logs = companyReportLogsRepository.getLogList(request);
            CompanyReportLogsReport count = companyReportLogsRepository.getCount(request);
            // Eleven cells in column order: label, users, login, report, export, settings, update,
            // insert, delete, other, total.
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"),
                    count.getUserCount().toString(),
                    count.getLoginCount().toString(),
                    count.getReportCount().toString(),
                    count.getExportCount().toString(),
                    count.getSettingsCount().toString(),
                    count.getUpdateCount().toString(),
                    count.getInsertCount().toString(),
                    count.getDeleteCount().toString(),
                    count.getOtherCount().toString(),
                    count.getTotal().toString()
            ));
            rCount = count.getRCount();
            logs.forEach(log -> {
                int otherCount = 0;
                // Other is the part of the total not covered by the seven named categories. For
                // example, total 10 with subtotal 7 gives other 3. Total 5 with subtotal 7 raises
                // the total to 7 and leaves other 0, so the total never shows less than its parts.
                int subTotal = log.getLoginCount() + log.getReportCount() + log.getExportCount()
                        + log.getSettingsCount() + log.getUpdateCount() + log.getInsertCount()
                        + log.getDeleteCount();
                if(log.getTotal()-subTotal>0)
                    otherCount = log.getTotal()-subTotal;
                else
                    log.setTotal(log.getTotal() + (subTotal-log.getTotal()));
                log.setOtherCount(otherCount);
            });
        } else {
            // Each detail row carries grand-total fields, so the first row supplies the totals and
            // record count, and the user column is left blank.
            logs = companyReportLogsRepository.getLogDetail(request);
            if (!logs.isEmpty()) {
                grandTotals = new ArrayList<>(Arrays.asList(
                        bundle.getString("Overall_total"),
                        "",
                        logs.get(0).getLoginCountGrand().toString(),
                        logs.get(0).getReportCountGrand().toString(),
                        logs.get(0).getExportCountGrand().toString(),
                        logs.get(0).getSettingsCountGrand().toString(),
                        logs.get(0).getUpdateCountGrand().toString(),
                        logs.get(0).getInsertCountGrand().toString(),
                        logs.get(0).getDeleteCountGrand().toString(),
                        logs.get(0).getOtherCountGrand().toString(),
                        logs.get(0).getTotalGrand().toString()
                ));
                rCount = logs.get(0).getRCount();
            } else {
                // With no detail rows, the grand totals are zeros and the record count is 0.
                grandTotals = new ArrayList<>(Arrays.asList(
                        bundle.getString("Overall_total"),
                        "",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0"
                ));
                rCount = 0;
            }
            // The dense rank of the previous row marks group boundaries; the empty start value
            // keeps the first row from closing a group. The counter detects the last row.
            String previousDenseRank = "";
            int count = 0;
            for (CompanyReportLogsReport log : logs) {
                List<String> detail = new ArrayList<>();
                // Only non-"DIGER" rows can go into data, and only when isVisited returns false
                // for their dense rank.
                if (!log.getDetail().equals("DIGER") && Boolean.FALSE.equals(ReportUtility.isVisited(log.getDenseRank().toString(), entities)))
                    data.add(log);

                count++;

                // The "DIGER" row is labelled with the localized "Other" text and the number of
                // remaining distinct values: distinctCount minus (row - 1), or minus 4 when row is
                // null. For example, distinctCount 12 with row 6 gives "Other (7)".
                if (log.getDetail().equals("DIGER"))
                    detail.add(bundle.getString("Other") + " (" + (log.getDistinctCount() - ((request.getRow() != null) ? request.getRow() - 1 : 4)) + ")");
                else
                    detail.add(log.getDetail());
                // The user count is left blank on the "Other" row.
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

                // When the dense rank changes, the pending "Other" row is appended and the
                // finished group is pushed before the current row starts a new group, so each
                // group ends with its "Other" row.
                if (!previousDenseRank.equals("") && !log.getDenseRank().toString().equals(previousDenseRank)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                // The "Other" row is recognized by rebuilding the same label as above and is held
                // aside rather than added in place.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (log.getDistinctCount() - ((request.getRow() != null) ? request.getRow() - 1 : 4)) + ")"))
                    others = new ArrayList<>(detail);
                else
                    detailList.add(detail);
                previousDenseRank = log.getDenseRank().toString();

                // After the last row, the final group and its pending "Other" row are flushed.
                // With no rows this never runs and rowDetail stays empty.
                if (logs.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                }
            }
        }
        // Summary mode returns every log row with no details. Detail mode returns the per-rank
        // data rows with rowDetail holding one group per run of equal dense rank.
        return GridResponse.builder()
                .data((request.getDetail() == null) ? new ArrayList(logs) : new ArrayList(data))
                .details((request.getDetail() == null) ? null : rowDetail)
                .meta(Meta
                        .builder()
                        .type(CompanyReportLogsReport.class)
                        .name((request.getApi() == 0) ? bundle.getString("Page_Access_Log_Report_Company") : bundle.getString("Api_Access_Log_Report_Company"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(
                                (reportMetaDataEntity.getFixLeft() != null && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ?
                                        reportMetaDataEntity.getFixLeft()
                                        : null
                        )
                        .dateRange(ReportHelper.formattedDateRange(request,user))
                        .digitsAfterFloatPoint((request.getDigitsAfterFloatPoint() != null) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(
                                Attribute
                                        .builder()
                                        .text(logsReportsUtility.getRowDetailName(request, bundle))
                                        .value("rowDetail")
                                        .build()
                        )
                        .styleMap(ReportLogsReportsUtility.REPORT_LOGS_ORG_EXPORT_STYLE_MAP)
                        .total(rCount.longValue())
                        .build())
                .grandTotals(grandTotals)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Applies company column widths, a filter action with scopeRedirect on the "company" column,
     * then column formats and alignment, and finally translates each attribute's tooltip and text
     * keys through the bundle.
     */
    private void setAppLevelAdjustments(ReportLogsReportNuxtRequest request, ResourceBundle bundle,
                                        ReportMetaDataEntity reportMetaData) {

        logsReportsUtility.setReportColumnWidth(
                reportMetaData,
                ReportLogsReportsUtility.REPORT_LOGS_COMPANY_COLUMN_WIDTHS
        );

        // When no attribute's value is "company", a new Attribute receives the action and is not
        // added to the metadata, so no column gets it.
        Attribute companyAttr = reportMetaData.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("company"))
                .findAny()
                .orElseGet(Attribute::new);

        companyAttr.setAction(ActionAttr
                .builder()
                .type("filter")
                .scopeRedirect(true)
                .build()
        );

        logsReportsUtility.setReportColumnFormat(reportMetaData);
        logsReportsUtility.setReportColumnAlign(
                reportMetaData,
                ReportLogsReportsUtility.ALL_REPORT_COLUMN_ALIGN
        );

        reportMetaData.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is translated first; if its key is missing, the text is left
                // untranslated too. A missing key is logged and the raw key stays as the label.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.",
                        attribute.getText(),
                        attribute.getTooltip())
                );
            }
        });
    }

    /**
     * Read permission must equal exactly 6 for api-1 requests.
     */
    private boolean isAuthorized(ReportLogsReportNuxtRequest request, Permission permission) {
        return !request.getApi().equals((short) 1) || permission.getRead() == 6;
    }

}
