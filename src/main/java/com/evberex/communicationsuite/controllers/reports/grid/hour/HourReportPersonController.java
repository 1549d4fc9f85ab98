/*
 * Provides the person-level hourly call report: a JSON grid at /report/call/hours/person and a
 * file export at /person/export/{type}, both accepting form-encoded bodies. Each call resolves the
 * user from ContextManager, maps and organization-filters the request, and fetches rows from the
 * person hour service. The export then renders those rows through the export service. Errors
 * signalled by BadRequestException become 422 responses carrying a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportPersonService;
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
public class HourReportPersonController {
	
	/**
	 * Supplies the page id that the export service receives together with the report.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	/**
	 * Produces the person-level rows; both endpoints call getHourList on it, differing only in the
	 * final boolean.
	 */
	private IHourReportPersonService hourReportPersonService;
	private IExportReportService exportReportService;
	
	/**
	 * Returns 200 with whatever the service produced; an empty result is still a normal response
	 * here, unlike in the export endpoint.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();

		CallListReportRequest request = null;
		try {
			// Any form the mapper rejects ends the call before filtering or querying.
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		reportHelperService.filterRequest(request, httpRequest);
		return ResponseEntity.ok(hourReportPersonService.getHourList(request, user, false));
	}
	
	@RateLimiter
	@Secured
	@PostMapping(value = "/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> exportDepartmentList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type,
			HttpServletRequest httpRequest) {

		// The export flow needs the user twice: its locale picks the message bundle, and it is
		// passed to the hour service.
		User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request;
		try {
			request = mapper.map(form);
			// Runs before organization filtering, so filtering sees the favourite-adjusted
			// request; swapping the two would let this step replace a request that was already
			// filtered.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		String pageId = miscService.getPageId(httpRequest);

		ReportResponse reportResponse = hourReportPersonService.getHourList(request, user, true);

		// One error object serves both later failures: a rejected export and an empty report.
		JSONObject err = new JSONObject();

		if (reportResponse.getData().size() > 0) {

			ByteArrayOutputStream response;
			try {
				// The path type, the report, the bundle, the original form, the page id and this
				// class all go to the export service, which returns the finished file in memory.
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());

			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
			        .header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		}

		// Reached only when the report has no rows; the text is taken from the user's bundle under
		// Export_Empty.
		err.put("message", bundle.getString("Export_Empty"));
		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}
	
	
	/**
	 * Constructor injection of the five services; nothing else writes these fields.
	 */
	public HourReportPersonController(final MiscService miscService, final CallListReportRequestMapper mapper,
	        final OrgRequestEditorService reportHelperService, final IHourReportPersonService hourReportPersonService,
	        final IExportReportService exportReportService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.hourReportPersonService = hourReportPersonService;
		this.exportReportService = exportReportService;
	}
}
