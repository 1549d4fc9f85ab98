/*
 * Serves the city grid report through three form-encoded POST endpoints: two JSON list variants
 * and one export. Each endpoint maps the form into a CallListReportRequest and answers a
 * BadRequestException with 422 and a JSON "message". The list variants differ only in how they
 * restrict organizations. "/list" uses filterRequest with the servlet request, while "/list/all"
 * sets the viewer user id and calls organizationFilterByPermission with the page id. Both list
 * variants append a localized warning when GridReportUtility.checkInternalParameter accepts the
 * form. The export applies favourite-report parameters and organization filtering, fetches the
 * same city data, attaches Excel column formats and strips pie-chart data. It then streams the
 * file only when rows exist.
 */
package com.evberex.communicationsuite.controllers.reports.grid.city;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityAllReportService;
import com.evberex.communicationsuite.utilities.GridReportUtility;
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
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * <b>CityAllReportController</b>
 * </p>
 * 
 * <p>
 * Controller class for getting all data in city report.
 * </p>
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/grid/city", produces = MediaType.APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class CityAllReportController {

	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private GridReportUtility gridReportUtility;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ICityAllReportService cityAllReportService;

	@RateLimiter
	@Secured
	@PostMapping(value = "/list", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=utf-8")
	public ResponseEntity<?> getCityListData(HttpServletRequest httpRequest,
			@RequestParam MultiValueMap<String, String> form) {

		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request = null;

		try {
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// Organization filtering works from the servlet request here; unlike "/list/all", no
		// viewer id or page id is set before the query.
		reportHelperService.filterRequest(request, httpRequest);
		ReportResponse data = cityAllReportService.getCityListData(request);

		// The warning only annotates the response; the data is still returned with status 200.
		if (gridReportUtility.checkInternalParameter(form))
			data.setWarning(bundle.getString("City_Report_Warning"));

		return ResponseEntity.ok().body(data);
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "/list/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=utf-8")
	public ResponseEntity<?> getCityAllListData(HttpServletRequest httpRequest,
			@RequestParam MultiValueMap<String, String> form) {
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request = null;

		try {
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The viewer id is set before the permission-based filter runs, together with the page id
		// taken from the servlet request.
		request.setViewerUserId(user.getUserId());
		String pageId = miscService.getPageId(httpRequest);

		// Restricts the request's organizations by the user's permissions for this page before the
		// query runs.
		reportHelperService.organizationFilterByPermission(user, request, pageId);
		ReportResponse data = cityAllReportService.getCityListData(request);

		if (gridReportUtility.checkInternalParameter(form))
			data.setWarning(bundle.getString("City_Report_Warning"));

		return ResponseEntity.ok().body(data);
	}

	/**
	 * Only mapping, favourite-parameter resolution and organization preparation can trigger the
	 * early 422; query failures are not caught here.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/list/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallAllList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request = null;

		try {
			request = mapper.map(form);
			// The returned request replaces the mapped one, so the query below sees any
			// favourite-report parameters it applied.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = cityAllReportService.getCityListData(request);
		// Column formats are derived from the same filtered request, so they match the columns of
		// the data fetched just above.
		Map<Integer, Integer> cellFormats = cityAllReportService.getExcelColumnFormat(request);

		reportResponse.setExcelFormat(cellFormats);
		// Pie-chart data is removed from the response before the export service reads it.
		exportReportService.removePieChartForData(reportResponse);
		JSONObject err = new JSONObject();
		ByteArrayOutputStream response;

		// A null data list and an empty one are both treated as nothing to export, which returns
		// 422 with "Export_Empty".
		if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
			try {
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId,
						getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			// The download file name comes from the report title and the path's export type.
			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(),
					type);
			return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
					.header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		} else {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}
}
