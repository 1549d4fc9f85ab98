/*
 * Serves the time-interval grid report built from person call records, as JSON and as an exported
 * file. Each handler reads the current user from ContextManager and maps the urlencoded form into
 * a CallListReportRequest. It then passes the request through OrgRequestEditorService and obtains
 * the report from ITimeIntervalPersonCallService. Exporting first lets the export service replace
 * the request based on the form. It then sets column formats on the report and has the export
 * service produce the file bytes using the page id. Mapping and export failures are answered with
 * HTTP 422 and a JSON body containing a single "message" field.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalPersonCallService;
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
 * Mapped under the same base path as the other time-interval controllers, and its /person
 * sub-paths keep the routes apart.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/date/list", produces = APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class TimeIntervalPersonCallController {
	/**
	 * Supplied through the all-arguments constructor generated by Lombok, in field order, and not
	 * reassigned in this class.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ITimeIntervalPersonCallService timeIntervalPersonCallService;

	/**
	 * Get 'TimeInterval' report with person call records <p>
	 * @param form report request form
	 * @param httpRequest HttpServletRequest
	 * @return report response JSON
	 */
	@RateLimiter @Secured @PostMapping(value = "/person", consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getPeronCallList(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) throws ParseException {

		// The user is obtained first because the person report service needs it alongside the
		// request.
		User user = ContextManager.get().getUser();
		CallListReportRequest request = null;
		try {
			// Only mapping errors are caught here; a BadRequestException from the filter or report
			// call below would leave the method uncaught.
			request = mapper.map(form);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// With its result unused, the filter acts on the same request object that is then given to
		// the report service.
		reportHelperService.filterRequest(request, httpRequest);
		// Returns the ReportResponse with status 200, serialized as JSON per the produces value on
		// the class.
		return ResponseEntity.ok(timeIntervalPersonCallService.getPersonCallList(request, user));
	}

	/**
	 * Download 'TimeInterval' report with person call records <br>
	 * <p>
	 * @param form report request form
	 * @param type export type
	 * @param httpRequest HttpServletRequest
	 * @return exported file bytes
	 */
	@RateLimiter @Secured @PostMapping(path = {"/person/export/{type}"}, consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallPersonList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable(value = "type") String type, HttpServletRequest httpRequest) throws ParseException {

		// ParseException appears in the signature but is not caught in the body, so it propagates
		// out of the handler.
		User user = ContextManager.get().getUser();
		// Loads the messages bundle for the user's language, used by the export service and for
		// Export_Empty; the locale string is taken as a language code.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request;
		try {
			request = mapper.map(form);
			// The request returned by the export service replaces the mapped one, and all
			// following steps use it.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			// Runs after the favourite parameters are applied so that it sees the final request;
			// its BadRequestException gets the same 422 as a mapping failure.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The page id from the HTTP request is passed to the export service along with the form
		// and this controller's class.
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = timeIntervalPersonCallService.getPersonCallList(request, user);
		// Shared by the export failure and the empty-report reply, and only one of these runs per
		// call.
		JSONObject err = new JSONObject();
		// Only a report with one or more data rows is exported; zero rows skip to the Export_Empty
		// reply.
		if(reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				// The formats must be on the response before the export call, since that is how
				// the export service receives them.
				Map<Integer, Integer> cellFormats = timeIntervalPersonCallService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} 
			catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// Builds the download header from the report title and the type given in the path.
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			// On success, the stream's bytes are returned with 200, the disposition header, and
			// the content type from getExcelContentType.
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
					.header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		}

		// A report without data is answered with 422 and the localized Export_Empty text, in the
		// same JSON shape as the errors.
		err.put("message", bundle.getString("Export_Empty"));

		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}
}
