/*
 * Builds the department access-log grid response for the Nuxt client, either as one summary row
 * per department or, when a supported detail dimension is requested, as department rows with
 * nested breakdown rows. getReportLogs checks the page permission, loads and localizes the report
 * metadata through setAppLevelAdjustments, then queries the repository in list mode or detail
 * mode. In list mode each row gets a derived "other" count. In detail mode the flat repository
 * rows are grouped by dense rank into the row-detail structure. Both modes feed one GridResponse,
 * whose meta, headers and grand totals come from the shared metadata and bundle.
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
import com.evberex.communicationsuite.models.entities.reports.grid.log.DepartmentReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IDepartmentReportLogsNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IDepartmentReportLogsNuxtService;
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
public class DepartmentReportLogsNuxtService implements IDepartmentReportLogsNuxtService, LoggerSupport {

    /**
     * Supplies the user's permission for the page, which isAuthorized checks before any report
     * work starts.
     */
    private IPermissionsService                       permissionsService;
    private ReportUtility                             reportUtility;
    private ReportLogsReportsUtility                  logsReportsUtility;
    private IDepartmentReportLogsNuxtRepository departmentReportLogsRepository;


    /**
     * The locals entities, data, detailList, rowDetail and others are used only by the detail
     * branch. In list mode the repository rows are returned directly.
     */
    @Override
    public GridResponse<ReportModel> getReportLogs (final ReportLogsReportNuxtRequest request, final String pageId)
            throws UnprocessableEntityException {
        final User                                      user                   = ContextManager.get().getUser();
        Set<String>                                     entities               = new HashSet<>();
        List<DepartmentReportLogsReport>          data                   = new ArrayList<>();
        List<List<String>>                              detailList             = new ArrayList<>();
        List<List<List<String>>>                        rowDetail              = new ArrayList<>();
        List<String>                                    others                 = new ArrayList<>();
        // Resolves localized labels for the user's locale, used for header texts, tooltips, total
        // labels and the report name.
        final ResourceBundle                            bundle                 = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final Permission                                userPermission         = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (!isAuthorized(request, userPermission))
            throw new AuthorizedException();

        ReportHelper.setLengthWithTopParameter(request);
        final ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // The metadata is adjusted in place, so the same object later feeds meta, fixLeft and
        // headers in the response.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);
        logsReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);
        List<DepartmentReportLogsReport>    logs;
        List<String>                        grandTotals;
        Integer                             rCount;
        // Only "httpStatus" and "url", compared case-insensitively, are accepted as detail
        // dimensions. Any other value is cleared, which routes the request into list mode below.
        if (Objects.nonNull(request.getDetail()) && (!request.getDetail().equalsIgnoreCase("httpStatus") && !request.getDetail().equalsIgnoreCase("url"))) {
            request.setDetail(null);
        }
        if (Objects.isNull(request.getDetail())) {
            logs        = departmentReportLogsRepository.getLogList(request);
            final DepartmentReportLogsReport   count = departmentReportLogsRepository.getCount(request);
            // The grand-total row starts with the localized label, followed by ten counters in the
            // same column order as each data row.
            grandTotals =  new ArrayList<String> (Arrays.asList(bundle.getString("Overall_total"), count.getUserCount().toString(),
                    count.getLoginCount().toString(), count.getReportCount().toString(), count.getExportCount().toString(),
                    count.getSettingsCount().toString(), count.getUpdateCount().toString(), count.getInsertCount().toString(),
                    count.getDeleteCount().toString(), count.getOtherCount().toString(), count.getTotal().toString()));
            rCount = count.getRCount();

            // Derives otherCount as the part of the row total not covered by the seven named
            // counters. For example, a total of 20 with a subtotal of 15 gives other 5. A total of
            // 10 with a subtotal of 15 leaves other at 0 and raises the total to 15, so the total
            // is never below the named counters.
            logs.forEach(log -> {
                int otherCount  = 0;
                int subTotal =  log.getLoginCount().intValue()
                        + log.getReportCount().intValue() + log.getExportCount().intValue()
                        + log.getSettingsCount().intValue() + log.getUpdateCount().intValue()
                        + log.getInsertCount().intValue() + log.getDeleteCount().intValue();

                if ((log.getTotal().intValue() - subTotal) > 0)
                    otherCount = log.getTotal().intValue() - subTotal;

                else
                    log.setTotal(log.getTotal() +  (subTotal - log.getTotal()));

                log.setOtherCount(otherCount);
            });
        }
        else {
            // In detail mode the grand totals and the record count are carried on every row, so
            // they are read from the first row.
            logs        = departmentReportLogsRepository.getLogDetail(request);
            if(!logs.isEmpty()) {
                grandTotals = new ArrayList<String>(Arrays.asList(bundle.getString("Overall_total"), "", logs.get(0).getLoginCountGrand().toString(),
                logs.get(0).getReportCountGrand().toString(), logs.get(0).getExportCountGrand().toString(), logs.get(0).getSettingsCountGrand().toString(),
                logs.get(0).getUpdateCountGrand().toString(), logs.get(0).getInsertCountGrand().toString(), logs.get(0).getDeleteCountGrand().toString(),
                logs.get(0).getOtherCountGrand().toString(), logs.get(0).getTotalGrand().toString()));
                rCount = logs.get(0).getRCount();
            } else {
                // An empty result still yields a complete eleven-cell totals row of zeros, and a
                // record count of 0.
                grandTotals = new ArrayList<String>(Arrays.asList(bundle.getString("Overall_total"), "", "0", "0", "0", "0", "0",
                "0", "0", "0", "0"));
                rCount = 0;
            }
            // p holds the dense rank of the previous row, and count tracks how many rows have been
            // processed so the last one can be detected.
            String p = "";
            int count = 0;
            for (DepartmentReportLogsReport log : logs) {

                List<String>    detail      = new ArrayList<>();

                // A row reaches the top-level data list only if it is not the "DIGER" row and
                // ReportUtility.isVisited returns FALSE for its dense rank against the entities
                // set.
                if (!log.getDetail().equals("DIGER") && Boolean.FALSE.equals(ReportUtility.isVisited(log.getDenseRank().toString(), entities)))
                    data.add(log);
                count++;

                // The "DIGER" row is labelled "Other (n)", where n is its distinct count minus
                // (row - 1), or minus 4 when row is null. For example, a distinct count of 12 with
                // no row value gives "Other (8)", and with row 6 it gives "Other (7)".
                if (log.getDetail().equals("DIGER"))
                    detail.add(bundle.getString("Other") + " (" + ((log.getDistinctCount().intValue()) - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")");
                else
                    detail.add(log.getDetail());
                // The user-count cell is left blank on the "DIGER" row. All other cells keep the
                // same eleven-column layout as the grand totals.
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


                // When the dense rank changes, the previous group is closed. Its held "Other" row
                // is appended last, then the group is pushed into rowDetail.
                if (!p.equals("") && !log.getDenseRank().toString().equals(p)) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others  = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                    detailList  = new ArrayList<>();
                }

                // The same "Other (n)" label is rebuilt here to recognize the row. The matching
                // row is held in others rather than added straight away, so it ends up at the end
                // of its group.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + ((log.getDistinctCount().intValue()) -
                        (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")"))
                    others = new ArrayList<>(detail);
                else
                    detailList.add(detail);

                p = log.getDenseRank().toString();

                // After the last row the open group is flushed in the same way. This step is never
                // reached when logs is empty, so rowDetail then stays empty.
                if (logs.size() == count) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others  = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                }
            }
        }

        return GridResponse.<ReportModel>builder()
                .data(Objects.isNull(request.getDetail()) ? new ArrayList<>(logs) : new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(
                        Meta.<DepartmentReportLogsReport>builder()
                                .type(DepartmentReportLogsReport.class)
                                .name(request.getApi() == 0  ? bundle.getString("Page_Access_Log_Report_Department") : bundle.getString("Api_Access_Log_Report_Department"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .rowDetail(Attribute.builder().text(logsReportsUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .styleMap(ReportLogsReportsUtility.REPORT_LOGS_ORG_EXPORT_STYLE_MAP)
                                .total((long) rCount)
                                .build()
                ).grandTotals(grandTotals)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }


    /**
     * Applies the department-report column widths, a filter action on the department column,
     * formats and alignment. It then replaces each attribute's tooltip and text keys with their
     * bundle translations.
     */
    private void setAppLevelAdjustments (final ResourceBundle bundle, final ReportMetaDataEntity reportMetaData) {
        logsReportsUtility.setReportColumnWidth(reportMetaData, ReportLogsReportsUtility.REPORT_LOGS_DEPARTMENT_COLUMN_WIDTHS);
        final Attribute departmentAttr = reportMetaData.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("department"))
                .findAny().orElseGet(Attribute::new);
        departmentAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
        logsReportsUtility.setReportColumnFormat(reportMetaData);
        logsReportsUtility.setReportColumnAlign(reportMetaData, ReportLogsReportsUtility.ALL_REPORT_COLUMN_ALIGN);
        reportMetaData.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is translated before the text. A missing tooltip key therefore also
                // leaves the text untranslated, while a missing text key still leaves the tooltip
                // translated. In either case only a warning is logged.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.",attribute.getText(),attribute.getTooltip()));
            }
        });
    }


    private boolean isAuthorized (final ReportLogsReportNuxtRequest request, final Permission permission) {
        // Requests whose api flag is not 1 always pass. Those with api 1 require the permission's
        // read value to equal 6.
        return !request.getApi().equals((short)1) || permission.getRead() == 6;
    }

}
