/*
 * Handles the site-level hourly call report: /report/call/hours/site returns rows as JSON and
 * /site/export/{type} returns them as a file. The form is mapped to a CallListReportRequest,
 * filtered by organization and passed with the current user to the site hour service. Unlike the
 * person, company and department controllers, the export here reads its page id with
 * getPageIdForExports. Caught BadRequestExceptions and empty exports are reported as 422 with a
 * JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportSiteService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/hours", produces = MediaType.APPLICATION_JSON_VALUE)
public class HourReportSiteController {
	
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	/**
	 * Source of the site-level hour rows for both endpoints.
	 */
	private IHourReportSiteService hourReportSiteService;
	private IExportReportService exportReportService;

	/**
	 * Grid endpoint: the request is mapped, passed through filterRequest with the servlet request,
	 * and the resulting report is returned as 200 JSON.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();

		CallListReportRequest request = null;
		try {
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		reportHelperService.filterRequest(request, httpRequest);
		return ResponseEntity.ok(hourReportSiteService.getHourList(request, user, false));
	}

	/**
	 * Export endpoint: the three preparation steps share one try block, so a BadRequestException
	 * from any of them stops the export with 422 before any data is fetched.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> exportDepartmentList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type,
			HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();

        // The bundle depends on the user's locale string; for example, "de" yields the German
        // messages when such a bundle exists.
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

		// The export uses getPageIdForExports here, while the grid path needs no page id at all.
		String pageId = miscService.getPageIdForExports(httpRequest);

		// Same service call as the grid endpoint but with true as the last argument, made on the
		// favourite-adjusted, organization-filtered request.
		ReportResponse reportResponse = hourReportSiteService.getHourList(request, user, true);
		
		JSONObject err = new JSONObject();
		
		// Checked before rendering, so an empty report never reaches the export service.
		if (reportResponse.getData().size() > 0) {

			ByteArrayOutputStream response;
			try {
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			
			// Computed only after the file was built successfully; the header value depends on the
			// report title and the requested type.
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
			        .header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		}
		
		// Zero rows: the reply is 422 with the localized Export_Empty text rather than an empty
		// file.
		err.put("message", bundle.getString("Export_Empty"));
		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}

	/**
	 * All dependencies arrive through this constructor and are kept for the controller's lifetime.
	 */
	public HourReportSiteController(final MiscService miscService, final CallListReportRequestMapper mapper,
	        final OrgRequestEditorService reportHelperService, final IHourReportSiteService hourReportSiteService,
	        final IExportReportService exportReportService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.hourReportSiteService = hourReportSiteService;
		this.exportReportService = exportReportService;
	}
}
