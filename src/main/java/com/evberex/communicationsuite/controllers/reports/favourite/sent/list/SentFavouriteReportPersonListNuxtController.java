/*
 * Serves the favourite sent report broken down per person, as a JSON grid and as a downloadable
 * file. Both endpoints take the current user from ContextManager, turn the query parameters into a
 * SentFavouriteReportRequest with SentReportRequestMapper, narrow that request by organization
 * through OrgRequestEditorService, and fetch the grid from the person-list service. The list
 * endpoint returns the grid as it is. The export endpoint passes the grid through
 * ExportDelegatorService, which checks it and then renders it to bytes with headers chosen by the
 * type path segment. Failures become a JSON body with a "message" key and status 422, or 413 when
 * the export is too large.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportPersonListNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.SentReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = "application/json")
public class SentFavouriteReportPersonListNuxtController {
	
	/**
	 * Collaborators, assigned only in the constructor and not reassigned anywhere else in the
	 * class.
	 */
	private MiscService miscService;
	private SentReportRequestMapper mapper;
	private ExportDelegatorService exportDelegatorService;
	private OrgRequestEditorService orgRequestEditorService;
	private ISentFavouriteReportPersonListNuxtService sentFavouriteReportPersonListNuxtService;
	
	/**
	 * Only the query string feeds the report. The mapped request is stamped with the caller's user
	 * id before the organization filter runs, and the grid is fetched under the request's page id.
	 */
	@RateLimiter
	@Secured
	@GetMapping(value = "list/person", produces = "application/json")
	public ResponseEntity<?> getStatusPersonList(HttpServletRequest httpRequest,
                                                 @RequestParam Map<String, String> form,
                                                 @RequestBody(required=false) SentFavouriteReportRequest sentFavouriteReportRequest) {
		
		User user = ContextManager.get().getUser();
		try {
			SentFavouriteReportRequest request = mapper.map(form);
			// Set before filtering, so the request handed to filterRequest and then to
			// getPersonList already carries the viewer id.
			request.setViewerUserId(user.getUserId());
			
			orgRequestEditorService.filterRequest(request, httpRequest);
			return ResponseEntity.ok(sentFavouriteReportPersonListNuxtService.getPersonList(request, user, miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}
	
	@RateLimiter
	@Secured
	@GetMapping("list/person/export/{type}")
	public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
		// Export labels are localized from the "messages" bundle, using the user's locale string
		// as the language.
		ResourceBundle bundle = ResourceBundle.getBundle( "messages", new Locale(user.getLocale()));
		SentFavouriteReportRequest request;
		GridResponse<ReportModel> gridResponse;
		JSONObject err = new JSONObject();
		
		try {
			// Put into the map before mapping so that the built request carries the export type.
			// An exportType query parameter sent by the client is overwritten.
			params.put("exportType", type);
			request = mapper.map(params);
			
			// On this path the organization step is prepareRequestAndFilterOrganization, and no
			// viewer id is set here.
			orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
			// The page id must contain ".export". The grid is fetched under the part before its
			// last occurrence, so "reports.person.export" becomes "reports.person". If the text is
			// absent, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
			String pageId = miscService.getPageId(httpRequest);
			
			//export generation
			gridResponse = sentFavouriteReportPersonListNuxtService.getPersonList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
			// Any result of this check is discarded. It can stop the export only by throwing one
			// of the exceptions caught below.
			exportDelegatorService.isExportable(request, gridResponse, httpRequest);
		} catch (BadRequestException | UnprocessableEntityException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (PayloadTooLargeException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
		}
		
		// This runs after the try, so exceptions raised while rendering or building the headers
		// are not turned into JSON errors.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
		// The download name is derived from the grid's meta name together with the export type.
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
		return ResponseEntity.ok()
			.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
			.header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
			.body(response.toByteArray());
	}
	
	/**
	 * Dependencies are supplied here and only stored.
	 */
	public SentFavouriteReportPersonListNuxtController(
		final MiscService miscService,
		final SentReportRequestMapper mapper,
		final ExportDelegatorService exportDelegatorService,
		final OrgRequestEditorService orgRequestEditorService,
		final ISentFavouriteReportPersonListNuxtService sentFavouriteReportPersonListNuxtService
	) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.exportDelegatorService = exportDelegatorService;
		this.orgRequestEditorService = orgRequestEditorService;
		this.sentFavouriteReportPersonListNuxtService = sentFavouriteReportPersonListNuxtService;
	}
}
