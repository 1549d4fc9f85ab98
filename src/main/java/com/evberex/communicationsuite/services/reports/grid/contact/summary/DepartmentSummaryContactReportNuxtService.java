/*
 * Builds the paged grid response for the department contact summary report. getDepartmentContacts
 * takes the user from ContextManager and picks the message bundle for that user's locale. It loads
 * the page's report metadata and applies app-level adjustments to it. The adjusted metadata then
 * supplies the meta block and headers. Next it queries the repository, turns any repository
 * message into a warning and sets the total. It returns early when only counts are wanted and
 * otherwise fills the data rows. The adjustments must run before the builder reads the metadata's
 * fix-left value and attributes.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.IDepartmentSummaryContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IDepartmentSummaryContactReportNuxtService;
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
public class DepartmentSummaryContactReportNuxtService implements IDepartmentSummaryContactReportNuxtService, LoggerSupport {

    /**
     * Collaborators are set once by the constructor and only read afterwards.
     */
    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private IDepartmentSummaryContactReportNuxtRepository departmentSummaryContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getDepartmentContacts(CallListReportNuxtRequest reportInput, String pageId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // new Locale(String) treats the whole locale string as a language code, so the bundle
        // lookup falls back to the base "messages" bundle when no match exists.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before the metadata lookup and the repository query, so both of them see the
        // request after this helper has handled its top and length values.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(reportInput, pageId, user);
        contactReportNuxtUtil.setAppLevelAdjustments(reportInput, bundle, reportMetaDataEntity);
        // fixLeft is kept only when it is set and strictly below the attribute count: with 4
        // attributes, 3 is kept but 4 becomes null. A missing digitsAfterFloatPoint defaults to 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Summary_department_contact_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(PerformanceReportNuxtUtil.formattedDateRange(reportInput, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(reportInput))
                        .digitsAfterFloatPoint(Objects.nonNull(reportInput.getDigitsAfterFloatPoint()) ? reportInput.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // The result map is read by key: "list" holds the rows, "count" holds the raw row count,
        // and "message" holds an optional note.
        Map<String, Object> result = departmentSummaryContactReportNuxtRepository.getCallList(reportInput);

        List<ContactReportNuxtEntity> entityList = (List<ContactReportNuxtEntity>) result.get("list");
        // A non-null message becomes a single warning entry of the form {"message": ...}. Warnings
        // are set before the early return, so count-only responses also carry them.
        if (Objects.nonNull(result.get("message"))) {
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", result.get("message"))));
        }

        // The count is converted through toString, so any numeric or string value works. A missing
        // "count" key throws NullPointerException. The parsed count is combined with the request's
        // top value before it is stored as the total.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop()));

        // A null onlyCountsAndTotals is treated as false. When it is true, the response keeps its
        // meta, total and warnings but has no data.
        if (Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals()) {
            return gridResponse;
        }

        // The rows are copied into a new list typed for the response. Details and grand totals are
        // cleared explicitly, because this summary report has neither.
        gridResponse.setData(new ArrayList<>(entityList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);

        return gridResponse;
    }

    /**
     * Spring injects the three collaborators through this constructor, since it is the class's
     * only one.
     */
    public DepartmentSummaryContactReportNuxtService(final ReportUtility reportUtility,
                                                     final ContactReportNuxtUtil contactReportNuxtUtil,
                                                     final IDepartmentSummaryContactReportNuxtRepository departmentSummaryContactReportNuxtRepository) {
        this.reportUtility = reportUtility;
        this.contactReportNuxtUtil = contactReportNuxtUtil;
        this.departmentSummaryContactReportNuxtRepository = departmentSummaryContactReportNuxtRepository;
    }
}
