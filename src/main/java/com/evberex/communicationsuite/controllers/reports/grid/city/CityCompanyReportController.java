/*
 * Serves the by-company breakdown of the city grid report: a JSON list endpoint and an export
 * endpoint under the same "/report/grid/city" base path as CityAllReportController. Sub-paths must
 * therefore stay distinct from that controller's, or Spring cannot register both mappings. The
 * list endpoint maps the form, sets the viewer user id and filters organizations by the user's
 * permissions for the page. It adds a localized warning when
 * GridReportUtility.checkInternalParameter accepts the form. The export endpoint applies
 * favourite-report parameters and organization preparation and fetches the company data. It
 * attaches Excel column formats and strips pie-chart data, and may override the requested export
 * type before building the file.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityCompanyReportService;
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
 * <b>CityCompanyReportController</b>
 * </p>
 * 
 * 
 * <p>
 * Controller class for getting all data by company in city report.
 * </p>
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/grid/city", produces = MediaType.APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class CityCompanyReportController {

	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private GridReportUtility gridReportUtility;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ICityCompanyReportService cityCompanyReportService;

	@RateLimiter
	@Secured
	@PostMapping(value = "/list/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=utf-8")
	public ResponseEntity<?> getCityCompanyListData(HttpServletRequest httpRequest,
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

		// The viewer id must be set before the permission filter and the query that follow.
		request.setViewerUserId(user.getUserId());
		String pageId = miscService.getPageId(httpRequest);

		reportHelperService.organizationFilterByPermission(user, request, pageId);
		ReportResponse data = cityCompanyReportService.getCityCompanyListData(request);

		// The warning is attached to a successful response and does not change the 200 status.
		if (gridReportUtility.checkInternalParameter(form))
			data.setWarning(bundle.getString("City_Report_Warning"));

		return ResponseEntity.ok().body(data);
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "/list/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallCompanyList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request = null;

		// Mapping, favourite-parameter resolution and organization preparation share one try
		// block, so a failure in any of them stops the export with 422.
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
		// Column formats below are computed from the same filtered request, keeping them aligned
		// with the fetched columns.
		ReportResponse reportResponse = cityCompanyReportService.getCityCompanyListData(request);
		Map<Integer, Integer> cellFormats = cityCompanyReportService.getExcelColumnFormat(request);
		reportResponse.setExcelFormat(cellFormats);
		// Pie-chart data is removed from the response before the export service reads it.
		exportReportService.removePieChartForData(reportResponse);
		JSONObject err = new JSONObject();
		ByteArrayOutputStream response;

		// A null data list and an empty one both lead to the "Export_Empty" 422 response.
		if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
			try {
				// The path type is kept only when isRowDetail accepts the response; otherwise the
				// export uses "detail". For example, a path type "X" on a response that
				// isRowDetail rejects is exported as "detail", and the Content-Disposition below
				// is also built from "detail".
				type = exportReportService.isRowDetail(reportResponse) ? type : "detail";
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId,
						getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// The file name uses the possibly replaced type, not the original path variable.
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
