/*
 * Serves the detailed company call report as JSON and exports it as a file. Both endpoints map a
 * URL-encoded form into a CallListReportRequest, adjust it through OrgRequestEditorService, and
 * ask IDetailedCompanyCallService for the calls of the user held by ContextManager. The export
 * path also merges favourite report parameters, strips pie chart data and, if any rows remain,
 * applies Excel column formats and produces the file through the queueable export in
 * IExportReportService. Each BadRequestException caught here becomes a 422 response whose JSON
 * body has one "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.grid.detailed;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedCompanyCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Together with the method paths this gives /report/call/details//company and
 * /report/call/details//company/export/{type}; how Spring matches the double slash depends on its
 * path settings.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/details/", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedCompanyCallController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDetailedCompanyCallService detailedCompanyCallService;

    /**
     * Returns the company call report as JSON with false as the service's third argument; only
     * mapping errors are turned into 422.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(
            @RequestBody MultiValueMap<String, String> form,
            HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // When mapping throws, the method returns before filterRequest, so a null request is
            // never passed on.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The request is edited here before the service reads it, so changes made to it apply to
        // the report.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(detailedCompanyCallService.getCompanyCalls(request, user, false));
    }

    /**
     * Exports the company report as a file; no rows or a BadRequestException lead to 422 with a
     * JSON message.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?>  getDetailCallCompanyList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The locale bundle supplies favourite parameters, export labels and the Export_Empty
        // text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The favourite step may return a new request object, so the reassigned value is used
            // from here on.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // A BadRequestException from any of these three steps ends the call with 422 before
            // the report is fetched.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);

        // The full report is loaded with true as the third argument before the empty check.
        ReportResponse reportResponse = detailedCompanyCallService.getCompanyCalls(request, user, true);
        // Pie chart data is removed before the row count is checked and before any export.
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // Zero rows skips the export and falls through to the localized Export_Empty error below.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                Map<Integer, Integer> cellFormats = detailedCompanyCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // The queueable export receives the page id and this controller's class along with
                // the formatted report.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // Only the file bytes are returned, with no extra download headers set here.
            return ResponseEntity.ok(response.toByteArray());
        }
    	err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring injects the five collaborators through this constructor.
     */
    public DetailedCompanyCallController(final MiscService miscService,
                                         final CallListReportRequestMapper mapper,
                                         final OrgRequestEditorService reportHelperService,
                                         final IExportReportService exportReportService,
                                         final IDetailedCompanyCallService detailedCompanyCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.detailedCompanyCallService = detailedCompanyCallService;
    }
}
