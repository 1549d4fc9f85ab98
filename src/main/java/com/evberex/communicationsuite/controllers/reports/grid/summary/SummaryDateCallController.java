/*
 * Serves the call summary grouped by date under n/report/call/list/date, as a JSON grid and as a
 * downloadable export. Query parameters are mapped to a CallListReportNuxtRequest and filtered by
 * OrgRequestEditorService. ISummaryDateCallService then fetches the rows for the ContextManager
 * user. Export adds exportability checking and file generation through ExportDelegatorService.
 * Unlike the other report controllers here, both endpoints also catch java.text.ParseException and
 * report it as a bad request.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryDateCallService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.HashMap;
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
@RequestMapping(value = "n/report/call/list/date", produces = "application/json")
public class SummaryDateCallController {

	/**
	 * Collaborators, all set once by the constructor and shared by both endpoints.
	 */
	private MiscService miscService;
	private CallListReportRequestNUXTMapper mapper;
	private OrgRequestEditorService reportHelperService;

	@RateLimiter
	@Secured
	@GetMapping(value = "", produces = "application/json")
	public ResponseEntity<?> getCallDateList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,
			@RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
		// ContextManager has to hold a user for this request before the endpoint runs; that user
		// is handed to the service.
		User user = ContextManager.get().getUser();

		CallListReportNuxtRequest request = null;
		try {
			// The form map holds every query parameter. Mapping, filtering and fetching share one
			// try, so a failure in any of them gives an error response.
			request = mapper.map(form);
			// Filtering is placed between mapping and fetching so the date service receives the
			// request after the filter.
			reportHelperService.filterRequest(request, httpRequest);
			// The grid fetch passes the page id exactly as returned, without the trimming done in
			// export.
			return ResponseEntity
					.ok(dateCallService.getAllDateCalls(request, user, miscService.getPageId(httpRequest)));
		} catch (UnprocessableEntityException e) {
			// 422 with a map body, which Spring serializes to a JSON object with one message
			// field.
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
		} catch (ParseException | BadRequestException e) {
			// A ParseException raised anywhere in the try is grouped with BadRequestException and
			// answered with 400.
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
		}
	}

	private ExportDelegatorService exportDelegatorService;

	private ISummaryDateCallService dateCallService;

	@RateLimiter
	@Secured
	@GetMapping("/export/{type}")
	public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
			HttpServletRequest httpRequest,
			@RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
		User user = ContextManager.get().getUser();
		// The bundle's locale is built from the user's locale string; a missing messages bundle
		// makes getBundle throw MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		JSONObject err = new JSONObject();
		CallListReportNuxtRequest request = null;
		GridResponse<ReportModel> gridResponse = null;
		try {
			// The export type from the path is added to the parameter map before mapping so the
			// request carries it. It overwrites any exportType query parameter.
			params.put("exportType", type);
			request = mapper.map(params);
			// Export prepares the request with prepareRequestAndFilterOrganization rather than
			// filterRequest.
			reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
			String pageId = miscService.getPageId(httpRequest);
			// The page id is truncated before its last ".export", for example p.q.export gives
			// p.q. Without that suffix lastIndexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			gridResponse = dateCallService.getAllDateCalls(request, user,
					pageId.substring(0, pageId.lastIndexOf(".export")));
			// Its result is discarded, so the export stops here only if the call throws, with 413
			// for a payload that is too large.
			exportDelegatorService.isExportable(request, gridResponse, httpRequest);
		} catch (BadRequestException | ParseException e) {
			// ParseException and BadRequestException give 400, unprocessable input 422, and an
			// oversized result 413, all with a JSON text body.
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
		} catch (UnprocessableEntityException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (PayloadTooLargeException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
		}
		// Runs only after every step in the try succeeded, so request and gridResponse are set
		// when the exporter receives them.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle,
				getClass());
		// The meta name of the grid response and the path type together produce the download name;
		// the content type also follows the type.
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
				.header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type)).body(response.toByteArray());
	}

	/**
	 * Constructor injection of the five collaborators.
	 */
	public SummaryDateCallController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper,
			final OrgRequestEditorService reportHelperService,
			final ExportDelegatorService exportDelegatorService, final ISummaryDateCallService dateCallService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;

		this.exportDelegatorService = exportDelegatorService;
		this.dateCallService = dateCallService;
	}
}
