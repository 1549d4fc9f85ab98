/*
 * Serves the department variant of the meeting list report through two form-encoded POST
 * endpoints: one returns the report rows as JSON and the other turns the same rows into a
 * downloadable file. Both endpoints map the form into a CallListReportRequest and let
 * OrgRequestEditorService adjust it against the HTTP request before the department service runs
 * the query. The export path adds favourite-report parameters and organisation filtering between
 * mapping and querying. It then attaches an Excel column format to the response before handing
 * everything to the export service. A BadRequestException raised on the way, or an export with no
 * rows, ends as HTTP 422 with a JSON body holding a single "message" key.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportDepartmentService;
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
 * The department controller for the report/grid/meetings/list endpoint to
 * fetch and export data for meeting list reports.
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = { "report/grid/meetings/list" }, produces = { "application/json" })
public class MeetingListReportDepartmentController {
	
	// Supplies the page id that the export service receives along with the report.
	private MiscService miscService;

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IExportReportService exportReportService;

    // Runs the department query and supplies the Excel column format; both endpoints use it.
    private IMeetingListReportDepartmentService meetingListReportService;

    // Handles POST report/grid/meetings/list/department and returns the service's ReportResponse
    // as the 200 body.
    @RateLimiter
    @Secured
    @PostMapping(value = { "/department" }, consumes = { "application/x-www-form-urlencoded" })
    public ResponseEntity<?> indexDepartment(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        // The user is read first because the service query takes it as a second argument.
        final User user = ContextManager.get().getUser();
        
        CallListReportRequest request = null;
        try {
            // If the form cannot be mapped, nothing is queried and the client gets 422 with
            // {"message": ...}.
            request = mapper.map(form);
        } 
        catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        
        // Filtering runs after a successful map and before the query, so the service only sees the
        // edited request.
        reportHelperService.filterRequest(request,httpRequest);

        return ResponseEntity.ok(meetingListReportService.getMeetingList(request, user));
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
    @PostMapping(value = { "/department/export/{type}" }, consumes = { "application/x-www-form-urlencoded" })
    public ResponseEntity<?> getMeetingListDepartment(@RequestBody MultiValueMap<String, String> form,
                                           @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // user.getLocale() is the language argument of Locale; the bundle localises the
        // empty-export message and is also passed to the favourite-parameter and export steps.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so every later step and the query use
            // what this step produced.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // All three preparation steps share one catch, so a failure in any of them gives the
            // same 422 and skips the query.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = meetingListReportService.getMeetingList(request, user);
        // The column format is derived from the request, not from the result rows, and is stored
        // on the response so the export service receives it with the data.
        Map<Integer, Integer> columnFormat = meetingListReportService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(columnFormat);
        JSONObject err = new JSONObject();
        // An export is attempted only when at least one row came back.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // The export service receives the path type, bundle, raw form, page id and this
                // controller's class; it returns the file bytes or throws BadRequestException,
                // which is also turned into a 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The attachment header is built from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(),
                    type);
            // Content-Type is taken from getExcelContentType; the type segment only feeds the
            // disposition header and the export call.
            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // Nothing to export.
            err.put("message", bundle.getString("Export_Empty"));
            // ResourceBundle.getString throws MissingResourceException if "Export_Empty" is absent
            // from the bundle.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    // Spring injects all five collaborators through this single constructor, and the fields are
    // assigned only here.
    public MeetingListReportDepartmentController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                       final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                       final IMeetingListReportDepartmentService meetingListReportService) {
    	this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.meetingListReportService = meetingListReportService;
    }
}
