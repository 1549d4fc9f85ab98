/*
 * Serves the "all" variant of the meeting location report at report/grid/meetings/location/all,
 * with one endpoint returning JSON rows and one producing an export file. Both map the form to a
 * CallListReportRequest and filter it against the HTTP request. Unlike the meeting list
 * controllers, the location service also takes a page id: the grid endpoint passes the id as read,
 * and the export endpoint passes it with its ".export" ending cut off. Export also applies
 * favourite-report parameters, attaches the Excel column format and returns the file as an
 * attachment. Mapping failures, export failures and empty results give HTTP 422 with a JSON
 * "message".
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
import com.evberex.communicationsuite.services.reports.grid.meetings.MeetingLocationReportAllService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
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
 * The All controller for the report/grid/meetings/location/all endpoint to
 * fetch and export data for meeting location reports.
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = { "report/grid/meetings/location/all" }, produces = { "application/json" })
public class MeetingLocationReportAllController {
    

    // Reads the page id from the HTTP request for both endpoints.
    private MiscService miscService;
    
    private CallListReportRequestMapper mapper;
    
    private OrgRequestEditorService orgRequestEditorService;

    private IExportReportService exportReportService;

    // Concrete location service that runs the query with a page id and supplies the column format.
    private MeetingLocationReportAllService meetingLocationReportAllService;
    

	// Handles POST on the base path itself, since the mapping value is empty.
	@RateLimiter
	@Secured
	@PostMapping(value = { "" }, consumes = { "application/x-www-form-urlencoded" })
	public ResponseEntity<?> indexAll(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        final User user = ContextManager.get().getUser();
        // Read before mapping; the full id is passed straight to the query.
        String pageId = miscService.getPageId(httpRequest);
        CallListReportRequest request;
        try {
        	// A mapping failure returns 422 before any filtering or querying.
        	request = mapper.map(form);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The filtered request is what the service queries with.
        orgRequestEditorService.filterRequest(request, httpRequest);
        // The service takes the user and the untrimmed page id along with the request.
        return ResponseEntity.ok( meetingLocationReportAllService.getMeetingList(request, user, pageId) );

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
	@PostMapping(value = { "/export/{type}" }, consumes = { "application/x-www-form-urlencoded" })
	public ResponseEntity<?> getMeetingList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) {
        final User user = ContextManager.get().getUser();
        // user.getLocale() is the language for the "messages" bundle, which is used by the
        // favourite step, the export and the empty-result text.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // Keeps the request returned by the favourite step, which is then filtered by
            // organisation.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // A BadRequestException from any of the three steps leads to the single 422 response
            // below.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request ,httpRequest);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id must contain ".export": with an id such as "a.b.export", lastIndexOf finds
        // the last occurrence and the query gets "a.b", while the export service still receives
        // the full id; if the text is absent, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        final String pageId = miscService.getPageId(httpRequest);
        // The report is fetched with the page id of the grid, without the export suffix.
        final ReportResponse reportResponse = meetingLocationReportAllService.getMeetingList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
        // The format is computed from the request and attached to the response, so the export
        // service gets it with the rows.
        Map<Integer, Integer> columnFormat = meetingLocationReportAllService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(columnFormat);
        
        JSONObject err = new JSONObject();
        // Only a non-empty result is exported.
        if (!reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                // Receives the full page id and this controller's class; a BadRequestException
                // becomes a 422 with its message.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } 
            catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // Built from the report title and the requested type.
            final String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            
            // Returns 200 with the attachment header, the Excel content type and all bytes.
            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
					    			  .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
					    			  .body(response.toByteArray());
            
        } 
        else {
            // Nothing to export.
            err.put("message", bundle.getString("Export_Empty"));
            // getString throws MissingResourceException if the bundle lacks "Export_Empty".
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        
	}

    // Spring passes all five collaborators through this single constructor.
    public MeetingLocationReportAllController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                    final OrgRequestEditorService orgRequestEditorService, final IExportReportService exportReportService,
                                    final MeetingLocationReportAllService meetingLocationReportAllService) 
    {
    	this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportReportService = exportReportService;
        this.meetingLocationReportAllService = meetingLocationReportAllService;
    }

	
}
