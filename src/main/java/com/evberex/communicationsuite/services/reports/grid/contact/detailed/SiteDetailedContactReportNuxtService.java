/*
 * Builds the grid response for the detailed site contact report. It reads the user from the
 * request context and loads that user's locale bundle, then normalizes the request and loads the
 * column metadata. From these it fills the meta block and the headers before running the query.
 * The repository returns a map: its "list" entry becomes the rows, "count" becomes the total, and
 * an optional "message" becomes a warning. When the request asks only for counts and totals, the
 * response is returned once the total is set and carries no rows.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportNuxtService;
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
public class SiteDetailedContactReportNuxtService implements ISiteDetailedContactReportNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private ContactReportNuxtUtil contactReportNuxtUtil;
    private ISiteDetailedContactReportNuxtRepository siteDetailedContactReportNuxtRepository;

    @Override
    public GridResponse<ReportModel> getSiteContacts(CallListReportNuxtRequest reportInput, String pageId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // This runs before the metadata lookup and the query, so any change it makes to
        // reportInput is seen by both.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(reportInput,pageId,user);
        // These adjustments run after the metadata is loaded but before the builder reads
        // getAttributes and getFixLeft. Anything they change in the metadata is therefore
        // reflected in the headers and the frozen columns.
        contactReportNuxtUtil.setAppLevelAdjustments(reportInput,bundle,reportMetaDataEntity);


        // fixLeft is kept only when it is set and smaller than the number of attributes. For
        // example, 3 with 5 attributes stays 3, while 5 with 5 attributes becomes null. A null
        // digitsAfterFloatPoint is sent as 0.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(ContactReportNuxtEntity.class)
                        .name(bundle.getString("Detailed_site_contact_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(PerformanceReportNuxtUtil.formattedDateRange(reportInput, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(reportInput))
                        .digitsAfterFloatPoint(Objects.nonNull(reportInput.getDigitsAfterFloatPoint()) ? reportInput.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        Map<String, Object> result = siteDetailedContactReportNuxtRepository.getCallList(reportInput);
        // The rows arrive under "list". The cast is unchecked, so the element type is not verified
        // at this point.
        List<ContactReportNuxtEntity> entityList = (List<ContactReportNuxtEntity>) result.get("list");

        // A non-null message becomes a single warning: a one-element list holding the map
        // {"message": value}.
        if (Objects.nonNull(result.get("message"))) {
            gridResponse.setWarnings(Collections.singletonList(Collections.singletonMap("message", result.get("message"))));
        }

        // "count" is read through toString and parsed as a long, so a missing count throws
        // NullPointerException and a non-numeric one throws NumberFormatException. The parsed
        // count and the request's top are handed to delegateSizeOfReports to produce the total.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop()));

        // A null flag counts as false. When the flag is true, the response keeps meta, headers,
        // total and warnings, but data stays unset.
        if (Objects.nonNull(reportInput.getOnlyCountsAndTotals()) && reportInput.getOnlyCountsAndTotals())
            return gridResponse;



        // The rows are copied into a new list typed for ReportModel. Details and grand totals are
        // set to null explicitly, so neither is sent for this report.
        gridResponse.setData(new ArrayList<>(entityList));
        gridResponse.setDetails(null);
        gridResponse.setGrandTotals(null);

        return gridResponse;
    }

    /**
     * This is the only constructor, so Spring uses it to inject the three collaborators kept in
     * the fields above.
     */
    public SiteDetailedContactReportNuxtService(final ReportUtility reportUtility, final ContactReportNuxtUtil contactReportNuxtUtil, final ISiteDetailedContactReportNuxtRepository siteDetailedContactReportNuxtRepository) {
        this.reportUtility = reportUtility;
        this.contactReportNuxtUtil = contactReportNuxtUtil;
        this.siteDetailedContactReportNuxtRepository = siteDetailedContactReportNuxtRepository;
    }
}
