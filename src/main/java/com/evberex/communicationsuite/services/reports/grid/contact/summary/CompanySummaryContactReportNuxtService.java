/*
 * Builds the grid response for the summary company contact report. The user comes from the request
 * context, and that user's locale selects the message bundle. The request is normalized and the
 * column metadata loaded, and together they fill the meta block and the headers. The repository
 * map then supplies rows under "list", the total from "count", and an optional warning from
 * "message". A counts-and-totals-only request returns right after the total is set, without rows.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportNuxtService;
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
public class CompanySummaryContactReportNuxtService implements ICompanySummaryContactReportNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private ICompanySummaryContactReportNuxtRepository companyContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getCompanyContacts(CallListReportNuxtRequest reportInput, String pageId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // This adjusts reportInput before both the metadata lookup and the query, so both see its
        // changes.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(reportInput,pageId,user);
        // The adjustments run after the metadata is loaded and before the builder reads attributes
        // and fixLeft, so their effect reaches the headers and the frozen columns.
        contactReportNuxtUtil.setAppLevelAdjustments(reportInput,bundle,reportMetaDataEntity);


        // fixLeft survives only when it is non-null and smaller than the attribute count. For
        // example, 2 with 6 attributes stays 2, while 6 with 6 attributes becomes null. A null
        // digitsAfterFloatPoint becomes 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Summary_company_contact_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(PerformanceReportNuxtUtil.formattedDateRange(reportInput, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(reportInput))
                        .digitsAfterFloatPoint(Objects.nonNull(reportInput.getDigitsAfterFloatPoint()) ? reportInput.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        Map<String, Object> result = companyContactReportNuxtRepository.getCallList(reportInput);
        // The cast to the entity list is unchecked, so the element type is not verified here.
        List<ContactReportNuxtEntity> entityList = (List<ContactReportNuxtEntity>) result.get("list");

        // A non-null message is wrapped as one warning: a list holding the single map {"message":
        // value}.
        if (Objects.nonNull(result.get("message"))) {
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", result.get("message"))));
        }

        // "count" is turned into a string and parsed as a long, so a null value throws
        // NullPointerException and a non-numeric one throws NumberFormatException. The parsed
        // count and top pass through delegateSizeOfReports to give the total.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop()));

        // A null onlyCountsAndTotals is treated as false. When it is true, meta, headers, total
        // and warnings are returned without data.
        if (Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals())
            return gridResponse;



        // The rows are copied into a new list of ReportModel. Details and grand totals are set to
        // null, so this report sends neither.
        gridResponse.setData(new ArrayList<>(entityList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);

        return gridResponse;
    }

    /**
     * This is the only constructor, which Spring uses to inject the utilities and the repository.
     */
    public CompanySummaryContactReportNuxtService(final ReportUtility reportUtility, final ContactReportNuxtUtil contactReportNuxtUtil, final ICompanySummaryContactReportNuxtRepository companyContactReportNuxtRepository) {
        this.reportUtility = reportUtility;
        this.contactReportNuxtUtil = contactReportNuxtUtil;
        this.companyContactReportNuxtRepository = companyContactReportNuxtRepository;
    }
}
