/*
 * Serves the person-grouped hunt internal caller report under the shared group path, both as a
 * JSON list and as an exported file. A posted form is mapped into a CallListReportRequest, tied to
 * the current user and narrowed by the organisation filter, and then queried through the person
 * group service. The export path also merges favourite-report parameters, and it returns bytes
 * built by the export service only when the report has rows. Form errors and export-building
 * errors come back as 422 with a JSON message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerPersonGroupService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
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

/**
 * This shares its base path with the department and site controllers, and /person is what keeps
 * its routes distinct.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/internal-caller/group", produces = "application/json")
public class HuntInternalCallerPersonGroupController {

	/**
	 * The constructor injects these collaborators and nothing reassigns them; they hold no
	 * per-request data.
	 */
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IHuntInternalCallerPersonGroupService huntInternalCallerPersonGroupService;
	private MiscService miscService;
	private IExportReportService exportReportService;

	@RateLimiter
	@Secured
	@PostMapping(value = "/person", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
		User user = ContextManager.get().getUser();
		final CallListReportRequest request;

		try {
			request = this.mapper.map(form);
		} catch (BadRequestException e) {
			// A mapping error returns 422 with {"message": ...} before any filtering or query
			// runs.
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The caller's id is stored on the request before it is filtered, so the filter and the
		// service see the same viewer.
		request.setViewerUserId(user.getUserId());

		this.reportHelperService.filterRequest(request, httpRequest);

		// Whatever the service returns is sent with 200, and an empty list is not treated as an
		// error here.
		return ResponseEntity.ok(this.huntInternalCallerPersonGroupService.getCallList(request, user));
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "/person/export/{type}", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
									@PathVariable("type") String type, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// The user's locale string is used as a language code to load the messages bundle used for
		// headings and errors.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request;

		try {
			request = this.mapper.map(form);

			// The favourite-parameter step can substitute the request, so the returned value is
			// kept.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

			// Organisation preparation runs last, on the final request, and its
			// BadRequestException shares the 422 handler below.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message",e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The page id is read from the HTTP request and handed to the export builder.
		String pageId = miscService.getPageId(httpRequest);

		final ReportResponse reportResponse = this.huntInternalCallerPersonGroupService.getCallList(request, user);
		final JSONObject err = new JSONObject();
		// A null or empty data collection skips the export and falls through to the Export_Empty
		// message.
		if(!CollectionUtils.isEmpty(reportResponse.getData())) {
			final ByteArrayOutputStream response;
			try {
				// The pie chart part is removed from the response before the file bytes are
				// generated.
				this.exportReportService.removePieChartForData(reportResponse);
				// Passing getClass() tells the export service which controller the export comes
				// from, and a failure here also yields 422.
				response = this.exportReportService.getQueueableExportResponse(type,reportResponse,bundle,form, pageId,getClass());
			} catch(BadRequestException e) {
				err.put("message",e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(),type);
			return ResponseEntity
					.ok()
					.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
					.header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
					.body(response.toByteArray());
		} else {
			// When there are no rows, a localized 422 message is returned in place of an empty
			// file.
			err.put("message",bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	public HuntInternalCallerPersonGroupController(CallListReportRequestMapper mapper,
			OrgRequestEditorService reportHelperService, IHuntInternalCallerPersonGroupService huntInternalCallerPersonGroupService,
			MiscService miscService, IExportReportService exportReportService) {
		super();
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.huntInternalCallerPersonGroupService = huntInternalCallerPersonGroupService;
		this.miscService = miscService;
		this.exportReportService = exportReportService;
	}

}
