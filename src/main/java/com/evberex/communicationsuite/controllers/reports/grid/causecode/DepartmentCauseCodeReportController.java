/*
 * Handles the department-level cause-code report with two form-encoded POST endpoints, one
 * returning JSON rows and one producing an export file. Each call resolves the user from
 * ContextManager, loads the "messages" bundle in the user's locale, maps the form to a
 * CallListReportRequest and validates the raw form. A BadRequestException from those steps turns
 * into a 422 response carrying a JSON "message". After organization filtering,
 * IDepartmentCauseCodeReportService runs the query. The export endpoint also applies
 * favourite-report parameters and paging overrides before IExportReportService writes the file.
 */
package com.evberex.communicationsuite.controllers.reports.grid.causecode;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IDepartmentCauseCodeReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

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
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/ccodes", produces = MediaType.APPLICATION_JSON_VALUE)
public class DepartmentCauseCodeReportController {
	
	/**
	 * Assigned once in the constructor and reused across requests; all request data lives in
	 * locals.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private IDepartmentCauseCodeReportService departmentService;
	private CauseCodeReportUtility causeCodeReportUtility;
	
	@RateLimiter @Secured
	@PostMapping(value = "/list/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getListDetail(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
		// Localized messages, including validation errors and the empty-export text, come from
		// this bundle, which is chosen by the user's locale language.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		// Stays null only until mapping succeeds; every failure inside the try returns early, so
		// later code never sees null.
		CallListReportRequest request = null;
		try {
			// The mapped request is not what gets validated: controlRequestParams inspects the
			// original form, and any BadRequestException produces 422, not 400.
			request = mapper.map(form);
			causeCodeReportUtility.controlRequestParams(form, bundle);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		
		reportHelperService.filterRequest(request, httpRequest);
		
		// Passing false here and true in the export endpoint is the only difference between the
		// two service calls.
		return ResponseEntity.ok(departmentService.getDepartmentCalls(request, user, false));
	}
	
	@RateLimiter @Secured
	@PostMapping(value = "list/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallDepartmentList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request = null;
		try {
			request = mapper.map(form);
			causeCodeReportUtility.controlRequestParams(form, bundle);
			// The favourite step may return a replacement request, so it is reassigned before
			// organization filtering runs on it together with the form.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		
		// Applied after the form, favourite and organization steps, so the authenticated user's id
		// always wins.
		request.setViewerUserId(user.getUserId());
		
		boolean isFromUI = exportReportService.isFromUI(form);
		// Only UI-originated exports override paging. Start becomes 0 and length becomes top; when
		// top is null the length becomes Integer.MAX_VALUE, so a request with top 20 exports 20
		// rows from the first.
		if(isFromUI) {
			request.setStart(0);	
			request.setLength(request.getTop()==null?Integer.MAX_VALUE:request.getTop());
		}
		// The page id is used only by the queueable export call below.
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = departmentService.getDepartmentCalls(request, user, true);
		
		JSONObject err = new JSONObject();
		// With no rows the exporter is skipped and a localized "Export_Empty" message is returned
		// with 422.
		if(reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				// Column formats depend on the final, paging-adjusted request and must be set
				// before the file is generated.
				Map<Integer, Integer> cellFormats = departmentService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				causeCodeReportUtility.adjustHeaderForExport(reportResponse.getHeaders(), bundle);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
			// The attachment name is built from the report title and type, while the content type
			// is always the Excel type from the export service.
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition).header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType()).body(response.toByteArray());
		}else {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	/**
	 * Spring injects the six collaborators through this single constructor.
	 */
	public DepartmentCauseCodeReportController(final MiscService miscService,
			final CallListReportRequestMapper mapper, 
			final OrgRequestEditorService reportHelperService,
			final IExportReportService exportReportService,
			final IDepartmentCauseCodeReportService departmentService, 
			final CauseCodeReportUtility causeCodeReportUtility) {
		super();
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.exportReportService = exportReportService;
		this.departmentService = departmentService;
		this.causeCodeReportUtility = causeCodeReportUtility;
	}
	
}
