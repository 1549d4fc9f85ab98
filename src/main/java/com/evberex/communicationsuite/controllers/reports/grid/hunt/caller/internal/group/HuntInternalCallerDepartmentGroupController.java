/*
 * Serves the department-grouped hunt internal caller report as a JSON list and as a downloadable
 * export file. Both endpoints take the same form fields, map them into a CallListReportRequest and
 * pass it to the group service with the current user. getList only adds the viewer id and an
 * organisation filter before it queries. export also applies favourite-report parameters and
 * organisation preparation, then turns the result into a file through the export service. Both
 * endpoints report mapping failures as 422 with a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerDepartmentGroupService;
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
 * The person and site group controllers use the same base path, and only the /department sub-path
 * tells this one apart, so new mappings here must not clash with theirs.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/internal-caller/group", produces = "application/json")
public class HuntInternalCallerDepartmentGroupController {

	/**
	 * The constructor sets every collaborator once and nothing reassigns it, so the only
	 * per-request state is the user read from ContextManager.
	 */
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IHuntInternalCallerDepartmentGroupService huntInternalCallerDepartmentGroupService;
	private MiscService miscService;
	private IExportReportService exportReportService;

	@RateLimiter
	@Secured
	@PostMapping(value = "/department", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
		// The user comes from the request context and not from the form, so a client cannot choose
		// whose identity the report runs under.
		User user = ContextManager.get().getUser();
		final CallListReportRequest request;

		try {
			request = this.mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The viewer id is set before filterRequest and the service call, so both get a request
		// that is already tied to the caller.
		request.setViewerUserId(user.getUserId());

		this.reportHelperService.filterRequest(request, httpRequest);

		// The service's report response is returned unchanged with status 200, even when its data
		// is empty.
		return ResponseEntity.ok(this.huntInternalCallerDepartmentGroupService.getCallList(request, user));
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "/department/export/{type}", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
									@PathVariable("type") String type, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// new Locale(String) reads the user's locale string as a language code, and the bundle
		// gives the localized headings and the Export_Empty text for this export.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request;

		try {
			request = this.mapper.map(form);

			// The favourite-report step may return a different request object, so its result
			// replaces the one the mapper built.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message",e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		String pageId = miscService.getPageId(httpRequest);

		final ReportResponse reportResponse = this.huntInternalCallerDepartmentGroupService.getCallList(request, user);
		final JSONObject err = new JSONObject();
		// CollectionUtils.isEmpty treats both null and an empty collection as empty, so either one
		// goes to the Export_Empty branch.
		if(!CollectionUtils.isEmpty(reportResponse.getData())) {
			final ByteArrayOutputStream response;
			try {
				// The pie chart data is stripped before the file is built, so the export contains
				// only the grid data.
				this.exportReportService.removePieChartForData(reportResponse);
				// getClass() passes this controller's class, along with the page id and the raw
				// form, to the queueable export builder.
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
			// When there is no data, the response is 422 and not an empty file, and the message is
			// looked up in the user's locale bundle.
			err.put("message",bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	public HuntInternalCallerDepartmentGroupController(final CallListReportRequestMapper mapper,
													   final OrgRequestEditorService reportHelperService, final IHuntInternalCallerDepartmentGroupService huntInternalCallerDepartmentGroupService,
													   final MiscService miscService, final IExportReportService exportReportService) {
        super();
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.huntInternalCallerDepartmentGroupService = huntInternalCallerDepartmentGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }
}
