/*
 * Serves the department call summary through two POST endpoints under /report/call/list that take
 * a form-urlencoded body instead of query parameters. The form is mapped to a
 * CallListReportRequest and passed through OrgRequestEditorService, and
 * ISummaryDepartmentCallService returns a ReportResponse. The grid endpoint returns that response
 * as it is. The export endpoint first applies favourite-report parameters and strips pie-chart
 * data. It then attaches per-column Excel formats and asks IExportReportService for the file
 * bytes, refusing with 422 when there are no rows.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryDepartmentCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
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
@RequestMapping(value = "/report/call/list", produces = "application/json")
@CrossOrigin
public class SummaryDepartmentCallController {

	/**
	 * Collaborators, each assigned once in the constructor.
	 */
	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;

	@RateLimiter
	@Secured
	@PostMapping(value = "/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();

		CallListReportRequest request = null;
		try {
			// Only mapping is guarded here; a BadRequestException from it gives 422 with a JSON
			// message body.
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// The filter runs outside the try, after mapping has succeeded and before the fetch.
		reportHelperService.filterRequest(request, httpRequest);
		// false selects the grid fetch, while the export endpoint passes true. No page id is given
		// here.
		return ResponseEntity.ok(summaryDepartmentCallService.getDepartmentCalls(request, user, false));
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getDepartmentCallList(@RequestBody MultiValueMap<String, String> form
			, @PathVariable("type") String type
			, HttpServletRequest httpRequest
	) {
		User user = ContextManager.get().getUser();
		// The bundle uses the user's locale string and supplies both the export text and the
		// Export_Empty message.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request;
		try {
			request = mapper.map(form);
			// The favourite-report step returns a replacement request, which overwrites the mapped
			// one; it receives the raw form, the mapper and the bundle.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			// This overload also takes the raw form, unlike the two-argument filterRequest used by
			// the grid endpoint.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// The page id is used whole here, with no ".export" trimming.
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = summaryDepartmentCallService.getDepartmentCalls(request, user, true);
		// Pie-chart content is removed from the response before any export is built from it.
		exportReportService.removePieChartForData(reportResponse);
		JSONObject err = new JSONObject();
		// An empty data list skips export entirely and is answered with 422.
		if (reportResponse.getData().size() > 0) {// export only if data available
			ByteArrayOutputStream response;
			try {

				// The per-column formats keyed by integers come from the service for this request
				// and are set on the response before export.
				Map<Integer, Integer> cellFormats = summaryDepartmentCallService.getExcelColumnFormat(request);

				reportResponse.setExcelFormat(cellFormats);
				// The exporter gets the type, the response, the bundle, the raw form, the page id
				// and this class.
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());

			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// The body is the raw export bytes, with no Content-Disposition or Content-Type header
			// added here.
			return ResponseEntity.ok(response.toByteArray());
		} else {
			// The message is looked up under Export_Empty; getString throws
			// MissingResourceException if the key is absent.
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	private ISummaryDepartmentCallService summaryDepartmentCallService;

	/**
	 * Constructor injection of the five collaborators.
	 */
	public SummaryDepartmentCallController(final MiscService miscService, final CallListReportRequestMapper mapper,
			final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
			final ISummaryDepartmentCallService summaryDepartmentCallService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.exportReportService = exportReportService;
		this.summaryDepartmentCallService = summaryDepartmentCallService;
	}
}
