/*
 * Exposes the per-person cause-code report as two form-encoded POST endpoints: a JSON listing and
 * a file export. Both resolve the current user through ContextManager, pick the "messages" bundle
 * for that user's locale, map the form into a CallListReportRequest and validate the raw form. A
 * BadRequestException from those steps is answered with 422 and a JSON "message". Organization
 * filtering then edits the request before IPersonCauseCodeReportService queries it. On the export
 * path IExportReportService also merges favourite-report parameters, enforces paging for UI calls
 * and produces the file bytes.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IPersonCauseCodeReportService;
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
public class PersonCauseCodeReportController {
	
	/**
	 * Only the constructor assigns these collaborators; both endpoints share them, while each
	 * request is built in a local variable.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private IPersonCauseCodeReportService personService;
	private CauseCodeReportUtility causeCodeReportUtility;
	
	@RateLimiter @Secured
	@PostMapping(value = "/list/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getListDetail(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
		// The bundle follows the user's locale language, so every error message and adjusted
		// export header in this call is localized with it.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request = null;
		try {
			// Mapping precedes validation of the raw form; either step throwing a
			// BadRequestException returns 422 before filtering or querying happens.
			request = mapper.map(form);
			causeCodeReportUtility.controlRequestParams(form, bundle);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		
		reportHelperService.filterRequest(request, httpRequest);
	
		// The listing calls the service with false, the export with true; the ReportResponse is
		// written out as JSON.
		return ResponseEntity.ok(personService.getPersonCalls(request, user, false));
	}
	
	@RateLimiter @Secured
	@PostMapping(value = "list/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallUserList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request = null;
		try {
			request = mapper.map(form);
			causeCodeReportUtility.controlRequestParams(form, bundle);
			// The returned request may replace the mapped one, so organization filtering must work
			// on this result.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		
		// Runs after every form-based step, so the viewer id is always the authenticated user's
		// id.
		request.setViewerUserId(user.getUserId());
		
		boolean isFromUI = exportReportService.isFromUI(form);
		// UI-originated exports reset start to 0 and use top as the length, or Integer.MAX_VALUE
		// if top is null. For example, top 10 exports the first 10 rows, and no top lifts the
		// limit.
		if(isFromUI) {
			request.setStart(0);	
			request.setLength(request.getTop()==null?Integer.MAX_VALUE:request.getTop());
		}
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = personService.getPersonCalls(request, user, true);
		
		JSONObject err = new JSONObject();
		// Zero rows skip file generation and return 422 with the localized "Export_Empty" message.
		if(reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				// Formats are computed from the final request and attached before the headers are
				// adjusted; a BadRequestException anywhere in this block gives 422.
				Map<Integer, Integer> cellFormats = personService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				causeCodeReportUtility.adjustHeaderForExport(reportResponse.getHeaders(), bundle);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
			// The filename comes from the report title and type, the content type is always the
			// service's Excel type, and the body is the generated stream's bytes.
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition).header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType()).body(response.toByteArray());
		}else {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}
	
	/**
	 * Spring provides the six collaborators through this single constructor.
	 */
	public PersonCauseCodeReportController(final MiscService miscService, 
			final CallListReportRequestMapper mapper,
			final OrgRequestEditorService reportHelperService, 
			final IExportReportService exportReportService,
			final IPersonCauseCodeReportService personService, 
			final CauseCodeReportUtility causeCodeReportUtility) {
		super();
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.exportReportService = exportReportService;
		this.personService = personService;
		this.causeCodeReportUtility = causeCodeReportUtility;
	}
	
}
