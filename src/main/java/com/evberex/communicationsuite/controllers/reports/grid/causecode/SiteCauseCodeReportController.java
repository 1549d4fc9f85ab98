/*
 * Serves the site cause-code grid report through two form-encoded POST endpoints, one returning
 * the rows as JSON and one returning a downloadable export file. Both endpoints read the current
 * user from ContextManager to load a "messages" bundle in the user's locale. Both then map the
 * form into a CallListReportRequest and check the raw form with CauseCodeReportUtility, turning
 * any BadRequestException into a 422 JSON body with a "message" field. The export path also
 * applies favourite-report parameters and organization filtering. It then calls the site service
 * with its flag set to true and attaches Excel column formats and adjusted headers before handing
 * the response to the export service.
 */
package com.evberex.communicationsuite.controllers.reports.grid.causecode;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.ISiteCauseCodeReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.io.ByteArrayOutputStream;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * <b>SiteCauseCodeReportController</b>
 * </p>
 * 
 * 
 * <p>
 * This is controller layer for Site Cause Code Service Layer.
 * </p>
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/ccodes", produces = MediaType.APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class SiteCauseCodeReportController {

	private MiscService miscService;
	private CallListReportRequestMapper mapper;
	private ISiteCauseCodeReportService siteService;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private CauseCodeReportUtility causeCodeReportUtility;

	/**
	 * Mapping runs before parameter validation, so a mapping error is reported first; either
	 * failure ends with 422 before any filtering or query happens. The site service is called with
	 * false here, unlike the export endpoint, which passes true.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/list/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getListDetail(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// The user's locale string selects the bundle through standard ResourceBundle lookup,
		// which falls back to less specific bundles when no exact match exists.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request = null;

		try {
			request = mapper.map(form);
			// Validation reads the raw form, not the mapped request, and its messages come from
			// the localized bundle.
			causeCodeReportUtility.controlRequestParams(form, bundle);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// Reached only when both mapping and validation succeeded, so request is non-null here.
		reportHelperService.filterRequest(request, httpRequest);
		return ResponseEntity.ok(siteService.getSiteCalls(request, user, false));
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "list/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallSiteList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		CallListReportRequest request = null;

		try {
			request = mapper.map(form);
			causeCodeReportUtility.controlRequestParams(form, bundle);
			// The returned request replaces the mapped one, so later steps see any
			// favourite-report parameters it applied.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The viewer id is set after organization filtering, and it is set on every export whether
		// or not the request came from the UI.
		request.setViewerUserId(user.getUserId());
		// For UI exports, paging is reset so the whole result comes back in one page: top 50 gives
		// start 0 and length 50, while a null top gives length Integer.MAX_VALUE, meaning no row
		// limit.
		if (exportReportService.isFromUI(form)) {
			request.setStart(0);
			request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop().intValue());
		}

		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse = siteService.getSiteCalls(request, user, true);
		ByteArrayOutputStream response;
		JSONObject err = new JSONObject();

		// Only a non-empty result is exported; zero rows returns 422 with the localized
		// "Export_Empty" message instead of an empty file.
		if (reportResponse.getData().size() > 0) {
			try {
				Map<Integer, Integer> cellFormats = siteService.getExcelColumnFormat(request);
				reportResponse.setExcelFormat(cellFormats);
				// Headers are adjusted in place with the bundle before export, so the exported
				// file carries these headers rather than the ones the grid returned.
				causeCodeReportUtility.adjustHeaderForExport(reportResponse.getHeaders(), bundle);
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId,
						getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			// The download file name comes from the report title and the requested export type.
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
