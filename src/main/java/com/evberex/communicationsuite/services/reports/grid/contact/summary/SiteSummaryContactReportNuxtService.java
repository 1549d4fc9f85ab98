/*
 * Builds the site contact summary grid response for the user taken from the request context.
 * Report metadata for the page id is loaded, app-level adjustments are applied, and the meta block
 * is filled before the repository is queried. The total and any repository warning are always set.
 * Rows are attached only when the request does not ask for counts and totals alone.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ISiteSummaryContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ISiteSummaryContactReportNuxtService;
import com.evberex.communicationsuite.utilities.ContactReportNuxtUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportNuxtUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Spring service; it also implements LoggerSupport, and its three collaborators are set by the
 * constructor.
 */
@Service
public class SiteSummaryContactReportNuxtService implements ISiteSummaryContactReportNuxtService, LoggerSupport {
    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private ISiteSummaryContactReportNuxtRepository siteSummaryContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getSiteContacts(CallListReportNuxtRequest reportInput, String pageId) throws UnprocessableEntityException {
        // The user comes from the request context, not from a parameter, and its locale picks the
        // message bundle.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", (new Locale(user.getLocale())));
        ReportHelper.setLengthWithTopParameter(reportInput);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(reportInput, pageId, user);
        // Receives the request and metadata before getCallList runs, so any changes it makes to
        // reportInput reach the query.
        contactReportNuxtUtil.setAppLevelAdjustments(reportInput, bundle, reportMetaDataEntity);
        GridResponse<ReportModel> gridResponse = GridResponse.<ReportModel>builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Summary_site_contact_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(PerformanceReportNuxtUtil.formattedDateRange(reportInput, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(reportInput))
                        .digitsAfterFloatPoint(Objects.nonNull(reportInput.getDigitsAfterFloatPoint()) ? reportInput.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        Map<String, Object> r = this.siteSummaryContactReportNuxtRepository.getCallList(reportInput);
        List<ContactReportNuxtEntity> callList = (List<ContactReportNuxtEntity>) r.get("list");
        // A repository message is shown as a single warning map under the key "message".
        if(Objects.nonNull(r.get("message"))){
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", r.get("message"))));
        }
        // The total is set before the early return, so counts-only responses still carry it.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(r.get("count").toString()), reportInput.getTop()));
        // A null flag counts as false, so rows are returned.
        if(Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals()) {
            return gridResponse;
        }
        // Rows are copied into a new list; details and grand totals are explicitly cleared.
        gridResponse.setData(new ArrayList<>(callList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);
        return gridResponse;
    }

    public SiteSummaryContactReportNuxtService(final ReportUtility reportUtility,
                                               final ContactReportNuxtUtil contactReportNuxtUtil,
                                               final ISiteSummaryContactReportNuxtRepository siteSummaryContactReportNuxtRepository) {
        this.reportUtility = reportUtility;
        this.contactReportNuxtUtil = contactReportNuxtUtil;
        this.siteSummaryContactReportNuxtRepository = siteSummaryContactReportNuxtRepository;
    }
}
