/*
 * Builds the grid response for the page and API access log report. getReportLogs reads the current
 * user from ContextManager for locale and permission checks, then rejects API reports the user may
 * not read. It then loads the column metadata and adjusts it in place through
 * setAppLevelAdjustments, a subscriber visibility tweak and settingFilterConnections, in that
 * order. Finally it asks the repository for a totals row and the log rows, rewrites each row's
 * response ids and rights text, and wraps rows, headers and meta into one GridResponse.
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
import com.evberex.communicationsuite.models.entities.reports.grid.log.ReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IReportLogsNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsNuxtService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ReportLogsReportsUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class ReportLogsNuxtService implements IReportLogsNuxtService, LoggerSupport {
    /**
     * Collaborators injected once through the constructor and only read afterwards.
     */
    private ReportLogsReportsUtility logsReportsUtility;
    private ReportUtility reportUtility;
    private IReportLogsNuxtRepository reportLogsNuxtRepository;
    private IPermissionsService permissionsService;

    @Override
    public GridResponse<ReportModel> getReportLogs(ReportLogsReportNuxtRequest request, String pageId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // The user's locale string is used as the language of the "messages" bundle, which
        // supplies every header, report name and rights label below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Only API reports are checked here; page reports pass whatever the permission holds.
        if (!isAuthorized(request, permission)) {
            throw new AuthorizedException();
        }

        // Runs before the metadata and repository calls, which all read this same request object.
        ReportHelper.setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        // The filter keeps attributes whose value is a substring of "user", so "user" matches but
        // "userName" does not; matching columns with visibility 2 become visibility 1.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2) {
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> "user".contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        }

        // Runs after the visibility change and after setAppLevelAdjustments, so it only adds
        // filter names to already formatted headers.
        settingFilterConnections(reportMetaDataEntity);

        ReportLogsReport count = reportLogsNuxtRepository.getCount(request);
        // Thirteen cells that line up with the report columns: the label in the first cell, total
        // duration in the eighth and total response size in the ninth; all others stay blank.
        ArrayList<String> grandTotals = new ArrayList<String>(Arrays.asList(
               bundle.getString("Overall_total"), "", "", "", "", "", "",
               count.getDuration().toString(), count.getResponseSize().toString(), "", "", "", ""));

        List<ReportLogsReport> logs = reportLogsNuxtRepository.getLogList(request);

        logs.forEach(log->{
            // Always two entries: the first stands for the request parameters, the second for the
            // response, each null when the stored text is the "empty" marker. For example, id 42
            // with parameter "empty" and a real response gives [null, 42].
            List<Integer>responseIdList = new ArrayList<>();
            if (log.getParameter().equals("empty")){
                responseIdList.add(null);
            } else {
                responseIdList.add(log.getId());
            }
            if (log.getResponse().equals("empty")){
                responseIdList.add(null);
            } else {
                responseIdList.add(log.getId());
            }
            log.setResponseId(responseIdList);

            // A rights value such as "2 / 5" splits into "2 " and " 5", is trimmed, and becomes
            // the localized Department_Chef and Company_Manager labels joined by " / ". An empty
            // value is kept as "". Only the first two parts are used.
            String[] rights = log.getRights().split("/");
            log.setRights(log.getRights().equals("") ? "" :
                    getPageProfileName(Integer.parseInt(rights[0].trim()), bundle) + " / " +
                    getPageProfileName(Integer.parseInt(rights[1].trim()), bundle));
        });

        // The rows are copied into a new list typed as ReportModel. The report name depends on
        // whether api is 0, which selects the page log title over the API log title.
        return GridResponse.<ReportModel>builder()
             .data(new ArrayList<>(logs))
             .meta(Meta.builder()
             .type(ReportLogsReport.class)
             .name(request.getApi() == 0 ? bundle.getString("Page_Access_Log_Report_All") : bundle.getString("Api_Access_Log_Report_All"))
             .reportMetaDataEntity(reportMetaDataEntity)
             .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft())
                   && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                   reportMetaDataEntity.getFixLeft() : null)
             .dateRange(ReportHelper.formattedDateRange(request, user))
             .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
             .total((long) count.getRCount())
             .build())
             .grandTotals(request.getTop()==null?grandTotals:null)
             .headers(reportMetaDataEntity.getAttributes())
             .build();
    }

    /**
     * Applies widths, filter actions, format, alignment and localized text to the metadata
     * columns. A column that is not found falls back to a new detached Attribute, so the change is
     * silently dropped. Columns are matched after strip(), so padded values still match.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaData) {
        logsReportsUtility.setReportColumnWidth(reportMetaData, ReportLogsReportsUtility.REPORT_LOGS_ALL_COLUMN_WIDTHS);

        Attribute userAttr = reportMetaData.getAttributes().stream()
                                           .filter(attr->attr.getValue().strip().equals("user"))
                                           .findAny().orElseGet(Attribute::new);
        userAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(false).build());

        Attribute urlAttr = reportMetaData.getAttributes().stream()
                                          .filter(attr->attr.getValue().strip().equals("url"))
                                          .findAny().orElseGet(Attribute::new);
        urlAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(false).build());

        Attribute typeAttr = reportMetaData.getAttributes().stream()
                                          .filter(attr->attr.getValue().strip().equals("type"))
                                          .findAny().orElseGet(Attribute::new);
        typeAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(false).build());

        Attribute httpStatusAttr = reportMetaData.getAttributes().stream()
                                           .filter(attr->attr.getValue().strip().equals("httpStatus"))
                                           .findAny().orElseGet(Attribute::new);
        httpStatusAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(false).build());

        Attribute actionAttr = reportMetaData.getAttributes().stream()
                                             .filter(attr->attr.getValue().strip().equals("actions"))
                                             .findAny().orElseGet(Attribute::new);
        // Visibility 4 is applied to the actions column only; the code gives no other meaning for
        // it.
        actionAttr.setVisible(4);

        logsReportsUtility.setReportColumnFormat(reportMetaData);
        logsReportsUtility.setReportColumnAlign(reportMetaData, ReportLogsReportsUtility.ALL_REPORT_COLUMN_ALIGN);

        // Text and tooltip hold bundle keys and are replaced by translations. If the tooltip key
        // is missing, the exception skips setText, so both keep their keys. If only the text key
        // is missing, the tooltip is already translated when the warning is logged.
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
     * Links each known column to the filter widget named by its value, such as organization for
     * user and date-time for logDate. Matching is exact, without the strip() used in
     * setAppLevelAdjustments. orElse builds a throwaway Attribute on every call, so a missing
     * column is ignored, and with duplicate values only one column is changed.
     */
    private void settingFilterConnections(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("user")).findAny().orElse(new Attribute())
                .setFilter("organization");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("userName")).findAny().orElse(new Attribute())
                .setFilter("personal-info");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("url")).findAny().orElse(new Attribute())
                .setFilter("page-parameters");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("type")).findAny().orElse(new Attribute())
                .setFilter("page-parameters");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("logDate")).findAny().orElse(new Attribute())
                .setFilter("date-time");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("httpStatus")).findAny().orElse(new Attribute())
                .setFilter("page-parameters");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("duration")).findAny().orElse(new Attribute())
                .setFilter("page-parameters");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("responseSize")).findAny().orElse(new Attribute())
                .setFilter("page-parameters");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("urlParameters")).findAny().orElse(new Attribute())
                .setFilter("page-parameters");

        reportMetaDataEntity.getAttributes().stream()
                .filter(x->x.getValue().equals("ipAddress")).findAny().orElse(new Attribute())
                .setFilter("page-parameters");

    }

    /**
     * A request whose api is anything but 1 is allowed. An api request needs a read permission
     * level of exactly 6.
     */
    private boolean isAuthorized(ReportLogsReportNuxtRequest request, Permission permission) {
        return !request.getApi().equals((short) 1) || permission.getRead() == 6;
    }

    /**
     * Maps rights levels 1 to 6 onto bundle keys; any other number, including 0, gets the
     * Unauthorized label. ResourceBundle.getString throws MissingResourceException when a key is
     * absent from the bundle.
     */
    private String getPageProfileName(int rights, ResourceBundle resourceBundle) {
        switch (rights) {
            case 1: return resourceBundle.getString("User");
            case 2: return resourceBundle.getString("Department_Chef");
            case 3: return resourceBundle.getString("Site_Manager");
            case 4: return resourceBundle.getString("Department_Manager");
            case 5: return resourceBundle.getString("Company_Manager");
            case 6: return resourceBundle.getString("System_Manager");
            default: return resourceBundle.getString("Unauthorized");
        }
    }

    /**
     * The single constructor lets Spring inject all four collaborators; none are replaced later.
     */
    public ReportLogsNuxtService(final ReportLogsReportsUtility logsReportsUtility, final ReportUtility reportUtility,
                                 final IReportLogsNuxtRepository reportLogsNuxtRepository,
                                 final IPermissionsService permissionsService) {
        this.logsReportsUtility = logsReportsUtility;
        this.reportUtility = reportUtility;
        this.reportLogsNuxtRepository = reportLogsNuxtRepository;
        this.permissionsService = permissionsService;
    }
}
