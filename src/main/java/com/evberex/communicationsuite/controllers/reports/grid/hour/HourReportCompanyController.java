/*
 * Serves the company-level hourly call report through two form-encoded POST endpoints: one returns
 * the rows as JSON, the other renders them into a downloadable file. Both take the user from
 * ContextManager, map the form into a CallListReportRequest, apply organization filtering, and
 * only then query the hour report service. A BadRequestException along the way is answered as HTTP
 * 422 with a JSON body holding a single "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hour;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportCompanyService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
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

/**
 * The other hour report controllers declare this same base path, so the /company suffixes used
 * below must stay distinct from theirs or Spring reports ambiguous mappings.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/hours", produces = MediaType.APPLICATION_JSON_VALUE)
public class HourReportCompanyController {

	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IHourReportCompanyService hourReportCompanyService;
	private IExportReportService exportReportService;

	/**
	 * Grid endpoint: it maps the form, filters with filterRequest, then returns the service result
	 * as 200. The service gets false as its last argument, while the export endpoint passes true.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();

		// The catch returns early, so filterRequest is never reached with a null request.
		CallListReportRequest request = null;
		try {
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		reportHelperService.filterRequest(request, httpRequest);
		return ResponseEntity.ok(hourReportCompanyService.getHourList(request, user, false));
	}
	
	/**
	 * Export endpoint: the favourite report step may hand back a different request, and
	 * organization filtering runs after it so the filter lands on the request that is actually
	 * queried.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> exportDepartmentList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type,
			HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();

        // new Locale treats the user's locale string as a language code, so "fr" looks up the
        // French messages, falling back through the default locale to the base bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request;
		try {
			request = mapper.map(form);
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		String pageId = miscService.getPageId(httpRequest); 

		ReportResponse reportResponse = hourReportCompanyService.getHourList(request, user, true);

		JSONObject err = new JSONObject();

		// No rows means no file: the method skips to the localized Export_Empty message and
		// answers 422.
		if (reportResponse.getData().size() > 0) {

			ByteArrayOutputStream response;
			try {
				// A BadRequestException while rendering is also turned into 422, reusing the err
				// object created above.
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());

			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			// The body is a copy of the buffered file, sent with a disposition built from the
			// report title and type.
			return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
			        .header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());

		}

		err.put("message", bundle.getString("Export_Empty"));
		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}

	public HourReportCompanyController(final MiscService miscService, final CallListReportRequestMapper mapper,
	        final OrgRequestEditorService reportHelperService, final IHourReportCompanyService hourReportCompanyService,
	        final IExportReportService exportReportService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.hourReportCompanyService = hourReportCompanyService;
		this.exportReportService = exportReportService;
	}
}
