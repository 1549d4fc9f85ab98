/*
 * Serves the time-interval grid report built from company call records, as JSON for display and as
 * an exported file. Each handler takes the user from ContextManager and maps the urlencoded form
 * to a CallListReportRequest. It then sends the request through OrgRequestEditorService and
 * fetches the report from ITimeIntervalCompanyCallService. For export, the request may first be
 * replaced by the export service from the form. The resulting report, with its column formats and
 * the page id, is then turned into file bytes by the export service. Mapping and export failures
 * return HTTP 422 with a JSON body holding a single "message" field.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalCompanyCallService;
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
 * Uses the same base path as the other time-interval controllers, and only the /company sub-paths
 * keep its two mappings distinct.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/date/list", produces = APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class TimeIntervalCompanyCallController {
	/**
	 * The collaborators are filled by the Lombok-generated all-arguments constructor in
	 * declaration order and are not reassigned here.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ITimeIntervalCompanyCallService timeIntervalCompanyCallService;

	/**
	 * Get 'TimeInterval' report with company call records <p>
	 * @param form report request form
	 * @param httpRequest HttpServletRequest
	 * @return report response JSON
	 */
	@RateLimiter @Secured @PostMapping(value = "/company", consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCompanyCallList(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) throws ParseException {

		// The user is fetched first because the company report service needs it together with the
		// request.
		User user = ContextManager.get().getUser();
		CallListReportRequest request = null;
		try {
			// Only this call is guarded, so a BadRequestException from the filter or report call
			// below is not turned into a 422 by this method.
			request = mapper.map(form);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// The filter's result is ignored, so it works on the mapped request object that is then
		// passed to the report service.
		reportHelperService.filterRequest(request, httpRequest);
		// The ReportResponse is returned with 200 and serialized as JSON according to the
		// class-level produces value.
		return ResponseEntity.ok(timeIntervalCompanyCallService.getCompanyCallList(request, user));
	}

	/**
	 * Download 'TimeInterval' report with company call records <br>
	 * <p>
	 * @param form report request form
	 * @param type export type
	 * @param httpRequest HttpServletRequest
	 * @return exported file bytes
	 */
	@RateLimiter @Secured @PostMapping(value = "/company/export/{type}", consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallCompanyList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable(value = "type") String type, HttpServletRequest httpRequest) throws ParseException {

		// ParseException is declared on the method and not caught inside it, so it leaves the
		// handler.
		User user = ContextManager.get().getUser();
		// The localized bundle serves the export call and the Export_Empty message; the user's
		// locale string is used as a Locale language.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request;
		try {
			request = mapper.map(form);
			// The returned request replaces the mapped one, and every later step, including the
			// column formats, works on this returned object.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			// Called after the favourite parameters so that it acts on the final request; its
			// BadRequestException gets the same 422 as a mapping error.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The page id from the HTTP request goes to the export service along with the form and
		// this controller's class.
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = timeIntervalCompanyCallService.getCompanyCallList(request, user);
		// A single error object is shared by the export failure and the empty-data reply, and only
		// one of them can run per call.
		JSONObject err = new JSONObject();
		// An export with zero data rows never reaches the export service and returns the
		// Export_Empty message instead.
		if(reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				// The formats are attached to the response before the export call because that
				// response is how the export service receives them.
				Map<Integer, Integer> cellFormats = timeIntervalCompanyCallService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} 
			catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// The file name header comes from the report title and the type taken from the path.
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			// The body is the full byte array of the export stream, sent with status 200 and the
			// content type from getExcelContentType.
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
					.header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		}

		// An empty export is reported as 422 with the localized Export_Empty text, in the same
		// shape as the other errors.
		err.put("message", bundle.getString("Export_Empty"));
		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}
}
