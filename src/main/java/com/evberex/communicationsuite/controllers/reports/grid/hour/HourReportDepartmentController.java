/*
 * Exposes the department-level hourly call report on /report/call/hours/department, which returns
 * JSON rows, and on /department/export/{type}, which returns a rendered file. A request flows from
 * the form through the shared mapper and organization filtering into the department hour service.
 * The export path also merges favourite report parameters and hands the result to the export
 * service. Each caught failure comes back as 422 with a JSON "message".
 */
package com.evberex.communicationsuite.controllers.reports.grid.hour;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportDepartmentService;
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
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/hours", produces = MediaType.APPLICATION_JSON_VALUE)
public class HourReportDepartmentController {
	
	private MiscService miscService;
	/**
	 * Shared mapper from form fields to CallListReportRequest, and the only source of the request
	 * in both endpoints.
	 */
	private CallListReportRequestMapper mapper;
	private OrgRequestEditorService reportHelperService;
	/**
	 * Handles favourite parameters, the file bytes and the download headers; only the export
	 * endpoint uses it.
	 */
	private IExportReportService exportReportService;
	private IHourReportDepartmentService hourReportDepartmentService;
	
	/**
	 * Returns hour rows for the filtered request; here only a BadRequestException from mapping is
	 * caught and turned into 422.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();

		CallListReportRequest request = null;
		try {
			request = mapper.map(form);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The request goes to filterRequest together with the servlet request before the query,
		// and that same object is then handed to the service.
		reportHelperService.filterRequest(request, httpRequest);
		return ResponseEntity.ok(hourReportDepartmentService.getHourList(request, user, false));
	}
	
	@RateLimiter
	@Secured
	@PostMapping(value = "/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> exportDepartmentList(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type,
			HttpServletRequest httpRequest) {

		User user = ContextManager.get().getUser();

        // The bundle is loaded before mapping because the favourite report step needs it too, and
        // later it supplies the Export_Empty text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		CallListReportRequest request;
		try {
			request = mapper.map(form);
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
			reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// The page id is read from the servlet request and passed to the export service with the
		// form and this controller's class.
		String pageId = miscService.getPageId(httpRequest);

		ReportResponse reportResponse = hourReportDepartmentService.getHourList(request, user, true);

		JSONObject err = new JSONObject();

		// A report with one or more data rows continues to file generation; zero rows falls
		// through to the Export_Empty reply.
		if (reportResponse.getData().size() > 0) {

			ByteArrayOutputStream response;
			try {
				response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());

			} catch (BadRequestException e) {
				err.put("message", e.getMessage());
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}

			String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

			// Both headers come from the export service: the disposition is built from the report
			// title and the path type, the content type from getExcelContentType.
			return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
			        .header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
		}

		err.put("message", bundle.getString("Export_Empty"));
		return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
	}
	
	/**
	 * Spring injects all five collaborators through this constructor, and the fields are set only
	 * here.
	 */
	public HourReportDepartmentController(final MiscService miscService, final CallListReportRequestMapper mapper,
	        final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
	        final IHourReportDepartmentService hourReportDepartmentService) {
		this.miscService = miscService;
		this.mapper = mapper;
		this.reportHelperService = reportHelperService;
		this.exportReportService = exportReportService;
		this.hourReportDepartmentService = hourReportDepartmentService;
	}
}
