/*
 * Exposes the company-level current usage report both as a JSON grid and as a downloadable file
 * whose type is taken from the path. Both handlers map the query string to a
 * CurrentUsageReportRequest, apply an organization step for the caller, and ask the company report
 * service for the grid under a page id. The export handler then passes the request and grid to the
 * export delegator, which gates the export and renders bytes, and which also supplies the file
 * name and content type for the headers. Failures caught before rendering become JSON message
 * bodies with status 422, or 413 when the payload is too large.
 */
package com.evberex.communicationsuite.controllers.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.currentUsage.ICurrentUsageCompanyReportService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.CurrentUsageReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(value = "/n/report/current/usage/list/company", produces = "application/json")
public class CurrentUsageListCompanyController {
	
	/**
	 * Collaborators are assigned once by the single constructor, which Spring uses for injection;
	 * the two handlers share them.
	 */
	private MiscService miscService;
	private CurrentUsageReportRequestMapper currentUsageReportRequestMapper;
	private ExportDelegatorService exportDelegatorService;
	private OrgRequestEditorService orgRequestEditorService;
	private ICurrentUsageCompanyReportService currentUsageCompanyReportService;

	@RateLimiter
	@Secured
	@GetMapping
	public ResponseEntity<?> getCurrentUsageCompany(@RequestParam Map<String, String> params,
			HttpServletRequest httpRequest,
			@RequestBody(required = false) CurrentUsageReportRequest currentUsageReportRequest) {
		try {
			// The filter works on this request in place and must run before the service call, so
			// the company query only sees what the filter leaves.
			CurrentUsageReportRequest request = currentUsageReportRequestMapper.map(params);
			orgRequestEditorService.filterRequest(request, httpRequest);
			return ResponseEntity.ok(currentUsageCompanyReportService.getCurrentUsageCompany(request,
					miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException e) {
			// Both caught exception types answer 422 with a JSON object holding only the message;
			// other exceptions are not handled here.
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	@RateLimiter
	@Secured
	@GetMapping(value = "/export/{type}")
	public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
			HttpServletRequest httpRequest,
			@RequestBody(required = false) CurrentUsageReportRequest currentUsageReportRequest) {
		// The user comes from ContextManager's current context, and its locale string picks the
		// "messages" bundle handed to the renderer; a missing locale-specific file falls back by
		// the usual ResourceBundle lookup. These lines sit outside the try block, so their
		// failures are not turned into JSON error bodies.
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		JSONObject err = new JSONObject();
		CurrentUsageReportRequest request;
		GridResponse<ReportModel> gridResponse;
		try {
			// Putting the path type under exportType before mapping lets the mapper carry it into
			// the request. Map.put replaces any exportType the caller sent in the query string.
			params.put("exportType", type);
			request = currentUsageReportRequestMapper.map(params);
			// Export uses prepareRequestAndFilterOrganization, while the grid handler uses
			// filterRequest.
			orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
			String pageId = miscService.getPageId(httpRequest);
			// The page id is cut at its last ".export", so an id of the form P.export fetches the
			// grid under P, the same id the grid endpoint passes.
			gridResponse = currentUsageCompanyReportService.getCurrentUsageCompany(request,
					pageId.substring(0, pageId.lastIndexOf(".export")));
			// This check reports through exceptions. A PayloadTooLargeException thrown here or
			// earlier in the block yields 413, not 422.
			exportDelegatorService.isExportable(request, gridResponse, httpRequest);
		} catch (BadRequestException | UnprocessableEntityException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (PayloadTooLargeException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
		}
		// Rendering starts only once every step above has passed. Each catch returns, which is why
		// request and gridResponse are definitely assigned here. getClass() hands the delegator
		// this controller's class.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle,
				getClass());
		// The path variable type drives three things: the file name built with the grid's meta
		// name, the Content-Type header, and the exportType the mapper saw.
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),
				type);
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
				.header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
				.body(response.toByteArray());
	}


	public CurrentUsageListCompanyController(MiscService miscService,
			CurrentUsageReportRequestMapper currentUsageReportRequestMapper,
			ExportDelegatorService exportDelegatorService, OrgRequestEditorService orgRequestEditorService,
			ICurrentUsageCompanyReportService currentUsageCompanyReportService) {
		this.miscService = miscService;
		this.currentUsageReportRequestMapper = currentUsageReportRequestMapper;
		this.exportDelegatorService = exportDelegatorService;
		this.orgRequestEditorService = orgRequestEditorService;
		this.currentUsageCompanyReportService = currentUsageCompanyReportService;
	}

}
