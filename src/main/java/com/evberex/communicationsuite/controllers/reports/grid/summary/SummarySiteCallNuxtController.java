/*
 * Serves the site call summary report over GET under the n/ prefix, as grid data or as a
 * downloadable export. Query parameters are collected into a map and turned into a call list
 * request by the mapper. The request editor service then filters the request against the HTTP
 * request before the site call service builds the grid. The export route tags the parameters with
 * the export type, trims the page id and checks exportability through the export delegator. It
 * then builds the file with matching Content-Disposition and Content-Type headers. Errors return a
 * JSON body with one message field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummarySiteCallNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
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
@RequestMapping(value = "n/report/call/list/site", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummarySiteCallNuxtController {

	/**
	 * Injected once through the constructor and never reassigned here.
	 */
	private MiscService miscService;
	private CallListReportRequestNUXTMapper mapper;
	private OrgRequestEditorService orgRequestEditorService;
	private ISummarySiteCallNuxtService summarySiteCallService;
	private ExportDelegatorService exportDelegatorService;

	@RateLimiter
	@Secured
	@GetMapping("")
	public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest, @RequestParam(required = false) SummarySiteCallEntity entity) {
		User user = ContextManager.get().getUser();
		CallListReportNuxtRequest request = null;
		try {
			request = mapper.map(form);
			orgRequestEditorService.filterRequest(request, httpRequest);
			// Mapping, filtering and the service call share one try, so a BadRequestException or
			// UnprocessableEntityException from any of them becomes 422. Both boolean flags are
			// false here, while the export route sets the second one to true.
			return ResponseEntity.ok(summarySiteCallService.getSiteCalls(request, user, false, false, miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	@RateLimiter
	@Secured
	@GetMapping("/export/{type}")
	public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		// One error object is shared by the three catch branches below; only one of them runs per
		// request.
		JSONObject err = new JSONObject();


		CallListReportNuxtRequest request;
		GridResponse<ReportModel> gridResponse;
		try {
			// Added before mapping so the mapper reads the export type from the same map as the
			// other query parameters. Any exportType value sent by the client is overwritten.
			params.put("exportType", type);
			request = mapper.map(params);
			orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
			String pageId = miscService.getPageId(httpRequest);

			// The page id must contain ".export", and everything from its last occurrence onward
			// is dropped, so "a.export.b.export" becomes "a.export.b". If it is absent,
			// lastIndexOf gives -1 and substring throws.
			gridResponse = summarySiteCallService.getSiteCalls(request, user, false, true, pageId.substring(0, pageId.lastIndexOf(".export")));

			// Runs after the grid is built, so the check sees the actual result. Its exceptions
			// are caught below.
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


		// Reached only when every step above succeeded. The export is built from the same request
		// and grid, and the grid's meta name feeds the Content-Disposition header.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

		return ResponseEntity.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
				.header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
				.body(response.toByteArray());

	}

	@Autowired
	public SummarySiteCallNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService orgRequestEditorService, final ISummarySiteCallNuxtService summarySiteCallService, final ExportDelegatorService exportDelegatorService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.orgRequestEditorService = orgRequestEditorService;
		this.summarySiteCallService = summarySiteCallService;
		this.exportDelegatorService = exportDelegatorService;
	}
}
