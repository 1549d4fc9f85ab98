/*
 * Serves GET endpoints under the trunk settings path for the concurrent-usage trunk report: one
 * returns the trunk grid as JSON and one exports it as a file. Query parameters are mapped into a
 * CallListReportNuxtRequest, scoped to the organizations the user may see and handed with a page
 * id to the trunk report service. Errors become JSON messages: BadRequestException gives 400,
 * UnprocessableEntityException 422 and, on export, PayloadTooLargeException 413. The export path
 * strips the export suffix from its page id so it runs the same trunk query as the grid, then uses
 * the export delegator for the size check, the file bytes and the response headers.
 */
package com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageTrunkReportService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
@RequestMapping(value = "settings/trunks/report/concurrent", produces = MediaType.APPLICATION_JSON_VALUE)
public class ConcurrentlyUsageTrunkReportController {
	/** call list request mapper. */
	private CallListReportRequestNUXTMapper mapper;

	/** Misc service */
	private MiscService miscService;

	/** Organization request editor and filter service. */
	private OrgRequestEditorService reportHelperService;

	/** export service delegator */
	private ExportDelegatorService exportDelegatorService;

	/** Concurrently usage trunk sub report service. */
	private IConcurrentlyUsageTrunkReportService concurrentlyUsageTrunkReportService;

	/**
	 * Autowired Constructor.
	 *
	 * @param mapper             Call list report request mapper
	 * @param miscService                        misc service
	 * @param reportHelperService                report helper service
	 * @param exportDelegatorService             export delegator service
	 * @param concurrentlyUsageTrunkReportService concurrently usage service interface for trunk
	 */
	public ConcurrentlyUsageTrunkReportController(final CallListReportRequestNUXTMapper mapper,
			final MiscService miscService, final OrgRequestEditorService reportHelperService,
			final ExportDelegatorService exportDelegatorService,
			final IConcurrentlyUsageTrunkReportService concurrentlyUsageTrunkReportService) {
		// Spring injects the collaborators here. They are kept for the controller's lifetime, and
		// both handlers read them.
		super();
		this.mapper = mapper;
		this.miscService = miscService;
		this.reportHelperService = reportHelperService;
		this.exportDelegatorService = exportDelegatorService;
		this.concurrentlyUsageTrunkReportService = concurrentlyUsageTrunkReportService;
	}

	/**
	 * Retrieve Concurrent trunk report data
	 *
	 * @param map                    request parameters
	 * @param httpRequest            http request
	 * @param callListReportRequestNuxt callListReportRequestNuxt
	 * @return Concurrent report data
	 */
	public @SuppressWarnings({ "unchecked", "rawtypes" }) @RateLimiter @Secured
	@GetMapping(value = "", produces = "application/json")
	ResponseEntity<?> getConcurrentTrunk(final @RequestParam Map<String, String> map, final HttpServletRequest httpRequest,
			final @RequestBody(required=false) CallListReportNuxtRequest callListReportRequestNuxt) {
		// The signed-in user is read from the request context, not from the query parameters.
		final User user = ContextManager.get().getUser();
		CallListReportNuxtRequest request = null;
		try {
			// Mapping is inside the try, so a mapper exception is answered with the status code
			// for its type.
			request = mapper.map(map);
			// Overwrites any viewer id from the mapped parameters with the id of the signed-in
			// user.
			request.setViewerUserId(user.getUserId());

			// The page id derived from the servlet request serves as the permission key for the
			// organization filter and also goes to the service, so both use the same page.
			String pageId = miscService.getPageId(httpRequest);
			reportHelperService.organizationFilterByPermission(user, request, pageId);
	
			// The GridResponse from the service is the 200 body. Exceptions of the caught types
			// thrown inside the service get the same error replies as mapping errors.
			return ResponseEntity.ok(concurrentlyUsageTrunkReportService.getConcurrentTrunkList(request, user, pageId));
		} catch(UnprocessableEntityException ex) {
			JSONObject err = new JSONObject();
			err.put("message", ex.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
		}
	}

	/**
	 * Export concurrent trunk report.
	 *
	 * @param type                          requested report export type
	 * @param map                           request parameters
	 * @param httpRequest				    http servlet request
	 * @param callListReportRequestNuxt     callListReportRequestNuxt
	 * @return response entity
	 */
	public @RateLimiter @Secured
	@GetMapping("/export/{type}")
	ResponseEntity<?> export(final @PathVariable("type") String type, final @RequestParam Map<String, String> map,
			final HttpServletRequest httpRequest,
			final @RequestBody(required=false) CallListReportNuxtRequest callListReportRequestNuxt) {
		final User user = ContextManager.get().getUser();
		// The user's locale string is used as a language code, with the usual ResourceBundle
		// fallback when no exact "messages" bundle exists. The bundle is used to build the export
		// once the checks pass.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		JSONObject err = new JSONObject();
		CallListReportNuxtRequest request;
		GridResponse<ReportModel> gridResponse;
		try {
			// The export type from the path is added to the bound query map before mapping, so the
			// mapper reads it along with the other parameters.
			map.put("exportType", type);
			request = mapper.map(map);
			// Organization preparation here takes the mapped request and the servlet request.
			reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
			String pageId = miscService.getPageId(httpRequest);
			// The export endpoint's page id contains ".export", and the text before its last
			// occurrence is the grid's page id. For example "x.y.export" gives "x.y", so export
			// and grid query the same trunk report. Without that text, lastIndexOf returns -1 and
			// substring throws StringIndexOutOfBoundsException, which these catches do not handle.
			gridResponse = concurrentlyUsageTrunkReportService.getConcurrentTrunkList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
			// If this check throws one of the three caught types, the reply is 422, 400 or 413 and
			// no file is produced.
			exportDelegatorService.isExportable(request, gridResponse, httpRequest); //NOSONAR
		} catch (UnprocessableEntityException ex) {
			err.put("message", ex.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		} catch (BadRequestException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
		} catch (PayloadTooLargeException ex) {
			err.put("message", ex.getMessage());
			return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
		}
		// Runs only when every step above succeeded, so request and gridResponse are assigned
		// before they are used here.
		ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
		// The filename in the header is built from the grid meta name and the requested type, and
		// the content type is chosen from the type as well.
		String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

		return ResponseEntity
				.ok()
				.header("Content-Disposition", contentDisposition)
				.header("Content-Type", exportDelegatorService.getContentType(type))
				.body(response.toByteArray());
	}
}
