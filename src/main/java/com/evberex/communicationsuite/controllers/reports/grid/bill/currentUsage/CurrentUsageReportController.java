/*
 * Serves the per-person current usage details report as a JSON grid and as a file export of a type
 * named in the path. Both handlers map the query string into a CurrentUsageReportRequest, run an
 * organization step for the caller, and call getCurrentUsage on the report service with a page id.
 * The export handler fetches the same grid under the page id without its ".export" suffix, lets
 * the export delegator gate and render it, and sets the download headers from the path type.
 * Caught failures become JSON message bodies with 422, or 413 for payloads that are too large.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportService;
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
@RequestMapping(value = "/n/report/current/usage/details/person", produces = "application/json")
public class CurrentUsageReportController {
	
	/**
	 * These collaborators are shared by both handlers and are set once through the constructor.
	 */
	private MiscService miscService;
	private CurrentUsageReportRequestMapper currentUsageReportRequestMapper;
	private OrgRequestEditorService orgRequestEditorService;
	private ExportDelegatorService exportDelegatorService;
	private ICurrentUsageReportService currentUsageReportService;

	@RateLimiter
	@Secured
	@GetMapping
	public ResponseEntity<?> getCurrentUsage(@RequestParam Map<String, String> params, HttpServletRequest httpRequest,
			@RequestBody(required = false) CurrentUsageReportRequest currentUsageReportRequest) {
		try {
			CurrentUsageReportRequest request = currentUsageReportRequestMapper.map(params);
			// The filter changes the request in place before the details query reads it; running
			// the query first would skip the filter.
			orgRequestEditorService.filterRequest(request, httpRequest);
			return ResponseEntity.ok(
					currentUsageReportService.getCurrentUsage(request, miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException e) {
			// Both validation exceptions answer 422 with a JSON object carrying only the message.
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
		// The current context's user locale picks the "messages" bundle for the export text. This
		// runs outside the try block, so a failure here is not mapped to a JSON error.
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		JSONObject err = new JSONObject();
		CurrentUsageReportRequest request;
		GridResponse<ReportModel> gridResponse;
		try {
			// Storing the path type as exportType, which replaces any query value under that key,
			// lets the mapper record the requested format on the request.
			params.put("exportType", type);
			request = currentUsageReportRequestMapper.map(params);
			// Export prepares the request with prepareRequestAndFilterOrganization rather than
			// filterRequest.
			orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
			String pageId = miscService.getPageId(httpRequest);
			// The page id is cut at its last ".export", so P.export queries under P, matching the
			// grid endpoint's id.
			gridResponse = currentUsageReportService.getCurrentUsage(request,
					pageId.substring(0, pageId.lastIndexOf(".export")));
			// The gate answers through exceptions: PayloadTooLargeException maps to 413, and the
			// validation exceptions map to 422.
			exportDelegatorService.isExportable(request, gridResponse, httpRequest);
		} catch (BadRequestException | UnprocessableEntityException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (PayloadTooLargeException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
		}
		// Rendering happens only after all checks passed, since each catch returns early. This
		// controller's class is passed along with the request, grid and bundle.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle,
				getClass());
		// The Content-Disposition value is built from the grid's meta name and the type, and the
		// same type picks the Content-Type header.
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),
				type);
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
				.header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
				.body(response.toByteArray());
	}


	public CurrentUsageReportController(MiscService miscService,
			CurrentUsageReportRequestMapper currentUsageReportRequestMapper,
			OrgRequestEditorService orgRequestEditorService, ExportDelegatorService exportDelegatorService,
			ICurrentUsageReportService currentUsageReportService) {
		this.miscService = miscService;
		this.currentUsageReportRequestMapper = currentUsageReportRequestMapper;
		this.orgRequestEditorService = orgRequestEditorService;
		this.exportDelegatorService = exportDelegatorService;
		this.currentUsageReportService = currentUsageReportService;
	}

}
