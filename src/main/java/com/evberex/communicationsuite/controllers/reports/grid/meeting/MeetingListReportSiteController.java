/*
 * Provides the site variant of the meeting list report as two form-encoded POST endpoints, one
 * returning JSON rows and one returning an export file. A request flows from the form through the
 * mapper and OrgRequestEditorService into the site service. For exports it first passes through
 * the favourite-report step, and afterwards the service supplies an Excel column format that is
 * stored on the response. The export service then turns the response into bytes served as an
 * attachment. Failures in mapping, preparation or export, and exports with no rows, return HTTP
 * 422 with a JSON "message" field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.meeting;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The site controller for the report/grid/meetings/list endpoint to fetch
 * and export data for meeting list reports.
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = { "report/grid/meetings/list" }, produces = { "application/json" })
public class MeetingListReportSiteController {
	
	// Used only by the export endpoint, to obtain the page id.
	private MiscService miscService;

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IExportReportService exportReportService;

    // Site-level query and column-format provider used by both endpoints.
    private IMeetingListReportSiteService meetingListReportService;

    // Handles POST report/grid/meetings/list/site and returns the site service's ReportResponse as
    // JSON.
    @RateLimiter
    @Secured
    @PostMapping(value = { "/site" }, consumes = { "application/x-www-form-urlencoded" })
    public ResponseEntity<?> indexSite(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // A mapping failure is answered with 422 and the message of the exception.
            request = mapper.map(form);
        } 
        catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Must follow a successful map, because the filter works on the mapped request object.
        reportHelperService.filterRequest(request,httpRequest);
        return ResponseEntity.ok(meetingListReportService.getMeetingList(request,user));
    }

    /**
     * Create an export file containing data gotten from the service.
     *
     * @param form        form with the report filter parameters.
     * @param type        type of export.
     * @param httpRequest HttpServletRequest object for page id.
     * @return the HTTPResponse.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = { "/site/export/{type}" }, consumes = { "application/x-www-form-urlencoded" })
    public ResponseEntity<?> getMeetingListSite(@RequestBody MultiValueMap<String, String> form,
                                           @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException
    {
        User user = ContextManager.get().getUser();
        // The locale is built from the user's locale string; the bundle serves the favourite step,
        // the export and the empty-export text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request; 
        try {
           request = mapper.map(form);
           // The favourite step may return a different request, so the variable is reassigned
           // before organisation filtering.
           request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
           // Any BadRequestException from these three steps is caught once and answered with 422,
           // so no query runs.
           reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } 
        catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        String pageId = miscService.getPageId(httpRequest);
        // The site query runs on the fully prepared request.
        ReportResponse reportResponse = meetingListReportService.getMeetingList(request, user);
        // Column formats come from the request and are stored on the response before the export
        // call, which receives only the response.
        Map<Integer, Integer> columnFormat = meetingListReportService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(columnFormat);
        JSONObject err = new JSONObject();
        // Only a non-empty data list is exported.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Returns the export bytes, or throws BadRequestException, which becomes a 422
                // carrying that exception's message.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The disposition value combines the report title and the export type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // Content-Type comes from getExcelContentType; the body is the whole output stream as
            // bytes.
            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // Nothing to export.
            err.put("message", bundle.getString("Export_Empty"));
            // Zero rows return 422 with the localised "Export_Empty" text.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    // All collaborators arrive through this constructor, which Spring uses for injection.
    public MeetingListReportSiteController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                       final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                       final IMeetingListReportSiteService meetingListReportService) {
    	this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.meetingListReportService = meetingListReportService;
    }
}
