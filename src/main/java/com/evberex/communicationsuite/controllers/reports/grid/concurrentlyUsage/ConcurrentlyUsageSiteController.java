/*
 * Exposes two POST endpoints for the concurrent-usage report broken down by site: one returns the
 * grid as JSON, the other exports it as a file. Both read the signed-in user from the request
 * context, map the form into a CallListReportRequest and call the same site report service, so
 * exported rows come from the same query path as the grid. The JSON path filters organizations
 * using a page id derived from the servlet request. The export path first lets favourite-report
 * settings rewrite the request, then runs a form-aware preparation step. Mapping and export
 * failures, and an empty result, are all answered with 422 and a JSON message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteReportService;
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
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/concurrent", produces = MediaType.APPLICATION_JSON_VALUE)
public class ConcurrentlyUsageSiteController {

	/**
	 * call list model request mapper.
	 */
	private CallListReportRequestMapper mapper;

	/**
	 * Misc service
	 */
	private MiscService miscService;

	/**
	 * Organisation request editor and filter service.
	 */
	private OrgRequestEditorService reportHelperService;

	/**
	 * Concurrently usage site report service.
	 */
	private IConcurrentlyUsageSiteReportService concurrentlyUsageSiteReportService;

	/**
	 * export service delegator
	 */
	private IExportReportService exportReportService;

	/**
	 * Autowired Constructor.
	 *
	 * @param callListReportRequestMapper            Call list report request mapper
	 * @param miscService                            misc service
	 * @param reportHelperService                    report helper service
	 * @param concurrentlyUsageSiteReportService     concurrently usage service interface
	 * @param exportReportService                    export service
	 */
	public ConcurrentlyUsageSiteController(final CallListReportRequestMapper callListReportRequestMapper, final MiscService miscService,
			final OrgRequestEditorService reportHelperService, final IConcurrentlyUsageSiteReportService concurrentlyUsageSiteReportService,
			final IExportReportService exportReportService) {
		// Spring injects the collaborators through this constructor. They are not reassigned
		// afterwards, so both handlers share the same service instances.
		this.mapper = callListReportRequestMapper;
		this.miscService = miscService;
		this.reportHelperService = reportHelperService;
		this.concurrentlyUsageSiteReportService = concurrentlyUsageSiteReportService;
		this.exportReportService = exportReportService;
	}

	/**
	 * Retrieve Concurrent site report data
	 *
	 * @param httpRequest         http request
	 * @param form                request form
	 * @return Concurrent report data
	 */
	public @RateLimiter @Secured
	@PostMapping(value = "/site", consumes = "application/x-www-form-urlencoded", produces = "application/json; charset=utf-8")
	ResponseEntity<?> getSiteListData(final HttpServletRequest httpRequest, final @RequestParam MultiValueMap<String, String> form) {
		// The user is taken from the request context, so the viewer id set below is never taken
		// from client input.
		final User user = ContextManager.get().getUser();

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request = null;
		try {
			// A mapping failure becomes a 422 reply with the exception message, and nothing after
			// this point runs.
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		request.setViewerUserId(user.getUserId());

		// The page id is derived from the incoming servlet request, so the permission used by the
		// organization filter follows the endpoint that was actually called.
		String pageId = miscService.getPageId(httpRequest);

		reportHelperService.organizationFilterByPermission(user, request, pageId);
		request.setReportId("concurrent-report-site");

		// The service gets the filtered request together with the user, and its ReportResponse is
		// returned unchanged as the JSON body.
		ReportResponse data = concurrentlyUsageSiteReportService.getSiteListData(request, user);

		return ResponseEntity.ok().body(data);
	}

	/**
	 * Export concurrent site report.
	 *
	 * @param form        post data
	 * @param type        file type
	 * @param httpRequest http servlet request
	 * @return byte array output stream
	 */
	public @RateLimiter @Secured
	@PostMapping(value = "/site/export/{type}", consumes = "application/x-www-form-urlencoded")
	ResponseEntity<?> getExport(final @RequestBody MultiValueMap<String, String> form, final @PathVariable("type") String type,
			final HttpServletRequest httpRequest) {
		final User user = ContextManager.get().getUser();
		// Builds the Locale from the user's locale string as a language code. ResourceBundle falls
		// back to less specific "messages" bundles when there is no exact match, and the bundle
		// supplies both the export texts and the empty-result message.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request;
		try {
			// Mapping, favourite-parameter handling and organization preparation share one try, so
			// a BadRequestException from any of the three gives the same 422 reply.
			request = mapper.map(form);
			// The returned request replaces the one just mapped, so later steps must use this
			// result and not the earlier object.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The page id is passed on to the export service together with the report data.
		String pageId = miscService.getPageId(httpRequest);

		ReportResponse reportResponse = concurrentlyUsageSiteReportService.getSiteListData(request, user);
		// The response goes through removePieChartForData before the emptiness check and the
		// export, so both see the data as left by that step.
		exportReportService.removePieChartForData(reportResponse);

		JSONObject err = new JSONObject();

		// CollectionUtils.isEmpty is true for a null list and for an empty list. In either case
		// the user gets the localized Export_Empty message instead of an empty file.
		if (!CollectionUtils.isEmpty(reportResponse.getData())) {
			ByteArrayOutputStream response;
			try {
				// The path type, bundle, original form, page id and this controller's class are
				// all handed to the export service. A BadRequestException from it is answered with
				// 422 like the earlier failures.
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			// The file bytes are the whole body, and this method sets no download headers itself.
			return ResponseEntity.ok(response.toByteArray());
		} else {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}
}
