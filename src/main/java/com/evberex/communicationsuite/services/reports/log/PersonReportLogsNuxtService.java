/*
 * Builds the grid response for the person-based access log report. getReportLogs reads the current
 * user from ContextManager, checks page permission through isAuthorized, then loads report
 * metadata and adjusts it in setAppLevelAdjustments. It then takes one of two paths. The summary
 * path reads one row per person plus a count row. The detail path (httpStatus or url) reads ranked
 * detail rows and groups them into per-person sub-tables. Both paths feed grand totals and a
 * record count into GridResponse and its Meta.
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
import com.evberex.communicationsuite.models.entities.reports.grid.log.PersonReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IPersonReportLogsNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IPersonReportLogsNuxtService;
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
public class PersonReportLogsNuxtService implements IPersonReportLogsNuxtService, LoggerSupport {

    /**
     * Collaborators set once by the constructor; the class keeps no other state, so every call
     * works only on its own local lists.
     */
    private ReportLogsReportsUtility logsReportsUtility;
    private ReportUtility reportUtility;
    private IPersonReportLogsNuxtRepository personReportLogsRepository;
    private IPermissionsService permissionsService;


    @Override
    public GridResponse<ReportModel> getReportLogs(ReportLogsReportNuxtRequest request, String pageId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // entities, data, detailList, rowDetail and others are filled only on the detail path; on
        // the summary path they stay empty and are not returned.
        Set<String> entities = new HashSet<>();
        List<PersonReportLogsReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        // The user's locale selects the messages bundle used for the total label, the report name,
        // the Other label and every header text and tooltip.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Permission is checked before any metadata or repository work, so a refused caller gets
        // AuthorizedException with no queries run.
        if (!isAuthorized(request, userPermission)) {
            throw new AuthorizedException();
        }
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        setAppLevelAdjustments(request, bundle, reportMetaDataEntity);
        logsReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);
        // Only httpStatus and url, in any case, are accepted as detail modes; any other value is
        // cleared to null, which sends the request down the summary path and leaves the response
        // with no details.
        if (Objects.nonNull(request.getDetail()) && !request.getDetail().equalsIgnoreCase("httpStatus") && !request.getDetail().equalsIgnoreCase("url"))
            request.setDetail(null);

        List<PersonReportLogsReport> logs;
        List<String> grandTotals;
        Integer rCount;
        if (Objects.isNull(request.getDetail())) {
            logs = this.personReportLogsRepository.getLogList(request);
            PersonReportLogsReport count = this.personReportLogsRepository.getCount(request);
            // Grand totals are eleven strings in column order: the localized total label, an empty
            // cell for the user name column, the seven action counts, other and total, all taken
            // from the single count row.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", count.getLoginCount().toString(), count.getReportCount().toString(), count.getExportCount().toString(),
                    count.getSettingsCount().toString(), count.getUpdateCount().toString(), count.getInsertCount().toString(), count.getDeleteCount().toString(), count.getOtherCount().toString(), count.getTotal().toString()));
            rCount = count.getRCount();
            // Derives each person's other count as the amount by which the stored total exceeds
            // the seven known counts. Example: counts summing to 12 with total 15 give other 3;
            // with total 10, other stays 0 and total is raised to 12, so a row never shows a total
            // below its parts.
            logs.forEach(log -> {
                int otherCount = 0;
                int subTotal = log.getLoginCount() + log.getReportCount() + log.getExportCount() + log.getSettingsCount() + log.getUpdateCount() + log.getInsertCount() + log.getDeleteCount();
                if ((log.getTotal() - subTotal) > 0) {
                    otherCount = log.getTotal() - subTotal;
                } else
                    log.setTotal(log.getTotal() + (subTotal - log.getTotal()));
                log.setOtherCount(otherCount);
            });
        } else {
            // Detail rows repeat the grand totals and record count on each row, so these are read
            // from the first row; with no rows the totals are zeros and the record count is 0.
            logs = this.personReportLogsRepository.getLogDetail(request);

            if (!logs.isEmpty()) {
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", logs.get(0).getLoginCountGrand().toString(), logs.get(0).getReportCountGrand().toString(), logs.get(0).getExportCountGrand().toString(),
                        logs.get(0).getSettingsCountGrand().toString(), logs.get(0).getUpdateCountGrand().toString(), logs.get(0).getInsertCountGrand().toString(), logs.get(0).getDeleteCountGrand().toString(), logs.get(0).getOtherCountGrand().toString(), logs.get(0).getTotalGrand().toString()));
                rCount = logs.get(0).getRCount();
            } else {
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "0", "0", "0", "0", "0", "0", "0", "0", "0"));
                rCount = 0;
            }

            // p holds the previous row's dense rank and count the rows processed so far; together
            // they find where one person's group ends and when the last row is reached, which
            // relies on rows of one dense rank arriving together.
            String p = "";

            int count = 0;

            for (PersonReportLogsReport log : logs) {

                List<String> detail = new ArrayList<>();

                // Rows marked "DIGER" never go into data; other rows are added only when
                // ReportUtility.isVisited returns FALSE for their dense rank against the shared
                // entities set, giving the parent grid its person rows.
                if (!log.getDetail().equals("DIGER")) {
                    if (Boolean.FALSE.equals(ReportUtility.isVisited(log.getDenseRank().toString(), entities)))
                        data.add(log);
                }

                count += 1;

                // The marked row's label is the localized Other word plus the count of details not
                // shown: distinctCount minus (row - 1), or minus 4 when row is absent. Example:
                // distinctCount 12 and row 5 give "Other (8)".
                if (log.getDetail().equals("DIGER"))
                    detail.add(bundle.getString("Other") + " (" + ((log.getDistinctCount()) - ((Objects.nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")");
                else
                    detail.add(log.getDetail());

                // Detail rows follow the grand-total layout, with a label, an empty name cell and
                // then the nine count columns, so sub-tables line up with the parent headers.
                detail.add("");
                detail.add(log.getLoginCountDetail().toString());
                detail.add(log.getReportCountDetail().toString());
                detail.add(log.getExportCountDetail().toString());
                detail.add(log.getSettingsCountDetail().toString());
                detail.add(log.getUpdateCountDetail().toString());
                detail.add(log.getInsertCountDetail().toString());
                detail.add(log.getDeleteCountDetail().toString());
                detail.add(log.getOtherCountDetail().toString());
                detail.add(log.getTotalDetail().toString());

                // When the dense rank changes, the finished group is flushed: a held Other row is
                // appended last, then the group goes into rowDetail. The empty p on the first row
                // skips this.
                if (!p.equals("") && !log.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                // The Other row is recognised by its rebuilt label and held aside instead of being
                // added, so it ends up after the group's named detail rows.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + ((log.getDistinctCount()) - ((Objects.nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                } else {
                    detailList.add(detail);

                }
                p = log.getDenseRank().toString();

                // After the last row the final group is flushed the same way, since no later rank
                // change would trigger it; with no rows rowDetail stays empty.
                if (logs.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                }

            }
        }
        // Summary path returns the person rows with null details; detail path returns the kept
        // person rows with one sub-table per dense-rank group. fixLeft is passed only when below
        // the column count, else null; the title depends on api being 0, and digits default to 0.
        return GridResponse
                .<ReportModel>builder()
                .data(Objects.isNull(request.getDetail()) ? new ArrayList<>(logs) : new ArrayList<>(data))
                .details((Objects.isNull(request.getDetail())) ? null : rowDetail)
                .meta(Meta
                        .<ReportModel>builder()
                        .type(PersonReportLogsReport.class)
                        .name((request.getApi().shortValue() == 0) ? bundle.getString("Page_Access_Log_Report_Person") : bundle.getString("Api_Access_Log_Report_Person"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .digitsAfterFloatPoint((Objects.nonNull(request.getDigitsAfterFloatPoint())) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().text(logsReportsUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                        .styleMap(ReportLogsReportsUtility.REPORT_LOGS_ORG_EXPORT_STYLE_MAP)
                        .total(rCount.longValue())
                        .build())
                .grandTotals(grandTotals)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Applies width, visibility, action, format, alignment and localization changes to the
     * metadata in place, in that order, before the response is built.
     */
    private void setAppLevelAdjustments(ReportLogsReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaData) {
        logsReportsUtility.setReportColumnWidth(reportMetaData, ReportLogsReportsUtility.REPORT_LOGS_PERSON_COLUMN_WIDTHS);
        // With subscribers equal to 2, attributes whose value is contained in "user", or contained
        // in "userName" while visibility is 2, are set to visibility 1.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().shortValue() == 2) {
            reportMetaData.getAttributes().stream().filter(attribute ->
                    ("user".contains(attribute.getValue()) || ("userName".contains(attribute.getValue())) && attribute.getVisible().equals(2)))
                    .forEach(attribute -> attribute.setVisible(1));
        }

        // Columns are matched by stripped value; when one is absent, a new unattached Attribute is
        // used, so the setters below change nothing in the metadata instead of failing.
        Attribute userAttr = reportMetaData.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("user")).findAny().orElseGet(Attribute::new);
        Attribute userNameAttr = reportMetaData.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("userName")).findAny().orElseGet(Attribute::new);

        // For API logs (api equal to 1) the user column gets visibility 3.
        if (request.getApi().equals((short) 1)) {
            userAttr.setVisible(3);
        }

        // Both name columns get a filter action with scopeRedirect set.
        userAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
        userNameAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());

        logsReportsUtility.setReportColumnFormat(reportMetaData);
        logsReportsUtility.setReportColumnAlign(reportMetaData, ReportLogsReportsUtility.ALL_REPORT_COLUMN_ALIGN);

        // Text and tooltip hold bundle keys and are replaced by their translations. The tooltip is
        // looked up first, so if only the text key is missing, the tooltip is already translated
        // and the text keeps its key. A missing key is logged as a warning and does not stop the
        // report.
        reportMetaData.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

    }

    /**
     * Requests with api other than 1 always pass; API requests need the page permission's read
     * value to equal 6.
     */
    private boolean isAuthorized(ReportLogsReportNuxtRequest request, Permission permission) {
        return (!request.getApi().equals((short) 1) || (permission.getRead() == 6));
    }

    public PersonReportLogsNuxtService(final ReportLogsReportsUtility logsReportsUtility, final ReportUtility reportUtility, final IPersonReportLogsNuxtRepository personReportLogsRepository, final IPermissionsService permissionsService) {
        this.logsReportsUtility = logsReportsUtility;
        this.reportUtility = reportUtility;
        this.personReportLogsRepository = personReportLogsRepository;
        this.permissionsService = permissionsService;
    }
}
