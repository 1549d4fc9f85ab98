/*
 * Serves the per-site hunt-group callee report and follows the same steps as the person controller
 * in this package, on the paths /site and /site/export/{type}. The form is mapped into a
 * CallListReportRequest, scoped by OrgRequestEditorService and passed to
 * IHuntCalleeSiteListService.getCallList. The JSON endpoint returns that result directly, while
 * export turns it into a file through IExportReportService. A BadRequestException is reported as
 * 422 with a JSON body holding a message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.list.IHuntCalleeSiteListService;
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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/callee/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntCalleeSiteListController {
	/**
	 * Builds the CallListReportRequest from form fields; its BadRequestException is the first
	 * point at which either handler can reject input.
	 */
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	/**
	 * Produces both the site rows and, for export, the Excel column formats for the same request.
	 */
	private IHuntCalleeSiteListService huntCalleeSiteListService;
	private MiscService miscService;
	private IExportReportService exportReportService;

	/**
	 * Spring injects the five collaborators here; the handlers only read these fields.
	 */
	public HuntCalleeSiteListController(final CallListReportRequestMapper mapper,
			final OrgRequestEditorService reportHelperService, final IHuntCalleeSiteListService huntCalleeSiteListService,
			final MiscService miscService, final IExportReportService exportReportService) {
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.huntCalleeSiteListService = huntCalleeSiteListService;
		this.miscService = miscService;
		this.exportReportService = exportReportService;
	}

	/**
	 * Get All Hunting Group Site
	 * @param httpRequest
	 * @param form
	 * @return ResponseEntity TOPList
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
		// The viewer id and, in export, the locale come from this context user rather than from
		// client input.
		User user = ContextManager.get().getUser();

		CallListReportRequest request;
		try {
			// A mapping failure returns 422 at once, carrying the exception message under the key
			// message.
			request = this.mapper.map(form);
		}
		catch (BadRequestException e) {
			// Build the error response structure here
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity
					.status(HttpStatus.UNPROCESSABLE_ENTITY)
					.body(err.toString());
		}

		// Add the viewer ID to the request
		request.setViewerUserId(user.getUserId());
		// Runs after the viewer id is assigned, editing the request in place with data from the
		// HTTP request.
		this.reportHelperService.filterRequest(request, httpRequest);

		// The ReportResponse is serialised as the 200 JSON body.
		return ResponseEntity.ok(huntCalleeSiteListService.getCallList(request,user));
	}

	/**
	 * Export URL for the queueable report
	 *
	 * @param httpRequest
	 * @param form
	 * @param type
	 * @return Response entity
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// The user's locale selects the messages bundle used for the empty-export text and handed
		// to the export service.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request;

		try {
			// Any of the three steps in this block can raise BadRequestException; the mapped
			// request is replaced by the one returned from defineFavouriteReportParameters before
			// organisation filtering runs on it.
			request = this.mapper.map(form);
			request = this.exportReportService.defineFavouriteReportParameters( form,  request, this.mapper, bundle);
			this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity
					.status(HttpStatus.UNPROCESSABLE_ENTITY)
					.body(err.toString());
		}

		// The page id from the HTTP request travels to the export service with the form and type.
		String pageId = this.miscService.getPageId(httpRequest);
		ReportResponse reportResponse = huntCalleeSiteListService.getCallList(request,user);

		ByteArrayOutputStream response;
		JSONObject err = new JSONObject();
		// A null or empty data collection stops the export with a localised Export_Empty message
		// and 422, so no file is generated for zero rows.
		if(CollectionUtils.isEmpty(reportResponse.getData())) {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity
					.status(HttpStatus.UNPROCESSABLE_ENTITY)
					.body(err.toString());
		}

		try {
			// Get the report's formatting for individual data rows
			Map<Integer, Integer> cellFormats = this.huntCalleeSiteListService.getExcelColumnFormat(request);
			// Column formats are requested with the same request that produced the rows and stored
			// on the response before the file is built.
			reportResponse.setExcelFormat(cellFormats);

			// Pie-chart content is stripped before the export is built.
			this.exportReportService.removePieChartForData(reportResponse);
			// The export service receives the type, the response, the bundle, the form, the page
			// id and this class; its BadRequestException becomes 422 through the shared err
			// object.
			response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
		} catch(BadRequestException e) {
			err.put("message", e.getMessage());
			return ResponseEntity
					.status(HttpStatus.UNPROCESSABLE_ENTITY)
					.body(err.toString());
		}

		// The header value is built from the report title and the type segment.
		String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

		// Returns the file bytes with 200, a download disposition and the content type from
		// getExcelContentType.
		return ResponseEntity.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
				.header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
				.body(response.toByteArray());
	}
}
