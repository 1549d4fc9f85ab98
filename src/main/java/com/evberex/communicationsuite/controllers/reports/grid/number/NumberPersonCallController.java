/*
 * Serves a person number call report from form-encoded POST requests, either as JSON or as a
 * downloadable file. Each handler takes the user from ContextManager, maps the form into a
 * CallListReportRequest, restricts it by organization through OrgRequestEditorService and asks the
 * person service for a ReportResponse. The export path also applies favourite-report parameters,
 * removes pie chart data, sets Excel column formats and returns bytes produced by
 * IExportReportService. Any mapping or export failure is answered with 422 and a JSON object
 * carrying a single "message" field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.number;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberPersonCallService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/number", produces = MediaType.APPLICATION_JSON_VALUE)
public class NumberPersonCallController {
    /**
     * Set once by the constructor and never changed, so nothing is carried from one request to
     * another.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private INumberPersonCallService numberPersonCallService;

    /**
     * Returns 200 with the person service's result, or 422 if mapping the form fails; because the
     * catch returns, filtering and the service call run only on a mapped request.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The return value is ignored, so this step matters only through its changes to request
        // ahead of the service call.
        reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(numberPersonCallService.getPersonNumberCalls(request, user));
    }

    /**
     * Favourite parameters must be applied to the mapped request before organization filtering; a
     * BadRequestException in any of the three steps ends with 422 before the report is fetched.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDetailCallPersonList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's stored locale string becomes the language of new Locale, so "fr" would load
        // messages_fr or fall back along the standard ResourceBundle chain; the same bundle is
        // used for favourites, the export and the empty-export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // Reassigned because the service returns the request to use from here on, possibly a
            // new one built with the mapper and bundle.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = numberPersonCallService.getPersonNumberCalls(request, user);
        // Done before checking size and exporting, so anything it removes from reportResponse is
        // absent from the file.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // With no rows the handler skips formatting and export and returns 422 with the localized
        // Export_Empty message rather than an empty file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // The Integer-to-Integer formats are derived from the request and set on the
                // response before export, so the export call receives them inside reportResponse.
                Map<Integer, Integer> cellFormats = numberPersonCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The title and type give the file name header, yet Content-Type is the Excel type
            // whatever type was requested.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity
                    .ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());

        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    /**
     * Being the only constructor, Spring injects all five dependencies through it.
     */
    public NumberPersonCallController(final MiscService miscService,
                                      final CallListReportRequestMapper mapper,
                                      final OrgRequestEditorService reportHelperService,
                                      final IExportReportService exportReportService,
                                      final INumberPersonCallService numberPersonCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.numberPersonCallService = numberPersonCallService;
    }
}
