/*
 * Serves the call transfer list report at /list under report/call/transfer, as report data or as
 * an exported file. Both routes map the form into a call transfer request, let the request editor
 * service filter it and ask the transfer service for the per-person report. The service's boolean
 * flag is false for data and true for export. The export route also resolves favourite report
 * parameters with the user's message bundle, sets Excel column formats and passes the report, form
 * and page id to the export service. A BadRequestException from the favourite, filtering or export
 * steps returns 422 with a JSON message field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.transfer;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.transfer.ICallTransferService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallTransferMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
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
 * The Class CallTransferListController.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/call/transfer", produces = MediaType.APPLICATION_JSON_VALUE)
public class CallTransferListController {

	/** The misc service. */
	private MiscService miscService;
	
	/** The mapper. */
	private CallTransferMapper mapper;
	
	/** The report helper service. */
	private OrgRequestEditorService reportHelperService;
	
	/** The call transfer service. */
	private ICallTransferService callTransferService;
	
	/** The export report service. */
	private IExportReportService exportReportService;

	/**
	 * Gets the person transfer call list.
	 *
	 * @param form the form
	 * @param httpRequest the http request
	 * @return the person transfer call list
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/list", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<ReportResponse> getPersonTransferCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

		// Mapping is not wrapped in a try, so mapper exceptions propagate out of this method
		// instead of producing a 422 here.
		CallTransferReportRequest callTransferRequest = this.mapper.map(form);

		// Runs on the mapped request before the service call; no value from it is used.
		this.reportHelperService.filterRequest(callTransferRequest, httpRequest);

		// Passes false; the export route passes true to the same method.
		return ResponseEntity.ok().body(this.callTransferService.getCallTransferForPerson(callTransferRequest, false));
	}
	
	/**
	 * Export person transfer report.
	 *
	 * @param form the form
	 * @param type the type
	 * @param httpRequest the http request
	 * @return the response entity
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/list/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> exportPersonTransferReport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();
		// The user's locale string builds the Locale, and the bundle supplies text for favourite
		// parameters, the export and the empty-export message.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		
		// Outside the try, so only the favourite and filtering steps below have their
		// BadRequestException mapped to 422.
		CallTransferReportRequest request = this.mapper.map(form);
		
		try {
			// The request returned here replaces the mapped one, so the next line filters the
			// returned request.
			request = this.exportReportService.defineFavouriteReportParameters(form, request, this.mapper, bundle);
			this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// Taken from the HTTP request once validation has passed, and passed only to the export
		// call.
		String pageId = this.miscService.getPageId(httpRequest);

		ReportResponse reportResponse = this.callTransferService.getCallTransferForPerson(request, true);

		JSONObject err = new JSONObject();
		// An empty data list returns 422 with the localised Export_Empty text, so no empty file is
		// produced.
		if (reportResponse.getData().size() > 0) {
			ByteArrayOutputStream response;
			try {
				Map<Integer, Integer> cellFormats = this.callTransferService.getExcelColumnFormat(request);
				// Formats come from the same request and are stored on the response before export
				// so they travel with the data.
				reportResponse.setExcelFormat(cellFormats);
				// This class is passed with the type, form and page id. A BadRequestException here
				// also yields 422.
				response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			return ResponseEntity.ok(response.toByteArray());
		} else {
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	/**
	 * Autowire usage constructor.
	 *
	 * @param miscService the misc service
	 * @param mapper the mapper
	 * @param reportHelperService the report helper service
	 * @param callTransferService the call transfer service
	 * @param exportReportService the export report service
	 */
	@Autowired
	public CallTransferListController(final MiscService miscService,
			final CallTransferMapper mapper,
			final OrgRequestEditorService reportHelperService,
			final ICallTransferService callTransferService,
			final IExportReportService exportReportService) {
		super();
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.callTransferService = callTransferService;
		this.exportReportService = exportReportService;
	}
}
