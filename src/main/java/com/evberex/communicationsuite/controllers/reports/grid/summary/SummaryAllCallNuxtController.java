/*
 * Serves the call list report to GET clients from query parameters: one endpoint returns grid data
 * as JSON, the other returns a file with download headers. Query parameters are mapped by
 * CallListReportRequestNUXTMapper, edited by OrgRequestEditorService and passed with the current
 * user and a page id to ISummaryAllCallNuxtService. Errors arrive as exceptions and are turned
 * into JSON bodies with a "message" key, with the status chosen by exception type. Export adds the
 * path type to the parameters, checks exportability through ExportDelegatorService, and lets that
 * service build the bytes, the file name header and the content type.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryAllCallNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/list/all", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummaryAllCallNuxtController {

	private MiscService miscService;
	private CallListReportRequestNUXTMapper mapper;
	private OrgRequestEditorService orgRequestEditorService;
	private ISummaryAllCallNuxtService callListReportNuxtService;
	/**
	 * Used only by the export endpoint, for the exportability check, the file bytes and both
	 * download headers.
	 */
	private ExportDelegatorService exportDelegatorService;
    
    /**
     * API responsible to send Call List Content to GUI
     *
     * @param params      Map Paramaters for request
     * @param httpRequest HttpServletRequest
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @GetMapping("")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest
            ,@RequestParam(required = false) SummaryAllCallEntity entity) {
		User user = ContextManager.get().getUser();
		CallListReportNuxtRequest request = null;

		// Mapping, filtering and the query all sit in one try, so any of the three caught
		// exception types from any step yields a 422.
		try {
			request = mapper.map(params);
			orgRequestEditorService.filterRequest(request, httpRequest);
			// Both flags are false here, whereas export passes false and true; the page id is used
			// exactly as received.
			return ResponseEntity.ok(callListReportNuxtService.getAllCalls(request, user, false, false
					, miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}
    
    /**
     * API responsible to request export for Call List Content
     *
     * @param type        String type of export
     * @param params      Map Parameters for request
     * @param httpRequest HttpServletRequest
     * @return ResponseEntity
     */
    @RateLimiter
	@Secured
	@GetMapping("/export/{type}")
	public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
			HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // Writing into the query map overwrites any exportType query parameter with the path
            // value before the mapper reads it.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // If the page id contains no ".export", lastIndexOf gives -1 and the substring below
            // throws StringIndexOutOfBoundsException, which none of the catch blocks handles; for
            // "a.export" the lookup id is "a".
            String pageId = miscService.getPageId(httpRequest);
            // the report is looked up by the page id without its export suffix
            gridResponse = callListReportNuxtService.getAllCalls(request, user, false, true
                    , pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is not examined, so only an exception from this call stops the
            // export.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Built outside the try, so exceptions from building the file or the header helpers are
        // not converted to JSON replies here.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request,
				gridResponse, bundle, getClass());
        // The report name from the grid metadata and the export type together give the download
        // header.
        String contentDisposition =
                exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        // Content-Type comes from the export type alone, and the body is the raw file bytes.
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

	/**
	 * Constructor injection; the fields are assigned only here.
	 */
	public SummaryAllCallNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper,
			final OrgRequestEditorService orgRequestEditorService,
			final ISummaryAllCallNuxtService callListReportNuxtService,
			final ExportDelegatorService exportDelegatorService) {
		super();
		this.miscService = miscService;
		this.mapper = mapper;
		this.orgRequestEditorService = orgRequestEditorService;
		this.callListReportNuxtService = callListReportNuxtService;
		this.exportDelegatorService = exportDelegatorService;
	}

}
