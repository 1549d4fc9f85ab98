/*
 * Serves the detailed per-person call report over form-encoded POST requests, either as report
 * data or as an exported file whose type comes from the path. Both endpoints take the current user
 * from the ContextManager context and map the form into a CallListReportRequest. The org request
 * editor then adjusts that request before the detailed-person-call service builds the report. A
 * BadRequestException from mapping or exporting becomes a 422 response whose JSON body holds a
 * single "message" field. Export also loads localised messages for the user's locale, applies
 * favourite report parameters and refuses to export when the export service reports nothing
 * exportable.
 */
package com.evberex.communicationsuite.controllers.reports.grid.detailed;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedPersonCallService;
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
 * Detailed person call controller
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/details/", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedPersonCallController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDetailedPersonCallService detailedPersonCallService;
    private IFavouriteReportService favouriteReportService;

    /**
     * Returns the report data with both trailing service flags false; the export path passes other
     * flag combinations to the same service method.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                         HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Starts as null only to satisfy the compiler; the catch block returns, so the request is
        // always set when it is filtered below.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Mapping errors are answered with 422 rather than 400, and the message text is passed
            // through from the exception unchanged.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Filtering runs after mapping and before the service call, so the report is built from
        // the edited request; it needs the raw servlet request as input.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(detailedPersonCallService.getPersonCalls(request, user, false, false));
    }

    /**
     * Exports the person call report: map and prepare the request, check exportability on a first
     * fetch, then fetch again, format and stream the file bytes.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDetailCallPersonList(@RequestBody MultiValueMap<String, String> form,
                                                     @PathVariable("type") String type,
                                                     HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The "messages" bundle is resolved from the user's locale string; it supplies the
        // Export_Empty text and is handed to the favourite and export services.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        JSONObject err = new JSONObject();
        try {
            request = mapper.map(form);
            // The favourite-report step may return a different request object, so its result
            // replaces the mapped one before organisation filtering.
            request = exportReportService.defineFavouriteReportParameters(form, request,
                    mapper, bundle);
            // Unlike the data endpoint, this preparation step also receives the original form
            // alongside the mapped request.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id taken from the HTTP request is only used by the exportability check below.
        String pageId = miscService.getPageId(httpRequest);
        // The first fetch, with both flags true, yields report metadata that is used only to
        // decide whether the export may proceed.
        ReportResponse reportMeta = detailedPersonCallService.getPersonCalls(request, user, true, true);
        ByteArrayOutputStream response;
        try {
            // isExportable can also throw BadRequestException, which lands in the same 422 handler
            // as the export call.
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);
            // if there is no exportable data, don't allow for export
            if (!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The data actually exported comes from a second fetch with the first flag false and
            // the second still true.
            ReportResponse reportResponse = detailedPersonCallService.getPersonCalls(request, user, false, true);
            // Pie-chart content is stripped from the response before it reaches the exporter.
            exportReportService.removePieChartForData(reportResponse);
            // Column formats are computed from the request and attached to the response so the
            // exporter can format the spreadsheet cells.
            Map<Integer, Integer> cellFormats = detailedPersonCallService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);

            // getClass() lets the export service know which controller is asking for the export.
            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The export stream is returned as a raw byte array with 200 OK, without a
        // Content-Disposition header.
        return ResponseEntity.ok(response.toByteArray());
    }

    /**
     * All six collaborators are supplied through the constructor and stored unchanged.
     */
    public DetailedPersonCallController(final MiscService miscService, final CallListReportRequestMapper mapper,
            final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
            final IDetailedPersonCallService detailedPersonCallService,
            final IFavouriteReportService favouriteReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.detailedPersonCallService = detailedPersonCallService;
        this.favouriteReportService = favouriteReportService;
    }
}
