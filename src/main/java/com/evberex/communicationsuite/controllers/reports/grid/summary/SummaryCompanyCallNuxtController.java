/*
 * Serves the company call summary as a JSON grid and as a downloadable export, both under
 * n/report/call/list/company. Each request runs the same pipeline. Query parameters are mapped
 * into a CallListReportNuxtRequest, the organization filter service is applied to that request
 * with the HTTP request, and the summary service fetches rows for the user held by ContextManager.
 * The export path also writes the export type into the parameters and checks exportability. It
 * then hands the grid response to ExportDelegatorService, which builds the file bytes, the
 * download name and the content type.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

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

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/list/company", produces = "application/json")
public class SummaryCompanyCallNuxtController {

	/**
	 * The collaborators are declared on both sides of the methods but form one set, each assigned
	 * once in the constructor.
	 */
	private MiscService miscService;
	private CallListReportRequestNUXTMapper mapper;
	private OrgRequestEditorService orgRequestEditorService;

	@RateLimiter
	@Secured
	@GetMapping("")
	public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,
			@RequestParam(required = false) SummaryCompanyCallEntity entity) {
		// The user comes from ContextManager, not from a parameter, so the calling context must
		// already hold one.
		User user = ContextManager.get().getUser();
		CallListReportNuxtRequest request = null;
		try {
			// Every query parameter arrives in the form map. Mapping, filtering and fetching all
			// sit inside the try, so either validation exception from any of them becomes the same
			// error response.
			request = mapper.map(form);
			// Filtering has to come after mapping and before the fetch, because the service
			// receives the request only after the filter has seen it.
			orgRequestEditorService.filterRequest(request, httpRequest);
			// The third argument is false here and true in export. Apart from the trimmed page id,
			// that flag is the only difference between the two fetches.
			return ResponseEntity.ok(summaryCompanyCallNuxtService.getCompanyCalls(request, user, false,
					miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException e) {
			// Both validation failures map to 422 here, while export tells 400 and 422 apart. The
			// body is the JSON text of a single message field.
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	private ExportDelegatorService exportDelegatorService;
	private ISummaryCompanyCallNuxtService summaryCompanyCallNuxtService;
	
	@RateLimiter
	@Secured
	@GetMapping("/export/{type}")
	public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
			HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
		User user = ContextManager.get().getUser();
		// The locale is built from the user's stored locale string. getBundle throws
		// MissingResourceException if no messages bundle can be found at all.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		JSONObject err = new JSONObject();
		CallListReportNuxtRequest request = null;
		GridResponse<ReportModel> gridResponse = null;
		try {
			// The path type is written into the parameter map before mapping so the mapped request
			// carries it. A query parameter already named exportType is overwritten.
			params.put("exportType", type);
			request = mapper.map(params);
			// Export uses prepareRequestAndFilterOrganization instead of the plain filterRequest
			// used by the grid endpoint.
			orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
			String pageId = miscService.getPageId(httpRequest);
			gridResponse = summaryCompanyCallNuxtService.getCompanyCalls(request, user, true,
					pageId.substring(0, pageId.lastIndexOf(".export")));
			// Any result of this call is unused, so only an exception from it can stop the export.
			exportDelegatorService.isExportable(request, gridResponse, httpRequest);
		} catch (BadRequestException e) {
			// Each exception type gets its own status: 400, 422 or 413, all with a JSON message
			// body.
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
		} catch (UnprocessableEntityException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (PayloadTooLargeException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
		}
		// This is reached only when every step in the try succeeded, so request and gridResponse
		// are both set. The localized bundle and this class go to the exporter with them.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
		// The download name is built from the grid's meta name and the type. The content type is
		// likewise chosen from the type, and the body is the stream's raw bytes.
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
				.header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type)).body(response.toByteArray());
	}

	/**
	 * Constructor injection, with all five collaborators stored exactly as given.
	 */
	public SummaryCompanyCallNuxtController(final MiscService miscService,
			final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService orgRequestEditorService,
			final ISummaryCompanyCallNuxtService summaryCompanyCallNuxtService, 
			final ExportDelegatorService exportDelegatorService
			) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.orgRequestEditorService = orgRequestEditorService;
		this.summaryCompanyCallNuxtService = summaryCompanyCallNuxtService;
		this.exportDelegatorService = exportDelegatorService;
	}
}
