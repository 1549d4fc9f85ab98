package com.evberex.communicationsuite.controllers.reports;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportGosbService;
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

/**
 * The {@code ReportGosbController} class is a REST controller that handles
 * requests related to reports for the GOSB module of the application. It
 * provides endpoints for generating cost reports and exporting them.
 * <p>
 * The controller handles HTTP POST requests for cost reports and exports,
 * applying request mapping, rate limiting, and security measures. It also
 * handles exceptions and returns appropriate error responses.
 * </p>
 *
 * <p>
 * Endpoints:
 * <ul>
 * <li>POST report/gosb - Generates a cost report based on the provided
 * parameters.</li>
 * <li>POST report/gosb/export/{type} - Exports a cost report in the
 * specified format.</li>
 * </ul>
 * </p>
 *
 */
@CrossOrigin
@RestController
@RequestMapping("report/gosb")
public class ReportGosbController {
	/**
	 * Dependencies are assigned once in the constructor and not changed afterwards.
	 */
	private MiscService miscService;
	private IReportGosbService gosbService;
	private CallListReportRequestMapper mapper;
	private IExportReportService exportReportService;
	private OrgRequestEditorService reportHelperService;

	/**
	 * Handles POST requests to generate a cost report for GOSB.
	 *
	 * <p>
	 * The method accepts form data and maps it to a {@link CallListReportRequest}.
	 * If the request is valid, it generates a cost report and returns it in the
	 * response. If the request is invalid, it returns a custom error response.
	 * </p>
	 * 
	 *
	 * @param form        A {@link MultiValueMap} containing the form data for the
	 *                    report request.
	 * @param httpRequest The current HTTP request.
	 * @return A {@link ResponseEntity} containing the cost report or an error
	 *         message.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCostReport(@RequestBody MultiValueMap<String, String> form,
			HttpServletRequest httpRequest) {
		// Mapping runs first, so a malformed form fails before any report work starts. A
		// BadRequestException from either step becomes a 422 whose body is a JSON string with a
		// single message key.
		try {
			CallListReportRequest request = mapper.map(form);
			// The user comes from the request context, not from the form. The flag is false here,
			// whereas both calls on the export path pass true.
			return ResponseEntity.ok(this.gosbService.getCostReport(request, ContextManager.get().getUser(), false));
		} catch (BadRequestException e) {
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	/**
	 * Handles POST requests to export a cost report for GOSB based on the specified
	 * report type.
	 *
	 * <p>
	 * The method accepts form data and the type of report to be exported. It
	 * maps the input, applies any favourite report settings, and generates an
	 * export response. If the export is successful, it returns a byte array of the
	 * exported report. If mapping fails, the report is not exportable or an error
	 * occurs, it returns an appropriate error message.
	 * </p>
	 * 
	 *
	 * @param form        A {@link MultiValueMap} containing the form data for the
	 *                    report export request.
	 * @param type        The type of the report to be exported.
	 * @param httpRequest The current HTTP request.
	 * @return A {@link ResponseEntity} containing the byte array of the exported
	 *         report or an error message.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> getCostReportExport(@RequestBody MultiValueMap<String, String> form,
			@PathVariable("type") String type, HttpServletRequest httpRequest) {

		// The caller's locale picks the messages bundle used for every localized text below,
		// including the Export_Empty error.
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		JSONObject err = new JSONObject();
		CallListReportRequest request;
		// Any exception while mapping or resolving favourite report parameters yields a 422
		// carrying the exception's message. The favourite step must follow map because it takes
		// the mapped request and may return a replacement.
		try {
			request = mapper.map(form);
			request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

		} catch (Exception e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}

		// Fixed page id handed to the exportability check instead of one derived from the HTTP
		// request.
		String pageId = "report.gosb";

		// This call sits outside both try blocks, so a BadRequestException from it is not turned
		// into a 422.
		ReportResponse reportMeta = gosbService.getCostReport(request, ContextManager.get().getUser(), true);
		ByteArrayOutputStream response;
		try {
			// A request that is not exportable stops here with the localized Export_Empty message
			// and status 422.
			boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);
			if (!isExportable) {
				err.put("message", bundle.getString("Export_Empty"));
				return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
			}
			ReportResponse reportResponse = gosbService.getCostReport(request, ContextManager.get().getUser(), true);
			// Excel column formats are attached before the export call so the exporter receives
			// them together with the data.
			Map<Integer, Integer> cellFormats = gosbService.getExcelColumnFormat(request);
			reportResponse.setExcelFormat(cellFormats);
			response = exportReportService.getExportResponse(type, reportResponse, bundle, form, this.getClass());
		} catch (BadRequestException e) {
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
		// Success returns the exported document as raw bytes in a 200 body.
		return ResponseEntity.ok(response.toByteArray());
	}

	/**
	 * Constructs a {@code ReportGosbController} with the specified dependencies.
	 *
	 * @param miscService         An instance of {@link MiscService} for
	 *                            miscellaneous operations.
	 * @param gosbService         An instance of {@link IReportGosbService} for
	 *                            GOSB-related report operations.
	 * @param mapper              An instance of {@link CallListReportRequestMapper}
	 *                            for mapping form data to request objects.
	 * @param exportReportService An instance of {@link IExportReportService} for
	 *                            exporting reports.
	 * @param reportHelperService An instance of {@link OrgRequestEditorService} for
	 *                            organization filter.
	 * 
	 */
	public ReportGosbController(final MiscService miscService, final IReportGosbService gosbService,
			final CallListReportRequestMapper mapper, final IExportReportService exportReportService,
			final OrgRequestEditorService reportHelperService) {
		this.miscService = miscService;
		this.gosbService = gosbService;
		this.mapper = mapper;
		this.exportReportService = exportReportService;
		this.reportHelperService = reportHelperService;
	}
}
