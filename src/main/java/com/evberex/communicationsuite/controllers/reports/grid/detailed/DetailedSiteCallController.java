/*
 * Serves the detailed per-site call report over form-encoded POST requests, either as report data
 * or as an exported file whose type comes from the path. Each endpoint maps the form into a
 * CallListReportRequest, lets the org request editor adjust it and asks the detailed-site-call
 * service for the report. Export adds favourite report parameters, fetches the data once, strips
 * pie-chart content and checks that rows exist before building a queueable export tied to the page
 * id. Mapping or export BadRequestExceptions, and empty data, all become 422 responses with a JSON
 * "message".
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedSiteCallService;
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
 * Detailed site call controller
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/details/", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedSiteCallController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDetailedSiteCallService detailedSiteCallService;

    /**
     * Returns the site report data with the service flag false; the export path passes true.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                         HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Only assigned inside the try; the catch returns, so the request is always set when it is
        // filtered.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Filtering comes after mapping so the service receives the organisation-edited request.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(detailedSiteCallService.getSiteCalls(request, user, false));
    }

    /**
     * Exports the site call report in one data fetch, with emptiness judged by the row count
     * instead of a separate exportability call.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDetailCallSiteList(@RequestBody MultiValueMap<String, String> form,
                                                   @PathVariable("type") String type,
                                                   HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The favourite-report step may substitute a new request object, so its result
            // replaces the mapped request.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper,
                    bundle);
            // Preparation receives the original form as well as the mapped request.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is passed to the queueable export call below.
        String pageId = miscService.getPageId(httpRequest);
        // A single fetch with the flag true provides both the emptiness check and the exported
        // data.
        ReportResponse reportResponse = detailedSiteCallService.getSiteCalls(request, user, true);
        // Pie-chart content is removed before the row count is checked, so the check sees the data
        // that will actually be exported.
        exportReportService.removePieChartForData(reportResponse);
        // A new error object is needed here because the earlier one exists only inside the catch
        // block.
        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // Any rows at all allow export; zero rows falls through to the localised Export_Empty
        // message with 422.
        if (reportResponse.getData().size() > 0) {
            try {
                // Column formats depend only on the request and are attached before the exporter
                // runs.
                Map<Integer, Integer> cellFormats = detailedSiteCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // The queueable variant also receives the page id and the calling controller's
                // class.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form,
                    pageId, getClass());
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
     * All five collaborators are supplied through the constructor and stored unchanged.
     */
    public DetailedSiteCallController(final MiscService miscService, final CallListReportRequestMapper mapper,
            final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
            final IDetailedSiteCallService detailedSiteCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.detailedSiteCallService = detailedSiteCallService;
    }
}
