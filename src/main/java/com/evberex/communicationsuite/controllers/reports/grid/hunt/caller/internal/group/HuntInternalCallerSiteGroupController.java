/*
 * Serves the site-grouped hunt internal caller report, both as a JSON list and as an exported
 * file, under the group path shared with the department and person controllers. Each endpoint maps
 * the form into a CallListReportRequest and calls the site group service with the current user.
 * The list endpoint sets the viewer id and applies the organisation filter. The export endpoint
 * applies favourite parameters and organisation preparation, then builds file bytes only for a
 * non-empty result. Bad input at any of these steps is answered with 422 and a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerSiteGroupService;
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
 * Only the /site sub-path separates these routes from the sibling group controllers that share the
 * same base mapping.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/internal-caller/group", produces = "application/json")
public class HuntInternalCallerSiteGroupController {

	/**
	 * These collaborators are set in the constructor and never changed afterwards.
	 */
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IHuntInternalCallerSiteGroupService huntInternalCallerSiteGroupService;
	private MiscService miscService;
	private IExportReportService exportReportService;

	@RateLimiter
	@Secured
	@PostMapping(value = "/site", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
		// The identity comes from the request context, and it supplies both the viewer id and the
		// argument for the service call.
		User user = ContextManager.get().getUser();
		final CallListReportRequest request;

		try {
			request = this.mapper.map(form);
		} catch (BadRequestException e) {
			// If mapping fails, the method returns 422 with the exception message as JSON, and no
			// query is made.
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The viewer id is set before filtering, so the filtered request reaches the service
		// already scoped to this user.
		request.setViewerUserId(user.getUserId());

		this.reportHelperService.filterRequest(request, httpRequest);

		// The service result goes back as a 200 body without any check for emptiness.
		return ResponseEntity.ok(this.huntInternalCallerSiteGroupService.getCallList(request, user));
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "/site/export/{type}", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
									@PathVariable("type") String type, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// The locale built from the user's locale string chooses the messages bundle for export
		// headings and the empty-export text.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


		CallListReportRequest request;

		try {
			request = this.mapper.map(form);

			// The request may be replaced by the one returned after favourite-report parameters
			// are applied.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

			// Organisation filtering is applied to the final request, and any BadRequestException
			// from these three steps becomes 422.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message",e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		String pageId = miscService.getPageId(httpRequest);

		final ReportResponse reportResponse = this.huntInternalCallerSiteGroupService.getCallList(request, user);
		// The same JSON object serves both error branches below, and at most one of them runs.
		final JSONObject err = new JSONObject();
		// Both a null and an empty data collection skip file generation.
		if(!CollectionUtils.isEmpty(reportResponse.getData())) {
			final ByteArrayOutputStream response;
			try {
				// The pie chart is dropped before the export bytes are built, so it never reaches
				// the file.
				this.exportReportService.removePieChartForData(reportResponse);
				// The export builder receives the type, response, bundle, raw form, page id and
				// this controller's class, and a BadRequestException from it is answered with 422.
				response = this.exportReportService.getQueueableExportResponse(type,reportResponse,bundle,form, pageId,getClass());
			} catch(BadRequestException e) {
				err.put("message",e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// The file name in the disposition comes from the report title and the type, while the
			// content type is always the Excel one.
			String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(),type);
			return ResponseEntity
					.ok()
					.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
					.header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
					.body(response.toByteArray());
		} else {
			// An empty report is answered with 422 and the localized Export_Empty message.
			err.put("message",bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	public HuntInternalCallerSiteGroupController(CallListReportRequestMapper mapper,
			OrgRequestEditorService reportHelperService, IHuntInternalCallerSiteGroupService huntInternalCallerSiteGroupService,
			MiscService miscService, IExportReportService exportReportService) {
		super();
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.huntInternalCallerSiteGroupService = huntInternalCallerSiteGroupService;
		this.miscService = miscService;
		this.exportReportService = exportReportService;
	}
}
