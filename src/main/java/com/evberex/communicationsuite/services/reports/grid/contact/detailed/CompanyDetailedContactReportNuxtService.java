/*
 * Builds the grid response for the detailed company contact report for the user held in the
 * current context. The request first has its length derived from its top parameter. Report
 * metadata for the page is then loaded, and the contact utility applies app-level adjustments to
 * the request and metadata in place. Only after that is the meta block built from them. The
 * repository returns a map whose "list", "count" and optional "message" entries become the data,
 * the total and the warnings. A counts-only request returns after the total is set, without data.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportNuxtService;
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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CompanyDetailedContactReportNuxtService implements ICompanyDetailedContactReportNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private ICompanyDetailedContactReportNuxtRepository companyDetailedContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getCompanyContacts(CallListReportNuxtRequest reportInput,
                                                        String pageId) throws UnprocessableEntityException {
        // The user comes from the context rather than a parameter, and its locale picks the
        // message bundle used for the report name.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // This must run before the metadata lookup and the repository call, because both receive
        // this same request object.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(reportInput, pageId, user);
        // Adjusts the request and metadata in place, so it has to run before the builder below
        // reads either of them.
        this.contactReportNuxtUtil.setAppLevelAdjustments(reportInput, bundle, reportMetaDataEntity);
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Detailed_company_contact_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                ? reportMetaDataEntity.getFixLeft()
                                : null)
                        .dateRange(PerformanceReportNuxtUtil.formattedDateRange(reportInput, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(reportInput))
                        .digitsAfterFloatPoint(Objects.nonNull(reportInput.getDigitsAfterFloatPoint()) ? reportInput.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        Map<String, Object> result = this.companyDetailedContactReportNuxtRepository.getCallList(reportInput);
        // Unchecked cast: the repository's "list" entry is taken to hold ContactReportNuxtEntity
        // rows.
        List<ContactReportNuxtEntity> entityList = (List<ContactReportNuxtEntity>) result.get("list");
        // A repository message is passed on as a one-item warning list holding a map with the
        // single key "message".
        if (Objects.nonNull(result.get("message"))) {
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", result.get("message"))));
        }
        // The count goes through toString, so either a number or a numeric string parses; a
        // missing "count" entry throws. The parsed count and the request's top are then combined
        // by delegateSizeOfReports.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop()));
        // Only an explicit true stops here; null counts as false. The early return leaves data,
        // details and grand totals as the builder left them.
        if (Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals()) {
            return gridResponse;
        }
        // Rows are copied into a new list for the response. Details and grand totals are cleared
        // explicitly, so this report carries only flat rows.
        gridResponse.setData(new ArrayList<>(entityList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);
        return gridResponse;
    }

}
