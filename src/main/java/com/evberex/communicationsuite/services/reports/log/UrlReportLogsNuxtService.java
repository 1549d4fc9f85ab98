/*
 * Builds the grid response for the URL access-log report, in a summary mode or a detail mode
 * chosen by whether the request carries a detail value. getReportLogs reads the current user from
 * ContextManager and checks the page permission. It then prepares report metadata through
 * setAppLevelAdjustments and the shared logs utility, queries the repository, and assembles rows,
 * grouped detail rows, grand totals and meta. Every label comes from the "messages" resource
 * bundle for the user's locale.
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
import com.evberex.communicationsuite.models.entities.reports.grid.log.UrlReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IUrlReportLogsNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IUrlReportLogsNuxtService;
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

@Service
public class UrlReportLogsNuxtService implements IUrlReportLogsNuxtService, LoggerSupport {

    private ReportLogsReportsUtility logsReportsUtility;

    private ReportUtility reportUtility;

    private IUrlReportLogsNuxtRepository urlReportLogsNuxtRepository;

    private IPermissionsService permissionsService;

    /**
     * Summary mode returns every repository row as data, with a separate count query supplying
     * totals and the record count. Detail mode returns filtered data plus details, which holds one
     * list of detail rows per dense-rank group in repository order. Throws AuthorizedException
     * when isAuthorized rejects the request.
     */
    @Override
    public GridResponse<ReportModel> getReportLogs(ReportLogsReportNuxtRequest dto, String pageId) throws UnprocessableEntityException {

        final User user = ContextManager.get().getUser();
        // Dense ranks passed to ReportUtility.isVisited; the set is shared across the detail loop
        // so each check can see earlier rows.
        final Set<String> entities = new HashSet<>();
        final List<UrlReportLogsReport> data = new ArrayList<>();
        // Detail rows of the group being built; it is replaced by a new list each time a group is
        // flushed into rowDetail.
        List<List<String>> detailList = new ArrayList<>();
        final List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds the current group's Other row so it can be appended after the group's remaining
        // detail rows.
        List<String> others = new ArrayList<>();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Runs before any metadata or data query, so a rejected request does no repository work.
        if (!isAuthorized(dto, permission))
            throw new AuthorizedException();

        // Must run before the repository calls, which receive the same dto.
        ReportHelper.setLengthWithTopParameter(dto);

        final ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(dto, pageId, user);

        // Widths, formats, alignment and translated labels are applied before column filter
        // triggers are set on the same metadata.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        logsReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);

        List<UrlReportLogsReport> logs;
        List<String> grandTotals;
        Integer rCount;

        if (Objects.isNull(dto.getDetail())) {
            logs = urlReportLogsNuxtRepository.getLogList(dto);
            final UrlReportLogsReport count = urlReportLogsNuxtRepository.getCount(dto);
            // Totals order is label, user count, operation count, max, min and average duration,
            // matching the per-row detail lists built below.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), count.getUserCount().toString(), count.getOperationCount().toString(), count.getMaxDuration().toString(), count.getMinDuration().toString(), count.getAvgDuration().toString()));
            rCount = count.getRCount();
        }
        else {
            // In detail mode the grand totals and record count are read from the first returned
            // row, and the user column of the totals is left blank.
            logs = urlReportLogsNuxtRepository.getLogDetail(dto);
            if (!logs.isEmpty()) {
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", logs.get(0).getOperationCountGrand().toString(), logs.get(0).getMaxDurationGrand().toString(), logs.get(0).getMinDurationGrand().toString(), logs.get(0).getAvgDurationGrand().toString()));
                rCount = logs.get(0).getRCount();
            }
            else {
                // With no rows, the totals show zeros and the record count is 0.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "0", "0", "0", "0"));
                rCount = 0;
            }

            // Rows marked "DIGER" hold the aggregated remainder of a group and are placed last in it
            String p = "";
            // Counts processed rows so the last one can be detected and its group flushed.
            int count = 0;
            for(final UrlReportLogsReport log : logs) {
                final List<String> detail = new ArrayList<>();
                // Only rows that are not DIGER, and whose dense rank isVisited reports as unseen
                // in entities, go into data.
                if (!log.getDetail().equals("DIGER") && Boolean.FALSE.equals(ReportUtility.isVisited(log.getDenseRank().toString(), entities))) {
                    data.add(log);
                }
                count++;
                if (log.getDetail().equals("DIGER")) {
                    // The label counts rows folded into Other as distinctCount minus (row − 1), or
                    // minus 4 when row is null; e.g. distinctCount 12 with row 6 gives "Other
                    // (7)", and with no row gives "Other (8)".
                    detail.add(bundle.getString("Other") + " (" + (log.getDistinctCount() - (Objects.nonNull(dto.getRow()) ? (dto.getRow() - 1) : 4)) + ")");
                }
                else {
                    detail.add(log.getDetail());
                }
                // The user count is blank for the Other row.
                detail.add(!log.getDetail().equals("DIGER") ? log.getUserCountDetail().toString() : "");
                detail.add(log.getOperationCountDetail().toString());
                detail.add(log.getMaxDurationDetail().toString());
                detail.add(log.getMinDurationDetail().toString());
                detail.add(log.getAvgDurationDetail().toString());
                // A change of dense rank closes the previous group: its pending Other row is
                // appended last, then the group goes into rowDetail. This runs before the current
                // row is placed, so that row starts the new group.
                if (!p.equals("") && !log.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                // Recomputes the same Other label to decide whether this row is held back in
                // others instead of joining detailList.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (log.getDistinctCount() - (Objects.nonNull(dto.getRow()) ? (dto.getRow() - 1) : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                }
                else {
                    detailList.add(detail);
                }
                p = log.getDenseRank().toString();
                // After the last row, the final group is flushed the same way; with no rows the
                // loop never runs and rowDetail stays empty.
                if (logs.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                }
            }

        }

        // In summary mode details is null and data is every repository row; in detail mode data is
        // the filtered list and details is rowDetail.
        return GridResponse.<ReportModel>builder().data(Objects.isNull(dto.getDetail()) ? new ArrayList<>(logs) : new ArrayList<>(data)).details(Objects.isNull(dto.getDetail()) ? null : rowDetail).meta(Meta.builder()
                .type(
                        UrlReportLogsReport.class)
                .name(
                        dto.getApi() == 0 ? bundle.getString("Page_Access_Log_Report_Url") : bundle.getString("Api_Access_Log_Report_Url"))
                .reportMetaDataEntity(reportMetaDataEntity)
                .fixLeft(
                        Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() <
                                reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                .dateRange(ReportHelper.formattedDateRange(dto, user))
                .digitsAfterFloatPoint(Objects.nonNull(dto.getDigitsAfterFloatPoint()) ? dto.getDigitsAfterFloatPoint() : 0)
                .rowDetail(Attribute.builder().text(logsReportsUtility.getRowDetailName(dto, bundle)).value("rowDetail")
                        .build())
                .styleMap(ReportLogsReportsUtility.REPORT_LOGS_ORG_EXPORT_STYLE_MAP)
                .total((long) rCount)
                .build())
                .grandTotals(grandTotals)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Mutates the given metadata in place: column widths, a filter action on the url column,
     * formats, alignment, then localized text and tooltip for each attribute.
     */
    private void setAppLevelAdjustments(final ResourceBundle bundle, final ReportMetaDataEntity reportMetaData) {

        logsReportsUtility.setReportColumnWidth(reportMetaData, ReportLogsReportsUtility.REPORT_LOGS_URL_COLUMN_WIDTHS);

        // If no attribute's stripped value is "url", the action is set on a new Attribute that is
        // not in the metadata, so no column changes.
        final Attribute urlAttr = reportMetaData.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("url")).findAny().orElseGet(Attribute::new);
        urlAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());

        logsReportsUtility.setReportColumnFormat(reportMetaData);
        logsReportsUtility.setReportColumnAlign(reportMetaData, ReportLogsReportsUtility.ALL_REPORT_COLUMN_ALIGN);

        reportMetaData.getAttributes().forEach(attribute -> {
            // The tooltip is replaced before the text, so when only the text key is missing the
            // tooltip stays translated and a warning is logged; the loop then continues with the
            // next attribute.
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                this.getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * A request whose api is not 1 always passes; api 1 requires the permission's read value to be
     * exactly 6.
     */
    private boolean isAuthorized(final ReportLogsReportNuxtRequest dto, final Permission permission) {
        return !dto.getApi().equals((short)1) || (permission.getRead() == 6);
    }

    /**
     * Dependencies are supplied through this constructor and held in the fields above.
     */
    public UrlReportLogsNuxtService(final ReportLogsReportsUtility logsReportsUtility,
                                    final ReportUtility reportUtility,
                                    final IUrlReportLogsNuxtRepository urlReportLogsNuxtRepository,
                                    final IPermissionsService permissionsService) {
        this.logsReportsUtility = logsReportsUtility;
        this.reportUtility = reportUtility;
        this.urlReportLogsNuxtRepository = urlReportLogsNuxtRepository;
        this.permissionsService = permissionsService;
    }
}
