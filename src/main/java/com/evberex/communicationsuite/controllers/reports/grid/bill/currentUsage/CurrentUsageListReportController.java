/*
 * Serves the per-person current usage list through three GET handlers: a JSON grid, a file export
 * of a type taken from the path, and a lookup for one number given as a path segment. Each handler
 * maps the query string to a CurrentUsageReportRequest and runs an organization step for the
 * caller before calling the report service with a page id. The export handler reuses the grid
 * query under the page id stripped of ".export", then hands the grid to the export delegator to
 * gate, render and describe the file. Caught validation failures return a JSON message with 422;
 * an oversized export returns 413.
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
@RequestMapping(value = "/n/report/current/usage/list/person", produces = "application/json")
public class CurrentUsageListReportController {
	
	/**
	 * All three handlers share these collaborators, injected through the single constructor.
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
			// The filter works on the mapped request in place, so it has to run before
			// getCurrentUsageList reads it.
			CurrentUsageReportRequest request = currentUsageReportRequestMapper.map(params);
			orgRequestEditorService.filterRequest(request, httpRequest);
			return ResponseEntity.ok(
					currentUsageReportService.getCurrentUsageList(request, miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException e) {
			// BadRequestException and UnprocessableEntityException both give 422 with a JSON
			// object holding only the message; other exceptions propagate.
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
		// The locale of the current context's user selects the "messages" bundle used for
		// rendering. This runs before the try block, so a failure here does not become a JSON
		// error body.
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		JSONObject err = new JSONObject();
		CurrentUsageReportRequest request;
		GridResponse<ReportModel> gridResponse;
		try {
			// The path type is written into the parameter map as exportType before mapping,
			// replacing any query value under that key, so the request records which format was
			// asked for.
			params.put("exportType", type);
			request = currentUsageReportRequestMapper.map(params);
			// The export handler prepares the request with prepareRequestAndFilterOrganization,
			// where the grid handlers use filterRequest.
			orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
			String pageId = miscService.getPageId(httpRequest);
			// Cutting the page id at its last ".export" turns an id of the form P.export into P,
			// so the export pulls the same list query the grid endpoint would.
			gridResponse = currentUsageReportService.getCurrentUsageList(request,
					pageId.substring(0, pageId.lastIndexOf(".export")));
			// The export gate speaks through exceptions. PayloadTooLargeException from this block
			// becomes 413, while the two validation exceptions stay 422.
			exportDelegatorService.isExportable(request, gridResponse, httpRequest);
		} catch (BadRequestException | UnprocessableEntityException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (PayloadTooLargeException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
		}
		// Bytes are produced only after every check passed. Both catches return, so request and
		// gridResponse are assigned by this point. The controller's class goes to the delegator
		// together with the request, grid and bundle.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle,
				getClass());
		// The file name combines the grid's meta name with the type, and the content type also
		// comes from the type, so one path variable sets both headers.
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),
				type);
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
				.header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
				.body(response.toByteArray());
	}

	@RateLimiter
	@Secured
	@GetMapping(value = "/{gsmNo}", produces = "application/json")
	public ResponseEntity<?> getCurrentUsageByNumber(@RequestParam Map<String, String> params,
			@PathVariable String gsmNo, HttpServletRequest httpRequest) {
		try {
			// This runs the same map-and-filter steps as the list grid, but gsmNo reaches the
			// service as its own argument, not through the mapped request. A one-segment path such
			// as /export matches this route with gsmNo equal to "export"; only a two-segment
			// /export/{type} reaches the export handler.
			CurrentUsageReportRequest request = currentUsageReportRequestMapper.map(params);
			orgRequestEditorService.filterRequest(request, httpRequest);
			return ResponseEntity.ok(currentUsageReportService.getCurrentUsageByNumber(request, gsmNo,
					miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			// Errors follow the same rule as the grid handler: 422 with a JSON message.
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	/**
	 * Spring builds the controller through this only constructor, which sets every field once.
	 */
	public CurrentUsageListReportController(MiscService miscService,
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
