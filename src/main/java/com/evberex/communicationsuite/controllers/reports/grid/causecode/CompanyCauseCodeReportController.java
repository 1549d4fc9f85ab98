/*
 * Serves the company-level cause-code report through two form-encoded POST endpoints: one returns
 * the report rows as JSON, the other builds a downloadable file. Both read the current user from
 * ContextManager, load the "messages" bundle in that user's locale, map the form into a
 * CallListReportRequest and validate the raw form. A BadRequestException from those steps becomes
 * a 422 response with a JSON "message". The request is then narrowed by organization before
 * ICompanyCauseCodeReportService runs the query, and the export path adds favourite-report
 * parameters, paging overrides and file generation through IExportReportService.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.ICompanyCauseCodeReportService;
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
public class CompanyCauseCodeReportController {
	
	/**
	 * Set only by the constructor and shared by both endpoints; no per-request state is kept here,
	 * so each call works on its own local request.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ICompanyCauseCodeReportService companyService;
	private CauseCodeReportUtility causeCodeReportUtility;
	
	@RateLimiter @Secured
	@PostMapping(value = "/list/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getListDetail(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
		// The user's locale string becomes the Locale language, so every localized error and
		// header text in this call follows it; a null string makes the Locale constructor throw
		// NullPointerException.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request = null;
		try {
			// Mapping runs before validation, and validation checks the raw form rather than the
			// mapped request; either one throwing ends the call with 422.
			request = mapper.map(form);
			causeCodeReportUtility.controlRequestParams(form, bundle);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		
		reportHelperService.filterRequest(request, httpRequest);
			
		// The list endpoint passes false as the third argument while export passes true; the
		// returned ReportResponse becomes the JSON body.
		return ResponseEntity.ok(companyService.getCompanyCalls(request, user, false));
	}
	
	@RateLimiter @Secured
	@PostMapping(value = "list/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallCompanyList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request = null;
		try {
			request = mapper.map(form);
			causeCodeReportUtility.controlRequestParams(form, bundle);
			// The favourite-report step may hand back a different request object, so the result
			// must be reassigned before organization filtering works on it.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		
		// Set after all form-driven preparation, so the viewer id always comes from the
		// authenticated user.
		request.setViewerUserId(user.getUserId());
		
		boolean isFromUI = exportReportService.isFromUI(form);
		// UI-originated exports restart at row 0 and take the requested top as page length. For
		// example, top 50 gives start 0 and length 50, and a null top gives Integer.MAX_VALUE,
		// which leaves the length effectively unbounded.
		if(isFromUI) {
			request.setStart(0);	
			request.setLength(request.getTop()==null?Integer.MAX_VALUE:request.getTop());
		}
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = companyService.getCompanyCalls(request, user, true);
		
		JSONObject err = new JSONObject();
		// An empty result never reaches the exporter; it yields 422 with the localized
		// "Export_Empty" text.
		if(reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				// Formats are derived from the final request, after the paging overrides, and are
				// attached before the headers are adjusted and the file is built.
				Map<Integer, Integer> cellFormats = companyService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				causeCodeReportUtility.adjustHeaderForExport(reportResponse.getHeaders(), bundle);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
			// The filename comes from the report title and type, but the content type is always
			// the service's Excel type, whatever {type} was.
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition).header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType()).body(response.toByteArray());
		}else {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	/**
	 * Spring supplies the six collaborators through this single constructor.
	 */
	public CompanyCauseCodeReportController(final MiscService miscService,
			final CallListReportRequestMapper mapper, 
			final OrgRequestEditorService reportHelperService,
			final IExportReportService exportReportService,
			final ICompanyCauseCodeReportService companyService, 
			final CauseCodeReportUtility causeCodeReportUtility) {
		super();
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.exportReportService = exportReportService;
		this.companyService = companyService;
		this.causeCodeReportUtility = causeCodeReportUtility;
	}
	
}
