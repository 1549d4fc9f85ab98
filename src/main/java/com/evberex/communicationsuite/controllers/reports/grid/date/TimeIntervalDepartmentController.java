/*
 * Serves the time-interval grid report built from department call records, both as JSON for
 * viewing and as a downloadable export. Both handlers resolve the current user from ContextManager
 * and map the urlencoded form into a CallListReportRequest. They then run it through
 * OrgRequestEditorService and request the report from ITimeIntervalDepartmentCallService. The
 * export path also lets the export service swap in a request derived from the form. It attaches
 * column formats to the report and has the export service render it to bytes together with the
 * page id. Failures during mapping or export are returned as HTTP 422 with a JSON object carrying
 * a single "message" field.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalDepartmentCallService;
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
 * Shares report/grid/date/list with the sibling time-interval controllers, and the /department
 * sub-paths are what separate its mappings from theirs.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/date/list", produces = APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class TimeIntervalDepartmentController {
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ITimeIntervalDepartmentCallService timeIntervalDepartmentCallService;

	/**
	 * Get 'TimeInterval' report with department call records <p>
	 * @param form report request form
	 * @param httpRequest HttpServletRequest
	 * @return report response JSON
	 */
	@RateLimiter @Secured @PostMapping(value = "/department", consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getDepartmentCallList(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) throws ParseException {

		// The user is resolved up front because the department report service takes it together
		// with the request.
		User user = ContextManager.get().getUser();
		CallListReportRequest request = null;
		try {
			// The try covers only this mapping step, so a BadRequestException from the later
			// filter or report call is not converted to 422 here.
			request = mapper.map(form);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// Its return value is discarded, so it acts on the mapped request object that the report
		// service then receives.
		reportHelperService.filterRequest(request, httpRequest);
		// The ReportResponse is sent back with status 200 as JSON, following the class-level
		// produces setting.
		return ResponseEntity.ok(timeIntervalDepartmentCallService.getDepartmentCallList(request, user));
	}

	/**
	 * Download 'TimeInterval' report with department call records <br>
	 * <p>
	 * @param form report request form
	 * @param type export type
	 * @param httpRequest HttpServletRequest
	 * @return exported file bytes
	 */
	@RateLimiter @Secured @PostMapping(value = "/department/export/{type}", consumes = APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallDeptList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable(value = "type") String type, HttpServletRequest httpRequest) throws ParseException {

		// The declared ParseException is not handled inside the method and propagates to whatever
		// invokes the handler.
		User user = ContextManager.get().getUser();
		// The bundle, loaded for the user's language, feeds the export service and supplies the
		// Export_Empty text; the locale string is taken as a language code.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request;
		try {
			request = mapper.map(form);
			// The export service's returned request takes the place of the mapped one, so later
			// calls use whatever it returns.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			// Placed after the favourite parameters so it sees the final request; its
			// BadRequestException yields the same 422 reply as a mapping error.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		}
		catch(BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The page id read from the HTTP request is forwarded to the export service with the form
		// and this controller's class.
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = timeIntervalDepartmentCallService.getDepartmentCallList(request, user);
		// This error object is reused by both failure replies below, of which a call reaches at
		// most one.
		JSONObject err = new JSONObject();
		// Exporting requires at least one data row; a report with zero rows goes straight to the
		// Export_Empty reply.
		if(reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				// The format map is set on the response first, since the response is the way the
				// export service receives it.
				Map<Integer, Integer> cellFormats = timeIntervalDepartmentCallService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			}
			catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// The download header is derived from the report title and the type given in the path.
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			// A successful export returns 200 with the stream's bytes, the content disposition,
			// and the content type from getExcelContentType.
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
					.header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		}

		// The empty case uses 422 like the error paths and puts the localized Export_Empty text
		// into the message field.
		err.put("message", bundle.getString("Export_Empty"));

		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}
}
