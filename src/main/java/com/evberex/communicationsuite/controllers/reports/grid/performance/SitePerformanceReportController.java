/*
 * Serves the person performance report over two form-encoded POST endpoints under
 * /report/performance: one returns the report as JSON, the other returns an export file as bytes.
 * Both read the current user from the request context and turn the form into a
 * CallListReportRequest through the mapper. OrgRequestEditorService then edits that request
 * against the HTTP request before the person performance service is asked for data. A
 * BadRequestException during request preparation gives 422 with a JSON body holding a single
 * message field. For the export, an empty report also gives 422.
 */
package com.evberex.communicationsuite.controllers.reports.grid.performance;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ISitePerformanceReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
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
 * Lombok generates one constructor over all five fields, and Spring injects through it because it
 * is the only constructor. SitePerformanceReportController shares this base path, so the sub-paths
 * (/person here, /site there) must stay distinct.
 */
@AllArgsConstructor
@CrossOrigin
@RestController
@RequestMapping(value = "/report/performance", produces = MediaType.APPLICATION_JSON_VALUE)
public class SitePerformanceReportController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    /**
     * Named reportHelperService here, but it is the OrgRequestEditorService that edits each mapped
     * request against the HTTP request before any query runs.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISitePerformanceReportService sitePerformanceReportService;

    /**
     * Get report
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                               HttpServletRequest httpRequest) {
        // The user comes from the request context rather than from the form, and is handed to the
        // service along with the request.
        User user = ContextManager.get().getUser();
        // Set to null only so it can be assigned inside the try. Every path that reaches
        // filterRequest holds a mapped request, because the catch returns.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // A mapping failure ends the call here with 422 and a body such as {"message":"..."},
            // and the report service is never called.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Runs after mapping and before the query, so the service sees the edited request. It sits
        // outside the try, so nothing it throws is turned into 422 by this method.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(sitePerformanceReportService.getSitePerformance(httpRequest, request, user));
    }

    /**
     * Download report with the requested type
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPerformanceCallList(@RequestBody MultiValueMap<String, String> form,
                                                    @PathVariable(value = "type") String type,
                                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The message bundle follows the user's locale string. It is passed to the export service
        // and also supplies the Export_Empty text below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // May return a different request object, so its result replaces request. It also
            // receives the raw form, the mapper and the bundle.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Last step in the try, so organization filtering applies to the final request. A
            // BadRequestException from any of the three steps gives the same 422 reply.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = sitePerformanceReportService.getSitePerformance(httpRequest, request, user);
        JSONObject err = new JSONObject();
        // An empty data list produces no file and falls through to the Export_Empty message.
        // getData() must not return null, or size() throws.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Builds the file for the format named in the path. The page id, the raw form and
                // this controller's class travel with the report and bundle, and a
                // BadRequestException here also gives 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The bytes go out as a plain 200 body; this method sets no Content-Disposition or
            // Content-Type header of its own.
            return ResponseEntity.ok(response.toByteArray());
        }
        // The empty-report text is looked up in the user's locale bundle, and the reply is still
        // 422 rather than an empty file.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }
}
