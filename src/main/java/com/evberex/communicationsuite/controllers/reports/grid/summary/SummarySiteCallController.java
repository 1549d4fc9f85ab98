/*
 * Serves a site call summary report over form-encoded POSTs, either as report data or as an
 * exported file of a requested type. Both routes read the current user from the thread context,
 * map the form into a call list request, let the request editor service filter it against the HTTP
 * request, and then ask the site call service for the report. The export route also resolves
 * favourite report parameters with a localised message bundle, passes the response through
 * removePieChartForData, attaches Excel column formats and hands the result to the export service.
 * A BadRequestException from mapping or export preparation comes back as HTTP 422 with a JSON body
 * holding one message field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummarySiteCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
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
@RequestMapping(value = "/report/call/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummarySiteCallController {

	/**
	 * Collaborators are set once by the constructor and not reassigned, so the controller keeps no
	 * per-request state.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ISummarySiteCallService summarySiteCallService;

	@RateLimiter
	@Secured
	@PostMapping(value = "/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// Declared outside the try so it is still in scope after mapping succeeds. A mapping
		// BadRequestException returns early, so the null value is never used.
		CallListReportRequest request = null;
		try {
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// Filtering runs after mapping, on the mapped request. Exceptions thrown from here on are
		// not caught in this method.
		reportHelperService.filterRequest(request, httpRequest);


		// Passes false for the flag that the export route sets to true.
		return ResponseEntity.ok(summarySiteCallService.getSiteCalls(request, user, false));

	}

	@RateLimiter
	@Secured
	@PostMapping(value = "/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getSiteCallList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// The user's locale string builds the Locale for the messages bundle. The bundle supplies
		// text for favourite parameters, the export and the empty-export message.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		
		CallListReportRequest request;
		try {
			request = mapper.map(form);
			// The service may return a different request object, so the variable is reassigned.
			// Filtering on the next line then works on that returned request.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		String pageId = miscService.getPageId(httpRequest);

		ReportResponse reportResponse = summarySiteCallService.getSiteCalls(request, user, true);

		// Runs before the empty check and the export, so both work on the response after this
		// step.
		exportReportService.removePieChartForData(reportResponse);

		JSONObject err = new JSONObject();
		// An empty data list yields 422 with the localised Export_Empty text instead of an empty
		// file.
		if (reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				Map<Integer, Integer> cellFormats = summarySiteCallService.getExcelColumnFormat(request);
				// Column formats, keyed by integer, are stored on the response before export so
				// the export service receives them with the data.
				reportResponse.setExcelFormat(cellFormats);
				// The controller class is passed along with the type, form and page id. Only a
				// BadRequestException from these three calls is turned into 422.
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			return ResponseEntity.ok(response.toByteArray());
		} else {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}
	
	@Autowired
	public SummarySiteCallController(final MiscService miscService,
			final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService,
			final IExportReportService exportReportService, final ISummarySiteCallService summarySiteCallService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.exportReportService = exportReportService;
		this.summarySiteCallService = summarySiteCallService;
	}
}
