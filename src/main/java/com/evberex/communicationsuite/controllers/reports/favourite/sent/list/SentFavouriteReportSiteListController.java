/*
 * Serves the favourite sent report grouped by site through form-encoded POSTs, as JSON and as an
 * exported file. The list endpoint maps the form into a CallListReportRequest, stamps the viewer
 * id, filters by organization and asks the site-list service for a report with its flag false. The
 * export endpoint maps the same form, lets IExportReportService redefine the request, filters it,
 * then builds a ReportResponse from one of two services depending on whether the type is "excel".
 * Mapping errors and empty data return 422 with a JSON message; otherwise the queueable export
 * bytes are returned as an attachment.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportSiteListService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = "application/json")
public class SentFavouriteReportSiteListController {
	
	/**
	 * Filled only by the constructor. reportHelperService is the OrgRequestEditorService used for
	 * organization filtering.
	 */
	private CallListReportRequestMapper mapper;
	private MiscService miscService;
	private OrgRequestEditorService reportHelperService;
	private IExportReportService exportReportService;
	private ISentFavouriteReportExportService sentFavouriteReportExportService;
	private ISentFavouriteReportSiteListService sentFavouriteReportSiteListService;
	
	/**
	 * Reads the form-encoded body as a multi-value map, so a key sent more than once keeps every
	 * value.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "list/site", consumes="application/x-www-form-urlencoded")
	public ResponseEntity<?> getStatusSiteList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
		
		User user = ContextManager.get().getUser();
		
		CallListReportRequest request;
		
		// Only the mapping step is inside this try, so only a BadRequestException from it becomes
		// the 422 response here.
		try {
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// Stamped after a successful mapping and before filtering, so the filter and the service
		// both get the viewer id.
		request.setViewerUserId(user.getUserId());
		
		reportHelperService.filterRequest(request, httpRequest);	
		// The third argument is false here, while the export path passes true. The rest of the
		// call is the same.
		return ResponseEntity.ok(sentFavouriteReportSiteListService.getSiteList(request, user, false));
	}
	
	@RateLimiter
	@Secured
	@PostMapping(value="list/site/export/{type}", consumes="application/x-www-form-urlencoded")
	public ResponseEntity<?> getSiteExport(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) {
		
		User user = ContextManager.get().getUser();
	
		// The user's locale picks the "messages" bundle used for export text and for the
		// empty-export message.
		ResourceBundle bundle = ResourceBundle.getBundle( "messages", new Locale(user.getLocale()));
		
		CallListReportRequest request = null;
		
		try {
			request = mapper.map(form);
			// The mapped request is replaced by what defineFavouriteReportParameters returns, and
			// that call also receives the raw form, the mapper and the bundle.
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			// This overload takes the raw form in addition to the request.
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}	 
		// The page id is used unchanged and passed on to getQueueableExportResponse.
		String pageId = miscService.getPageId(httpRequest);
		ReportResponse reportResponse;
		Map<Integer, Integer> excelFormat;
		// The comparison is case-sensitive: "excel" goes to the export service, while "Excel" or
		// "pdf" go to the site-list service with true.
		if (type.equals("excel")) {
			reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
			excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
		} else {
			reportResponse = sentFavouriteReportSiteListService.getSiteList(request, user, true);
			excelFormat = sentFavouriteReportSiteListService.getExcelColumnFormat(request);
		}			
		// The column format map from the same service that built the data is stored on the
		// response, which is later handed to the exporter.
		reportResponse.setExcelFormat(excelFormat);
		exportReportService.removePieChartForData(reportResponse);
		
		JSONObject err = new JSONObject();
		
		// If is not empty
		if( !reportResponse.getData().isEmpty() ){
			
			ByteArrayOutputStream response;
			try {
				// Gets the raw form and page id along with the report. A BadRequestException here
				// also becomes 422.
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
		      
			// The file name is derived from the report title and the requested type.
			String contentDisposition = 
				exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
			
			return ResponseEntity
				.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
    			.header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
				.body(response.toByteArray());
		} else{
			// The text comes from the user's bundle under Export_Empty. If that key is missing,
			// getString throws MissingResourceException.
			err.put("message", bundle.getString("Export_Empty"));
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}
	
	/**
	 * Stores the six injected collaborators.
	 */
	public SentFavouriteReportSiteListController(
		final CallListReportRequestMapper mapper,
		final MiscService miscService,
		final OrgRequestEditorService reportHelperService,
		final IExportReportService exportReportService,
		final ISentFavouriteReportExportService sentFavouriteReportExportService,
		final ISentFavouriteReportSiteListService sentFavouriteReportSiteListService
	) {
		this.mapper = mapper;
		this.miscService = miscService;
		this.reportHelperService = reportHelperService;
		this.exportReportService = exportReportService;
		this.sentFavouriteReportExportService = sentFavouriteReportExportService;
		this.sentFavouriteReportSiteListService = sentFavouriteReportSiteListService;
	}
}
