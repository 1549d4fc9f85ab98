/*
 * Builds the grid responses for two personnel reports: a flat personnel list, and a summary that
 * can switch to a detail view. Both public methods run the same steps in the same order. They read
 * the current user from the context to pick a message bundle, call updateSyncSources when
 * doesImportContinue returns false, and load the report metadata and decorate it through the
 * shared utility. They then count rows, wrap everything in a GridResponse, and fetch rows unless
 * the request asks for counts and totals alone. The summary path also changes the visibility of
 * detail-only columns through a private helper.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationPersonnelResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsPersonnelNuxtService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.settings.SettingsPersonnelUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; its three collaborators come through the constructor at the end of
 * the class and are not reassigned afterwards.
 */
@Service
public class SettingsPersonnelNuxtService implements ISettingsPersonnelNuxtService {
    private ReportUtility reportUtility;
    private ISettingsPersonnelRepository personnelRepository;
    private SettingsPersonnelUtility settingsPersonnelUtility;

    /**
     * The total in meta comes from a separate count query, so it is filled even when the rows
     * themselves are skipped.
     */
    @Override
    public GridResponse getPersonnelList(final PersonnelListReportRequest request, final String pageId) throws
            UnprocessableEntityException {
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        // The user's locale string picks the messages bundle, and every label in the response,
        // such as the report name, is read from it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Boolean.FALSE.equals makes a null answer behave like TRUE, so updateSyncSources runs
        // only when the repository explicitly returns false.
        if (Boolean.FALSE.equals(personnelRepository.doesImportContinue())) {
            personnelRepository.updateSyncSources();
        }
        /* 1. Fill meta to response
         * 2. Call Repository to get rows from DB
         * 3. Fill data to response
         * 4. Return Response*/
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId,
                user);
        // The flag is fixed at true here, while the summary report passes its showDetail value;
        // this call and the width, filter, format and align calls that follow all change the same
        // metadata entity before it goes into the response.
        settingsPersonnelUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, true);
        settingsPersonnelUtility.setReportColumnWidth(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_DETAILS_LIST_COLUMN_WIDTHS);
        settingsPersonnelUtility.setColumnFilterTriggers(reportMetaDataEntity);
        settingsPersonnelUtility.setReportColumnFormat(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_REPORTS_COLUMN_FORMAT);
        settingsPersonnelUtility.setReportColumnAlign(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_REPORTS_COLUMN_ALIGN);

        // The false argument separates this count from the summary report's, which passes true.
        Integer personCount = personnelRepository.getRowCount(request, false, 0);
        // fixLeft becomes null when it is unset or not smaller than the number of attributes: with
        // 5 attributes, a fixLeft of 5 becomes null while 2 is kept. A missing
        // digitsAfterFloatPoint defaults to 0.
        GridResponse<ReportModel> gridResponse =
                GridResponse.builder()
                        .meta(Meta.builder()
                                .type(OrganizationPersonnelResponse.class)
                                .name(bundle.getString("Personnel_List"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.isNull(reportMetaDataEntity.getFixLeft()) ||
                                        reportMetaDataEntity.getFixLeft() >= reportMetaDataEntity.getAttributes().size() ?
                                        null :
                                        reportMetaDataEntity.getFixLeft())
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                        request.getDigitsAfterFloatPoint() :
                                        0)
                                .total(Long.valueOf(personCount)).build())
                        .warnings(null)
                        .headers(reportMetaDataEntity.getAttributes())
                        .build();

        // A null or false onlyCountsAndTotals loads the rows; true returns meta and headers with
        // data left unset.
        if (Objects.isNull(request.getOnlyCountsAndTotals()) || !request.getOnlyCountsAndTotals()) {
            List<OrganizationPersonnelResponse> personnelList =
                    personnelRepository.getPersonnelDetailList(request, 0);
            gridResponse.setData(new ArrayList<>(personnelList));
        }
        return gridResponse;
    }

    /**
     * Follows the same pipeline as getPersonnelList, but the request's showDetail drives the
     * app-level adjustments, the report title and the row query, and the summary column widths are
     * used.
     */
    @Override
    public GridResponse getPersonnelSummary(PersonnelListReportRequest request, String pageId) throws UnprocessableEntityException {
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Boolean.FALSE.equals(personnelRepository.doesImportContinue())) {
            personnelRepository.updateSyncSources();
        }
        boolean showDetail = request.getShowDetail();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        settingsPersonnelUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, showDetail);
        settingsPersonnelUtility.setReportColumnWidth(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_SUMMARY_LIST_COLUMN_WIDTHS);
        settingsPersonnelUtility.setColumnFilterTriggers(reportMetaDataEntity);
        settingsPersonnelUtility.setReportColumnFormat(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_REPORTS_COLUMN_FORMAT);
        settingsPersonnelUtility.setReportColumnAlign(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_REPORTS_COLUMN_ALIGN);
        // Runs after the shared utility calls, so the visibility it sets on detail-only columns is
        // layered on top of their adjustments.
        setColumnVisibilitiesForSummaryReport(reportMetaDataEntity, showDetail);
        // The true argument selects the summary variant of the row count.
        Integer personCount = personnelRepository.getRowCount(request, true, 0);

        GridResponse<ReportModel> gridResponse =
                GridResponse.builder()
                        .meta(Meta.builder()
                                .type(OrganizationPersonnelResponse.class)
                                .name(showDetail ?
                                        bundle.getString("personnel_list_detail") :
                                        bundle.getString("personnel_list_summary"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.isNull(reportMetaDataEntity.getFixLeft()) ||
                                        reportMetaDataEntity.getFixLeft() >= reportMetaDataEntity.getAttributes().size() ?
                                        null :
                                        reportMetaDataEntity.getFixLeft())
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                        request.getDigitsAfterFloatPoint() :
                                        0)
                                .total(Long.valueOf(personCount)).build())
                        .warnings(null)
                        .headers(reportMetaDataEntity.getAttributes())
                        .build();

        if (Objects.isNull(request.getOnlyCountsAndTotals()) || !request.getOnlyCountsAndTotals()) {
            // showDetail is passed here too, the same value used for the column adjustments and
            // the title.
            List<OrganizationPersonnelResponse> personnelList = personnelRepository.getPersonnelSummary(request, showDetail, 0, true);
            gridResponse.setData(new ArrayList<>(personnelList));
        }
        return gridResponse;
    }

    /**
     * When showDetail is false, each attribute whose value is listed in
     * SETTINGS_PERSONNEL_SUMMARY_SHOW_DETAIL_COLUMNS gets visibility 3; with showDetail true, no
     * attribute is touched.
     */
    private void setColumnVisibilitiesForSummaryReport(ReportMetaDataEntity reportMetaDataEntity,
                                                       boolean showDetail) {
        // The login type falls back to "cs" when the context has none.
        String app = Objects.nonNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType() : "cs";
        if (Boolean.FALSE.equals(showDetail)) {
            // A "bill" login leaves businessNumber untouched. With app "bill", a businessNumber
            // attribute in the set is skipped, while under "cs" it gets visibility 3 like the
            // others.
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> SettingsPersonnelUtility.SETTINGS_PERSONNEL_SUMMARY_SHOW_DETAIL_COLUMNS.contains(attribute.getValue())
                    && !(Objects.equals(app, "bill") && attribute.getValue().equals("businessNumber")))
                    .forEach(attribute -> attribute.setVisible(3));
        }
    }

    /**
     * Spring uses this single constructor to inject the report utility, the personnel repository
     * and the settings utility.
     */
    public SettingsPersonnelNuxtService(
            final ReportUtility reportUtility,
            final ISettingsPersonnelRepository personnelRepository,
            final SettingsPersonnelUtility settingsPersonnelUtility
    ) {
        this.reportUtility = reportUtility;
        this.personnelRepository = personnelRepository;
        this.settingsPersonnelUtility = settingsPersonnelUtility;
    }
}
