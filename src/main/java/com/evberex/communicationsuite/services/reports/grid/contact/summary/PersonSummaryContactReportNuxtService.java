/*
 * Builds the paged grid response for the person contact summary report. getPersonContacts reads
 * the user from ContextManager and loads the locale bundle. It fetches the page's report metadata
 * and applies app-level adjustments before that metadata fills the meta block and headers. The
 * repository result then supplies the rows, the total and an optional warning. The method stops
 * after the total when only counts are requested.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.IPersonSummaryContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IPersonSummaryContactReportNuxtService;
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

@Service
public class PersonSummaryContactReportNuxtService implements IPersonSummaryContactReportNuxtService, LoggerSupport {

    /**
     * Set once by the constructor and only read afterwards.
     */
    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private IPersonSummaryContactReportNuxtRepository personSummaryContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getPersonContacts(CallListReportNuxtRequest reportInput, String pageId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // The whole locale string is used as the language of the Locale. When nothing matches, the
        // base "messages" bundle is used.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Called before the metadata and repository steps, so they read the request as this helper
        // leaves it.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(reportInput, pageId, user);
        contactReportNuxtUtil.setAppLevelAdjustments(reportInput, bundle, reportMetaDataEntity);
        // fixLeft survives only when it is non-null and smaller than the attribute count: with 2
        // attributes, 1 is kept and 2 becomes null. digitsAfterFloatPoint falls back to 0 when it
        // is missing.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Summary_person_contact_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(PerformanceReportNuxtUtil.formattedDateRange(reportInput, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(reportInput))
                        .digitsAfterFloatPoint(Objects.nonNull(reportInput.getDigitsAfterFloatPoint()) ? reportInput.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // The returned map carries "list" (rows), "count" (raw total) and an optional "message".
        Map<String, Object> result = personSummaryContactReportNuxtRepository.getCallList(reportInput);

        List<ContactReportNuxtEntity> entityList = (List<ContactReportNuxtEntity>) result.get("list");
        // Any repository message becomes a one-entry warning list. It is set before the count-only
        // return, so both kinds of response include it.
        if (Objects.nonNull(result.get("message"))) {
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", result.get("message"))));
        }

        // The count is parsed from its string form and then combined with the request's top value.
        // A missing "count" key throws NullPointerException.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop()));

        // A null onlyCountsAndTotals counts as false. When it is true, no data rows are attached.
        if (Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals()) {
            return gridResponse;
        }

        // Rows are copied into a new list. Details and grand totals are set to null, since this
        // summary has neither.
        gridResponse.setData(new ArrayList<>(entityList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);

        return gridResponse;
    }

    /**
     * The only constructor, through which Spring injects the three dependencies.
     */
    public PersonSummaryContactReportNuxtService(final ReportUtility reportUtility,
                                                 final ContactReportNuxtUtil contactReportNuxtUtil,
                                                 final IPersonSummaryContactReportNuxtRepository personSummaryContactReportNuxtRepository) {
        this.reportUtility = reportUtility;
        this.contactReportNuxtUtil = contactReportNuxtUtil;
        this.personSummaryContactReportNuxtRepository = personSummaryContactReportNuxtRepository;
    }
}
