/*
 * Produces the person-level detailed contact report for the grid front end as typed entities
 * rather than string rows. The user comes from the request context. The report metadata is loaded
 * and adjusted first, because the response meta and headers are built from it before any data is
 * queried. The repository result then supplies the total, an optional warning message and the
 * rows. When only counts are requested, the response is returned with meta and total but without
 * data.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportNuxtService;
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
public class PersonDetailedContactReportNuxtService implements IPersonDetailedContactReportNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private IPersonDetailedContactReportNuxtRepository personDetailedContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getPersonContacts(CallListReportNuxtRequest reportInput, String pageId) throws UnprocessableEntityException {
        // The user is taken from the request-scoped context rather than passed in by the caller.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(reportInput);
        // The metadata must exist before setAppLevelAdjustments runs, and both must finish before
        // the meta is built from the metadata's attributes and fixLeft.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(reportInput, pageId, user);
        contactReportNuxtUtil.setAppLevelAdjustments(reportInput, bundle, reportMetaDataEntity);

        GridResponse<ReportModel> gridResponse = GridResponse.<ReportModel>builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Detailed_person_contact_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(PerformanceReportNuxtUtil.formattedDateRange(reportInput, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(reportInput))
                        .digitsAfterFloatPoint(Objects.nonNull(reportInput.getDigitsAfterFloatPoint()) ? reportInput.getDigitsAfterFloatPoint() : 0)
                        .build()).headers(reportMetaDataEntity.getAttributes()).build();

        Map<String, Object> result = personDetailedContactReportNuxtRepository.getCallList(reportInput);
        List<ContactReportNuxtEntity> entityList = (List<ContactReportNuxtEntity>) result.get("list");
        // A non-null "message" from the repository is surfaced to the client as a single warning
        // entry.
        if (Objects.nonNull(result.get("message"))) {
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", result.get("message"))));
        }
        // The total is set before the count-only early return, so those responses still carry it.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop()));

        // A null flag is treated as false, so the full data is returned.
        if (Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals())
            return gridResponse;

        // The rows are copied into a new list. Details and grand totals are explicitly cleared for
        // this report.
        gridResponse.setData(new ArrayList<>(entityList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);
        return gridResponse;
    }
}
