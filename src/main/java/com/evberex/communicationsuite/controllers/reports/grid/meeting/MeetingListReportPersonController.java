/*
 * Exposes the person variant of the meeting list report as two form-encoded POST endpoints under
 * the same base path as the other meeting list controllers. The plain endpoint maps the form and
 * filters it against the HTTP request, then returns the person service's result as JSON. The
 * export endpoint also applies favourite-report parameters and organisation filtering, queries the
 * rows, and attaches the Excel column format to the response. It then asks the export service for
 * file bytes and returns them as an attachment. Mapping or export failures and empty results are
 * reported as HTTP 422 with a JSON "message".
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportPersonService;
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
 * The person controller for the report/grid/meetings/list endpoint to fetch
 * and export data for meeting list reports.
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = { "report/grid/meetings/list" }, produces = { "application/json" })
public class MeetingListReportPersonController {
    
    // Supplies the page id forwarded to the export service.
    private MiscService miscService;
    
    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IExportReportService exportReportService;

    // Person-level query and column-format source shared by both endpoints.
    private IMeetingListReportPersonService meetingListReportService;

    // Handles POST report/grid/meetings/list/person and returns the report as JSON.
    @RateLimiter
    @Secured
    @PostMapping(value = { "/person" }, consumes = { "application/x-www-form-urlencoded" })
    public ResponseEntity<?> indexPerson(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
    	
        // The current user comes from ContextManager and is passed to the query below.
        final User user  = ContextManager.get().getUser();
        
        CallListReportRequest request = null;
        try {
            // On BadRequestException the method returns before any filtering or querying happens.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        
        // The request is edited in place and then handed to the service.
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
    @PostMapping(value = { "/person/export/{type}" }, consumes = { "application/x-www-form-urlencoded" })
    public ResponseEntity<?> getMeetingListPerson(@RequestBody MultiValueMap<String, String> form,
                                           @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // Builds the locale from user.getLocale() as the language code; the same bundle is used
        // for favourite parameters, the export and the empty-result text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
        	 request = mapper.map(form);
             // Reassigning keeps the request returned by this step rather than the one the mapper
             // produced.
             request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
             // Runs last among the preparation steps, so it works on the request after favourite
             // parameters were applied.
             reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

        } 
        catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Read only after preparation succeeded, since a 422 return needs no page id.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = meetingListReportService.getMeetingList(request, user);
        // The format map is computed from the request and set on the response so the export
        // service gets both in one object.
        Map<Integer,Integer> columnFormat = meetingListReportService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(columnFormat);
        JSONObject err = new JSONObject();
        // A report with zero rows skips the export and goes to the else branch.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Passing this.getClass() gives the export service this controller's class
                // together with the report, type, bundle, form and page id.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The download file name information is built from the report title and the type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // The 200 response carries the disposition header, the Excel content type and the
            // complete byte array.
            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // Nothing to export.
            err.put("message", bundle.getString("Export_Empty"));
            // Uses the localised "Export_Empty" text; a missing key makes getString throw
            // MissingResourceException.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    // Single constructor used by Spring for injection of all five collaborators.
    public MeetingListReportPersonController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                       final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                       final IMeetingListReportPersonService meetingListReportService) {
    	
    	this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.meetingListReportService = meetingListReportService;
    }
}
