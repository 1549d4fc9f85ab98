/*
 * Serves the city breakdown of the call list report to GET clients, as JSON data or as an export
 * file. Query parameters are mapped into a CallListReportNuxtRequest, edited by
 * OrgRequestEditorService and passed with the user and a page id to ISummaryCityCallService, whose
 * getAllCityCalls backs both endpoints with no mode flags. Bad requests answer 400 and
 * unprocessable ones 422, each with a "message" field; export also maps payload-too-large to 413.
 * Exportability, file bytes and download headers come from ExportDelegatorService.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryCityCallService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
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
@RequestMapping(value = "n/report/call/list/city", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummaryCityCallController {

	private MiscService miscService;
	private CallListReportRequestNUXTMapper mapper;
	private OrgRequestEditorService orgRequestEditorService;
	private ExportDelegatorService exportDelegatorService;
	/**
	 * Single city report source; listing and export call the same getAllCityCalls, differing only
	 * in the page id passed.
	 */
	private ISummaryCityCallService cityCallService;
	
	/**
	 * Returns the city report for the current user; mapping, filtering and the query share one
	 * try, so a BadRequestException or UnprocessableEntityException from any of them becomes an
	 * error reply.
	 */
	@RateLimiter
	@Secured
	@GetMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getCallCityList(@RequestParam Map<String, String> params,
			HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
		
		User user = ContextManager.get().getUser();
		CallListReportNuxtRequest request = null;
		
		try {
			request = mapper.map(params);
			orgRequestEditorService.filterRequest(request, httpRequest);
			// The page id is passed as received here, while export strips its ".export" suffix
			// first.
			return ResponseEntity.ok(cityCallService.getAllCityCalls(request, user, miscService.getPageId(httpRequest)));
		} catch (UnprocessableEntityException e) {
			// The error body is a map left for Spring's message converter to serialise, whereas
			// export returns a pre-built JSON string.
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
		} catch (BadRequestException e) {
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			// 400 for bad input versus 422 above; the form-based controllers use 422 for both.
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
		}
	}

    /**
     * Export endpoint: builds a file of the city report in the requested type and returns it with
     * download headers.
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
            // Overwrites any exportType query parameter with the path value so the mapped request
            // carries the requested file type.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // Without ".export" in the page id, lastIndexOf yields -1 and the substring below
            // throws an exception that none of these catch blocks handles.
            String pageId = miscService.getPageId(httpRequest);
            // the report is looked up by the page id without its export suffix
            gridResponse = cityCallService.getAllCityCalls(request, user
                    , pageId.substring(0, pageId.lastIndexOf(".export")));
            // Only an exception from this check stops the export, since nothing reads a return
            // value.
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
        // Outside the try, so failures while building the file or headers are not turned into JSON
        // replies.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle
				, getClass());
        String contentDisposition =
                exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        // Content-Disposition uses the grid metadata name and the type; Content-Type comes from
        // the type alone.
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
	
	/**
	 * Constructor injection; fields are assigned only here.
	 */
	public SummaryCityCallController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper,
			final OrgRequestEditorService orgRequestEditorService, final ExportDelegatorService exportDelegatorService,
			final ISummaryCityCallService cityCallService) {
		super();
		this.miscService = miscService;
		this.mapper = mapper;
		this.orgRequestEditorService = orgRequestEditorService;
		this.exportDelegatorService = exportDelegatorService;
		this.cityCallService = cityCallService;
	}

}
