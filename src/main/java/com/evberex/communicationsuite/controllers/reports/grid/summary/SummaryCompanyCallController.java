/*
 * Serves the company breakdown of the call list report through form-encoded POST endpoints,
 * returning JSON data or an export file. Forms are mapped into a CallListReportRequest and edited
 * by OrgRequestEditorService before ISummaryCompanyCallService.getCompanyCalls runs, with a
 * boolean false for listing and true for export. Unlike the all-calls export, a single query
 * supplies the data, and the empty check is done here by counting rows. BadRequestException and
 * empty results both answer 422 with a JSON "message".
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryCompanyCallService;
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
 * Same base path as SummaryAllCallController; the /company sub-paths keep the mappings distinct.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummaryCompanyCallController {

	private MiscService miscService;
	private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISummaryCompanyCallService summaryCompanyCallService;

	  /**
     * API responsible to send Call List Content to UI
     *
     * @param form        MultiValueMap Paramaters for request
     * @param httpRequest HttpServletRequest
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                        HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // Only mapping is guarded; errors from filterRequest or the query propagate as they
            // are.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The result of filterRequest is not kept, so its edits take effect only through the
        // request object it receives.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(summaryCompanyCallService.getCompanyCalls(request, user, false));
    }
    
    /**
     * API responsible to request export for Call List Content
     *
     * @param form        MultiValueMap Parameters for request
     * @param type        String type of export
     * @param httpRequest HttpServletRequest
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCompanyCallList(@RequestBody MultiValueMap<String, String> form,
                                         @PathVariable("type") String type, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The favourite-report step may hand back a new request, so preparation and filtering
            // must see the reassigned value.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is read before the query but used only in the queued export call.
        String pageId = miscService.getPageId(httpRequest);
        // One query with the flag true serves both the empty check and the file contents.
        ReportResponse reportResponse = summaryCompanyCallService.getCompanyCalls(request, user, true);
        // The pie chart is removed before the row count is checked and the file is built.
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // Example: a report with zero data rows skips this block and answers 422 with the
        // localised Export_Empty message; one row or more goes on to build the file.
        if(reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Column formats keyed by integer ride on the response so the export builder gets
                // them with the data.
                Map<Integer , Integer> cellFormats = summaryCompanyCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Queueable variant that also takes the page id; a BadRequestException here
                // becomes a 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch(BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // A 200 with the raw file bytes and no download headers set here.
            return ResponseEntity.ok(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Constructor injection; fields are assigned only here.
     */
    public SummaryCompanyCallController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                     final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                     final ISummaryCompanyCallService summaryCompanyCallService) {
        super();
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.summaryCompanyCallService = summaryCompanyCallService;
    }
    
}
