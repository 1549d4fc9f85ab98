/*
 * Builds the grid response for the detailed department contact report for the user in the current
 * context. The steps match the company variant: length from top, page metadata, and in-place
 * app-level adjustments, then the meta block. The department repository's map supplies the rows
 * under "list", the count under "count" and an optional warning under "message". When only counts
 * and totals are requested, the response returns with its total but no data.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportNuxtService;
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
public class DepartmentDetailedContactReportNuxtService implements IDepartmentDetailedContactReportNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private IDepartmentDetailedContactReportNuxtRepository departmentDetailedContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getDepartmentContacts(CallListReportNuxtRequest reportInput,
                                                           String pageId) throws UnprocessableEntityException {
        // The locale of the context user selects the bundle that supplies the report name.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // This runs first because the metadata lookup and the repository call both read the same
        // request object afterwards.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(reportInput, pageId, user);
        // The request and metadata are changed in place, so the meta builder below sees the
        // adjusted values.
        this.contactReportNuxtUtil.setAppLevelAdjustments(reportInput, bundle, reportMetaDataEntity);
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Detailed_department_contact_report"))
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
        Map<String, Object> result = this.departmentDetailedContactReportNuxtRepository.getCallList(reportInput);
        // Unchecked cast of the repository's "list" entry to ContactReportNuxtEntity rows.
        List<ContactReportNuxtEntity> entityList = (List<ContactReportNuxtEntity>) result.get("list");
        // A non-null message becomes a single warning map keyed "message".
        if (Objects.nonNull(result.get("message"))) {
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", result.get("message"))));
        }
        // The count's string form is parsed as a long, so a missing or non-numeric count throws
        // before any data is set. The parsed value is then limited with top through
        // delegateSizeOfReports.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop()));
        // A null flag behaves like false; when it is true the response carries only meta and
        // headers.
        if (Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals()) {
            return gridResponse;
        }
        // The rows are copied into a fresh list, and details and grand totals are set to null, so
        // only flat rows are returned.
        gridResponse.setData(new ArrayList<>(entityList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);
        return gridResponse;
    }

}
