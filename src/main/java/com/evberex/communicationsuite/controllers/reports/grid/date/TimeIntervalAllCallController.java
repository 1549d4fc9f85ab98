/*
 * Serves the time-interval grid report built from all call records, both as JSON for display and
 * as a downloadable file. Both handlers read the signed-in user from ContextManager and turn the
 * urlencoded form into a CallListReportRequest through the shared mapper. They then pass the
 * request through OrgRequestEditorService before asking ITimeIntervalAllCallService for the
 * report. The export handler adds a step in which the export service may replace the request from
 * the form. It then hands the finished report, its column formats and the page id to the export
 * service to get the file bytes. Mapping and export failures come back as HTTP 422 with a JSON
 * body holding a single "message" field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.date;

import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED_VALUE;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalAllCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Shares the base path report/grid/date/list with the other time-interval controllers, and each
 * adds its own sub-path (here /all and /all/export/{type}), so the mappings do not collide.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/date/list", produces = APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class TimeIntervalAllCallController {
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ITimeIntervalAllCallService timeIntervalAllCallService;

	/**
	 * Get 'TimeInterval' report with all call records <p>
	 * @param form report request form
	 * @param httpRequest HttpServletRequest
	 * @return report response JSON
	 */
	@RateLimiter @Secured @PostMapping(value = "/all", consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) throws ParseException {

		// The user is read before mapping because the report service takes it alongside the
		// request.
		User user = ContextManager.get().getUser();
		CallListReportRequest request = null;
		try {
			// Only the mapping sits inside the try, so only a BadRequestException raised while
			// parsing the form becomes a 422 here; the filter and report calls below are outside
			// it.
			request = mapper.map(form);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// The result of the filter call is not used, so it acts on the mapped request object,
		// which then goes unchanged in identity to the report service.
		reportHelperService.filterRequest(request, httpRequest);
		// The ReportResponse becomes the 200 body and is written as JSON, per the class-level
		// produces setting.
		return ResponseEntity.ok(timeIntervalAllCallService.getAllCallList(request, user));
	}

	/**
	 * Download 'TimeInterval' report with all call records <br>
	 * <p>
	 * @param form report request form
	 * @param type export type
	 * @param httpRequest HttpServletRequest
	 * @return exported file bytes
	 */
	@RateLimiter @Secured @PostMapping(value = "/all/export/{type}", consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallAllList(@RequestBody MultiValueMap<String, String> form, 
			@PathVariable(value = "type") String type, HttpServletRequest httpRequest)throws ParseException {

		// ParseException is declared but not caught anywhere in this method, so it propagates out
		// of the handler.
		User user = ContextManager.get().getUser();
		// The bundle supplies the export texts and the Export_Empty message below; new Locale
		// treats the user's locale string as a language code.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request;
		try {
			request = mapper.map(form);
			// The export service may return a different request built from the same form and
			// mapper, so the variable is reassigned and every later step uses the returned object.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			// Runs after the favourite parameters are applied, so it sees the final request; a
			// BadRequestException from it gets the same 422 reply as a mapping failure.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = timeIntervalAllCallService.getAllCallList(request, user);
		// One error object serves both failure paths below, and a call reaches at most one of
		// them.
		JSONObject err = new JSONObject();
		// Only a report with at least one data row is exported; with zero rows control falls
		// through to the Export_Empty reply.
		if(reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;

			try {
				// The format map reaches the export service only through the response object, so
				// it must be set before getQueueableExportResponse runs.
				Map<Integer, Integer> cellFormats = timeIntervalAllCallService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} 
			catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// The download header is built from the report title and the requested type.
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			// Success returns status 200 with the raw bytes of the stream, the content disposition
			// above, and the content type from getExcelContentType.
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
					.header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		}

		// An empty report is answered with 422, just like a bad request, using the localized
		// Export_Empty text as the message.
		err.put("message", bundle.getString("Export_Empty"));

		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}
}
